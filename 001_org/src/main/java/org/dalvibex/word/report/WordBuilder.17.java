package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.XbrlInstance;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapAxisTuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public class WordBuilder implements IBuilder {
	private static final Logger logger = LoggerFactory.getLogger(WordBuilder.class);// 日志

	private ServerContext serverContext;

	private XbrlInstance instance;

	private XbrlInstance dataInstance;

	/**
	 * 上下文构建器
	 */
	private ContextBuilder contextBuilder;

	/**
	 * 单位构建器
	 */
	private UnitBuilder unitBuilder;

	private String label;

	private WordReportBuilder reportBuilder;
	
	/** 记录空白停顿段落
	 * <P>key:空白停顿段落类型
	 * <P>value1:<段落控件, 停顿标记>
	 */
	private Map<BlankParagraphType, Map<WdParagraph, Integer>> blankParagraphCounts;
	
	private ConfigConnection configConnection;

	private Collection<String> names;

	static class StringPair {
		private String first;
		private String second;

		public StringPair(String first, String second) {
			this.first = first;
			this.second = second;
		}

		public String getFirst() {
			return this.first;
		}

		public String getSecond() {
			return this.second;
		}

		/**
		 * Both fields must be non-null or equals and hashCode throw; the hash is first * 13 +
		 * second.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof StringPair))
				return false;
			StringPair p = (StringPair) o;
			
			return (getFirst().equals(p.getFirst()) && (getSecond().equals(p.getSecond())));
		}
		
		public int hashCode(){
			return this.first.hashCode() * 13 + this.second.hashCode();
		}
	}

	
	private WordReport wordReport;

	private XmtTemplate template;

	private String defaultIdentifier;

	private String defaultScheme;

	/////////////////////////////////////////////////////////////////////////
	private java.lang.String outputName;// 输出文件名称

	private String fourthKeyText;

	private org.dalvibex.word.tagging.WordDocument wordDocument2;

	private DocumentMapping documentMapping2;

	/**
	 * Codes that are empty or start with "#" are skipped. "true" or "是" removes the row holding
	 * every control with this name, "false" or "否" keeps it, and any other value, including a
	 * missing one, is logged as invalid.
	 */
	private void removeRows() {		
		for (MapInfo element : getKeyActionMappings()) {
			String code = element.getKeyCode(KeyActionType.RemoveRow);
			if (StringUtils.isEmpty(code) || code.startsWith("#"))
				continue;
			String boolValue = this.wordReport.getReportSetting().getParameterAsString(code);
			if ("true".equalsIgnoreCase(boolValue) || "是".equals(boolValue)) {
				List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
				for (IWordControl control : controls) {
					XdmHelper.removeOwnerRow(control.getDom());
				}
			} else if (!("false".equalsIgnoreCase(boolValue) || "否".equals(boolValue)))
				logger.error(element.getName() + " RemoveRow.keyCode = " + boolValue + " (INVALID)");
		}
	}

	/**
	 * Uses the same value rules as removeRows, but removes the column holding each control.
	 */
	private void removeColumns() {
		for (MapInfo element : getKeyActionMappings()) {			
			String code = element.getKeyCode(KeyActionType.RemoveColumn);
			if (StringUtils.isEmpty(code) || code.startsWith("#"))
				continue;
			String boolValue = this.wordReport.getReportSetting().getParameterAsString(code);
			if ("true".equalsIgnoreCase(boolValue) || "是".equals(boolValue)) {
				List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
				for (IWordControl control : controls) {
					removeOwnerColumn(control.getDom(), element);
				}
			} else if (!("false".equalsIgnoreCase(boolValue) || "否".equals(boolValue)))
				logger.error(element.getName() + " RemoveColumn.keyCode = " + boolValue + " (INVALID)");
		}
	}

	private void removeOwnerColumn(XdmElement cellcontent, MapInfo src) {
		try {
			WdCell cell = XdmHelper.getOwnerCell(cellcontent);

			if (cell == null)
				return;
			WdTable table = cell.getOwnerTable();
			if (table == null)
				return;
			// Normalize the matrix before reading the row index, so that merged cells resolve to
			// one logic grid and a column index stays valid across rows.
			table.NormalizeMatrix();

			int rowIndex = cell.getRowIndex();
			if (rowIndex == -1)
				return;
			WdLogicRow row = (WdLogicRow) table.getLogicTable().getLogicRows().get(rowIndex);

			for (int i = 0; i < row.getCells().size(); i++) {
				// Merged cells point to one primary cell, so a column matches only where the
				// primary is this cell; only the first matching column is removed.
				if (row.getCell(i).getPrimaryCell() == cell) {
					table.removeColumn(i, 1, this.documentMapping2);
					break;
				}
			}
		} catch (Throwable t) {
			logger.error("removeColumn:" + src.getName() + " " + src.toString(), t);
		}
	}

	/**
	 * Header and footer controls are filled against the main instance, not the data instance;
	 * controls without a mapping are skipped.
	 */
	private void applyHeaderFooterMappings() {		
		DocumentMapping mapping = getMapping();
		for (WordDocument doc : wordDocument2.getHeaderDocuments()) {
			List<WdContentControl> controls = XdmHelper.getTypedChildren(doc, org.dalvibex.word.tagging.WordDocument.sdt);
			for (XdmElement element : controls) {
				if (!(element instanceof WdContentControl))
					continue;
				WdContentControl control = (WdContentControl) element;
				IMapInfo config = mapping.getMapping(control.getSourceTag());
				if (config == null) {
					continue;
				}
				fillControl(control, config, mapping, this.instance);
			}
		}
		for (WordDocument doc : wordDocument2.getFooterDocuments()) {
			List<WdContentControl> controls = XdmHelper.getTypedChildren(doc, org.dalvibex.word.tagging.WordDocument.sdt);
			for (XdmElement element : controls) {
				if (!(element instanceof WdContentControl))
					continue;
				WdContentControl control = (WdContentControl) element;
				IMapInfo config = mapping.getMapping(control.getSourceTag());
				if (config == null) {
					continue;
				}
				fillControl(control, config, mapping, this.instance);
			}
		}
	}

	/**
	 * Controls without a range are left untouched. A tuple build failure is printed and does not
	 * stop the caller's loop.
	 */
	private void fillControl(WdContentControl control, IMapInfo info, DocumentMapping root, XdmElement host) {
		if (control.getRange() == null)
			return;
		switch (info.getMapType()) {
		case Item:
		case Period:
		case LibItem:
			MapItemType item = (info instanceof MapItemType) ? (MapItemType) info : null;
			if (item != null)
				resolveFact(control, item, root, host);
			break;
		case Tuple:
			MapTuple tuple = (info instanceof MapTuple) ? (MapTuple) info : null;
			try {
				if (tuple != null)
					buildTuple(control, tuple, root, host);				
			} catch (DataModelException e) {				
				e.printStackTrace();				
			}
			break;
		case Section:
			MapSection section = (MapSection) info;
			fillSection(control, section, root, host);
			break;
		case Foreach:
			ForEach forEach = (info instanceof ForEach) ? (ForEach) info : null;
			if (forEach != null)
				buildForEach(control, forEach, root, host);
			break;
		case Region:
			MapRegion region = (MapRegion) info;
			buildRegion(control, region, root, host);
			break;
		case Placeholder:
			fillChildControls(control, info, root, host);
			break;
		case AxisTuple:
			MapAxisTuple mat = (info instanceof MapAxisTuple) ? (MapAxisTuple) info : null;
			if (mat != null) {
			}
			break;
		}
	}

	/**
	 * SetValue is applied to the placeholder before its children are filled. A null host falls
	 * back to the data instance for every child.
	 */
	private void fillChildControls(IWordControl control, IMapInfo info, DocumentMapping root, XdmElement host) {
		if (info == null || control == null) {
			return;
		}

		if (info instanceof MapPlaceholder) {
			MapPlaceholder place = (MapPlaceholder) info;
			{
				String code = place.getKeyCode(KeyActionType.SetValue);
				if (!StringUtils.isEmpty(code))
					setControlFromParameter(control, code, KeyActionType.SetValue);
			}
		}

		XdmElement targetHost = (host == null) ? this.dataInstance : host;
		List<IWordControl> cl2 = XdmHelper.getChildControls(control.getDom(), new ArrayList<IWordControl>());
		Iterator it = cl2.iterator();
		while (it.hasNext()) {
			IWordControl ctl = (IWordControl) it.next();
			IMapInfo config = null;
			String tag = ctl.getTag();
			config = root.getMapping(tag);
			 
			// Unmapped child tags are warned about and skipped, not treated as errors.
			if (config == null) {
				logger.warn("tag mapping not found :" + tag);
				continue;
			}

			WdContentControl cc = (WdContentControl) ctl;
			switch (config.getMapType()) {
			case Item:
			case Period:
			case LibItem:
				MapItemType item = (config instanceof MapItemType) ? (MapItemType) config : null;
				if (item != null)
					resolveFact(cc, item, root, targetHost);
				break;
			case Tuple:
				MapTuple tuple = (config instanceof MapTuple) ? (MapTuple) config : null;
				try {
					if (tuple != null)
						buildTuple(cc, tuple, root, targetHost);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
				break;
			case Section:
				MapSection section = (MapSection) config;
				fillSection(cc, section, root, targetHost);
				break;
			case Foreach:
				ForEach forEach = (config instanceof ForEach) ? (ForEach) config : null;
				if (forEach != null)
					buildForEach(cc, forEach, root, targetHost);
				break;
			case Region:
				MapRegion region = (MapRegion) config;
				buildRegion(cc, region, root, targetHost);
				break;
			case Placeholder:
				fillChildControls(cc, config, root, targetHost);
				break;
			case AxisTuple:
				MapAxisTuple mat = (config instanceof MapAxisTuple) ? (MapAxisTuple) config : null;
				if (mat != null) {
				}
				break;
			}
		}

		// Child controls are collected again because filling the children above may have changed
		// them.
		if (info.hasKeyAction(KeyActionType.OutputRangeValue)) {
			try {
				List<IWordControl> children = XdmHelper.getChildControls(control.getDom(), new ArrayList<IWordControl>());
				applyOutputRangeValue(info, children);
			} catch (Throwable e) {
				logger.error("output Range value", e);
			}
		}
	}

	/**
	 * True when no mapped item control below the node holds content and there is no chart.
	 */
	private boolean isFullyFilled(XdmElement node) {
		return checkFilled(node, false);
	}

	/**
	 * Returns false as soon as a mapped item control is not blank or a chart is found anywhere
	 * below. The sdtPr element holds control properties, not content, so it is skipped. With
	 * matchIsUnfilled set, an item with a DefaultText key action also counts as filled; nested
	 * levels always recurse through isFullyFilled, so the flag only affects direct children.
	 */
	private boolean checkFilled(XdmElement node, boolean matchIsUnfilled) {
		if (node instanceof WdContentControl) {
			WdContentControl sdt = (WdContentControl) node;
			MapItemType item = documentMapping2.getItem(sdt.getSourceTag());
			if (item != null &&  !isBlankControl(sdt, item))
				return false;
		}
		for (XdmNode child = node.firstChild(); child != null; child = child.getNextSibling()) {
			if (child.isElement()) {
				XdmElement elem = (XdmElement) child;
				String name = elem.getLocalName();
				if (!"sdtPr".equals(name)) {
					if ("sdt".equals(name)) {
						WdContentControl sdt = (child instanceof WdContentControl) ? (WdContentControl) child : null;
						if (sdt != null) {
							String tag = sdt.getTag();
							IMapInfo info = documentMapping2.tryGetMapping(tag);
							if (info != null) {
								MapItemType item = (info instanceof MapItemType) ? (MapItemType) info : null;
								if (item != null) {
									if (!isBlankControl(sdt, info))
										return false;
									if (matchIsUnfilled) {
										if (item.hasKeyAction(KeyActionType.DefaultText))
											return false;
									}
								}
							}
						}

					} else if ("chart".equals(name)) {
						return false;
					}
					if (!isFullyFilled(elem))
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * Splits "bean.prop" at the first dot and looks both parts up in upper case, e.g. "Fund.Name"
	 * reads property "NAME" of the first bean in list "FUND". Returns "" when there is no dot or
	 * no value, which lets callers fall back to the report parameter.
	 */
	private String resolveBeanValue(String fullName) {
		int ptr = fullName.indexOf(".");
		Map<String, List<DynaBean>> mapBean = reportBuilder.getBeanMap();
		
		String beanName ,propName ;
		beanName = ptr == -1 ? "" : fullName.substring(0, ptr);
		propName = ptr == -1 ? "" : fullName.substring(ptr + 1);
		List<DynaBean> list = mapBean.get(beanName.toUpperCase());
		if (list != null) {
			Object o = ((DynaBean) list.get(0)).get(propName.toUpperCase());
			if (o != null)
				return o.toString();
		}

		return "";
	}

	private void applySelectOptions() {
		try {			
			for (MapInfo element : getKeyActionMappings()) {				
				String code = element.getKeyCode(KeyActionType.SelectOption);
				if (!StringUtils.isEmpty(code)) {
					System.out.println("selectOption: " + code);
					String curOption = "";
					if (code.startsWith("$"))
						curOption = resolveBeanValue(code.substring(1));

					// The report parameter is looked up with the full code, including any leading
					// "$".
					if (StringUtils.isBlank(curOption))
						curOption = this.wordReport.getReportSetting().getParameterAsString(code);					
					if (StringUtils.isEmpty(curOption)) {
						logger.error("selectOption param=" + code + " value = null");
						// Skips every remaining key action of this element, not just SelectOption.
						continue;
					}

					// A boolean option keeps or drops the whole section: false removes it, true
					// leaves it. Only a single instance is handled; repeated controls are logged
					// and left in place.
					if ("true".equalsIgnoreCase(curOption) || "false".equalsIgnoreCase(curOption)) {
						boolean boolOption = XmlBoolean.valueOf(curOption.toLowerCase());
						if (!boolOption) {
							List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
							if (controls.size() == 1) {
								XdmElement node = ((IWordControl) controls.get(0)).getDom();
								if (node.getParent() != null)
									node.getParent().removeChild(node);
							} else if (controls.size() > 1) {
								logger.error("Unspport select option for repeatable section: " + element.getName());
							}
						}
					} else if (element instanceof MapSection) {
						// Any other value names one alternative among the sections that share this
						// primary section, by option text. Each alternative removes itself when
						// its own text differs, so only the chosen one stays.
						MapSection section = (MapSection) element;
						List<String> options = documentMapping2.getSectionOptions(section.getPrimarySection());
						Map<String, MapSection> mapOptions = new HashMap<String, MapSection>();
						for (String tag : options) {
							IMapInfo info = documentMapping2.getMapping(tag);
							if (info instanceof MapSection) {
								MapSection mapSection = (MapSection) info;
								mapOptions.put(mapSection.getOptionText(), mapSection);
							}
						}
						if (mapOptions.containsKey(curOption)) {
							if (!curOption.equals(section.getOptionText())) {
								List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
								if (controls.size() == 1) {
									XdmElement node = ((IWordControl) controls.get(0)).getDom();
									if (node.getParent() != null)
										node.getParent().removeChild(node);
								} else if (controls.size() > 1) {
									logger.error("Unspport select option for repeatable section: " + element.getName());
								}
							}
						} else {
							logger.error("selectOption param value = " + curOption + " is not a valid option, param name=" + code);
						}
					}

					else {
						logger.error("non section MUST NOT set SelectOption @" + element.getName() + " " + element.toString());
					}
				}

				code = element.getKeyCode(KeyActionType.RemoveSection);
				if (!StringUtils.isEmpty(code)) {
					String boolValue = "";
					if (code.startsWith("$"))
						boolValue = resolveBeanValue(code.substring(1));
					if (StringUtils.isBlank(boolValue))
						boolValue = this.wordReport.getReportSetting().getParameterAsString(code);
					
					if (StringUtils.isEmpty(boolValue)) {
						logger.error("RemoveSection param=" + code + " value = null");
						continue;
					}
					// True removes the section. A content control removes itself and `continue`
					// skips NotRemoveSection for this element; a cell only has its text cleared so
					// the table keeps its shape.
					if ("true".equalsIgnoreCase(boolValue) || "false".equalsIgnoreCase(boolValue)) {
						if (XmlBoolean.valueOf(boolValue.toLowerCase())) {
							List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
							if (controls.size() == 1) {
								XdmElement node = ((IWordControl) controls.get(0)).getDom();
								if (node instanceof WdContentControl) {
									((WdContentControl) node).removeControl(true);
									continue;
								} else if (node instanceof WdCell) {
									((WdCell) node).setText("");
								} else {
									if (node.getParent() != null)
										node.getParent().removeChild(node);
								}
							} else if (controls.size() > 1) {
								for (IWordControl control : controls) {
									XdmElement data = control.getDom();
									if (data instanceof WdContentControl) {
										((WdContentControl) data).removeControl(true);
									} else if (data instanceof WdCell) {
										((WdCell) data).setText("");
									} else {
										if (data.getParent() != null)
											data.getParent().removeChild(data);
									}
								}
								logger.debug("Unspport remove option (region) for repeatable section: " + element.getName());
							}
						}
					} else {
						logger.error("RemoveSection param=" + code + " value = " + boolValue + " is not boolean @tag=" + element.getName());
					}
				}

				code = element.getKeyCode(KeyActionType.NotRemoveSection);
				if (!StringUtils.isEmpty(code)) {
					String boolValue = "";
					if (code.startsWith("$"))
						boolValue = resolveBeanValue(code.substring(1));
					if (StringUtils.isBlank(boolValue))
						boolValue = this.wordReport.getReportSetting().getParameterAsString(code);
					
					if (StringUtils.isEmpty(boolValue)) {
						logger.error("NotRemoveSection param=" + code + " value = null");
						continue;
					}
					// The inverse of RemoveSection: only a false value removes the section.
					if ("true".equalsIgnoreCase(boolValue) || "false".equalsIgnoreCase(boolValue)) {
						if (!XmlBoolean.valueOf(boolValue.toLowerCase())) {
							List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
							if (controls.size() == 1) {
								XdmElement node = ((IWordControl) controls.get(0)).getDom();
								if (node instanceof WdContentControl) {
									((WdContentControl) node).removeControl(true);
								} else if (node instanceof WdCell) {
									((WdCell) node).setText("");
								} else {
									if (node.getParent() != null)
										node.getParent().removeChild(node);
								}
							} else if (controls.size() > 1) {
								for (IWordControl control : controls) {
									XdmElement data = control.getDom();
									if (data instanceof WdContentControl) {
										((WdContentControl) data).removeControl(true);
									} else if (data instanceof WdCell) {
										((WdCell) data).setText("");
									} else {
										if (data.getParent() != null) {
											data.getParent().removeChild(data);
										}
									}
								}
								logger.debug("Unspport remove option (region) for repeatable section: " + element.getName());
							}
						}
					} else {
						logger.error("NotRemoveSection param=" + code + " value = " + boolValue + " is not boolean @tag=" + element.getName());
					}
				}
			}
		} catch (Throwable t) {
			logger.error("selectOption by keyCode", t);
		}

		removeUnselectedOptions();
	}

	/**
	 * A control counts only while its node is still attached to the document; nodes removed
	 * earlier are not rooted.
	 */
	private boolean hasRootedControl(String tag) {
		Iterator<IWordControl> it = wordDocument2.getContentControlsFromName(tag).iterator();
		while (it.hasNext()) {
			IWordControl control = (IWordControl) it.next();
			if (control.getDom() != null && control.getDom().isRooted())
				return true;
		}
		return false;
	}

	/**
	 * For option groups with no RemoveSection or SelectOption code and no repetition, keeps the
	 * primary section and removes every alternative. It runs after the key-code actions so
	 * sections already decided there are skipped.
	 */
	private void removeUnselectedOptions() {		
		Collection<String> tags = documentMapping2.getPrimaryOptions();
		Iterator<String> it = tags.iterator();
		while (it.hasNext()) {
			String tag = (String) it.next();
			IMapInfo info = documentMapping2.getMapping(tag);
			if (!(info instanceof MapSection))
				continue;

			MapSection section = (MapSection) info;
			String removeCode = section.getKeyCode(KeyActionType.RemoveSection);
			String optionCode = section.getKeyCode(KeyActionType.SelectOption);
			if (!StringUtils.isEmpty(removeCode) || !StringUtils.isEmpty(optionCode) || section.isRepeatable())
				continue;

			// If the primary section is no longer attached to the document, the alternatives are
			// left alone.
			if (!hasRootedControl(tag)) {
				continue;
			}
			List<String> options = documentMapping2.getSectionOptions(tag);
			Iterator<String> it2 = options.iterator();
			while (it2.hasNext()) {
				String node = (String) it2.next();
				if (StringUtils.equals(node, tag))
					continue;
				List<IWordControl> controls = wordDocument2.getContentControlsFromName(node);
				for (IWordControl control : controls) {
					XdmElement dom = control.getDom();
					if (dom != null && dom.isRooted())
						dom.getParent().removeChild(dom);
				}
			}
		}
	}

	/**
	 * 记录空白停顿段落
	 * @param blankParagraph 段落控件
	 * @param blankCount 空白段落数量
	 * @param countType 空白段落类型
	 * @param fromFillEmptyRow fromFillEmptyRow
	 */
	private void recordBlankParagraph(WdParagraph blankParagraph, int blankCount, BlankParagraphType countType, boolean fromFillEmptyRow) {
		// A null paragraph is ignored. The maps are created lazily, and a later record for the
		// same paragraph and type overwrites the earlier count.
		if (blankParagraph == null) return;

		if (blankParagraphCounts == null) {
			blankParagraphCounts = new HashMap<BlankParagraphType, Map<WdParagraph, Integer>>();
		}
		Map<WdParagraph, Integer> blankParagraphMap = blankParagraphCounts.get(countType);
		if (blankParagraphMap == null) {
			blankParagraphMap = new HashMap<WdParagraph, Integer>();
			blankParagraphCounts.put(countType, blankParagraphMap);
		}

		blankParagraphMap.put(blankParagraph, blankCount);
	}
}
