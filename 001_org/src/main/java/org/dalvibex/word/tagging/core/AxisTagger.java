/*
 * Tags a report document against its template by axis. runTagging first builds outline trees for
 * both documents. It merges industry-specific sections and the chosen select-option content into
 * the template's element list, then pairs each document table with at most one template table and
 * hands each pair to AxisTableTagging. Pairing runs in fixed passes that share this object's
 * state: header and report-kind assignment, equity-statement splitting, chapter candidates,
 * similarity filtering, single binding per table, and pruning of templates claimed twice.
 * Afterwards, paragraphs, checkbox and image paragraphs and multi-element text blocks are wrapped
 * in controls copied from matching template positions, and sections still without a control go to
 * the document for relocation.
 */
package org.dalvibex.word.tagging.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.util.WildcardMatching;
import org.dalvibex.word.merge.WdOutlineLevel;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.XbrlBuilderBase;
import org.dalvibex.word.tagging.DocumentStartNode;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XPathDateSpan;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtDts;
import org.dalvibex.word.template.XmtFile;
import org.dalvibex.word.template.XmtInstance;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.custom.ItemAlias;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMeasure;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.RepeatType;
import org.dalvibex.word.template.mapping.TaggingType;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.io.Path;
import system.lang.CLRString;
import system.lang.MutableString;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;
import system.web.HttpUtility;
import system.xmlmind.util.ArrayUtil;

/**
 * Word与模板坐标轴标记引擎
 * 
 */

final class AxisTagger
{
	private static final Logger logger = Logger.getLogger(AxisTagger.class);
	/**
	 * Supplies the active document, the template document and the report settings to the
	 * constructor, and receives a TagException when the template holds no usable table.
	 */
	TagResult tagResult;
	final WordDocument document;
	/**
	 * Wrapper over the template document whose top-level element list and outline absorb merged
	 * industry sections and applied select options; later passes read the template through it
	 * rather than through the raw document.
	 */
	final TemplateDocument templateDocument;
	// 模板
	XmtTemplate template;
	// 映射关系
	DocumentMapping mapping;
	// 分类标准
	final TaxonomySet taxonomySet;
	/**
	 * Supplies the taxonomy set, the default context scheme and identifier, and the report start
	 * and end dates used by setupContextsAndPeriods.
	 */
	final ReportSetting reportSetting;

	/**
	 * Maps each template table to every binding bindTemplateTable made to it; an array longer than
	 * one is resolved by pruneBindingTables, which clears the binding on the losing data tables
	 * and leaves the array itself as it is.
	 */
	private Map<TemplateTable, BindingTable[]> bindingTables;
	/**
	 * Template paragraphs already consumed by wildcard tagging; created on first use, and
	 * isRepeatedParagraph refuses them again unless their section is repeatable.
	 */
	private java.util.HashSet<WdParagraph> skippedParagraphs;
	/**
	 * Cache of getPrecedingElements results keyed by paragraph, shared by document and template
	 * paragraphs and created on the first store.
	 */
	private Map<WdParagraph, TopVisualElement[]> elementCache;
	private ServerContext serverContext;
	/**
	 * Outline of the tagged document; its list form carries the orders from assignOrders and is
	 * the header lookup for every document element.
	 */
	private OutlineTree documentOutline;
	/**
	 * Outline of the template after industry merging, with section nodes removed;
	 * getMatchedOutlineNode and getMatchedHeader on it map document headers to template positions.
	 */
	private OutlineTree templateOutline;
	private java.util.List<OutlineNode> documentOutlineList;
	private java.util.List<OutlineNode> templateOutlineList;

	private TaggingOptions taggingOptions;
	/**
	 * Template table of the last successful binding; filterBindingTables uses it to keep a
	 * continuation table on the same template, so tables must be bound in document order. It
	 * changes only when bindTemplateTable actually binds, so it survives across tables that stay
	 * unbound.
	 */
	private TemplateTable currentTemplateTable;
	private java.util.List<TemplateTable> templateTables;
	/**
	 * Reverse lookup from a template WdTable to its TemplateTable, filled together with
	 * templateTables so that each binding candidate's table can be resolved to its matched flag.
	 */
	private java.util.Map<WdTable, TemplateTable> tableTemplateMap;
	/**
	 * Becomes true once any data table's header marks it consolidated and then stays true for the
	 * rest of the run; its current value is passed to each later setFinReportKind call. Template
	 * tables never change it.
	 */
	private boolean consolidated;
	/**
	 * Loaded once per run from the template in runTagging and consulted by isSameAlias.
	 */
	private ItemAlias itemAlias;// 参数别名

	/**
	 * Gives each outline node a sortable order. A node backed by a paragraph takes that
	 * paragraph's document order; each missing node after it gets that order plus 0.01 per missing
	 * node seen since. Example: a paragraph node at 40 followed by two missing nodes yields 40,
	 * 40.01 and 40.02, and missing nodes before any paragraph get 0.01, 0.02 and so on. Other
	 * nodes keep their order without resetting the step, and the same list is returned after the
	 * in-place update.
	 */
	public static java.util.List<OutlineNode> assignOrders(java.util.List<OutlineNode> nodes)
	{
		int pos = 0;
		int frac = 0;
		for (OutlineNode node : nodes)
		{
			if (node.getTag() instanceof WdParagraph)
			{
				pos = ((WdParagraph) node.getTag()).getDocumentOrder();
				node.setOrder(pos);
				frac = 0;
			}
			else if (node.isMissing())
			{
				frac++;
				node.setOrder((double) pos + 0.01d * (double) frac);
			}
		}
		return nodes;
	}

	public TaggingOptions getTaggingOptions()
	{
		return taggingOptions;
	}

	public void setTaggingOptions(TaggingOptions value)
	{
		taggingOptions = value;
	}

	/**
	 * Pulls the active document, its template and mapping, the report settings and the taxonomy
	 * set from the result, and switches the mapping to axis tagging before anything else runs.
	 */
	AxisTagger(TagResult result)
	{
		templateDocument = new TemplateDocument(result.getTemplateDocument());
		tagResult = result;
		document = result.getActiveDocument();
		template = document.getTemplate();
		mapping = document.getMapping();
		reportSetting = result.getReportSetting();
		taxonomySet = tagResult.getReportSetting().getTaxonomySet();

		mapping.setTaggingType(TaggingType.Axis);
	}

	void runTagging()
	{
		// One context serves the whole run; every pass below receives it, and
		// setupContextsAndPeriods stores the period names on it.
		AxisTagContext context = new AxisTagContext(this);

		context.setTaggingOptions(getTaggingOptions());

		// Reset per run so the consolidated state of an earlier run does not leak into header
		// assignment.
		this.consolidated = false;
		if (document == null)
		{
			return;
		}
		WordDocument activeDoc = document;
		// A mapping without its own taxonomy set takes the one from the report settings.
		if (activeDoc.getMapping() != null && activeDoc.getMapping().getTaxonomySet() == null
				&& reportSetting.getTaxonomySet() != null)
		{
			activeDoc.getMapping().setTaxonomySet(reportSetting.getTaxonomySet());
		}

		// The alias table is read before any pass that compares header texts.
		itemAlias = template.getAlias(this.serverContext);

		// 在初始化概要之前，先对文档排序
		document.updateOrders();
		// Document orders are refreshed just before this, because assignOrders copies paragraph
		// document orders into the outline nodes; paragraph caching is switched on before the
		// outline is loaded.
		documentOutline = new OutlineTree();
		documentOutline.setCacheWdParagraph(true); // 开启缓存段落
		documentOutline.loadOutline(document); // 得到文档大纲列表
		documentOutlineList = assignOrders(documentOutline.getOutlineList());

		// 合并行业模板内容到TemplateDocument，之后使用templateDocument来处理模板
		OutlineProcessor processor = new OutlineProcessor();
		// Industry sections must be merged before the template's orders and outline are built, so
		// that merged paragraphs and tables appear in the template outline and element list.
		mergeIndustrySections(processor);

		// 初始化模板的大纲
		templateDocument.updateOrders();
		// The template outline is loaded from the merged top-level element list rather than from
		// the raw template file, and section nodes are removed before orders are assigned.
		templateOutline = new OutlineTree();
		templateOutline.setCacheWdParagraph(true); // 开启缓存段落
		templateOutline.loadOutline(templateDocument.getActiveDocument(), templateDocument.getTopVisualElements());
		// 处理章节节点
		templateOutline.removeSectionNodes();
		templateOutlineList = assignOrders(templateOutline.getOutlineList());
		// Stored on the wrapper so that later template operations see the same outline and order
		// list.
		templateDocument.setTemplateOutline(templateOutline);
		templateDocument.setTemplateOutlineList(templateOutlineList);

		// Outline normalization against the document outline is skipped only when the report type
		// is "GB0701".
		if (template == null || !"GB0701".equals(template.getReportType()))
		{
			// GB0701 报表不做大纲规范化
			processor.normalize(templateOutline, documentOutline);
		}

		// Orders are reassigned after normalization so the document list reflects the outline as
		// normalization left it.
		documentOutlineList = assignOrders(documentOutline.getOutlineList());

		// 匹配选择选项
		matchSelectOptions(document, templateDocument, context);

		// 查找模板中的表格
		collectTemplateTables();
		// Select options were applied just before this, because applying an option swaps tables in
		// the template's table and element lists. With no template table holding a control, the
		// run stops here with a TagException and nothing is tagged.
		if (templateTables.size() == 0)
		{
			tagResult.setTagException(new TagException("模板中没有找到任何表格"));
			return;
		}

		java.util.List<DataTable> tables = new ArrayList<DataTable>();
		// Only WdTable elements become data tables; other table elements are ignored by every
		// later pass.
		for (XdmElement tableElement : document.getTables())
		{
			if(tableElement instanceof WdTable)
				tables.add(new DataTable((WdTable)tableElement));
		}

		// 确定Contexts和Period
		setupContextsAndPeriods(context);

		// 表绑定
		this.bindingTables = new HashMap<TemplateTable, BindingTable[]>();

		// 报表表格绑定
		for (int todoIndex = 0; todoIndex < tables.size(); todoIndex++)
		{
			DataTable dt = tables.get(todoIndex);
			// 表格坐标轴标记需要确定当前处理的表格属于哪一章。 表头必须被认可才能对应某一章
			assignHeaderNode(dt, this.documentOutlineList, false); // 设置表头,
																	// 会影响到NeedTag、SetFinReportKind
			if (!dt.needTag())
			{
				continue; // 表头被标记跳过，则不处理
			}

			// Only statements of changes in equity are split; any other table returns unchanged.
			splitEquityChangeTable(dt, todoIndex, tables);
		}

		// 模板表格处理
		for (TemplateTable templateTab : templateTables)
		{
			// Template tables get a header and report kind only, with flag true so the shared
			// consolidated flag is left alone; their matrices are normalized before the similarity
			// comparisons.
			assignHeaderNode(templateTab, this.templateOutlineList, true); // 只设置表头,
																			// 不影响到NeedTag、SetFinReportKind
																			// （只给出章节信息，辅助判断模板可能匹配情况）
			// 规整矩阵
			templateTab.table.normalizeMatrix();
		}

		// 表格对应的区段
		for (DataTable dt : tables)
		{
			if (!dt.needTag())
			{
				continue; // 表头被标记跳过，则不处理
			}

			// Chapter candidates are collected for every table to tag before any similarity check,
			// since findSimilarTemplateTables draws its candidates from them.
			assignChapterTables(dt, context, templateTables);
		}

		// 模板比对，未找到模板则跳过
		int tableMax = tables.size();
		// tableMax is read once because this pass only nulls entries; requireSimilarTemplate also
		// stores each table's candidate list for bindTemplateTable, and a table with no candidate
		// is nulled.
		for (int todoIndex = 0; todoIndex < tableMax; todoIndex++)
		{
			DataTable dt = tables.get(todoIndex);
			if (!dt.needTag())
			{
				continue; // 表头被标记跳过，则不处理
			}
			DataTable skip = requireSimilarTemplate(dt, context);
			if (skip == null)
			{
				tables.set(todoIndex, null);
			}
		}

		// 去除修改过的(待标记表格为空)的原始数据表格
		for (int todoIndex = tables.size() - 1; todoIndex > -1; todoIndex--)
		{
			// Removal walks from the end so deleting an entry never shifts an index that is still
			// to be checked.
			if (tables.get(todoIndex) == null)
			{
				tables.remove(todoIndex);
			}
		}

		// 从数据表格中完成绑定
		for (DataTable todoTab : tables)
		{
			// Binding runs in list order; filterBindingTables relies on that for continuation
			// tables and on each template's matched flag set by earlier bindings.
			if (todoTab == null || !todoTab.needTag())
			{
				continue; // 已经跳过了
			}
			bindTemplateTable(todoTab, context);
		}

		// Pruning must follow all bindings, because conflicts only show once every data table has
		// claimed its template.
		this.pruneBindingTables(tables, context);

		// 开始标记
		HashSet<DataTable> bindedTableSet = new HashSet<DataTable>();
		// A table whose binding was cleared by pruning is skipped inside tagTableBinding; the set
		// only guards against the same table appearing twice.
		for (DataTable dt : tables)
		{
			if (dt == null || bindedTableSet.contains(dt) || !dt.needTag())
			{
				continue;
			}

			tagTableBinding(dt, context);
			bindedTableSet.add(dt);
		}

		// 完成轴标记以后，再对无绑定区段与文本块标记
		document.getMapping().setTaggingType(TaggingType.Axis);
		document.setAxisInitialized(false);
		document.getContentControl("DUMMY", null);

		// Text tagging comes after all table tagging, so table controls already exist; the
		// document is reprocessed before unbound sections are sought, so the section search sees
		// every control added above.
		applyTextTags(context);

		this.document.reprocess();

		bindUnboundSections(context);
	}

	/**
	 * 合并行业文件
	 */
	private void mergeIndustrySections(OutlineProcessor outlineProcessor)
	{
		// Merges industry option documents into the template. Industry names come from the mapping
		// as a "|"-separated list; when that is empty they are inferred from the document's
		// outline. Any exception is printed and swallowed, so tagging continues with the template
		// as it was.
		try
		{
			String templatePath = Path.combine(this.serverContext.getReportHome(),this.template.getReportTemplatePath());

			String relativePath = this.mapping.getIndustries();
			String industryPaths = StringUtils.isEmpty(relativePath) ? "" : relativePath;

			// Inference runs only when some MapSection carries a BindingIndustry key code;
			// otherwise there is nothing to merge.
			if (StringUtils.isEmpty(industryPaths))
			{
				boolean isMultiIndustry = false;
				for (IMapInfo mapInfo : this.mapping.getMapItems())
				{
					MapSection mapSec = (mapInfo instanceof MapSection) ? (MapSection) mapInfo : null;
					if (!StringUtils.isEmpty(mapSec != null ? mapSec.getKeyCode(KeyActionType.BindingIndustry) : null))
					{
						isMultiIndustry = true;
						break;
					}
				}
				if (!isMultiIndustry)
				{
					return;
				}

				// 行业选项模板方式
				if (outlineProcessor == null)
				{
					outlineProcessor = new OutlineProcessor();
				}

				// Outline texts of the tagged document, compared with each industry file's outline
				// to decide whether that industry applies.
				Set<String> sourceOutlineNames = outlineProcessor.loadOutlineLite(this.document);
				Set<String> industryNames = new java.util.HashSet<String>();

				for (IMapInfo mapInfo : this.mapping.getMapItems())
				{
					MapSection mapSec = (mapInfo instanceof MapSection) ? (MapSection) mapInfo : null;
					String industry = (mapSec != null) ? (mapSec.getKeyCode(KeyActionType.BindingIndustry)) : null;
					// Each industry name is examined once, and only when
					// options/Industry_<name>.docx exists under the template path.
					if (StringUtils.isEmpty(industry) || industryNames.contains(industry))
					{
						continue;
					}
					String industryFile = Path.combine(templatePath,"options" + File.separator + "Industry_" + industry + ".docx");
					java.io.File fiDocx = new java.io.File(industryFile);
					if (!fiDocx.exists())
					{
						continue;
					}
					java.util.List<OutlineNode> outlineList = null;
					String treeFile = Path.combine(templatePath,"options" + File.separator + "Industry_" + industry + ".tree");
					java.io.File fiTree = new java.io.File(treeFile);
					// The cached .tree outline is reused only when its modification time equals
					// that of the .docx to the millisecond; otherwise the .docx is opened, its
					// outline rebuilt and saved, and the tree's time set to the .docx's so the
					// next run reuses it.
					if (fiTree.exists() && new Date(fiTree.lastModified()).equals(new Date(fiDocx.lastModified())))
					{
						outlineList = OutlineTree.fromFile(treeFile).getOutlineList();
					}
					else
					{
						WordDocument industryTemplate = new WordDocument();

						try
						{
							industryTemplate.open(industryFile, WdOpenOption.ContentWithStyle);
						}
						catch (ValidateException ex)
						{
							ex.printStackTrace();
							// A file that cannot be opened is skipped and not added to
							// industryNames.
							continue;
						}
						OutlineTree tree = new OutlineTree();
						tree.setCacheWdParagraph(true); // 开启缓存段落
						tree.loadOutline(industryTemplate); // 得到文档大纲列表
						outlineList = tree.getOutlineList();
						industryTemplate.setAutoSaveBeforeClose(false);
						industryTemplate.close();

						tree.saveAsFile(treeFile);
						fiTree.setLastModified(fiDocx.lastModified());
					}
					int matchCount = 0;
					for (OutlineNode node : outlineList)
					{
						String text = node.getPureText();
						// These two heading texts are ignored and never count as a match.
						if ("其他说明".equals(text) || "其他情况".equals(text))
						{
							continue;
						}
						if (sourceOutlineNames.contains(text))
						{
							matchCount++;
						}
					}
					// An industry is kept when at least one other heading also occurs in the
					// document; kept names join with "|", so A then B gives "A|B".
					if (matchCount > 0)
					{
						industryPaths = StringUtils.isEmpty(industryPaths) ? industry : (industryPaths + "|" + industry);
					}
					industryNames.add(industry);
				}
			}

			if (StringUtils.isEmpty(industryPaths))
			{
				return;
			}

			// split takes a regular expression, so the pipe is escaped.
			String[] thePaths = industryPaths.split("\\|");
			for (String industryName : thePaths)
			{
				String fileName = Path.combine(templatePath,"options" + File.separator + "Industry_" + industryName + ".docx");
				java.io.File fi = new java.io.File(fileName);
				if (!fi.exists())
				{ // 跳过不存在的行业文件
					continue;
				}

				WordDocument industryTemplate = new WordDocument();
				try
				{
					industryTemplate.open(fileName, WdOpenOption.ContentWithStyle);
				}
				catch (ValidateException ex)
				{
					ex.printStackTrace();
				}

				// Only the first MapSection bound to this industry receives the file's content.
				for (IMapInfo mapItem : this.mapping.getMapItems())
				{
					MapSection mapSection = null;
					mapSection = (mapItem instanceof MapSection) ? (MapSection) mapItem : null;
					if (mapSection != null && StringUtils.equals(mapSection.getKeyCode(KeyActionType.BindingIndustry), industryName))
					{
						this.templateDocument.mergeSectionContent(mapSection, industryTemplate);
						break;
					}
				}
				// The industry file is closed without saving.
				industryTemplate.setAutoSaveBeforeClose(false);
				industryTemplate.close();
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void bindUnboundSections(AxisTagContext context)
	{
		// Hands each MapSection that has no content control in the document to the relocation
		// step. A section counts as present when a control carries its name, or when its primary
		// section is set and a control is named after any of that primary section's content
		// options.
		WordDocument doc = document;
		if (doc == null)
		{
			return;
		}

		for (IMapInfo mapItem : this.mapping.getMapItems())
		{
			MapSection mapSection = (mapItem instanceof MapSection) ? (MapSection) mapItem : null;
			if (mapSection == null)
			{
				continue;
			}
			if (doc.getContentControlFromName(mapSection.getName()) != null)
			{
				continue;
			}
			boolean valid = false;

			if (!StringUtils.isEmpty(mapSection.getPrimarySection()))
			{
				// 查找可能替换内容
				java.util.List<String> contentOptions = this.mapping.getContentOptions(mapSection.getPrimarySection());
				java.util.List contentControls = new java.util.ArrayList();
				for (String option : contentOptions)
				{
					java.util.List controls = doc.getContentControlsFromName(option);
					if (controls != null && controls.size() > 0)
					{
						contentControls.addAll(controls);
					}
				}

				// A section whose primary section is empty is never counted as present here, so it
				// reaches relocation unless a control carries its own name.
				valid = (contentControls.size() != 0);
			}
			if (valid)
			{
				continue;
			}

			// 如果没有已绑定对应内容区段，尝试定位
			this.fixSectionControl(mapSection, context);
		}
	}

	private void fixSectionControl(MapSection mapSection, AxisTagContext context)
	{
		// Relocation is done by the document against the template's active document; a failure is
		// logged and the section stays unbound.
		try
		{
			if (context.getActiveDocument() != null)
			{
				context.getActiveDocument().bugfixSectionControl(mapSection, this.templateDocument.getActiveDocument());
			}
		}
		catch (Exception ex)
		{
			logger.error("bugfix section control", ex);
		}

		return;
	}

	/**
	 * Picks, for each select-option group, which content the template should hold, and swaps it in
	 * through applyOptionMatch. A full match is an available option whose match count equals its
	 * element count. A sole full match wins; among several, the last whose section has a selection
	 * key check wins, else the template keeps its content if it is a full match itself. Failing
	 * that, the best-rate option with the same binding is applied, then the best-rate available
	 * option overall unless it is the template's own.
	 */
	private void matchSelectOptions(WordDocument doc, TemplateDocument templateDocument, AxisTagContext context)
	{
		// Each entry maps a source control to its alternative option names; every option is scored
		// from a named control in the template or from options/<name>.docx, and one with neither,
		// or whose file fails to open, is marked unavailable.
		for (java.util.Map.Entry<String, java.util.List<String>> pair : this.mapping.getSelectOptions().entrySet())
		{
			// global variables for each select options:
			String sourceControl = pair.getKey();
			OptionMatch[] options;
			// optionA scores the template's own content for the source control with matchControl
			// true, so a source control absent from the template yields an empty match.
			OptionMatch optionA = this.computeOptionMatch(sourceControl, sourceControl, true, doc,
					templateDocument.getActiveDocument(), context);
			options = new OptionMatch[pair.getValue().size()];
			for (int i = 0; i < pair.getValue().size(); i++)
			{
				String optionName = pair.getValue().get(i);
				if (StringUtils.equals(optionName, sourceControl))
				{
					options[i] = optionA;
				}
				else if (templateDocument.getActiveDocument().getContentControlFromName(optionName) != null)
				{
					options[i] = this.computeOptionMatch(sourceControl, optionName, true, doc,
							templateDocument.getActiveDocument(), context);
				}
				else
				{
					// 检查 options 模板选项：
					String fileName = Path
							.combine(Path.combine(this.serverContext.getReportHome(), this.template.getReportTemplatePath()),
									"options" + File.separator + optionName + ".docx");
					java.io.File fi = new java.io.File(fileName);
					if (fi.exists())
					{
						WordDocument optionDocument = new WordDocument();
						try
						{
							optionDocument.open(fileName);
						}
						catch (ValidateException ex)
						{
							ex.printStackTrace();
							options[i] = new OptionMatch();
							options[i].setAvailable(false);
							continue;
						}
						// An option file is scored with matchControl false, so a file without the
						// named control is scored on its whole body; the document object is kept
						// on the match for applyOptionMatch and then closed without saving.
						options[i] = computeOptionMatch(sourceControl, optionName, false, doc, optionDocument, context);
						options[i].setOptionDocument(optionDocument);
						optionDocument.setAutoSaveBeforeClose(false);
						optionDocument.close();
					}
					else
					{
						options[i] = new OptionMatch();
						options[i].setAvailable(false);
					}
				}
			}

			// 匹配部分，如果所有相关元素都匹配，且选项有效，可直接替换
			java.util.List<OptionMatch> matched = new ArrayList<OptionMatch>();
			// An option whose elements are all blank has element count 0 and match count 0, so it
			// already counts as a full match.
			if (optionA.getMatchCount() == optionA.getElementCount() && optionA.isAvailable() == true)
			{
				matched.add(optionA);
			}
			for (OptionMatch match : options)
			{
				if (match.getMatchCount() == match.getElementCount() && match.isAvailable() == true)
				{
					matched.add(match);
				}
			}

			if (matched.size() == 1)
			{
				this.applyOptionMatch(matched.get(0), pair);
			}
			else
			{
				if (matched.size() > 1)
				{
					OptionMatch selected = null;
					for (OptionMatch option : matched)
					{
						// The loop does not stop at the first hit, so the last full match with a
						// selection key check is the one applied.
						if (option.getSection() != null && !StringUtils.isEmpty(option.getSection().getSelectionKeyCheck()))
						{
							selected = option;
						}
					}
					if (selected != null)
					{
						this.applyOptionMatch(selected, pair);
						continue;
					}

					// With several full matches that include the template's own content, the
					// template is left as it is.
					if (matched.indexOf(optionA) != -1)
					{
						continue; // 已匹配自己
					}
				}

				// 没有直接匹配，
				// 如果第一个搜索结果的MatchRate>0 并且相关绑定控件都相同，则应用
				matched.clear();
				OptionMatch firstBest = null;
				double bestMatchRate = 0;
				// Here the template's own content qualifies on match rate while the options
				// qualify on match count; ties keep the earlier candidate because only a strictly
				// higher rate replaces it.
				if (optionA.getMatchRate() > 0 && optionA.isAvailable() && optionA.isSameBinding())
				{
					firstBest = optionA;
					bestMatchRate = optionA.getMatchRate();
				}
				for (OptionMatch option : options)
				{
					if (option.getMatchCount() > 0 && option.isAvailable() && option.isSameBinding())
					{
						if (firstBest == null)
						{
							firstBest = option;
							bestMatchRate = option.getMatchRate();
						}
						else if (option.getMatchRate() > bestMatchRate)
						{
							firstBest = option;
							bestMatchRate = option.getMatchRate();
						}
					}
				}
				if (firstBest != null)
				{
					// 直接替换
					if (firstBest == optionA)
					{
						continue; // 就是自己，不用处理
					}
					this.applyOptionMatch(firstBest, pair);
				}

				// 取MatchRate最高的选项，不是自己则替换
				OptionMatch commonBest = null;
				// The second search drops the same-binding requirement and again keeps the earlier
				// candidate on equal rates.
				bestMatchRate = 0;
				if (optionA.getMatchRate() > 0 && optionA.isAvailable())
				{
					commonBest = optionA;
					bestMatchRate = optionA.getMatchRate();
				}
				for (OptionMatch option : options)
				{
					if (option.getMatchCount() > 0 && option.isAvailable())
					{
						if (commonBest == null)
						{
							commonBest = option;
							bestMatchRate = option.getMatchRate();
						}
						else if (option.getMatchRate() > bestMatchRate)
						{
							commonBest = option;
							bestMatchRate = option.getMatchRate();
						}
					}
				}

				if (commonBest != null && commonBest != optionA)
				{
					this.applyOptionMatch(commonBest, pair);
				}
			}
		}
	}

	/**
	 * Replaces the source control's top-level elements in the template's element list with the
	 * option document's top-level elements at the same position, keeps the template's table list
	 * in step, and lets the wrapper rebuild the outline for the swapped range. An option without a
	 * separate document, or whose document is the template itself, changes nothing.
	 */
	private void applyOptionMatch(OptionMatch option, java.util.Map.Entry<String, java.util.List<String>> pair)
	{
		if (option.getOptionDocument() == null || option.getOptionDocument() == this.templateDocument.getActiveDocument())
		{
			return;
		}
		System.out.println("select option: " + option.getSection());
		java.util.List<TopVisualElement> elements = this.templateDocument.getTopVisualElements();
		String sourceControl = pair.getKey();
		IWordControl ctrl = this.templateDocument.getContentControlFromName(sourceControl);
		// 找到原控件，并替换
		WdContentControl sourceControlContent = ((ctrl instanceof WdContentControl) ? (WdContentControl) ctrl : null);
		if(sourceControlContent == null)
			return;
		
		java.util.List<TopVisualElement> areaElements = XdmHelper.getTopVisualElements(sourceControlContent);
		if (areaElements.size() == 0)
		{
			return;
		}
		int firstIndex = elements.indexOf(areaElements.get(0));
		if (firstIndex == -1)
		{
			return;
		}

		// The area must be contiguous in the element list: removing at firstIndex once per area
		// element drops the whole run, so an area at 10 to 12 goes by three removals at 10.
		for (int k = 0; k < areaElements.size(); k++)
		{
			elements.remove(firstIndex);
		}
		for (TopVisualElement element : areaElements)
		{
			WdTable valueAsTable = (element instanceof WdTable) ? (WdTable) element : null;
			if (valueAsTable != null)
			{
				this.templateDocument.getTables().remove(valueAsTable);
			}

		}
		java.util.List<TopVisualElement> options = option.getOptionDocument().getTopVisualElements();
		// The option's elements go in where the area started, so the order around the swapped
		// range is kept.
		elements.addAll(firstIndex, options);
		for (TopVisualElement element : options)
		{
			WdTable valueAsTable = (element instanceof WdTable) ? (WdTable) element : null;
			if (valueAsTable != null)
			{
				this.templateDocument.getTables().add(valueAsTable);
			}

		}

		this.templateDocument.updateOutline(areaElements, options, option.getOptionDocument());
	}

	/**
	 * Scores how much of an option's top-level content already appears in the tagged document.
	 * Each option element is placed under a header of its own document's outline, mapped to the
	 * matching document outline node, and compared with that node's content: paragraphs by pure
	 * text or by the template wildcard, tables by row and column similarity. Blank paragraphs and
	 * "*" wildcards reduce the element count instead of matching.
	 */
	private OptionMatch computeOptionMatch(String sourceControl, String optionName, boolean matchControl, WordDocument doc,
			WordDocument optionDocument, AxisTagContext context)
	{
		OptionMatch match = new OptionMatch();

		IWordControl ctrl = optionDocument.getContentControlFromName(optionName);
		XdmElement optionControl = ((ctrl instanceof XdmElement) ? (XdmElement) ctrl : null);
		// When the named control must exist and does not, an empty match is returned; for an
		// option file without that control, its document element is taken as the whole option.
		if (optionControl == null && matchControl)
		{
			return match; // 命名的控件必须存在，除非验证导入的文件
		}
		else if (!matchControl && optionControl == null)
		{
			optionControl = optionDocument.getDocumentElement();
		}

		java.util.List<TopVisualElement> options = XdmHelper.getTopVisualElements(optionControl);
		OutlineTree sourceOutline = this.templateOutline;
		// 匹配目标使用文档大纲
		OutlineTree matchOutline = this.documentOutline;
		java.util.List<OutlineNode> outlineList = this.templateOutlineList;
		// An option from a separate file is placed with its own outline; options inside the
		// template use the template's outline list.
		if (optionDocument != this.templateDocument.getActiveDocument())
		{
			// 选项文档使用自身的大纲
			OutlineTree tree = new OutlineTree();
			tree.setCacheWdParagraph(true);
			tree.loadOutline(optionDocument); // 得到文档大纲列表
			outlineList = tree.getOutlineList();
		}

		int matchRate = 0;
		int blanks = 0;
		java.util.List<TopVisualElement> matchedOptions = new ArrayList<TopVisualElement>();
		java.util.Map<OutlineNode, java.util.List<TopVisualElement>> outlineItems = new java.util.HashMap<OutlineNode, java.util.List<TopVisualElement>>();

		for (TopVisualElement optionElement : options)
		{
			OutlineNode optionHeader = optionElement.getHeader(outlineList);
			// Elements with no header, or only the document start, borrow the header of the source
			// control in the template when the option is not the source itself.
			if (optionHeader == null || optionHeader instanceof DocumentStartNode)
			{
				if (!StringUtils.equals(sourceControl, optionName))
				{
					IWordControl sourceCtrl = this.templateDocument.getContentControlFromName(sourceControl);
					WdContentControl sourceControlContent = (sourceCtrl instanceof WdContentControl) ? (WdContentControl) sourceCtrl : null;
					if (sourceControlContent != null)
					{
						optionHeader = sourceControlContent.getHeader(this.templateOutlineList);
					}
				}
			}
			if (optionHeader == null)
			{
				continue;
			}

			OutlineNode src = matchOutline.getMatchedOutlineNode(optionHeader, this.template);
			if (src == null)
			{
				continue;
			}
			java.util.List<TopVisualElement> outlineContent = outlineItems.get(src);
			// Each document node's content is fetched once and cached, including a null result,
			// since the check uses containsKey.
			if (!outlineItems.containsKey(src))
			{
				outlineContent = src.getOutlineContent(); // 不要重复取
				outlineItems.put(src, outlineContent);
			}
			// Option elements whose document node has no content are not compared and do not count
			// as blanks either.
			if (outlineContent == null || outlineContent.size() == 0)
			{
				continue;
			}

			WdParagraph pa = ((optionElement instanceof WdParagraph) ? (WdParagraph) optionElement : null);
			if (pa != null)
			{
				String text2 = StringHelper.getPureText(pa.getHeaderText());
				if (StringUtils.isEmpty(text2))
				{
					blanks++;
					continue;
				}
				// 查找模板中的
				String wildcard = context.getTemplateParagraphWildcard(pa); // 获取可能存在的模板段落
				if ("*".equals(wildcard))
				{
					blanks++;
					continue; // 空行
				}
				if (StringUtils.isEmpty(wildcard))
				{
					// 段落文本匹配
					for (TopVisualElement outlineItem : outlineContent)
					{
						WdParagraph p0 = ((outlineItem instanceof WdParagraph) ? (WdParagraph) outlineItem : null);
						// A document paragraph is counted once across all option elements, but one
						// option paragraph can match several document paragraphs, so the match
						// count can exceed the element count.
						if (p0 == null || matchedOptions.contains(p0))
						{
							continue;
						}
						String text1 = StringHelper.getPureText(p0.getHeaderText());
						if (StringUtils.equals(text2, text1))
						{
							matchedOptions.add(outlineItem);
							matchRate++; // records for similar paragraph
						}
					}
				}
				else
				{
					// 模板段落匹配
					for (TopVisualElement outlineItem : outlineContent)
					{
						WdParagraph p0 = ((outlineItem instanceof WdParagraph) ? (WdParagraph) outlineItem : null);
						if (p0 == null || matchedOptions.contains(p0))
						{
							continue;
						}
						String text1 = StringHelper.getPureText(p0.getHeaderText());
						if (WildcardMatching.isMatch(text1, wildcard))
						{
							matchedOptions.add(outlineItem);
							matchRate++; // records for similar paragraph
						}
					}
				}

			}
			else
			{
				// 表格匹配
				WdTable valueAsTable = ((optionElement instanceof WdTable) ? (WdTable) optionElement : null);
				if (valueAsTable != null)
				{
					TemplateTable comparison = new TemplateTable(valueAsTable);
					comparison.setAxisTable(true);

					for (TopVisualElement outlineItem : outlineContent)
					{
						WdTable t = ((outlineItem instanceof WdTable) ? (WdTable) outlineItem : null);
						if (t == null || matchedOptions.contains(t))
						{
							continue; // 表格
						}

						BindingTable match2 = comparison.similar(t); // 标准比较
						match2.setColumnSimilar(match2.similarColumns(t, this.mapping));

						// Example: row similarity 0.4 with column similarity 0.95 passes, 0.4 with
						// 0.8 fails, and any row similarity above 0.5 passes alone.
						if (match2.rowSimilar > 0.5d || (match2.getColumnSimilar() > 0.9d && match2.rowSimilar > 0.3d))
						{
							// 挑选条件
							matchedOptions.add(outlineItem);
							matchRate++;
						}
					}
				}
			}
		}

		// Blank paragraphs are subtracted: 6 elements with 2 blanks give an element count of 4.
		match.setElementCount(options.size() - blanks);
		match.setMatchCount(matchRate);
		match.setSection((MapSection) this.mapping.getMapping(optionName));

		// Outline elements are recorded only for sections with a selection key check: a single
		// node's content list as it is, or the de-duplicated union of several nodes' contents
		// sorted by the elements' natural order.
		if (match.getSection() != null && !StringUtils.isEmpty(match.getSection().getSelectionKeyCheck()))
		{
			// 绑定控件相同或者类型相同
			java.util.List<TopVisualElement> outlines = null;
			if (outlineItems.size() == 1)
			{
				for (java.util.List<TopVisualElement> items : outlineItems.values())
				{
					outlines = items;
				}
			}
			else
			{
				outlines = new ArrayList<TopVisualElement>();
				for (java.util.List<TopVisualElement> items : outlineItems.values())
				{
					for (TopVisualElement item : items)
					{
						if (!outlines.contains(item))
						{
							outlines.add(item);
						}
					}
				}
				Collections.sort((java.util.List) outlines);
			}

			match.setOutlineElements(outlines);
		}

		return match;
	}

	/**
	 * Resolves template tables claimed by more than one data table, except when the template's
	 * section repeats as a section or as a table. A loser only has its binding cleared on the data
	 * table, which is what tagTableBinding checks; the arrays in bindingTables keep every entry.
	 */
	private void pruneBindingTables(java.util.List<DataTable> tables, AxisTagContext context)
	{

		for (java.util.Map.Entry<TemplateTable, BindingTable[]> pair : this.bindingTables.entrySet())
		{
			if (pair.getValue().length > 1)
			{
				System.out.println("==================================");

				System.out.println(pair.getKey().toString());
				for (BindingTable binding : pair.getValue())
				{
					System.out.println(binding.getTodoTable().toString());
				}
				MapSection section = pair.getKey().getSection(this.mapping);
				if (section != null)
				{
					// 可重复的区段或表格不处理
					switch (section.getRepeatable())
					{
					case Section: // 重复计数
						continue;
					case Table: // 表格重复计数
						continue;
					default:
						break;
					}
				}

				java.util.List<BindingTable> filtered = new ArrayList<BindingTable>(Arrays.asList(pair.getValue()));
				WdTable single = null;
				WdTable t0 = pair.getKey().getTable();
				if (t0 != null)
				{
					WordDocument activeDocument = t0.getOwnerDocument();
					if (activeDocument != null)
					{
						java.util.List<TopVisualElement> elements = activeDocument.getTopVisualElements();
						int tIndex = elements.indexOf(t0);
						if (tIndex != -1)
						{
							// 通过查找上方段落，如有唯一段落对应则直接匹配
							int moreTries = 0;
							// Candidates start as every data table bound to this template; up to
							// six elements directly above the template table are examined, nearest
							// first, and moreTries counts every step, tables included.
							java.util.List<WdTable> available = new ArrayList<WdTable>(filtered.size());
							for (BindingTable binding : filtered)
							{
								available.add(binding.getTodoTable().getTable());
							}

							// 自下而上搜索
							for (int index3 = tIndex - 1; index3 > -1 && moreTries++ <= 5; index3--)
							{
								WdParagraph p = ((elements.get(index3) instanceof WdParagraph) ? (WdParagraph) elements
										.get(index3) : null);
								if (p != null && !p.isCheckboxParagraph())
								{
									// Unit notes are skipped: a text mentioning both the unit and
									// currency words, or one shorter than 10 characters that
									// starts with the unit word; a 9-character text starting with
									// the unit word is skipped, a longer one only if it also
									// mentions currency.
									String text = StringHelper.getPureText(p.getHeaderText());
									// 注意:排除掉"单位说明"类似的段落
									if (text.contains("单位") && text.contains("币种")
											|| (text.length() < 10 && text.startsWith("单位")))
									{
										continue; // 单位说明不适合进行同名段落比对
									}

									java.util.List<WdTable> phits = new ArrayList<WdTable>();

									// 表格前段落文本检查，找到1个则匹配
									for (WdTable t : available)
									{
										WordDocument ownerDocument = t.getOwnerDocument();
										if (ownerDocument == null)
										{
											// A candidate without an owner document, or absent
											// from its element list, ends the check for this
											// paragraph and leaves later candidates unchecked.
											break;
										}
										java.util.List<TopVisualElement> elements2 = ownerDocument.getTopVisualElements();
										int tableIndex = elements2.indexOf(t);
										if (tableIndex == -1)
										{
											break;
										}
										// 向上查找表格前的段落
										for (int pindex = tableIndex - 1; pindex > -1 && pindex > tableIndex - 5; pindex--)
										{
											WdParagraph p2 = ((elements2.get(pindex) instanceof WdParagraph)
													? (WdParagraph) elements2.get(pindex) : null);
											if (p2 == null)
											{
												break;
											}
											String text2 = StringHelper.getPureText(p2.getHeaderText());

											if (StringUtils.equals(text, text2))
											{
												phits.add(t);
												break; // 段落相同，记录
											}
										}
									}
									// Several hits narrow the candidates to those tables, so the
									// next paragraph up decides among them; no hit leaves the
									// candidates unchanged.
									if (phits.size() == 1)
									{
										single = phits.get(0);
										break; // 唯一相同段落
									}
									else if (phits.size() > 1)
									{
										// 有多个相同段落
										available.clear();
										available.addAll(phits);
										phits.clear();
									}
								}
							}
						}
					}
				}

				if (single != null)
				{
					for (int index2 = filtered.size() - 1; index2 > -1; index2--)
					{
						if (filtered.get(index2).getTodoTable().getTable() != single)
						{
							filtered.get(index2).getTodoTable().setBindingTable(null);
							filtered.remove(index2);
						}
					}
				}

				// Without a unique paragraph match, the first binding in bindingTables order,
				// which is binding order, keeps the template and the rest lose theirs.
				if (filtered.size() > 1)
				{
					for (int index = 1; index < filtered.size(); index++)
					{
						filtered.get(index).getTodoTable().setBindingTable(null);
					}
				}
			}
		}

	}

	/**
	 * 为表格绑定模板表格
	 */
	private void bindTemplateTable(DataTable todoTable, AxisTagContext context)
	{
		// Binds a data table only when filtering leaves exactly one candidate; instanceof here
		// also rejects a null table.
		if (!(todoTable.getTable() instanceof WdTable))
		{
			return;
		}
		WdTable t2 = todoTable.getTable();
		// Works on a copy so filtering does not alter the candidate list stored on the data table.
		java.util.List<BindingTable> possible = new ArrayList<BindingTable>(todoTable.getSimilarTemplateTables());
		filterBindingTables(todoTable, context, possible);
		if (possible.size() == 1)
		{
			BindingTable theBinding = possible.get(0);
			theBinding.setTodoTable(todoTable);
			todoTable.setBindingTable(theBinding);

			currentTemplateTable = null;
			WdTable template = theBinding.getTable();
			if (template != null)
			{
				// Marking the template as matched makes filterBindingTables drop it for later
				// tables, apart from a sole candidate above 0.8 similarity.
				currentTemplateTable = tableTemplateMap.get(template);
				if (currentTemplateTable != null)
				{
					currentTemplateTable.setHasMatched(true);
					BindingTable[] old = bindingTables.get(currentTemplateTable);
					if (old != null)
					{
						// A data table already recorded for this template is not appended twice.
						boolean already = false;
						for (BindingTable item : old)
						{
							if (item.getTodoTable() == todoTable)
							{
								already = true;
								break;
							}
						}
						if (!already)
						{
							BindingTable[] temp = (BindingTable[]) ArrayUtil.append(old, theBinding);
							bindingTables.put(currentTemplateTable, temp);
						}
					}
					else
					{
						bindingTables.put(currentTemplateTable, new BindingTable[] { theBinding });
					}
				}
			}
		}
	}

	/**
	 * Runs four text passes in a fixed order: checkbox paragraphs, wildcard paragraphs, image
	 * paragraphs, then multi-element blocks. Each pass has its own try, so a failure is logged and
	 * the next pass still runs. Both paragraph lists are taken once up front, so later passes see
	 * the lists as they were before earlier passes wrapped anything.
	 */
	private void applyTextTags(AxisTagContext context)
	{
		java.util.List<WdParagraph> documentParagraphs = XdmHelper
				.getChildVisualParagraphs(this.document, null);
		java.util.List<WdParagraph> templateParagraphs = templateDocument.getChildVisualParagraphs();

		try
		{
			this.applyCheckboxParagraphs(documentParagraphs, templateParagraphs, context);
		}
		catch (Exception ex)
		{
			logger.error("Tag Apply text:", ex);
		}
		try
		{
			this.applyWildcardParagraphs(documentParagraphs, templateParagraphs, context);
		}
		catch (Exception ex)
		{
			logger.error("Tag text:", ex);
		}
		try
		{
			this.applyImageParagraphs(documentParagraphs, templateParagraphs, context);
		}
		catch (Exception ex)
		{
			logger.error("Tag picture:", ex);
		}
		try
		{
			tagHeaderBlocks(context);
		}
		catch (Exception ex)
		{
			logger.error("Tag text block:", ex);
		}
	}

	/**
	 * Wraps the unit and currency text above a tagged data table in the controls found in the note
	 * above its template table. The template note is the nearest non-empty paragraph above the
	 * template table, stopping at any table; if none is found and the section's primary section
	 * control has content, the merged template element list is searched the same way. The document
	 * note is found the same way above the data table.
	 */
	private void wrapUnitControls(WdTable todoTable, WdTable bindingTable, AxisTagContext context)
	{
		if (todoTable == null || bindingTable == null)
		{
			return;
		}

		// instanceof also serves as the null check on the document.
		if (!(this.document instanceof WordDocument))
		{
			return;
		}

		java.util.List<TopVisualElement> parentElements0 = document.getTopVisualElements();
		java.util.List<TopVisualElement> elements = bindingTable.getOwnerDocument().getTopVisualElements();
		int i = elements.indexOf(bindingTable);
		WdParagraph foundDanWei = null;

		// 向上找段落, 找到模板含有单位信息的段落
		if (i != -1)
		{
			for (int j = i - 1; j > -1; j--)
			{
				TopVisualElement element = elements.get(j);
				if (element instanceof WdTable)
				{
					break;
				}
				WdParagraph p = (element instanceof WdParagraph) ? (WdParagraph) element : null;
				if (p != null)
				{
					// Any non-empty paragraph is taken as the note, whether or not it mentions a
					// unit.
					if (!StringUtils.isEmpty(StringHelper.trimAll(p.getHeaderText())))
					{
						foundDanWei = p;
						break;
					}
				}
			}
			// 找不到，检查模板章节选项区域单位说明
			if (foundDanWei == null)
			{
				MapSection section = bindingTable.getTrueSection(this.mapping);
				WdContentControl pictureControl = null;
				if (section != null && !StringUtils.isEmpty(section.getPrimarySection()))
				{
					pictureControl = (WdContentControl) this.templateDocument.getContentControlFromName(section.getPrimarySection());
					if (pictureControl != null && XdmHelper.getTopVisualElements(pictureControl).size() > 0)
					{
						elements = this.templateDocument.getTopVisualElements();
						i = elements.indexOf(bindingTable);
						if (i == -1)
						{
							return; // 找不到表格时忽略
						}
						for (int j = i - 1; j > -1; j--)
						{
							TopVisualElement element = elements.get(j);
							if (element instanceof WdTable)
							{
								break;
							}
							WdParagraph p = ((element instanceof WdParagraph) ? (WdParagraph) element : null);
							if (p != null)
							{
								if (!StringUtils.isEmpty(StringHelper.trimAll(p.getHeaderText())))
								{
									foundDanWei = p;
									break;
								}
							}
						}
					}
				}
			}

		}
		else
		{
			return;
		}

		if (foundDanWei == null)
		{
			return;
		}

		// Nothing is wrapped unless the template note holds content controls; their mappings
		// decide what gets wrapped.
		java.util.List controls = XdmHelper.GetTypedChildren(foundDanWei, "sdt");
		// 模板有控件
		if (controls.size() == 0)
		{
			return;
		}
		// 找到表格上方有信息
		foundDanWei = null;

		// 向上找段落, 找到文档中表格上方的段落
		i = parentElements0.indexOf(todoTable);
		if (i != -1)
		{
			for (int j = i - 1; j > -1; j--)
			{
				TopVisualElement element = parentElements0.get(j);
				if (element instanceof WdTable)
				{
					break;
				}
				WdParagraph p = (element instanceof WdParagraph) ? (WdParagraph) element : null;
				if (p != null)
				{
					if (!StringUtils.isEmpty(StringHelper.trimAll(p.getHeaderText())))
					{
						foundDanWei = p;
						break;
					}
				}
			}
		}

		if (foundDanWei == null)
		{
			return; // 找不到单位说明
		}

		// Positions below are taken in the trimAll form of the document note's text.
		String dwText = StringHelper.trimAll(foundDanWei.getInnerText2());
		java.util.List<WdContentControl> pcts = (java.util.List<WdContentControl>) controls;
		for (WdContentControl pictureControl : pcts)
		{
			MapItemType info = (MapItemType) this.mapping.getMapping(pictureControl.getTag());
			if (info == null)
			{
				continue;
			}

			// 先按多栏的单位说明的情况处理
			if (info instanceof MapMultiple || info.getConcept().contains("DanWei"))
			{
				// Unit: the wrapped value runs from just after the unit word to the first 元 or 股
				// after it, inclusive, and a leading colon moves into the prefix. Example: "单位：万元"
				// gives danweiPos 0 and tailPos 4, so the prefix is "单位：" and the wrapped text
				// "万元".
				if (dwText.contains("单位"))
				{
					int danweiPos = dwText.indexOf("单位");
					int tailPos = -1;
					int yuanPos = dwText.indexOf("元", danweiPos);
					int gufenPos = dwText.indexOf("股", danweiPos);

					if (yuanPos != -1 && gufenPos != -1)
					{
						tailPos = Math.min(yuanPos, gufenPos);
					}
					else if (yuanPos != -1)
					{
						tailPos = yuanPos;
					}
					else if (gufenPos != -1)
					{
						tailPos = gufenPos;
					}
					// With no 元 or 股 after the unit word, no unit control is wrapped.
					if (tailPos != -1)
					{

						String danweiText = dwText.substring(0, danweiPos + 2);
						String wrapText = dwText.substring(danweiPos + 2, tailPos + 1);
						if (wrapText.startsWith("：") || wrapText.startsWith(":"))
						{
							danweiText = danweiText + wrapText.substring(0, 1);
							wrapText = wrapText.substring(1);
						}

						foundDanWei.wrapContentControl(wrapText, danweiText, info.getName(), info.getCaption());
					}
				}
			}

			// 再按多栏的币种说明的情况处理
			if (info instanceof MapMeasure || info.getConcept().contains("BiZhong"))
			{
				// 思路，段落中包含"币种"字样
				if (dwText.contains("币种"))
				{
					// Currency: the prefix ends after the currency word and an optional colon, and
					// the wrapped text is the shortest run after it for which
					// getDefaultCurrencyCode returns a non-empty code; with no such run nothing is
					// wrapped.
					int pos = dwText.indexOf("币种");
					char ch = dwText.charAt(pos + 2);
					int wrapPos = (ch == ':' || ch == '：') ? pos + 3 : pos + 2;
					String prefix = dwText.substring(0, wrapPos);
					String currencyText = null;
					for (int j = wrapPos; j < dwText.length(); j++)
					{
						String ct = dwText.substring(wrapPos, j + 1);
						if (!org.apache.commons.lang3.StringUtils.isEmpty(XbrlBuilderBase.getDefaultCurrencyCode(ct)))
						{
							currencyText = ct; // 取第一个可识别的币种文本
							break;
						}
					}
					if (currencyText != null)
					{
						foundDanWei.wrapContentControl(currencyText, prefix, info.getName(), info.getCaption());
					}
				}
			}

		}

	}

	/**
	 * Binds each checkbox paragraph of the document to the control its template counterpart uses.
	 * The counterpart is searched below the template paragraph of the matched outline node: the
	 * first paragraph whose pure text equals the nearest non-blank document paragraph before the
	 * checkbox, directly followed by a checkbox paragraph or one holding a combobox or checkbox
	 * control. The document paragraph is wrapped with that control's mapping item and flagged as a
	 * checkbox paragraph.
	 */
	private void applyCheckboxParagraphs(java.util.List<WdParagraph> documentParagraphs,
			java.util.List<WdParagraph> templateParagraphs, AxisTagContext context)
	{
		int docIndex = -1;
		for (WdParagraph p : documentParagraphs)
		{
			docIndex++;
			// 只处理多选框段落
			if (!StringHelper.isCheckboxParagraph(p.getInnerText()))
			{
				continue;
			}

			OutlineNode node = p.getHeader(this.documentOutlineList);
			// The first paragraph is skipped because it has no predecessor to compare.
			if (node == null || docIndex == 0)
			{
				continue;
			}
			// 查找模板中的大纲对应节点
			OutlineNode srcNode = this.templateOutline.getMatchedOutlineNode(node, this.template);
			if (srcNode == null)
			{
				continue;
			}

			WdParagraph srcP = null;
			WdParagraph previous = documentParagraphs.get(docIndex - 1);
			// 忽略空行
			int x = 1;
			// Walks back over blank paragraphs; the first step rereads the same predecessor, and
			// the walk ends at index 0 even if that paragraph is blank too.
			while (previous.getInnerText().trim().length() == 0 && (docIndex - x) > -1)
			{
				previous = documentParagraphs.get(docIndex - x);
				x++;
			}
			// The downward search starts at the template node's paragraph within the template
			// paragraph list.
			srcP = srcNode.getActiveParagraph();
			if (srcP == null)
			{
				continue;
			}
			int index = templateParagraphs.indexOf(srcP);
			// The last template paragraph cannot start a search, because the paragraph after each
			// hit is always read.
			if (index == -1 || index == templateParagraphs.size() - 1)
			{
				continue;
			}

			WdParagraph startParagraph = templateParagraphs.get(index); // 定位当前模板中的位置，准备向下找下一个段落。
			WdParagraph target = null;
			WdParagraph dup = null;
			WdContentControl nextControl = null;

			String previousPureText = StringHelper.getPureText(previous.getHeaderText());

			// 找到下一个不同的大纲节点
			OutlineNode nextOtNode = srcNode.getNextNodeVisual();
			// When the previous text occurs several times between the template node's paragraph
			// and the next outline node's paragraph, table ids decide: the id of the nearest table
			// above the checkbox in the document, searched no further than its header paragraph,
			// picks the duplicate that has a table with the same id above it.
			if (nextOtNode != null)
			{

				String tabid = null;
				// 下一个大纲节点的段落
				WdParagraph pa0 = nextOtNode.getActiveParagraph();
				// 模板和文档中如果存在相同的下一节点，则利用该节点校验下一个重复段落

				if (pa0 != null)
				{
					java.util.List<TopVisualElement> elements = document.getTopVisualElements();
					java.util.List<TopVisualElement> tElements = this.templateDocument.getTopVisualElements();
					int s1 = tElements.indexOf(startParagraph);
					int s2 = tElements.indexOf(pa0);
					java.util.List<WdParagraph> dups = null;
					WdParagraph dup0 = null;
					// j != -1 guards a start paragraph missing from the element list; a next
					// paragraph missing from it gives -1 and an empty range.
					for (int j = s1; j != -1 && j < s2; j++)
					{
						TopVisualElement te = tElements.get(j);
						WdParagraph candidate = te.isParagraph() ? (WdParagraph) te : null;
						if (candidate != null)
						{
							String pureText = StringHelper.getPureText(candidate.getHeaderText());
							if (StringUtils.equals(pureText, previousPureText))
							{
								if (dup0 == null)
								{
									dup0 = candidate;
								}
								else
								{
									if (dups == null)
									{
										dups = new ArrayList<WdParagraph>();
										dups.add(dup0);
									}
									dups.add(candidate);
								}
							}
						}
					}

					// 根据tabid重新选择dup:
					if (dups != null)
					{
						WdParagraph targetPa = node.getActiveParagraph();
						int xxIndex = elements.indexOf(p);
						for (int j = xxIndex - 1; j > -1; j--)
						{
							TopVisualElement te = elements.get(j);
							if (te == targetPa)
							{
								break;
							}
							WdTable tt = (te instanceof WdTable) ? (WdTable) te : null;
							if (tt != null)
							{
								tabid = tt.getTabId(this.mapping);
								break;
							}
						}
						if (!StringUtils.isEmpty(tabid))
						{
							// 查找tabid相同的重复paragraph
							for (WdParagraph pp : dups)
							{
								for (int j = tElements.indexOf(pp) - 1; j > -1; j--)
								{
									TopVisualElement te = tElements.get(j);
									if (te == srcP)
									{
										break;
									}
									WdTable tt = (te instanceof WdTable) ? (WdTable) te : null;
									if (tt != null && StringUtils.equals(tabid, tt.getTabId(this.mapping)))
									{
										dup = pp;
										break;
									}
								}
								if (dup != null)
								{
									break;
								}
							}
						}
					}
				}
			}

			for (int n = index; n < templateParagraphs.size() - 1; n++)
			{
				// 向下寻找第一个有label控件的段落
				WdParagraph p2 = templateParagraphs.get(n);

				// Once a duplicate is chosen, every other paragraph is skipped and only that
				// duplicate's successor is tested.
				if (dup != null)
				{
					if (p2 == dup)
					{
						WdParagraph pb = templateParagraphs.get(n + 1);
						// Assignment inside the condition: nextControl is set only when the
						// checkbox text test fails, so a pure checkbox paragraph leaves it null
						// and it is resolved from the target below.
						if (StringHelper.isCheckboxParagraph(pb.getInnerText()) || (nextControl = pb.getComboxOrCheckboxControl(this.mapping)) != null)
						{
							target = pb;
							break; // 重复段落后一个段落若是控制段落则跳出
						}
					}
					else
					{
						continue;
					}
				}
				else if (p2 != null && StringUtils.equals(StringHelper.getPureText(p2.getHeaderText()), previousPureText))
				{
					// 找到下一个多选框或者是控制控件的段落
					WdParagraph pb = templateParagraphs.get(n + 1);
					if (StringHelper.isCheckboxParagraph(pb.getInnerText()) || (nextControl = pb.getComboxOrCheckboxControl(this.mapping)) != null)
					{
						target = pb;
						break; // 找到相同段落后一个段落
					}
				}
			}

			if (target != null)
			{
				// 有相同段落，根据段落控件找到控件
				if (nextControl == null)
				{
					nextControl = target.getComboxOrCheckboxControl(this.mapping);
				}
				if (nextControl != null)
				{
					MapItemType labelInfo = this.mapping.getItem(nextControl.getTag());
					if (labelInfo != null)
					{
						p.wrapControl(labelInfo);
						p.setCheckboxParagraph(true);
					}
				}
			}
		}

	}

	/**
	 * Same search as applyCheckboxParagraphs, for image paragraphs that have no control yet, with
	 * the template's picture control as the source. If the nearest non-blank previous paragraph is
	 * itself a checkbox paragraph, any template checkbox paragraph counts as the same text;
	 * duplicate disambiguation runs only when that previous text is non-empty.
	 */
	private void applyImageParagraphs(java.util.List<WdParagraph> documentParagraphs,
			java.util.List<WdParagraph> templateParagraphs, AxisTagContext context)
	{
		int docIndex = -1;
		for (WdParagraph p : documentParagraphs)
		{
			docIndex++;
			// 只处理未绑定的图片段落
			if (!p.isImageParagraph() || p.isWithControl())
			{
				continue;
			}

			OutlineNode node = p.getHeader(this.documentOutlineList);
			if (node == null || docIndex == 0)
			{
				continue;
			}
			// 查找模板中的大纲对应节点
			OutlineNode srcNode = this.templateOutline.getMatchedOutlineNode(node, this.template);
			if (srcNode == null)
			{
				continue;
			}

			WdParagraph srcP = null;
			WdParagraph previous = documentParagraphs.get(docIndex - 1);
			// 忽略空行
			int x = 1;
			while (previous.getInnerText().trim().length() == 0 && (docIndex - x) > -1)
			{
				previous = documentParagraphs.get(docIndex - x);
				x++;
			}
			srcP = srcNode.getActiveParagraph();
			if (srcP == null)
			{
				continue;
			}
			int index = templateParagraphs.indexOf(srcP);
			if (index == -1 || index == templateParagraphs.size() - 1)
			{
				continue;
			}
			WdParagraph startParagraph = templateParagraphs.get(index); // 定位当前模板中的位置，准备向下找下一个段落。
			WdParagraph target = null;
			WdParagraph dup = null;

			WdContentControl nextControl = null;

			String previousPureText = StringHelper.getPureText(previous.getHeaderText());
			boolean isCheckboxParagraghp = StringHelper.isCheckboxParagraph(previousPureText);
			// 找到下一个不同的大纲节点
			OutlineNode nextOtNode = srcNode.getNextNodeVisual();
			if (nextOtNode != null && !StringUtils.isEmpty(previousPureText))
			{

				String tabid = null;
				// 下一个大纲节点的段落
				WdParagraph pa0 = nextOtNode.getActiveParagraph();
				// 模板和文档中如果存在相同的下一节点，则利用该节点校验下一个重复段落

				if (pa0 != null)
				{
					java.util.List<TopVisualElement> elements = document.getTopVisualElements();
					java.util.List<TopVisualElement> tElements = this.templateDocument.getTopVisualElements();
					int s1 = tElements.indexOf(startParagraph);
					int s2 = tElements.indexOf(pa0);
					java.util.List<WdParagraph> dups = null;
					WdParagraph dup0 = null;
					for (int j = s1; j != -1 && j < s2; j++)
					{
						TopVisualElement te = tElements.get(j);
						WdParagraph p2 = te.isParagraph() ? (WdParagraph) te : null;
						String pureText = (p2 != null) ? StringHelper.getPureText(p2.getHeaderText()) : "";
						if (p2 != null && (StringUtils.equals(pureText, previousPureText)
								|| isCheckboxParagraghp && StringHelper.isCheckboxParagraph(pureText)))
						{
							if (dup0 == null)
							{
								dup0 = p2;
							}
							else
							{
								if (dups == null)
								{
									dups = new ArrayList<WdParagraph>();
									dups.add(dup0);
								}
								dups.add(p2);
							}
						}
					}

					// 根据tabid重新选择dup:
					if (dups != null)
					{
						WdParagraph targetPa = node.getActiveParagraph();
						int xxIndex = elements.indexOf(p);
						for (int j = xxIndex - 1; j > -1; j--)
						{
							TopVisualElement te = elements.get(j);
							if (te == targetPa)
							{
								break;
							}
							WdTable tt = (te instanceof WdTable) ? (WdTable) te : null;
							if (tt != null)
							{
								tabid = tt.getTabId(this.mapping);
								break;
							}
						}
						if (!StringUtils.isEmpty(tabid))
						{
							// 查找tabid相同的重复paragraph
							for (WdParagraph pp : dups)
							{
								int x2 = tElements.indexOf(pp);
								for (int j = x2 - 1; j > -1; j--)
								{
									TopVisualElement te = tElements.get(j);
									if (te == srcP)
									{
										break;
									}
									WdTable tt = (te instanceof WdTable) ? (WdTable) te : null;
									if (tt != null && StringUtils.equals(tabid, tt.getTabId(this.mapping)))
									{
										dup = pp;
										break;
									}
								}
								if (dup != null)
								{
									break;
								}
							}
						}
					}
				}
			}

			for (int n = index; n < templateParagraphs.size() - 1; n++)
			{
				// 向下寻找第一个图片段落
				WdParagraph p2 = templateParagraphs.get(n);

				// Text is computed only when no duplicate was chosen, since the duplicate branch
				// compares paragraphs by identity.
				String pureText = (p2 != null && dup == null) ? StringHelper.getPureText(p2.getHeaderText()) : "";

				if (dup != null)
				{
					if (p2 == dup)
					{
						WdParagraph pb = templateParagraphs.get(n + 1);
						if (pb.isImageParagraph())
						{
							target = pb;
							break; // 重复段落后一个段落若是图片段落则跳出
						}
					}
					else
					{
						continue;
					}
				}
				else if (p2 != null && (StringUtils.equals(pureText, previousPureText)
						|| isCheckboxParagraghp && StringHelper.isCheckboxParagraph(pureText)))
				{
					WdParagraph pb = templateParagraphs.get(n + 1);
					if (pb.isImageParagraph())
					{
						target = pb;
						break; // 相同段落后一个段落若是图片段落则跳出
					}
				}
			}

			if (target != null)
			{
				// 有相同段落，根据段落控件找到控件
				if (nextControl == null)
				{
					nextControl = target.getPictureControl(this.mapping);
				}
				// Unlike checkbox tagging, the image paragraph is not flagged afterwards.
				if (nextControl != null)
				{
					MapItemType labelInfo = this.mapping.getItem(nextControl.getTag());
					if (labelInfo != null)
					{
						p.wrapControl(labelInfo);
					}
				}
			}
		}

	}

	/**
	 * Wraps plain document paragraphs, those neither inside nor holding a content control, with
	 * the controls of a template paragraph whose wildcard matches their text. The search runs from
	 * the template paragraph of the matched outline node down to the next outline node's
	 * paragraph; the first template paragraph accepted by isRepeatedParagraph is used, marked as
	 * consumed, and ends the search.
	 */
	private void applyWildcardParagraphs(java.util.List<WdParagraph> documentParagraphs,
			java.util.List<WdParagraph> templateParagraphs, AxisTagContext context)
	{
		int docIndex = -1;
		for (WdParagraph p : documentParagraphs)
		{
			docIndex++;
			if(XdmHelper.getParentContentControl(p) != null || XdmHelper.GetTypedChildren(p, "sdt").size() > 0)
			{
				continue;
			}
			
			OutlineNode node = p.getHeader(this.documentOutlineList);
			if (node == null || docIndex == 0)
			{
				continue;
			}
			// 查找模板中的大纲对应节点
			OutlineNode srcNode = this.templateOutline.getMatchedOutlineNode(node, this.template);
			if (srcNode == null)
			{
				continue;
			}

			// 得到模板中大纲位置对应的段落(ActiveParagraph/FirstExistsNode)
			WdParagraph srcP = srcNode.getActiveParagraph();
			if (srcP == null)
			{
				// A missing template node or the document start has no paragraph, so the first
				// node that exists supplies the starting point.
				if(srcNode.isMissing() || srcNode instanceof DocumentStartNode)
				{
					// 使用第一个有效的节点
					OutlineNode first = srcNode.getFirstExistsNode();
					if(first != null)
					{
						srcP = first.getActiveParagraph();
					}
				}
			}
			if (srcP == null)
			{
				continue;
			}
			int index = templateParagraphs.indexOf(srcP);
			if (index == -1 || index == templateParagraphs.size() - 1)
			{
				continue;
			}
			WdParagraph srcParagraph = templateParagraphs.get(index); // 定位当前模板中的位置，准备向下找下一个段落。
			String innerText = p.getInnerText();
			String compareText = StringHelper.trimAll(innerText);

			// 忽略单位、币种说明段落
			if (compareText.contains("单位") && compareText.contains("币种") && compareText.length() < 15)
			{
				// Short notes naming both unit and currency, under 15 characters after trimming,
				// are never wrapped here.
				continue;
			}

			// 查找范围到下一个大纲节点为止
			OutlineNode nextNode = srcNode.getNextNode();
			WdParagraph nextParagraph = nextNode != null ? nextNode.getActiveParagraph() : null;
			for (int n = index; n < templateParagraphs.size() - 1; n++)
			{
				WdParagraph pa = templateParagraphs.get(n);
				if (nextParagraph != null && pa == nextParagraph)
				{
					break;
				}
				if (pa == null)
				{
					continue;
				}
				String wildcard = context.getTemplateParagraphWildcard(pa); // 获取可能存在的模板段落
				if (StringUtils.isEmpty(wildcard) || "*".equals(wildcard))
				{
					continue;
				}
				// A short note mentioning the unit is not matched to a template paragraph that
				// sits directly before a table.
				if (compareText.contains("单位") && compareText.length() < 15)
				{
					// 模板段落后面紧跟表格时跳过
					java.util.List<TopVisualElement> elements = templateDocument.getTopVisualElements();
					int pIndex = elements.indexOf(pa);
					if (pIndex != -1)
					{
						if (((pIndex + 1) < elements.size()) && elements.get(pIndex + 1) instanceof WdTable)
						{
							continue;
						}
					}
				}
				// If the direct match fails, a wildcard containing "（" is retried with its primary
				// text from getPrimaryText; failing that, the text with what getPureTextQuick
				// strips is matched against the full wildcard, and wrapParagraphControls then gets
				// "*" plus the wildcard with adjustWrapper set, so the added star takes no tag.
				if (WildcardMatching.isMatch(compareText, wildcard))
				{
					try
					{
						if (isRepeatedParagraph(p, pa))
						{
							ParagraphControls contentControls = context.getTemplateParagraphControls(pa);
							wrapParagraphControls(p, contentControls, context, null, false);
							markParagraphSkipped(pa); // 标记模板段落已使用，不可再用。
							break;
						}
					}
					catch (Exception ex)
					{
						// Any failure on this paragraph is logged and ends its search.
						logger.error("段落标记：" + innerText, ex);
						break;
					}
				}
				else if (wildcard.contains("（"))
				{
					MutableString sectionTitle = new MutableString(null);
					String subWildcard = StringHelper.getPrimaryText(wildcard, sectionTitle); //  提取主段落信息
					if (subWildcard != null && WildcardMatching.isMatch(compareText, subWildcard))
					{
						try
						{
							if (isRepeatedParagraph(p, pa))
							{
								ParagraphControls contentControls = context.getTemplateParagraphControls(pa);
								wrapParagraphControls(p, contentControls, context, subWildcard, false);
								markParagraphSkipped(pa); // 标记模板段落已使用，不可再用。
								break;
							}
						}
						catch (Exception ex)
						{
							logger.error("段落标记：" + innerText, ex);
							break;
						}
					}
					else
					{
						String modifiedText = StringHelper.getPureTextQuick(compareText); // 删除末尾括号段落后再比较
						// != compares references, so the text counts as changed only when
						// getPureTextQuick returns a different String object.
						if (modifiedText != compareText && WildcardMatching.isMatch(modifiedText, wildcard))
						{
							try
							{
								if (isRepeatedParagraph(p, pa))
								{
									ParagraphControls contentControls = context.getTemplateParagraphControls(pa);
									wrapParagraphControls(p, contentControls, context, "*" + wildcard, true);
									markParagraphSkipped(pa); // 标记模板段落已使用，不可再用。
									break;
								}
							}
							catch (Exception ex)
							{
								logger.error("段落标记：" + innerText, ex);
								break;
							}
						}
					}
				}
				else if (StringHelper.getPureTextQuick(compareText) != compareText
						&& WildcardMatching.isMatch(compareText, wildcard))
				{
					try
					{
						if (isRepeatedParagraph(p, pa))
						{
							ParagraphControls contentControls = context.getTemplateParagraphControls(pa);
							wrapParagraphControls(p, contentControls, context, "*" + wildcard, true);
							markParagraphSkipped(pa); // 标记模板段落已使用，不可再用。
							break;
						}
					}
					catch (Exception ex)
					{
						logger.error("段落标记：" + innerText, ex);
						break;
					}
				}
			}
		}
	}

	/**
	 * Wraps the parts of a paragraph's text that fill the wildcard's stars, each in a control
	 * whose tag is taken from the template paragraph's tags in star order. As this code reads
	 * matchIndex, a literal wildcard character holds the text position it matched and a star holds
	 * -1; a star's text runs from just after the previous literal's position to the next literal's
	 * position.
	 */
	private void wrapParagraphControls(WdParagraph p, ParagraphControls contentControls, AxisTagContext context, String activeWildcard,
			boolean adjustWrapper)
	{
		if ((contentControls == null) || (contentControls.getTags() == null) || (contentControls.getTags().size() == 0))
		{
			return;
		}

		String wildcard = (activeWildcard == null) ? contentControls.getWildcard() : activeWildcard;
		int[] matchIndex = new int[wildcard.length()];
		String activeText = StringHelper.trimAll(p.getInnerText());
		if (WildcardMatching.isMatch(activeText, wildcard, matchIndex))
		{
			int tag = -1;
			for (int index = 0; index < matchIndex.length; index++)
			{
				// With adjustWrapper the leading star added by the caller is skipped and takes no
				// tag.
				if (wildcard.charAt(index) == '*' && !(adjustWrapper == true && index == 0))
				{
					tag++;
					if (matchIndex[index] == -1)
					{
						// More stars than tags ends the wrapping, leaving the later stars
						// unwrapped.
						if (tag >= contentControls.getTags().size())
						{
							return;
						}
						String tagName = contentControls.getTags().get(tag);
						// Example: for wildcard "共*元" on "共12元" with matchIndex [0, -1, 3], the
						// star takes tag 0, start is 0, the prefix is "共", end is 3 and the
						// caption is "12".
						int start = (index != 0) ? matchIndex[index - 1] : 0;
						if (start == -1)
							continue;

						String prefixContent = (index == 0) ? "" : activeText.substring(0, start + 1);
						int end = (index < matchIndex.length - 1) ? matchIndex[index + 1] : activeText.length();
						// When two stars are adjacent the next position is unknown, so a numeric
						// concept takes the longest decimal run from the star's start, never
						// including the text's last character, and records its end in matchIndex
						// for the following star.
						if (end == -1 && index + 1 < wildcard.length() && wildcard.charAt(index + 1) == '*')
						{
							// 后面没有文本了的情况，修改控件内容只取数值
							MapItemType info = ((MapItemType) this.mapping.getMapping(tagName));
							if (info != null && info.getXbrlConcept() != null && info.getXbrlConcept().isSimpleNumeric())
							{
								// 尝试重新取后面的小数
								int numStart = index == 0 ? 0 : start + 1;
								int numEnd = -1;
								for (int numPos = numStart; numPos + 1 < activeText.length()
										&& StringHelper.isDecimal(activeText.substring(numStart, numPos + 1)); numPos++)
								{
									numEnd = numPos;
								}
								if (numEnd >= numStart)
								{
									matchIndex[index] = numEnd; // 调整后续处理的matchindex
									p.wrapContentControl(activeText.substring(numStart, numEnd + 1),
											prefixContent, tagName, "");
									continue;
								}
							}
						}
						String caption = (index == 0) ? activeText.substring(0, end)
								: activeText.substring(start + 1, end);
						// For a leading caption, when getPureTextQuick returns a different string
						// that is a suffix of the caption, the text before that suffix becomes the
						// prefix and only the suffix is wrapped.
						if (index == 0 && StringUtils.isEmpty(prefixContent))
						{
							String modifiedText = StringHelper.getPureTextQuick(caption); // 删除末尾括号段落后再比较
							if (modifiedText != caption)
							{
								if (caption.endsWith(modifiedText))
								{
									prefixContent = caption.substring(0, caption.length() - modifiedText.length());
									caption = modifiedText;
								}
							}
						}

						p.wrapContentControl(caption, prefixContent, tagName, "");
					}
				}
			}
		}
		return;
	}

	/**
	 * Only a paragraph with blank text and no control counts as empty; tables and all other
	 * elements count as content.
	 */
	private boolean hasContent(TopVisualElement element)
	{
		if (element.isParagraph())
		{
			if (element instanceof WdParagraph)
			{
				WdParagraph p = (WdParagraph) element;
				if (p.getInnerText2().trim().length() == 0 && !p.isWithControl())
				{
					return false; // 空文本
				}
			}
		}
		return true;
	}

	/**
	 * Decides whether a document element (first) corresponds to a template element (second).
	 * Paragraphs match when both carry anchor controls sharing a mapped tag, or when a mapped
	 * control of the first is found by tag within the second; if only the template paragraph has
	 * an anchor and is not body text, equal trunk text suffices, and if it has none, equal
	 * non-empty trunk text. Tables are decided by the first cell holding a control: true exactly
	 * when the template table has a control with that tag. Null or mixed kinds give false.
	 */
	private boolean isSimilarElement(TopVisualElement element1, TopVisualElement element2)
	{
		WdParagraph p1 = null; // 对应有效文本
		WdParagraph p2 = null;
		if (element1 != null && element2 != null)
		{
			if (element1 instanceof WdParagraph && element2 instanceof WdParagraph)
			{
				p1 = (WdParagraph) element1;
				p2 = (WdParagraph) element2;
				boolean bwithItem = p2.withAnchorControl(this.mapping);
				if (p1.withAnchorControl(this.mapping) == bwithItem && bwithItem)
				{
					// 匹配标签相同, 标签是否有效（映射有效）
					WdContentControl ctrl1 = p1.findItemControl(this.mapping);
					WdContentControl ctrl2 = p2.findItemControl(this.mapping);
					if (ctrl1 != null && ctrl2 != null && StringUtils.equals(ctrl1.getTag(), ctrl2.getTag()))
					{
						if (this.mapping.getItem(ctrl1.getTag()) != null)
						{
							return true;
						}
					}

					// 有可能同段落的存在多个控件的情况,部分相同即可
					for (Object child : XdmHelper.GetTypedChildren(p1, "sdt"))
					{
						WdContentControl sdt = (WdContentControl) child;
						if (this.mapping.getItem(sdt.getTag()) == null)
						{
							continue;
						}
						if (p2.getOwnerDocument().getContentControlFromName(sdt.getTag(), p2) != null)
						{
							return true;
						}
					}

				}
				else if (!p1.withAnchorControl(this.mapping) && p2.withAnchorControl(this.mapping))
				{
					if (p2.getOutlineLevel() != WdOutlineLevel.wdOutlineLevelBodyText.level())
					{
						// 对于非大纲正文的段落，主文本相同即可认为是相同的解释段落
						if(StringUtils.equals(StringHelper.getTrunkText(p1.getHeaderText()), StringHelper.getTrunkText(p2.getHeaderText())))
						{
							return true;
						}
					}
				}

				if (!bwithItem)
				{
					// 如果段落没有有效标签映射的情况，则用主干文本比较
					String tt1 = StringHelper.getTrunkText(p2.getHeaderText());
					String tt2 = StringHelper.getTrunkText(p1.getHeaderText());

					if (StringUtils.equals(tt2, tt1) && tt1.length() > 0)
					{
						return true;
					}
				}
			}

			if (element1 instanceof WdTable && element2 instanceof WdTable)
			{
				WdTable srcTable = (WdTable) element2;
				for (Object rowItem : ((WdTable) element1).getRows())
				{
					WdRow row = (WdRow) rowItem;
					for (Object cellItem : row.getCells())
					{
						WdContentControl ctrl = ((WdCell) cellItem).getContentControl();
						if (ctrl == null)
						{
							continue; // 排除表格中的空白格
						}
						// 找到srctab中包含该Tag的内容
						IWordControl control = srcTable.getContentControlFromName(ctrl.getTag());
						if (control instanceof WdContentControl)
						{
							return true;
						}
						else
						{
							return false;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Wraps runs of untagged document elements that follow a heading into one content control
	 * whose label comes from the template. For each element it finds the document header and the
	 * matching template header pair, collects following elements within that header's range, then
	 * seeks in the template an element similar to the one before the run that is followed by a
	 * paragraph with exactly one mapped item control, and moves the run into a new control for
	 * that item.
	 */
	private void tagHeaderBlocks(AxisTagContext context)
	{
		java.util.List<TopVisualElement> topVisualElements = XdmHelper.getTopVisualElements(this.document.getDocumentElement(), null);
		java.util.List<TopVisualElement> elements2 = templateDocument.getTopVisualElements();

		// The arrays are snapshots, so indices stay stable while elements are moved into new
		// controls.
		TopVisualElement[] sourceElements = topVisualElements.toArray(new TopVisualElement[topVisualElements.size()]);
		TopVisualElement[] templateElements = elements2.toArray(new TopVisualElement[elements2.size()]);

		for (int index = 0; index < sourceElements.length; index++)
		{
			TopVisualElement element = sourceElements[index];
			// 忽略已绑定段落
			if (element.isWithControl())
			{
				continue;
			}
			// 找到对应的大纲节点
			OutlineNode headerNode = element.getHeader(this.documentOutlineList);
			// 非文档起始部分
			if (headerNode == null || index == 0)
			{
				continue;
			}

			// 寻找模板中对应的大纲节点
			Pair path = this.templateOutline.getMatchedHeader(headerNode, this.template);

			if (headerNode == null || path == null)
			{
				continue; // 找不到头在本节点中的相同大纲对应节点
			}

			// key is the template node bound to the header; value is the template header whose
			// level, range and numbering drive the collection below.
			OutlineNode bindNode = (OutlineNode) path.key;
			OutlineNode ttNode = (OutlineNode) path.value;

			// 大纲段落本身已与模板相同，不处理
			if (bindNode != null && headerNode.getActiveParagraph() == element
					&& StringUtils.equals(bindNode.getPureText(), headerNode.getPureText()))
			{
				continue;
			}

			WdParagraph operateP = element instanceof WdParagraph ? (WdParagraph) element : null;
			if (operateP != null)
			{
				// 段落，检查文本对应
				if (operateP.isDefaultHeader())
				{
					// 默认标题 如果是默认标题则直接跳过
					continue;
				}
				else
				{
					// 提取文本
					String text = operateP.getInnerText();
					if (StringUtils.isEmpty(CLRString.trim(text)))
					{
						continue; // 跳过空段落
					}
					else
					{
						if (StringHelper.isCheckboxParagraph(text))
						{
							continue; // 跳过多选框段落
						}
					}
					// A paragraph directly followed by a checkbox paragraph starts no block.
					if((index + 1) < sourceElements.length)
					{
						TopVisualElement following = sourceElements[index + 1];
						if (following.isParagraph())
						{
							// 后面是一个多选框段落，则认为不是一段
							if (((WdParagraph) following).isCheckboxParagraph())
							{
								continue;
							}
						}
					}
					
				}
			}

			// 向下收集同一大纲范围内的元素
			int targetBase0 = index;
			int startOrder = ttNode.getEffectiveLevel();
			java.util.List<TopVisualElement> tempList = new ArrayList<TopVisualElement>();
			tempList.add(element);
			String startName = null;
			int startN = -2, n = -2;
			int y = index + 1;
			// Collection stops at an element that already has a control, a default header, an
			// element without header, or a header outside the range; elements under the same
			// header, or under a node that ttNode reports as its descendant, are taken.
			while (y < sourceElements.length)
			{
				TopVisualElement next = sourceElements[y];
				if (next.isWithControl())
				{
					// Before a controlled checkbox paragraph, trailing blank paragraphs and the
					// last non-empty one are removed from the run; removal stops after that
					// non-empty paragraph or at a non-paragraph.
					if (next.isParagraph() && ((WdParagraph) next).isCheckboxParagraph())
					{
						// 删除多选框段落前已收集的标题段落
						for (int j = tempList.size() - 1; j > -1; j--)
						{
							WdParagraph pp = (tempList.get(j) instanceof WdParagraph)
									? (WdParagraph) tempList.get(j) : null;
							if (pp == null)
							{
								break;
							}
							if (!StringUtils.isEmpty(CLRString.trim(pp.getInnerText2())))
							{
								tempList.remove(j);
								break;
							}
							tempList.remove(j);
						}
					}
					break;
				}
				if (next.isParagraph() && ((WdParagraph) next).isDefaultHeader())
				{
					break;
				}
				OutlineNode devNode = next.getHeader(this.documentOutlineList);
				if (devNode == null)
				{
					break;
				}
				if (devNode == headerNode || ttNode.isAncestorOf(devNode))
				{
					tempList.add(next);
					y++;
					continue;
				}
				if (devNode.getEffectiveLevel() == startOrder)
				{
					// 同级节点，模板中无对应时按编号顺延判断
					OutlineNode devNode2 = templateOutline.getMatchedOutlineNode(devNode, this.template);
					if (devNode2 == null || !StringUtils.equals(devNode2.getPureText(), devNode.getPureText()))
					{
						// Sibling headings the template lacks extend the run while their numbering
						// continues, as parsed by StringHelper.parseInt in the number type of the
						// template header's list string. The first must parse as 1; after that
						// each may repeat or add one, so with n at 1 a node at 2 is taken and n
						// becomes 2, while one at 4 ends the run.
						if (startN == -2)
						{
							startName = StringHelper.getNumberType(ttNode.getListString());
							startN = StringHelper.parseInt(ttNode.getListString(), startName);
							n = StringHelper.parseInt(devNode.getListString(), startName);
							if (n == 1 && startN != -1)
							{
								tempList.add(next);
								y++;
								continue;
							}
						}
						else if (n > 0)
						{
							int y2 = StringHelper.parseInt(devNode.getListString(), startName);
							if (y2 == n || y2 == n + 1)
							{
								tempList.add(next); // 顺延编号
								n = y2;
								y++;
								continue;
							}
						}
					}
				}
				else if (devNode.getEffectiveLevel() >= startOrder
						&& templateOutline.getMatchedOutlineNode(devNode, this.template) == null)
				{
					// 下级节点在模板中无对应，跳过
					y++;
					// A deeper heading with no template counterpart is stepped over without being
					// collected.
					continue;
				}
				break;
			}

			// index moves to the last collected element so the loop's increment resumes after the
			// run; a run of 3 starting at 10 resumes at 13.
			index = targetBase0 + Math.max(0, tempList.size() - 1);
			if (headerNode instanceof DocumentStartNode || bindNode == null)
			{
				continue;
			}
			// When the element is the template header's own paragraph, or the bound node is
			// missing, index goes back so the collected elements get their own passes.
			if (ttNode.getActiveParagraph() == element)
			{
				index = targetBase0;
				continue;
			}
			if (bindNode.isMissing())
			{
				index = targetBase0;
			}

			// 向上找到第一个有内容的元素
			TopVisualElement previous = null;
			// The nearest earlier element with real content is what the template search compares
			// against.
			for (int k = targetBase0 - 1; k > -1; k--)
			{
				TopVisualElement before = sourceElements[k];
				if (before != null && hasContent(before))
				{
					previous = before;
					break;
				}
			}
			// The template search starts at the bound node's paragraph; a paragraph absent from
			// the template elements, or the last element, ends the work for this element.
			WdParagraph activeParagraph = bindNode.getActiveParagraph();
			if (activeParagraph == null)
			{
				continue;
			}
			int templateIndex = ArrayUtils.indexOf(templateElements, activeParagraph, 0);
			if (templateIndex == -1 || templateIndex == templateElements.length - 1)
			{
				continue;
			}

			// 在模板中查找与前一元素相同、且后面紧跟单一文本标签控件的段落
			WdParagraph labelParagraph = null;
			int labelIndex = -1;
			for (int k = templateIndex; k < templateElements.length - 1; k++)
			{
				TopVisualElement templateElement = templateElements[k];
				WdParagraph titleParagraph = null;
				if (templateElement.isParagraph() && ((WdParagraph) templateElement).isCheckboxParagraph())
				{
					// For a checkbox paragraph in the template, the nearest non-empty paragraph
					// among the two before it is also compared.
					for (int m = k - 1; m > k - 3; m--)
					{
						WdParagraph pa0 = (templateElements[m] instanceof WdParagraph)
								? (WdParagraph) templateElements[m] : null;
						if (pa0 == null)
						{
							break;
						}
						if (!StringUtils.isEmpty(CLRString.trim(pa0.getInnerText())))
						{
							titleParagraph = pa0;
							break;
						}
					}
				}
				// Precedence: skip when the template element is null, or when neither it nor the
				// checkbox title is similar to the previous element.
				if (templateElement == null || !isSimilarElement(previous, templateElement)
						&& !isSimilarElement(previous, titleParagraph))
				{
					continue;
				}
				WdParagraph nextParagraph = (templateElements[k + 1] instanceof WdParagraph)
						? (WdParagraph) templateElements[k + 1] : null;
				if (nextParagraph == null || !nextParagraph.withItemControl(this.mapping))
				{
					continue;
				}
				java.util.List childControls = XdmHelper.getChildControls(nextParagraph);
				WdContentControl parentControl = nextParagraph.getParentControl();
				if (parentControl != null)
				{
					childControls.add(parentControl);
				}
				int itemCount = 0;
				int numericCount = 0;
				int choiceCount = 0;
				for (IWordControl control : (java.util.List<IWordControl>) childControls)
				{
					IMapInfo info = this.mapping.getMapping(control.getSourceTag());
					MapItemType type = info instanceof MapItemType ? (MapItemType) info : null;
					if (type != null)
					{
						itemCount++;
						if (type.getXbrlConcept() != null && type.getXbrlConcept().isSimpleNumeric())
						{
							numericCount++;
						}
						switch (type.getControlType())
						{
						case Combobox:
						case MultipleComboBox:
						case Radio:
						case CustomCheckbox:
						case CustomMultiCheck:
							choiceCount++;
							break;
						default:
							break;
						}
					}
				}
				// Accepted only with exactly one mapped item that is neither numeric nor a choice
				// type. Example: one text item passes; one text item plus a combobox gives
				// itemCount 2 and is rejected.
				if (itemCount == 0 || itemCount == choiceCount || numericCount > 0 || itemCount > 1)
				{
					continue;
				}
				labelParagraph = nextParagraph;
				labelIndex = k;
				break;
			}

			if (labelParagraph != null && labelIndex != -1)
			{
				// 模板标签段落后的第一个非空段落若已收集，则从该段落起截断
				for (int k = labelIndex + 1; k < templateElements.length; k++)
				{
					TopVisualElement templateElement = templateElements[k];
					if (templateElement instanceof WdTable)
					{
						break;
					}
					WdParagraph p2 = ((templateElement instanceof WdParagraph) ? (WdParagraph) templateElement : null);
					if (p2 != null && !StringUtils.isEmpty(CLRString.trim(p2.getInnerText())))
					{
						String text = CLRString.trim(p2.getInnerText());
						for (int h = tempList.size() - 1; h > -1; h--)
						{
							WdParagraph p0 = (tempList.get(h) instanceof WdParagraph)
									? (WdParagraph) tempList.get(h) : null;
							if (p0 != null && text.equals(CLRString.trim(p0.getInnerText())))
							{
								for (int m = tempList.size() - 1; m >= h; m--)
								{
									tempList.remove(m);
								}
								index = targetBase0 + Math.max(0, tempList.size() - 1);
								break;
							}
						}
						break;
					}
				}
			}

			// 开始绑定
			if (labelParagraph != null && tempList.size() > 0)
			{
				java.util.List typedChildren = XdmHelper.getTypedChildren(labelParagraph, "sdt");
				WdContentControl parentControl = labelParagraph.getParentControl();
				if (parentControl != null)
				{
					typedChildren.add(parentControl);
				}
				for (Object child : typedChildren)
				{
					WdContentControl sdt = (WdContentControl) child;
					MapItemType labelInfo = this.mapping.getItem(sdt.getTag());
					// A control is created only for a tag mapped with the Default control type,
					// and only for the first such tag.
					if (labelInfo != null && labelInfo.getControlType() == ControlType.Default)
					{
						WordDocument app = this.document;
						WdContentControl parentCC = app.createContentControl(labelInfo);
						XdmElement contParent = parentCC.getContent();
						XdmElement target = (XdmElement) tempList.get(0);

						// The new control is inserted before the first collected element, then the
						// collected elements are moved into it in order and the control is
						// registered with the document.
						target.getParent().insertBefore(parentCC, target);
						contParent.appendChild(target);
						for (int k = 1; k < tempList.size(); k++)
						{
							contParent.appendChild((XdmElement) tempList.get(k));
						}
						app.addNewTagControls(parentCC);
						break;
					}
				}
				continue;
			}

			// Without a label, a multi-element run starting at a paragraph is released so its
			// later elements are examined on their own.
			if (tempList.size() > 1 && operateP != null)
			{
				index = targetBase0;
			}
		}
	}

	/**
	 * Removes grid columns in which no row has a single-span cell, by shrinking the span of the
	 * cell that covers that column in each row. Rows too short to reach the column are ignored in
	 * both the test and the shrinking.
	 */
	private void normalizeColumnSpans(WdTable table)
	{
		table.normalizeMatrix(); // 每一列都有元素，且宽度均为1
		java.util.List<WdLogicRow> rows = table.getLogicRows();
		boolean normalized = false;
		for (int i = table.getColumnCount() - 1; i > -1; i--)
		{
			boolean canRemove = true;
			for (int j = 0; j < rows.size(); j++)
			{
				WdLogicRow row = rows.get(j);
				if (i < row.getCells().size())
				{
					if (row.get(i).getGridSpanCount() == 1)
					{
						canRemove = false;
						break;
					}
				}
			}

			if (canRemove)
			{
				// 宽度减一
				normalized = true;
				for (int j = 0; j < rows.size(); j++)
				{
					WdLogicRow row = rows.get(j);
					if (i < row.getCells().size())
					{
						WdLogicCell cell = row.get(i);
						if (cell.getGridSpanCount() > 1)
						{
							WdCell deCell = cell.GetBackCell(j, i, row);
							deCell.setGridSpanCount(deCell.getGridSpanCount() - 1);
						}
					}
				}
				// Adding 1 cancels the loop's decrement, so the same column index is tested again
				// after its spans shrink.
				i += 1;
			}
		}
		// The table is reset and renormalized only when some column was removed.
		if (normalized)
		{
			table.reset();
			table.normalizeMatrix();
		}
	}

	/**
	 * Splits a statement of changes in equity that repeats its header row inside one table into
	 * two tables. Only tables whose report kind names that statement are touched, and their matrix
	 * is normalized and redundant span columns removed first.
	 */
	private void splitEquityChangeTable(DataTable dt, int todoIndex, java.util.List<DataTable> tables)
	{
		if (dt.getFinReportKind() != null && dt.getFinReportKind().contains("权益变动表"))
		{
			// 先平均列
			dt.table.normalizeMatrix();
			// 分栏的表格
			this.normalizeColumnSpans(dt.table);
		}
		else
		{
			return;
		}
		// 查找第二个表头行（项目），从该行拆分表格
		java.util.List<WdLogicRow> rows = dt.table.getLogicRows();
		// The search for the repeated header row, whose first cell reads "项目", starts at logic row
		// 16 and stops at the first hit.
		for (int index = 16; index < rows.size(); index++)
		{
			if (StringUtils.equals(rows.get(index).getCell(0).getPureText(), "项目"))
			{
				try
				{
					// The table is deep-copied next to itself; the first table keeps the rows
					// before the hit and the copy keeps the hit and every row after. Example: a
					// hit at row 20 leaves rows 0 to 19 in the first table and rows 20 onward in
					// the copy.
					XdmNode imported = dt.table.getOwnerDocument().importNode(dt.table, true);
					WdTable table2 = (imported instanceof WdTable) ? (WdTable) imported : null;
					dt.table.getParent().insertAfter(table2, dt.table);
					DataTable cutTab = new DataTable(table2);
					// The copy inherits the report kind and header node and goes right after the
					// current table in the list, so runTagging's loop visits it next.
					cutTab.setFinReportKind(dt.getFinReportKind(), this.consolidated);
					cutTab.setHeaderNode(dt.getHeaderNode());
					java.util.List<WdRow> dataRows = dt.table.getRows();
					WdRow deleteRow = null;
					for (int y = index; y < dataRows.size(); y++)
					{
						deleteRow = dataRows.get(y);
						deleteRow.getParent().removeChild(deleteRow);
					}
					dt.table.reset();
					// 下面处理表格
					java.util.List<WdRow> rows2 = table2.getRows();
					deleteRow = null;
					for (int y = 0; y < index; y++)
					{
						deleteRow = rows2.get(y);
						deleteRow.getParent().removeChild(deleteRow);
					}
					table2.reset();
					tables.add(todoIndex + 1, cutTab);
				}
				catch (DataModelException ex)
				{
					ex.printStackTrace();
				}

				break;
			}
		}
	}

	/**
	 * Reduces the candidates, first sorted by BindingTable's natural order, to at most one
	 * template table. Filters apply in turn: the continuation shortcut, template use, chapter
	 * membership, first-only, and a report-kind check.
	 */
	private void filterBindingTables(DataTable todoTable, AxisTagContext context, java.util.List<BindingTable> possible)
	{
		Collections.sort(possible);

		if (!StringUtils.isEmpty(todoTable.getFinReportKind()))
		{
			// A continuation table of the same report kind as the last bound template keeps that
			// template whenever exactly one candidate points to it, regardless of similarity.
			if (todoTable.isContinueTable() && this.currentTemplateTable != null && StringUtils.equals(todoTable.getFinReportKind(), this.currentTemplateTable.getFinReportKind()))
			{
				// 尝试匹配对应模板表格
				int matchCount = 0;
				WdTable t = this.currentTemplateTable.getTable();
				for (BindingTable match : possible)
				{
					if (match.getTable() == t)
					{
						// 记录可相同续表
						matchCount++;
					}
				}

				if (matchCount == 1)
				{
					// 无论相似度如何，直接匹配
					for (int i = possible.size() - 1; i > -1; i--)
					{
						if (possible.get(i).getTable() != t)
						{
							possible.remove(i);
						}
					}
					return;
				}
			}
		}

		// 尝试根据模板使用情况进行第一轮过滤：
		int matchedCount = possible.size();
		// Drops candidates whose template was already matched or which are already bound;
		// matchedCount is the original size, so only a list that started with one candidate can
		// keep a used template, and only above 0.8 similarity.
		for (int i = matchedCount - 1; i > -1; i--)
		{
			BindingTable matched = possible.get(i);
			TemplateTable ttTable = tableTemplateMap.get(matched.getTable());
			if (matchedCount == 1)
			{
				// 唯一候选且模板已使用时，相似度足够高则保留
				if (ttTable.isHasMatched() && matched.getSimilar() > 0.8d)
				{
					continue;
				}
			}
			if (ttTable.isHasMatched() || matched.getTodoTable() != null)
			{
				// 忽略模板已使用, 或者已匹配的情况
				possible.remove(i);
			}
		}

		// 按标题识别
		if (todoTable.getChapterTables() != null && todoTable.getChapterTables().size() > 0)
		{
			// 必然只能有一个
			BindingTable matched = null;

			// Chapter tables are tried in their own order, and the first candidate on one of them
			// whose report kind agrees, or any kind when the data table has none, becomes the only
			// candidate.
			for (TemplateTable tt : todoTable.getChapterTables())
			{
				for (BindingTable m : possible)
				{
					if (m.getTable() == tt.getTable() && (StringUtils.isEmpty(todoTable.getFinReportKind()) || StringUtils.equals(todoTable.getFinReportKind(), m.getFinReportKind())))
					{
						matched = m;
						break;
					}
				}
				if (matched != null)
				{
					break;
				}
			}

			if (matched != null)
			{
				for (int i = possible.size() - 1; i > -1; i--)
				{
					if (matched != possible.get(i))
					{
						possible.remove(i);
					}
				}
			}
		}

		// 只保留第一个
		for (int i = possible.size() - 1; i > 0; i--)
		{
			BindingTable bi = possible.get(i);
			possible.remove(i);
		}

		// The remaining candidate is dropped when exactly one side has an empty report kind; two
		// different non-empty kinds are kept. Example: an empty template kind against a non-empty
		// data kind removes it.
		if (possible.size() > 0)
		{
			BindingTable t = possible.get(0);
			if (!StringUtils.equals(todoTable.getFinReportKind(), t.getFinReportKind()))
			{
				// 忽略
				if (StringUtils.isEmpty(t.getFinReportKind()) == !StringUtils.isEmpty(todoTable.getFinReportKind()))
				{
					possible.remove(0);
				}
			}
		}
	}

	/**
	 * Collects, in template element order, every template table containing at least one content
	 * control, since tables without controls cannot be bound. Each is normalized here and
	 * registered in both templateTables and tableTemplateMap.
	 */
	private void collectTemplateTables()
	{
		this.templateTables = new java.util.ArrayList<TemplateTable>();
		this.tableTemplateMap = new java.util.HashMap<WdTable, TemplateTable>();

		for (TopVisualElement element : this.templateDocument.getTopVisualElements())
		{
			WdTable elementTable = (element instanceof WdTable) ? (WdTable) element : null;
			if (elementTable != null)
			{
				// 检查控件
				if (XdmHelper.descendantAny(elementTable, WordDocument.sdt) != null)
				{
					TemplateTable tab = new TemplateTable(elementTable);
					tab.setAxisTable(true);
					elementTable.normalizeMatrix();
					this.templateTables.add(tab);
					this.tableTemplateMap.put(elementTable, tab);
				}
			}
		}
	}

	/**
	 * 判断两个标题/标签映射字段名是否相同
	 */
	private boolean isSameAlias(String text1, String text2)
	{
		// Used by assignChapterTables to compare header texts at the same outline depth; equal
		// texts always match.
		if (StringUtils.equals(text1, text2))
		{
			return true;
		}

		if (itemAlias != null)
		{
			String pureText1 = null, pureText2 = null;
			if (text1 != null && !itemAlias.containsKey(text1))
			{
				pureText1 = text1;
			}
			if (text2 != null && !itemAlias.containsKey(text2))
			{
				pureText2 = text2;
			}
			if (pureText1 != null && StringUtils.equals(pureText1, pureText2))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Collects the template tables that share a chapter with a data table;
	 * findSimilarTemplateTables draws its candidates from this list. Three rules apply in turn,
	 * each only when the previous one added nothing: same report kind and same top-header text;
	 * same top-header text narrowed level by level along the data table's header path; and finally
	 * same report kind alone.
	 */
	private void assignChapterTables(DataTable dt, AxisTagContext context, java.util.List<TemplateTable> tables)
	{
		// Tables under a header naming non-recurring gains and losses are matched by that phrase
		// alone when any template header contains it.
		if (dt.getHeaderNode() != null && dt.getHeaderNode().getPureText().contains("非经常性损益"))
		{
			for (TemplateTable table1 : tables)
			{
				if (table1.getHeaderNode() != null)
				{
					if (table1.getHeaderNode().getPureText().contains("非经常性损益"))
					{
						dt.addTemplateTableInChapter(table1); // 单独处理
					}
				}
			}
			if (dt.getChapterTables() != null && dt.getChapterTables().size() > 0)
			{
				return;
			}
		}

		if (dt.getTopHeader() == null)
		{
			return;
		}
		String thatClause = dt.getTopHeader().getPureText();
		if (StringUtils.isEmpty(thatClause))
		{
			return;
		}
		boolean okay = false;
		if (!StringUtils.isEmpty(dt.getFinReportKind()))
		{
			for (int x = 0; x < tables.size(); x++)
			{
				TemplateTable t2 = tables.get(x);
				if (t2 == null)
				{
					continue;
				}
				if (StringUtils.equals(dt.getFinReportKind(), t2.getFinReportKind()))
				{
					if (t2.getTopHeader() == null)
					{
						continue;
					}
					if (StringUtils.equals(thatClause, t2.getTopHeader().getPureText()))
					{
						dt.addTemplateTableInChapter(t2);
						okay = true;
					}
				}
			}
		}

		// 报表类型无匹配时，按照上级大纲寻找：
		// 注意所有模板表格可能有部分表格未有报表(财务报表类型)标识，因此都应该要列入
		if (!okay)
		{
			java.util.List<TemplateTable> ttTables = new ArrayList<TemplateTable>();

			for (int m = 0; m < tables.size(); m++)
			{
				TemplateTable t2 = tables.get(m);
				if (t2 == null)
				{
					continue; // 已绑定模板表格清空
				}
				if (t2.getTopHeader() == null)
				{
					continue;
				}
				if (StringUtils.equals(thatClause, t2.getTopHeader().getPureText()))
				{
					// 匹配条件1：
					ttTables.add(t2);
					okay = true;
				}
			}

			if (okay && ttTables.size() > 0)
			{
				java.util.List<TemplateTable> candidates = new java.util.ArrayList<TemplateTable>();

				OutlineNode topHeaderD;// 报表表格的上级章节表头
				OutlineNode topHeaderT;// 模板表格的上级章节表头
				String pt;
				topHeaderD = dt.getTopHeader();
				topHeaderT = ttTables.get(0).getTopHeader(); // 一致

				// Each level looks up the data header's child in the template outline; a found
				// node keeps only the tables inChapter of it, possibly none. Without a node,
				// tables whose header at the same depth has the same text are kept, and if none
				// do, narrowing stops with the current set.
				for (int i = 1; i < dt.getHeaders().length; i++)
				{
					// 向下逐级对比

					OutlineNode headerD = dt.getHeaders()[i];
					OutlineNode headerT = topHeaderT != null ? topHeaderT.findChildNode(headerD, this.template) : null;
					// A missing data header with no template counterpart is skipped when the next
					// level is present and has a template child, advancing i one extra step.
					if (headerD.isMissing() && headerT == null)
					{
						if (i < (dt.getHeaders().length - 1))
						{
							OutlineNode next = dt.getHeaders()[i + 1];
							if (!next.isMissing())
							{
								if (topHeaderT != null && topHeaderT.findChildNode(next, this.template) != null)
								{
									headerD = next;
									headerT = topHeaderT.findChildNode(headerD, this.template);
									i++;
								}
							}
						}
					}

					pt = headerD.getPureText();
					candidates.clear();

					if (headerT != null)
					{
						for (TemplateTable temp : ttTables)
						{
							if (temp != null && temp.inChapter(headerT))
							{
								candidates.add(temp);
							}
						}
						ttTables.clear();
						ttTables.addAll(candidates);
					}
					else
					{
						// 无法确定时，同节点，同名表格(无标题同文本) -> 默认归类
						for (TemplateTable temp : ttTables)
						{
							if (temp == null || i >= temp.getHeaders().length)
							{
								continue;
							}
							String t1 = pt;
							String t2 = temp.getHeaders()[i].getPureText();
							if (isSameAlias(t1, t2))
							{
								candidates.add(temp);
							}
						}
						if (candidates.size() > 0)
						{
							ttTables.clear();
							ttTables.addAll(candidates);
						}
						else
						{
							break; // 无章节相同，直接退出循环，记录这些同名模板
						}
					}
					topHeaderD = headerD;
					topHeaderT = headerT;
				}

				for (TemplateTable temp : ttTables)
				{
					dt.addTemplateTableInChapter(temp);
				}

			}
		}

		if (!okay && !StringUtils.isEmpty(dt.getFinReportKind()))
		{
			for (int i = 0; i < tables.size(); i++)
			{
				TemplateTable t2 = tables.get(i);
				if (t2 == null)
				{
					continue;
				}
				if (StringUtils.equals(dt.getFinReportKind(), t2.getFinReportKind()))
				{
					dt.addTemplateTableInChapter(t2);
					okay = true;
				}
			}
		}
	}

	/**
	 * Returns null, which runTagging treats as removal, when the table has no similar template;
	 * the candidate list is stored on the table as a side effect.
	 */
	private DataTable requireSimilarTemplate(DataTable dt, AxisTagContext context)
	{
		// 重新筛选可能相似的数据表格
		if (dt.getTable() != null && findSimilarTemplateTables(dt, context).size() == 0)
		{
			return null; // 无法找到合适的存在标签的模板
		}

		return dt;
	}

	/**
	 * Candidates are the chapter tables, or all template tables when the data table has neither
	 * chapter tables nor headers. A template passes when row similarity exceeds 0.5, or column
	 * similarity exceeds 0.9 with row similarity above 0.3.
	 */
	private java.util.List<BindingTable> findSimilarTemplateTables(DataTable dt, AxisTagContext context)
	{
		WdTable table = dt.getTable();

		java.util.List<BindingTable> nonestLastTables = new ArrayList<BindingTable>();
		java.util.List<TemplateTable> used = dt.getChapterTables();
		if ((used == null || used.size() == 0) && dt.getHeaders().length == 0)
		{
			used = this.templateTables;
		}

		for (TemplateTable ttTable : used)
		{
			BindingTable match = ttTable.similar(dt.getTable()); // 标准比较
			match.setColumnSimilar(match.similarColumns(dt.getTable(), this.mapping));

			if (match.rowSimilar > 0.5d || (match.getColumnSimilar() > 0.9d && match.rowSimilar > 0.3d))
			{
				nonestLastTables.add(match);
			}
		}

		if (this.document != null && table != null)
		{
			// 标题标识相同
			java.util.List<TopVisualElement> elements = this.document.getTopVisualElements();
			java.util.List<String> titles = table.getTitles(elements);
			java.util.List<BindingTable> backUps = new ArrayList<BindingTable>();
			// Each title above the data table narrows the candidates to those whose template
			// tables show the same title, but only when that keeps some and drops some; a title
			// that no candidate shares is ignored.
			for (String title : titles)
			{
				backUps.clear();
				for (int i = 0; i < nonestLastTables.size(); i++)
				{
					BindingTable temp = nonestLastTables.get(i);
					java.util.List<String> t = temp.getTable().getTitles(this.templateDocument.getTopVisualElements());
					if(t.contains(title))
					{
						backUps.add(temp);
					}
				}
				
				if(backUps.size() == 0)
				{
					continue;
				}
				
				if(backUps.size() < nonestLastTables.size())
				{
					// 存在重复标题的可能，调整可能列表
					nonestLastTables.clear();
					nonestLastTables.addAll(backUps);
				}
			}
		}

		dt.setSimilarTemplateTables(nonestLastTables);
		return nonestLastTables;
	}

	/**
	 * 生成Context和Period
	 */
	private void setupContextsAndPeriods(AxisTagContext context)
	{
		// Prepares the instance's contexts and periods before tables are tagged. An instance with
		// no DTS gets one whose schema file is taken from the taxonomy set.
		XmtInstance inst = template.getInstance();
		java.util.List<XmtDts> dtss = inst.getAllDts();
		if (dtss.size() == 0)
		{
			XmtDts dts = new XmtDts(inst);
			dtss.add(dts);
			XmtFile schema = new XmtFile(dts);
			schema.localFile = HttpUtility.toLocalPath(taxonomySet.getEntryFile());
			IXbrlDocument doc = taxonomySet.getDocument(taxonomySet.getEntryFile());
			// When the entry document is missing or is itself a schema, the first schema among the
			// taxonomy set's documents is used; with no schema found, the DTS gets no file.
			if (doc == null || (doc instanceof XbrlSchema))
			{
				// 寻找TaxonomySet中的一个合法的入口
				for (IXbrlDocument tempDoc : taxonomySet.getDocuments())
				{
					if (tempDoc instanceof XbrlSchema)
					{
						doc = tempDoc;
						break;
					}
				}
			}
			if (doc instanceof XbrlSchema)
			{
				XbrlSchema origionSchema = (XbrlSchema) doc;
				schema.localFile = HttpUtility.toLocalPath(doc.getBaseURI());
				schema.namespaceURI = origionSchema.getTargetNamespace();
				schema.prefix = origionSchema.getPrefixOfNamespace(schema.namespaceURI);
				dts.getFiles().add(schema);
			}

		}
		XmtContexts xcs = this.template.getInstance().getContexts();
		// Each report setting overrides the contexts only when it is non-empty.
		if (!StringUtils.isEmpty(this.reportSetting.getDefaultScheme()))
		{
			xcs.scheme = (this.reportSetting.getDefaultScheme());
		}
		if (!StringUtils.isEmpty(this.reportSetting.getDefaultIdentifier()))
		{
			xcs.company = (this.reportSetting.getDefaultIdentifier());
		}
		if (!StringUtils.isEmpty(this.reportSetting.getReportStartDate()))
		{
			xcs.reportStartDate = (this.reportSetting.getReportStartDate());
		}
		if (!StringUtils.isEmpty(this.reportSetting.getReportEndDate()))
		{
			xcs.reportEndDate = (this.reportSetting.getReportEndDate());
		}

		// The two config dates are added only if the template lacks them, computed by MinusP1Y1231
		// and MinusP1Y0101.
		if (xcs.getConfigDate("上年末") == null)
		{
			XmtPeriodDate pdate = new XmtPeriodDate(xcs);
			pdate.name = "上年末";
			pdate.calcMethod = XPathDateSpan.MinusP1Y1231;
			xcs.addPeriodDate(pdate);
		}
		if (xcs.getConfigDate("上年初") == null)
		{
			XmtPeriodDate pdate = new XmtPeriodDate(xcs);
			pdate.name = "上年初";
			pdate.calcMethod = XPathDateSpan.MinusP1Y0101;
			xcs.addPeriodDate(pdate);
		}

		XmtPeriod pStart = null;// 上期期末
		XmtPeriod pPrevious = null;// 上期
		XmtPeriod pPreviousStart = null;// 上年初

		java.util.List<XmtPeriod> periods = xcs.getPeriods();
		// Existing periods are recognized by name in three groups; if several names of one group
		// occur, the last in list order wins.
		for (XmtPeriod period : periods)
		{
			if ("上年期末数".equals(period.name) || "年初数".equals(period.name))
			{
				pStart = period;
			}
			else if ("上期数".equals(period.name) || "上年数".equals(period.name))
			{
				pPrevious = period;
			}
			else if ("上年年初数".equals(period.name) || "上期期初数".equals(period.name))
			{
				pPreviousStart = period;
			}
		}

		// Missing periods are built from the two config dates: two instants, one on each date, and
		// a duration from the first date to the second.
		if (pStart == null)
		{
			pStart = new XmtPeriod(xcs);
			pStart.instant = "上年末";
			pStart.name = "上年期末数";
			xcs.addPeriod(pStart);
		}
		if (pPreviousStart == null)
		{
			pPreviousStart = new XmtPeriod(xcs);
			pPreviousStart.instant = "上年初";
			pPreviousStart.name = "上年年初数";
			xcs.addPeriod(pPreviousStart);
		}
		if (pPrevious == null)
		{
			pPrevious = new XmtPeriod(xcs);
			pPrevious.startDate = "上年初";
			pPrevious.endDate = "上年末";
			pPrevious.name = "上年数";
			xcs.addPeriod(pPrevious);
		}

		context.setPeriodStart(pStart.name);
		context.setPeriodPrevious(pPrevious.name);
		context.setPeriodPreviousStart(pPreviousStart.name);
	}

	/**
	 * Sets a table's header outline node and report kind. flag true marks a template table; only
	 * data tables, with flag false, may set the shared consolidated flag.
	 */
	private void assignHeaderNode(BaseTable dt, java.util.List<OutlineNode> headers, boolean flag)
	{
		int order = dt.getTable().getDocumentOrder();
		WdTable table = dt.getTable();
		// A template table outside the template's main document is placed through the merged
		// element list instead of document order: its header is the node whose paragraph is the
		// nearest outline-level paragraph above the table that belongs to a node.
		if (flag && table.getOwnerDocument() != this.templateDocument.getActiveDocument())
		{
			// 表格不在模板主文档中时，按模板元素向上查找大纲段落
			OutlineNode node = null;
			int ti = this.templateDocument.getTopVisualElements().indexOf(table);
			if (ti != -1)
			{
				for (int k = ti - 1; k > -1; k--)
				{
					TopVisualElement bottomObject = this.templateDocument.getTopVisualElements().get(k);
					WdParagraph wdParagraph = ((bottomObject instanceof WdParagraph) ? (WdParagraph) bottomObject
							: null);
					if (wdParagraph != null)
					{
						if (wdParagraph.getOutlineLevel(null) != -1)
						{
							for (OutlineNode header : headers)
							{
								if (header.getActiveParagraph() == wdParagraph)
								{
									node = header;
									break;
								}
							}
						}
						if (node != null)
						{
							break;
						}
					}
				}
			}
			if (node != null)
			{
				applyHeaderFinReportKind(dt, node, flag);
			}
			return;
		}

		// -1 means the table has no document order, and the table gets no header.
		if (order == -1)
		{
			return; // 未初始化之前找不到对应的Order
		}
		OutlineNode lastNode = null;
		for (OutlineNode cap : headers)
		{
			// The header is the last node before the first node that lies after the table or is an
			// end node. Example: nodes at orders 10, 25 and 40 with the table at 30 give the node
			// at 25.
			if (cap.getOrder() > order || cap.isEnd())
			{
				dt.setHeaderNode(lastNode);
				// 细化表头-->往下搜索，在同样的容器中往下搜索
				if (lastNode != null)
				{
					String title = lastNode.getPureText();
					// A header naming one of the four statements sets the report kind; one naming
					// financial statements, or whose parent does, scans the text below the header
					// for the kind.
					if (title.contains("资产负债表") || title.contains("利润表") || title.contains("现金流量表")
							|| title.contains("权益变动表"))
					{
						dt.setFinReportKind(title, this.consolidated);
						if (flag == false)
						{
							this.consolidated = this.consolidated || dt.isConsolidated();
						}
					}

					if (title.contains("财务报表")
							|| (lastNode.getParentNode() != null && lastNode.getParentNode().getPureText().contains("财务报表")))
					{
						// 该段落为非合并财务报表或合并财务报表的一部分，检查之后的FINREPORTKIND
						scanFinReportKind(dt, (XdmNode) lastNode.getTag(), flag);
					}
					return;
				}
			}
			lastNode = cap;

		}
	}

	/**
	 * Same keyword rules as assignHeaderNode, applied to a header found by element position rather
	 * than by order.
	 */
	private void applyHeaderFinReportKind(BaseTable dt, OutlineNode node, boolean flag)
	{
		dt.setHeaderNode(node);
		// 细化表头-->往下搜索，在同样的容器中往下搜索
		String title = node != null ? node.getPureText() : "";
		if (title.contains("资产负债表") || title.contains("利润表") || title.contains("现金流量表") || title.contains("权益变动表"))
		{
			dt.setFinReportKind(title, this.consolidated);
			if (flag == false)
			{
				this.consolidated = this.consolidated || dt.isConsolidated();
			}
		}

		if (node != null && (title.contains("财务报表") || title.contains("调整首次执行当年年初财务报表")
				|| (node != null && node.getParentNode() != null && node.getParentNode().getPureText().contains("财务报表"))))
		{
			// 该段落为非合并财务报表或合并财务报表的一部分，检查之后的FINREPORTKIND

			scanFinReportKind(dt, (XdmNode) node.getTag(), flag);
		}
	}

	/**
	 * Looks for statement titles in the text between a header and its table; each hit overwrites
	 * the kind, so the last title before the table wins.
	 */
	private void scanFinReportKind(BaseTable dt, XdmNode node, boolean flag)
	{
		WdTable table = dt.getTable();

		int count = 0;
		int order = dt.getTable().getDocumentOrder();
		WordDocument activeDocument = dt.getTable().getOwnerDocument();
		java.util.List<TopVisualElement> eles = activeDocument.getTopVisualElements();
		if (node instanceof TopVisualElement)
		{
			// Positions come from the merged template list when the table lives in the template's
			// main document, otherwise from the table's own document; the header is included and
			// the table excluded.
			if (this.templateDocument.getActiveDocument() == activeDocument)
			{
				eles = this.templateDocument.getTopVisualElements();
			}

			int p1 = eles.indexOf((TopVisualElement) node);
			int p2 = eles.indexOf(dt.getTable());
			if (p1 != -1 && p2 != -1 && p1 <= p2)
			{
				for (int k = p1; k < p2; k++)
				{
					String text = eles.get(k).getInnerText2();
					if (!StringUtils.isEmpty(text))
					{
						String title = text.trim();

						if (title.contains("资产负债表") || title.contains("利润表") || title.contains("现金流量表")
								|| title.contains("权益变动表"))
						{
							dt.setFinReportKind(title, this.consolidated);
							if (flag == false)
							{
								this.consolidated = this.consolidated || dt.isConsolidated();
							}
						}
					}
				}
				return;
			}
		}

		// For a header that is not a top-level element, its following siblings are walked instead,
		// skipping tables and content controls, until the table, the end, or a node not earlier
		// than the table.
		XdmNode sp = node;
		while (sp != null && sp != table && sp.getDocumentOrder() < order && count <= 100)
		{
			// 表格与内容控件略过
			if (!(sp instanceof WdTable) && !(sp instanceof WdContentControl))
			{
				String innerText = sp.getInnerText();

				if (innerText == null)
				{
					System.err.println("DOM.innerText == NULL " + sp.getClass());
				}
				else
				{
					String title = innerText.trim();

					if (title.contains("资产负债表") || title.contains("利润表") || title.contains("现金流量表") || title.contains("权益变动表"))
					{
						dt.setFinReportKind(title, this.consolidated);
						if (flag == false)
						{
							this.consolidated = this.consolidated || dt.isConsolidated();
						}
					}
				}
			}
			// 处理下一个Sibling
			sp = sp.getNextSibling();
		}
	}

	/**
	 * Returns up to four elements before a paragraph, nearest first: non-empty body paragraphs,
	 * ending after the fourth or at a bounding element, which is included: a table, or a checkbox,
	 * anchored or outline-level paragraph. Empty paragraphs are skipped. Returns null when the
	 * paragraph is not in the list or nothing is collected, and only non-null results are cached.
	 */
	private TopVisualElement[] getPrecedingElements(WdParagraph p, WordDocument app)
	{
		java.util.List<TopVisualElement> elements = app.getTopVisualElements();
		int index = elements.indexOf(p);
		if (index == -1)
		{
			return null;
		}

		java.util.List<TopVisualElement> list = null;
		// The cache is consulted after the index check, so a paragraph no longer in the list
		// returns null even if it was cached.
		if (this.elementCache != null)
		{
			// 使用缓存
			if (this.elementCache.containsKey(p))
			{
				return this.elementCache.get(p);
			}
		}

		list = new ArrayList<TopVisualElement>();

		for (int i = index - 1; i > -1; i--)
		{
			TopVisualElement element = elements.get(i);
			if (element.isParagraph())
			{
				WdParagraph p0 = (WdParagraph) element;

				if (p0.isCheckboxParagraph() || p0.withAnchorControl(this.mapping) || p0.getOutlineLevel() != WdOutlineLevel
						.wdOutlineLevelBodyText.level())
				{ // 遇到标签或大纲段落即停止
					list.add(element);
					break;
				}

				if (!StringUtils.isEmpty(p0.getInnerText2()))
				{
					list.add(element);
					if (list.size() > 3)
					{
						break; // 超过三个段落时停止
					}
				}
			}
			else if (element instanceof WdTable)
			{
				list.add(element);
				break;
			}
		}

		if (list.size() == 0)
		{
			return null;
		}

		if (elementCache == null)
		{
			elementCache = new HashMap<WdParagraph, TopVisualElement[]>();
		}
		TopVisualElement[] result = list.toArray(new TopVisualElement[list.size()]);
		this.elementCache.put(p, result);
		return result;
	}

	private void markParagraphSkipped(WdParagraph srcParagraph)
	{
		if (this.skippedParagraphs == null)
		{
			this.skippedParagraphs = new java.util.HashSet<WdParagraph>();
		}
		this.skippedParagraphs.add(srcParagraph);
	}

	/**
	 * Decides whether template paragraph t may be used for document paragraph p. Only t's first
	 * control is checked: a section that repeats as a section or has a RepeatableBookmark key code
	 * lets t be reused, otherwise a t already consumed is refused.
	 */
	private boolean isRepeatedParagraph(WdParagraph p, WdParagraph t)
	{
		// 判断能否重复利用模板段落t(如果是重复段落）
		// 模板段落控件所在区段是否可重复
		boolean canUnhandle = false;
		for (Object control : XdmHelper.GetTypedChildren(t, "sdt"))
		{
			WdContentControl pcc = (WdContentControl) control;
			if (pcc == null)
			{
				continue;
			}
			MapInfo info = (MapInfo) this.mapping.getMapping(pcc.getTag());
			MapSection sec = (info != null) ? info.getTrueSection() : null;

			if (sec != null)
			{
				if (sec.getRepeatable() == RepeatType.Section || !StringUtils.isEmpty(sec.getKeyCode(KeyActionType.RepeatableBookmark)))
				{
					canUnhandle = true;
				}
			}
			break; // 只检查第一个(应该只有一个）
		}

		if (!canUnhandle && this.skippedParagraphs != null)
		{
			if (this.skippedParagraphs.contains(t))
			{
				return false; // 已处理
			}
		}

		// 检查P，T 前三个段落内容是否分别对应
		TopVisualElement[] e1 = this.getPrecedingElements(t, t.getOwnerDocument());
		if (e1 == null || e1.length == 0)
		{
			return true; // 没有约束，判断为重复段落
		}

		TopVisualElement[] e2 = this.getPrecedingElements(p, p.getOwnerDocument());
		if (e1 == null || e1.length == 0)
		{
			return true; // 没有约束，判断为重复段落
		}

		// Past the reuse check, only aligned preceding tables can refuse: at the first position
		// where both preceding elements are not paragraphs, the answer is whether those two tables
		// are similar; every other path returns true.
		int matched = 0;
		int faild = 0;
		for (int j = 0; j < e1.length; j++)
		{
			TopVisualElement item1 = e1[j];
			if (e2 == null || j >= e2.length)
			{
				break;
			}
			TopVisualElement item2 = e2[j];
			if (item1.isParagraph() && item2.isParagraph())
			{
				String text1 = item1.getInnerText2();
				String text2 = item2.getInnerText2();
				if (StringUtils.equals(StringHelper.trimAll(text1), StringHelper.trimAll(text2)))
				{
					matched++;
				}
				else
				{
					faild++;
				}
			}
			else if (!item1.isParagraph() && !item2.isParagraph())
			{
				// 前面都是表格时，表格相似才认为是重复段落
				WdTable t1 = item1 instanceof WdTable ? (WdTable) item1 : null;
				WdTable t2 = item2 instanceof WdTable ? (WdTable) item2 : null;
				if (t1 != null && t2 != null && t1.isSimilar(t2))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}

		if (canUnhandle)
		{
			return true;
		}
		return true;
	}

	/**
	 * Tags one bound data table; a table whose binding was cleared by pruning is skipped. Unit
	 * wrapping runs after axis tagging, and its failures are logged without undoing the tagging
	 * already done.
	 */
	private void tagTableBinding(DataTable dt, AxisTagContext context)
	{
		if (!(dt.getTable() instanceof WdTable))
		{
			return;
		}
		if (dt.getBindingTable() == null)
		{
			return;
		}
		doAxisTagging(dt, context, dt.getBindingTable());
		try
		{
			// 单位标记
			wrapUnitControls(dt.getTable(), dt.getBindingTable().getTable(), context);
		}
		catch (Exception ex)
		{
			logger.error("tagging table scale", ex);
			System.out.println("tagging table scale: " + ex.getMessage());
		}
	}

	/**
	 * Each table gets a fresh AxisTableTagging between the document and the template's active
	 * document, carrying the template's alias table; a null context is replaced by a new one.
	 */
	private void doAxisTagging(DataTable dt, AxisTagContext context, BindingTable bindingTable)
	{
		if (context == null)
		{
			context = new AxisTagContext(this);
		}

		AxisTableTagging tagging = new AxisTableTagging(document, this.templateDocument.getActiveDocument());

		tagging.getNameBuffer().setAlias(getAlias());
		tagging.doTagging(dt, bindingTable, context);
	}

	/**
	 * Reads the alias table from the template on every call.
	 */
	private Map<String, String> getAlias()
	{
		return this.template.getAlias(this.serverContext);
	}

	/**
	 * A null server is ignored so an existing context is kept; any other value replaces it.
	 */
	void setServerContext(ServerContext server)
	{
		if (server != null)
		{
			if (this.serverContext == null || this.serverContext != server)
			{
				this.serverContext = server;
			}
		}
	}
}
