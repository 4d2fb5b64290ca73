/*
 * Holds the root of a tree of mapping entries that is read from and written to an XML "mapping"
 * document. load(String) parses the file and load(XdmDocument) picks the root, first swapping in a
 * decrypted payload if the root has an "sse" or "sm4" child. loadElement then reads the document
 * settings and builds each child entry with createMapInfo, adding it through appendChild. Every
 * entry passes through cacheMap, which fills the name and cell-sign indexes that lookups and most
 * scans read. parse() runs after loading and needs a template; it assigns complex-rule ids and
 * marks sections holding dynamic occurrences. Many query methods keep their first answer in a
 * field and do not recompute it, so call them only after the tree is fully built.
 */
package org.dalvibex.word.template.mapping;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.CryptoHelper;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.TaxonomySet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.report.AnchorInfo;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.RepeatableChapterInfo;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.XlRangeContext;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtOcc;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.handler.AppSyncHandler;
import org.dalvibex.word.template.mapping.handler.BindingHandler;
import org.dalvibex.word.template.mapping.handler.HandlerManager;
import org.dalvibex.word.template.mapping.handler.PrimaryItemHandler;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.BigDecimalConstants;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Expression;
import system.qizx.api.Node;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.XQItemType;
import system.security.Sm4Utils;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

/**
 * Root node of the mapping tree, seen through IMapInfo: it is its own owner document and top
 * section, and it has no parent. Many tree operations here are empty or return fixed values.
 */
@SuppressWarnings("serial")
public class DocumentMapping implements IConditionContainer, IMapInfo {
	/**
	 * The root keeps no key codes of its own, so this answers false for every type and code.
	 */
	@Override
	public boolean hasKeyCode(KeyActionType type, String keyCode) {

		return false;
	}
	
	/**
	 * Property key "scenario", for use with setProperty and getProperty.
	 */
	public static final String PROP_SCNEARIO="scenario";

	/**
	 * 带哈希索引的链表, contains 使用哈希集合判断
	 */
	static class HashList extends LinkedList<IMapInfo> {
		private static final long serialVersionUID = 1L;
		private HashSet<IMapInfo> hashInfo = new HashSet<IMapInfo>();

		@Override
		public boolean contains(Object info) {
			// Answers from the hash set alone, so the result depends on IMapInfo equals and
			// hashCode, not on a walk of the list.
			return hashInfo.contains(info);
		}

		@Override
		public void clear() {
			hashInfo.clear();
			super.clear();
		}

		@Override
		public boolean remove(Object info) {
			// The element is dropped from the set before the list, and the list result is
			// returned.
			hashInfo.remove(info);
			return super.remove(info);
		}

		@Override
		public IMapInfo remove(int index) {
			// Removal by index has to read the removed element first to know which value to drop
			// from the set.
			IMapInfo info = super.remove(index);
			if (info != null)
				hashInfo.remove(info);
			return info;
		}

		@Override
		public boolean add(IMapInfo info) {
			hashInfo.add(info);
			return super.add(info);
		}

		@Override
		public boolean addAll(Collection<? extends IMapInfo> c) {
			hashInfo.addAll(c);
			return super.addAll(c);
		}

		@Override
		public boolean addAll(int index, Collection<? extends IMapInfo> c) {
			hashInfo.addAll(c);
			return super.addAll(index, c);
		}

		@Override
		public void add(int index, IMapInfo info) {
			hashInfo.add(info);
			super.add(index, info);
		}
	}

	/**
	 * The live set itself is returned, so callers add ignored rule names straight into it.
	 */
	private Set<String> ignoreRules = new HashSet<String>();

	public Set<String> getIgnoreRules() {
		return ignoreRules;
	}

	/**
	 * Created on the first setProperty call, so getProperty and removeProperty must cope with
	 * null.
	 */
	private Map<Object, Object> properties;

	/**
	 * A null key is ignored. A null value removes the key instead of storing null, so
	 * setProperty(k, null) works like a delete.
	 */
	public void setProperty(Object key, Object value) {
		if (properties == null)
			properties = new HashMap<Object, Object>();
		if(key!=null){
			if (value == null)
				properties.remove(key);
			else
				properties.put(key, value);
		}
	}

	/**
	 * Lookups take only a String key, so values stored under keys of other types cannot be read
	 * back here.
	 */
	public Object getProperty(String key) {
		if (properties == null || key == null)
			return null;
		return properties.get(key);
	}

	/**
	 * Returns the value that was stored, or null, after removing it.
	 */
	public Object removeProperty(String key) {
		if (properties == null || key == null)
			return null;
		Object ret = properties.get(key);
		properties.remove(key);
		return ret;
	}

	public DocumentMapping() {
	}

	/**
	 * 克隆
	 * 
	 */
	@Override
	public DocumentMapping clone() {
		return this;
	}

	/**
	 * Read from the "displayPercentSign" attribute; writeContent writes the attribute only when it
	 * is true.
	 */
	private boolean displayPercentSign;

	public boolean isDisplayPercentSign() {
		return displayPercentSign;
	}

	public void setDisplayPercentSign(boolean value) {
		displayPercentSign = value;
	}

	/**
	 * Read from the "save-nils" attribute in loadElement.
	 */
	private boolean saveNils;

	public boolean isSaveNils() {
		return saveNils;
	}

	public void setSaveNils(boolean value) {
		saveNils = value;
	}

	/**
	 * loadElement sets this only when the attribute is exactly "true"; writeContent writes it only
	 * when true.
	 */
	private boolean ignorePeriod;

	@Override
	public boolean isIgnorePeriod() {
		return ignorePeriod;
	}

	@Override
	public void setIgnorePeriod(boolean value) {
		ignorePeriod = value;
	}

	private Workbook activeWorkbook;

	public Workbook getActiveWorkbook() {
		return activeWorkbook;
	}

	public void setActiveWorkbook(Workbook value) {
		activeWorkbook = value;
	}

	private XmtTemplate template;

	/**
	 * 获取当前对象所关联的XBRL模板对象
	 * 
	 * @return
	 */
	public XmtTemplate getTemplate() {
		return template;
	}

	/**
	 * 设置模板
	 * 
	 * @param template
	 */
	public void setTemplate(XmtTemplate template) {
		// Besides storing the template, this turns on cell-control scanning when the report class
		// contains a fixed marker text, and copies the template's axis type. That copy replaces
		// any axisType read from the mapping file, so whichever of setTemplate or loadElement runs
		// last decides the value.
		this.template = template;
		if (template != null) {
			if (template.getReportClass() != null && template.getReportClass().contains("临时公告"))
				scanOpenXml4CellControls = true;
			this.axisType = template.getAxisType();
		}
	}

	private TaxonomySet taxonomySet;

	/**
	 * 获取当前对象所关联的XBRL分类标准
	 * 
	 * @return
	 */
	public TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	/**
	 * 设置分类标准
	 */
	public void setTaxonomySet(TaxonomySet value) {
		taxonomySet = value;
	}

	/**
	 * 获取QName
	 * 
	 * @param prefixedName
	 * @return
	 */
	public XQName tryNamespaceURI(String prefixedName) {
		String item = null;
		String prefix = null;
		String uri = null;
		int p = (prefixedName).indexOf(':');
		if (p > -1) {
			prefix = (prefixedName).substring(0, p);
			item = (prefixedName).substring(p + 1);
		} else {
			item = prefixedName;
		}
		for (NamespaceDeclare d : getNamespaceDeclares()) {
			if (d.Prefix.equals(prefix)) {
				uri = d.NamespaceURI;
				return new XQName(uri, item, prefix);
			}
		}

		return null;
	}

	private List<NamespaceDeclare> namespaceDeclares;

	/**
	 * Creates the list on first access, so this getter does not return null unless
	 * setNamespaceDeclares stored null.
	 */
	public List<NamespaceDeclare> getNamespaceDeclares() {
		if (namespaceDeclares == null)
			namespaceDeclares = new ArrayList<NamespaceDeclare>();
		return namespaceDeclares;
	}

	public void setNamespaceDeclares(List<NamespaceDeclare> value) {
		namespaceDeclares = value;
	}

	/**
	 * Adds the declaration only if an equal one is not already in the list.
	 */
	public void addNamespaceDeclare(NamespaceDeclare decl) {
		if (namespaceDeclares == null) {
			namespaceDeclares = new ArrayList<NamespaceDeclare>();
		}
		if (!namespaceDeclares.contains(decl))
			namespaceDeclares.add(decl);
	}

	/**
	 * Keeps one declaration per namespace URI. If the URI is already declared, only its prefix is
	 * replaced in place. For example, adding ("a", U) and then ("b", U) leaves one entry with
	 * prefix "b".
	 */
	public void addNamespaceDeclare(String prefix, String uri) {
		if (namespaceDeclares == null) {
			namespaceDeclares = new ArrayList<NamespaceDeclare>();
		}

		for (NamespaceDeclare decl : getNamespaceDeclares()) {
			if (decl.NamespaceURI.equals(uri)) {
				decl.Prefix = prefix;
				return;
			}
		}
		NamespaceDeclare decl = new NamespaceDeclare();
		decl.Prefix = prefix;
		decl.NamespaceURI = uri;
		addNamespaceDeclare(decl);
	}

	public void removeNamespaceDeclare(NamespaceDeclare decl) {
		if (namespaceDeclares != null) {
			namespaceDeclares.remove(decl);
		}
	}

	/**
	 * Name index over the whole tree, filled by cacheMap. putIfAbsent keeps the first entry seen
	 * for a name, and later entries with that name go to _duplicateMappings. ConcurrentHashMap
	 * rejects null keys, so every cached entry needs a non-null name.
	 */
	private final Map<String, IMapInfo> _mappingsByName = new ConcurrentHashMap<String, IMapInfo>();
	/**
	 * Second index, holding only MapItemType entries whose cell sign starts with "$". getMapping
	 * uses it when a name lookup fails.
	 */
	private final Map<String, IMapInfo> _mappingsByCellSign = new ConcurrentHashMap<String, IMapInfo>();
	/**
	 * Set by cacheMap when any cached item has a pick name, and not cleared again.
	 */
	private boolean pickNamePresent;

	/**
	 * Looks only in the name index, not the cell-sign index. An empty or null name gives null.
	 */
	public IMapInfo tryGetMapping(String name) {
		return StringUtils.isEmpty(name) ? null : _mappingsByName.get(name);
	}

	/**
	 * Returns the live index, holding one entry per distinct name. Several scans below iterate its
	 * values.
	 */
	public Map<String, IMapInfo> getAllMapping() {
		return _mappingsByName;
	}

	/**
	 * Looks up by name first and then by cell sign, so a tag such as "$A1" is found through the
	 * cell-sign index when no entry has that name.
	 */
	public IMapInfo getMapping(String name) {
		if (name != null) {
			IMapInfo ret = _mappingsByName.get(name);
			return ret != null ? ret : _mappingsByCellSign.get(name);
		}
		return null;
	}

	public MapInfo getInfo(String name) {
		IMapInfo r = getMapping(name);
		if (r instanceof MapInfo)
			return (MapInfo) r;
		return null;
	}

	/**
	 * A content control is looked up by its source tag. A cell prefers the map info attached to
	 * its cell control and falls back to that control's tag. Any other element, or a cell without
	 * a control, gives null.
	 */
	public IMapInfo getMapping(XdmElement cc) {
		if (cc instanceof WdContentControl) {
			WdContentControl wdCC = (WdContentControl) cc;
			if (wdCC != null)
				return getMapping(wdCC.getSourceTag());
		}
		if (cc instanceof WdCell) {
			WdCell wdCC = (WdCell) cc;
			if (wdCC != null && wdCC.getCellControl() != null) {
				if (wdCC.getCellControl().getMapInfo() != null)
					return wdCC.getCellControl().getMapInfo();
				return getMapping(wdCC.getCellControl().getTag());
			}
		}
		return null;
	}

	/**
	 * Name to every entry cached under that name, including the one held in the name index.
	 * Created on the first collision.
	 */
	private Map<String, List<IMapInfo>> _duplicateMappings;

	/**
	 * Prunes same-name duplicates by comparing with another mapping, and is called from
	 * syncAnchorsFrom. An entry without a parent is dropped from this document's top level when
	 * the source document's entry of that name does have a parent. Any name left with a single
	 * entry then points the name index at that survivor.
	 */
	private void resolveDuplicates(DocumentMapping source) {
		if (_duplicateMappings == null || _duplicateMappings.isEmpty())
			return;

		for (Map.Entry<String, List<IMapInfo>> entry : _duplicateMappings.entrySet()) {
			// Walks backwards so that remove(i) does not shift the entries still to be visited.
			for (int i = entry.getValue().size() - 1; i > -1; i--) {
				IMapInfo src = entry.getValue().get(i);
				if (src.getParent() != null)
					continue;
				IMapInfo dest = source.getMapping(entry.getKey());
				if (dest == null || dest.getParent() == null)
					continue;
				// removeChild affects only the top-level list; the same entry leaves the duplicate
				// list on the next line.
				this.removeChild(src);
				entry.getValue().remove(i);
			}
		}

		ArrayList<List<IMapInfo>> duplicates = new ArrayList<List<IMapInfo>>(_duplicateMappings.values());
		for (List<IMapInfo> dup : duplicates) {
			if (dup.size() != 1)
				continue;
			// For example, if "X" listed A (in the index) and B, and A was removed above, B
			// becomes the indexed entry for "X".
			this._mappingsByName.put(dup.get(0).getName(), dup.get(0));
		}
	}

	/**
	 * Registers an entry and, recursively, its children. On the first collision for a name, the
	 * duplicate list starts with both the existing and the new entry, and later ones are appended
	 * only if absent. Re-caching the same object finds itself in the index and records nothing,
	 * which is why createMapInfo and appendChild can both call this.
	 */
	public void cacheMap(IMapInfo value) {
		IMapInfo ret = _mappingsByName.putIfAbsent(value.getName(), value);
		if (ret != null && ret != value) {
			if (_duplicateMappings == null)
				_duplicateMappings = new HashMap<String, List<IMapInfo>>();
			List<IMapInfo> ok = _duplicateMappings.get(value.getName());
			if (ok == null) {
				ok = new ArrayList<IMapInfo>();
				_duplicateMappings.put(value.getName(), ok);
				ok.add(ret);
				ok.add(value);
			} else if (!ok.contains(value))
				ok.add(value);
		}

		// Cell signs use put, not putIfAbsent, so the last item cached with a given "$" sign wins.
		// Names work the other way: the first one wins.
		if (value instanceof MapItemType) {
			MapItemType item = (MapItemType) value;
			String cs = item.getCellSign();
			if (StringUtils.isNotEmpty(cs)) {
				if (cs.startsWith("$"))
					_mappingsByCellSign.put(cs, value);
			}

			if (!StringUtils.isEmpty(item.getPickName()))
				pickNamePresent = true;
		}

		// Every cached entry, children included, ends up owned by this document.
		if (value.getOwnerDocument() != this)
			value.setOwnerDocument(this);

		if (value.getChildren() != null) {
			for (IMapInfo info : value.getChildren())
				cacheMap(info);
		}
	}

	/**
	 * 从文件装载
	 * 
	 * @param xmlFile
	 * @throws IOException
	 */
	public void load(String xmlFile) throws IOException {
		XdmDocument part = new XdmDocument();
		part.load(xmlFile);
		try {
			load(part);
		} catch (DataModelException xe) {
			throw new IOException(xe);
		}
	}

	/**
	 * 从文档装载
	 * 
	 * @param part
	 *            XdmDocument
	 * @throws DataModelException
	 */
	public void load(XdmDocument part) throws DataModelException {
		if (part == null || part.getDocumentElement() == null) {
			return;
		} else if (!part.getDocumentElement().getLocalName().equals("mapping")) {
			return;
		}

		XdmElement doc = part.getDocumentElement();
		// When the root has an "sse" child, its text is DES-decrypted and parsed, and the
		// decrypted root replaces doc. On any failure the stack trace is printed and loading goes
		// on with the original root.
		XdmElement enc = XdmHelper.element(doc, "sse");
		if (enc != null) {
			XdmDocument dec = new XdmDocument();
		
			try {
				dec.loadXml(CryptoHelper.decryptDES(enc.getInnerText(), "CHANGEME"));
				doc = dec.getDocumentElement();
			} catch (XMLStreamException xe) {
				xe.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// 使用国产SM4加密
			enc = XdmHelper.element(doc, "sm4");
			if (enc != null) {
				XdmDocument dec = new XdmDocument();
			
				try {
					dec.loadXml(Sm4Utils.decryptEcb(enc.getInnerText()));
					doc = dec.getDocumentElement();
				} catch (XMLStreamException xe) {
					xe.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		for (XdmNode xe = doc.getFirstChild(); xe != null; xe = xe.getNextSibling()) {
			if (xe.getNodeNature() != 2)
				continue;

			String name = xe.getLocalName();

			// Only namespaceDeclare, document and sheet children are read. Both document and sheet
			// go through loadElement, so several of them add items to this one mapping, and later
			// attributes overwrite earlier ones.
			if ("namespaceDeclare".equals(name)) {
				NamespaceDeclare decl = new NamespaceDeclare();
				decl.parseXml((XdmElement) xe);
				addNamespaceDeclare(decl);
			} else if (name.equals("document")) {
				loadElement((XdmElement) xe);
			} else if ("sheet".equals(name)) {
				loadElement((XdmElement) xe);
			}
		}
	}

	/**
	 * Null stands for version zero: getVersion reports ZERO and setVersion stores zero as null.
	 */
	private BigDecimal version;

	/**
	 * 获取标签版本
	 * 
	 * @return
	 */
	public BigDecimal getVersion() {
		return version == null ? BigDecimal.ZERO : version;
	}

	/**
	 * 设置版本
	 * 
	 * @param value
	 */
	public void setVersion(BigDecimal value) {
		// Normalizes zero to null. loadElement assigns the field directly and skips this step.
		if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
			version = null;
		} else
			version = value;
	}

	private String name;

	/**
	 * 名称
	 * 
	 * @return
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * 设置名称
	 * 
	 * @param value
	 */
	@Override
	public void setName(String value) {
		name = value;
	}

	@Override
	public String getContentControlId() {
		return null;
	}

	@Override
	public List<IMapInfo> getChildren() {
		return getMapItems();
	}

	/**
	 * The loading flag stays true for the whole call and is cleared in finally, even when parsing
	 * throws. The attribute values are trimmed, but "name" is taken untrimmed.
	 */
	void loadElement(XdmElement doc) {
		loading = true;
		try {
			try {
				for (Node item : doc.getAttributes()) {
					XdmAttribute xa=(XdmAttribute) item;
					String name = xa.getLocalName();
					String value = xa.getInnerText().trim();
					if ("name".equals(name)) {
						this.name = ((XdmAttribute) item).getInnerText();
					} else if ("version".equals(name)) {
						// Written straight to the field, so a "0" attribute stays as a zero value
						// instead of null.
						this.version = BigDecimalConstants.valueOf(value);
					} else if ("ignorePeriod".equals(name)) {
						setIgnorePeriod("true".equals(value));
					} else if ("optimized".equals(name)) {
						optimized = XmlBoolean.valueOf(value);
					}else if("save-nils".equals(name)){
						this.saveNils=XmlBoolean.valueOf(value);
					}
					else if ("taggingType".equals(name)) {
						// A taggingType value that fails to parse falls back to Default instead of
						// stopping the load.
						try {
							taggingType = TaggingType.parse(value);
						} catch (Throwable t) {
							taggingType = TaggingType.Default;
						}
					} else if ("inds".equals(name)) {
						setIndustries(value);
					} else if ("lockTable".equals(name)) {
						this.tableLockType = TableLockType.parse(value);
					} else if ("lockSection".equals(name)) {
						setLockSection(SectionLockType.parse(value));
					} else if ("isAllowNormalRow".equals(name)) {
						// "true" maps to ChoiceType.True; any other text is parsed as an integer,
						// with 0 as the fallback, and mapped through ChoiceType.valueOf. For
						// example, "2" gives valueOf(2), and non-numeric text gives valueOf(0).
						setAllowNormalRow("true".equals(value) ? ChoiceType.True : ChoiceType.valueOf(Int32.parse(value, 0)));
					} else if ("maxMonetaryValue".equals(name)) {
						setMonetaryValue(Decimal.parse(value));
					} else if ("maxMonetaryIntLength".equals(name)) {
						setMaxMonetaryIntLength(Int32.parse(value, 0));
					}else if("echoTemplateType".equals(name)){
						setEchoTemplateType("true".equals(value));
					}else if("cryptoType".equals(name)){
						this.cryptoType = value;
					}
					 else if ("displayPercentSign".equals(name))
							displayPercentSign = XmlBoolean.valueOf(value);
					 else if ("axisType".equals(name))
							setAxisType(AxisType.tryParse(value));
					 else if ("strictDate".equals(name))
							strictDate=XmlBoolean.valueOf(value);
					 else if("supportIntervalCalc".equals(name)){
						 this.supportIntervalCalc =XmlBoolean.valueOf(value);
					 }
					 else if("fallbackIntervalCalc".equals(name)){
						 this.fallbackIntervalCalc =XmlBoolean.valueOf(value);
					 }
				}
			} catch (DataModelException ex) {
				ex.printStackTrace();
			}
			for (XdmNode xe = doc.getFirstChild(); xe != null; xe = xe.getNextSibling()) {
				if (xe.isElement()) {
					// createMapInfo has already cached the entry. appendChild caches it again,
					// which finds the same object and records no duplicate.
					IMapInfo item = createMapInfo(xe);
					if (item != null){
						appendChild(item);
					}
				}
			}
		} finally {
			loading = false;
		}
	}

	@Override
	public void appendChild(IMapInfo item) {
		if (item.getParent() != null) {
			item.getParent().removeChild(item);
		}
		if (!_mapItems.contains(item))
			_mapItems.add(item);
		cacheMap(item);
	}

	@Override
	public boolean removeChild(IMapInfo item) {
		return _mapItems.remove(item);
	}

	private final List<IMapInfo> _mapItems = new HashList();

	/**
	 * 映射项
	 * 
	 * @return
	 */
	public List<IMapInfo> getMapItems() {
		return _mapItems;
	}

	private static final IQName controlTypeAttr = IQName.get("controlType");

	private HandlerManager handlerManager = null;

	/**
	 * Built on first use with three handlers registered in this order, then reused by
	 * processChildren and processHtmlRelationships.
	 */
	private HandlerManager getHandlerManager() {
		if (handlerManager == null) {
			handlerManager = new HandlerManager();
			handlerManager.add(new AppSyncHandler());
			handlerManager.add(new BindingHandler());
			handlerManager.add(new PrimaryItemHandler());
		}
		return handlerManager;
	}

	/**
	 * Chooses the MapInfo subclass from the element's local name, parses the element into it and
	 * caches the result. Unknown names give null, and any exception is logged and also gives null,
	 * so loadElement skips that element.
	 */
	MapInfo createMapInfo(XdmNode node) {
		if (node == null || node.getNodeNature() != 2)
			return null;
		try {
			MapInfo info = null;
			// The name is interned so that == against string literals, which the JVM interns,
			// compares content.
			String name = node.getNodeName().getLocalPart().intern();
			if (name == "item") {
				MapItem item;
				XdmElement xi = (XdmElement) node;
				// An item with controlType "Picture" becomes a MapPicture; any other item becomes
				// a MapItem.
				if ("Picture".equals(xi.getAttributeValue(controlTypeAttr))) {
					item = new MapPicture(this);
				} else
					item = new MapItem(this);
				info = item;
				info.parseXml(xi);
				// The item is parsed once to learn its cell type. Scale or Measure re-parses the
				// same element into a MapMultiple or MapMeasure, and the first object is
				// discarded.
				if (item.getCellType() == ItemCellType.Scale) {
					info = new MapMultiple(this);
					info.parseXml(xi);
				} else if (item.getCellType() == ItemCellType.Measure) {
					info = new MapMeasure(this);
					info.parseXml(node);
				}
			} else if ("multiple" == (name)) {
				MapMultiple item;
				info = item = new MapMultiple(this);
				info.parseXml(node);
			} else if ("measure" == (name)) {
				MapMeasure item;
				info = item = new MapMeasure(this);
				info.parseXml(node);
			} else if ("parameter" == name) {
				MapParameter item;
				info = item = new MapParameter(this);
				info.parseXml(node);
			} else if ("tuple" == (name)) {
				MapTuple item;
				info = item = new MapTuple(this);
				info.parseXml(node);
			} else if ("for-each" == name) {
				ForEach item;
				info = item = new ForEach(this);
				info.parseXml(node);
			} else if ("dimension" == name) {
				MapDimension item;
				info = item = new MapDimension(this);
				info.parseXml(node);
			} else if ("periodDate" == name) {
				PeriodDate item;
				info = item = new PeriodDate(this);
				info.parseXml(node);
			} else if ("section" == name
					|| "shape" == name) {
				// A section or shape nested under something other than a "document" element
				// becomes a MapRegion; at document level, or without a parent, it becomes a
				// MapSection. "region" follows the same rule.
				if (node.getParent() != null && !"document".equals(node.getParent().getLocalName())) {
					MapRegion item;
					info = item = new MapRegion(this);
					item.parseXml(node);
				} else {
					MapSection item;
					info = item = new MapSection(this);
					item.parseXml(node);
				}
			} else if ("region" == name) {
				if (node.getParent() != null && !"document".equals(node.getParent().getLocalName())) {
					MapRegion item;
					info = item = new MapRegion(this);
					item.parseXml(node);
					StringUtils.isEmpty(item.getApplicableCtrl());
				} else {
					MapSection item;
					info = item = new MapSection(this);
					item.parseXml(node);
					StringUtils.isEmpty(item.getApplicableCtrl());
				}
			} else if ("placeholder" == (name)) {
				MapPlaceholder item = new MapPlaceholder(this);
				item.parseXml(node);
				info = item;
			} else if ("axis-tuple" == name) {
				MapAxisTuple item = new MapAxisTuple(this);
				item.parseXml(node);
				info = item;
			} else if ("dimension" == name) {
				MapDimension item = new MapDimension(this);
				item.parseXml(node);
				info = item;
			} else if (name == "Hotfix") {
				MapHotfix item = new MapHotfix(this);
				item.parseXml(node);
				info = item;
			}

			if (info != null) {
				cacheMap(info);
			}
			return info;
		} catch (Exception ex) {
			LogWatch.error(ex);
		}

		return null;
	}

	@Override
	public void writeContent(XMLStreamWriter writer, WriteContext ctx) throws XMLStreamException {
		writer.writeStartElement("m", "mapping", "http://mapping.word.org/2012/mapping");

		// Declares the "m" prefix explicitly as an xmlns attribute on the root, so prefixed output
		// is bound to the mapping namespace.
		writer.writeAttribute("xmlns", "http://www.w3.org/2000/xmlns/", "m",
				"http://mapping.word.org/2012/mapping");
		if (getNamespaceDeclares() != null) {
			for (NamespaceDeclare decl : getNamespaceDeclares())
				decl.writeContent(writer);
		}
		writer.writeStartElement("m", "document", "http://mapping.word.org/2012/mapping");
		if (ignorePeriod)
			writer.writeAttribute("ignorePeriod", "true");

		writer.writeAttribute("version", getVersion().toPlainString());
		writer.writeAttribute("optimized", isOptimized() ? "true" : "false");

		if (taggingType != TaggingType.Default)
			writer.writeAttribute("taggingType", taggingType.toString());
		if (tableLockType != null && tableLockType != TableLockType.Inherited)
			writer.writeAttribute("lockTable", Integer.toString(tableLockType.value()));
		if (!StringUtils.isEmpty(this.getIndustries())) {
			writer.writeAttribute("inds", this.getIndustries());
		}
		if (getLockSection() != SectionLockType.Inherited)
			writer.writeAttribute("lockSection", Integer.toString(getLockSection().value()));
		if (this.getAllowNormalRow() != ChoiceType.Inherited)
			writer.writeAttribute("isAllowNormalRow", Integer.toString(this.getAllowNormalRow().value()));
		if (this.getMaxMonetaryValue().compareTo(BigDecimal.ZERO) > 0)
			writer.writeAttribute("maxMonetaryValue", this.getMaxMonetaryValue().toPlainString());
		if(this.isEchoTemplateType()){
			writer.writeAttribute("echoTemplateType","true");
		}
		
		if (!StringUtils.isEmpty(this.cryptoType)){
			writer.writeAttribute("cryptoType", this.cryptoType);
		}
		if (this.displayPercentSign)
			writer.writeAttribute("displayPercentSign", "true");
		// Inherited and XYAxis are both left out, so either one reads back as the default
		// Inherited.
		if (this.getAxisType() != AxisType.Inherited && this.getAxisType() != AxisType.XYAxis)
			writer.writeAttribute("axisType", this.getAxisType().toString());
		if (this.strictDate)
			writer.writeAttribute("strictDate", "true");
		if(this.supportIntervalCalc){
			writer.writeAttribute("supportIntervalCalc","true");
		}
		if(this.fallbackIntervalCalc){
			writer.writeAttribute("fallbackIntervalCalc","true");
		}
		for (IMapInfo info : getMapItems()) {
			info.writeContent(writer, ctx);
		}
		writer.writeEndElement();

		// With no precondition list no conditions element is written; an empty list produces an
		// empty one.
		if (getPreconditions() != null) {
			writer.writeStartElement("m", "conditions", "http://mapping.word.org/2012/mapping");
			for (Precondition c : getPreconditions())
				c.writeContent(writer);
			writer.writeEndElement();
		}

		writer.writeEndElement();

	}

	/**
	 * 保存到输出流
	 * 
	 * @param os
	 */
	public void save(OutputStream os) throws IOException {
		WriteContext ctx = new WriteContext(this);
		try {
			XMLStreamWriter writer = new WstxOutputFactory().createXMLStreamWriter(os, "UTF-8");
			try {
				writer.writeStartDocument();
				writeContent(writer, ctx);
				writer.writeEndDocument();
				writer.flush();
			} finally {
				writer.close();
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	public void save(String fileName) throws IOException {
		File file = new File(fileName);
		save(file);
	}

	/**
	 * A null file is ignored. An existing file is deleted before a new stream is opened, and that
	 * stream is closed in finally.
	 */
	public void save(File file) throws IOException {
		if (file == null)
			return;
		
		if (file.exists())
			file.delete();
		if (file.exists())
			file.delete();
		FileOutputStream os = new FileOutputStream((file));
		try {
			save(os);
		} finally {
			os.close();
		}
	}

	/**
	 * Removes the name only if the index maps it to this exact object, so another entry cached
	 * under the same name stays.
	 */
	void removeMappingByName(String name, IMapInfo item) {
		if (!StringUtils.isEmpty(name)) {
			IMapInfo c = _mappingsByName.get(name);
			if (c != null && c == item)
				_mappingsByName.remove(name);
		}
	}

	/**
	 * With removeFull, the whole subtree is unregistered depth-first; without it, only the entry
	 * itself.
	 */
	void removeMappingTree(IMapInfo item, boolean removeFull) {
		if (item != null) {
			removeMappingByName(item.getName(), item);
			if (removeFull && item.getChildren() != null) {
				for (IMapInfo child : item.getChildren()) {
					removeMappingTree(child, removeFull);
				}
			}
		}
	}

	/**
	 * The root does not cache itself, cannot be deleted, takes no ranges and has no parent, so
	 * these IMapInfo operations do nothing.
	 */
	@Override
	public void cacheMe(DocumentMapping owner) {

	}

	@Override
	public void delete() {

	}

	@Override
	public void addRange(Iterable<IMapInfo> items) {

	}

	@Override
	public MapType getMapType() {
		return MapType.None;
	}

	@Override
	public IMapInfo getParent() {
		return null;
	}

	@Override
	public void setParent(IMapInfo value) {

	}

	@Override
	public void clearRanges() {
	}

	@Override
	public boolean computeXY(IBuilder builder, XlRangeContext ctx) {
		return false;
	}

	/**
	 * The root contains every item's range, so this answers true for any argument.
	 */
	@Override
	public boolean rangeContain(IMapInfo item) {
		return true;
	}

	/**
	 * Set only from the "optimized" attribute; writeContent writes it every time, as "true" or
	 * "false".
	 */
	private boolean optimized;

	public boolean isOptimized() {
		return optimized;
	}

	/**
	 * True only while loadElement is running.
	 */
	private boolean loading;

	/**
	 * Null until the first addPrecondition call.
	 */
	@Override
	public List<Precondition> getPreconditions() {
		return preconditions;
	}

	private List<Precondition> preconditions;

	/**
	 * Creates the list lazily and skips values already present according to equals.
	 */
	@Override
	public void addPrecondition(Precondition value) {
		if (preconditions == null) {
			preconditions = new ArrayList<Precondition>();
		}
		if (!preconditions.contains(value))
			preconditions.add(value);
	}

	/**
	 * Items handed to writeMe; the set drops repeats.
	 */
	private HashSet<IMapInfo> writeInfos = new HashSet<IMapInfo>();

	public void writeMe(IMapInfo item) {
		writeInfos.add(item);
	}

	/**
	 * With a set, every serial-concept item is added to it, and the result says whether the set is
	 * non-empty afterwards, so items the caller put in beforehand also count. Without a set, it
	 * returns true at the first match found.
	 */
	public boolean containsSerialConcepts(HashSet<MapItemType> items) {
		if (items != null) {
			for (IMapInfo item : _mappingsByName.values()) {
				MapItemType r = item instanceof MapItemType ? (MapItemType) item : null;
				if (r != null && r.isSerialConcept()) {
					items.add(r);
				}
			}

			return items.size() > 0 ? true : false;
		}

		for (IMapInfo item : _mappingsByName.values()) {
			MapItemType r = item instanceof MapItemType ? (MapItemType) item : null;
			if (r != null && r.isSerialConcept()) {
				return true;
			}
		}

		return false;
	}

	private boolean completed;

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Checks only entries of MapType.Item that are MapItemType. The comparison is null-safe, so a
	 * null period matches items whose period reference is null.
	 */
	public boolean isPeriodUsed(String period) {
		for (IMapInfo info : _mappingsByName.values()) {
			if (info.getMapType() != MapType.Item || !(info instanceof MapItemType))
				continue;

			if (StringUtils.equals(((MapItemType) info).getPeriodRef(), period))
				return true;
		}
		return false;
	}

	public void setCompleted(boolean value) {
		this.completed = value;
	}

	@Override
	public DocumentMapping getOwnerDocument() {
		return this;
	}

	@Override
	public void setOwnerDocument(DocumentMapping value) {

	}

	@Override
	public boolean containsKeyCode() {
		return true;
	}

	@Override
	public boolean containsSetValue() {
		return true;
	}

	/**
	 * Empties the name index first, then passes the old-to-new name map to each top-level entry.
	 */
	@Override
	public void rename(Map<String, String> map) {
		_mappingsByName.clear();
		for (IMapInfo item : getMapItems()) {
			item.rename(map);
		}
	}

	/**
	 * Walks the tree depth-first in pre-order and sends each item, section or placeholder to the
	 * matching handler method. Other entry types are only descended into.
	 */
	private void processChildren(IMapInfo p) {
		HandlerManager mgr = getHandlerManager();
		for (IMapInfo item : p.getChildren()) {
			MapItemType rel = item instanceof MapItemType ? (MapItemType) item : null;
			if (rel != null) {
				mgr.procItem(rel);
			} else {
				MapSection b = item instanceof MapSection ? (MapSection) item : null;
				if (b != null) {
					mgr.procSection(b);
				}else{
					MapPlaceholder m=item instanceof MapPlaceholder?(MapPlaceholder)item:null;
					if (m != null) {
						mgr.procPlaceholder(m);
					}
				}
			}
			if(item.getChildren()!=null)
				processChildren(item);
		}
	}

	/**
	 * Runs the handlers over the whole tree, then calls endProc once after every entry has been
	 * seen.
	 */
	public void processHtmlRelationships() {
		processChildren(this);
		getHandlerManager().endProc();
	}

	@Override
	public boolean hasKeyAction(KeyActionType type) {
		return false;
	}

	/**
	 * Holds the findAll result per key-action type. Nothing here clears it, so entries added later
	 * do not change a cached answer.
	 */
	private HashMap<KeyActionType, Boolean> _keyActionCache = new HashMap<KeyActionType, Boolean>();

	/**
	 * Without findAll, only the root's own answer is given, which is false. With findAll, true if
	 * any indexed entry has the action, and the answer is cached.
	 */
	@Override
	public boolean hasKeyAction(KeyActionType type, boolean findAll) {
		if (!findAll)
			return hasKeyAction(type);
		
		Boolean f = _keyActionCache.get(type);
		if (f != null)
			return f;

		boolean rlt = false;
		Collection<IMapInfo> infos = getAllMapping().values();
		for (IMapInfo info : infos) {
			if (info.hasKeyAction(type)) {
				rlt = true;
				break;
			}
		}
		_keyActionCache.put(type, rlt);

		return rlt;
	}

	@Override
	public IMapInfo getNextSibling() {
		return null;
	}
	
	/**
	 * Primary section name to the list of its content sections, filled by addSelectOption.
	 */
	private Map<String, List<String>> selectOptions = new ConcurrentHashMap<String, List<String>>();
	public Map<String, List<String>> getSelectOptions() {
		return selectOptions;
	}

	/**
	 * A new list starts with the primary name, unless it equals the content name, followed by the
	 * content name. Later calls append unseen names. For example, ("P","A") gives [P, A], then
	 * ("P","B") gives [P, A, B], and a first ("Q","Q") gives [Q].
	 */
	void addSelectOption(String primarySection, String contentSection) {
		List<String> content = selectOptions.get(primarySection);
		if (content != null) {
			if (!content.contains(contentSection))
				content.add(contentSection);
			return;
		}

		content = new ArrayList<String>();
		if (!StringUtils.equals(contentSection, primarySection))
			content.add(primarySection);
		content.add(contentSection);
		selectOptions.put(primarySection, content);
	}

	/**
	 * Returns the live list, or null for an unknown primary section.
	 */
	public List<String> getSectionOptions(String primarySection) {
		return selectOptions.get(primarySection);
	}

	/**
	 * 返回主功能下的类目
	 * 
	 * @return
	 */
	public List<String> getPrimaryOptions() {
		return new ArrayList<String>(selectOptions.keySet());

	}

	/**
	 * 是否包括复杂规则
	 * 
	 * @return
	 */
	public boolean containComplexRule() {
		for (IMapInfo item : getAllMapping().values()) {
			if (item instanceof MapTuple) {
				MapTuple tuple = (MapTuple) item;
				if (tuple.getComplexRules() != null && tuple.getComplexRules().size() > 0) {
					return true;
				}
			} else if (item instanceof MapItemType) {
				MapItemType mt = (MapItemType) item;
				if (mt.getComplexRules() != null && mt.getComplexRules().length > 0)
					return true;
				if (mt.getSimpleRules() != null && mt.getSimpleRules().length > 0) {
					for (SimpleRule rule : mt.getSimpleRules()) {
						if (rule.getCondition() != null && rule.getCondition().startsWith("COMPLEX")) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * The first answer of isRegularTemplate, kept for the rest of the object's life.
	 */
	private Boolean _regularTemplate;

	/**
	 * 是否是常规模板
	 * 
	 * @param containsChild
	 * @return
	 */
	public boolean isRegularTemplate(boolean containsChild) {
		if (_regularTemplate != null)
			return _regularTemplate;
		if (this.getMapItems().size() == 1) {
			IMapInfo item = this.getMapItems().get(0);

			MapTuple heads = item instanceof MapTuple ? (MapTuple) item : null;
			if (heads != null && heads.getChildren() != null) {
				for (IMapInfo sub : heads.getChildren()) {
					MapItemType cl = sub instanceof MapItemType ? (MapItemType) sub : null;
					if (cl != null && !StringUtils.isEmpty(cl.getUnhandlerAttribute("columnName"))) {
						_regularTemplate = true;
						break;
					}
				}
			}
		}
		if (_regularTemplate == null)
			_regularTemplate = false;
		return _regularTemplate;
	}

	private static final Logger logger = Logger.getLogger(DocumentMapping.class);

	/**
	 * Returns the registered live list when primarySection is non-empty and registered. Otherwise
	 * it returns a new one-element list holding primarySection itself: "P" unregistered gives
	 * ["P"], and null gives [null].
	 */
	public List<String> getContentOptionsWithMe(String primarySection) {
		List<String> content = null;
		if (StringUtils.isEmpty(primarySection)) {
			content = null;
		} else {
			content = selectOptions.get(primarySection);
			if (content != null)
				return content;
		}

		if (content == null) {
			content = new ArrayList<String>();
			content.add(primarySection);
		}
		return content;
	}

	/**
	 * Behaves the same as getContentOptionsWithMe.
	 */
	public List<String> getContentOptions(String primarySection) {
		List<String> content = null;
		if (StringUtils.isEmpty(primarySection)) {
			content = null;
		} else {
			content = selectOptions.get(primarySection);
			if (content != null)
				return content;
		}

		if (content == null) {
			content = new ArrayList<String>();
			content.add(primarySection);
		}
		return content;
	}

	/**
	 * Null means not yet computed. computeDecimalFlags sets all three together and checks only the
	 * first; parse() clears that one to force a new scan.
	 */
	private Boolean containsDecimalsFlag;
	private Boolean containsShowDecimalsFlag;
	private Boolean containsItemDecimalsFlag;

	public boolean containsDecimals() {
		computeDecimalFlags();
		return containsDecimalsFlag;
	}

	public boolean containsShowDecimals() {
		computeDecimalFlags();
		return containsShowDecimalsFlag;
	}

	public boolean containsItemDecimals() {
		computeDecimalFlags();
		return containsItemDecimalsFlag;
	}

	/**
	 * A single pass over the name index, setting each flag when any MapItemType has the matching
	 * decimals value.
	 */
	private void computeDecimalFlags() {
		if (containsDecimalsFlag != null)
			return;
		boolean decimal = false;
		boolean showDecimal = false;
		boolean itemDecimal = false;
		for (IMapInfo info : getAllMapping().values()) {
			if (!(info instanceof MapItemType))
				continue;

			MapItemType mt = (MapItemType) info;
			if (!decimal && !StringUtils.isEmpty(mt.getDecimals())) {
				decimal = true;
			}
			if (!showDecimal && !StringUtils.isEmpty(mt.getShowDecimals(true)))
				showDecimal = true;
			if (!itemDecimal && !StringUtils.isEmpty(mt.getItemDecimals(true)))
				itemDecimal = true;
		}

		containsDecimalsFlag = decimal;
		containsShowDecimalsFlag = showDecimal;
		containsItemDecimalsFlag = itemDecimal;
	}

	/**
	 * First pass: a rule with an empty id gets "C" plus a random UUID, and rules are grouped by
	 * id, one rule stored as itself, two as an array, more appended to the array. Second pass:
	 * every rule in a group of two or more gets a new UUID, so rules r1 and r2 that both had id
	 * "X" end up with different ids. Any error is printed and swallowed.
	 */
	private void assignComplexRuleIds() {
		//为未设置标识或标识重复的复杂规则分配新的唯一标识
		try {
			Map<String,Object> rulesById=new HashMap<String,Object>();
			for (IMapInfo info : _mappingsByName.values()) {
				if (!(info instanceof MapItemType))
					continue;

				MapItemType mt = (MapItemType) info;
				if (mt.getComplexRules() == null)
					continue;

				for (ComplexRule cr : mt.getComplexRules()) {
					String id=cr.getId();
					if (StringUtils.isEmpty(id))
					{
						id= "C" + UUID.randomUUID().toString();
						cr.setId(id);
					}
					Object now=rulesById.get(id);
					if(now==null)
					{
						rulesById.put(id, cr);
					}else if(now instanceof ComplexRule){
						rulesById.put(id, new Object[] {now,cr});
					}else{
						rulesById.put(id,ArrayUtils.add((Object[])now, cr));
					}
				}
			}
			
			for(Object now:rulesById.values()){
				if(now instanceof Object[]){//存在ID重复
					for(Object a:(Object[])now){
						if(a instanceof ComplexRule)
							((ComplexRule)a).setId("C" + UUID.randomUUID().toString());
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs in this order: complex-rule ids, a fresh decimal-flag scan, then the template check,
	 * which logs and stops without a template. It then links each dynamic occurrence to the
	 * top-level sections that use it. Only top-level entries are scanned here.
	 */
	public void parse() {

		assignComplexRuleIds();
		containsDecimalsFlag = null;
		computeDecimalFlags();
		if (getTemplate() == null) {
			logger.error("模板中Template对象未设置.");
			return;
		}

		Map<String, String> dos = new HashMap<String, String>();
		if (getTemplate() != null) {
			for (XmtOcc o : getTemplate().getInstance().getContexts().getOccs()) {
				if (o == null || !o.isDynamic())
					continue;

				if (o.getOccContainer() != null) {
					String innerText = o.getOccContainer().getInnerText();
					// Only containers whose text is wrapped in braces count. For example,
					// "{abc:T}" maps the occurrence name to "abc:T".
					if (innerText.startsWith("{") && innerText.endsWith("}")) {
						innerText = innerText.substring(1, innerText.length() - 1);
						dos.put(o.getName(), innerText);
					}
				}
			}
		}
		if (dos.size() == 0)
			return;

		SectionDynamicOcc state = new SectionDynamicOcc();
		for (Map.Entry<String, String> entry : dos.entrySet()) {
			String ocId = entry.getKey();
			String typeName = entry.getValue();
			for (IMapInfo item : _mapItems) {
				MapItemType leaf = item instanceof MapItemType ? (MapItemType) item : null;
				if (leaf != null) {
					if (leaf.getAxisValues() == null)
						continue;
					for (AxisValue av : leaf.getAxisValues()) {
						// An item whose axis value refers to the occurrence while the type name
						// contains a colon gets only an error log; the item is not changed.
						if (StringUtils.equals(av.occRef, ocId) && typeName != null && typeName.contains(":")) {
							logger.error("很可能引用的" + ocId + "找不到取值, 需要用模块进行包装");
						}
					}
					continue;
				}
				MapSection section = item instanceof MapSection ? (MapSection) item : null;
				if (section == null)
					continue;
				
				// The shared state is reset before each search so that results from the previous
				// section do not carry over.
				state.mapItemTypes = null;
				
				state.flagOne = false;
				state.flagTwo = false;
				if (section.findDynamicItem(ocId, typeName, state)) {
					section.setContainsDynamicOcc(true);
					section.addDynamicItems(state.mapItemTypes);
					if (!StringUtils.isEmpty(section.getPrimarySection())) {
						// Every section listed under the same primary section is also marked as
						// holding the dynamic items.
						for (String subSection : getContentOptionsWithMe(section.getPrimarySection())) {
							MapSection so = this.getMapping(subSection) instanceof MapSection
									? (MapSection) this.getMapping(subSection)
									: null;
							if (so != null) {
								so.setContainsDynamicOcc(true);
								so.addDynamicItems(state.mapItemTypes);
							}
						}
					}
				}

				// A section that starts a bookmark joins the chapter for its start tag as both
				// member and start. After rci.parse, every section of the chapter is linked to it
				// and searched for the same dynamic occurrence.
				if (section.hasKeyAction(KeyActionType.BookmarkStart)) {
					String startTag = section.getKeyCode(KeyActionType.BookmarkStart);
					if (!StringUtils.isEmpty(startTag)) {
						RepeatableChapterInfo rci = findOrCreateChapter(startTag);
						rci.getAllSections().add(section.getName());
						rci.getStartSection().add(section.getName());
						rci.parse(this);
						for (String secName : rci.getAllSections()) {
							MapSection sec = this.getMapping(secName) instanceof MapSection
									? (MapSection) this.getMapping(secName)
									: null;
							if (sec == null)
								continue;

							sec.setRepeatableChapter(rci);
							
							state.mapItemTypes = null;
							
							state.flagOne = false;
							state.flagTwo = false;
							if (sec.findDynamicItem(ocId, typeName, state)) {
								sec.setContainsDynamicOcc(true);
								sec.addDynamicItems(state.mapItemTypes);
								rci.addDynamicItems(state.mapItemTypes);
								if (!StringUtils.isEmpty(sec.getPrimarySection())) {
									for (String subSection : getContentOptionsWithMe(sec.getPrimarySection())) {
										MapSection so = this.getMapping(subSection) instanceof MapSection
												? (MapSection) this.getMapping(subSection)
												: null;
										if (so != null) {
											so.setContainsDynamicOcc(true);
											so.addDynamicItems(state.mapItemTypes);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Nothing here clears this list, so a repeated parse() finds the existing chapters again
	 * through isMatch.
	 */
	private List<RepeatableChapterInfo> repeatableChapters = new ArrayList<RepeatableChapterInfo>();

	/**
	 * Returns the first chapter matching the tag, or creates and registers a new one.
	 */
	private RepeatableChapterInfo findOrCreateChapter(String startTag) {
		for (RepeatableChapterInfo rci : this.repeatableChapters) {
			if (rci.isMatch(startTag))
				return rci;
		}

		RepeatableChapterInfo rci = new RepeatableChapterInfo(startTag);
		this.repeatableChapters.add(rci);
		return rci;
	}

	private TaggingType taggingType = TaggingType.Default;

	/**
	 * Replaces a null field with Default, so callers never receive null.
	 */
	@JsonIgnore
	public TaggingType getTaggingType() {
		if (this.taggingType == null)
			this.taggingType = TaggingType.Default;
		return taggingType;
	}

	public void setTaggingType(TaggingType value) {
		taggingType = value != null ? value : TaggingType.Default;
	}

	@Override
	public IMapInfo getTopSection() {
		return this;
	}

	@Override
	public String getCellAddress() {
		return null;
	}

	/**
	 * Only positive answers are stored, so names that are not referenced are scanned again on
	 * every call.
	 */
	private Map<String, Boolean> _referencedCache;

	/**
	 * A name counts as referenced when any item uses it as unit, scale unit or multiplier
	 * reference.
	 */
	public boolean isReferenced(String name) {
		if (StringUtils.isEmpty(name))
			return false;
		if (_referencedCache == null)
			_referencedCache = new ConcurrentHashMap<String, Boolean>();
		Boolean b = _referencedCache.get(name);
		if (b != null)
			return b;
		for (IMapInfo item : _mappingsByName.values()) {
			MapItemType r = item instanceof MapItemType ? (MapItemType) item : null;
			if (r == null)
				continue;
			if (StringUtils.equals(r.getUnitRef(), name) || StringUtils.equals(r.getScaleUnitRef(), name)
					|| StringUtils.equals(r.getMulRef(), name)) {
				_referencedCache.put(name, true);
				return true;
			}
		}
		return false;
	}

	private Map<String, String> conceptRedefinedLabel;

	public Map<String, String> getConceptRedefinedLabel() {
		return conceptRedefinedLabel;
	}

	public void setConceptRedefinedLabel(Map<String, String> conceptRedefinedLabel) {
		this.conceptRedefinedLabel = conceptRedefinedLabel;
	}

	/**
	 * loadElement assigns TableLockType.parse output directly, bypassing the setter's null
	 * handling; writeContent checks for null before writing.
	 */
	private TableLockType tableLockType = TableLockType.Inherited;

	public TableLockType getTableLockType() {
		return this.tableLockType;
	}

	public void setTableLockType(TableLockType value) {
		this.tableLockType = value == null ? TableLockType.Inherited : value;
	}

	public boolean containsPickName() {
		return this.pickNamePresent;
	}

	/**
	 * Turned on only by setTemplate, never off.
	 */
	private boolean scanOpenXml4CellControls;

	public boolean isScanOpenXml4CellControls() {
		return scanOpenXml4CellControls;
	}

	/**
	 * The getter maps null to Inherited; the setter stores the value as given.
	 */
	private SectionLockType lockSection = SectionLockType.Inherited;

	public SectionLockType getLockSection() {
		return this.lockSection == null ? SectionLockType.Inherited : this.lockSection;
	}

	public void setLockSection(SectionLockType value) {
		this.lockSection = value;
	}

	private boolean scaleRefRadiusType;

	public boolean hasScaleRefRadiusType() {
		return scaleRefRadiusType;
	}

	public void setScaleRefRadiusType(boolean b) {
		this.scaleRefRadiusType = b;
	}

	private boolean minusSignValidContent;

	public boolean isMinusSignValidContent() {
		return minusSignValidContent;
	}

	public void setMinusSignValidContent(boolean b) {
		minusSignValidContent = b;
	}

	private boolean fallbackIntervalCalc;

	public boolean isFallbackIntervalCalc() {
		return fallbackIntervalCalc;
	}

	public void setFallbackIntervalCalc(boolean fallbackIntervalCalc) {
		this.fallbackIntervalCalc = fallbackIntervalCalc;
	}

	private boolean strictDate;

	public boolean isStrictDate() {
		return strictDate;
	}

	public void setStrictDate(boolean b) {
		strictDate = b;
	}

	/**
	 * Built once from every item's CRanges, keyed by end name. When two items end ranges at the
	 * same name, the later one in iteration order wins. Nothing here rebuilds it.
	 */
	private Map<String, MapItemType> controlRangeByEndCache;

	public MapItemType getControllRangeByEnd(String name) {
		if (controlRangeByEndCache == null) {
			controlRangeByEndCache = new HashMap<String, MapItemType>();
			for (IMapInfo info : getAllMapping().values()) {
				if (info instanceof MapItemType) {
					MapItemType obj = (MapItemType) info;
					CRange[] ranges = obj.getCRanges();
					if (ranges == null || ranges.length <= 0)
						continue;

					for (CRange r : ranges) {
						if (!StringUtils.isEmpty(r.getEndName()))
							controlRangeByEndCache.put(r.getEndName(), obj);
					}
				}
			}
		}
		return controlRangeByEndCache.get(name);
	}

	/**
	 * Defaults to True, which writeContent writes because it is not Inherited.
	 */
	private ChoiceType allowNormalRow = ChoiceType.True;

	/**
	 * 允许普通行
	 * 
	 * @return
	 */
	public ChoiceType getAllowNormalRow() {
		return allowNormalRow;
	}

	public void setAllowNormalRow(ChoiceType value) {
		this.allowNormalRow = value;
	}

	private Boolean containsParentXPathFlag;

	/**
	 * The first answer is kept: true if any MapInfo has a ParentXPath key code.
	 */
	public boolean containsParentXPath() {
		if (containsParentXPathFlag == null) {
			containsParentXPathFlag = false;
			for (IMapInfo info : getAllMapping().values()) {
				if (info instanceof MapInfo) {
					if (!StringUtils.isEmpty(((MapInfo) info).getKeyCode(KeyActionType.ParentXPath))) {
						containsParentXPathFlag = true;
						break;
					}
				}
			}
		}
		return containsParentXPathFlag;
	}

	/**
	 * Zero means no limit; writeContent writes the value only when it is greater than zero.
	 */
	private BigDecimal maxMonetaryValue;

	public BigDecimal getMaxMonetaryValue() {
		return this.maxMonetaryValue == null ? BigDecimal.ZERO : this.maxMonetaryValue;
	}

	public void setMonetaryValue(BigDecimal value) {
		this.maxMonetaryValue = value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * loadElement parses it with a fallback of 0.
	 */
	private int maxMonetaryIntLength;

	public int getMaxMonetaryIntLength() {
		return maxMonetaryIntLength;
	}

	public void setMaxMonetaryIntLength(int value) {
		this.maxMonetaryIntLength = value;
	}
	
	private boolean echoTemplateType;
	
	public boolean isEchoTemplateType(){
		return echoTemplateType;
	}
	
	public void setEchoTemplateType(boolean value){
		this.echoTemplateType=value;
	}	

	/**
	 * Cached answer of containsOutputAllItems. resetKeyCodeCache clears only this flag, not the
	 * other cached flags.
	 */
	private Boolean containsOutputAllItemsFlag;

	/**
	 * 引用OutputAllItems
	 * 
	 * @return
	 */
	public boolean containsOutputAllItems() {
		if (containsOutputAllItemsFlag == null) {
			containsOutputAllItemsFlag = false;
			for (IMapInfo info : _mappingsByName.values()) {
				if (info.hasKeyAction(KeyActionType.OutputAllItems)) {
					containsOutputAllItemsFlag = true;
					break;
				}
			}
		}
		return containsOutputAllItemsFlag;
	}

	public void resetKeyCodeCache() {
		containsOutputAllItemsFlag = null;
	}

	/**
	 * Removes whatever entry is indexed under the tag, unlike removeMappingByName, which checks
	 * identity.
	 */
	public void removeCacheMap(String tag) {
		if (!StringUtils.isEmpty(tag))
			_mappingsByName.remove(tag);
	}

	/**
	 * Points each top-level MapInfo's parent at this root, then lets each entry fix its own
	 * subtree.
	 */
	public void updateParent() {
		if (getChildren() != null) {
			for (IMapInfo info : getChildren()) {
				if (info instanceof MapInfo) {
					MapInfo mi = (MapInfo) info;
					if (mi.parent != this)
						mi.parent = this;
					mi.updateParent();
				}
			}
		}
	}
	
	/**
	 * Read from and written as the "cryptoType" attribute when non-empty.
	 */
	private String cryptoType;

	/**
	 * 当前模板是否使用SM4加密
	 * @return
	 */
	public boolean isSM4Crypto() {
		if (("SM4".equalsIgnoreCase(this.cryptoType)||this.template!=null&&"SM4".equalsIgnoreCase(this.template.getCryptoType())))
			return true;
		return false;
	}
	
	private Map<String, IMapInfo[]> conceptMaps;

	/**
	 * Groups the MapConcept and MapSection entries with a non-empty concept by concept name, then
	 * stores each group as an array. Once set, the index is not rebuilt, so entries cached later
	 * are not seen.
	 */
	private void buildConceptIndex() {
		if (conceptMaps == null) {
			synchronized (this) {
				Map<String, List<IMapInfo>> m = new HashMap<String, List<IMapInfo>>();
				for (IMapInfo info : getAllMapping().values()) {
					if (info instanceof MapConcept) {
						MapConcept mc = (MapConcept) info;
						String cpt = mc.getConcept();
						if (StringUtils.isEmpty(cpt))
							continue;

						List<IMapInfo> list = m.get(cpt);
						if (list == null) {
							list = new ArrayList<IMapInfo>();
							m.put(cpt, list);
						}
						list.add(mc);
					} else if (info instanceof MapSection) {
						MapSection mc = (MapSection) info;
						String cpt = mc.getConcept();
						if (StringUtils.isEmpty(cpt))
							continue;

						List<IMapInfo> list = m.get(cpt);
						if (list == null) {
							list = new ArrayList<IMapInfo>();
							m.put(cpt, list);
						}
						list.add(mc);
					}
				}

				this.conceptMaps = new ConcurrentHashMap<String, IMapInfo[]>();
				for (Map.Entry<String, List<IMapInfo>> e : m.entrySet()) {
					conceptMaps.put(e.getKey(), e.getValue().toArray(new IMapInfo[e.getValue().size()]));
				}
			}
		}
	}

	/**
	 * 按照元素QName名称查询映射
	 * 
	 * @param conceptQName
	 * @return
	 */
	public MapItemType[] getConceptItems(String conceptQName) {
		buildConceptIndex();

		IMapInfo[] rlt = conceptQName == null ? null : this.conceptMaps.get(conceptQName);

		if (rlt == null)
			return MapItemType.EMPTY_ARRAY;

		int size = 0;
		for (IMapInfo info : rlt) {
			if (info instanceof MapItemType)
				size++;
		}

		MapItemType[] values = new MapItemType[size];
		int i = -1;
		for (IMapInfo info : rlt) {
			if (info instanceof MapItemType) {
				values[++i] = (MapItemType) info;
			}
		}

		return values;
	}

	/**
	 * 按照元素QName名称查询映射
	 * 
	 * @param conceptQName
	 * @return
	 */
	public IMapInfo[] getConceptMaps(String conceptQName) {
		buildConceptIndex();

		IMapInfo[] rlt = conceptQName == null ? null : this.conceptMaps.get(conceptQName);

		if (rlt == null)
			return MapItemType.EMPTY_ARRAY;

		return rlt;
	}

	private PeriodChain periodChain;

	/**
	 * Rebuilds only when the template object or the end date differs from the cached chain's; a
	 * call that differs only in startDate gets the chain built earlier.
	 */
	public PeriodChain getPeriodChain(XmtTemplate template, String startDate, String endDate) {
		synchronized (this) {
			if (this.periodChain == null || this.periodChain.getTemplate() != template
					|| !StringUtils.equals(endDate, this.periodChain.getReportEndDate())) {
				this.periodChain = new PeriodChain(this, template, startDate, endDate);
			}
			return this.periodChain;
		}
	}

	/**
	 * 期间缓存
	 */
	private PeriodChain defaultPeriodChain;

	/**
	 * Built from the template's report start and end dates, and rebuilt only when a different
	 * template object is passed.
	 */
	public PeriodChain getDefaultPeriodChain(XmtTemplate template) {
		if (this.defaultPeriodChain == null || this.defaultPeriodChain.getTemplate() != template) {
			XmtContexts cts = template.getInstance().getContexts();
			this.defaultPeriodChain = new PeriodChain(this, template, cts.reportStartDate, cts.reportEndDate);
		}

		return this.defaultPeriodChain;
	}

	private IniReader templateConfig;

	public IniReader getTemplateConfig() {
		return templateConfig;
	}

	/**
	 * Replacing the config also recomputes whether it has any "assertion-level" keys, which
	 * getAssertionLevel checks first.
	 */
	public void setTemplateConfig(IniReader value) {
		templateConfig = value;
		hasAssertionLevel = false;
		if (templateConfig != null) {
			List<String> ks = templateConfig.getKeys("assertion-level");
			if (ks != null && ks.size() > 0)
				hasAssertionLevel = true;
		}
	}

	private boolean hasAssertionLevel;

	/**
	 * Returns null when the config has no assertion-level section, has no value for the id, or
	 * fails to read. Errors are printed, not thrown.
	 */
	public MsgLevel getAssertionLevel(String id) {
		try {
			if (!hasAssertionLevel || templateConfig == null)
				return null;

			String level = templateConfig.getValue("assertion-level", id);
			if (StringUtils.isEmpty(level))
				return null;
			return MsgLevel.tryParse(level);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	private List<String> normalMappingOrders;

	/**
	 * 普通映射顺序
	 * 
	 * @return
	 */
	public List<String> getNormalMappingOrders() {
		return normalMappingOrders;
	}

	public void setNormalMappingOrders(List<String> normalMappingOrders) {
		this.normalMappingOrders = normalMappingOrders;
	}

	/**
	 * Advanced by getNextVersion in steps of 100.
	 */
	private int versionCounter;

	/**
	 * 是否处于编辑状态
	 * 
	 * @return
	 */
	public boolean isEditMode() {
		return true;
	}

	/**
	 * Built once from every indexed entry that has the NoAllowRepeat key action, whatever its
	 * type.
	 */
	private List<IMapInfo> noAllowRepeatTuples;

	public List<IMapInfo> getNoAllowRepeatTuple() {
		if (noAllowRepeatTuples == null) {
			List<IMapInfo> list = new ArrayList<IMapInfo>();
			for (IMapInfo info : getAllMapping().values()) {
				if (info.hasKeyAction(KeyActionType.NoAllowRepeat))
					list.add(info);
			}
			noAllowRepeatTuples = list;
		}
		return noAllowRepeatTuples;
	}

	/**
	 * These typed lookups go through getMapping, so cell signs also work, and they return null
	 * when the entry is of another type.
	 */
	public MapItemType getItem(String tag) {
		IMapInfo info = getMapping(tag);
		if (info instanceof MapItemType)
			return (MapItemType) info;
		return null;
	}

	public MapTuple getTuple(String tag) {
		IMapInfo info = getMapping(tag);
		if (info instanceof MapTuple)
			return (MapTuple) info;
		return null;
	}

	public MapSection getSesion(String tag) {
		IMapInfo info = getMapping(tag);
		if (info instanceof MapSection)
			return (MapSection) info;
		return null;
	}

	@Override
	public String getConcept() {
		return null;
	}

	/**
	 * Successive calls return 100, 200, 300 and so on.
	 */
	public int getNextVersion() {
		versionCounter += 100;
		return versionCounter;
	}

	@Override
	public String getCaption() {
		return null;
	}

	@Override
	public String getKeyCode(KeyActionType type) {
		return null;
	}

	@Override
	public List<MapItemType> getChildItems(List<MapItemType> items) {
		return null;
	}

	/**
	 * Filled on the first call while empty, under a lock on the set itself. If no concepts are
	 * found, it stays empty and the scan runs again on the next call. The live set is returned.
	 */
	private Set<String> allConcepts = new HashSet<String>();

	public Set<String> getAllConcepts() {
		synchronized (allConcepts) {
			if (allConcepts.isEmpty()) {
				for (IMapInfo info : getAllMapping().values()) {
					if (info instanceof MapInfo)
						((MapInfo) info).collectConcepts(allConcepts);
				}
			}
		}
		return allConcepts;
	}

	@Override
	public String getSetValueKeyCode(KeyActionType type) {
		return null;
	}

	private Boolean requireTaggingFlag;

	/**
	 * 是否需要标签化
	 * 
	 * @return
	 */
	public boolean isRequireTagging() {
		// Computed once. Applies only to the Axis tagging type: true when this mapping's own axis
		// type is set and is not XYAxis, or else when any top-level section has the Column or
		// Placeholder axis type.
		if (this.requireTaggingFlag == null) {
			boolean rlt = false;
			// 有标签化并且为轴
			if (this.getTaggingType() == TaggingType.Axis) {

				rlt = this.axisType != null && this.axisType != AxisType.Inherited && this.axisType != AxisType.XYAxis;
				if (!rlt) {
					for (IMapInfo section : this.getChildren()) {
						MapSection ms = section instanceof MapSection ? (MapSection) section : null;
						if (ms == null)
							continue;
						if (ms.getAxisType() == AxisType.Column) {
							rlt = true;
							break;
						} else if (ms.getAxisType() == AxisType.Placeholder) {
							rlt = true;
							break;
						}
					}
				}

			}
			this.requireTaggingFlag = rlt;
		}
		return this.requireTaggingFlag == null ? false : this.requireTaggingFlag;
	}

	private AxisType axisType = AxisType.Inherited;

	public AxisType getAxisType() {
		return this.axisType == null ? AxisType.Inherited : this.axisType;
	}

	public void setAxisType(AxisType value) {
		axisType = value == null ? AxisType.Inherited : value;
	}

	private String industries;

	/**
	 * 获取模板所处行业
	 * 
	 * @return
	 */
	public String getIndustries() {
		return this.industries;
	}

	public void setIndustries(String value) {
		this.industries = value;
	}

	/**
	 * The setter stores a copy of the list; the getter returns the stored list.
	 */
	private List<AnchorInfo> anchors;

	public List<AnchorInfo> getAnchors() {
		return anchors;
	}

	public void setAnchors(List<AnchorInfo> anchors) {
		this.anchors = anchors != null ? new ArrayList<AnchorInfo>(anchors) : null;
	}

	/**
	 * Copies the text and indent of each anchor from doc onto this mapping's entry with the same
	 * tag, when that entry is an anchor control, and then prunes duplicates against doc.
	 */
	public void syncAnchorsFrom(DocumentMapping doc) {
		if (doc == null || doc.getAnchors() == null)
			return;

		for (AnchorInfo a : doc.getAnchors()) {
			IMapInfo info = this.getMapping(a.getTag());
			if (info instanceof IAnchorControl) {
				IAnchorControl ac = (IAnchorControl) info;
				ac.setWordText(a.getText());
				ac.setIndent(a.getIndent());
			}
		}

		this.resolveDuplicates(doc);
	}

	/**
	 * An explicit value from supportRetagging(boolean) takes precedence over the computed one.
	 */
	private Boolean retaggingFlag;

	@JsonIgnore
	public void supportRetagging(boolean value) {
		retaggingFlag = value;
	}

	@JsonIgnore
	public Boolean getSupportRetaggingBoolean() {
		return this.retaggingFlag;
	}

	/**
	 * 是否支持重写标签
	 * 
	 * @return
	 */
	public boolean supportRetagging() {
		// Computed only when unset and a template is present: false unless the template path
		// contains a fixed marker text and either the template's axis type, this axis type or the
		// tagging type differs from its default. With no template and no explicit value, the
		// answer is true and is not stored.
		if (this.retaggingFlag == null && this.getTemplate() != null) {
			this.retaggingFlag = false;
			if (StringUtils.contains(getTemplate().getReportTemplatePath(), "定期报告")) {
				if (this.getTemplate().getAxisType() != AxisType.Inherited) {
					this.retaggingFlag = true;
				}
				if (this.getAxisType() != AxisType.Inherited) {
					this.retaggingFlag = true;
				}
				if (this.getTaggingType() != TaggingType.Default) {
					this.retaggingFlag = true;
				}
			}
		}
		return this.retaggingFlag == null ? true : this.retaggingFlag;
	}

	/**
	 * Each entry numbers its subtree from the running index and returns the next free index. For
	 * example, if the first child uses 0 to 4 and returns 5, the second child starts at 5.
	 */
	public void updateOrders() {
		int index = 0;
		if (getChildren() != null) {
			for (IMapInfo info : getChildren()) {
				if (info instanceof MapInfo) {
					MapInfo mi = (MapInfo) info;
					index = mi.assignOrders(index);
				}
			}
		}
	}

	@Override
	public int getOrder(boolean reserved) {
		return 0;
	}

	@Override
	public boolean isDescedantsOf(IMapInfo info) {
		return false;
	}

	private boolean supportIntervalCalc;

	public boolean isSupportIntervalCalc() {
		if (this.supportIntervalCalc)
			return true;

		// Besides the attribute, interval calculation is enabled for a template whose report type
		// starts with "GB" when running on Windows and the "support.interval.calc" system property
		// parses as true.
		if (this.template != null && StringUtils.startsWith(this.template.getReportType(), "GB")
				&& SystemUtils.IS_OS_WINDOWS) {
			String str = System.getProperty("support.interval.calc", "false");
			if (XmlBoolean.valueOf(str)) {
				return true;
			}
		}

		return false;
	}

	public void setSupportIntervalCalc(boolean supportIntervalCalc) {
		this.supportIntervalCalc = supportIntervalCalc;
	}

	private Boolean checkItemMaxValue;

	/**
	 * If unset, true when any indexed entry has the MaxValueItem key action; the answer is then
	 * kept.
	 */
	public boolean isCheckItemMaxValue() {
		if (checkItemMaxValue == null) {
			checkItemMaxValue = false;
			for (IMapInfo info : getAllMapping().values()) {
				if (info.hasKeyAction(KeyActionType.MaxValueItem)) {
					checkItemMaxValue = true;
					break;
				}
			}
		}
		return checkItemMaxValue;
	}

	/**
	 * The first call stores the value and stops the getter from scanning; later calls OR with it,
	 * so a true flag stays true.
	 */
	public void setCheckItemMaxValue(boolean value) {
		if (checkItemMaxValue == null)
			checkItemMaxValue = value;
		else
			checkItemMaxValue = checkItemMaxValue || value;
	}

	/**
	 * Null names or ranges are ignored. A range is appended to a name's array only when not
	 * already present, and the map is written back each time because appending creates a new
	 * array.
	 */
	private void addControlRange(String name, IComboBoxControlRange range) {
		if (name == null || range == null) {
			return;
		}
		IComboBoxControlRange[] ranges = controlRangesByEnd.get(name);
		if (ranges != null) {
			if (ArrayUtil.indexOf(ranges, range) == -1) {
				ranges = (IComboBoxControlRange[]) ArrayUtil.append(ranges, range);
			}

		} else {
			ranges = new IComboBoxControlRange[] { range };
		}
		controlRangesByEnd.put(name, ranges);
	}

	private Map<String, IComboBoxControlRange[]> controlRangesByEnd;

	/**
	 * On first call, indexes every combo-box range by name. When start and end differ, the range
	 * is registered under start, end and every top-level entry lying between them. For example,
	 * top-level order [A, B, C, D] and range A..C register A, C and B. If the end name is not
	 * among the top-level entries, every entry after the start is registered. Unknown names give
	 * null.
	 */
	public IComboBoxControlRange[] getControllRangeByEnd2(String name) {
		if (controlRangesByEnd == null) {
			controlRangesByEnd = new ConcurrentHashMap<String, IComboBoxControlRange[]>();
		
			for (IMapInfo info : getAllMapping().values()) {
				if (info instanceof IComboBoxControlRange) {
					IComboBoxControlRange obj = (IComboBoxControlRange) info;
					CRange[] ranges = obj.getCRanges();
					if (ranges == null || ranges.length <= 0)
						continue;

					for (CRange r : ranges) {
						if (!StringUtils.equals(r.getStartName(), r.getEndName())) {
							addControlRange(r.getStartName(), obj);
							addControlRange(r.getEndName(), obj);

							boolean isMiddle = false;

							for (IMapInfo info1 : this.getMapItems()) {
								if (StringUtils.equals(info1.getName(), r.getStartName())) {
									isMiddle = true;
									continue;
								}

								if (isMiddle) {
									if (StringUtils.equals(info1.getName(), r.getEndName())) {
										break;
									}

									addControlRange(info1.getName(), obj);
								}
							}

						} else {
							addControlRange(r.getEndName(), obj);
						}
					}
				}
			}
		}
		IComboBoxControlRange[] controlRanges = controlRangesByEnd.get(name);
		return controlRanges == null || controlRanges.length > 0 ? controlRanges : null;
	}

	/**
	 * Compiled contexts per item. Only calls with calcType 1 add to it, and a context is stored
	 * before compiling, so a failed or empty formula is remembered too.
	 */
	private Map<MapItemType, ControlFormulaContext> compiledFormulas = new ConcurrentHashMap<MapItemType, ControlFormulaContext>();

	private XQuerySessionManager sessionManager;

	/**
	 * A cached context is returned only if it holds a compiled expression; otherwise the answer is
	 * null. calcType 2 compiles the item's select options, which must start with "=". Every name
	 * the parser finds must resolve to an item unless the formula declares it with "let $name";
	 * otherwise the result is null.
	 */
	public ControlFormulaContext compile(MapItemType item, int calcType) {
		if (item == null)
			return null;

		ControlFormulaContext ctx = compiledFormulas.get(item);
		if (ctx != null) {
			if (ctx.getCompiledExpression() != null)
				return ctx;
			return null;
		}

		ControlFormulaContext newCtx = new ControlFormulaContext();
		newCtx.setItem(item);
		if (calcType == 1)
			compiledFormulas.put(item, newCtx);

		String formula = item.getControlFormula(true);

		switch (calcType) {
		case 2:
			// 下拉菜单
			formula = item.getSelectOptions();// 下拉内容
			if (StringUtils.isEmpty(formula) || !formula.startsWith("="))
				formula = null;
			break;
		default:
			break;
		}

		if (StringUtils.isEmpty(formula))
			return null;

		List<String> items = Parser.getItems(formula);
		if (items == null || items.size() <= 0)
			return null;

		try {
			// A single session manager is created lazily and shared with compileXPath; every
			// compile opens a new session.
			if (this.sessionManager == null)
				this.sessionManager = new XQuerySessionManager(new URL("http://www.xquery-base.example/"));
			XQuerySession session = this.sessionManager.createSession();

			for (String o : items) {
				MapItemType i = this.getItem(o);
				if (i == null) {
					if (formula.contains("let $" + o))
						continue;

					return null;
				}
				newCtx.getSubItems().add(i);
			}

			for (MapItemType i : newCtx.getSubItems()) {
				session.getContext().declareVariable(IQName.get(i.getName()), XQItemType.ANY);
			}

			// A leading "=" is stripped before compiling, so "=X" compiles as "X", while the
			// stored expression string keeps the "=".
			String sf = formula;
			if (sf != null && sf.startsWith("="))
				sf = sf.substring(1);

			Expression exp = session.compileExpression(sf);
			newCtx.setSession(session);
			newCtx.setCompiledExpression(exp);
			newCtx.setExpressionString(formula);
			return newCtx;
		} catch (Throwable e) {
			logger.error("Compile: " + item.getName() + " ControlFormula = " + formula, e);
		}

		return newCtx;
	}

	/**
	 * 动态xPath
	 * 
	 * @param path
	 * @param info
	 * @return
	 */
	public ControlFormulaContext compileXPath(String path, IMapInfo info) {
		ControlFormulaContext rlt = null;

		try {
			if (this.sessionManager == null)
				this.sessionManager = new XQuerySessionManager(new URL("http://www.xquery-base.example/"));
			rlt = new ControlFormulaContext();

			XQuerySession session = this.sessionManager.createSession();
			List<String> items = Parser.getItems(path);
			rlt.setVariables(items);

			if (items != null && items.size() > 0) {
				for (String o : items) {
					session.getContext().declareVariable(IQName.get(o), XQItemType.ANY);
				}
			}

			String sf = path;
			if (sf != null && sf.startsWith("="))
				sf = sf.substring(1);

			Expression exp = session.compileExpression(sf);
			rlt.setSession(session);
			rlt.setCompiledExpression(exp);
			rlt.setExpressionString(path);
		} catch (Throwable e) {
			logger.error("Compile: " + info + " xpath = " + path, e);
		}

		return rlt;
	}

}
