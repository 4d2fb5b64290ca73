/*
 * Base type for values stored in XbrlTaxonomyCache's report cache, keyed by getGuid;
 * getTaxonomySet supplies the result for a report hit in taxonomy lookups.
 */
package org.dalvibex.word.common.cache;

import net.gbicc.xbrl.core.TaxonomySet;

/**
 * 封装在XbrlTaxonomyCache中作为缓存对象的报告。
 *
 */
public class XpeReport {
    @SuppressWarnings("unused")
    public XpeReport(XbrlTaxonomyCache factory) {
    }

    /**
     * 获得当前对象的分类标准对象。
     */
    public TaxonomySet getTaxonomySet() {
        return null;
    }

    /**
     * 获得当前报告的Guid。
     */
    public String getGuid() {
        return null;
    }

    public void setGuid(String string) {

    }


}
