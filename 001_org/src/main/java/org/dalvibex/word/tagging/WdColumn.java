/*
 * Holds the tuple facts found for one column of a Word table and decides whether that column
 * starts a column group. AddTupleInfo stores tuples and GetTuple later looks them up by name.
 * isGroupStart reads the template mapping of the column's cells row by row.
 */
package org.dalvibex.word.tagging;

import net.gbicc.xbrl.core.Fact;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;

import system.qizx.api.QName;
import system.xmlmind.util.ArrayUtil;

/**
 * Word文档的一列信息。
 * 
 * 
 */
public class WdColumn {
	/**
	 * Null until the first AddTupleInfo call; GetTuple treats null as empty.
	 */
	private TupleMeta[] tupleInfos;

	public TupleMeta[] getTupleInformations() {
		return this.tupleInfos;
	}

	public void AddTupleInfo(Fact fact) {
		TupleMeta tupleMeta = new TupleMeta();// 声明临时实例，将传递过来的fact的信息设为临时实例的信息
		tupleMeta.TupleFact = fact;
		tupleMeta.TupleName = fact.getNodeName();
		tupleMeta.TupleId = fact.getId();
		if (tupleInfos == null) {
			tupleInfos = new TupleMeta[] { tupleMeta };
		} else {
			// Each call adds one entry at the end, so tuples with the same name are all kept and
			// GetTuple returns the earliest.
			tupleInfos = (TupleMeta[]) ArrayUtil.append(tupleInfos, tupleMeta);
		}
	}

	/**
	 * Search tuple in current WdColumn specified by tupleQName
	 * 
	 * @param tupleQName tuple name
	 * @return the tuple fact, or null when not found
	 */
	public Fact GetTuple(QName tupleQName) {
		if ((this.tupleInfos == null) || (tupleQName == null))
			return null;
		for (TupleMeta tupleMeta : this.tupleInfos) {// 遍历当前column信息里面的tupleInfos
			if (tupleMeta.TupleName.equals(tupleQName)) {
				return tupleMeta.TupleFact;
			}
		}
		return null;
	}

	/**
	 * 是否分组开始。
	 * 
	 * @param logicTable  逻辑表格
	 * @param colIndex    列序
	 * @param fixRowKey   列分组主键
	 * @param mapping     模板批注
	 * @param ifOtherBlank 该列没有映射控件时的返回值
	 * @return 是否分组开始
	 */
	public boolean isGroupStart(WdLogicTable logicTable, int colIndex, String fixRowKey, DocumentMapping mapping, boolean ifOtherBlank) {
		// Counts the mapped cells passed over before a decision. For example, with cells keyed A
		// then B and fixRowKey B of type StartRowMore, A is counted and skipped and true is
		// returned. With no mapped cell at all, ifOtherBlank is returned.
		int indexes = 0;
		for (WdLogicRow row : logicTable.getLogicRows()) {
			if (colIndex < row.getCells().size()) {
				WdCell cell = row.get(colIndex).getPrimaryCell();
				IContentControl contentControl = cell.getTargetControl();
				if (contentControl == null) continue;
				IMapInfo clip = mapping.getMapping(contentControl.getTag());
				MapItemType ctype = clip instanceof MapItemType ? (MapItemType) clip : null;
				if (ctype == null) continue;
				indexes ++;
				// 是否同组横向固定或多行。
				if (StringUtils.equals(ctype.getColGroupKey(), fixRowKey)) {
					GroupRowType rowType = ctype.getGroupColType();
					if (rowType == GroupRowType.StartRowFix || rowType == GroupRowType.StartRowMore) {
						return true;
					}
					return false;
				}
			}
		}
		return indexes == 0 ? ifOtherBlank : false;
	}
}
