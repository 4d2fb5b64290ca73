/*
 * Holds one template cell's row and column position, its text, its numeric values and the mapping
 * infos assigned to it. Mappings sit in the single field mappings, which is null, one IMapInfo or
 * an IMapInfo array. addMapping turns a single value into an array, and removeMapping turns an
 * emptied array back into null. An optional MatchType per mapping is kept in a lazily created map.
 * Numbers come from the text, parsed once. An override replaces the parsed value, and sum and
 * expression values fall back to getValue when unset. Equality, hashing and ordering use only row
 * and column.
 */
package org.dalvibex.word.tagging.core;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.StringHelper;

import system.xmlmind.util.ArrayUtil;

/*
	模板单元格：记录在表格中的行列位置、文本、数值及其映射信息，按行列位置排序。
*/
class CellBinding implements Comparable {
	int row;
	int column;

	// 添加此模板单元格是一个逻辑上的概念。
	// 首先，其对应的可以是一个实际单元格。
	// 在一些表格分析中，它可以更多可能是一个逻辑上的概念。
	WdCell cell;
	String text;

	/**
	 * Parsed from text on the first getDecimalValue call and then cached, so later changes to text
	 * do not refresh it.
	 */
	private BigDecimal decimalValue;
	/**
	 * While null, getSumValue and getExprValue return getValue instead.
	 */
	private BigDecimal sumValue, exprValue;

	/**
	 * When set, getValue returns this instead of the parsed text value.
	 */
	private BigDecimal valueOverride;
	private IMapInfo mappedInfo;

	private IMapInfo mapInfo;

	/**
	 * 移除某个实体或映射信息
	 * 
	 * @param info 实体或映射信息
	 */
	void removeMapping(IMapInfo info) {
		if (info == null)
			return;

		// A single mapping is cleared only when it is the same instance as info.
		if (mappings instanceof IMapInfo) {
			// 一次只需要移除一个即可
			if (mappings == info)
				mappings = null;
		} else if (mappings instanceof IMapInfo[]) {
			IMapInfo[] array = (IMapInfo[]) ArrayUtil.remove((IMapInfo[]) mappings, info);
			// An array emptied by removal becomes null, so the other checks see no mappings. A
			// one-element array stays an array.
			mappings = array.length == 0 ? null : array;
		}

		if (matchTypes != null) {
			matchTypes.remove(info);
		}
	}

	/**
	 * 是否为序号项目
	 * 
	 * @return 是否为序号类型的项目。
	 */
	boolean hasSerialConcept() {
		// A single mapping that is not a MapItemType counts as not serial.
		if (mappings instanceof MapItemType) {
			// 单概念
			return ((MapItemType) mappings).isSerialConcept();
		} else if (mappings instanceof IMapInfo[]) {
			// 多概念
			for (IMapInfo u : (IMapInfo[]) mappings) {
				if (u instanceof MapItemType) {
					if (((MapItemType) u).isSerialConcept()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 是否存在某个实体或映射信息
	 * 
	 * @param info 实体或映射信息。
	 * @return 是否存在某个实体或映射信息
	 */
	boolean containsMapping(IMapInfo info) {
		if (mappings instanceof IMapInfo) {
			return mappings == info;
		} else if (mappings instanceof IMapInfo[]) {
			for (IMapInfo u : (IMapInfo[]) mappings) {
				if (u == info)
					return true;
			}
		}

		return false;
	}

	/**
	 * 判断当前模板单元格的映射是否与另一个模板单元格重叠
	 * 
	 * @param oth 另一个模板单元格
	 * @return 是否重叠
	 */
	boolean overlaps(CellBinding oth) {
		// 文本相同，或有相同的映射，语义上是重叠。
		if (oth == null)
			return false;
		// StringUtils.equals treats two null texts as equal, so two cells with no text overlap.
		if (StringUtils.equals(text, oth.text))
			return true;

		// 看是否有交集。如果有一个相同即可。
		if (mappings instanceof IMapInfo) {
			return oth.containsMapping((IMapInfo) mappings);
		} else if (mappings instanceof IMapInfo[]) {
			for (IMapInfo u : (IMapInfo[]) mappings) {
				if (oth.containsMapping(u))
					return true;
			}
		}

		return false;
	}

	/**
	 * 清除全部的映射信息
	 */
	void clearMappings() {
		mappings = null;
		matchTypes = null;
	}

	/**
	 * 获取某个映射信息的匹配方式
	 * 
	 * @param mapping 映射信息
	 * @return 对应的匹配方式
	 */
	MatchType getMatchType(IMapInfo mapping) {
		if (matchTypes == null || mapping == null) {
			return null;
		}

		return matchTypes.get(mapping);
	}

	/// <summary>
	/// 判断某个映射信息中是否存在别的映射
	/// </summary>
	/// <param name="mapping">映射信息</param>
	/// <returns>存在别的映射时返回<c>true</c>,否则返回<c>false</c></returns>
	boolean hasOtherMapping(IMapInfo mapping) {
		if (mapping == null) {
			return false;
		} else {
			// Returns true as soon as any stored mapping is a different instance. With no mappings
			// the result is false.
			if (mappings instanceof IMapInfo) {
				if (mappings != mapping) {
					return true;
				}
			} else if (mappings instanceof IMapInfo[]) {
				for (IMapInfo u : (IMapInfo[]) mappings) {
					if (u != mapping) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * 添加一个映射信息
	 * 
	 * @param mapping 映射信息
	 * @param match   映射信息的匹配方式
	 */
	void addMatch(IMapInfo mapping, MatchType match) {
		// The mapping is stored even when match is null. Only the MatchType entry is skipped.
		this.addMapping(mapping);
		if (mapping == null || match == null) {
			return;
		}
		if (matchTypes == null) {
			matchTypes = new HashMap<IMapInfo, MatchType>();
		}
		matchTypes.put(mapping, match);
	}

	void addMapping(IMapInfo u) {
		if (u == null)
			return;

		if (mappings == null) {
			mappings = u;
		} else if (mappings instanceof IMapInfo) {
			if (mappings == u)
				return;
			// A second distinct mapping turns the single value into a two-element array. A mapping
			// already present is not added again in either form.
			mappings = new IMapInfo[] { (IMapInfo) mappings, u };
		} else if (mappings instanceof IMapInfo[]) {
			IMapInfo[] array = (IMapInfo[]) mappings;
			if (ArrayUtil.indexOf(array, u) == -1) {
				mappings = ArrayUtil.append(array, u, IMapInfo.class);
			}
		}
	}

	// 映射信息：单个IMapInfo，或IMapInfo数组。
	Object mappings;

	private Map<IMapInfo, MatchType> matchTypes;

	IMapInfo getMapInfo() {
		return mapInfo;
	}

	void setMapInfo(IMapInfo value) {
		mapInfo = value;
	}

	public CellBinding() {

	}

	@Override
	public String toString() {
		if (!StringUtils.isEmpty(text)) {
			return text;
		} else {
			return new StringBuilder().append(row).append(":").append(column).toString();
		}
	}

	@Override
	public int hashCode() {
		// Different cells can share a hash, for example (1,0) and (0,31) both give 31. equals
		// still compares row and column.
		return this.row * 31 + this.column;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Unequal hashes reject early, before the cast.
		if (obj == null || this.hashCode() != obj.hashCode() || !(obj instanceof CellBinding))
			return false;

		CellBinding cb = (CellBinding) obj;
		return this.row == cb.row && this.column == cb.column;
	}

	BigDecimal getDecimalValue() {
		if (decimalValue == null) {
			if (StringHelper.isDecimal(text)) {
				decimalValue = StringHelper.tryDecimal(text);
			}

			if (decimalValue == null) {
				// 非数值时视为0
				decimalValue = BigDecimal.ZERO;
			}
		}
		return decimalValue;
	}

	public BigDecimal getValue() {
		// With empty text and no override this returns null, not zero. With text "12" and override
		// 5 it returns 5.
		if (valueOverride == null && !StringUtils.isEmpty(text)) {
			return getDecimalValue();
		} else {
			return valueOverride;
		}
	}

	public BigDecimal getValueByType(DataMatrix.ValueType type) {
		switch (type) {
		case ExprValue:
			return getExprValue();
		case SumValue:
			return getSumValue();
		// Any other type returns the parsed text value and ignores the override.
		default:
			return getDecimalValue();
		}
	}

	public BigDecimal getValueOverride() {
		return valueOverride;
	}

	public void setValueOverride(BigDecimal value) {
		valueOverride = value;
	}

	/**
	 * 并不一定表示映射到了某个实体。这个值是标签考核的对象。
	 */
	public IMapInfo getMappedInfo() {
		return mappedInfo;
	}

	public void setMappedInfo(IMapInfo value) {
		mappedInfo = value;
	}

	boolean hasNoText() {
		return StringUtils.isEmpty(text);
	}

	public BigDecimal getSumValue() {
		if (sumValue == null) {
			return getValue();
		}
		return sumValue;
	}

	public void setSumValue(BigDecimal value) {
		sumValue = value;
	}

	public BigDecimal getExprValue() {
		if (exprValue == null) {
			return getValue();
		}
		return exprValue;
	}

	public void setExprValue(BigDecimal value) {
		exprValue = value;
	}

	/**
	 * 将当前模板单元格与另外一个模板单元格进行比较
	 * 
	 * @param oth 另一个模板单元格
	 * @return 比较值，与compareTo返回结果一致。
	 */
	public int compareWith(CellBinding oth) {
		// A null argument gives -1, so this cell orders before null. compareTo throws
		// ClassCastException for objects that are not CellBinding.
		if (oth == null)
			return -1;
		int rowVal = row - oth.row;
		if (rowVal == 0)
			return column - oth.column;
		else
			return rowVal;
	}

	@Override
	public int compareTo(Object o) {
		return this.compareWith((CellBinding) o);
	}

}
