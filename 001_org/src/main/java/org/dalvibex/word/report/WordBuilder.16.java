package org.dalvibex.word.report;
import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.extensions.XQueryExtensions;
import net.gbicc.xbrl.core.xff.XffFunctionPlugger;
import net.gbicc.xbrl.core.xfi.XfiFunctionPlugger;
import net.gbicc.xbrl.core.xfi.nfi.NfiFunctionPlugger;
import net.gbicc.xbrl.core.xfi.supplement.XfisFunctionPlugger;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ILayoutInfo;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.EvaluationException;
import system.qizx.api.Expression;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.PredefinedModule;
import system.qizx.xquery.ext.SqlConnection;

/**
 * Fills and tidies a tagged Word document after data is written: units, empty paragraphs and
 * cells, merged table columns, default text, conditional regions and sequence numbers.
 */
public class WordBuilder implements IBuilder {

	private static final Logger logger = LoggerFactory.getLogger(WordBuilder.class);

	private ServerContext serverContext;
	private XbrlInstance instance;
	private XbrlInstance dataInstance;
	private ContextBuilder contextBuilder;
	private String label;
	private boolean fillMissing;
	private Collection<String> names;

	private String periodDurationContextId;
	private String endContextId;

	private String outputPath;

	private String pureUnit;
	private String currencyUnit;

	private String currencyCode = "CNY";

	private Map<String, Object> attributes;

	private DocumentMapping documentMapping;
	private XmtTemplate template2;
	private WordDocument wordDocument2;
	private DocumentMapping documentMapping2;

	// 当报表没有数据的时候，是否把空的内容控件删除掉
	private boolean clearOnEmpty;

	private String placeholderText;

	private boolean clearZeroValues;

	// 数值为零时去掉正负号
	private boolean removeZeroSign;

	private XQuerySessionManager querySessionManager;
	private XQuerySession querySession;

	private NamespaceContext namespaceContext;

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
			return first.hashCode() * 13 + second.hashCode();
		}
	}

	/**
	 * 检索Word模板里面的字段
	 */
	void fillReport() {
		try {
			// Returning here skips every later step, including removeUnsatisfiedRegions and
			// updateSequence. An exception inside the try only skips the rest of this block.
			if (wordDocument2 == null || wordDocument2.getDocumentElement() == null) {
				return;
			}
			XdmElement body = wordDocument2.getDocumentElement().element(WordDocument.body);
			if (body == null) {
				return;
			}

			// Each step below has its own catch where a failure should not stop the later steps.
			// removeEmptyParagraphs and fixEmptyTableCells have none, so their failure skips the
			// rest of this block.
			enableTrackRevisions();

			// 填充常用单位和单位
			fillDefaultUnits();
			List<WdParagraph> paraList = new ArrayList<>();
			removeEmptyParagraphs(body, paraList);
			fixEmptyTableCells();
			normalizeTables();
			// 清除无效单元格
			if (clearOnEmpty) {
				try {
					fillEmptyTableCells((XdmNode) body);
				} catch (Throwable ex) {
					logger.error("fill empty cell - ", ex);
				}
			}
			// 填写预设文本
			try {
				fillDefaultText();
			} catch (Throwable ex) {
				logger.error("fill default text - ", ex);
			}

			try {
				applyPrefixes();
			} catch (Exception ex) {
				logger.error("remove remark prefix - ", ex);
			}
		} catch (Throwable ex) {
			logger.error("fill empty cell - ", ex);
		}
		try {
			// getNamespaceContext dereferences instance, so output conditions are only evaluated
			// when an instance exists.
			if (instance != null)
				removeUnsatisfiedRegions();
		} catch (Throwable ex) {
			logger.error("remove unsatisfied region using isOutputXPath:", ex);
		}

		// 更新编号
		updateSequence();

	}

	public void updateSequence() {
		try {
			new WdSequenceUpdater(wordDocument2, documentMapping2).updateSequence();
		} catch (Throwable ex) {
			logger.error("update word sequence number:", ex);
		}
	}

	// 规范表格占用
	// 1） 多行分组表格，需要合并占用，支持多列。
	private void normalizeTables() {
		try {
			// 表格合并
			for (IMapInfo mapInfo : documentMapping2.getAllMapping().values()) {
				if (mapInfo instanceof ILayoutInfo) {
					ILayoutInfo layout = (ILayoutInfo) mapInfo;
					boolean same = layout.hasKeyCode(KeyActionType.Dummy, "VMERGE_SAME_CELLS");
					boolean empty = layout.hasKeyCode(KeyActionType.Dummy, "VMERGE_EMPTY_CELLS");
					boolean auto = layout.isAutoRowSpan();
					if (auto || empty || same) {
						mergeTableCells(layout, auto, same, empty);
					}
				}
			}

		} catch (Throwable ex) {
			logger.error("normalize table", ex);
		}
	}

	/**
	 * normal receives the VMERGE_EMPTY_CELLS flag. Equal trimmed text always continues a merge;
	 * with normal, blank cells below also join it. Example column "A","A","","B": with normal,
	 * rows 0-2 merge; without it, rows 0-1.
	 */
	private void mergeTableCells(ILayoutInfo layout, boolean auto, boolean same, boolean normal) {
		try {
			List<WdTable> tables = new ArrayList<>();
			for (IWordControl sdt : wordDocument2.getContentControlsFromName(layout.getName())) {
				WdTable table = sdt.getOwnerTable();
				// Several controls can share a layout name in one table, so each table is merged
				// only once.
				if (table != null && !tables.contains(table)) {
					tables.add(table);
					table.reset();
					// 合并
					for (int i = 0; i < table.getLogicRows().size(); i++) {
						WdLogicRow row = table.getLogicRows().get(i);
						for (int j = 0; j < row.getCells().size(); j++) {
							WdLogicCell long_cur_cell = row.getCell(j);
							IWordControl sdt_cur = (long_cur_cell != null) ? long_cur_cell.getTargetControl() : null;
							if (sdt_cur == null || !StringUtils.equals(layout.getName(), sdt_cur.getTag())) {
								continue;
							}
							String str1 = CLRString.trimAll(sdt_cur.getInnerText());
							if (StringUtils.isEmpty(str1)) {
								continue;
							}

							boolean merged = false;
							// 前面有内容合并一样的内容
							for (int k = i + 1; k < table.getLogicRows().size(); k++) {
								// 获取同一列的下一个单元格
								long_cur_cell = table.getLogicRows().get(k).get(j);
								sdt_cur = (long_cur_cell != null) ? long_cur_cell.getTargetControl() : null;

								// A run stops at the first cell below that lacks a control with
								// this layout's tag.
								if (sdt_cur == null || !StringUtils.equals(layout.getName(), sdt_cur.getTag())) {
									break;
								}

								String str2 = CLRString.trimAll(sdt_cur.getInnerText());
								if (StringUtils.equals(str1, str2) || (normal && (str2.length() == 0))) {
									if (!merged) {
										// 合并起始单元格
										long_cur_cell = row.getCell(j);
										WdCell begin_cell = long_cur_cell.GetBackCell(i, j, row);
										begin_cell.setVerticalMergeType(VerticalMergeType.Restart);
										merged = true;
									}
									// 其余单元格继续合并
									WdLogicCell long_next_cell = table.getLogicRows().get(k).get(j);
									long_next_cell.GetBackCell(k, j, table.getLogicRows().get(k))
											.setVerticalMergeType(VerticalMergeType.Merge);
									// 行号标记
									i = k;
								} else {
									break;
								}
							}
						}
					}
					// 删除多余行，单行或多行合并后没有内容删除
					for (int i = table.getLogicRows().size() - 1; i > 0; i--) {
						WdLogicRow row = table.getLogicRows().get(i);
						boolean empty = true;
						int mapInfoCount = 0;
						int mergeCount = 0;
						int col_count = row.getCells().size();
						for (int j = 0; j < col_count; j++) {
							WdLogicCell long_cur_cell = row.getCell(j);
							if (long_cur_cell.isVMerge()) {
								mergeCount++;
								WdCell cur_cell = long_cur_cell.GetBackCell(i, j, row);
								if (cur_cell.getVerticalMergeType() != VerticalMergeType.Merge) {
									continue;
								}

								for (int k = 0; k < col_count; k++) {
									WdCell target = row.getCell(k).getPrimaryCell();
									List<IWordControl> sdts = new ArrayList<>();
									IWordControl sdt = target.getTargetControl();
									if (sdt != null) {
										sdts.add(sdt);
									}
									sdts = XdmHelper.getDescendantControls(target, sdts);
									for (IWordControl sdt0 : sdts) {
										if (sdt0 != null && documentMapping2.getItem(sdt0.getTag()) != null) {
											mapInfoCount++;
											String str1 = CLRString.trimAll(sdt0.getInnerText());
											if (!StringUtils.isEmpty(str1)) {
												empty = false;
												break;
											}
										}
									}
									if (!empty) {
										break;
									}
								}
							}
							if (!empty) {
								break;
							}
						}
						// A row is removed only if it continues a vertical merge, holds at least
						// one mapped control, and all of its mapped controls are blank.
						if (mapInfoCount > 0 && empty && mergeCount > 0) {
							table.removeRow(i);
						}
					}
				}
			}
		} catch (Throwable ex) {
			logger.error("fix empty cell", ex);
		}
	}

	/**
	 * Content controls with no content child are dropped first, so the cell check below sees the
	 * cells they leave empty.
	 */
	private void fixEmptyTableCells() {
		for (WdContentControl ctrl : wordDocument2.getContentControls()) {
			XdmElement p = ((IWordControl) ctrl).getParent();
			if (p != null) {
				if (ctrl.getContent().firstChild() == null) {
					p.removeChild(ctrl);
				}
			}
		}
		try {
			// 单元格不能为空
			for (WdTable table : wordDocument2.getTables()) {
				for (WdRow row : table.getRows()) {
					List<WdCell> cells = XdmHelper.<WdCell>GetTypedChildren(row, "tc");
					if (cells.size() > 0) {
						for (WdCell cell : cells) {
							// WordprocessingML requires a table cell to contain at least one block
							// element, so an empty paragraph is appended.
							if (cell.getLastChild() == null) {
								cell.appendChild(wordDocument2.createParagraph());
							}
						}
					} else {
						// 合并单元格的时候需要注意了
						WdCell cell = wordDocument2.createCell();
						cell.appendChild(wordDocument2.createParagraph());
						// 归一化处理
						if (table.getRows().size() > 0) {
							// 按列归一化处理
							int colCount = 0;
							for (WdRow row0 : table.getRows()) {
								if (row0.getCells().size() > 0) {
									for (WdCell cell0 : row0.getCells()) {
										colCount += cell0.getGridSpanCount();
									}
								}
							}
							if (colCount > 0) {
								cell.setGridSpanCount(colCount);
							}
						}
						row.appendChild(cell);
					}
				}
			}
		} catch (Throwable ex) {
			logger.error("fix empty cell", ex);
		}
	}

	/**
	 * The manager is created once, based on the working directory. Every call opens a new session
	 * and overwrites querySession. If the URL fails, the previous session, possibly null, is
	 * returned.
	 */
	public XQuerySession createSession() {
		if (querySessionManager == null) {
			try {
				querySessionManager = new XQuerySessionManager(new File(".").getAbsoluteFile().toURL());
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}
		if (querySessionManager != null) {
			querySession = querySessionManager.createSession();
			BasicStaticContext ctx = (querySession.getContext() instanceof BasicStaticContext)
					? ((BasicStaticContext) querySession.getContext())
					: null;
			if (ctx != null) {
				// 注入Hook函数
				PredefinedModule mud = ctx.getPredefinedModule();
				mud.registerFunctionPlugger(XfiFunctionPlugger.Plugger);
				mud.registerFunctionPlugger(XffFunctionPlugger.Plugger);
				mud.registerFunctionPlugger(XfisFunctionPlugger.Plugger);
				mud.registerFunctionPlugger(NfiFunctionPlugger.Plugger);

				try {
					SqlConnection.plugHook(mud);
				} catch (EvaluationException e) {
					e.printStackTrace();
				}
			}
		}
		return querySession;
	}

	/**
	 * Built once from the instance's in-scope namespaces and reused for every expression. instance
	 * must be non-null.
	 */
	private NamespaceContext getNamespaceContext() {
		if (namespaceContext == null) {
			namespaceContext = new NamespaceContext();
			// 获得当前实例上下文
			instance.addInScopeNamespacesTo(namespaceContext);
		}
		return namespaceContext;
	}

	/**
	 * For each MapInfo with an output expression, evaluates it with the instance as the context
	 * item. If the effective boolean is false, every control with that name is removed. A failing
	 * expression is logged and the next mapping is still processed.
	 */
	private void removeUnsatisfiedRegions() {
		wordDocument2.reprocess();

		for (IMapInfo mapInfo : documentMapping2.getAllMapping().values()) {
			if (mapInfo instanceof MapInfo == false) {
				continue;
			}
			String expression = ((MapInfo) mapInfo).getOutputXPath();
			if (StringUtils.isEmpty(expression)) {
				continue;
			}

			List<IWordControl> controls = wordDocument2.getContentControlsFromName(mapInfo.getName());
			if (controls != null && controls.size() != 0) {
				try {
					Expression expr = this.createSession().compileExpression(expression, getNamespaceContext());
					expr.setCurrentItem(instance);
					Object result = expr.evaluate();
					boolean output = XQueryExtensions.IsEffectiveBoolean(result);
					if (output == false) {
						for (IWordControl sdt : controls) {
							XdmElement ele = (sdt != null) ? (XdmElement) sdt.getDom() : null;
							// 删除现有内容
							if (ele != null && ele.getParent() != null) {
								XdmElement sdt_parent = ele.getParent();
								if (sdt_parent instanceof WdTable) {
									WdTable parent_table = (WdTable) sdt_parent;
									parent_table.removeChild(ele);
									List<WdRow> rows = XdmHelper.<WdRow>GetTypedChildren(parent_table, "tr");
									// When only one row remains and it is a header row, the whole
									// table is removed so a lone header is not left behind.
									if (rows != null && rows.size() == 1) {
										boolean header = rows.get(0).isHeaderRow(documentMapping2);
										// 需要检查是否为表头，如果不是表头就不删除了
										if (parent_table.getParent() != null && header) {
											parent_table.getParent().removeChild(parent_table);
										}
									}
								} else {
									sdt_parent.removeChild(ele);
								}
							}
						}
					}
				} catch (Throwable ex) {
					// 需要记录错误
					logger.error("eval isOutputXPath " + expression, ex);
				}
			}
		}
	}

	private void fillDefaultUnits() {
		// 单位和币种

		try {
			// Only the two selects with these names are applied, and only their first default
			// option.
			List<XmtSelect> selects = template2.getOptions().getSelects();
			for (XmtSelect sel : selects) {
				if ("常用单位".equals(sel.getName()) || "常用币种".equals(sel.getName())) {
					for (XmtOption option : sel.getOptions()) {
						if (option.isDefault()) {
							applySelectOption(option, sel);
							break;
						}
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private void applySelectOption(XmtOption option, XmtSelect sel) {
		if (documentMapping2 == null || wordDocument2 == null) {
			return;
		}

		String id = sel.getId();
		for (IMapInfo mapInfo : documentMapping2.getAllMapping().values()) {
			if (mapInfo instanceof MapItemType) {
				MapItemType item = (MapItemType) mapInfo;
				if (StringUtils.equals(id, item.getUnitRef())) {
					List<IWordControl> controls = wordDocument2.getContentControlsFromName(mapInfo.getName());
					for (IWordControl ctrl : controls) {
						// Only blank controls get the option text, so values already filled in are
						// kept.
						if (StringUtils.isEmpty(CLRString.trim(ctrl.getInnerText()))) {
							ctrl.setText(option.getText());
						}
					}
				} else if (StringUtils.equals(id, item.getMulRef())) {
					List<IWordControl> controls = wordDocument2.getContentControlsFromName(mapInfo.getName());
					for (IWordControl ctrl : controls) {
						if (StringUtils.isEmpty(CLRString.trim(ctrl.getInnerText()))) {
							ctrl.setText(option.getText());
						}
					}
				}
			}
		}
	}

	/**
	 * Collects a run of empty paragraphs, including runs that continue into content controls. When
	 * a non-empty paragraph or a table follows, it keeps only the last N of the run. N is the
	 * following element's gbiccEmptyAbove attribute, defaulting to 0. Example: five empty
	 * paragraphs and N=2 remove the first three. A run at the very end is never trimmed.
	 */
	private void removeEmptyParagraphs(XdmNode element, List<WdParagraph> paras) {
		XdmNode node = element.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				int pc = paras.size();
				if (node instanceof WdParagraph) {
					WdParagraph para = (WdParagraph) node;
					if (isEmptyParagraph2(para)) {
						paras.add(para);
					} else {
						if (paras.size() > 0) {
							// 清理空段落，上方允许保留的数量由属性指定
							int count = Int32
									.parse(((XdmElement) node).getAttributeValue(WordDocument.gbiccEmptyAbove), 0);
							if (pc > count) {
								// 删除多余的段落
								for (int i = 0; i < pc - count; i++) {
									// The placeholder is created while the paragraph is still
									// attached, before it is removed.
									wordDocument2.createCommentPlaceholder(paras.get(i));
									paras.get(i).getParent().removeChild(paras.get(i));
								}
							}
							paras.clear();
						}
					}
				} else if (node instanceof WdTable) {
					if (paras.size() > 0) {
						// 清理空段落，上方允许保留的数量由属性指定
						int count = Int32.parse(((XdmElement) node).getAttributeValue(WordDocument.gbiccEmptyAbove), 0);
						if (pc > count) {
							// 删除多余的段落
							for (int i = 0; i < pc - count; i++) {
								wordDocument2.createCommentPlaceholder(paras.get(i));
								paras.get(i).getParent().removeChild(paras.get(i));
							}
						}
						paras.clear();
					}
				} else if (node instanceof WdContentControl) {
					removeEmptyParagraphs(((WdContentControl) node).getContent(), paras);
				}
			}
			node = node.getNextSibling();
		}
	}

	/**
	 * Recurses into content controls only, not into tables inside cells.
	 */
	private void fillEmptyTableCells(XdmNode element) {
		XdmNode node = element.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				if (node instanceof WdTable) {
					WdTable table = (WdTable) node;
					formatTableCells(table);
				} else if (node instanceof WdContentControl) {
					fillEmptyTableCells(((WdContentControl) node).getContent());
				}
			}
			node = node.getNextSibling();
		}
	}

	// 实现预设文本功能
	private void fillDefaultText() {
		wordDocument2.reprocess();
		for (IMapInfo mapInfo : documentMapping2.getAllMapping().values()) {
			if (mapInfo.hasKeyAction(KeyActionType.DefaultText)) {
				String text = mapInfo.getKeyCode(KeyActionType.DefaultText);
				if (text == null) {
					text = "";
				}
				if (mapInfo instanceof MapItemType) {
					List<IWordControl> wordSdts = wordDocument2.getContentControlsFromName(mapInfo.getName());
					for (IWordControl sdt : wordSdts) {
						if (isFullyFilled(sdt.getDom())) {
							sdt.setText(text);
						}
					}
				} else if (mapInfo.getChildren() != null) {
					// 只有子节点都不存在时才设置预设文本，有一个出现的话，不处理
					List<IWordControl> wordSdts = wordDocument2.getContentControlsFromName(mapInfo.getName());
					for (IWordControl sdt : wordSdts) {
						// fully stays true when no mapped descendant exists, so the default text
						// is then set as well.
						boolean fully = true;
						for (XdmElement element0 : XdmHelper.descendants(sdt.getDom(), WordDocument.sdt)) {
							// 只考虑有映射的内容控件
							WdContentControl sdt_ctrl = (element0 instanceof WdContentControl)
									? (WdContentControl) element0
									: null;
							// Unmapped nested controls do not count toward emptiness.
							if (sdt_ctrl == null || documentMapping2.getItem(sdt_ctrl.getSourceTag()) == null) {
								continue;
							}
							if (!isEmptyControl((IWordControl) sdt_ctrl)) {
								fully = false;
								break;
							}
						}
						if (fully) {
							sdt.setText(text);
						}
					}
				}
			}
		}
	}

	/**
	 * In a single-cell table, only an exact match with placeholderText is cleared; no other rule
	 * applies.
	 */
	private void formatTableCells(WdTable table) {
		if (table.getRows().size() == 1 && table.getRows().get(0).getCells().size() == 1) {
			WdRow row = table.getRows().get(0);

			WdCell cell = row.getCells().get(0);

			String cellText = cell.getInnerText();

			if (StringUtils.equals(this.placeholderText, cellText)) {
				IWordControl ctrl = cell.getControl(true);
				if (ctrl != null) {
					ctrl.setText("");
				}
			}
			return;
		}

		for (WdRow row : table.getRows()) {
			int size = row.getCells().size();
			for (int i = 0; i < size; i++) {
				WdCell cell = row.getCells().get(i);
				if (cell == null) {
					continue;
				}

				IWordControl ctrl = cell.getControl(true);
				if (ctrl == null) {
					continue;
				}
				String tag = ctrl.getTag();
				if (StringUtils.isEmpty(tag)) {
					continue;
				}

				// Only cells bound to a MapConcept are rewritten. Blank ones get the text from
				// replaceEmptyText.
				if (documentMapping2.getMapping(tag) instanceof MapConcept == false) {
					continue;
				}

				String text = CLRString.trim(ctrl.getInnerText());
				if (StringUtils.isEmpty(text)) {
					text = replaceEmptyText(ctrl, text);
					ctrl.setText(text);
					continue;
				}

				// Only text starting with a digit or sign is parsed, with commas removed. A zero
				// value is replaced by the empty-text replacement. With removeZeroSign a signed
				// zero is then overwritten unsigned, e.g. "-0.00" becomes "0.00". The written text
				// carries no commas.
				if (clearZeroValues) {
					char s0 = text.charAt(0);
					if (Character.isDigit(s0) || s0 == '-' || s0 == '+') {
						String temp = StringUtils.replace(text, ",", "");
						BigDecimal dec = Decimal.parse(temp);
						if (dec != null && BigDecimal.ZERO.compareTo(dec) == 0) {
							text = replaceEmptyText(ctrl, "");
							ctrl.setText(text);
							if (removeZeroSign) {
								if ((s0 == '-' || s0 == '+') && temp.length() > 1) {
									ctrl.setText(temp.substring(1));
								}
							}
						}
					}
				} else {
					// Without clearZeroValues, only the sign of a zero value is dropped. For
					// example, "-0.00" becomes "0.00", while "-1,000.00" is left unchanged.
					if (removeZeroSign) {
						char s0 = text.charAt(0);
						if (s0 == '-' || s0 == '+') {
							String temp = StringUtils.replace(text, ",", "");
							BigDecimal dec = Decimal.parse(temp);
							if (dec != null && BigDecimal.ZERO.compareTo(dec) == 0) {
								ctrl.setText(temp.substring(1));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True only for that exact local name. A null concept or QName gives false.
	 */
	private boolean isTargetConcept(XbrlConcept concept){
		
		// 检查当前的 concept 是否为 BiZhongQiMoJiJinZiChanZuHeQingKuang
		if (concept != null && concept.getQName() != null && 
			!StringUtils.isEmpty(concept.getQName().getLocalPart()) &&
			"BiZhongQiMoJiJinZiChanZuHeQingKuang".equals(concept.getQName().getLocalPart())) {
			return true;
		}
	
		// 其他情况返回false
		return false;
	}	

	/**
	 * 收集所有的子元素（不包含内容控件）
	 */
	private List<XdmElement> collectBodyElements() {
		List<XdmElement> list = new ArrayList<>();
		XdmElement body = wordDocument2.getDocumentElement().element(WordDocument.body);
		XdmNode node = body.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				String localName = node.getLocalName();
				if (node instanceof WdContentControl) {
					// 内容控件，需要忽略
					WdContentControl sdt = (WdContentControl) node;
					XdmElement content = sdt.getContent();
					// 递归处理内容控件的子元素
					if (content != null) {
						collectNestedElements(content, list);
					}
				} else if (!"bookmarkStart".equals(localName) && !"bookmarkEnd".equals(localName)) {
					// 普通元素
					list.add((XdmElement) node);
				}
			}
			node = node.getNextSibling();
		}
		return list;
	}

	/**
	 * 递归收集内容控件内的元素
	 */
	private void collectNestedElements(XdmElement parent, List<XdmElement> list) {
		XdmNode node = parent.getFirstChild();
		while (node != null) {
			if (node.isElement()) {
				String localName = node.getLocalName();
				if (node instanceof WdContentControl) {
					XdmElement content = ((WdContentControl) node).getContent();
					if (content != null) {
						collectNestedElements(content, list);
					}
				} else if (!"bookmarkStart".equals(localName) && !"bookmarkEnd".equals(localName)) {
					list.add((XdmElement) node);
				}
			}
			node = node.getNextSibling();
		}
	}

}
