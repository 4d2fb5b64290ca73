/*
 * Holds the shared state for one dimensional tagging run. The constructor copies the mapping,
 * template, taxonomy, document and report settings from an AxisTagger. It then resolves the
 * separate-statement axis and member concepts and derives year-name strings from the report end
 * date. Finally it indexes the taxonomy's label relationships into label-to-concept maps and their
 * reverse maps, with a separate pair of maps for abstract member concepts. Period dates are
 * resolved by falling back from a string cache to template period dates to the instance contexts.
 * Paragraph content-control analysis is cached per paragraph.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.gbicc.xbrl.core.ArcUse;
import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.Relationship;
import net.gbicc.xbrl.core.RelationshipSet;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.dimension.XdtProcessor;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.report.DataFixer;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.tagging.WdHeaderInfo;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WordConstants;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.xmlmind.util.ArrayUtil;

/**
 *         维度打标动作的上下文
 * 
 */
public final class AxisTagContext {

	/**
	 * The tagger this context was built from; indexLabels reads label relationships from its
	 * taxonomy set.
	 */
	final AxisTagger processor;

	final DocumentMapping mapping;
	final XmtTemplate template;
	private ServerContext serverContext;
	/**
	 * Maps a normalized label to every concept carrying it, since one label can name several
	 * concepts. The arrays are grown by append and never hold duplicates.
	 */
	final Map<String, XbrlConcept[]> labelConcepts = new ConcurrentHashMap<String, XbrlConcept[]>();
	/**
	 * Reverse of labelConcepts: each concept maps to its normalized labels, and also to the
	 * bracket-stripped variants.
	 */
	final Map<XbrlConcept, String[]> conceptLabels = new ConcurrentHashMap<XbrlConcept, String[]>();
	/**
	 * Holds raw, un-normalized text of a concept's standard-role or role-less label in the chosen
	 * language. When several match, the last one read wins.
	 */
	final Map<XbrlConcept, String> standardLabels = new ConcurrentHashMap<XbrlConcept, String>();
	/**
	 * Same scheme as labelConcepts, but only for abstract member concepts, keyed by labels with
	 * detail suffixes such as "的明细情况" removed.
	 */
	final Map<String, XbrlConcept[]> abstractLabelConcepts = new ConcurrentHashMap<String, XbrlConcept[]>();
	final Map<XbrlConcept, String[]> abstractConceptLabels = new ConcurrentHashMap<XbrlConcept, String[]>();
	final Collection<RelationshipSet> presentationRelationships;
	final Collection<RelationshipSet> definitionRelationships;

	final TaxonomySet taxonomy;

	final LogicOutline outline = new LogicOutline();

	/**
	 * 当前报告期，开始日期
	 */
	String periodStart;
	/**
	 * 前一报告期，截止日期
	 */
	String periodPrevious;
	/**
	 * 前一报告期，开始日期
	 */
	String periodPreviousStart;

	private final XdtProcessor xdtProcessor;
	private final ProcessContext processContext;

	/**
	 * Example: a report end date of "2023-12-31" gives {"2023年", "2023"} here and {"2022年",
	 * "2022"} in previousYearNames.
	 */
	final String[] currentYearNames;

	final String[] previousYearNames;

	/**
	 * Caches the analysis for each paragraph. ParagraphControls.NONE marks paragraphs without
	 * nested content controls, so they are not analysed again.
	 */
	Map<WdParagraph, ParagraphControls> paragraphControls = new HashMap<WdParagraph, ParagraphControls>();

	private TaggingOptions taggingOptions;

	List<WdHeaderInfo> headers = new ArrayList<WdHeaderInfo>();

	public TaggingOptions getTaggingOptions() {
		return taggingOptions;
	}

	public void setTaggingOptions(TaggingOptions taggingOptions) {
		this.taggingOptions = taggingOptions;
	}

	public boolean isAutoMergeTable() {
		// True only when options are set and the PDF table-merge flag is on; null options mean
		// false.
		if (taggingOptions != null && taggingOptions.isAutoMergeTable4PDF()) {
			return true;
		}
		return false;
	}

	/**
	 * 报告构造选项
	 */
	final ReportSetting reportSetting;

	/**
	 * Needs processor.reportSetting to be non-null, with a report end date starting with a
	 * four-digit year; otherwise substring or Integer.valueOf throws.
	 */
	public AxisTagContext(AxisTagger processor) {
		this.processor = processor;
		mapping = processor.mapping;
		template = processor.template;
		taxonomy = processor.taxonomySet;
		this.activeDocument = processor.document;
		reportSetting = processor.reportSetting;
		String separateAxis = reportSetting.getSeparateAxis();
		String separateMember = reportSetting.getSeparateMember();
		// An empty setting falls back to the fixed default QNames. With no taxonomy, both concepts
		// are null.
		axisConcept = taxonomy != null ? taxonomy.getConcept(StringUtils.isEmpty(separateAxis) ? "cas:ConsolidatedAndIndividualFinancialStatementAxis" : separateAxis) : null;
		memberConcept = taxonomy != null ? taxonomy.getConcept(StringUtils.isEmpty(separateMember) ? "cas:SeparateMember" : separateMember) : null;
		presentationRelationships = taxonomy != null ? taxonomy.getPresentationRelationships() : null;
		// Unlike the presentation relationships, which become null here, the definition
		// relationships become an empty list when there is no taxonomy.
		definitionRelationships = taxonomy != null ? taxonomy.getDefinitionRelationships() : new ArrayList<RelationshipSet>(1);
		xdtProcessor = taxonomy != null ? new XdtProcessor(taxonomy) : null;
		processContext = taxonomy != null ? new ProcessContext(taxonomy) : null;
		String s = reportSetting.getReportEndDate();
		// Takes only the first four characters as the year, so "2023-06-30" yields 2023.
		int i = Integer.valueOf(s.substring(0, 4));// 当前期别
		currentYearNames = new String[] { Integer.toString(i) + "年", Integer.toString(i) };
		previousYearNames = new String[] { Integer.toString(i - 1) + "年", Integer.toString(i - 1) };
		// Must run last, after taxonomy is assigned; the language field is already "zh" because
		// field initializers run before the constructor body.
		indexLabels();
	}

	/**
	 * 标签及其概念的索引
	 */
	private void indexLabels() {
		if (taxonomy == null)
			return;
		AxisTagContext ctx = this;
		Map<String, XbrlConcept[]> labelConcepts = ctx.labelConcepts;
		Map<XbrlConcept, String[]> conceptLabels = ctx.conceptLabels;
		Map<String, XbrlConcept[]> abstractLabelConcepts = ctx.abstractLabelConcepts;
		Map<XbrlConcept, String[]> abstractConceptLabels = ctx.abstractConceptLabels;
		// Clearing first makes a repeated call rebuild the indexes instead of merging into stale
		// entries.
		labelConcepts.clear();
		conceptLabels.clear();
		abstractLabelConcepts.clear();
		abstractConceptLabels.clear();
		for (RelationshipSet relationshipSet : processor.taxonomySet
				.getLabelRelationships()) {
			for (Object fromObj : relationshipSet.getFromTargets()) {
				if (fromObj instanceof XbrlConcept) {
					XbrlConcept concept = (XbrlConcept) fromObj;
					List<Relationship> children = relationshipSet
							.getChildren(fromObj);
					for (Relationship r : children) {
						// Only arcs with optional use are read; any other arc use is skipped.
						if (r.arc().getUse() != ArcUse.Optional)
							continue;
						Object obj = r.toTarget();
						if (!(obj instanceof Label))
							continue;
						Label lbl = (Label) obj;
						String label = lbl.getInnerText();
						String lang = lbl.getLang();
						// 只解析指定语言的标签
						if (!lang.startsWith(this.language))
							continue;
						if ("http://www.dalvibex.org/2003/role/label".equals(lbl.getRole())
								|| StringUtils.isEmpty(lbl.getRole())) {
							standardLabels.put(concept, label);
						}

						// 同一标签可能对应多个概念，所以用数组
						label = normalizeLabel(label, concept);
						XbrlConcept[] concepts = labelConcepts.get(label);
						if (concepts == null) {
							labelConcepts
									.put(label, new XbrlConcept[] { concept });
						} else {
							// Each append stores a new array only when the concept is absent,
							// which keeps the arrays duplicate-free.
							if (!ArrayUtils.contains(concepts, concept))
								labelConcepts.put(label, ArrayUtil.append(concepts, concept));
						}
						String[] labels = conceptLabels.get(concept);
						if (labels == null) {
							conceptLabels
									.put(concept, new String[] { label });
						} else {
							if (!ArrayUtils.contains(labels, label))
								conceptLabels.put(concept, ArrayUtil.append(labels, label));
						}
						// 标签不含[的抽象成员，额外记录去除明细后缀的标签
						int x = label.lastIndexOf("[");
						// Applies only to abstract member concepts whose label has no "[". They
						// are indexed under the label with detail suffixes removed.
						if (concept.isAbstract() && x == -1 && x != 0 && isAbstractMember(concept) && lang.startsWith(this.language)) {
							String key = stripDetailSuffix(label, concept);
							XbrlConcept[] arr = abstractLabelConcepts.get(key);
							if (arr == null) {
								abstractLabelConcepts.put(key, new XbrlConcept[] { concept });
							} else {
								if (!ArrayUtils.contains(arr, concept))
									abstractLabelConcepts.put(key, ArrayUtil.append(arr, concept));
							}
							String[] labels2 = abstractConceptLabels.get(concept);
							if (labels2 == null) {
								abstractConceptLabels.put(concept, new String[] { key });
							} else {
								if (!ArrayUtils.contains(labels2, key))
									abstractConceptLabels.put(concept, ArrayUtil.append(labels2, key));
							}
						}
						// 去除[内容]后缀的标签
						String label2 = label;
						// Example: "应收账款 [明细]" is also indexed as "应收账款". A label starting with
						// "[" (x == 0) is kept whole.
						if (x != -1 && x != 0) {
							label2 = label.substring(0, x).trim();
						}
						if (label2 != label) {
							XbrlConcept[] arr = labelConcepts.get(label2);
							if (arr == null) {
								labelConcepts.put(label2, new XbrlConcept[] { concept });
							} else {
								if (!ArrayUtils.contains(arr, concept))
									labelConcepts.put(label2, ArrayUtil.append(arr, concept));
							}
							String[] labels2 = conceptLabels.get(concept);
							if (labels2 == null) {
								conceptLabels.put(concept, new String[] { label2 });
							} else {
								if (!ArrayUtils.contains(labels2, label2))
									conceptLabels.put(concept, ArrayUtil.append(labels2, label2));
							}
							// Bracket-stripped labels of abstract members are also indexed in the
							// abstract maps, after their detail suffixes are removed.
							if (concept.isAbstract() && isAbstractMember(concept) && lang.startsWith(this.language)) {
								label2 = stripDetailSuffix(label2, concept);
								XbrlConcept[] arr2 = abstractLabelConcepts.get(label2);
								if (arr2 == null) {
									abstractLabelConcepts.put(label2, new XbrlConcept[] { concept });
								} else {
									if (!ArrayUtils.contains(arr2, concept))
										abstractLabelConcepts.put(label2, ArrayUtil.append(arr2, concept));
								}
								String[] labels3 = abstractConceptLabels.get(concept);
								if (labels3 == null) {
									abstractConceptLabels.put(concept, new String[] { label2 });
								} else {
									if (!ArrayUtils.contains(labels3, label2))
										abstractConceptLabels.put(concept, ArrayUtil.append(labels3, label2));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 清理掉标签中的[开头的后缀
	 */
	String normalizeLabel(String label, XbrlConcept concept) {
		// Suffix removal is case-insensitive and trims after each step. Dimensions lose "[axis]",
		// hypercubes lose "[table]", and every abstract concept then loses "[member]" and
		// "[abstract]"; non-abstract concepts lose only "[text block]". Each suffix is removed
		// once, in this order, so "X [member] [abstract]" leaves "X [member]".
		String s = label;
		if (concept.isAbstract()) {
			if (concept.isDimension()) {
				// [axis]
				s = StringUtils.removeEndIgnoreCase(s, "[axis]").trim();
			} else if (concept.isHypercube()) {
				// [table]
				s = StringUtils.removeEndIgnoreCase(s, "[table]").trim();
			}
			// [member]
			s = StringUtils.removeEndIgnoreCase(s, "[member]").trim();
			// [abstract]
			s = StringUtils.removeEndIgnoreCase(s, "[abstract]").trim();
		} else {
			// [text block]
			s = StringUtils.removeEndIgnoreCase(s, "[text block]").trim();
		}
		return s;
	}

	private String stripDetailSuffix(String label, XbrlConcept concept) {
		// Each fixed ending is removed at most once, in order. The label is then cut before the
		// last header suffix found, unless that suffix is absent or sits at position 0.
		String s = label;
		// 剔除文档中标签带"明细情况"及其后缀
		s = StringUtils.removeEnd(s, "的明细情况");
		s = StringUtils.removeEnd(s, "信息披露");
		s = StringUtils.removeEnd(s, "信息详细披露");
		s = StringUtils.removeEnd(s, "（详细披露）");
		// 剔除最后一个标题后缀及其之后的部分
		int x = StringUtils.lastIndexOfAny(s, WordConstants.HeaderSuffix);
		if (x != -1 && x != 0) {
			s = s.substring(0, x).trim();
		}
		return s;
	}

	/**
	 * A concept counts as a member only if it is abstract, is not an axis or hypercube, is not of
	 * the domain item type, and its name does not end in "LineItems".
	 */
	boolean isAbstractMember(XbrlConcept concept) {
		return concept.isAbstract() && !concept.isDimension() && !concept.isHypercube() 
				&& !QNameConstants.nonnumDomainItemType.equals(concept.getSchemaTypeName()) && !concept.getName().endsWith("LineItems");
	}

	/**
	 * Only labels whose language starts with this value are indexed.
	 */
	private String language = "zh";

	final XbrlConcept axisConcept;
	final XbrlConcept memberConcept;

	WordDocument activeDocument;// 当前输出文档

	/**
	 * Returns null both when DataFixer rejects the text and when parsing throws.
	 */
	private Date parseValidDate(String p) {
		try {
			return DataFixer.isValiateDate(p) ? Date.parseDate(p) : null;
		} catch (DateTimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * For "期初" the lookup order is the cached "期初余额" value, then the template's "本期初"/"本期期初" date,
	 * then the instance start date, then January 1 of the report end year. "期末" follows the same
	 * order with end-date keys, ending at the report end date. Any other period returns null.
	 */
	Date resolvePeriodDate(String period, StringCache sc) {
		if ("期初".equals(period)) {
			String balance = sc.get("期初余额");
			if (!StringUtils.isEmpty(balance)) {
				Date d = parseValidDate(balance);
				if (d != null) {
					return d;
				}
			}
			XmtPeriodDate pd = template.getPeriodDate(new String[] { "本期初", "本期期初" });
			if (pd != null) {
				Date date = parseValidDate(pd.getValue());
				if (date != null) {
					return date;
				}
			}
		} else if ("期末".equals(period)) {
			String balance = sc.get("期末余额");
			if (!StringUtils.isEmpty(balance)) {
				Date d = parseValidDate(balance);
				if (d != null) {
					return d;
				}
			}
			XmtPeriodDate pd = template.getPeriodDate(new String[] { "本期末", "本期期末" });
			if (pd != null) {
				Date date = parseValidDate(pd.getValue());
				if (date != null) {
					return date;
				}
			}
		}
		String end = template.getInstance().getContexts().getReportEndDate();
		if (!StringUtils.isEmpty(end)) {
			try {
				Date date = Date.parseDate(end);
				// A null parse result stops the lookup for every period.
				if (date == null)
					return null;
				if ("期末".equals(period)) {
					return date;
				} else if ("期初".equals(period)) {
					String start = template.getInstance().getContexts().getReportStartDate();
					if (!StringUtils.isEmpty(start)) {
						return Date.parseDate(start);
					} else {
						// Example: with report end date "2023-12-31" and no start date, this
						// yields 2023-01-01.
						return Date.parseDate(new StringBuilder().append(date.getYear()).append("-01-01").toString());
					}
				}
			} catch (DateTimeException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public ServerContext getServerContext() {
		return serverContext;
	}

	public void setServerContext(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	public WordDocument getActiveDocument() {
		return this.activeDocument;
	}

	/**
	 * 获取模板表格段落
	 */
	public String getTemplateParagraphWildcard(WdParagraph paragraph) {
		if (paragraphControls.containsKey(paragraph)) {
			return paragraphControls.get(paragraph).getWildcard();
		}

		List<?> list = XdmHelper.GetTypedChildren(paragraph, "sdt");
		if (list == null || list.size() == 0) {
			paragraphControls.put(paragraph, ParagraphControls.NONE);
			return "";
		}

		ParagraphControls ctrls = paragraph.getParagraphControls();// 分析现有sdt对象
		if (ctrls != null && ctrls.hasNestedControls()) {
			ctrls.buildPattern();
		} else {
			ctrls = ParagraphControls.NONE;
		}
		paragraphControls.put(paragraph, ctrls);
		return ctrls.getWildcard();
	}

	/**
	 * Reads only the cache, so it returns null until getTemplateParagraphWildcard has run for the
	 * paragraph.
	 */
	public ParagraphControls getTemplateParagraphControls(WdParagraph paragraph) {
		if (paragraphControls.containsKey(paragraph)) {
			return paragraphControls.get(paragraph);
		}
		return null;
	}

	public void setPeriodStart(String periodStart) {
		this.periodStart = periodStart;
	}

	public void setPeriodPrevious(String periodPrevious) {
		this.periodPrevious = periodPrevious;
	}

	public void setPeriodPreviousStart(String periodPreviousStart) {
		this.periodPreviousStart = periodPreviousStart;
	}

	public List<WdHeaderInfo> getWdHeaders() {
		// Recreates the list if the field was set to null, so callers always get a list they can
		// modify.
		if (headers == null)
			headers = new ArrayList<WdHeaderInfo>();
		return headers;
	}
}
