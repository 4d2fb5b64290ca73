/*
 * Finds the version-control row for a report type, period start date, industry and department,
 * loaded from a single table. load fills the list under the object lock, find returns the first
 * row that matches a key, and getVersionControl runs the four-step fallback over industry ALL and
 * the default date, caching each result. When nothing matches, a shared DefaultVersionControl is
 * cached and returned, so callers always get a non-null object.
 */
package org.dalvibex.word.common.db;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.db.impl.DefaultVersionControl;
import org.dalvibex.word.common.db.impl.TableLoader;

class VersionControlCache {
	private NormalRepository repository;
	private static final Logger logger = LoggerFactory.getLogger(VersionControlCache.class);
	private ServerContext serverContext;
	private List<IVersionControl> versionControls;

	VersionControlCache(NormalRepository repository, ServerContext serverContext) {
		this.repository = repository;
		this.serverContext = serverContext;
		
		this.load();
	}
	
	private ConcurrentHashMap<VersionKey, IVersionControl> cache = 
			new ConcurrentHashMap<VersionKey, IVersionControl>();
	
	/**
	 * Runs under the same lock as find, so a lookup never scans a half-filled list. A null table
	 * leaves the list empty and then every find returns null. Each row is cast unchecked to
	 * IVersionControl.
	 */
	synchronized void load() {
		versionControls = new ArrayList<IVersionControl>();
		
		TableLoader loader = new TableLoader(this.repository, this.serverContext);
		XdbTable versionControlTable = loader.loadXml("XDB_VERSION_CONTROL", new MutableInt());
		if (versionControlTable != null) {
			for(IRow row : versionControlTable.getRows()) {
				versionControls.add((IVersionControl)row);
			}
		}
	}
	
	/**
	 * Null counts as empty and surrounding whitespace is ignored; find uses it only for
	 * departments.
	 */
	static boolean equalsTrimmed(String s1, String s2) {
		if (s1 == null) s1 = "";
		if (s2 == null) s2 = "";
		
		return s1.trim().equals(s2.trim());
	}
	
	/**
	 * Null fields are normalised to empty strings, and the hash is cached and recomputed by
	 * update. useDefaultSet is not part of equals or hashCode. Example: all four fields "A" give
	 * 65 × (13+17+1+1) = 2080.
	 */
	static class VersionKey {
		private String reportType;
		private String versionDate;
		private String industryCode;
		private int hash;
		Boolean useDefaultSet;
		private String deptCode;
		
		VersionKey(String type, String date, String industry, String deptCode) {
			reportType = type == null ? "" : type;							
			versionDate = date == null ? "" : date;			// 期间开始日期
			industryCode = industry == null ? "" : industry;
			useDefaultSet = true;
			this.deptCode = deptCode == null ? "" : deptCode;
			hash = reportType.hashCode() * 13 + versionDate.hashCode() * 17
				+ industryCode.hashCode() + this.deptCode.hashCode();			 
		}
		
		void update(String type, String date, String industry, String deptCode) {
			this.reportType = type == null ? "" : type;							
			this.versionDate = date == null ? "" : date;			// 期间开始日期
			this.industryCode = industry == null ? "" : industry;
			this.deptCode = deptCode == null ? "" : deptCode;
			
			// 'useDefaultSet' is ignored, doesn't affect hash value
			hash = reportType.hashCode() * 13 + versionDate.hashCode() * 17
					+ industryCode.hashCode() + this.deptCode.hashCode();
		}
		
		public int hashCode() {
			return hash;
		}

		public boolean equals(Object o) {
			if(o == this) return true;
			if (!(o instanceof VersionKey)) return false;
			
			VersionKey that = (VersionKey)o;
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
	 * Returns the first row in table order whose type, industry and date equal the key's and whose
	 * department either matches after trimming or is empty. The department rule is one-sided: key
	 * D1 accepts a row for D1 or one with an empty department, but a key with no department
	 * rejects a row for D1.
	 */
	private synchronized IVersionControl find(VersionKey key) {
		List<IVersionControl> versionControlsLatest = this.versionControls;
		
		if (versionControlsLatest == null || versionControlsLatest.isEmpty()) {
			return null;
		}
		
		for(IVersionControl vc : this.versionControls) {
			// 部门号一致或版本控制的部门号为空时匹配
			if (key.reportType.equals(vc.getReportType())
					&& key.industryCode.equals(vc.getIndustryCode())
					&& key.versionDate.equals(vc.getVersionDate())
					&& (equalsTrimmed(vc.getDeptCode(), key.deptCode) || StringUtils.isEmpty(vc.getDeptCode()))
					) {
				// The constructor sets the flag to true and update leaves it alone, so only a key
				// whose flag was cleared takes its value from the row.
				if (key.useDefaultSet == null) {
					key.useDefaultSet = "T".equals(vc.getUseDefaultSet());
				}
				return vc;
			}
		}

		return null;
	}
	
	public IVersionControl getVersionControl(String rpt, String date, String industry) {
		return getVersionControl(rpt, date, industry, null);
	}
	
	/**
	 * Tries the exact key, then industry ALL, then the default date with the original industry,
	 * then the default date with ALL. The two date steps need key.useDefaultSet to be true and a
	 * non-empty requested date other than defDate. Each hit is cached under the key as updated at
	 * that point.
	 */
	public IVersionControl getVersionControl(String rpt, String date, String industry, String deptCode) {
		String indCode = repository.getIndustryCode(industry);
		VersionKey key = new VersionKey(rpt, date, indCode, deptCode);
		
		IVersionControl vc = cache.get(key);
		if(vc != null) return vc;
		
		vc = find(key);
		if (vc != null) {
			cache.put(key, vc);
			return vc;
		}
		
		if (!StringUtils.isEmpty(indCode) && !indCode.equals("ALL")) {
			key.update(rpt, date, "ALL", deptCode);
			
			vc = find(key);
			if (vc != null) {
				cache.put(key, vc);
				return vc;
			}
		}
		
		String defDate = "4000-01-01";
		if (key.useDefaultSet != null && key.useDefaultSet 
				&& !StringUtils.isEmpty(date) && !date.equals(defDate)) {
			key.update(rpt, defDate, indCode, deptCode);
			
			vc = find(key);			
			if (vc != null) {
				cache.put(key, vc);
				return vc;
			}
		}
		
		if (key.useDefaultSet != null && key.useDefaultSet 
				&& ((!StringUtils.isEmpty(date) && !date.equals(defDate))
						|| (!StringUtils.isEmpty(indCode) && !indCode.equals("ALL")))) {
			key.update(rpt, defDate, "ALL", deptCode);
			vc = find(key);
			if (vc != null) {
				cache.put(key, vc);
				return vc;
			}
		}
		
		// The default is cached under the last key tried, so a repeat request for that key skips
		// the scan.
		vc = defaultControl;
		cache.put(key, vc);
		return vc;
	}

	/**
	 * One instance is returned for every key that matches no row.
	 */
	private static final IVersionControl defaultControl = new DefaultVersionControl();
}
