/*
 * Wraps a WdTable together with the outline context used when tagging it: its heading node and
 * that node's top-level heading, a logic table, and a normalized financial statement kind with
 * consolidated and continuation flags. The table is classed as audit report, statement or
 * annotation by walking up the heading chain looking for an exact heading text. getHeaders caches
 * the heading path from the top level down, and inChapter tests membership in it, also accepting
 * an adjacent sibling heading with the same text.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineRootNode;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.utils.StringHelper;

/**
 * 	表格打标处理时的基本信息
 * 
 */
public class BaseTable implements IWordTable {// 表
	/**
	 * OOXML 模型中的表格
	 */
	public final WdTable table;
	public boolean needTag() {
		return true;
	}
	/**
	 * 逻辑表格信息
	 */
	private WdLogicTable logicTable;
	/**
	 * 表格所属标题
	 */
	private OutlineNode headerNode;
	/**
	 * 财务报表种类
	 */
	private String finReportKind;
	/**
	 * 标题的顶级节点
	 */
	private OutlineNode topHeader;

	/**
	 * 是否是合并报表
	 */
	private boolean consolidated;

	/**
	 * 是否是续表
	 */
	private boolean continueTable;
	BaseTable(WdTable table) {
		this.table = table;
	}

	public String getFinReportKind() {
		return finReportKind;
	}

	public boolean isConsolidated() {
		return consolidated;
	}

	WdLogicTable getLogicTable() {
		return logicTable;
	}

	void setLogicTable(WdLogicTable logicTable) {
		this.logicTable = logicTable;
	}

	/**
	 * 规则化财务报表分类信息
	 */
	public void setFinReportKind(String kind, boolean parent) {
		String s = StringHelper.getPureText(kind);
		// Keeps the plain text only when it differs from the input and is not empty.
		if (!StringUtils.equals(s, kind) && s.length() != 0) {// 去除标题中的文字修饰，如字符控件
			kind = s;
		}
		if(parent && kind != null && !kind.contains("合并") && !kind.contains("母公司")) {
			kind = "母公司" + kind;
		}
		if ("合并所有者权益变动表".equals(kind)) {
			this.finReportKind = "合并股东权益变动表";
			this.consolidated = true;
		} else if ("母公司所有者权益变动表".equals(kind)) {
			this.finReportKind = "母公司股东权益变动表";
		} else if ("所有者权益变动表".equals(kind)) {
			this.finReportKind = "股东权益变动表";
		} else {
			this.finReportKind = kind;
			if (kind != null && this.finReportKind.contains("（续）")) {
				this.finReportKind = StringUtils.replace(this.finReportKind, "（续）", "");
				this.continueTable = true;
			}
			if (kind != null && this.finReportKind.contains("合并")) {
				this.consolidated = true;
			}
		}
	}

	public boolean isContinueTable() {
		return continueTable;
	}

	public void setContinueTable(boolean continueTable) {
		this.continueTable = continueTable;
	}

	@Override
	public OutlineNode getHeaderNode() {
		return headerNode;
	}

	public boolean isAudit() {
		return hasAncestorText("审计报告");
	}

	public boolean isStatement() {
		return hasAncestorText("财务报表");
	}

	public boolean isAnnotation() {
		// True when neither "审计报告" nor "财务报表" appears as an exact heading among the ancestors.
		return !isAudit() && !isStatement();
	}

	/**
	 * Compares the whole pure text of each heading, from the table's own heading upward, and stops
	 * before the outline root. A null heading gives false.
	 */
	private boolean hasAncestorText(String s) {
		OutlineNode node = headerNode;
		if (node != null) {
			do {
				if (node == null)
					return false;
				String t = node.getPureText();
				if (s.equals(t)) {
					return true;
				}
				node = node.getParentNode();
			} while (!(node instanceof OutlineRootNode));
		}
		return false;
	}

	public String getChapter() {
		if (topHeader != null) {
			return topHeader.getPureText();
		}
		return "";
	}

	@Override
	public void setHeaderNode(OutlineNode node) {
		// The top heading is updated only for a non-null node. getHeaders caches its result on
		// first call, so the heading node must be set before that.
		this.headerNode = node;
		if (node != null) {
			this.topHeader = node.getTopLevel();
		}
	}

	public OutlineNode getTopHeader() {
		return topHeader;
	}

	@Override
	public WdTable getTable() {
		return table;
	}

	private OutlineNode[] headers;

	/**
	 * 获取所有上级标题
	 */
	public OutlineNode[] getHeaders() {
		// Ordered from the top-level heading down to the table's heading. Example: A > B > C with
		// heading C gives [A, B, C]. With no heading node the result is empty.
		if (headers == null) {
			List<OutlineNode> list = new ArrayList<OutlineNode>();
			OutlineNode header = getHeaderNode();
			if (header != null) {
				OutlineNode top = header.getTopLevel();
				OutlineNode n = header;
				while (n != top) {
					list.add(0, n);
					n = n.getParentNode();
				}
				list.add(0, top);
			}
			headers = list.toArray(new OutlineNode[list.size()]);
		}
		return headers;
	}

	/**
	 * 判断表格是否归属于某个章节及子章节内
	 */
	public boolean inChapter(OutlineNode head) {
		if(head != null) {
			List<OutlineNode> list = Arrays.asList(getHeaders());
			if(list.indexOf(head) != -1) {
				return true;
			}
			OutlineNode previous = head.getPreviousSibling();
			if(previous != null && StringUtils.equals(previous.getPureText(), head.getPureText())) {//上一个标题和当前标题，标题内容一样，用上一个标题来判断
				if(list.indexOf(previous) != -1) {
					return true;
				}
			}
			// 上下两个标题相同，用下个标题来判断
			if(head.getParentNode() != null) {
				int index = head.getParentNode().getNodes().indexOf(head);
				if(index > 0 && (index + 1) < head.getParentNode().getNodes().size()) {
					OutlineNode next = head.getParentNode().getNodes().get(index + 1);
					if(next != null && StringUtils.equals(next.getPureText(), head.getPureText())) {//下个标题和当前标题，标题内容一样，用下一个标题来判断
						if(list.indexOf(next) != -1) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
