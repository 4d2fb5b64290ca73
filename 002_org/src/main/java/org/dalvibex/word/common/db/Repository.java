/*
 * Contract for table-backed lookups: rule and config URIs, version control, industry, report-type
 * and currency queries, text and path translation, zip extraction into home directories, table
 * saving and cache control. Lookups take report type, bookmark and industry, with overloads adding
 * a version or type code.
 */
package org.dalvibex.word.common.db;

import java.util.List;

import org.dalvibex.word.common.cache.CacheInfo;
import org.dalvibex.word.common.cache.CacheType;
import org.dalvibex.word.common.db.impl.RuleLevelCenter;
import org.dalvibex.word.common.exception.ServerException;

public interface Repository {
	// region 规则集

	String[] getGlobalRules(String reportType, String typeBookmark, String industry);
	String[] getGlobalRules(String reportType, String typeBookmark, String industry,String typeCode);

	/**
	 * The three-argument form is the four-argument form with a null version in NormalRepository.
	 */
	String[] getXdbConfigInfos(String reportTypeCode, String typeBookmark, String industry);
	String[] getXdbConfigInfos(String reportTypeCode, String typeBookmark, String industry, String version);
	String[] getXdbConfigInfos(String reportType, String typeBookmark, String industry, String version,String typeCode);
	/**
	 * 取得版本更新路径
	 * @param reportType
	 * @param typeBookmark
	 * @param industry
	 * @param typeCode
	 * @return
	 */
	IVersionControl getVersionControl(String reportType, String typeBookmark, String industry, String typeCode);
	IVersionControl getVersionControl(String reportType, String typeBookmark, String industry);
	//endregion

	//region 行业查询
	String getIndustryCode(String zhCn);
	//endregion

	String translate(String text);

	//region 公告类型查询
	String[] getReportTypes(String reportType);
	String[] getReportTypes(String reportType,String typeCode);
	//endregion

	// region 清空缓存表

	void clearCache(RepositroyType repositroyType);

	//endregion

	//region 货币
	String getCurrencyCode(String currencyText, String defaultValue);

	/**
	 * isValidCurrency checks currency text, isValidCurrencyCode checks a code.
	 */
	boolean isValidCurrency(String currencyText);

	boolean isValidCurrencyCode(String currencyCode);
	//endregion

	//region 解压Zip
	boolean unzipToXbrlCacheHome(byte[] bytes) throws ServerException;

	/**
	 * Returns true on success and throws ServerException when extraction fails or yields no files.
	 */
	boolean unzipToSSEReportHome(byte[] bytes) throws ServerException;
	//endregion

	boolean saveXmlTable(String tableName, List<IRow> rows);

	//region 缓存管理
	CacheInfo getCacheInfo(CacheType type);
	/**
	 * In NormalRepository this drops or reloads the matching cache; None does nothing.
	 */
	void clearCache(CacheType type);
	//endregion

	String translatePath(String path);

	/**
	 * Without an installer, extracted templates and help files are saved but not installed.
	 */
	public void setTemplateInstaller(TemplateInstaller installer);

	RuleLevelCenter getRuleLevelCenter();

	void setRuleLevelCenter(RuleLevelCenter ruleLevelCenter);

	boolean getRequiredBondCode(String code);

	boolean getRequiredBondCode(String code, String deptCode);

	boolean getNeedCallBack(String code);

	boolean getNeedCallBack(String code, String deptCode);
}
