package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.FootnoteLink;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.protocol.WdDataResponse;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.core.AxisSmartTagging;
import org.dalvibex.word.template.XmtParameter;
import org.dalvibex.word.template.XmtParameters;
import org.dalvibex.word.template.XmtUserDefinedItem;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.NamespaceDeclare;
import org.dalvibex.word.template.mapping.RepeatType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.Decimal;
import system.lang.Int32;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public class XbrlInstanceBuilder extends XbrlBuilderBase {

	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);
	private WdApplication application = new WdApplication();

	String baseName;
	boolean addTagAttribute;
	private ValidateResult validateResult3;
	private XbrlUsage usage;

	private SectionCustomInfo sectionCustomInfo;
	
	private boolean checkMonetaryWarning;
	private boolean checkIntegerLength;
	private boolean checkItemMaxValue;

	private FootnoteLink footnoteLink = null; // xbrli footnotelink
	
	private HashSet<XdmNode> processedNodes = new HashSet<XdmNode>(); // 已处理的内容控件

	private TupleCountValidator tupleCountValidator;
	Map<String, List<String>> conceptNames = new HashMap<String, List<String>>();
	RetaggingContext retaggingContext = new RetaggingContext();

	/**
	 * Builds the instance from one Word document. Retagging, reprocessing and negation fixes run
	 * before binding, so that binding sees the final controls and flags.
	 */
	void build2(DocumentFile row, XbrlUsage usage) throws Exception {
		this.validateResult3 = row.validateResult;
		if(this.validateResult3 != null && this.processContext != null && this.processContext.getValidateRequest() != null)
		{
			int channel = this.processContext.getValidateRequest().getChannel();
			// Channels 7 and 8 turn on the debug channel of the base validation result.
			if (channel == 7 || channel == 8)
				this.validateResult.setDebugChannel(true);
		}
		this.addTagAttribute = usage.contains(XbrlUsage.Validate);
		qnameDefaultCurrency = IQName.getQName(monenyCode, "http://www.dalvibex.org/2003/iso4217");
		// The empty id maps to cellGroup, so lookups without a group id resolve to it.
		groupsById.put("", cellGroup);
		this.usage = usage;
		this.forceReload = this.usage.contains(XbrlUsage.Validate);

		if (row.getDocument() == null)
			return;

		if (row.getDocument() == null) {
			LoggingService.Error("当前工作文档没有找到：" + row.getFileName());
			return;
		}

		this.baseName = row.getFileName();
		this._activeDocument = row.getDocument();
		// Revisions are accepted first, so extraction reads the final text.
		_activeDocument.acceptRevisions();

		retaggingContext.init(_activeDocument, this);

		DocumentMapping docMapping;

		docMapping = _activeDocument.getMapping();
		_template = _activeDocument.getTemplate();
		if (docMapping == null) {
			XbrlMessage msg = new XbrlMessage();
			msg.setMessage("Word报告中没有找到映射信息！");
			sendMessage(msg);
			return;
		}

		// The mapping is completed only when consumed is set. An optimized but incomplete mapping
		// is reported as fatal further down.
		if (!docMapping.isCompleted() && consumed) {// 如果映射信息没有补齐
			TemplateHelper helper = new TemplateHelper(this.serverContext, _activeDocument);
			helper.completeMapping(docMapping, _template);
		}

		this.mapping = docMapping;
		this.mapping.setTaxonomySet(row.getTaxonomySet());
		this.mapping.setTemplate((mapping.getTemplate() != null) ? mapping.getTemplate() : _template);

		this.mapping.parse();
		
		if (this.mapping.isEchoTemplateType() && this.validateResult3 != null)
			this.validateResult3.setTemplateIndustry(this.mapping.getTemplate().getIndustry());

		// The monetary check is on only for a positive configured maximum; zero disables it. The
		// integer-length check needs a configured length of at least 14.
		this.checkMonetaryWarning = mapping.getMaxMonetaryValue().compareTo(BigDecimal.ZERO) > 0;
		this.checkIntegerLength = (mapping.getMaxMonetaryIntLength() >= 14);
		this.checkItemMaxValue = mapping.isCheckItemMaxValue();
		
		// 如果映射信息的版本比默认版本低则进行警告
		if (docMapping != null && docMapping.getVersion() != null) {
			if(row.getNormalVersion() != null) {
				if (docMapping.getVersion().compareTo(row.getNormalVersion()) < 0)
					warnIfNotLatestVersion();
			}
		}
		if(docMapping.isOptimized() && !docMapping.isCompleted()) {
			sendMessage(new XbrlMessage("COMMON", "映射信息未补齐，数据抽取验证不完整！", MsgLevel.Fatal, null));
		}
		// Compares the first four characters of the guideline date and the report end date.
		// Example: "2023-12-31" against "2024-06-30" warns. Int32.parse yields -1 on bad input,
		// which skips the check.
		if (_template != null && !_template.isOtherYears() && "定期报告".equals(_template.getReportClass())) {
			String datePath = _template.getGuidelineDate();
			String endDate = _template.getInstance().getContexts().getReportEndDate();
			if (datePath != null && endDate != null && datePath.length() > 4 && endDate.length() > 4) {
				int dateYear = Int32.parse(datePath.substring(0, 4), -1);
				int guildYear = Int32.parse(endDate.substring(0, 4), -1);
				if (dateYear != -1 && guildYear != -1) {
					if (dateYear != guildYear) {				
						sendMessage(new XbrlMessage("COMMON", "当前报告的年份（" + guildYear + "）和模板（" + datePath + "）不匹配，可能报告年度或模板选择错误！", MsgLevel.Warning, null));
					}
				}
			}
		}
		// Above 256 mappings, controlByFact is copied into a map presized to the mapping count.
		int maxMappingCount = this.mapping.getAllMapping().size();
		if (maxMappingCount > 256) {
			Map newMaps = new HashMap(maxMappingCount);
			newMaps.putAll(this.controlByFact);
			this.controlByFact = newMaps;
		}
		this.tupleCountValidator = new TupleCountValidator(this);
		// Tagging failures are logged and the build continues.
		if (this.mapping.isRequireTagging()) {
			try {
				AxisSmartTagging tagging = new AxisSmartTagging(this.serverContext);
				tagging.semiTagging(this._activeDocument, true);
			} catch (Throwable e) {
				logger.error("autoTagging", e);
			}
		}

		if (_template != null && _activeDocument != null) {
			try {
				// 提取并整理表格数据
				this.resolveNegatedValues();
			} catch (Throwable e) {
				logger.error("prepare table data", e);
			}
		}

		if (addTagAttribute)
			instance.setAttribute("xmlns:gbc", "http://www.maker.example");
		instance.setAttribute("xmlns:w", "http://www.wordlayout.example/word/layout");

		// 添加xmlns命名空间
		for (NamespaceDeclare f : docMapping.getNamespaceDeclares()) {
			if (f.IsEmpty())
				continue;

			if (StringUtils.isEmpty(f.Prefix)) {
				instance.setAttribute(f.Prefix, f.NamespaceURI);
			} else {
				String tag = "xmlns:" + f.Prefix;
				instance.setAttribute(tag, f.NamespaceURI);
			}
		}

		applyStockCodeFromBidi();
		
		initContextIds(docMapping);

		this.initStandardUnits();

		// A newly created setting does not get the instance attached. The four fields below are
		// filled in either case.
		if (_report.getReportSetting() != null) {
			_report.getReportSetting().setXbrlInstance(instance);
		} else
			_report.setReportSetting(new ReportSetting());

		ReportSetting s = _report.getReportSetting();
		s.setDefaultIdentifier(this.getDefaultIdentifier());
		s.setReportEndDate(this.getPeriodEndDate());
		s.setReportStartDate(this.getPeriodStartDate());
		s.setDefaultScheme(this.getDefaultScheme());

		this.sectionCustomInfo = new SectionCustomInfo(mapping, this.serverContext, this);
		try {
			for (XmtUserDefinedItem nd : docMapping.getTemplate().getAppInfo().getUserDefinedItems().getItems()) {
				buildCustomHeadItem(nd.getConceptName(), nd.Value, docMapping);
			}
		} catch (Throwable e) {
			logger.error("Build Hidden Item: ", e);
		}
		// Template parameters are mapped to concepts through the wizard_concept section. Empty
		// values and unmapped names are skipped. Config keys that are not template parameters then
		// fall back to template properties.
		try {
			// 设置头信息
			if (this.loadTemplateConfig() != null) {
				Iterator<XmtParameters> iter = docMapping.getTemplate().getParameters().iterator();
				while (iter.hasNext()) {
					for (XmtParameter p : iter.next().getParameters()) {
						String key = p.getName();
						String value = p.getValue();
						if (StringUtils.isEmpty(value))
							continue;
						key = this.loadTemplateConfig().getValue("wizard_concept", key);
						if (StringUtils.isEmpty(key))
							continue;
						buildCustomHeadItem(key, value, docMapping);
					}
				}
				List<String> keys = this.loadTemplateConfig().getKeys("wizard_concept");
				for (String key : keys) {
					if( docMapping.getTemplate().getParameter(key) != null)
						continue;
					String element = this.loadTemplateConfig().getValue("wizard_concept", key);	
					String value = this.mapping.getTemplate().getProperty(key);
					if (value != null) {
						buildCustomHeadItem(element, value, docMapping);
					}
				}
			}
		} catch (Throwable e) {
			logger.error("Build Parameter Item: ", e);
		}

		// 处理页眉页脚中的标签控件
		try {
			this.mapHeaderAndFooter();
		} catch (Exception e) {
			logger.error("ProcessItemsInHeaderFooter", e);
		}

		this.serialContext = new SerialItemContext(_activeDocument, this);

		retaggingContext.patchRetaggedTables();
		
		this.applyRetaggingContext(retaggingContext, false);
		this._activeDocument.reprocess();
		fixStockSharesTable();
		HashSet<IWordControl> del_flag = new HashSet<>();
		// A ';'-separated section list binds only those mappings; otherwise the whole mapping is
		// bound.
		String s_sections = (this.validateResult3 != null) ? this.validateResult3.ValidateSectionName : null;
		if (!StringUtils.isEmpty(s_sections)) {
			String[] arr_sections = StringUtils.split(s_sections, ';');
			for (String tag : arr_sections) {
				IMapInfo info = docMapping.getMapping(tag);
				if (info != null) {
					serialContext.Prepare(info);
					bindMapInfo(info, docMapping, 0);
				}
			}		
		} else {
			serialContext.Prepare(docMapping);
			List<IMapInfo> mapItems = docMapping.getMapItems();
			
			for (int i = 0, c = mapItems.size(); i < c; i++) {
				IMapInfo info1 = mapItems.get(i);
				if(info1 == null)
					continue;
				MapSection section = (info1 instanceof MapSection)? (MapSection)info1 :null;
				// A required section with no control is repaired unless its primary section yields
				// at least one control, or the primary section has no option list. An empty
				// primary section always leads to repair.
				if(section != null && section.isControlRequired() && this._activeDocument.getContentControlFromName(section.getName()) == null) {
					boolean findControls = false;
					if(!StringUtils.isEmpty(section.getPrimarySection())) {
						List<String> options = docMapping.getContentOptions(section.getPrimarySection());
						if(options != null) {
							List<IWordControl> primaryControls = new ArrayList<IWordControl>();
							for(String option : options) {
								List<IWordControl> subControls = this._activeDocument.getContentControlsFromName(option);
								if(subControls != null && !subControls.isEmpty())
									primaryControls.addAll(subControls);
							}
							if(!primaryControls.isEmpty())
								findControls = true;
						} else {
							findControls = true;
						}
					}
					if(findControls == false)
						this.fixSectionControl(section);
				}
				// Controls of a repeatable section are bound in document order. Orders are
				// recomputed when the first control has none yet (order ≤ 0).
				if(section != null && section.getRepeatable() == RepeatType.Section && !StringUtils.isEmpty(section.getPrimarySection())) {
					List<String> names = docMapping.getContentOptions(section.getPrimarySection());
					List<IWordControl> controls = new ArrayList<>();
					if(names != null) {
						for(String name : names) {
							List<IWordControl> subControls = _activeDocument.getContentControlsFromName(name);
							if(subControls != null && subControls.size() > 0) {
								controls.addAll(subControls);
							}
						}
					}
					if(controls.size() > 0) {
						if(controls.get(0).getDom().getDocumentOrder() <= 0)
							this._activeDocument.updateOrders();
						Collections.sort(controls);
					}
					for(IWordControl ctrl : controls) {
						IMapInfo info2 = docMapping.getMapping(ctrl.getSourceTag());
						MapSection sub = (info2 instanceof MapSection)? (MapSection)info2 :null;
						if(sub != null) {
							// del_flag stops a control from being bound twice. The body walk below
							// uses it to skip sections already bound here.
							if(!del_flag.contains(ctrl)) {
								this.bindSection(ctrl.getRange(), sub, docMapping, instance);
								ctrl.getDom().setAttribute("processed", "true");
								del_flag.add(ctrl);
							}
						} else {
							this.processControl(ctrl, info1, docMapping, instance);
						}
					}
				} else {
					this.bindMapInfo(info1, docMapping, 0);
				}
			}

			XdmElement root = _activeDocument.getDocumentElement();
			XdmElement element = root.element(WordDocument.body);
			XdmNode node = (element != null) ? element.firstChild() : null;
	
			// Only direct children of the body are visited, and nodes in processedNodes are
			// skipped.
			while (node != null) {
				if(node instanceof WdContentControl && !processedNodes.contains(node)) {
					WdContentControl ctrl = (WdContentControl)node;
					IMapInfo info = this.mapping.getMapping(ctrl);
					if(info != null) {
						if(info instanceof MapSection && del_flag.contains(ctrl)) {
							;
						} else {
							this.processControl(ctrl, info, docMapping, null);
						}
					}
				}
				node = node.getNextSibling();
			}
	
		}
		this.extractBonusValue();

		// Tuples are normalized after all binding, and only top-level facts are visited.
		XdmNode node = instance.getFirstChild();
		while (node != null) {
			if(node instanceof Fact) {
			Fact fact = (Fact)node;
			if(fact != null && fact.isTuple())
				XbrlHelper.normalizeTuple(fact);
			}
			node = node.getNextSibling();
		}

		try {
			if (keyContent != null) {
				this.keyContent.calculateNewValues();
				WdDataResponse data = keyContent.getDataResponse(this.validateResult3, instance);
				if (data != null && data.size() > 0)
					this.validateResult3.setDataReponse(data);
			}
		} catch (Throwable e1) {
			logger.error("build data Response", e1);
		}

		try {
			this.sendCompareMessages();
		} catch (Throwable e2) {
			logger.error("checkNoExportCmpDataSection", e2);
		}

		// With validation and formulas enabled, context ids are reset after the taxonomy set is
		// switched to _dts.
		if (addTagAttribute && this.enabled) {
			// 如果启用了公式计算，需要重置映射信息中的上下文ID
			this.mapping.setTaxonomySet(this._dts);
			if (!StringUtils.isEmpty(s_sections)) {
				String[] arr_sections = StringUtils.split(s_sections, ';');
				for (String tag : arr_sections) {
					IMapInfo info = docMapping.getMapping(tag);
					if (info != null)
						resetContextIds(info);
				}
			} else
				resetContextIds(mapping);
		}

		// The footnote link is appended after all facts, before footnotes are processed.
		if (this.footnoteLink != null) {
			instance.appendChild(this.footnoteLink);
			this.processFootnotes();
		}
		if(addTagAttribute)
			this.getOrCreateUnitBuilder().validate();
	}
	/**
	 * For periodic reports, finds tables holding more than one KuCunGu control and decides how the
	 * rows between the first KuCunGu cell and the last-row total are negated. Example: first 100,
	 * next-row change 20, total 80. Since 100+20≠80 but 100−20=80, symbol_value becomes 1 and the
	 * middle rows get the opposite flag to the first row.
	 */
	private void fixStockSharesTable() {
		try {
			if(_template == null || (!StringUtils.contains(_template.getReportClass(), "定期")))
				return;
			String tag = "clcid-pte:KuCunGu"; //库存股
			MapItemType[] info = this.mapping.getConceptItems(tag);
			if(info == null || info.length == 0)
				return;

			Map<WdTable, List<IWordControl>> groups_table = new HashMap<>();
			for(MapItemType item : info) {
				IWordControl ctrl = this._activeDocument.getContentControlFromName(item.getName());
				if(ctrl != null) {
					WdTable table = ctrl.getOwnerTable();
					if(table != null) {
						List<IWordControl> ctrlList = groups_table.get(table);
						if(ctrlList == null) {
							ctrlList = new ArrayList<>();
							groups_table.put(table, ctrlList);
						}
						ctrlList.add(ctrl);
					}
				}
			}
			for(Map.Entry<WdTable, List<IWordControl>> entry : groups_table.entrySet()) {
				// A single control gives no start/total pair in that table.
				if(entry.getValue().size() == 1)
					continue;
				for(IWordControl ctrl : entry.getValue()) {
					WdCell targetCell = ctrl.getTargetCell();
					if(targetCell == null)
						continue;
					int rowIndex = targetCell.getRowIndex();
					int colIndex = targetCell.getColumnIndex();
					if(rowIndex == -1 || colIndex == -1)
						continue;
					WdTable table = entry.getKey();
					// The row directly below must hold the change concept. Otherwise the table is
					// not of the expected shape.
					WdCell f_cell = table.getCell(rowIndex + 1, colIndex);
					if(f_cell == null || f_cell.getTargetControl() == null)
						continue;
					MapItemType tInfo = this.mapping.getItem(f_cell.getTargetControl().getTag());
					if(tInfo == null || !StringUtils.equals(tInfo.getConcept(),
							"clcid-pte:KuCunGuZengJianBianDongJinE"))
						continue;
					WdCell last_row_cell = table.getCell(table.getRows().size() - 1, colIndex);
					if (last_row_cell == null || last_row_cell.getTargetControl() == null)
						continue;

					MapItemType lastRowMapInfo = this.mapping.getItem(last_row_cell.getTargetControl().getTag());
					if(lastRowMapInfo == null || !StringUtils.equals(lastRowMapInfo.getConcept(),
							"clcid-pte:KuCunGu"))
						continue;
					// Despite its name, this is the first (target) cell's value. All three values
					// are formatted with the last row's concept so they parse on the same terms.
					String lastRowValue = this.formatValue(targetCell.getInnerText(),
							lastRowMapInfo.getXbrlConcept(),
							lastRowMapInfo,
							targetCell.getTargetControl(),
							this._isApp);
					String mFinalValue = this.formatValue(last_row_cell.getInnerText(),
							lastRowMapInfo.getXbrlConcept(),
							lastRowMapInfo,
							last_row_cell.getTargetControl(),
							this._isApp);

					// A leading minus on the first or total value makes an unflagged first row
					// count as negated.
					boolean subtract_valid = lastRowValue.startsWith("-");
					boolean total_valid = mFinalValue.startsWith("-");
					Boolean negItemTags = targetCell.isNegatedLabel();
					if(negItemTags == null && (subtract_valid || total_valid))
						negItemTags = Boolean.TRUE;
					String tSubtractValue = this.formatValue(f_cell.getInnerText(),
							lastRowMapInfo.getXbrlConcept(),
							lastRowMapInfo,
							f_cell.getTargetControl(),
							this._isApp);
					// Values that fail to parse count as zero, so the comparison always runs. If
					// neither sum nor difference matches, symbol_value stays 0 and the middle rows
					// share the first row's flag.
					BigDecimal v1 = Decimal.parse(lastRowValue);
					BigDecimal v2 = Decimal.parse(tSubtractValue);
					BigDecimal v3 = Decimal.parse(mFinalValue);
					if(v1 == null)
						v1 = BigDecimal.ZERO;
					if(v3 == null)
						v3 = BigDecimal.ZERO;
					if(v2 == null)
						v2 = BigDecimal.ZERO;
					int symbol_value = 0;
					if(v1.add(v2).compareTo(v3) == 0) {
						symbol_value = 0;
					} else if(v1.subtract(v2).compareTo(v3) == 0) {
						symbol_value = 1;
					}

					if(negItemTags == null)
						negItemTags = false;
					// 中间各行的取反标记：相减关系时与首行相反
					boolean rowNegated = symbol_value != 0 ? !negItemTags.booleanValue() : negItemTags.booleanValue();
					// An explicit flag on the first cell is kept as is. Only when it is unset are
					// both the first and the total cells given the computed flag.
					if(targetCell.isNegatedLabel() == null) {
						targetCell.setNegatedLabel(negItemTags);
						last_row_cell.setNegatedLabel(negItemTags);
					}
					// Covers only the rows strictly between the first row and the last row. Cells
					// without a mapped control are left untouched.
					for(int i = rowIndex + 1 ; i < table.getRows().size() - 1; i ++) {
						WdCell tempCell = table.getCell(i, colIndex);
						if(tempCell == null || tempCell.getTargetControl() == null)
							continue;
						MapItemType temp = this.mapping.getItem(tempCell.getTargetControl().getTag());
						if(temp == null)
							continue;
						tempCell.setNegatedLabel(rowNegated);
					}
				}
			}
		} catch (Throwable e) {
			logger.error("bugFixStockShares 所有者权益变动表 -  库存股", e);
		}

	}
	boolean checkPLTable = false;

	private Boolean cachedResult2;

	/**
	 * Cached after the first call. The common/parse.table.meta setting decides when present.
	 * Otherwise the result is true only for report classes containing 定期报告 (periodic report).
	 */
	public boolean isParseTableRequired() {
		if(this.cachedResult2 == null) {
			IniReader reader = this.loadTemplateConfig();
			Boolean v = null;
			if(reader != null) {
				String value = reader.getValue("common", "parse.table.meta");
				if (!StringUtils.isEmpty(value)) {
					v = XmlBoolean.valueOf(value);
				}
			}
			if(v == null) {
				String clazz = this.getActiveTemplate().getReportClass();
				if(StringUtils.contains(clazz, "定期报告"))
					;
				else {
					this.cachedResult2 = Boolean.FALSE;
					return false;
				}
			}
			else if(!v.booleanValue()) {
				this.cachedResult2 = Boolean.FALSE;
				return false;
			}

			cachedResult2 = Boolean.TRUE;

		}

		return this.cachedResult2.booleanValue();
	}

	/**
	 * Only report types starting with "GB" are repaired. Errors are logged, not thrown.
	 */
	private void fixSectionControl(MapSection section) {
		try {
			String clazz = this.getActiveTemplate().getReportType();
			if(!clazz.startsWith("GB"))
				return;
			this.wrapSectionRows(section);
		} catch (Exception e) {
			logger.error("bugfix section control", e);
		}
	}

	static class ControlRowPair {

		private final WdContentControl control;
		private final WdRow row;

		WdContentControl getControl() {
			return this.control;
		}

		WdRow getRow2() {
			return this.row;
		}

		ControlRowPair(WdContentControl control, WdRow row2) {
			super();
			this.control = control;
			this.row = row2;
		}

	}

	static class TupleTable {
		private final VirtualTuple tuple;
		private final WdTable table;

		VirtualTuple getTuple() {
			return this.tuple;
		}

		WdTable getTable() {
			return this.table;
		}

		TupleTable(VirtualTuple tuple, WdTable table) {
			super();
			this.tuple = tuple;
			this.table = table;
		}

		/**
		 * tuple must be non-null here. A null table contributes 0, which stays consistent with the
		 * identity-based equals.
		 */
		@Override
		public int hashCode() {
			return this.tuple.hashCode() * 31 + ((this.table != null) ? this.table.hashCode() : 0);
		}

		@Override
		public boolean equals(Object v) {
			// Equal only when both tuple and table are the same references.
			if (v instanceof TupleTable) {
				TupleTable w = (TupleTable) v;
				if (w.table == this.table && w.tuple == this.tuple)
					return true;
				return false;
			}

			return false;
		}
	}

	static final class ElementSpan {
		int rowIndex;
		int columnIndex;
		XdmElement element;
	}

}
