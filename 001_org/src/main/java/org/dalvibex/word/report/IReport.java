/*
 * Bundles a report's template, report setting and taxonomy set as three read-write properties.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.TaxonomySet;

import org.dalvibex.word.template.XmtTemplate;

public interface IReport {
    XmtTemplate getTemplate();

    void setTemplate(XmtTemplate value);

    ReportSetting getReportSetting();


    TaxonomySet getTaxonomySet();

    void setTaxonomySet(TaxonomySet value);

    void setReportSetting(ReportSetting value);
}
