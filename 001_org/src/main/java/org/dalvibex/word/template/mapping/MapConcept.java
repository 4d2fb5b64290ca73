/*
 * Base for mapping nodes tied to an XBRL concept. It holds the concept name, an optional
 * XbrlConcept, a label, stop words, a parent concept and an extend concept. Further settings such
 * as compareType, aliasConcept and customType live in unhandled attributes. The XbrlConcept and
 * the label are looked up lazily through the owner document and then cached in fields, and
 * setConcept does not clear either cache.
 */
package org.dalvibex.word.template.mapping;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.PeriodType;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.template.annotation.IgnoreKey;

public abstract class MapConcept extends MapInfo {
	@Override
	@JsonIgnore
	public boolean isIgnorePeriod() {
		return ignorePeriod;
	}

	@Override
	public void setIgnorePeriod(boolean value) {
		ignorePeriod = value;
	}

	boolean ignorePeriod;

	@Override
	@JsonIgnore
	public String getConcept() {
		return concept;
	}

	public void setConcept(String value) {
		concept = value;
	}

	String concept;

	@IgnoreKey("neeq")
	public String getLabel() {
		// When no label is cached, lookup goes in this order: the document's redefined-label map
		// keyed by concept, then the first taxonomy label whose language starts with zh and whose
		// role is empty or the standard label role, then the caption unhandled attribute. A found
		// value is kept in label, and "" is returned when nothing was found.
		if (StringUtils.isEmpty(label)) {
			//先从文档的自定义标签里面找
			Map<String, String> map=this.getOwnerDocument().getConceptRedefinedLabel();
			if(map !=null && this.concept!=null) {
				String FirstLabel=map.get(this.concept);
				if(!StringUtils.isEmpty(FirstLabel)) {
					label=FirstLabel;
					return label;
				}
			}
			//在分类标准标签库里找
			TaxonomySet taxonomySet = this.getOwnerDocument().getTaxonomySet();

			// The looked-up concept stays in xbrlConcept, which getPeriodType reads without a
			// lookup of its own.
			if (this.xbrlConcept == null && !StringUtils.isEmpty(this.concept) && taxonomySet != null) {
				this.xbrlConcept = taxonomySet.getConcept(this.getConcept());
			}
			if (this.xbrlConcept != null) {
				for (Label label2 : (List<Label>) (List) this.xbrlConcept.getLabels(taxonomySet)) {
					String lang = label2.getLang();
					if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
						String role = label2.getRole();
						if (StringUtils.isEmpty(role) || "http://www.dalvibex.org/2003/role/label".equals(role)) {
							label = label2.getInnerText();
							break;
						}
					}
				}
			}
			if (label == null) {
				label = this.getUnhandlerAttribute("caption");
			}
		}
		return label != null ? label : "";
	}

	/**
	 * 对内部属性赋值，不做二次加工
	 */
	public void setLabelDirect(String value) {
		label = value;
	}

	String label;

	@JsonIgnore
	public XbrlConcept getXbrlConcept() {
		if (xbrlConcept == null && !StringUtils.isEmpty(concept)) {
			TaxonomySet taxonomySet = getOwnerDocument().getTaxonomySet();
			if (taxonomySet != null) {
				xbrlConcept = taxonomySet.getConcept(this.concept);
			}
		}
		return xbrlConcept;
	}

	@Override
	public String toString() {
		String label = getLabel();
		if (!StringUtils.isEmpty(label))
			return label;
		return this.getConcept();
	}

	public void setXbrlConcept(XbrlConcept xbrlConcept) {
		this.xbrlConcept = xbrlConcept;
		// Also overwrites concept with the prefixed name, or with "" when null is passed, so the
		// two fields stay in step.
		this.concept = xbrlConcept != null ? xbrlConcept.getPrefixedName() : "";
	}

	XbrlConcept xbrlConcept;

	@JsonIgnore
	public PeriodType getPeriodType() {
		// Reads only the cached xbrlConcept, so it returns None until getLabel, getXbrlConcept or
		// setXbrlConcept has filled it.
		if (this.xbrlConcept != null)
			return this.xbrlConcept.getPeriodType();
		return PeriodType.None;
	}

	/*
	 * STOP_WORDS停用词
	 */
	public void setStopWords(String value) {
		// Splits on | and trims each part, so "a | b" becomes a and b. null or empty input clears
		// the array, and getStopWords then returns emptyStrings.
		if (!StringUtils.isEmpty(value)) {
			stopWords = StringUtils.split(value, '|');
			for (int i = 0; i < stopWords.length; ++i)
				stopWords[i] = stopWords[i].trim();
		} else {
			stopWords = null;
		}
	}

	@JsonIgnore
	public String getStopWordsAsString() {
		if (stopWords == null || stopWords.length == 0)
			return null;

		return StringUtils.join(stopWords, "|");
	}

	/*
	 * STOP_WORDS停用词
	 */
	public void setStopWords(String[] value) {
		stopWords = value != null ? Arrays.copyOf(value, value.length) : null;
	}

	public MapConcept(DocumentMapping mapping) {
		super(mapping);
	}

	@JsonIgnore
	public String[] getStopWords() {
		return stopWords == null ? emptyStrings : stopWords;
	}

	private String[] stopWords;

	public String getParentConcept() {
		return this.parentConcept;
	}

	/*
	 * 父Tuple: 在新增内容时，可能的父母Tuple및Table
	 */
	public void setParentConcept(String value) {
		parentConcept = value;
	}
	/**
	 * 查找所属的元组，提取时可能由于没有受影响，需要向父容器查找
	 */
	public String findParentTuple() {
		// A non-empty parentConcept wins. Otherwise the ancestors are walked upward: the first
		// MapTuple returns its concept, and a MapSection returns its tupleConcept only when that
		// is non-empty and is passed over otherwise. null comes back at the root.
		if (!StringUtils.isEmpty(getParentConcept()))
			return getParentConcept();
		IMapInfo parent = getParent();
		while (parent != null) {
			if (parent instanceof MapTuple)
				return ((MapTuple) parent).getConcept();
			else if (parent instanceof MapSection) {
				MapSection section = (MapSection) parent;
				String tupleConcept = section.getTupleConcept();
				if (!StringUtils.isEmpty(tupleConcept))
					return tupleConcept;
			}
			parent = parent.getParent();
		}
		// 列表行、列具有子元组
		if (hasKeyAction(KeyActionType.ChildTupleCol) || hasKeyAction(KeyActionType.ChildTupleRow)) {
		}

		return null;
	}

	String parentConcept;

	public ExtendConcept getExtendConcept() {
		return this.extendConcept;
	}

	public void setExtendConcept(ExtendConcept value) {
		this.extendConcept = value;
	}

	private ExtendConcept extendConcept;

	/**
	 * 同期对比类型
	 */
	public CompareType getCompareType() {
		// Accepts both the numeric and the named form, so "1" and "Compare" both give Compare;
		// setCompareType writes the numeric form and passes null for Default.
		String value = this.getUnhandlerAttribute("compareType");
		if (value == null)
			return CompareType.Default;

		if ("1".equals(value) || "Compare".equals(value))
			return CompareType.Compare;
		else if ("2".equals(value) || "NotCompare".equals(value))
			return CompareType.NotCompare;

		return CompareType.Default;
	}

	public void setCompareType(CompareType value) {
		if (value == null || value == CompareType.Default)
			setUnhandlerAttribute("compareType", null);
		else if (CompareType.Compare == value)
			setUnhandlerAttribute("compareType", "1");
		else if (CompareType.NotCompare == value)
			setUnhandlerAttribute("compareType", "2");
	}

	@JsonIgnore
	public String getAliasConcept() {
		return this.getUnhandlerAttribute("aliasConcept");
	}

	public void setAliasConcept(String value) {
		setUnhandlerAttribute("aliasConcept", value);
	}

	@JsonIgnore
	public String getColumnName() {
		return this.getUnhandlerAttribute("columnName");
	}
	/*
	 * text-list类型可枚举属性设置
	 */
	@JsonIgnore
	public String getListTypes() {
		return this.getUnhandlerAttribute("listTypes");
	}

	public void setListTypes(String value) {
		setUnhandlerAttribute("listTypes", value);
	}

	public String getPrimaryTag(boolean localName)
	{

		String tag = null;
		if (this instanceof ITuple) {
			ITuple tuple = (ITuple) this;
			tag = getTuplePrimaryTag(tuple, localName);
		}
		return tag;
	}

	/**
	 * Splits primaryConcept at every | or ; and takes the first part. A part with a colon is
	 * matched to the first direct MapConcept child with that concept, so "p:A|p:B" returns that
	 * child's name. A part with no colon, or with no matching child, is returned as it is, and a
	 * null primaryConcept gives null.
	 */
	public static String getTuplePrimaryTag(ITuple tuple, boolean localName)
	{
		String tag = null;
		String[] concepts = StringUtils.split(tuple.getPrimaryConcept(), "|;");
		if (concepts != null && concepts.length > 0) {
			tag = concepts[0];
			if (tag.contains(":"))// concept
			{
				for (IMapInfo child : tuple.getChildren()) {
					if (child instanceof MapConcept) {
						MapConcept concept = (MapConcept) child;
						if (StringUtils.equals(concept.getConcept(), tag))
							return concept.getName();
					}
				}
			}
		}
		return tag;
	}

	@JsonIgnore
	public String getCustomType() {
		return this.getUnhandlerAttribute("customType");
	}

	public void setCustomType(String value) {
		this.setUnhandlerAttribute("customType", value);
	}

	@JsonIgnore
	public String getTableComment() {
		return this.getUnhandlerAttribute("tableComment");
	}

	public void setTableComment(String value) {
		this.setUnhandlerAttribute("tableComment", StringUtils.isEmpty(value) ? null : value);
	}

	/**
	 * 收集科目列表
	 */
	@Override
	public void collectConcepts(Set<String> list) {
		String c = getConcept();
		if (c != null)
			list.add(c);
	}


	/**
	 * 比较两个映射节点是否相等
	 */
	public boolean isEquals(MapConcept other) {
		// MapItemType nodes delegate to their own isEquals, receiving null when other is not a
		// MapItemType; other nodes are equal when their concepts match, two null concepts
		// included.
		if (other == null)
			return false;

		if (this == other)
			return true;

		if (this instanceof MapItemType) {
			return ((MapItemType) this).isEquals(other instanceof MapItemType ? (MapItemType) other : null);
		}
		else {
			if(StringUtils.equals(this.getConcept(),other.getConcept()))
				return true;
		}
		return false;
	}
}
