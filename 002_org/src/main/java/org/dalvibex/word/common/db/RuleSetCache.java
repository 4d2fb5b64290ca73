/*
 * Resolves a report type, period start date, industry and department to an ordered array of rule
 * URIs, drawn from rule sets, set-to-rule links and global rules. load fills the collections under
 * the object lock. resolveRuleUris picks the first matching rule set and puts the xfix extension
 * URI in front when it is absent. getRuleUris adds the four-step fallback and the cache. Unlike
 * the config lookup there is no version, and a rule set can switch the date fallbacks off through
 * key.useDefaultSet.
 */
package org.dalvibex.word.common.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.db.impl.TableLoader;

class RuleSetCache {
	private NormalRepository repository;
	private static final Logger logger = LoggerFactory.getLogger(RuleSetCache.class);
	private ServerContext serverContext;
	private List<IRuleSet> ruleSets;
	private List<IRuleSetFile> ruleSetFiles;
	private Map<String, IGlobalRule> globalRules;

	RuleSetCache(NormalRepository repository, ServerContext serverContext) {
		this.repository = repository;
		this.serverContext = serverContext;
		
		this.load();
	}
	
	private ConcurrentHashMap<RuleSetKey, String[]> cache = 
			new ConcurrentHashMap<RuleSetKey, String[]>();
	
	/**
	 * Rule sets and links are cast unchecked. Global rules skip rows that are not IGlobalRule, a
	 * repeated rule id keeps the last row, and a null id makes ConcurrentHashMap.put throw.
	 */
	synchronized void load() {
		ruleSets = new ArrayList<IRuleSet>();
		ruleSetFiles = new ArrayList<IRuleSetFile>();
		globalRules = new ConcurrentHashMap<String, IGlobalRule>();
		
		TableLoader loader = new TableLoader(this.repository, this.serverContext);
		
		MutableInt cnt = new MutableInt();
		
		XdbTable ruleSetsTable = loader.loadXml("XDB_RULE_SETS", cnt);
		if (ruleSetsTable != null) {
			for(IRow row : ruleSetsTable.getRows()) {
				ruleSets.add((IRuleSet)row);
			}
		}
		
		XdbTable ruleSetFilesTable = loader.loadXml("XDB_RULE_SET_FILES", cnt);
		if (ruleSetFilesTable != null) {
			for(IRow row : ruleSetFilesTable.getRows()) {
				ruleSetFiles.add((IRuleSetFile)row);
			}
		}
		
		XdbTable globalRulesTable = loader.loadXml("XDB_GLOBAL_RULES", cnt);
		IGlobalRule ruleInfo;
		if (globalRulesTable != null) {
			for(IRow row : globalRulesTable.getRows()) {
				ruleInfo = row instanceof IGlobalRule ? (IGlobalRule)row : null;
				if (ruleInfo != null) {
					globalRules.put(ruleInfo.getRuleId(), ruleInfo);
				}
			}
		}
	}
	
	static class RuleSetKey {
		private String reportType;
		private String versionDate;
		private String industryCode;
		private int hash;
		Boolean useDefaultSet;
		private String deptCode;
		
		RuleSetKey(String type, String date, String industry, String deptCode) {
			reportType = type == null ? "" : type;							
			versionDate = date == null ? "" : date;			// 期间开始日期
			industryCode = industry == null ? "" : industry;
			useDefaultSet = true;
			this.deptCode = deptCode == null ? "" : deptCode;
			// Example: all four fields "A" (hash 65) give 65 × (13+17+1+1) = 2080.
			hash = reportType.hashCode() * 13 + versionDate.hashCode() * 17
				+ industryCode.hashCode() + this.deptCode.hashCode();			 
		}
		
		void update(String type, String date, String industry, String deptCode) {
			reportType = type == null ? "" : type;							
			versionDate = date == null ? "" : date;			// 期间开始日期
			industryCode = industry == null ? "" : industry;
			this.deptCode = deptCode == null ? "" : deptCode;
			
			// 'useDefaultSet' is ignored, doesn't affect hash value
			hash = reportType.hashCode() * 13 + versionDate.hashCode() * 17
					+ industryCode.hashCode()+ this.deptCode.hashCode();
		}
		
		public int hashCode() {
			return hash;
		}

		public boolean equals(Object o) {
			if(o == this) return true;
			if (!(o instanceof RuleSetKey)) return false;
			
			RuleSetKey that = (RuleSetKey)o;
			if (this.reportType.equals(that.reportType) 
					&& this.versionDate.equals(that.versionDate)
					&& this.industryCode.equals(that.industryCode)
					&& this.deptCode.equals(that.deptCode)) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Returns null when a collection is empty, no set fits, the chosen set has no links or a
	 * linked rule id is missing. Otherwise it returns that set's rule URIs in link order.
	 */
	private synchronized String[] resolveRuleUris(RuleSetKey key) {
		List<IRuleSet> ruleSetsLatest = this.ruleSets;
		List<IRuleSetFile> ruleSetFilesLatest = this.ruleSetFiles;
		Map<String, IGlobalRule> globalRulesLatest = this.globalRules;
		
		if (ruleSetsLatest == null || ruleSetsLatest.isEmpty() 
				|| ruleSetFilesLatest == null || ruleSetFilesLatest.isEmpty()
				|| globalRulesLatest == null || globalRulesLatest.isEmpty()) {
			return null;
		}
		
		List<String> uris;
		for(IRuleSet ruleSet : this.ruleSets) {
			if (key.reportType.equals(ruleSet.getReportType())
					&& key.industryCode.equals(ruleSet.getIndustryCode())
					&& key.versionDate.equals(ruleSet.getVersionDate())) {
				// The key starts as true, so every set matching type, industry and date sets the
				// flag. A set whose flag is not "T" turns the date fallbacks off for the rest of
				// getRuleUris. This runs before the department check, so a set skipped below still
				// changes the flag.
				if (key.useDefaultSet == null || key.useDefaultSet) {
					key.useDefaultSet = "T".equals(ruleSet.getUseDefaultSet());
				}
				//配置文件中规则集中的部门号为‘  ’空字符串(查不到部门号，通用价值的)
				String curDept = (key.deptCode != null ? key.deptCode.trim() : "");
				String ruleSetDept = (ruleSet.getDeptCode() != null ? ruleSet.getDeptCode().trim() : "");
				//匹配部门号一致的规则集
				if( ( !StringUtils.isEmpty(curDept) && !StringUtils.isEmpty(ruleSetDept)) &&  
					  !StringUtils.equals(curDept, ruleSetDept)){
					continue;
				}
				String rsId = ruleSet.getRuleSetId();
				uris = new ArrayList<String>();
				IGlobalRule ruleFile;
				for(IRuleSetFile ruleSetFile : ruleSetFilesLatest){
					if (rsId.equals(ruleSetFile.getRuleSetId())) {
						ruleFile = globalRulesLatest.get(ruleSetFile.getRuleId());
						if (ruleFile == null) {
							logger.error("RuleSet config error: ruleId not found: " + ruleSetFile.getRuleId());
							// One missing rule id aborts the whole lookup; no partial list is
							// returned.
							return null;
						}
						String ruleURI = ruleFile.getRuleURI();
						uris.add(ruleURI);
					}
				}
				
				if (uris.size() > 0) {
					// "xfix" always first
					if (!uris.contains("http://www.dalvibex.org/2014/extension/xfix-2014-12-31.xml")) {
						uris.add(0, "http://www.dalvibex.org/2014/extension/xfix-2014-12-31.xml");
					}
					return uris.toArray(new String[uris.size()]);
				}
				
				// A match without links returns null at once; later sets are not tried.
				return null;
			}
		}

		return null;
	}
	
	public String[] getRuleUris(String rpt, String date, String industry) {
		return getRuleUris(rpt, date, industry, null);
	}
	
	/**
	 * Runs the same chain as getConfigUris: exact, industry ALL, default date with the original
	 * industry, then default date with ALL, each hit cached under the key as updated. The date
	 * steps read key.useDefaultSet as the earlier resolves left it, so a set without "T" met on an
	 * earlier step stops them.
	 */
	public String[] getRuleUris(String rpt, String date, String industry, String deptCode) {
		String indCode = repository.getIndustryCode(industry);
		RuleSetKey key = new RuleSetKey(rpt, date, indCode, deptCode);
		String[] uris = cache.get(key);
		if(uris != null) return uris;
		
		uris = resolveRuleUris(key);
		if (uris != null) {
			cache.put(key, uris);
			return uris;
		}
		
		if (!StringUtils.isEmpty(indCode) && !indCode.equals("ALL")) {
			key.update(rpt, date, "ALL", deptCode);
			
			uris = resolveRuleUris(key);
			if (uris != null) {
				cache.put(key, uris);
				return uris;
			}
		}
		
		String defDate = "4000-01-01";
		if (key.useDefaultSet != null && key.useDefaultSet 
				&& !StringUtils.isEmpty(date) && !date.equals(defDate)) {
			key.update(rpt, defDate, indCode, deptCode);
			
			uris = resolveRuleUris(key);			
			if (uris != null) {
				cache.put(key, uris);
				return uris;
			}
		}
		
		if (key.useDefaultSet != null && key.useDefaultSet 
				&& ((!StringUtils.isEmpty(date) && !date.equals(defDate)) 
						|| (!StringUtils.isEmpty(indCode) && !indCode.equals("ALL")))) {
			key.update(rpt, defDate, "ALL", deptCode);
			uris = resolveRuleUris(key);
			
			// 4000-01-01 + ALL配置存在，但是为空，则返回null。
			if (uris != null) {
				cache.put(key, uris);
				return uris;
			}
		}
		
		// No step produced URIs, including the case of a default-date ALL set with no links. EMPTY
		// is cached under the last key tried and returned, never null.
		uris = EMPTY;
		cache.put(key, uris);
		return uris;
	}
	
	private static final String[] EMPTY = new String[0];
}
