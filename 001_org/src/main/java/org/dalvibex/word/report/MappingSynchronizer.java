/*
 * Copies settings from a base DocumentMapping into the active one given at construction.
 * synchronize first copies the document-level date and period flags. Then, for each mapping of the
 * active document, it looks up the base mapping of the same name and syncs its mapping or help-id
 * data and its formulas. For formula syncs it finally merges preconditions by id.
 */
package org.dalvibex.word.report;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IConditionContainer;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.Precondition;
import org.dalvibex.word.template.mapping.SyncType;

public class MappingSynchronizer {
	private DocumentMapping document;
	
	MappingSynchronizer(DocumentMapping active) {
		this.document = active;
	}
	
	/** 
		 同步基础配置文件
		 
		 @param par 基础配置文件信息
		 @param type 同步类型
		 @param override 是否覆盖
	*/
	void synchronize(DocumentMapping par, SyncType type, boolean override) {
		if(par == null || document == null) return ;
		
		// 随日期变动周期变化（适用于定期报告）
		document.setStrictDate(par.isStrictDate());
		// 支持日期区间逻辑检测
		document.setSupportIntervalCalc(par.isSupportIntervalCalc());
		// 当日期区间不起作用时使用极差替代
		document.setFallbackIntervalCalc(par.isFallbackIntervalCalc());
		
		document.setIgnorePeriod(par.isIgnorePeriod());
		
		// The radius-type flag is OR-ed, so a value that is already true in the active document
		// stays true.
		document.setScaleRefRadiusType(document.hasScaleRefRadiusType() || par.hasScaleRefRadiusType());
		
		//人工更正
		if(par.getSupportRetaggingBoolean() != null && par.getSupportRetaggingBoolean() == true) {
			document.supportRetagging(true);	
		}
		
		for (IMapInfo map : document.getAllMapping().values()) {
			IMapInfo parMap = par.getMapping(map.getName());
			// A pair is synced only when both are MapItemType or have exactly the same class, and
			// further only when both are MapInfo.
			if (parMap != null && ((map instanceof MapItemType && parMap instanceof MapItemType) || map.getClass() == parMap.getClass())) {
				MapInfo subMap = (map instanceof MapInfo) ? (MapInfo)map : null;
				MapInfo parSubMap = (parMap instanceof MapInfo) ? (MapInfo)parMap : null;
				if (subMap != null && parSubMap != null) {
					// Mapping takes precedence over HelpId: when the type contains both, only
					// Mapping is synced in this branch.
					if (type.contains(SyncType.Mapping)) {
						subMap.syncFrom(parSubMap, SyncType.Mapping, override);
					} else if (type.contains(SyncType.HelpId)) {
						subMap.syncFrom(parSubMap, SyncType.HelpId, override);
					}
					
					if (type.contains(SyncType.Formula)) {
						subMap.syncFrom(parSubMap, SyncType.Formula, override);
					}
				}
			}
		}
		
		if (type.contains(SyncType.Formula)) {
			IConditionContainer container = (IConditionContainer)document;
			IConditionContainer parContainer = (IConditionContainer)par;

			// Indexes the active preconditions by id. Entries with empty ids are left out, and for
			// a duplicate id the later entry wins.
			Map<String, Precondition> ids = new HashMap<String, Precondition>();
			if (container.getPreconditions() != null) {
				for(Precondition p : container.getPreconditions()) {
					if (!StringUtils.isEmpty(p.getId())) {
						ids.put(p.getId(), p);
					}
				}
			}

			if (parContainer.getPreconditions() != null) {
				for (Precondition p : parContainer.getPreconditions()) {
					if (StringUtils.isEmpty(p.getId())) {
						continue;
					}
					
					// A base precondition with a matching id updates the existing one in place;
					// otherwise a clone of it is added to the active document.
					Precondition sourcePrecondition = ids.get(p.getId());

					if (sourcePrecondition != null) {
						sourcePrecondition.syncFrom(p);
					} else {
						container.addPrecondition(p.clone());
					}
				}
			}
		}
	}
}
