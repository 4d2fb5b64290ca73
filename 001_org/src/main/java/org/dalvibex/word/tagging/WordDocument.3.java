package org.dalvibex.word.tagging;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.TaggingType;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xmlmind.util.ArrayUtil;

/**
 * Word document tree that keeps lazily built lookup caches of its content controls, by tag and by
 * id, plus table cell controls when the tagging type is Axis.
 */
public class WordDocument extends XdmDocument implements IWordDocument {
	private static final Logger logger = Logger.getLogger(WordDocument.class);

	/**
	 * 当前文档下所有的内容控件
	 */
	private List<WdContentControl> controls = new ArrayList<>();

	/**
	 * Each value is either a single control or an array of two or more controls. Both maps are
	 * built together on the first lookup, so a null idControls means neither map exists yet.
	 */
	private Map<String, Object> idControls;
	private Map<String, Object> tagControls;

	/**
	 * Maps each lost anchor tag to the rooted table that reported it. It is filled only during a
	 * full Axis cell-cache pass.
	 */
	private Map<String, WdTable> tableLostAxisCellInfos;

	public static final QName sdt = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdt");

	private OPCPackage m_package;
	private PackagePart _documentPart;
	private DocumentMapping _mapping;
	private XdmDocument _customizeContentDoc;
	private List<WordDocument> _sectionCustomDocuments;
	private WordDocument _glossary;

	/**
	 * Number of controls in the list at the moment the caches were built.
	 */
	private int _parsedControlSize;
	
	/**
	 * document 结束时自动保存到 docx 文档（默认值为 false）
	 */
	private boolean _autoSaveBeforeClose = false;

	/**
	 * 新加入内容控件时缓存
	 * 
	 * @param cc
	 * @param init 是否自动初始化缓存
	 */
	public void addNewTagControls(WdContentControl cc, boolean init) {
		if (cc == null)
			return;
		String tag = cc.getTag();
		if (tag == null)
			return;

		// The empty tag and id are passed only to trigger the cache build.
		if (tagControls == null) {
			if (!init)
				return;
			// 强制初始化
			this.getContentControl("", "");
		}
		Object o = tagControls.get(tag);
		if (o == null)
			tagControls.put(tag, cc);
		else if (o instanceof IWordControl) {
			if ((o != cc))
				tagControls.put(tag, new IWordControl[] { (IWordControl) o, cc });
		} else {
			IWordControl[] ctrs = (IWordControl[]) o;
			if (!ArrayUtils.contains(ctrs, cc))
				tagControls.put(tag, (IWordControl[]) ArrayUtil.append(ctrs, cc));
		}

		// A tag like "a@b@c" is also registered under "a@b", the part before the last '@', so a
		// lookup by the parent name finds it.
		int pos = tag.lastIndexOf('@');
		if (pos != -1) {
			String parent = tag.substring(0, pos);
			o = tagControls.get(parent);
			if (o == null)
				tagControls.put(parent, cc);
			else if (o instanceof IWordControl) {
				if ((o != cc))
					tagControls.put(parent, new IWordControl[] { (IWordControl) o, cc });
			} else {
				IWordControl[] ctrs = (IWordControl[]) o;
				if (!ArrayUtils.contains(ctrs, cc))
					tagControls.put(parent, (IWordControl[]) ArrayUtil.append(ctrs, cc));
			}
		}

		// Nested sdt elements that are content controls are passed on as well.
		for (XdmElement descendant : XdmHelper.descendants(cc, sdt)) {
			if (descendant instanceof WdContentControl) {
				this.addNewTagControls((WdContentControl) descendant);
			}
		}
	}

	public <T extends IWordControl> List<T> getTypedControlsFromName(String name, XdmElement container,
			Class<T> classOfT) {
		List<T> result = new ArrayList<>();
		if (StringUtils.isEmpty(name))
			return result;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				// Filters by both container ancestry and runtime type.
				if (wc.isLogicDecedantOf(container) && classOfT.isAssignableFrom(wc.getClass()))
					result.add((T) wc);
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				for (IWordControl wc : ccs) {
					if (wc.isLogicDecedantOf(container) && classOfT.isAssignableFrom(wc.getClass()))
						result.add((T) wc);
				}
				return result;
			}
		}
		return result;
	}

	public IWordControl getContentControlFromName(String name, XdmElement container) {
		// Tag caches belong to one document, so a container owned by another WordDocument is
		// searched by that document.
		if (container != null && container.getOwnerDocument() != this
				&& container.getOwnerDocument() instanceof WordDocument) {
			// container 属于其他文档时，由该文档查询
			return ((WordDocument) container.getOwnerDocument()).getContentControlFromName(name, container);
		}

		if (StringUtils.isEmpty(name))
			return null;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				if (wc.isLogicDecedantOf(container))
					return wc;
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				for (IWordControl wc : ccs) {
					if (wc.isLogicDecedantOf(container))
						return wc;
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * 获得逻辑上满足要求的内容控件
	 * 
	 * @param name
	 * @param container
	 * @return
	 */
	public List<IWordControl> getContentControlsFromName(String name, XdmElement container) {
		if (container != null && container.getOwnerDocument() != this
				&& container.getOwnerDocument() instanceof WordDocument) {
			// container 属于其他文档时，由该文档查询
			return ((WordDocument) container.getOwnerDocument()).getContentControlsFromName(name, container);
		}
		List<IWordControl> result = new ArrayList<>();
		if (StringUtils.isEmpty(name))
			return result;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				if (wc.isLogicDecedantOf(container))
					result.add(wc);
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				// With more than 100 candidates, scanning the container's subtree replaces testing
				// the ancestry of each candidate.
				if (ccs.length > 100 && container != null)
					return XdmHelper.getWordControls(container, name);
				for (IWordControl wc : ccs) {
					if (wc.isLogicDecedantOf(container))
						result.add(wc);
				}
				return result;
			}
		}
		return result;
	}

	public boolean constainsControl(String name, XdmElement container) {
		if (container != null && container.getOwnerDocument() != this
				&& container.getOwnerDocument() instanceof WordDocument) {
			// container 属于其他文档时，由该文档查询
			return ((WordDocument) container.getOwnerDocument()).constainsControl(name, container);
		}
		if (StringUtils.isEmpty(name))
			return false;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				if (wc.isLogicDecedantOf(container))
					return true;
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				if (ccs.length > 100 && container != null)
					return !XdmHelper.getWordControls(container, name).isEmpty();
				for (IWordControl wc : ccs) {
					if (wc.isLogicDecedantOf(container))
						return true;
				}
				return false;
			}
		}
		return false;
	}

	public boolean containsContentControl(String name, XdmElement container) {
		if (StringUtils.isEmpty(name))
			return false;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				if (wc.isLogicDecedantOf(container))
					return true;
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				for (IWordControl wc : ccs) {
					if (wc.isLogicDecedantOf(container))
						return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * 通过唯一名称来获取相应的内容控件
	 * 
	 * @param name
	 * @return
	 * @see WdContentControl
	 */
	public List<IWordControl> getContentControlsFromName(String name) {
		List<IWordControl> result = new ArrayList<>();
		if (StringUtils.isEmpty(name))
			return result;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				result.add(wc);
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				for (IWordControl wc : ccs) {
					result.add(wc);
				}
			}
		}
		// Section custom documents are consulted only when this document has no match. The first
		// one that has matches is returned.
		if (result.isEmpty() && _sectionCustomDocuments != null) {
			for (WordDocument document : _sectionCustomDocuments) {
				List<IWordControl> ctrs = document.getContentControlsFromName(name);
				if (!ctrs.isEmpty())
					return ctrs;
			}
		}
		return result;
	}

	public <T extends IWordControl> List<T> getTypedControlsFromName(String name, Class<T> classOfT) {
		List<T> result = new ArrayList<>();
		if (StringUtils.isEmpty(name))
			return result;
		Object o = null;
		if (this.tagControls == null) {
			// 初始化缓存
			this.getContentControl(name, "");
		}
		o = tagControls.get(name);
		if (o != null) {
			if (o instanceof IWordControl) {
				IWordControl wc = (IWordControl) o;
				if (classOfT.isAssignableFrom(wc.getClass()))
					result.add((T) wc);
			} else if (o instanceof IWordControl[]) {
				IWordControl[] ccs = (IWordControl[]) o;
				for (IWordControl wc : ccs) {
					if (classOfT.isAssignableFrom(wc.getClass()))
						result.add((T) wc);
				}
				return result;
			}
		}
		return result;
	}

	/**
	 * 通过 id,tag 缓存控件，提高查询效率
	 * 
	 * @param cc
	 */
	public void cacheControl(IWordControl cc) {
		if (this.idControls == null)
			return;
		String id = cc.getId();
		String tag = cc.getTag();
		if (StringUtils.isEmpty(id) == false && cc instanceof WdContentControl) {
			WdContentControl wc = (WdContentControl) cc;

			Object o = this.idControls.get(id);
			if (o == null)
				this.idControls.put(id, cc);
			else {
				if (o instanceof WdContentControl) {
					this.idControls.put(id, new WdContentControl[] { (WdContentControl) o, wc });
				} else {
					WdContentControl[] all = (WdContentControl[]) o;
					all = (WdContentControl[]) ArrayUtil.append(all, wc, WdContentControl.class);
					this.idControls.put(id, all);
				}
			}
		}

		if (StringUtils.isEmpty(tag) == false) {
			Object o = this.tagControls.get(tag);
			if (o == null)
				this.tagControls.put(tag, cc);
			else {
				if (o instanceof IWordControl)
					this.tagControls.put(tag, new IWordControl[] { (IWordControl) o, cc });
				else {
					IWordControl[] all = (IWordControl[]) o;
					all = (IWordControl[]) ArrayUtil.append(all, cc, IWordControl.class);
					this.tagControls.put(tag, all);
				}
			}
		}
	}

	/**
	 * 清除 controls 中不存在于 doc 中的元素
	 * 
	 * @param checkRoot
	 */
	public void clearRemovedControls(boolean checkRoot) {
		// The caches are updated only if they have already been built.
		boolean freshCache = this.tagControls != null;

		List<WdContentControl> all = new ArrayList<>(this.controls.size());
		for (WdContentControl cc : this.controls) {
			if (cc == null)
				continue;
			if (cc.isRemoved() == false) {
				all.add(cc);
			} else {
				// With checkRoot, a control flagged as removed is kept while it is still attached
				// to the tree.
				if (checkRoot) {
					if (cc.isRooted())
						all.add(cc);
					else if (freshCache)
						this.removeControlCache(cc);
				} else {
					if (freshCache)
						this.removeControlCache(cc);
				}
			}
		}
		this.controls = all;
	}

	public void removeControlCache(IWordControl cc) {
		if (cc == null)
			return;
		String tag = cc.getTag();
		String id = cc.getId();
		if (StringUtils.isEmpty(id) == false && cc instanceof WdContentControl && this.idControls != null) {
			WdContentControl wc = (WdContentControl) cc;

			Object o = this.idControls.get(id);
			if (o != null) {
				if (o instanceof WdContentControl) {
					this.idControls.remove(id);
				} else {
					WdContentControl[] all = (WdContentControl[]) o;
					all = (WdContentControl[]) ArrayUtil.remove(all, wc);

					// Collapsing a one-element array to its single element keeps the rule that
					// arrays hold two or more controls.
					if (all.length > 1)
						this.idControls.put(id, all);
					else if (all.length == 0)
						this.idControls.remove(id);
					else
						this.idControls.put(id, all[0]);
				}
			}
		}
		if (StringUtils.isEmpty(tag) == false && this.tagControls != null) {
			Object o = this.tagControls.get(tag);
			if (o != null) {
				if (o instanceof IWordControl) {
					if (cc == o) {
						this.tagControls.remove(tag);
					}
				} else {
					IWordControl[] all = (IWordControl[]) o;
					all = (IWordControl[]) ArrayUtil.remove(all, cc);
					if (all.length > 1)
						this.tagControls.put(tag, all);
					else if (all.length == 0)
						this.tagControls.remove(tag);
					else
						this.tagControls.put(tag, all[0]);
				}
			}
		}
	}

	/**
	 * 注意
	 * <p>
	 * 请首先填写 tag，如果没有 tag，则填写 id
	 * 
	 * @param tag
	 * @param id
	 * @return
	 */
	@Override
	public IContentControl getContentControl(String tag, String id) {
		// The first call builds both caches from the controls list. Later calls only read the
		// maps.
		if (this.idControls == null) {
			this._parsedControlSize = this.controls.size();

			// 建立缓存
			this.idControls = new HashMap<>();
			this.tagControls = new HashMap<>();

			for (WdContentControl wc : this.controls) {
				cacheControl(wc);
			}
			// Cell controls are cached only under Axis tagging.
			if (this._mapping != null && this._mapping.getTaggingType() == TaggingType.Axis) {
				this.cacheCellControls();
			}
		}
		// The tag takes precedence over the id. When several controls match, the first one cached
		// is returned.
		if (tag != null) {
			Object o = this.tagControls.get(tag);
			if (o != null) {
				if (o instanceof IContentControl)
					return (IContentControl) o;
				else {
					IContentControl[] ccs = (IContentControl[]) o;
					return ccs[0];
				}
			}
		}
		if (id != null) {
			Object o = this.idControls.get(id);
			if (o != null) {
				if (o instanceof WdContentControl)
					return (WdContentControl) o;
				else {
					WdContentControl[] ccs = (WdContentControl[]) o;
					return ccs[0];
				}
			}
		}
		return null;
	}

	/**
	 * 删除某单个表格的所有单元控件的缓存
	 * 
	 * @param table
	 * @param checkCC
	 *            检查单元内的内容控件是否需要单独删除
	 */
	public void removeCellControls(WdTable table, boolean checkCC) {
		// After axis initialization, the cell controls are in the cache and must be dropped.
		// Before it, only content controls inside cells can be cached, and they are removed only
		// when checkCC is true.
		if (table.isAxisInitialized()) {
			// 存在换表打印单元控件
			for (WdRow r : table.getRows()) {
				for (WdCell c : r.getCells()) {
					WdCellControl cc = c.getCellControl();
					if (cc == null) {
						// 有可能是单元格内容控件( checkCC=true 时检查)
						if (checkCC) {
							WdContentControl wc = c.getContentControl();
							if (wc != null)
								removeControlCache(wc);
						}
						continue;
					}
					this.removeControlCache(cc);
				}
			}
		} else {
			// 尚未初始化换表打印时，仅在 checkCC=true 时清除单元格内控件的缓存
			if (checkCC) {
				for (WdRow r : table.getRows()) {
					for (WdCell c : r.getCells()) {
						WdContentControl cc = c.getContentControl();
						if (cc != null)
							removeControlCache(cc);
						else {
							WdCellControl cellCc = c.getCellControl();
							// The cell control is detached from the cell as well as removed from
							// the cache.
							if (cellCc != null) {
								removeControlCache(cellCc);
								// 移除单元格控件
								c.setCellControl(null);
							}
						}
					}
				}
			}
		}
	}

	public void cacheCellControls(WdTable table, WdTable previousTable, boolean checkCC) {
		if (this.tagControls == null)
			// 缓存尚未建立
			return;
		// Entries for this table are removed first, so reinitializing the table does not leave
		// stale or doubled cell controls in the cache.
		this.removeCellControls(table, checkCC);
		// Links this table to the preceding table's logic table. For the first table the link is
		// null.
		table.getLogicTable()
				.setPreviousTable(previousTable != null ? previousTable.getLogicTable() : null);
		try {
			table.getLogicTable().initAxisLogicTable(this._mapping, this._mapping.getMapping(XdmHelper.getParentControl(table)));
			table.setAxisInitialized(true);
			WdLogicTable logicTable = table.getLogicTable();
			if (this.tableLostAxisCellInfos != null && table.isRooted() && logicTable.lostAnchorTags != null
					&& !logicTable.lostAnchorTags.isEmpty()) {
				for (String tag : logicTable.lostAnchorTags.values()) {
					this.tableLostAxisCellInfos.put(tag, table);
				}
			}
		} catch (Throwable e) {
			// A failure is printed and does not stop caching. The logic rows that exist are still
			// cached below.
			System.out.println(table.getInnerText());
			e.printStackTrace();
		}

		for (WdLogicRow r : table.getLogicRows()) {
			for (WdLogicCell c : r.getCells()) {
				if (c == null)
					continue;

				WdCellControl cc = c.getPrimaryCell().getCellControl();
				if (cc == null) {
					// 有可能是单元格内容控件(checkCC=true 时检查)
					if (checkCC) {
						WdContentControl wc = c.getPrimaryCell().getContentControl();
						if (wc != null)
							cacheControl(wc);
					}
					continue;
				}
				// Cell controls are keyed by their source tag, so several cells can end up under
				// one key.
				String tag = cc.getSourceTag();
				Object o = this.tagControls.get(tag);
				if (o == null)
					this.tagControls.put(tag, cc);
				else {
					if (o instanceof IWordControl) {
						if (o != cc)
							this.tagControls.put(tag, new IWordControl[] { (IWordControl) o, cc });
					} else {
						IWordControl[] all = (IWordControl[]) o;
						all = (IWordControl[]) ArrayUtil.append(all, cc, IWordControl.class);
						this.tagControls.put(tag, all);
					}
				}
			}
		}
	}

	/**
	 * 为所有表格建立换表打印单元控件缓存
	 */
	public void cacheCellControls() {
		// Runs once per document. The flag is set only after all tables are processed.
		if (this.isAxisInitialized())
			return;
		// 仅 Axis 标注方式下处理
		if (_mapping == null || this._mapping.getTaggingType() != TaggingType.Axis)
			return;

		if (this.tableLostAxisCellInfos == null)
			this.tableLostAxisCellInfos = new HashMap<>();
		this.tableLostAxisCellInfos.clear();

		List<WdTable> tables = this.getTables();
		WdTable previousTable = null;

		for (XdmElement ele : tables) {
			if (!(ele instanceof WdTable))
				continue;
			WdTable table = (WdTable) ele;
			cacheCellControls(table, previousTable, false);

			// 重置上一个表格
			if (previousTable != null)
				previousTable.reset();
			previousTable = table;
		}

		if (previousTable != null)
			previousTable.reset();

		this.setAxisInitialized(true);
	}

	private Map<String, WdPlaceholderText> cachedPlaceholder = new HashMap<>();
	private PackagePart _customSectionsPart;
	private PackagePart _sysCustomSectionsPart;
	private URI _customSectionUri;

	/**
	 * 按名称获取占位符文本
	 * 
	 * @param name
	 * @return
	 */
	public WdPlaceholderText getPlaceholder(String name) {
		// An unknown name gets an empty placeholder, which is cached so later calls return the
		// same instance.
		WdPlaceholderText text = cachedPlaceholder.get(name);
		if (text == null) {
			if (this._glossary != null && this._glossary._docParts != null) {
				for (WdDocPart e : this._glossary._docParts) {
					if (name.equals(e.getPlaceholderName())) {
						text = e.getPlaceholderText();
						cachedPlaceholder.put(name, text);
						break;
					}
				}
			}
			if (text == null) {
				text = new WdPlaceholderText();
				cachedPlaceholder.put(name, text);
			}
		}
		return text;
	}

	public void close() {
		// Without auto-save the package is left open. OPCPackage.close writes pending changes back
		// to the package.
		if (this.m_package != null && this._autoSaveBeforeClose) {
			try {
				this.m_package.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取自定义xml部件的文档
	 * 
	 * @return
	 */
	public XdmDocument getCustomizeDocument() {
		// 自定义部件尚未初始化时先加载
		if(this._customSectionUri == null) {
			// Errors are printed, and the current value is returned, which may be null.
			try {
				this.getCustomizeContentDoc(this._documentPart);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return this._customizeContentDoc;
	}
}
