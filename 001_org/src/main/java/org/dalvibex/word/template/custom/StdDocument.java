/*
 * Represents an XML document of item tables, concept labels, exclusion rules, variance concepts,
 * row-sub concepts and vertical sum rules, whose typed nodes come from createElement. A template's
 * own file, named in its config.ini, is loaded first and then merged with the better of the
 * bundled std_concepts.xml and a cached remote copy, picked by their version attribute. With no
 * own file, loadDefault uses that best default alone, while load uses only the bundled resource.
 * Lookup indexes over tables, items and labels are built lazily on first use and then cached, and
 * the merge fills them before adding the default's entries.
 */
package org.dalvibex.word.template.custom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.cache.CacheType;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.report.MappingCacheValue;
import org.dalvibex.word.template.XmtTemplate;

import system.io.Path;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

/**
 * 自定义科目文档对象
 */
public class StdDocument extends XdmDocument {
	private static final Logger logger = Logger.getLogger(StdDocument.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Set as a side effect of getConfigFilePath when the config.ini key std_concepts_droplist
	 * equals "true".
	 */
	private boolean _isDropdownList;
    /**
     * Set by getConfigFilePath when the same std_concepts_droplist key equals "mix", so at most
     * one of the two flags is true after that call.
     */
    private boolean _isMisList;
	private String fullName;
	/**
	 * Cached union of item labels from all tables, without "其他" and "其它"; built on the first
	 * getItemLabels call and never rebuilt.
	 */
	private HashSet<String> _labels;
	/**
	 * When false, mergeStdDocument does nothing and load skips the bundled resource when no own
	 * file is configured.
	 */
	private boolean loadDefault = true;
	private BigDecimal version = BigDecimal.ZERO;

	/**
	 * 加载默认
	 * @return the loadDefault
	 */
	public boolean isLoadDefault() {
		return loadDefault;
	}

	/**
	 * 将loadDefault设置为指定布尔
	 * @param loadDefault the loadDefault to set
	 */
	public void setLoadDefault(boolean loadDefault) {
		this.loadDefault = loadDefault;
	}

	public BigDecimal getVersion() {
		// A null set through setVersion reads back as zero, so version comparisons in
		// loadBestDocument never see null.
		return version == null ? BigDecimal.ZERO : version;
	}

	public void setVersion(BigDecimal version) {
		this.version = version;
	}

	/**
	 * Returns the template's attached document if present; otherwise loads by config path,
	 * checking the mapping cache first, or falls back to the best default when no own file is
	 * configured. Returns null on a missing server or template, or when loading fails.
	 */
	public static StdDocument loadDefault(ServerContext server, XmtTemplate template) {
		if (template != null && template.getStdDocument() != null) {
			return template.getStdDocument();
		}
		if (server != null && template != null) {
			StdDocument doc = new StdDocument();
			// Besides the path, this call sets the dropdown and mix flags on this new document; on
			// a cache hit that document is discarded.
			String path = doc.getConfigFilePath(server, template);
			if (!StringUtils.isEmpty(path)) {
				String tName = template.getTemplateFullPath(server);
				if (!StringUtils.isEmpty(tName)) {
					// The mapping cache is keyed by the template's full path, and its value is
					// keyed again by the config file path, so one template can hold documents for
					// several files.
					Object cache = server.getCacheManager().getCache(CacheType.Mapping, tName);
					if (cache instanceof MappingCacheValue) {
						MappingCacheValue mc = (MappingCacheValue)cache;
						if (mc != null) {
							cache = mc.get(path);
							if (cache instanceof StdDocument) {
								doc = (StdDocument)cache;
								template.setStdDocument(doc);
								return doc;
							}
						}
					}
				}
				try {
					// Exclusion rules are read right after parsing, before the merge, so the
					// defaults added by initExcludeItems depend only on this file's own excludes.
					doc.load(path);
					doc.fullName = path;
					doc.initExcludeItems();
					// The document is attached to the template before merging, so a merge failure
					// still leaves the loaded file attached.
					template.setStdDocument(doc);
					doc.mergeStdDocument(server);
					if (!StringUtils.isEmpty(tName)) {
						Object cache = server.getCacheManager().getCache(CacheType.Mapping, tName);
						// Creates and registers an empty MappingCacheValue when the template has
						// none yet, so the put below always has a target.
						if (!(cache instanceof MappingCacheValue)) {
							cache = new MappingCacheValue();
							server.getCacheManager().cache(CacheType.Mapping, tName, cache);
						}
						if (cache instanceof MappingCacheValue) {
							MappingCacheValue mc = (MappingCacheValue)cache;
							if (mc != null) {
								mc.put(path, doc);
							}
						}
					}
					return doc;
				} catch (IOException e) {
					logger.error("load error: " + path, e);
				}
			} else {
				try {
					// If neither the bundled nor the remote copy loads, this stores and returns
					// null.
					doc = doc.loadBestDocument(server);
					template.setStdDocument(doc);
					return doc;
				} catch (Exception e) {
					logger.error("load error: " + path, e);
				}
			}

		}
		return null;
	}

	/**
	 * Merges the best default document into this one: exclusion rules, tables, items, concept
	 * labels, variance concepts, row-sub concepts and vertical rules, each only where this
	 * document lacks them.
	 */
	private void mergeStdDocument(ServerContext server) {
		// 合并默认的标准科目文件（内置资源或网络缓存）
		if (!isLoadDefault()) {
			return;
		}
		StdDocument doc = loadBestDocument(server);
		if (doc != null) {
			// Indexes are built from this document's own elements first; they are lazy and cached,
			// so building them after the merge would miss the merged entries.
			initTables();
			// Caches the label set now, so later getItemLabels calls return only this document's
			// own table labels.
			this.getItemLabels();
			initItems();
			for (ExcludeItem i : doc.getExcludeItems()) {
				if (!this.getExcludeItems().contains(i)) {
					this.getExcludeItems().add(i);
				}
			}
			for (CustomTable tableFrom : doc.getAllTable()) {
				CustomTable tableTo = null;
				// A default table matches an existing one through the first of its '|' separated
				// names already registered here; for example, names "A|B" where only B exists here
				// maps to B's table.
				for (String name : StringUtils.split(tableFrom.getNames(), '|')) {
					if (!StringUtils.isEmpty(name)) {
						CustomTable t = this.getTable(name);
						if (t != null) {
							tableTo = t;
							break;
						}
					}
				}
				if (tableTo == null) {
					for (String name : StringUtils.split(tableFrom.getNames(), '|')) {
						// No match: the default table itself is registered under all its names.
						if (!StringUtils.isEmpty(name)) 
							this._tables.put(name, tableFrom);
					}
					// putAll replaces any item list already stored under the same name with the
					// default's list.
					this._items.putAll(tableFrom.getItems());
					for (Entry<String, String[]> entry : tableFrom.getConceptLabels().entrySet()) {
						String[] labels = this._conceptLabels.get(entry.getKey());
						if (labels == null) {
							this._conceptLabels.put(entry.getKey(), entry.getValue());
						} else {
							for (String label : entry.getValue()) {
								if (ArrayUtil.indexOf(labels, label) == -1) {
									// Labels are unioned per concept; own ["a"] with default
									// ["a","b"] becomes ["a","b"], keeping own order first.
									labels = (String[])ArrayUtil.append(labels, label);
								}
							}
							this._conceptLabels.put(entry.getKey(), labels);
						}
					}
					continue;
				} else {
					for (String name : StringUtils.split(tableFrom.getNames(), '|')) {
						// Every name of the default table now points at the matched existing
						// table, so both name sets resolve to one table.
						if (!StringUtils.isEmpty(name)) 
							this._tables.put(name, tableTo);
					}
				}
				tableTo.mergeCustomItems(tableFrom);
				this._items.putAll(tableFrom.getItems());
				for (Entry<String, String[]> entry : tableFrom.getConceptLabels().entrySet()) {
					String[] labels = this._conceptLabels.get(entry.getKey());
					if (labels == null) {
						this._conceptLabels.put(entry.getKey(), entry.getValue());
					} else {
						for (String label : entry.getValue()) {
							if (ArrayUtil.indexOf(labels, label) == -1) {
								labels = (String[])ArrayUtil.append(labels, label);
							}
						}
						this._conceptLabels.put(entry.getKey(), labels);
					}
				}
			}
			// If this document has no variance concepts, all default ones are taken; otherwise
			// missing ones are added only when the default has strictly more, so own 3 against
			// default 3 adds nothing.
			if (this.getItemVarianceConcepts().isEmpty() && !doc.getItemVarianceConcepts().isEmpty()) {
				this.getItemVarianceConcepts().addAll(doc.getItemVarianceConcepts());
			} else if (doc.getItemVarianceConcepts().size() > this.getItemVarianceConcepts().size()) {
				for (ItemVarianceConcept concept : doc.getItemVarianceConcepts()) {
					if (!this.getItemVarianceConcepts().contains(concept)) {
						this.getItemVarianceConcepts().add(concept);
					}
				}
			}
			addSubConcepts(doc);
			addVeritcalRules(doc);
		}
	}
	
	/**
	 * Fills the exclusion list once from the children of top-level excludes elements. If none of
	 * them mentions "取得" in its text or exclude value, three built-in rules are appended. If
	 * getExcludeItems has already created the list, this returns at once and adds nothing.
	 */
	private void initExcludeItems() {
		if (this._excludeItems != null) {
			return;
		}
		boolean isStockDirection = false;
		this._excludeItems = new ArrayList<ExcludeItem>();
		for (XdmElement e : this.getDocumentElement().elements()) {
			if (e instanceof CustomTable || !"excludes".equals(e.getLocalName())) {
				continue;
			}
			for (XdmElement e2 : e.elements()) {
				if (e2 instanceof ExcludeItem) {
					ExcludeItem i = (ExcludeItem)e2;
					this._excludeItems.add(i);
					if (i.getText().contains("取得") || i.getExclude().contains("取得")) {
						isStockDirection = true;
					}
				}
			}
		}
		if (!isStockDirection) {
			ExcludeItem i = new ExcludeItem("", "exclude", "", this);
			i.setExcludeType("start");
			i.setText("取得|购买");
			i.setExclude("处置");
			this._excludeItems.add(i);
			i = new ExcludeItem("", "exclude", "", this);
			i.setExcludeType("contains");
			i.setText("投资活动");
			i.setExclude("筹资活动");
			this._excludeItems.add(i);
			i = new ExcludeItem("", "exclude", "", this);
			i.setExcludeType("end");
			i.setText("金融资产");
			i.setExclude("金融负债");
			this._excludeItems.add(i);
		}
	}

	public String getFullName() {
		return fullName;
	}

	public Set<String> getItemLabels() {
		if (this._labels == null) {
			HashSet<String> labels = new HashSet<String>();
			for (CustomTable table : getAllTable()) {
				for(String s : table.getItemLabels()) {
					labels.add(s);
				}
			}
			labels.remove("其他");
			labels.remove("其它");
			this._labels = labels;
		}
		return _labels;
	}

	/**
	 * 是否开启下拉列表
	 * 
	 * @return the _isDropdownList
	 */
	public boolean isDropDownList() {
		return _isDropdownList;
	}

	public void setDropDownList(boolean val) {
		_isDropdownList = val;
	}

	public boolean isMixList() {
		return _isMisList;
	}

	public void setMixList(boolean value) {
		_isMisList = value;
	}

	/**
	 * Loads this document in place: the template's own file plus the merged defaults, or else the
	 * bundled resource alone when loadDefault is set. Any failure, including errors, is logged and
	 * not thrown.
	 */
	public void load(ServerContext serverContext, XmtTemplate template) {
		try {
			String path = getConfigFilePath(serverContext, template);
			if (!StringUtils.isEmpty(path)) {
				load(path);
				this.fullName = path;
				this.initExcludeItems();
			} else if (isLoadDefault()) {
				InputStream stream = ItemAlias.class.getResourceAsStream("/org/dalvibex/word/report/std_concepts.xml");
				if (stream != null) {
					try {
						load(stream);
						this.fullName = "/org/dalvibex/word/report/std_concepts.xml";
						this.initExcludeItems();
					} finally {
						IOUtils.closeQuietly(stream);
					}
				}
				return;
			}
			// The merge runs only when an own file was found.
			mergeStdDocument(serverContext);
		} catch (Throwable e) {
			logger.error("自定义科目加载文件失败！", e);
		}
	}

	/**
	 * Loads the bundled std_concepts.xml and the remote copy as held in the local XBRL cache, then
	 * returns the one with the higher version attribute; on a tie the bundled copy wins. For
	 * example, bundled 1.2 and remote 1.3 gives the remote one, and with only one available that
	 * one is returned.
	 */
	private StdDocument loadBestDocument(ServerContext server) {
		String url = "http://www.galnevel.com.cn/xbrl/tagging/std_concepts.xml";
		StdDocument element_lacal = null;
		InputStream stream_lacal = ItemAlias.class.getResourceAsStream("/org/dalvibex/word/report/std_concepts.xml");
		if (stream_lacal != null) {
			try {
				element_lacal = new StdDocument();
				element_lacal.load(stream_lacal);
				element_lacal.fullName = "/org/dalvibex/word/report/std_concepts.xml";
				element_lacal.initExcludeItems();
				element_lacal.setVersion(system.lang.Decimal.parse(element_lacal.getDocumentElement().getAttributeValue("version")));
			} catch (Exception e) {
				logger.error("load http custom items: /org/dalvibex/word/report/std_concepts.xml", e);
			} finally {
				IOUtils.closeQuietly(stream_lacal);
			}
		}

		StdDocument element_http = null;
		XbrlUrlResolver manager = new XbrlUrlResolver();
		// The resolver reads from the server's configured XBRL cache directory when one is set,
		// otherwise from its own default location.
		String baseDir = server != null ? server.getRunningParams().getXbrlCacheHome() : null;
		if (!StringUtils.isEmpty(baseDir)) {
			manager.setCacheBase(baseDir);
		}
		InputStream stream_http = manager.resolverLocalFile(url);
		if (stream_http != null) {
			try {
				element_http = new StdDocument();
				element_http.load(stream_http);
				// The remote copy gets its version but no fullName, and its exclusion rules are
				// not initialised here.
				element_http.setVersion(system.lang.Decimal.parse(element_http.getDocumentElement().getAttributeValue("version")));
			} catch (Exception e) {
				logger.error("load http custom items: " + url, e);
			} finally {
				IOUtils.closeQuietly(stream_http);
			}
		}
		IOUtils.closeQuietly(manager);
		if (element_lacal != null && element_http == null) {
			return element_lacal;
		} else if (element_lacal == null && element_http != null) {
			return element_http;
		} else if (element_lacal == null && element_http == null) {
			return null;
		} else {
			if (element_lacal.getVersion().compareTo(element_http.getVersion()) >= 0 ) {
				// 版本号一样时取本地
				return element_lacal;
			} else if (element_lacal.getVersion().compareTo(element_http.getVersion()) < 0) {
				return element_http;
			}
		}
		return null;
	}

	@Override
	public XdmElement createElement(String prefix, String local, String namespace) {
		switch (local) {
		case "table":
			return new CustomTable(prefix, local, namespace, this);
		case "item":
			return new CustomItem(prefix, local, namespace, this);
		case "excludes":
			return new Excludes(prefix, local, namespace, this);
		case "exclude":
			return new ExcludeItem(prefix, local, namespace, this);
		case "rule-item":
			return new ItemVarianceConcept(prefix, local, namespace, this);
		default:
			return super.createElement(prefix, local, namespace);
		}
	}

	/**
	 * Table lookup by name; one table can be stored under several '|' separated names, so values
	 * repeat.
	 */
	private Map<String, CustomTable> _tables;
	/**
	 * Item arrays keyed by item name, flattened over all tables; a later table's entry replaces an
	 * earlier one with the same name.
	 */
	private Map<String, CustomItem[]> _items;
	/**
	 * Labels per concept, unioned over all tables without duplicates.
	 */
	private Map<String, String[]> _conceptLabels;

	/**
	 * Returns null for a null or empty name, or when no table has that name.
	 */
	public CustomTable getTable(String name) {
		initTables();
		return !StringUtils.isEmpty(name) ? _tables.get(name) : null;
	}

	private void initTables() {
		if (_tables == null) {
			_tables = new ConcurrentHashMap<String, CustomTable>();
			for (XdmElement e : this.getDocumentElement().elements()) {
				CustomTable table = e instanceof CustomTable ? (CustomTable) e : null;
				if (table != null) {
					for (String name : StringUtils.split(table.getNames(), '|')) {
						if (!StringUtils.isEmpty(name)) 
							_tables.put(name, table);
					}
				}
			}
		}
	}

	private void initItems() {
		if (_items == null) {
			// Built into local maps and assigned only at the end, so another reader never sees a
			// half-filled index through these fields.
			Map<String, CustomItem[]> dic = new ConcurrentHashMap<String, CustomItem[]>();
			Map<String, String[]> labelDic = new ConcurrentHashMap<String, String[]>();
			for (XdmElement e : this.getDocumentElement().elements()) {
				CustomTable table = e instanceof CustomTable ? (CustomTable) e : null;
				if (table != null) {
					table.getItems();
					dic.putAll(table.getItems());
					for (Entry<String, String[]> entry : table.getConceptLabels().entrySet()) {
						String[] labels = labelDic.get(entry.getKey());
						if (labels == null) {
							labelDic.put(entry.getKey(), entry.getValue());
							continue;
						} else {
							for (String label : entry.getValue()) {
								if (ArrayUtil.indexOf(labels, label) == -1) {
									labels = (String[])ArrayUtil.append(labels, label);
								}
							}
							labelDic.put(entry.getKey(), labels);
						}
					}
				}
			}
			_items = dic;
			_conceptLabels = labelDic;
		}
	}

	/**
	 * 查找指定名称的所有科目
	 * 
	 * @param name
	 *            科目名称
	 * @return CustomItem 科目列表，无时返回CustomItem.NONE
	 */
	public CustomItem[] getCustomItems(String name) {
		return getCustomItems(name, false, null);
	}
	
	/**
	 * Drops items whose concept the given taxonomy does not define, walking backwards over the
	 * array; ArrayUtil.remove yields a new array each time. A null dts leaves the result
	 * unfiltered.
	 */
	public CustomItem[] getCustomItems(String name, TaxonomySet dts) {
		CustomItem[] cs = getCustomItems(name, false, null);
		if (dts != null) {
			for (int i = cs.length - 1; i > -1; i--) {
				CustomItem c = cs[i];
				if (dts.getConcept(c.getConcept()) == null) {
					cs = (CustomItem[])ArrayUtil.remove(cs, c);
				}
			}
		}
		return cs;
	}

	/**
	 * 查找指定名称的所有科目
	 * 
	 * @param name
	 *            科目名称
	 * @param includeOtherItem
	 *            包括 "其他"科目
	 * @param tabName
	 *            表名称
	 * @return CustomItem 科目列表，无时返回CustomItem.NONE
	 */
	public CustomItem[] getCustomItems(String name, boolean includeOtherItem, String tabName) {
		// Never returns null: an unknown or null name gives CustomItem.NONE. For "其他" or "其它" with
		// no exact entry and includeOtherItem set, the named table's other items are returned
		// instead.
		initItems();
		CustomItem[] items = name != null ? _items.get(name) : null;
		if (items == null && includeOtherItem && ("其他".equals(name) || "其它".equals(name))) {
			if (tabName != null) {
				CustomTable t = this.getTable(tabName);
				if (t != null) {
					return t.getOtherItems();
				}
			}
		}
		return items == null ? CustomItem.NONE : items;
	}

	/**
	 * 查找指定科目项的父节点
	 * @param name	科目名称
	 * @param parent 科目概念，可空
	 * @param tabName 表格名称
	 * @return 匹配的科目列表，无时返回null
	 */
	public List<CustomItem> getCustomItemParents(String name, String parent, String tabName) {
		// Keeps items that look up, look down or have an exclude value, and when parent is
		// non-empty only those with that concept. Returns null, not an empty list, when nothing
		// matches.
		List<CustomItem> items = null;
		for (CustomItem i : this.getCustomItems(name, true, tabName)) {
			if (!StringUtils.isEmpty(parent) && !parent.equals(i.getConcept())) {
				continue;
			}
			if (i.isLookUp() || i.isLookDown() || !StringUtils.isEmpty(i.getExclude())) {
				if (items == null) {
					items = new ArrayList<>();
				}
				items.add(i);
			}
		}
		return items;
	}

	/**
	 * Returns each distinct table once, in the map's iteration order; the contains check removes
	 * the repeats caused by multi-name registration.
	 */
	public List<CustomTable> getAllTable() {
		List<CustomTable> tables = new ArrayList<CustomTable>();
		initTables();
		if (this._tables.size() > 0) {
			for (CustomTable table : _tables.values()) {
				if (!tables.contains(table)) {
					tables.add(table);
				}
			}
			return tables;
		}
		return tables;
	}

	/**
	 * 取自定义文件路径
	 * 
	 * @param template
	 * @return 文件路径
	 */
	public String getConfigFilePath(ServerContext server, XmtTemplate template) {
		// Returns null without a server, an empty string when the template has no config.ini, the
		// resolved std_concepts_file path when it names an existing regular file, and null
		// otherwise or on read errors. loadDefault treats null and empty alike.
		if (server == null) {
			return null;
		}
		String name = template.getTemplateFullPath(server);
		String configFile = Path.combine(name, "config.ini");
		if (!new File(configFile).exists()) {
			return "";
		}
		IniReader ini = new IniReader();
		try {
			ini.load(configFile);
			String enable = ini.getValue("common", "std_concepts_droplist");
			this._isDropdownList = "true".equals(enable);
			this._isMisList = "mix".equals(enable);
			configFile = Path.combine(name, ini.getValue("common", "std_concepts_file"));
			File file = new File(configFile);
			if (file.exists()) {
				if (file.isFile()) {
					return configFile;
				}
			}
		} catch (IOException e) {
			logger.error("load config.ini error", e);
		}
		return null;
	}

	private List<ExcludeItem> _excludeItems;
	
	/**
	 * 取排除定义列表
	 * @return 列表对象
	 */
	public List<ExcludeItem> getExcludeItems() {
		// Creates an empty list when none exists yet, which also stops a later initExcludeItems
		// from filling it.
		if (this._excludeItems == null) {
			this._excludeItems  =new ArrayList<ExcludeItem>();
		}
		return this._excludeItems;
	}
	
	/**
	 * 判定指定科目是否指定标签
	 * @param concept 要判定的科目
	 * @param label 是否为该标签
	 * @param dts 分类标准,可空
	 */
	public boolean isConceptLabel(String concept, String label, TaxonomySet dts) {
		// Checks the merged concept labels first; only when that fails and both dts and label are
		// given does it compare against the taxonomy's label texts for the concept.
		if (concept == null) {
			return false;
		}
		initItems();
		String[] labels = _conceptLabels.get(concept);
		if (labels != null) {
			if (ArrayUtil.indexOf(labels, label) != -1) {
				return true;
			}
		}
		if (dts == null || label == null) {
			return false;
		}
		XbrlConcept c = dts.getConcept(concept);
		if (c != null) {
			for(Label l : c.getLabels(dts))  {
				if (label.equals(l.getInnerText())) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}
	
	private List<ItemVarianceConcept> itemVarianceConcepts;

	/**
	 * Lazily collects rule-item children of every variance-concepts element. The returned list is
	 * the cached field itself, so mergeStdDocument's additions change it in place.
	 */
	public List<ItemVarianceConcept> getItemVarianceConcepts() {
		if (itemVarianceConcepts == null) {
			itemVarianceConcepts = new ArrayList<>();
			for (XdmElement e : this.getDocumentElement().elements()) {
				if (e.getLocalName().equals("variance-concepts")) {
					for (XdmElement e2 : e.elements()) {
						if (e2 instanceof ItemVarianceConcept) {
							itemVarianceConcepts.add((ItemVarianceConcept)e2);
						}
					}
				}
			}
		}
		return itemVarianceConcepts;
	}

	private String[] _rowSubConcepts;

	/**
	 * Reads the '|' separated text of row-sub-concepts inside negative-concepts; "A||B" gives
	 * ["A","B"] because empty tokens are dropped. The break leaves only the inner loop, so a later
	 * negative-concepts element replaces the value. With none found, the result is an empty array.
	 */
	public String[] getRowSubConcepts() {
		if (_rowSubConcepts == null) {
			for (XdmNode n = this.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.isElement() && n.getLocalName().equals("negative-concepts")) {
					for (XdmElement e : ((XdmElement)n).elements()) {
						if (e.getLocalName().equals("row-sub-concepts")) {
							_rowSubConcepts = StringUtils.split(e.getInnerText().trim(), '|');
							break;
						}
					}
				}
			}
			if (_rowSubConcepts == null) {
				_rowSubConcepts = new String[0];
			}
		}
		return _rowSubConcepts;
	}

	/**
	 * Appends the other document's values that are not yet present, keeping the existing order
	 * first; a getRowSubConcepts call first ensures the local array exists.
	 */
	public void addSubConcepts(StdDocument doc) {
		getRowSubConcepts();
		String[]list = doc.getRowSubConcepts();
		if (list.length == 0) {
			return;
		}
		for (String v : list) {
			if (!ArrayUtils.contains(_rowSubConcepts, v)) {
				_rowSubConcepts = (String[])ArrayUtil.append(_rowSubConcepts, v);
			}
		}
	}

	/**
	 * One vertical sum rule: a total concept, its expression of components and display metadata.
	 */
	public static class ConceptRule {
		private String expression;
		private String totalConcept;
		private boolean statement;
		private String title;
		private Map<String, Boolean> itemWeights;

		/**
		 * 计算式
		 * @return the expression
		 */
		public String getExpression() {
			return expression;
		}

		/**
		 * 计算式
		 * @param expression
		 *            将计算式设置为指定值
		 */
		public void setExpression(String expression) {
			// Null becomes empty, so getItemWeights parses an empty map instead of failing.
			this.expression = expression == null ? "" : expression;
		}

		/**
		 * 总计科目
		 * @return the totalConcept
		 */
		public String getTotalConcept() {
			return totalConcept;
		}

		/**
		 * 总计科目
		 * @param totalConcept
		 *            将合计科目设置为指定值
		 */
		public void setTotalConcept(String totalConcept) {
			this.totalConcept = totalConcept;
		}

		/**
		 * 是否为财务报表(利润、现金流)
		 * @return the statement
		 */
		public boolean isStatement() {
			return statement;
		}

		/**
		 * 是否为财务报表(利润、现金流)
		 * 
		 * @param isStatement
		 *            将isStatement设置为指定值
		 */
		public void setStatement(boolean isStatement) {
			this.statement = isStatement;
		}

		/**
		 * 标题
		 * 
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}

		/**
		 * 标题
		 * 
		 * @param title
		 *            将标题设置为指定值
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * 取成份科目，科目前面有可能有符号，-表示减
		 * 
		 * @return 排序后的成份科目
		 */
		public Map<String, Boolean> getItemWeights() {
			// Parsed once and cached; a later setExpression does not change the result. True means
			// added and false means subtracted. "A + B - C" gives A true, B true, C false. "-A+B"
			// gives A false, B true. "A-B" with no spaces is one concept "A-B", because a minus
			// inside a token is kept as a character.
			if (this.itemWeights == null) {
				this.itemWeights = new LinkedHashMap<String, Boolean>();
				boolean weight = true;
				StringBuilder concept = new StringBuilder();
				for (int i = 0; i < this.expression.length(); i++) {
					char ch = this.expression.charAt(i);
					if (Character.isWhitespace(ch)) {
						if (concept.length() != 0) {
							this.itemWeights.put(concept.toString(), weight);
							concept.setLength(0);
							// Whitespace after a token resets the sign, but whitespace right after
							// a leading minus does not, so "- C" still yields C false.
							weight = true;
						}
						continue;
					} else if ('+' == ch) {
						if (concept.length() != 0) {
							this.itemWeights.put(concept.toString(), weight);
							concept.setLength(0);
						}
						weight = true;
					} else if ('-' == ch) {
						if (concept.length() != 0) {
							concept.append(ch);
						} else {
							weight = false;
						}
					} else {
						concept.append(ch);
					}
				}
				if (concept.length() != 0) {
					// Flushes the last token, which has no trailing separator; a repeated concept
					// keeps its first position but takes the last weight.
					this.itemWeights.put(concept.toString(), weight);
					concept.setLength(0);
				}

			}
			return this.itemWeights;
		}
	}

	private Map<String, ConceptRule> _verticalRules;

	public Map<String, ConceptRule> getVerticalRules() {
		// Builds rules from every rule element under vertical-rules, keyed by their total
		// attribute; rules without a total are skipped, and a repeated total keeps the last rule.
		if (_verticalRules == null) {
			this._verticalRules = new HashMap<>();
			for (XdmNode n = this.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.isElement() && n.getLocalName().equals("vertical-rules")) {
					for (XdmElement e : ((XdmElement)n).elements()) {
						if (e.getLocalName().equals("rule")) {
							String total = e.getAttributeValue("total");
							if (!StringUtils.isEmpty(total))  {
								ConceptRule rule = new ConceptRule();
								rule.setTotalConcept(total);
								rule.setExpression(e.getInnerText());
								rule.setTitle(e.getAttributeValue("title"));
								rule.setStatement(XmlBoolean.valueOf(e.getAttributeValue("stmt")));
								this._verticalRules.put(total, rule);
							}
						}
					}
				}
			}
		}
		return _verticalRules;
	}
	
	/**
	 * Adds only the rules whose total concept this document lacks, so this document's own rules
	 * always take precedence over the other's.
	 */
	public void addVeritcalRules(StdDocument doc) {
		Map<String, ConceptRule> ruleTo = this.getVerticalRules();
		Map<String, ConceptRule> ruleFrom = doc.getVerticalRules();
		if (ruleFrom.isEmpty())  {
			return;
		}
		for (Entry<String, ConceptRule> entry : ruleFrom.entrySet()) {
			if (!ruleTo.containsKey(entry.getKey())) {
				ruleTo.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public StdDocument() {
		super();
	}
}
