/*
 * Indexes bulletin types so that a bulletin type code, plus an optional department code, can be
 * turned into the report types that belong to it, whether a bond code is required, and whether a
 * callback is needed. load takes the type rows and the type-to-report-type rows and builds three
 * maps keyed by type id and one map from type code to the set of type objects with that code. Each
 * lookup goes from code to that set, picks an entry whose department code matches after trimming
 * or is blank, and then reads the id-keyed map. load builds new maps and only then assigns them,
 * so the fields are never filled in place.
 */
package org.dalvibex.word.common.db.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.cache.CacheInfo;
import org.dalvibex.word.common.db.IBulletinType;
import org.dalvibex.word.common.db.IBulletinTypeMap;

public class ReportTypeCenter {
	/**
	 * Types with an empty type id are skipped and are not indexed by code either. For every other
	 * type, each map row is scanned once, so the cost is the number of types times the number of
	 * map rows. A type id that appears twice keeps the values of the later row.
	 */
	public void load(List<IBulletinType> tcs, List<IBulletinTypeMap> ms) {
		ConcurrentHashMap<String, String[]> tmpRTs = new ConcurrentHashMap<String, String[]>();
		ConcurrentHashMap<String, Boolean> tmpRBC = new ConcurrentHashMap<String, Boolean>();
		ConcurrentHashMap<String, Boolean> tmpNCB = new ConcurrentHashMap<String, Boolean>();

		ArrayList<String> rts = new ArrayList<String>();
		ConcurrentHashMap<String, Set<IBulletinType>> tmpTCRT = new ConcurrentHashMap<>();
		for (IBulletinType tc : tcs) {
			String code = tc.getTypeCode();
			String typeId = tc.getTypeId();
			boolean b = tc.isRequiredBondCode();
			boolean n = tc.isNeedCallBack();
			if (StringUtils.isEmpty(typeId))
				continue;
			// The list is reused for each type; toArray copies it, so clearing it does not change
			// arrays already stored.
			rts.clear();
			for (IBulletinTypeMap m : ms) { // 获取对应的所有套报
				if (typeId.equals(m.getTypeId()))
					rts.add(m.getReportType());
			}
			// A type with no matching map rows gets an empty array, not null.
			tmpRTs.put(typeId, rts.toArray(new String[rts.size()]));
			tmpRBC.put(typeId, b);
			tmpNCB.put(typeId, n);

			// The type code must be non-null, because ConcurrentHashMap rejects null keys in get
			// and put.
			Set<IBulletinType> codeTypes = tmpTCRT.get(code); // 建立公告代码和ID对应关系
			if (codeTypes == null) {
				codeTypes = new HashSet<IBulletinType>();
				tmpTCRT.put(code, codeTypes);
			}
			codeTypes.add(tc);
		}
		// Swap in the finished maps only after the loop, so a lookup running during a reload reads
		// whole maps rather than half-built ones.
		reportTypesByTypeID = tmpRTs;
		requiredBondCodeByTypeID = tmpRBC;
		needCallBackByTypeID = tmpNCB;
		reportTypeIDByBulletinType = tmpTCRT;
	}

	/**
	 * 公告类型代码和套报的映射 <String表示bulletinCode, String[] 表示对应的多个套报 不含null 不为空
	 * <br />
	 * 但需要靠BULLETIN_TYPEID做中介,而非BULLETIN_TYPE_CODE
	 */
	private ConcurrentHashMap<String, String[]> reportTypesByTypeID = new ConcurrentHashMap<>();

	/**
	 * 公告类型ID和是否需要债券代码的映射。
	 */
	private ConcurrentHashMap<String, Boolean> requiredBondCodeByTypeID = new ConcurrentHashMap<>();

	/**
	 * 公告类型ID和是否需要回调的映射。
	 */
	private ConcurrentHashMap<String, Boolean> needCallBackByTypeID = new ConcurrentHashMap<>();

	/**
	 * 公告类型代码和公告类型ID的对应关系 <String表示公告类型代码, COMMON_BULLETIN_TYPE 公告对应的公告类型对象 不含null 不为空
	 */
	private ConcurrentHashMap<String, Set<IBulletinType>> reportTypeIDByBulletinType = new ConcurrentHashMap<>();

	/**
	 * Null and surrounding blanks are ignored, so null equals "", and "  A " equals "A".
	 */
	boolean isSameTrimmed(String s1, String s2) {
		s1 = s1 == null ? "" : s1.trim();
		s2 = s2 == null ? "" : s2.trim();
		return s1.equals(s2);
	}

	/**
	 * 获取公告类型对应的套报类型
	 * 
	 * @param bulletinCode
	 *            公告类型
	 * @return 套报类型
	 */
	public String[] getReportTypes(String bulletinCode) {
		return getReportTypes(bulletinCode, null);
	}

	/**
	 * A type matches when its department code equals deptCode after trimming, or when it has no
	 * department code at all. A null deptCode therefore matches only types with a blank code. If
	 * several types match, HashSet order decides which one is used. Null is returned for an
	 * unknown code or when no type matches, and a matching type may yield an empty array.
	 */
	public String[] getReportTypes(String bulletinCode, String deptCode) {
		Set<IBulletinType> ids = reportTypeIDByBulletinType.get(bulletinCode);
		if (ids == null || ids.size() <= 0)
			return null;
		for (IBulletinType tc : ids) {
			if (isSameTrimmed(tc.getDeptCode(), deptCode) || StringUtils.isEmpty(tc.getDeptCode())) {
				return reportTypesByTypeID.get(tc.getTypeId());
			}
		}
		return null;
	}

	/**
	 * 获取公告类型是否需要债券代码
	 * 
	 * @param bulletinCode
	 *            公告类型
	 * @return 是否需要债券代码
	 */
	public boolean getRequiredBondCode(String bulletinCode) {
		return this.getRequiredBondCode(bulletinCode, null);
	}

	/**
	 * Uses the same department matching as getReportTypes, and false also covers an unknown code
	 * or no matching type.
	 */
	public boolean getRequiredBondCode(String bulletinCode, String deptCode) {
		Set<IBulletinType> ids = reportTypeIDByBulletinType.get(bulletinCode);
		if (ids == null || ids.size() <= 0)
			return false;
		for (IBulletinType tc : ids) {
			if (isSameTrimmed(tc.getDeptCode(), deptCode) || StringUtils.isEmpty(tc.getDeptCode())) {
				Boolean v = requiredBondCodeByTypeID.get(tc.getTypeId());
				if (v != null)
					return v;
			}
		}
		return false;
	}

	/**
	 * getNeedCallBack
	 * 
	 * @param bulletinCode
	 *            公告类型代码
	 * @return 是否需要回调.
	 */
	public boolean getNeedCallBack(String bulletinCode) {
		return this.getNeedCallBack(bulletinCode, null);
	}

	/**
	 * Same matching rule as getRequiredBondCode, applied to the callback flag instead of the
	 * bond-code flag.
	 */
	public boolean getNeedCallBack(String bulletinCode, String deptCode) {
		Set<IBulletinType> ids = reportTypeIDByBulletinType.get(bulletinCode);
		if (ids == null || ids.size() <= 0)
			return false;
		for (IBulletinType tc : ids) {
			if (isSameTrimmed(tc.getDeptCode(), deptCode) || StringUtils.isEmpty(tc.getDeptCode())) {
				Boolean v = needCallBackByTypeID.get(tc.getTypeId());
				if (v != null)
					return v;
			}
		}
		return false;
	}

	/**
	 * The count is the number of indexed type ids, not the number of distinct type codes.
	 */
	public CacheInfo getCacheInfo() {
		CacheInfo c = new CacheInfo();
		c.setName("公告");
		c.setCount(reportTypesByTypeID.size());
		return c;
	}
}
