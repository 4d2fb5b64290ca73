package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.error.ErrorNode;
import net.gbicc.xbrl.core.messages.CalcDetail;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 校验消息树的节点：一条消息（描述、级别、分类、定位），子节点为分组（XbrlErrorFolder）或相关事实
 * （XbrlErrorFact）。
 */
public class XbrlError implements ErrorNode, Cloneable {
	private String description;
	private MsgLevel level;
	private String catalog;
	private String locator;
	private String xlLocator;
	private BigDecimal radius;
	private XbrlMessage innerMessage;
	private XbrlErrorCollection children;

	public XbrlError() {
	}

	public String getType() {
		return "message";
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public MsgLevel getLevel() {
		return level;
	}

	public void setLevel(MsgLevel value) {
		this.level = value;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String value) {
		this.catalog = value;
	}

	/**
	 * 分类的显示标题；未知分类显示其本身。
	 */
	public static String getCatalogTitle(String catalog) {
		if (catalog == null)
			return "";
		switch (catalog.toUpperCase()) {
		case "COMMON":
		case "COMM":
			return "通用检查";
		case "REPORT":
			return "报告设置";
		case "OPENXML":
			return "文档格式";
		case "SELECT_VALUE":
			return "选项取值";
		case "MUST":
			return "必填项目";
		case "EMPTYTABLE":
			return "空白表段";
		case "OUT_CC":
			return "数据核对";
		case "DUPLICATE":
			return "重复数据";
		case "XBRL":
			return "XBRL规范";
		case "DIM":
		case "XDT":
			return "维度规范";
		case "FORMULA":
		case "RULE":
			return "业务规则";
		case "SEMANTIC":
			return "语义检测";
		default:
			return catalog;
		}
	}

	/**
	 * Place of the message in the document: "tag!id", several joined by '|'.
	 */
	public String getLocator() {
		return locator;
	}

	public void setLocator(String value) {
		this.locator = value;
	}

	/**
	 * Cell address of the fact in the source sheet.
	 */
	public String getXlLocator() {
		return xlLocator;
	}

	public void setXlLocator(String value) {
		this.xlLocator = value;
	}

	/**
	 * Difference of a calculation that does not balance.
	 */
	public BigDecimal getRadius() {
		return radius;
	}

	public void setRadius(BigDecimal value) {
		this.radius = value;
	}

	/**
	 * The message this node was made from. Its catalog becomes the catalog of the node unless one
	 * is set already.
	 */
	@JsonIgnore
	public XbrlMessage getInnerMessage() {
		return innerMessage;
	}

	@JsonIgnore
	public void setInnerMessage(XbrlMessage value) {
		this.innerMessage = value;
		if (value != null && StringUtils.isEmpty(catalog))
			this.catalog = value.getCatalog();
	}

	public XbrlErrorCollection getChildren() {
		if (children == null)
			children = new XbrlErrorCollection(this);
		return children;
	}

	public void appendChild(XbrlError child) {
		if (child != null && !getChildren().contains(child))
			getChildren().add(child);
	}

	public void removeChild(XbrlError child) {
		if (children != null)
			children.remove(child);
	}

	/**
	 * Severity of the node: the highest level of the node and all nodes below it (see
	 * MsgLevel.intValue); null when none has a level.
	 */
	@JsonIgnore
	public Integer getDeepLevel() {
		Integer result = level != null ? level.intValue() : null;
		if (children != null) {
			for (XbrlError child : children) {
				if (child instanceof XbrlErrorFact)
					continue;
				Integer v = child.getDeepLevel();
				if (v != null && (result == null || v > result))
					result = v;
			}
		}
		return result;
	}

	/**
	 * Adds the facts of the inner message as XbrlErrorFact children: the primary item (or the
	 * target fact) first, then the contributing facts of its calculation. The rule id, when
	 * given, is the title control ("tag!id") of these facts.
	 */
	void resolveInnerMessage(ValidateResult result, String ruleId) {
		if (innerMessage == null)
			return;
		List<CalcDetail.Contribution> items = new ArrayList<CalcDetail.Contribution>();
		CalcDetail detail = innerMessage.getTag() instanceof CalcDetail ? (CalcDetail) innerMessage.getTag()
				: innerMessage.getDetail();
		Fact primary = null;
		if (detail != null) {
			if (detail.getPrimaryItem() != null) {
				items.add(detail.getPrimaryItem());
				primary = detail.getPrimaryItem().getFact();
			} else if (detail.getTarget() != null) {
				primary = detail.getTarget();
				items.add(new CalcDetail.Contribution(primary, detail.getVariableName(), primary.getInnerText()));
			}
			for (CalcDetail.Contribution c : detail.getChildFacts()) {
				if (c != null && (c.getFact() == null || c.getFact() != primary))
					items.add(c);
			}
		} else if (innerMessage.getTargetFact() != null) {
			Fact f = innerMessage.getTargetFact();
			items.add(new CalcDetail.Contribution(f, null, f.getInnerText()));
		}
		for (CalcDetail.Contribution c : items) {
			XbrlErrorFact fact = new XbrlErrorFact(c);
			fact.setLevel(this.level);
			fact.setCatalog(this.catalog);
			if (c.getFact() != null) {
				fact.setControlId(c.getFact().getAttributeValue(ReportConstants.id));
				String tag = fact.getTag() != null ? fact.getTag() : c.getFact().getAttributeValue(ReportConstants.tag);
				fact.setTag(tag);
				if (!StringUtils.isEmpty(tag))
					fact.setLocator(tag + "!" + StringUtils.defaultString(fact.getControlId()));
			}
			if (!StringUtils.isEmpty(ruleId))
				fact.setTitleControl(ruleId);
			appendChild(fact);
		}
	}

	/**
	 * Facts of the XbrlErrorFact children whose tag, or one of whose other tags, is the given tag.
	 */
	public List<Fact> getFactsByTag(String tag) {
		List<Fact> facts = new ArrayList<Fact>();
		if (children == null || tag == null)
			return facts;
		for (XbrlError child : children) {
			if (child instanceof XbrlErrorFact) {
				XbrlErrorFact ef = (XbrlErrorFact) child;
				if (ef.getTargetFact() != null && hasTag(ef, tag) && !facts.contains(ef.getTargetFact()))
					facts.add(ef.getTargetFact());
			}
		}
		return facts;
	}

	/**
	 * True when an XbrlErrorFact child has the tag, as its tag or as one of its other tags.
	 */
	public boolean containsTag(String tag) {
		if (children == null || tag == null)
			return false;
		for (XbrlError child : children) {
			if (child instanceof XbrlErrorFact && hasTag((XbrlErrorFact) child, tag))
				return true;
		}
		return false;
	}

	private static boolean hasTag(XbrlErrorFact fact, String tag) {
		if (tag.equals(fact.getTag()))
			return true;
		for (String other : StringUtils.split(fact.getOtherTags(), '|')) {
			if (tag.equals(other))
				return true;
		}
		return false;
	}

	/**
	 * Lets go of the facts held by the nodes below, once they are no longer needed.
	 */
	void clearDetails() {
		if (children == null)
			return;
		for (XbrlError child : children) {
			if (child instanceof XbrlErrorFact)
				((XbrlErrorFact) child).setTargetFact(null);
			child.clearDetails();
		}
	}

	/**
	 * Removes, at every depth, the nodes whose level is OK (satisfied checks).
	 */
	void removeSatisfiedOK() {
		if (children == null)
			return;
		for (int i = children.size() - 1; i > -1; i--) {
			XbrlError child = children.get(i);
			if (child.getLevel() == MsgLevel.OK)
				children.remove(i);
			else
				child.removeSatisfiedOK();
		}
	}

	/**
	 * Removes the XbrlErrorFact nodes at every depth.
	 */
	void removeFactNodes() {
		if (children == null)
			return;
		for (int i = children.size() - 1; i > -1; i--) {
			XbrlError child = children.get(i);
			if (child instanceof XbrlErrorFact)
				children.remove(i);
			else
				child.removeFactNodes();
		}
	}

	/**
	 * Orders the children at every depth by severity, highest first.
	 */
	void sort() {
		if (children == null)
			return;
		children.sortByLevel();
		for (XbrlError child : children)
			child.sort();
	}

	/**
	 * Fills the error list and the counters of a result from a tree read back from JSON, where
	 * every node is a plain XbrlError: the children of the root are the folders, and each message
	 * in a folder counts once by its level (facts below the messages do not count).
	 */
	void rebuildResult(XbrlError node, ValidateResult result) {
		if (node == null || result == null || node.children == null)
			return;
		for (XbrlError folder : node.children) {
			if (folder.children == null)
				continue;
			for (XbrlError child : folder.children) {
				result.getErrorList().add(child);
				if (child.getLevel() != null) {
					switch (child.getLevel()) {
					case Fatal:
						result.fatalCount++;
						result.errorCount++;
						break;
					case Error:
						result.errorCount++;
						break;
					case Warning:
						result.warningCount++;
						break;
					case Note:
						result.noteCount++;
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * A copy with copies of the children.
	 */
	@Override
	public XbrlError clone() {
		try {
			XbrlError copy = (XbrlError) super.clone();
			copy.children = null;
			if (children != null) {
				for (XbrlError child : children)
					copy.getChildren().add(child.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
