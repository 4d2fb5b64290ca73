package org.dalvibex.word.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineRootNode;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.SettingsDocument;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.chart.ChartDocument;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.XPathDateSpan;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ConvertType;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.TaggingType;
import org.dalvibex.word.template.mapping.UsageType;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.MutableString;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;

public class WordBuilder implements IBuilder {
	private static final Logger logger = LoggerFactory.getLogger(WordBuilder.class);

	private ServerContext serverContext;
	private XbrlInstance instance;
	private XbrlInstance dataInstance;
	private ContextBuilder contextBuilder;
	private String label;
	private XbrlUrlResolver urlResolver;
	private boolean disabled;
	private WordReportBuilder reportBuilder;
	private boolean fillMissing;
	private Map<BlankParagraphType, Map<WdParagraph, Integer>> blankParagraphCounts;
	private ConfigConnection configConnection;
	
	private TaxonomySet taxonomySet;
	private Collection<String> names;
	private Map<String, ConfigConnection> configInfo;
	private WordReport wordReport;
	private String defaultIdentifier;
	private String defaultScheme;
	private String outputName;
	private String fourthKeyText;
	private WordDocument wordDocument;
	private XmtTemplate template2;
	private boolean buildNew = false;
	private boolean buildingSummary = false;
	private WordDocument wordDocument2;
	private DocumentFile documentFile;
	private DocumentMapping documentMapping2;
	private OutputStream outputStream;
	private boolean autoSave = true;
	private XbrlBuildListener buildListener;
	/**
	 * Static, so this flag is shared by every builder in the process.
	 */
	private static boolean deleteEmptyParagraphs = true;
	private AttachedFileList attachedFiles;
	private ScenarioContext scenarioContext;
	private BuildOptions buildOptions;
	private Map<String, MapItemType> conceptTypes;
	private boolean deleteAllCharts;
	private final List<String> namedControls = new ArrayList<String>();

	/**
	 * 由两个字符串组成的键
	 */
	static class StringPair {
		private String first;
		private String second;

		public StringPair(String first, String second) {
			this.first = first;
			this.second = second;
		}

		public String getFirst() {
			return first;
		}

		public String getSecond() {
			return second;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof StringPair)) {
				return false;
			}
			StringPair other = (StringPair) o;
			if (getFirst().equals(other.getFirst()) && getSecond().equals(other.getSecond())) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// For example, ("a", "b") hashes to 97 * 13 + 98 = 1359.
			return first.hashCode() * 13 + second.hashCode();
		}
	}

	public XbrlBuildListener getListener() {
		return this.buildListener;
	}

	public void setListener(XbrlBuildListener value) {
		this.buildListener = value;
	}

	/**
	 * 检查是否存在带有趋势分析图的映射概念
	 * 
	 * @return
	 */
	private boolean hasChartMapping() {
		Iterator<IMapInfo> iter = getMapping().getAllMapping().values().iterator();
		while (iter.hasNext()) {
			IMapInfo mapInfo = iter.next();
			// Only MapItemType entries can carry charts, and one with any chart info is enough.
			if (mapInfo instanceof MapItemType && ((MapItemType) mapInfo).getChartInfos().length > 0) {
				return true;
			}
		}
		return false;
	}

	/** 初始化报表填充工具 */
	private void initReportBuilder() {
		boolean existsIdata = false;
		File idata = null;
		if (this.documentFile != null) {
			if (documentFile.getDocument() != null) {
				String fullPath = HttpUtility.toLocalPath(documentFile.getDocument().getBaseURI());
				// The optional data file must sit as idata.xml in the same folder as the Word
				// document. It is passed only when it exists.
				idata = new File(new File(fullPath).getParentFile(), "idata.xml");
				if (idata.exists()) {
					existsIdata = true;
				} else {
					idata = null;
				}
			}
		}

		// 检测是否存在有数据的映射,若存在，则启用填充工具
		if (existsIdata || this.template2.getDataSource().hasDataSet() || hasChartMapping()) {
			try {
				this.reportBuilder = new WordReportBuilder(this);
				this.reportBuilder.template = this.template2;
				this.reportBuilder.mapping = this.documentMapping2;
				this.reportBuilder.wordDocument = this.wordDocument2;
				this.reportBuilder.xbrlInstance = this.instance;
				this.reportBuilder.dataFile = idata;
				// reportBuilder is assigned before initialize, so a failed initialize still leaves
				// it set and build closes it. fillMissing stays false in that case, so no summary
				// filling is attempted.
				this.reportBuilder.initialize();
				this.fillMissing = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Deprecated
	public final void Build(DocumentFile xbrl, DocumentFile document) {
		build(xbrl, document);
	}

	/**
	 * 用XBRL文件生成Word文档
	 * 
	 * @param xbrl 实例文件
	 * @param document Word模板
	 */
	public final void build(DocumentFile xbrl, DocumentFile document) {
		try {
			this.loadOutputOptions();
			try {
				ScenarioContext sc1 = null;
				if (this.wordReport != null) {
					sc1 = this.wordReport.getReportSetting().getScenarioContext();
				}
	
				if (sc1 != null) {
					if (this.scenarioContext != null) {
						if (this.scenarioContext.getScenarioItems() != null) {
							// The caller's scenario items are merged into the report setting's
							// context, and that context then replaces this builder's own.
							for (ScenarioItem item : this.scenarioContext.getScenarioItems()) {
								sc1.addScenario(item);
							}
						}
	
						this.scenarioContext = sc1;
					} else {
						this.scenarioContext = sc1;
					}
				}
			} catch (Throwable e) {
				// A scenario merge failure is only printed and the build still proceeds.
				e.printStackTrace();
			}
			processDocument(xbrl, document);
		
		} finally {
			// The fill helper is closed even when processDocument throws.
			if (this.reportBuilder != null) {
				this.reportBuilder.close();
			}
		}
	}
	
	/**
	 * 用XBRL文件生成Word文档
	 * @param xbrl
	 * @param document
	 */
	private final void processDocument(DocumentFile xbrl, DocumentFile document) {
		this.documentFile = document;
		// With no document or no mapping, nothing is filled, saved or reported to the listener.
		if (document.getDocument() == null) {
			return;
		}

		WordDocument word = document.getDocument();
		declareOoxmlNamespaces(word);
		DocumentMapping mapping = document.getMapping();
		if (mapping == null) {
			return;
		}

		this.documentMapping2 = mapping;
		this.wordDocument2 = word;
		markEmptyRuns();

		// 缓存模板对象
		this.template2 = this.wordDocument2.getTemplate();
		this.template2.setIsReport(true);

		// 若有需要，则完善映射文件中的轴的相关信息 
		if (this.serverContext != null && mapping.getTaggingType() == TaggingType.Axis) {
			TemplateHelper tHelper = new TemplateHelper(this.serverContext, word);
			tHelper.completeMapping(word.getMapping(), word.getTemplate());
		}

		// 若存在报表设置
		if (this.wordReport != null && wordReport.getReportSetting()!=null) {
			ReportSetting rs = wordReport.getReportSetting();

			// 若日期类参数未指定具体日期(或计算公式等)时，尝试读取其参数值， 
			for (XmtPeriodDate pd : template2.getInstance().getContexts().getPeriodDates()) {
				// Only period dates with no reference date, no calculation method and no XPath
				// take their value from report parameters.
				if (StringUtils.isEmpty(pd.refDate) && pd.calcMethod == XPathDateSpan.Default
						&& StringUtils.isEmpty(pd.calcXPath)) {
					String dateValue = wordReport.getReportSetting().getParameterAsString(pd.name);
					if (!StringUtils.isEmpty(dateValue)) {
						dateValue = DataFixer.fixDateValue(dateValue);
						// Only a 10-character fixed value is applied. Any other length leaves the
						// period date untouched.
						if (dateValue.length() == 10) {
							pd.setValue(dateValue);
						}
					}
				}
			}

			// 若填写了报告截止日期
			if (!StringUtils.isEmpty(rs.getReportEndDate())) {
				this.outputName = rs.getReportEndDate();
				this.fourthKeyText = rs.getReportStartDate();
				this.template2.getInstance().getContexts().reportEndDate = this.outputName;
				this.template2.getInstance().getContexts().reportStartDate = this.fourthKeyText;
			}

			// 若有需要，则改写默认主体标识
			if (!StringUtils.isEmpty(rs.getDefaultIdentifier())) {
				this.defaultIdentifier = rs.getDefaultIdentifier();
				this.template2.getInstance().getContexts().company = this.defaultIdentifier;
			}

			// 若有需要，则改写默认主体方案
			if (!StringUtils.isEmpty(rs.getDefaultScheme())) {
				this.defaultScheme = rs.getDefaultScheme();
				this.template2.getInstance().getContexts().scheme = this.defaultScheme;
			}
		}

		// 重算时点信息
		this.template2.calculateDates();

		// 动态构造模板内容
		buildContexts(mapping);
		createStdUnits();
		if (this.buildListener != null) {
			try {
				this.buildListener.beforeBuild(this);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}

		// 填充报告期
		fillPeriodControls(mapping, word);

		Map buckets = new HashMap();
		Map<MapSection, IWordControl> sectionInfos = new HashMap<MapSection, IWordControl>();
		if (this.attachedFiles != null) {
			this.attachedFiles.doReplace(this.wordDocument2, mapping);
		}

		List<IMapInfo> allFailedMapItems = null;
		List<IMapInfo> processMapItems = this.filterScenarioMapItems(mapping.getMapItems());
		this.initReportBuilder();
		try {
			this.applyHeaderFooterMappings();
		} catch (Exception err) {
			logger.error("ProcessItemsInHeaderFooter", err);
		}
		
		if (processMapItems != null && processMapItems.size() > 0) {
			int itemSize = processMapItems.size();
			for (int index = 0; index < itemSize; index++) {
				IMapInfo mapInfo = processMapItems.get(index);
				String controlName = mapInfo.getName();
				IWordControl ctrl = null;
				try {
					IContentControl cc = word.getContentControl(controlName, "");
					ctrl = cc instanceof IWordControl ? (IWordControl) cc : null;
					if (this.buildingSummary) {
						if (this.isUnresolvedSection(mapInfo, mapping, ctrl)) {
							// ctrl cannot be null here, because isUnresolvedSection returns false
							// for a null control.
							ctrl.getParent().removeChild(ctrl.getDom());
							ctrl = null;
						}
					} else if (this.buildNew == false && ctrl == null) {
						// A missing control is looked up as an option section only in normal
						// builds, never when building new or summary documents.
						ctrl = replaceOptionSection(mapInfo, mapping, word);
					}
					if (ctrl != null) {
						// Controls get an empty instance path when no XBRL instance is set.
						ctrl.setInstancePath(this.instance != null ? this.instance.getDocumentURI() : "");
					}

				} catch (RuntimeException err) {
					logger.error(controlName, err);
					if (allFailedMapItems == null) {
						allFailedMapItems = new ArrayList<IMapInfo>();
					}
					allFailedMapItems.add(mapInfo);
				}
			
				if (ctrl != null) {
					switch (mapInfo.getMapType()) {
						case Item:
						case ItemCV:
						case TextBox:
							MapItemType mapItem = mapInfo instanceof MapItemType ? (MapItemType) mapInfo : null;
							if (mapItem != null) {
								Fact fact = resolveFact(ctrl, mapItem, mapping, this.instance);
								// 填充摘要段落
								if (this.fillMissing && fact == null) {
									// 填充趋势分析图
									if (mapItem.getChartInfos() != null && mapItem.getChartInfos().length > 0) {
										this.reportBuilder.buildChart(ctrl, mapItem);
									}

									// 读取主操作模式
									if (mapItem.getKeyAction() == KeyActionType.SetValue3) {
										this.reportBuilder.fillControl(ctrl, mapItem, mapItem, 0);
										// This break leaves the whole switch, not just the if, so
										// processChartInfos is skipped for an item filled through
										// its main SetValue3 action.
										break;
									} else {
										for (DefaultKeyAction action : mapItem.getOtherActions()) {
											// 读取其他的操作模式
											if (action.getKeyAction() == KeyActionType.SetValue3) {
												this.reportBuilder.fillControl(ctrl, mapItem, action, 0);
												// This break only ends the loop over other actions,
												// so processChartInfos still runs after an alternate
												// SetValue3 fill.
												break;
											}
										}
									}
								}

								processChartInfos(ctrl, mapItem, mapping);
							}
							break;
						case Tuple:
							MapTuple mapTuple = mapInfo instanceof MapTuple ? (MapTuple) mapInfo : null;
							if (mapTuple != null) {
								try {
									int count = buildTuple(ctrl, mapTuple, mapping, this.instance);
									// 若无数据，则尝试从摘要报表中填充
									if (this.fillMissing && count == 0) {
										this.reportBuilder.fillTuple(ctrl, mapTuple);
									}
								} catch (DataModelException e) {
									e.printStackTrace();
								}
							}
							break;
						case ForEach:
							ForEach mr = mapInfo instanceof ForEach ? (ForEach) mapInfo : null;
							if (mr != null) {
								buildForEach(ctrl, mr, mapping, this.instance);
							}
							break;
						case Section:
							MapSection section = mapInfo instanceof MapSection ? (MapSection) mapInfo : null;
							if (section == null) {
								// continue (not break) goes to the next map item and also skips
								// removeEmptyCells for this entry.
								continue;
							} else if (section.isAnnotation() || section.getUsage() == UsageType.SmartTag) {
								if (ctrl.getParent() != null) {
									ctrl.getParent().removeChild(ctrl.getDom());
								}
								// Annotation and SmartTag sections are dropped from the output,
								// and removeEmptyCells is skipped for them.
								continue;
							} else {
								if (mapSummarySection(document, ctrl, section, buckets)) {
									sectionInfos.put(section, ctrl);
								} else {
									fillSection(ctrl, section, mapping, this.instance);
									if (this.buildNew == false) {
									    // NoConvert removes the placeholder once the control is
									    // fully filled, and ConvertDefinedText replaces it with
									    // the section's defined text.
									    if (section.getConvertSummaryRule() == ConvertType.NoConvert) {
											// 当未改写内容时，若已填写内容，则移除原占位符
											XdmElement domElement = ctrl.getDom();
											if (this.isFullyFilled(domElement)) {
												word.removeContentInDocument(ctrl);
											}
										} else if (section.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
											// 当未改写内容时，若已填写内容，则替换原占位符
											XdmElement domElement = ctrl.getDom();
											if (this.isFullyFilled(domElement)) {
												word.replaceContentInDocument(ctrl, section);
											}
										}
									}
								}
								break;
							}
						case ChildTable:	
							// This case reads from dataInstance, while every other case reads from
							// instance.
							fillChildControls(ctrl, mapInfo, mapping, this.dataInstance);	
							break;
						default:
							break;
					}
				}

			// 移除无需要填写标签的面板
			if (!this.buildNew) {
				this.removeEmptyCells(mapInfo);
			}
			}
		}

		// 应用情景定义
		this.applyScenarios();
		this.cleanUpDocument();
		this.cleanupControls();
		applyPlaceholderStyle(this.wordDocument2.getStylesDocument());

		this.processListParagraphs();
		try {
			if (this.autoSave) {
				fillReport();
				this.applyBlankParagraphKeys();
				// With word_keep_content_control set, controls stay in the output. Otherwise
				// controls and custom parts are stripped before saving.
				if(this.buildOptions!=null && this.buildOptions.getBoolean("word_keep_content_control", false)) {
					this.adjustBlankParagraphs(1);
					this.wordDocument2.removeShowingPlcHdr4Wps(null);
				} else {
					this.wordDocument2.removeControlsOnly();
					this.adjustBlankParagraphs(0);
					try {
						this.wordDocument2.removeCustomParts();
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				}
				// 保存文件
				if (this.outputStream != null) {
					// Without an output stream the package is written back over its own base URI.
					word.savePackage(this.outputStream);
				} else {
					word.savePackage(word.getBaseURI());
				}
			}
		} catch (IOException err) {
			// A save error is only printed, and afterBuild still runs.
			err.printStackTrace();
		}
		if (this.buildListener != null) {
			try {
				this.buildListener.afterBuild(this);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
	}

	private void processChartInfos(IWordControl ctrl, MapItemType mapItem, DocumentMapping mapping) {
		boolean singleFact = false;
		if (mapItem.getChartInfos() != null && mapItem.getChartInfos().length > 0) {
			// 若存在趋势分析图, 则根据条件尝试移除其趋势分析图
			if (ctrl.isBlank() || (singleFact = isSingleFactPresent(ctrl, mapItem, mapping, this.instance))
					|| this.deleteAllCharts) {
				// ignoreDummy is (blank or deleteAllCharts) and not singleFact. For example, a
				// non-blank control whose single fact is present gives false, while a non-blank
				// control with no single fact and deleteAllCharts set gives true.
				this.removeChartParts(ctrl, mapItem, (ctrl.isBlank() || this.deleteAllCharts) && singleFact == false);
			} else {
				if (this.conceptTypes != null) {
					if (StringUtils.isNotBlank(mapItem.name)) {
						this.conceptTypes.put(mapItem.name, mapItem);
					}
				}
			}
		}
	}

	/**
	 * 移除无效的图表
	 * 
	 * @param ctrl
	 * @param mapItem
	 * @param ignoreDummy
	 */
	private void removeChartParts(IWordControl ctrl, MapItemType mapItem, boolean ignoreDummy) {
		try {
			// 定位chart节点
			List<XdmElement> charts = (List<XdmElement>) XdmHelper.<XdmElement> GetTypedChildren(ctrl.getDom(),
					"chart");
			if (charts != null && charts.size() > 0) {
				WordDocument wd = (WordDocument) ctrl.getOwnerDocument();
				for (XdmElement chart : charts) {
					// 获取chart对应的Part资源标识
					String resId = chart.getAttributeValue(wd.rId);
					PackageRelationship rel = wd.getDocumentPart().getRelationship(resId);
					if (rel == null) {
						continue;
					}

					// 构造chart part资源对象
					URI sourceURI = new URI("/");
					URI partUri = PackagingURIHelper.resolvePartUri(sourceURI, rel.getTargetURI());
					PackagePart chartPart = wd.getPackage().getPart(PackagingURIHelper.createPartName(partUri));
					InputStream in = chartPart.getInputStream();

					// 读取外部文件
					ChartDocument chartDoc = new ChartDocument();
					chartDoc.load(in);
					XdmElement xd = chartDoc.getDocumentElement();

					XdmElement exData = xd.element(ChartDocument.externalData);
					if (exData != null) {
						String dataRid = exData.getAttributeValue(wd.rId);

						// 移除额外的数据源
						if (!StringUtils.isEmpty(dataRid)) {
							PackageRelationship dataRel = chartPart.getRelationship(dataRid);
							if (dataRel != null) {
								// The embedded data relationship belongs to the chart part, so its
								// target is resolved against the chart part's URI.
								URI dataUri = PackagingURIHelper.resolvePartUri(partUri,
										dataRel.getTargetURI());
								PackagePart dataPart = wd.getPackage()
										.getPart(PackagingURIHelper.createPartName(dataUri));
								dataPart.getPackage().removePart(dataPart);
							}
						}
					}

					// 移除chart相关的资源
					wd.removePart(chartPart);
				}

				// 移除图表相关的内容控件
				this.wordDocument2.removeContentInDocument(ctrl);
			}

			// 收集Dummy键值的代码
			if (ignoreDummy && mapItem.hasKeyAction(KeyActionType.Dummy)) {
				String tag = mapItem.getKeyCode(KeyActionType.Dummy);
				if (StringUtils.isNotBlank(tag)) {
					this.namedControls.add(tag);
				}
			}

		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * 应用跟踪修订相关的设置
	 */
	private void enableTrackRevisions() {
		if (this.buildOptions == null)
			return;
		// This only ever turns tracking on and never turns it off.
		if (this.buildOptions.getBoolean("w:trackRevisions", false)) {
			SettingsDocument settings = this.wordDocument2.getSettings();
			if (settings != null && settings.isTrackRevisions() == false) {
				settings.setTrackRevisions(true);
			}
		}
	}

	/**
	 * 处理列表段落相关的键值控制
	 */
	private void processListParagraphs() {
		try {
			Map<KeyActionType, List<MapInfo>> dic = new HashMap<KeyActionType, List<MapInfo>>();
			// 读取含有对应键值标签项目
			for (IMapInfo mi : this.documentMapping2.getAllMapping().values()) {
				if (mi instanceof MapInfo == false) {
					continue;
				}

				MapInfo item = (MapInfo) mi;
				if (item.getKeyAction() == null)
					continue;

				if (item.hasKeyAction(KeyActionType.PromoteOutline)) {
					List<MapInfo> infos = dic.get(KeyActionType.PromoteOutline);
					if (infos == null) {
						infos = new ArrayList<MapInfo>();
						dic.put(KeyActionType.PromoteOutline, infos);
					}

					infos.add(item);
				}

				if (item.hasKeyAction(KeyActionType.RemoveParagraphWhenSingleOutline)) {
					List<MapInfo> infos = dic.get(KeyActionType.RemoveParagraphWhenSingleOutline);
					if (infos == null) {
						infos = new ArrayList<MapInfo>();
						dic.put(KeyActionType.RemoveParagraphWhenSingleOutline, infos);
					}

					infos.add(item);
				}

				if (item.hasKeyAction(KeyActionType.RemoveParagraphWhenNoContent)) {
					List<MapInfo> infos = dic.get(KeyActionType.RemoveParagraphWhenNoContent);
					if (infos == null) {
						infos = new ArrayList<MapInfo>();
						dic.put(KeyActionType.RemoveParagraphWhenNoContent, infos);
					}

					infos.add(item);
				}
			}

			if (dic == null || dic.size() == 0) {
				return;
			}

			// Orders and list paragraphs are refreshed before the outline is loaded, so outline
			// nodes match the current paragraphs.
			this.wordDocument2.updateOrders();
			this.wordDocument2.getListParagraphs(true);
			// 获取含有层级编号的段落
			OutlineTree ot = new OutlineTree();
			ot.setCacheWdParagraph(true);
			ot.loadOutline(this.wordDocument2);
			List<OutlineNode> outlineList = ot.getOutlineList();
			Map<WdParagraph, OutlineNode> dicOutlines = new HashMap<WdParagraph, OutlineNode>();
			for (OutlineNode node : outlineList) {
				WdParagraph paragraph = node.getParagraph();
				if (paragraph != null) {
					dicOutlines.put(paragraph, node);
				}
			}

			List<MapInfo> withoutControlParagraphs = dic.get(KeyActionType.RemoveParagraphWhenNoContent);
			if (withoutControlParagraphs != null) {
				this.removeEmptyListParagraphs(dic, dicOutlines, outlineList);
			}

			// 若存在位于单层级的内容控件
			int deleteCount = 0;
			List<MapInfo> sinOutLine = dic.get(KeyActionType.RemoveParagraphWhenSingleOutline);
			if (sinOutLine != null) {
				// The list is walked from the end. A paragraph is deleted only when it is its
				// parent's only child, and its node is removed from outlineList so later index
				// lookups stay consistent.
				for (int index = sinOutLine.size() - 1; index > -1; index--) {
					MapInfo mi = sinOutLine.get(index);
					for (IWordControl ctrl : this.wordDocument2.getContentControlsFromName(mi.getName())) {
						WdParagraph paragraph = XdmHelper.getOwnerParagraph(ctrl.getDom());
						if (paragraph == null) {
							continue;
						}

						OutlineNode node = (OutlineNode) dicOutlines.get(paragraph);
						if (node != null) {
							// 删除乃是基于层级编号, 而不是空段落
							OutlineNode parentNode = node.getParentNode();
							if (parentNode != null) {
								if (parentNode.getNodes().size() == 1) {
									// 若不存在兄弟节点, 则删除相关段落
									if (deleteEmptyParagraphs) {
										paragraph.delete();
										node.delete();
										outlineList.remove(node);
										deleteCount++;
									}

								}
							}
						}
					}
				}
			}

			// 执行移除无内容段落
			if (deleteCount > 0)
				this.removeEmptyListParagraphs(dic, dicOutlines, outlineList);

			// 触发移动段落行为
			List<MapInfo> promoteParagraphs = dic.get(KeyActionType.PromoteOutline);
			if (promoteParagraphs != null) {
				// Promotion runs last, after all deletions, so it works on the final outline.
				for (int index = promoteParagraphs.size() - 1; index > -1; index--) {
					MapInfo mi = promoteParagraphs.get(index);
					for (IWordControl ctrl : this.wordDocument2.getContentControlsFromName(mi.getName())) {
						this.promoteOutlineNode(mi, ctrl, outlineList, dicOutlines);
					}
				}
			}
		} catch (Throwable err) {
			logger.error("processListParagraphs", err);
		}
	}

	/**
	 * 删除无需的空列表段落
	 * 
	 * @param dic
	 * @param dicOutlines
	 * @param nodes
	 * @return
	 */
	private int removeEmptyListParagraphs(Map<KeyActionType, List<MapInfo>> dic,
			Map<WdParagraph, OutlineNode> dicOutlines, List<OutlineNode> nodes) {
		// 删除无内容的段落
		List<MapInfo> withoutControlParagraphs = dic.get(KeyActionType.RemoveParagraphWhenNoContent);
		if (withoutControlParagraphs != null) {
			int count = 0;
			for (MapInfo mi : withoutControlParagraphs) {
				for (IWordControl ctrl : this.wordDocument2.getContentControlsFromName(mi.getName())) {
					WdParagraph paragraph = XdmHelper.getOwnerParagraph(ctrl.getDom());
					if (paragraph == null) {
						continue;
					}

					OutlineNode node = dicOutlines.get(paragraph);
					if (node != null) {
						// Nodes already removed from the list are skipped.
						int index = nodes.indexOf(node);
						if (index == -1) {
							continue;
						}
						int nextIndex = index + 1;
						// 若存在下一个段落
						if (nextIndex < nodes.size()) {
							WdParagraph nextParagraph = nodes.get(nextIndex).getParagraph();
							// A paragraph is deleted only when it is empty up to the next outline
							// paragraph and has no child nodes. The last node in the list is
							// tested against the end of the document instead.
							if (nextParagraph != null && paragraph.isEmptyContent(nextParagraph)) {
								// 若无子节点
								if (node.getNodes().size() == 0) {
									// 若存在空段落
									if (deleteEmptyParagraphs) {
										paragraph.delete();
										node.delete();
										nodes.remove(node);
										count++;
									}
								}
							}
						} else if (nextIndex == nodes.size()) {
							// 判断当前的段落是否为最后一个
							if (paragraph.isEmptyContent(null)) {
								// 若存在空段落
								if (deleteEmptyParagraphs) {
									paragraph.delete();
									node.delete();
									nodes.remove(node);
									count++;
								}
							}
						}
					}
				}
			}

			if (count > 0) {
				logger.debug("delete " + count + " empty list paragraph");
			}

			return count;
		}

		return 0;
	}

	/**
	 * 尝试将子段落提升到父层级当中
	 * 
	 * @param mi
	 * @param ctrl
	 * @param nodes
	 * @param dicOutlines
	 */
	private void promoteOutlineNode(MapInfo mi, IWordControl ctrl, List<OutlineNode> nodes,
			Map<WdParagraph, OutlineNode> dicOutlines) {
		WdParagraph paragraph = XdmHelper.getOwnerParagraph(ctrl.getDom());
		if (paragraph == null) {
			return;
		}
		OutlineNode node = (OutlineNode) dicOutlines.get(paragraph);
		if (node != null) {
			// 存在一个子级
			OutlineNode parentNode = node.getParentNode();
			if (parentNode != null) {
				if (parentNode.getNodes().size() == 1) {
					WdParagraph subParagraph = parentNode.getParagraph();
					if (subParagraph != null) {
						if (subParagraph.isEmptyContent(paragraph)) {
							XdmElement subPPr = subParagraph.element(WordDocument.pPr);
							XdmElement pPr = paragraph.element(WordDocument.pPr);
							// If either paragraph has no pPr, nothing is changed.
							if (subPPr == null || pPr == null)
								return;
							paragraph.removeChild(pPr);
							// The child takes over the parent's paragraph properties, replacing
							// its own.
							paragraph.prependChild(subPPr);
							OutlineNode grand = parentNode.getParentNode();
							// A node is not re-attached when the grandparent is the outline root.
							if (grand != null && grand instanceof OutlineRootNode == false) {
								grand.getNodes().addChild(node);
							}
							// 移除空段落
							subParagraph.delete();
							parentNode.delete();
							nodes.remove(parentNode);
							// 继续往上查看
							this.promoteOutlineNode(mi, ctrl, nodes, dicOutlines);
						}
					}
				}
			}
		}
	}

	/**
	 * 确定指定的章节摘要是否未被解决
	 * 
	 * @param info
	 * @param mapping
	 * @param ctrl
	 * @return
	 */
	private boolean isUnresolvedSection(IMapInfo info, DocumentMapping mapping, IWordControl ctrl) {
		if (info == null || info.getMapType() != MapType.Section || ctrl == null || mapping == null)
			return false;
		MapSection section = info instanceof MapSection ? (MapSection) info : null;
		if (section == null)
			return false;
		if (StringUtils.isEmpty(section.getOptionTargetConcept()))
			return false;
		// True only for a section with an option target concept whose value cannot be resolved.
		return this.resolveSectionValue(mapping, section, new MutableString()) ? false : true;
	}

}
