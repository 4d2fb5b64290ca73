/*
 * A report whose content is a TaxonomySet; XbrlTaxonomyCache.cacheAsReport creates it, sets dts
 * directly and assigns the guid before caching it.
 */
package org.dalvibex.word.common.cache;

import net.gbicc.xbrl.core.TaxonomySet;

/**
 * 以分类标准为内容的报告数据。
 *
 */
public class XpeTaxonomyReport extends XpeReport {
	public TaxonomySet dts;

	public XpeTaxonomyReport(XbrlTaxonomyCache factory) {
		super(factory);
	}

	public boolean isModified(){
		return false;
	}


}
