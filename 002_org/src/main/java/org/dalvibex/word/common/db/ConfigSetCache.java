/*
 * Resolves a report type, period start date, industry, version and department to an ordered array
 * of config URIs, drawn from three tables: config sets, set-to-config links and config infos. load
 * fills the collections under the object lock, resolveConfigUris picks the first matching set, and
 * getConfigUris wraps that scan in a fallback chain and a concurrent cache. One key object is
 * mutated between fallback steps. Each result, including the shared empty array for no match, is
 * cached under the key as it stands at that point.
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

class ConfigSetCache {
	private NormalRepository repository;
	private static final Logger logger = LoggerFactory.getLogger(ConfigSetCache.class);
	private ServerContext serverContext;
	private List<IConfigSet> configSets;
	private List<IConfigSetFile> configSetFiles;
	private Map<String, IConfig> configs;

	ConfigSetCache(NormalRepository repository, ServerContext serverContext) {
		this.repository = repository;
		this.serverContext = serverContext;
		
		this.load();
	}
	
	private ConcurrentHashMap<ConfigKey, String[]> cache = 
			new ConcurrentHashMap<ConfigKey, String[]>();
	
	/**
	 * Being synchronized like resolveConfigUris, a lookup waits until all three collections are
	 * filled. A null table leaves its collection empty, which makes every resolve return null.
	 * Config infos skip rows that are not IConfig, and a repeated id keeps the last row.
	 */
	synchronized void load() {
		configSets = new ArrayList<IConfigSet>();
		configSetFiles = new ArrayList<IConfigSetFile>();
		configs = new ConcurrentHashMap<String, IConfig>();
		
		TableLoader loader = new TableLoader(this.repository, this.serverContext);
		
		MutableInt cnt = new MutableInt();
		
		XdbTable configSetsTable = loader.loadXml("XDB2_CONFIG_SETS", cnt);
		if (configSetsTable != null) {
			for(IRow row : configSetsTable.getRows()) {
				configSets.add((IConfigSet)row);
			}
		}
		
		XdbTable configSetFilesTable = loader.loadXml("XDB2_CONFIG_SET_FILES", cnt);
		if (configSetFilesTable != null) {
			for(IRow row : configSetFilesTable.getRows()) {
				configSetFiles.add((IConfigSetFile)row);
			}
		}
		
		XdbTable configsTable = loader.loadXml("XDB2_CONFIG_INFOS", cnt);
		IConfig configInfo;
		if (configsTable != null) {
			for(IRow row : configsTable.getRows()) {
				configInfo = row instanceof IConfig ? (IConfig)row : null;
				if (configInfo != null) {
					configs.put(configInfo.getId(), configInfo);
				}
			}
		}
	}
	
	/**
	 * Fields are null-normalised to empty strings and the hash is cached, so update must recompute
	 * it and a key must not change once it is in the cache map. useDefaultSet takes no part in
	 * equals or hashCode.
	 */
	static class ConfigKey {
		private String reportType;
		private String versionDate;
		private String industryCode;
		private int hash;
		Boolean useDefaultSet;
		private String version;
		private String deptCode;
		
		ConfigKey(String type, String date, String industry, String version, String deptCode) {
			reportType = type == null ? "" : type;							
			versionDate = date == null ? "" : date;			// 期间开始日期
			industryCode = industry == null ? "" : industry;
			this.version = version == null ? "" : version;
			useDefaultSet = true;
			this.deptCode = deptCode == null ? "" : deptCode;
			// Example: all five fields "A" (hash 65) give 65 × (13+17+1+19+1) = 3315. Larger sums
			// wrap in int arithmetic without harm, since equal fields still give equal hashes.
			hash = reportType.hashCode() * 13 + versionDate.hashCode() * 17
				+ industryCode.hashCode() + this.version.hashCode() * 19
				+ this.deptCode.hashCode();			
		}
		
		void update(String type, String date, String industry, String version, String deptCode) {
			reportType = type == null ? "" : type;							
			versionDate = date == null ? "" : date;			// 期间开始日期
			industryCode = industry == null ? "" : industry;
			this.version = version == null ? "" : version;
			this.deptCode = deptCode == null ? "" : deptCode;
			
			// 'useDefaultSet' is ignored, doesn't affect hash value
			hash = reportType.hashCode() * 13 + versionDate.hashCode() * 17
					+ industryCode.hashCode() + this.version.hashCode() * 19
					+ this.deptCode.hashCode();
		}
		
		public int hashCode() {
			return hash;
		}

		public boolean equals(Object o) {
			if(o == this) return true;
			if (!(o instanceof ConfigKey)) return false;
			
			ConfigKey that = (ConfigKey)o;
			if (this.reportType.equals(that.reportType) 
					&& this.versionDate.equals(that.versionDate)
					&& this.industryCode.equals(that.industryCode)
					&& this.version.equals(that.version)
					&& this.deptCode.equals(that.deptCode)) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Returns the URIs of the first set in list order, or null when a collection is empty, no set
	 * matches, the match has no links or a linked id is missing. Version is compared after
	 * trimming. Departments match when they are equal after trimming or when either side is empty,
	 * so key D1 accepts a set for D1 or a set with no department.
	 */
	private synchronized String[] resolveConfigUris(ConfigKey key) {
		List<IConfigSet> configSetsLatest = this.configSets;
		List<IConfigSetFile> configSetFilesLatest = this.configSetFiles;
		Map<String, IConfig> configsLatest = this.configs;
		
		if (configSetsLatest == null || configSetsLatest.isEmpty() 
				|| configSetFilesLatest == null || configSetFilesLatest.isEmpty()
				|| configsLatest == null || configsLatest.isEmpty()) {
			return null;
		}
		
		List<String> uris;
		  
		for(IConfigSet configSet : this.configSets) {
			if (key.reportType.equals(configSet.getReportType())
					&& key.industryCode.equals(configSet.getIndustryCode())
					&& key.versionDate.equals(configSet.getVersionDate())
					&& equalsTrimmed(key.version, configSet.getVersion())
					&& (equalsTrimmed(key.deptCode, configSet.getDeptCode()) || StringUtils.isEmpty(key.deptCode)
										|| StringUtils.isEmpty(configSet.getDeptCode()))) {
				// The constructor sets the flag to true and update leaves it alone, so this
				// assignment only runs for a key whose flag a caller has cleared.
				if (key.useDefaultSet == null) {
					key.useDefaultSet = "T".equals(configSet.getUseDefaultSet());
				}
				String csId = configSet.getConfigSetId();
				uris = new ArrayList<String>();
				IConfig configFile;
				for(IConfigSetFile configSetFile : configSetFilesLatest){
					if (csId.equals(configSetFile.getConfigSetId())) {
						configFile = configsLatest.get(configSetFile.getConfigId());
						if (configFile == null) {
							logger.error("ConfigSet config error: configId not found: " + configSetFile.getConfigId());
							return null;
						}
						uris.add(configFile.getConfigURI());
					}
				}
				if (uris.size() > 0) {
					return uris.toArray(new String[uris.size()]);
				}
				
				// A match without links ends the scan with null; later sets are not tried.
				return null;
			}
		}

		return null;
	}
	
	/**
	 * Null and surrounding whitespace are ignored, so " V1" equals "V1" and null equals "  ".
	 */
	static boolean equalsTrimmed(String s1, String s2) {
		if (s1 == null) s1 = "";
		if (s2 == null) s2 = "";
		
		return s1.trim().equals(s2.trim());
	}
	
	public String[] getConfigUris(String rpt, String date, String industry, String version) {
		return getConfigUris(rpt, date, industry, version,null);
	}
	
	/**
	 * Tries up to four keys: exact, industry ALL, default date with the original industry, then
	 * default date with ALL. The date steps need key.useDefaultSet to be true and a non-empty date
	 * other than defDate. Example: code C1 and date d try (d,C1), (d,ALL), (defDate,C1),
	 * (defDate,ALL). A hit on the third step is cached under (defDate,C1), so the same request
	 * later misses the cache and walks the chain again.
	 */
	public String[] getConfigUris(String rpt, String date, String industry, String version,String deptCode) {
		// The ALL checks below test this repository-mapped code, not the argument.
		String indCode = repository.getIndustryCode(industry);
		ConfigKey key = new ConfigKey(rpt, date, indCode, version,deptCode);
		String[] uris = cache.get(key);
		if(uris != null) return uris;
		
		uris = resolveConfigUris(key);
		if (uris != null) {
			cache.put(key, uris);
			return uris;
		}
		
		if (!StringUtils.isEmpty(indCode) && !indCode.equals("ALL")) {
			key.update(rpt, date, "ALL", version,deptCode);
			
			uris = resolveConfigUris(key);
			if (uris != null) {
				cache.put(key, uris);
				return uris;
			}
		}
		
		String defDate = "4000-01-01";
		if (key.useDefaultSet != null && key.useDefaultSet 
				&& !StringUtils.isEmpty(date) && !date.equals(defDate)) {
			key.update(rpt, defDate, indCode, version,deptCode);
			
			uris = resolveConfigUris(key);			
			if (uris != null) {
				cache.put(key, uris);
				return uris;
			}
		}
		
		if (key.useDefaultSet != null && key.useDefaultSet 
				&& ((!StringUtils.isEmpty(date) && !date.equals(defDate))
						|| (!StringUtils.isEmpty(indCode) && !indCode.equals("ALL")))) {
			key.update(rpt, defDate, "ALL", version,deptCode);
			
			uris = resolveConfigUris(key);
			if (uris != null) {
				cache.put(key, uris);
				return uris;
			}
		}
		
		// No step matched: EMPTY is cached and returned, so this method never returns null.
		uris = EMPTY;
		cache.put(key, uris);
		return uris;
	}
	
	private static final String[] EMPTY = new String[0];
}
