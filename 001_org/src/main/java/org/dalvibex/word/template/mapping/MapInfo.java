/*
 * Base class for nodes of a mapping tree. Each node keeps a parent link, an optional child list, a
 * name and a cell address. It also holds a primary key action with its code, further actions
 * stored as JSON text, and a map of extra XML attributes. Tree edits go through appendChild and
 * removeChild, which set or clear parent links, while cacheMe, rename and updateParent register
 * nodes by name in the owning DocumentMapping. Most queries recurse down through children or climb
 * through getParent, several with a step limit so that a looping parent chain still ends.
 * Synchronisation copies cell address and attributes from another tree and stamps version numbers
 * on incoming children.
 */
package org.dalvibex.word.template.mapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.TaxonomySet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.LevelSequence;
import org.dalvibex.word.tagging.XlRange;
import org.dalvibex.word.tagging.XlRangeContext;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.utils.OrderedList;
import org.dalvibex.word.utils.RangeUtils;
import org.dalvibex.word.utils.StringHelper;

import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

/**
 * Unknown JSON properties are ignored on read, and members marked JsonIgnore, including the parent
 * link, are skipped on write so the child-to-parent back reference does not make serialisation
 * loop.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class MapInfo implements IMapInfo {
	private final static Logger logger = Logger.getLogger(MapInfo.class);
	
	/**
	 * Sort position set by assignOrders in a depth-first pre-order walk; 0 means not yet assigned,
	 * and getOrder then asks the owner to renumber the tree.
	 */
	private int order;
	/**
	 * Owning mapping; may be null until getOwnerDocument resolves it from the parent chain or
	 * cacheMe or setOwnerDocument sets it.
	 */
	DocumentMapping owner;
	/**
	 * Child nodes in document order; stays null until the first appendChild, so each traversal
	 * checks for null before iterating.
	 */
	List<IMapInfo> children;
	String contentControlId; //关联到的内容控件id
	final static String[] emptyStrings = new String[0];
	public String name; // Element name
	@JsonIgnore
	public IMapInfo parent;
	protected XlRange _xyRange; // XY 对象范围
	/**
	 * Besides attributes read from XML, this map also backs named properties such as stdConcept,
	 * retag, textBefore and lockContent, so they are written back with the other attributes.
	 */
	protected HashMap<String,String> _unhandleredAttributes; //未处理的属性集合。
	/**
	 * setCellAddress does not replace a non-empty address with an empty one; only
	 * setCellAddressDirect can clear it.
	 */
	private String cellAddress;//所属的单元格地址，如果有。
	/**
	 * Primary key action, with its code in keyCode; any further actions live in otherKeyActionsRaw
	 * and its parsed form otherActions.
	 */
	KeyActionType keyAction = KeyActionType.None;
	String keyCode;
	String keyActionTitle;
	/**
	 * JSON text of the additional key actions; otherActions is parsed from it, and every writer
	 * updates this text.
	 */
	String otherKeyActionsRaw;
	/**
	 * Parsed cache of otherKeyActionsRaw; null means not yet parsed, and getOtherActions fills it
	 * on the next read.
	 */
	private DefaultKeyAction[] otherActions;
	
	/**
	 * Ideographic space, tab, newline and carriage return; getCaption turns each of them into a
	 * plain space.
	 */
	private static final char[] trimChars = new char[] { '\u3000', '\t', '\n', '\r' };
	//用于判断同步的版本标记
	private BigDecimal internalVersion = BigDecimal.ZERO;  
	/**
	 * Inherited makes checkPreserveControl defer to the parent chain; HoldControl and NoControl
	 * decide on their own.
	 */
	private TaggingModeAction taggingAction = TaggingModeAction.Inherited;
	
	public MapInfo(DocumentMapping mapping) {
		this.owner = mapping;
	}
	
	public String getConcept() {
		return null;
	}
		
	/**
	 * appendChild calls this on each newly added MapInfo child; the base level does nothing.
	 */
	public void registerPrefetch(){
		;
	}
	
	/**
	 * At this level nothing is stored: the item is forwarded to the parent while the parent is a
	 * MapInfo, and dropped once the chain ends.
	 */
	public void registerPrefetchItem(MapItemType item) {
		MapInfo po = getParent() instanceof MapInfo ? (MapInfo)getParent() : null; 	
		if (po != null)
			po.registerPrefetchItem(item);
	}
	
	//获取预取成员数组
	public List<MapItemType> getPrefechItems() {
		return null;
	}

	//获取映射项拥有者
	@JsonIgnore
	public DocumentMapping getOwnerDocument() {
		// When no owner is set, the first DocumentMapping found on the parent chain is cached in
		// owner, so later calls return at once.
		if (this.owner != null)
			return this.owner;
		IMapInfo p = getParent();
		while (p != null) {
			if (p instanceof DocumentMapping) {
				this.owner = (DocumentMapping) p;
				return this.owner;
			}
			p = p.getParent();
		}
		return null;
	}

	/**
	 * Acts only when the owner actually changes; the new owner is pushed to every non-null child,
	 * which repeat the same check.
	 */
	public void setOwnerDocument(DocumentMapping value) {
		if (owner !=  value) {
			this.owner = value;
			if (this.children != null) {
				for(IMapInfo info : children)
					if (info != null) {
						info.setOwnerDocument(value);
					}
			}
		}
	}
	
	public String getContentControlId() {
		return contentControlId;
	}

	//递归缓存自己
	public void cacheMe(DocumentMapping owner) {
		if (owner != null) {
			this.owner = owner;
			owner.cacheMap(this);
			if (this.getChildren() != null) {
				for(IMapInfo info : this.getChildren()) {
					info.cacheMe(owner);
				}
			}
		}
	}
	
	//写自身内容
	public void writeContent(XMLStreamWriter writer, WriteContext ctx) throws XMLStreamException{
	}
	
	/**
	 * lookupVirtualTuple casts by these values, so only nodes returning Section or Region are
	 * searched for tuple references.
	 */
	public MapType getMapType(){
		return MapType.None;
	}
	
	/**
	 * Children are deleted first, each detaching itself from this node, then this node leaves its
	 * parent and the owner's mapping tree.
	 */
	public void delete(){
		deleteChildren();
		if (this.getParent() != null) {
			this.getParent().removeChild(this);
		}
		DocumentMapping mapping = this.getOwnerDocument();
		if (mapping != null) {
			mapping.removeMappingTree(this, false);
		}
	}

	//删除所有子级
	public void deleteChildren() {
		if (this.getChildren() != null) {
			// Iterates from the end because each child's delete removes it from this same list; a
			// forward loop would skip every other child.
			for(int i = getChildren().size() - 1; i > -1 ; i--) {
				getChildren().get(i).delete();
			}
		}
	}

	
	public List<IMapInfo> getChildren() {
		 return this.children;
	}
	
	/**
	 * Two passes: a direct MapConcept child whose concept or name matches wins first; only then
	 * are non-concept MapInfo children searched depth first. For example, a concept two levels
	 * down under a section is returned only if no direct child matches.
	 */
	public MapConcept getChildConcept(String conceptOrTag){
		if (children == null)
			return null;
		for(IMapInfo c : this.getChildren()){
			if (c instanceof MapConcept){
				MapConcept concept = (MapConcept) c;
				if (StringUtils.equals(concept.getConcept(), conceptOrTag) ||
					StringUtils.equals(concept.getName(), conceptOrTag) ){
					return (MapConcept) c;
				}
				continue;
			}
		}
		//在其它 MapInfo 子级中递归查找
		for(IMapInfo c : this.getChildren()){
			if (c instanceof MapConcept)
				continue;
			if(c instanceof MapInfo){
				MapConcept result = ((MapInfo)c).getChildConcept(conceptOrTag);
				if (result != null)
					return result;
				continue;
			}
		}
		
		return null;
	}
	
	/**
	 * Collects MapItemType descendants depth first into container, or into a new list when it is
	 * null; the walk does not go into the children of an item it has added.
	 */
	public List<MapItemType> getChildItems(List<MapItemType> container){
		List<MapItemType> result = container == null ? new ArrayList<MapItemType>() : container;
		if (this.children == null)
			return result;
		for(IMapInfo c : this.getChildren()){
			if (c instanceof MapItemType){
				result.add((MapItemType) c);
				continue;
			}
			if(c instanceof MapInfo){
				((MapInfo)c).getChildItems(result);
			}
		}
		return result;
	}
	
	/**
	 * Moves the child: it is first detached from any previous parent, so moving a node does not
	 * leave it in the old parent's list.
	 */
	public void appendChild(IMapInfo child) {
		if (child.getParent() != null) {
			child.getParent().removeChild(child);
		}
		if (this.children == null) {
			this.children = new ArrayList<IMapInfo>();
		}
		// The parent link must be set before registerPrefetch, since registerPrefetchItem forwards
		// along getParent.
		child.setParent(this);
		this.children.add(child);
		MapInfo po = child instanceof MapInfo ? (MapInfo)child : null;
		if (po != null) {
			po.registerPrefetch();
		}
		// Owner is pushed down only to MapInfo children whose current owner differs from this
		// node's owner field.
		if (child.getOwnerDocument() != this.owner && po != null) {
			po.setOwnerDocument(this.owner);
		}
	}
	/**
	 * Repairs parent links of MapInfo descendants and re-caches any whose name does not resolve to
	 * them in the owner; getOwnerDocument is dereferenced, so an owner must be reachable.
	 */
	public void updateParent() {
		if (this.children != null) {
			for(IMapInfo c : this.children) {
				if (c instanceof MapInfo) {
					MapInfo m = (MapInfo) c;
					if (m.parent != this) {
						m.parent = this;
						if (getOwnerDocument().getMapping(m.getName()) != m) {
							getOwnerDocument().cacheMap(m);
						}
						System.out.println("update parent:" + m.toString());
					} else {
						if (getOwnerDocument().getMapping(m.getName()) != m) {
							getOwnerDocument().cacheMap(m);
						}
					}
				m.updateParent();
				}
			}
		}
	}
	
	public void addRange(Iterable<IMapInfo> items) {
		for(IMapInfo item : items) {
			appendChild(item);
		}
	}
	
	/**
	 * Clears the child's parent link even when the child is not in this list; the return value
	 * says whether it was removed.
	 */
	public boolean removeChild(IMapInfo child) {
		child.setParent(null);
		if (this.children != null) 
			return this.children.remove(child);
		else
			return false;
	}
	
	/**
	 * The base level only forwards the call to each child.
	 */
	public void clearRanges(){
		if (this.children != null) {
			for(IMapInfo c : this.children) {
				c.clearRanges();
			}
		}
	}
	
	abstract void parseXml(XdmNode node) throws DataModelException;
	
	/// Excel Range
	public XlRange getXyRange() {
		return this._xyRange;
	}
	
	/// 获取 Topic XML Folder
	@JsonIgnore
	public IMapInfo getTopSection(){
		// Returns the ancestor just below the DocumentMapping. A parentless node returns itself; a
		// node directly under the document returns the document when it is a MapItemType,
		// otherwise itself. After about twenty steps the climb stops and returns the node reached.
		IMapInfo p = this.getParent();
		if (p == null || p instanceof DocumentMapping){
			return this instanceof MapItemType && p instanceof DocumentMapping ? p : this;
		}
		//parent as section
		IMapInfo i = this;
		int tests = 0;
		while(p != null){
			if (p == null || p instanceof DocumentMapping)
				return i;
			i = p;
			p = i.getParent();
			if ( ++tests > 20)
				break;
		}
		return i;
	}
	
	/// 获取封闭该 Section 映射节点对象
	@JsonIgnore
	public MapSection getTrueSection(){
		// Nearest enclosing MapSection, this node included; null on reaching the root, on a node
		// that is its own parent, or after about twenty steps.
		if (this instanceof MapSection)
			return (MapSection)this;
		IMapInfo p = this;
		//parent as section
		int tests = 0;
		while(p != null){
			if (p instanceof MapSection){
				return (MapSection) p;
			}
			if (p == p.getParent()){
				return null;
			}
			p = p.getParent();
			if ( ++tests > 20)
				break;
		}
		return null;
	}
	/// 获取 Topic XML Folder
	@JsonIgnore
	public IMapInfo getTopInfo(){
		// Same climb as getTopSection, but a node that is parentless or directly under the
		// document returns itself whatever its type.
		IMapInfo p = this.getParent();
		if (p == null || p instanceof DocumentMapping){
			return this;
		}
		//parent as section
		IMapInfo i = this;
		int tests = 0;
		while(p != null){
			if (p == null || p instanceof DocumentMapping)
				return i;
			i = p;
			p = i.getParent();
			if ( ++tests > 20)
				break;
		}
		return i;
	}
	
	//计算可用的XY
	public boolean computeXY(IBuilder builder, XlRangeContext scope) {
		return false;
	}
	
	/**
	 * Compares the workbook ranges found by the two node names; a node never contains itself, and
	 * any failure, such as a missing owner or range, yields false.
	 */
	public boolean rangeContain(IMapInfo other) {
		if (this == other)
			return false;
		try {
			Workbook workbook = this.owner.getActiveWorkbook();
			org.dalvibex.word.tagging.Range left = RangeUtils.getRange(workbook, this.name);
			org.dalvibex.word.tagging.Range right = RangeUtils.getRange(workbook, other.getName());
			
			return left.contains(right);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/// Name
	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		// Null becomes an empty string, so this setter never stores a null name.
		if (value == null) {
			value = "";
		}
		this.name = value;
	}

	/// Parent
	@JsonIgnore
	public IMapInfo getParent() {
		return this.parent;
	}

	public void setParent(IMapInfo value) {
		this.parent = value;
	}
	
	/**
	 * True when a descendant is a row-usage MapTuple, or an item whose parent concept names a
	 * virtual tuple that cannot be found or extends Down. Every MapInfo child with a child list is
	 * searched in turn.
	 */
	public boolean containTupleRow() {
		if (this.getChildren() != null)
			for (IMapInfo info : this.getChildren()) {
				if (info instanceof MapTuple) {
					if (((MapTuple) info).getUsage().isRow())
						return true;
				} else if (info instanceof MapItemType) {
					MapItemType mi = (MapItemType) info;
					if (!StringUtils.isEmpty(mi.getParentConcept())) {
						// The tuple is looked up from this node upward, not from the item's own
						// position.
						VirtualTuple v = this.lookupVirtualTuple(mi.getParentConcept());
						// An unresolved parent concept counts as a row.
						if (v == null)
							return true;

						if (v.getOrientation() == ExtendDirection.Down) {
							return true;
						}
					}
				}
				if (info.getChildren() != null && info instanceof MapInfo) {
					MapInfo mi = (MapInfo) info;
					if (mi != null && mi.containTupleRow())
						return true;
				}
			}
		return false;
	}
	
	/**
	 * Direct children are checked for row tuples only; deeper levels go to containTupleRow, which
	 * also counts virtual-tuple rows.
	 */
	public boolean containExplicitTupleRow() {
		if (this.children == null)
			return false;
		for (IMapInfo info : children) {
			MapTuple mi1 = info instanceof MapTuple ? (MapTuple) info : null;
			if (mi1 != null) {
				if (mi1.getUsage().isRow()) {
					return true;
				}
			}
			if (info.getChildren() != null && info.getChildren().size() > 0) {
				MapInfo mi2 = info instanceof MapInfo ? (MapInfo) info : null;
				if (mi2 != null && mi2.containTupleRow())
					return true;
			}
		}
		return false;
	}

	/**
	 * The map is created on first use; a later attribute with the same key replaces the earlier
	 * value.
	 */
	void addUnhandledAttribute(XdmAttribute attribute) {
		if (_unhandleredAttributes == null) {
			_unhandleredAttributes = new HashMap<String, String>();
		}
		// The key is the local name, or "namespaceURI:localName" when the attribute has a
		// namespace. writeUnhandleredAttributes splits it at the last colon.
		String att = StringUtils.isEmpty(attribute.getNamespaceURI()) ? attribute.getLocalName()
				: attribute.getNamespaceURI() + ":" + attribute.getLocalName();
		_unhandleredAttributes.put(att, attribute.getInnerText());
	}

	/**
	 * An empty or null value removes the key, so empty attributes are never stored or written out;
	 * an empty key is ignored.
	 */
	public void setUnhandlerAttribute(String key, String value) {
		if (StringUtils.isEmpty(key))
			return;
		if (StringUtils.isEmpty(value)) {
			if (_unhandleredAttributes != null) 
				_unhandleredAttributes.remove(key);
		} else {
			if (_unhandleredAttributes == null)
				_unhandleredAttributes = new HashMap<String, String>();
			_unhandleredAttributes.put(key, value);
		}

	}

	public String getUnhandlerAttribute(String key) {
		if (_unhandleredAttributes != null && key != null) {
			return _unhandleredAttributes.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Object.clone gives a field-by-field copy, which is then detached from the parent and given
	 * its own attribute map and a new child list of recursive clones. Other fields, including the
	 * otherActions array, are copied by reference.
	 */
	public IMapInfo clone() {
		MapInfo mi = null;
		try {
			mi = (MapInfo) super.clone();
			mi.parent = null;

			if (this._unhandleredAttributes != null) {
				mi._unhandleredAttributes = new HashMap<String, String>();
				mi._unhandleredAttributes.putAll(this._unhandleredAttributes);
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		if (mi != null) {
			// Appending the clones sets their parent to the copy and runs registerPrefetch and
			// owner propagation for each.
			if (this.children != null) {
				mi.children = new ArrayList<IMapInfo>();
				for(IMapInfo c : this.children) {
					mi.appendChild(c.clone());
				}
			}
		}
		return mi;
	}
	
	/**
	 * Full clone, then the child list is dropped, so the copy has no children.
	 */
	public IMapInfo simpleClone() {
		MapInfo mi = (MapInfo) clone();
		mi.children = null;
		return mi;
	}

	/**
	 * Resets the primary action to None when it matches; keyCode itself is left as it is.
	 */
	public void removeKeyActionType(KeyActionType value) {
		if (this.keyAction == value)
			this.keyAction = KeyActionType.None;
		this.otherActions = this.getOtherActions();
		if (this.otherActions == null || this.otherActions.length == 0) {
			return;
		}
		List<DefaultKeyAction> infos = new ArrayList<DefaultKeyAction>();
		// The kept actions are collected in their stored order. When nothing matched, the raw
		// text is left untouched.
		for (int i = 0; i < this.otherActions.length; i++) {
			if (this.otherActions[i].getKeyAction() != value) {
				infos.add(this.otherActions[i]);
			}
		}
		// A shorter list means at least one entry matched.
		if(infos.size() != this.otherActions.length){
			DefaultKeyAction[] remained = infos.toArray(new DefaultKeyAction[infos.size()]);
			this.otherKeyActionsRaw = DefaultKeyAction.toJsonString(remained); 
			this.otherActions = remained;
		}
	}

	public void addKeyActionType(KeyActionType value, String keyCode) {
		addKeyActionType(value, keyCode, true);
	}
	//内部方法，直接操作映射项内部的标注，调用时前期必须验证类型兼容性
	public void addKeyActionType(KeyActionType value, String keyCode, boolean overwrite) {
		if (overwrite){
			if (this.keyAction == KeyActionType.None) {
				this.keyAction = value;
				this.keyCode = keyCode;
				return;
			}
			if (this.keyAction == value) {
				this.keyCode = keyCode;
				return;
			}
			this.otherActions = this.getOtherActions();
			// Searched from the end, so the last entry of that type is the one updated.
			for (int i = this.otherActions.length - 1; i > -1; i--) {
				if (this.otherActions[i].getKeyAction() == value) {
					this.otherActions[i].setKeyCode(keyCode);
					this.otherActions = this.otherActions;
					// The raw JSON is rewritten after each change so the text and the parsed array
					// agree.
					this.otherKeyActionsRaw = DefaultKeyAction.toJsonString(this.otherActions);
					return;
				}
			}
			DefaultKeyAction action = new DefaultKeyAction();
			action.setKeyAction(value);
			action.setKeyCode(keyCode);
			this.otherActions = (DefaultKeyAction[]) ArrayUtil.append(this.otherActions, action);
			this.otherKeyActionsRaw = DefaultKeyAction.toJsonString(this.otherActions);
			return;
		}
		if (this.keyAction == KeyActionType.None) {
			this.keyAction = value;
			this.keyCode = keyCode;
			return;
		}
		if (this.keyAction == value && StringUtils.equals(keyCode, this.keyCode)) {
			return;
		}
		this.otherActions = this.getOtherActions();
		for (int i = this.otherActions.length - 1; i > -1; i--) {
			if (this.otherActions[i].getKeyAction() == value) {
				if (StringUtils.equals(keyCode, otherActions[i].getKeyCode()))
					return;
			}
		}
		DefaultKeyAction action = new DefaultKeyAction();
		action.setKeyAction(value);
		action.setKeyCode(keyCode);
		this.otherActions = (DefaultKeyAction[]) ArrayUtil.append(this.otherActions, action);
		this.otherKeyActionsRaw = DefaultKeyAction.toJsonString(this.otherActions);
	}
	//单向同步，为映射树与部分单向同步准备。
	public boolean syncFrom(IMapInfo info, SyncType syncType, boolean syncAllChildren) {
		if (info == null)
			return false;
		MapInfo mi = info instanceof MapInfo ? (MapInfo) info : null;
		if (mi != null){ 
			if (!StringUtils.isEmpty(info.getCellAddress())) {
				this.setCellAddress(info.getCellAddress());
			}
			// Skipped when both sides share one map object, since clearing it first would also
			// empty the source.
			if (this._unhandleredAttributes != mi._unhandleredAttributes) {
				if (this._unhandleredAttributes != null)
					this._unhandleredAttributes.clear();
				if (mi._unhandleredAttributes != null) {
					for (Map.Entry<String, String> at : mi._unhandleredAttributes.entrySet())
					{
						this.setUnhandlerAttribute(at.getKey(), at.getValue());
					}
				}
			}
		}
		syncVersionsFrom(info, syncType);
		return true;
	}

	/**
	 * Writes each stored attribute except ccId. A key with a colon is split at the last colon into
	 * namespace URI and local name, so 'urn:a:b:x' gives URI 'urn:a:b' and name 'x'. An unbound
	 * URI gets a new prefix ns0, ns1 and so on; a failing attribute is reported and skipped so the
	 * rest are still written.
	 */
	public void writeUnhandleredAttributes(XMLStreamWriter writer) {
		if (this._unhandleredAttributes == null)
			return;
		int bound = 0;
		for (Map.Entry<String, String> at : this._unhandleredAttributes.entrySet()) {
			String localName = at.getKey();
			if ("ccId".equals(localName))
				continue;

			String uri = "";
			int ix = localName.lastIndexOf(":");
			try {
				if (ix != -1) {
					uri = localName.substring(0, ix);
					String prefix = writer.getPrefix(uri);
					if (prefix == null) {
						// The counter is local, so generated prefixes start again at ns0 for each
						// element.
						prefix = "ns" + bound++;
						writer.writeNamespace(prefix, uri);
					}
					writer.writeAttribute(prefix, uri, localName.substring(ix + 1), at.getValue());
				} else {
					writer.writeAttribute(localName, at.getValue());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null or empty values are skipped, so optional attributes are left out of the output.
	 */
	public static void writeAttribute(XMLStreamWriter writer, String localName, String value) throws XMLStreamException {
		if (StringUtils.isEmpty(value))
			return;
		writer.writeAttribute(localName, value);
	}
	
	//递归获取自己及祖系而上的第一个指定的虚表
	public VirtualTuple lookupVirtualTuple(String tupleOrId){
		if (StringUtils.isEmpty(tupleOrId))
			return null;
		IMapInfo info = this;
		while(info != null){
			if (info.getMapType() == MapType.Section){
				MapSection section = (MapSection) info;
				for(VirtualTuple v : section.getTupleRef()){
					if (tupleOrId.equals(v.getId()) || tupleOrId.equals(v.getTupleConcept()))
						return v;
				}
			}else if (info.getMapType() == MapType.Region){
				MapRegion section = (MapRegion) info;
				for(VirtualTuple v : section.getTupleRef()){
					if (tupleOrId.equals(v.getId()) || tupleOrId.equals(v.getTupleConcept()))
						return v;
				}
			}
			IMapInfo p = info.getParent();
			if (p == info){
				System.out.println("this.parent = this " + info.getName());
				break;
			}
			info = p;
		}	
		return null;
	}
	
	/**
	 * Visits the whole subtree without stopping early, so every serial-concept item is added to
	 * tables; returns whether any was found.
	 */
	public boolean containsSerialConcepts(HashSet<MapItemType> tables){
		boolean result = false;
		if (this instanceof MapItemType){
			MapItemType o = (MapItemType)this;
			if (o.isSerialConcept()){
				if (tables != null)
					tables.add(o);
				result = true;
			}
		}
		if (children == null || children.size() <= 0)
			return result;
		for (IMapInfo info : children) {
			MapInfo mi = info instanceof MapInfo ? (MapInfo) info : null;
			if (mi != null){
				if (mi.containsSerialConcepts(tables)){
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Same full walk as containsSerialConcepts, but selects items with a non-empty row group key.
	 */
	public boolean containsRowGroup(HashSet<MapItemType> tables){
		boolean result = false;
		if (this instanceof MapItemType){
			MapItemType o = (MapItemType)this;
			if (!StringUtils.isEmpty(o.getRowGroupKey())){
				if (tables != null)
					tables.add(o);
				result = true;
			}
		}
		if (children == null || children.size() <= 0)
			return result;
		for (IMapInfo info : children) {
			MapInfo mi = info instanceof MapInfo ? (MapInfo) info : null;
			if (mi != null){
				if (mi.containsRowGroup(tables)){
					result = true;
				}
			}
		}
		return result;
	}
	//是否包含日期类型
	protected Boolean containsDateItem(boolean findChild) {		
		if(this instanceof MapItemType){
			MapItemType mi = (MapItemType)this;
			if(mi.getXbrlConcept() != null){
				if((mi.getXbrlConcept().isDateItem() || mi.getXbrlConcept().isDateTimeItem()) 
					&& !mi.getXbrlConcept().isTypeOf(ConceptType.BooleanItem)) {
					return true;
				}else{
					return false;
				}
			}
		}
		if(this.children == null || this.children.size() <= 0) {
			return null;
		}
		for(IMapInfo info : this.children) {
			MapInfo mi = info instanceof MapInfo ? (MapInfo) info : null;
			if(mi != null) {
				Boolean result = mi.containsDateItem(false);
				if(result == null)
					continue;
				if(result) {
					return true;
				}
			}
		}
		return null;
	}
	
	/**
	 * Merges source nodes into this node's children by name through the owner's cache. Unknown
	 * names are cloned and appended; known nodes are synced from their source and moved here when
	 * they hang under a differently named parent and no child of this name exists. Then each child
	 * not handled in the first pass is synced from the node of the same name in the first source's
	 * document. Returns whether any sync reported a change.
	 */
	boolean syncChildrenFrom(List<IMapInfo> rightOptions, SyncType syncType, boolean syncTagOnly){
		boolean changed = false;
		// Nothing happens unless the sync type includes children and the source list is non-empty.
		if (!syncType.isSyncChildren() || rightOptions == null || rightOptions.size() <= 0)
			return changed;
		DocumentMapping mapping = this.getOwnerDocument();
		if (mapping == null)
			return changed;
		if (children == null)
			children = new ArrayList<IMapInfo>();
		HashSet<IMapInfo> infoSet = new HashSet<IMapInfo>();
		for(IMapInfo right : rightOptions){
			// The lookup is by name across the whole mapping, so a match may sit anywhere in the
			// tree, not only under this node.
			IMapInfo left = mapping.getMapping(right.getName());
			if (left == null){
				IMapInfo clone = right.clone();
				if (clone != null){
					clone.setOwnerDocument(mapping);
					this.appendChild(clone);
					mapping.cacheMap(clone);
					changed = true;
				}
				continue;
			}
			if (!(left instanceof MapInfo))
				continue;
			changed = ((MapInfo)left).syncFrom(right, syncType, syncTagOnly) || changed;
			infoSet.add(left);
			if ((left.getParent() == null ||
				(left.getParent() != this && 
				!StringUtils.equals(left.getParent().getName(), this.getName()))) &&
				!this.containsChildTag(left.getName())){
				this.appendChild(left);
			}
		}
		
		// The owner of the first source stands for all sources in this second pass.
		DocumentMapping lastMapping = rightOptions.get(0).getOwnerDocument();
		for(IMapInfo child : getChildren()){
			if (infoSet.contains(child))
				continue;
			IMapInfo left = lastMapping.getMapping(child.getName());
			if (left == null)
				continue;
			changed = ((MapInfo) child).syncFrom(left, syncType, syncTagOnly) || changed;
		}
		
		return changed;
	}
	
	/**
	 * Checks direct children only, by exact name.
	 */
	public boolean containsChildTag(String tagName){
		if (tagName == null || this.getChildren() == null)
			return false;
		for(IMapInfo info : this.getChildren()){
			if (tagName.equals(info.getName()))
				return true;
		}
		return false;
	}
	
	/**
	 * True when this node or any descendant has a non-empty primary key code; the codes of other
	 * actions are not checked.
	 */
	public boolean containsKeyCode(){
		if (!StringUtils.isEmpty(keyCode)){
			return true;
		}
		
		if (this.getChildren() == null)
			return false;
		
		for(IMapInfo info : this.getChildren()){
			if (info.containsKeyCode()){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Uses the primary action's value level; a level above zero anywhere in the subtree counts.
	 */
	public boolean containsSetValue(){
		if (this.getKeyAction().getValueLevel() > 0){
			return true;
		}
		if (this.getChildren() == null)
			return false;
		
		for(IMapInfo child : this.getChildren()){
			if (child.containsSetValue())
				return true;
		}
		return false;
	}
	
	/// 获取所在的单元格地址
	@JsonIgnore
	public String getCellAddress(){
		return this.cellAddress;
	}
	
	public void setCellAddress(String value) {
		if (!StringUtils.isEmpty(cellAddress) && StringUtils.isEmpty(value))
			return;
		cellAddress = value;
	}

	public void setCellAddressDirect(String value){
		cellAddress = value;
	}
	
	/**
	 * Renames this node and its whole subtree from a map of old to new names; each renamed node is
	 * registered again in the owner's cache under its new name, so an owner must be reachable
	 * whenever a rename happens.
	 */
	public void rename(Map<String,String> dic){
		if (name != null) {
			String alias = dic.get(name);
			if (alias != null) {
				name = alias;
				this.getOwnerDocument().cacheMap(this);
			}
		}
		if (children != null){
			for(int i = 0; i < children.size(); i ++){
				children.get(i).rename(dic);
			}
		}
	}
	
	/**
	 * Returns the alias for tag; without one, prints tip and the tag to standard error and keeps
	 * the tag.
	 */
	protected String getNewTag(Map<String,String> dic, String tag, String tip){
		String alias = dic.get(tag);
		if (alias != null){
			return alias;
		}else{
			System.err.println(tip + " " + tag);
			return tag;
		}
	}
	
	/**
	 * The value is a '|' list whose entries are either 'tag' or 'x@tag', and only the tag part is
	 * renamed. Example: with B mapped to C, 'A@B|B' becomes 'A@C|C'.
	 */
	protected String renameApplicableCtrlCaption(String appCtrl, Map<String,String> dic){
		if (!StringUtils.isEmpty(appCtrl)){
			String[] list = StringUtils.split(appCtrl, '|');
			for(int i = 0; i < list.length; i++){
				String[] vs = StringUtils.split(list[i], '@');
				String tag = vs.length == 1 ? vs[0] : vs[1];
				String alias = dic.get(tag);
				if (alias != null){
					tag = alias;
				}
				if (vs.length == 1){
					vs[0] = tag;
				}else{
					vs[1] = tag;
				}
				list[i] = StringUtils.join(vs, '@');
			}
			appCtrl = StringUtils.join(list, '|');
		}
		
		return appCtrl;
	}

	/**
	 * These properties live in the attribute map, so they are written back with the other
	 * attributes and an empty value removes them.
	 */
	public String getStdConcept(){
		return getUnhandlerAttribute("stdConcept");
	}
	
	public void setStdConcept(String value){
		setUnhandlerAttribute("stdConcept", value);
	}
	
	public String getOutputXPath(){
		return getUnhandlerAttribute("isOutputXPath");
	}
	
	public void setOutputXPath(String value){
		setUnhandlerAttribute("isOutputXPath", value);
	}
	
	public String getCountConcept(){
		return getUnhandlerAttribute("countConcept");
	}
	
	public void setCountConcept(String value){
		setUnhandlerAttribute("countConcept", value);
	}
	
	/**
	 * Checks the primary action and the parsed other actions of this node only.
	 */
	public boolean hasKeyAction(KeyActionType value){
		if (value != null) {
			if (getKeyAction() == value)
				return true;
			
			for(DefaultKeyAction ka : getOtherActions()){
				if (ka.getKeyAction() == value)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * With includeRuns the whole subtree is searched as well; a null value yields false.
	 */
	public boolean hasKeyAction(KeyActionType value, boolean includeRuns){
		if (value != null) {
			if (getKeyAction() == value)
				return true;
			
			for(DefaultKeyAction ka : getOtherActions()){
				if (ka.getKeyAction() == value)
					return true;
			}
		}
		if (children == null || !includeRuns)
			return false;
		
		for(IMapInfo child : children){
			if (child.hasKeyAction(value, includeRuns))
				return true;
		}
		
		return false;
	}

	/**
	 * Serialises the array to raw JSON and drops the parsed cache, so the next getOtherActions
	 * parses a new array instead of keeping the caller's one.
	 */
	public void setOtherActions(DefaultKeyAction[] others){
		this.otherKeyActionsRaw = DefaultKeyAction.toJsonString(others);
		this.otherActions = null;
	}
	
	@JsonIgnore
	public IMapInfo getNextSibling(){
		IMapInfo parent =  getParent();
		if (parent != null && parent.getChildren() != null){
			List<IMapInfo> list = parent.getChildren();
			int count = list.size();
			for(int i = 0; i < count - 1; i++){
				if (list.get(i) == this)
					return list.get(i + 1);
			}
		}
		return null;
	}
	
	//是否正则匹配
	@JsonIgnore
	public boolean isRegexMatch(){
		return false;
	}
	
	/**
	 * The base level accepts every name.
	 */
	public boolean isRegexMatch(String dstName){
		return true;
	}
	
	@JsonIgnore
	public boolean isOptRequired(){
		if (this.getChildren() == null)
			return false;
		
		for(IMapInfo b : this.getChildren()){
			if (b instanceof MapInfo){
				if (((MapInfo)b).isOptRequired())
					return true;
			}
		}
		
		return false;
	}
	
	public String toString(TaxonomySet dts) {
		return this.toString();
	}


	/**
	 * A null action is reported as None.
	 */
	public KeyActionType getKeyAction() {
		return keyAction == null ? KeyActionType.None : keyAction;
	}
	
	/**
	 * 设置节点批注运行类型
	 * @param keyAction 运行类型
	 */
	public void setKeyAction(KeyActionType keyAction){
		this.keyAction = keyAction;
	}
	
	public String getKeyCode() {
		return keyCode;
	}
	
	/**
	 * 设置代码值
	 * @param keyCode 
	 */
	public void setKeyCode(String keyCode) {
		// Null or empty becomes null; other values are trimmed, so a blank string of spaces is
		// stored as an empty string.
		this.keyCode = StringUtils.isEmpty(keyCode) ? null : keyCode.trim();
	}

	public String getKeyActionTitle(){
		return this.keyActionTitle;
	}
	
	public void setKeyActionTitle(String value){
		this.keyActionTitle = value;
	}

	@JsonIgnore
	public DefaultKeyAction[] getOtherActions() {
		if (otherActions == null) {
			otherActions = DefaultKeyAction.parse(otherKeyActionsRaw);
		}
		return otherActions;
	}
	/**
	 * Setting raw text drops the cache so the next read parses it again.
	 */
	public void setOtherKeyActionsRaw(String value){
		this.otherKeyActionsRaw = value;
		this.otherActions = null;
	}
	@JsonIgnore
	public String getOtherKeyActionsRaw(){
		return otherKeyActionsRaw;
	}

	/**
	 * 添加其他批注运行类型
	 * @param keyAction  运行类型对象
	 */
	public void addOtherKeyAction(DefaultKeyAction keyAction){		
		if (keyAction == null)
			return;
		otherKeyActionsRaw = DefaultKeyAction.toJsonString((DefaultKeyAction[]) ArrayUtil.append(getOtherActions(), keyAction, DefaultKeyAction.class));
		otherActions = null;
	}

	//查找包含场景运行类型的映射对象
	public void lookupScenario(List<MapInfo> result) {
		if (keyAction != null) {
			switch (keyAction) {
				case ExportScenario:
				case BookmarkStart:
				case BookmarkEnd:
					result.add(this);
					return;
			}
		}
		// Empty raw text means there are no other actions, so parsing is skipped.
		if (StringUtils.isEmpty(otherKeyActionsRaw)) 
			return;
		
		for (DefaultKeyAction func : getOtherActions()) {
			switch (func.getKeyAction()) {
				case ExportScenario:
				case BookmarkStart:
				case BookmarkEnd:
					result.add(this);
					return;
			}
		}
	}

	/**
	 * Depth-first search that sets two flags in result: flagTwo when an item has the concept (each
	 * such item is also added), flagOne when an item has an axis value referring to occ. It
	 * returns true as soon as both are set, possibly by different nodes. Example: item A matches
	 * the concept, later item B has the occ reference, and the search stops at B.
	 */
	public boolean findDynamicItem(String occ, String concept, SectionDynamicOcc result) {
		MapItemType mi = this instanceof MapItemType ? (MapItemType) this : null;
		if (mi != null) {
			if (StringUtils.equals(mi.getConcept(), concept)) {
				result.addItemType(mi);
				result.flagTwo = true;
				if (result.flagOne) {
					return true;
				}
			}
			if (mi.getAxisValues() != null) { 
				for(AxisValue dim : mi.getAxisValues()){
					if (StringUtils.equals(dim.occRef, occ)) {
						result.flagOne = true;
						if (result.flagTwo) {
							return true;
						}
					}
				}
			}
		}
		if (children != null) {
			for (IMapInfo c : children) {
				MapInfo child = c instanceof MapInfo ? (MapInfo) c : null;
				if (child != null) {
					if (child.findDynamicItem(occ, concept, result))
						return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Each character of trimChars in toString() is turned into a plain space; a null or empty
	 * toString() gives the fixed unknown-object caption.
	 */
	@Override
	@JsonIgnore
	public String getCaption() {
		String caption = this.toString();
		if (!StringUtils.isEmpty(caption)){
			for (char c : trimChars){
				caption = StringUtils.replaceChars(caption, c, ' ');
			}
			caption = CLRString.trim(caption, trimChars);
			return caption;
		}
		return "未知对象";
	}

	/**
	 * Collects all descendants, this node excluded, whose class is clz or a subclass, in
	 * depth-first pre-order; matching nodes are still searched below.
	 */
	public <T extends MapInfo> List<T> getAllTypedInfo(Class<T> clz) {
		ArrayList<T> result = new ArrayList<T>();
		if (this.children == null)
			return result;
		collectTypedInfo(clz, result);
		return result;
	}
	
	private <T extends MapInfo> void collectTypedInfo(Class<T> clz, List<T> dst) {
		if (this.children == null)
			return;
		for(IMapInfo info : this.children) {
			if (clz.isAssignableFrom(info.getClass())) {
				dst.add((T)info);
			}
			if(info instanceof MapInfo) {
				((MapInfo)info).collectTypedInfo(clz, dst);
			} 
		}
	}

	/**
	 * True when some descendant item other than notIncludeItem, compared by identity, has
	 * non-empty select options.
	 */
	public boolean hasOtherItem(MapItemType notIncludeItem) {
		if (this.children == null)
			return false;
		for (IMapInfo c : children) {
			if (c instanceof MapItemType) {
				if (c != notIncludeItem) {
					if (!StringUtils.isEmpty(((MapItemType) c).getSelectOptions())) {
						return true;
					}
				}
			}
			if(c.getChildren() != null && (c instanceof MapInfo)) {
				boolean result = ((MapInfo) c).hasOtherItem(notIncludeItem);
				if(result)
					return result;
			}
		}
		return false;
	}

	/**
	 * True at the first descendant item whose map type is not Placeholder.
	 */
	public boolean hasValueItem(boolean containsSelectItem) {
		if (this.children == null)
			return false;
		for (IMapInfo c : children) {
			if (c instanceof MapItemType) {
				if (((MapItemType) c).getMapType() != MapType.Placeholder)
					return true;
			}
			
			if(c.getChildren() != null && (c instanceof MapInfo)) {
				boolean result = ((MapInfo) c).hasValueItem(containsSelectItem);
				if(result)
					return result;
			}
		}

		return false;
	}

	/**
	 * Only the CheckedOption action on this node decides the result.
	 */
	public boolean isCheckedOption(boolean virIsFalse) {
		return this.hasKeyAction(KeyActionType.CheckedOption);
	}

	/**
	 * Depth-first search for a MapDimension whose concept equals the argument; the children of a
	 * dimension node are not searched.
	 */
	public MapDimension getDimension(String dimension) {
		if (this.getChildren() == null)
			return null;
		for(IMapInfo c : this.getChildren()) {
			if (c instanceof MapDimension) {
				MapDimension dim = (MapDimension) c;
				if (StringUtils.equals(dimension, dim.getConcept())) {
					return dim;
				}
			}
			else {
				if(c.getChildren() != null && (c instanceof MapInfo)) {
					MapDimension result = ((MapInfo) c).getDimension(dimension);
					if(result != null) {
						return result;
					}
				}
			}
		}
		
		return null;
	}

	@JsonIgnore
	public BigDecimal getInternalVersion() {
		// A null version is read as zero.
		return internalVersion != null ? internalVersion : BigDecimal.ZERO;
	}

	public void setInternalVersion(BigDecimal value) {
		this.internalVersion = value;
	}

	/// 递归获取所有子映射项目，不包含自己。
	@JsonIgnore
	public List<MapInfo> getDescendantInfos(){
		ArrayList<MapInfo> result = new ArrayList<MapInfo>();
		collectDescendants(this, result);
		return result;
	}
	
	private void collectDescendants(IMapInfo info, List<MapInfo> list){
		if (info.getChildren() != null){
			for(IMapInfo i : info.getChildren()){
				MapInfo child = i instanceof MapInfo ? (MapInfo) i : null;
				if (child != null){
					list.add(child);
					if (child.children != null){
						collectDescendants(child, list);
					}
				}
			}
		}
	}

	@Override
	public String getKeyCode(KeyActionType value) {
		if (this.getKeyAction() == value) 
			return this.getKeyCode();
		DefaultKeyAction[] actions = this.getOtherActions();
		if (actions != null && actions.length > 0) {
			for (DefaultKeyAction ka : actions) {
				if (ka == null) {
					continue;
				} else {
					if (value == ka.getKeyAction()) {
						return ka.getKeyCode();
					}
				}
			}
		}
		return null;
	}
	//获取所有KeyAction类型数组
	public String[] getKeyCodes(KeyActionType value){
		String[] result = null;
		DefaultKeyAction[] actions = this.getOtherActions();
		if (this.getKeyAction() == value) {
			result = StringUtils.isEmpty(this.getKeyCode()) ?
				null : new String[]{this.getKeyCode()};
			if (actions == null || actions.length == 0)
				return result;
		}
		
		if (actions != null && actions.length > 0) {
			for (DefaultKeyAction ka : actions) {
				if (ka == null) {
					continue;
				} else {
					if (value == ka.getKeyAction() && !StringUtils.isEmpty(ka.getKeyCode())) {
						if (result == null)
							result = new String[]{ka.getKeyCode()};
						else
							result = (String[]) (ArrayUtil.append(result, ka.getKeyCode()));
					}
				}
			}
		}
		return result;
	}
	//返回是否包含了指定批注类型的指定KeyCode。
	@Override
	public boolean hasKeyCode(KeyActionType value, final String code) {
		if (StringUtils.isEmpty(code))
			return false;
		if (this.getKeyAction() == value) {
			if (StringUtils.equals(code, this.getKeyCode()) || (!StringUtils.isEmpty(this.getKeyCode()) && ArrayUtils.contains(StringUtils.split(this.getKeyCode(), '|'), code))) {
				return true;
			}
		}
		DefaultKeyAction[] actions = this.getOtherActions();
		if (actions != null && actions.length > 0) {
			for (DefaultKeyAction ka : actions) {
				if (ka == null) {
					continue;
				} else {
					if (value == ka.getKeyAction() && (StringUtils.equals(code, ka.getKeyCode()) || (!StringUtils.isEmpty(ka.getKeyCode()) && ArrayUtils.contains(StringUtils.split(ka.getKeyCode(), '|'), code)))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Nearest node from this one upward, this included, that has the action; the climb stops at
	 * the first parent that is not a MapInfo.
	 */
	public MapInfo getParentWithKeyAction(KeyActionType value) {
		MapInfo result = null;
		MapInfo p = this;
		while (p != null) {
			if (p.hasKeyAction(value)) {
				result = p;
				break;
			}
			p = p.getParent() instanceof MapInfo ? (MapInfo) p.getParent() : null;
		}

		return result;
	}

	/**
	 * Finds siblings on this node's row, using the address up to and including the first 'C' as
	 * row prefix, and keeps those with the smallest column, this node included. Example: address
	 * R3C5 gives prefix R3C; siblings at R3C2, R3C7 and R3C2 leave the two names at column 2. If
	 * nothing matches, the parent's name is returned instead.
	 */
	public List<String> findRowControls() {
		ArrayList<String> result = new ArrayList<String>();
		if (this.getParent() == null){//Document
			return result;
		}
		if (StringUtils.isEmpty(this.getCellAddress()))
			return result;
		
		int pos = this.getCellAddress().indexOf("C");
		if (pos == -1)
			return result;
		
		IMapInfo current = null;
		String rowAddr = this.getCellAddress().substring(0, pos + 1);
		int minColumn = -1;
		for(IMapInfo info : this.getParent().getChildren()){
			MapInfo mi = info instanceof MapInfo ? (MapInfo) info : null;
			if (mi == null)
				continue;
			if (mi == null || mi.getCellAddress() == null || !mi.getCellAddress().startsWith(rowAddr)){
				continue;
			}
			
			if (current == null){
				// A column of -1 means it could not be read from the address, so that sibling is
				// not taken as the first match.
				minColumn = StringHelper.getColumnIndexFromCellAddress(mi.getCellAddress());
				if (minColumn != -1){
					current = mi;
					result.add(mi.getName());
				}
			}else{
				int col = StringHelper.getColumnIndexFromCellAddress(mi.getCellAddress()); 
				if (col == -1)
					continue;
				if (col < minColumn){
					current = mi;
					minColumn = col;
					result.clear();
					result.add(mi.getName());
				}else{
					if (col == minColumn){
						result.add(mi.getName());
					}
				}
			}
		}
		
		if (result.size() > 0)
		 	return result; 
		result.add(this.getParent().getName());
		return result;
	}

	/// 获取对应的标注模式
	@JsonIgnore
	public TaggingModeAction getTaggingAction(){
		return this.taggingAction;
	}
		
	public void setTaggingAction(TaggingModeAction value) {
		// Null resets the mode to Inherited.
		this.taggingAction = value == null ? TaggingModeAction.Inherited : value;
	}

	/**
	 * Placeholders always report a control; other nodes follow isPreserveControl.
	 */
	public boolean hasControl(boolean useCache) {
		if (this instanceof MapPlaceholder)
			return true;
		if (!isPreserveControl())
			return false;
		return true;
	}
	
	@JsonIgnore
	public boolean isPreserveControl(){
		return this.checkPreserveControl(0);
	}
	
	/// 递归向上查找宿主信息
	private boolean checkPreserveControl(int parentDepth){
		switch(this.getTaggingAction()){
			case HoldControl:
				return true;
			case NoControl:
				return false;
			default:
				MapInfo owner = this.getParent() instanceof MapInfo ? (MapInfo) this.getParent() : null;
				if (owner == null || owner == this){
					//标注类型为 Axis 时，不保留控件
					if (this.getOwnerDocument().getTaggingType() == TaggingType.Axis){
						return false;
					}
					return true;
				}
				
				if (parentDepth > 10){
					return false;
				}
				return owner.checkPreserveControl(++parentDepth);		
		}
	}

	/**
	 * True when some item below this node has a simple rule with minOccurs above zero; this node
	 * itself is not checked.
	 */
	public boolean containsRequiredItems() {
		if(this.children == null) {
			return false;
		}
		for(IMapInfo c : children) {
			if(c instanceof MapInfo) {
				MapInfo mi = (MapInfo)c;
				if(mi == null)
					continue;
				if(mi instanceof MapItemType) {
					MapItemType item = (MapItemType) mi;
					if(item.getSimpleRules() != null) {
						for(SimpleRule rule : item.getSimpleRules()) {
							if(rule.getMinOccurs() > 0) {
								return true;
							}
						}
					}
				}
				if(mi.containsRequiredItems()) {
					return true;
				}
			}
		}
		return false;
	}

	//递归逐级向上获取内容优先级
	@JsonIgnore
	public int getContentPriority() {
		IMapInfo tmp = this;
		int testlevel = 0;
		while(tmp != null && testlevel < 10) {
			String keyCode = tmp.getKeyCode(KeyActionType.ContentPriority);
			if(keyCode == null || keyCode.length() == 0) {
				tmp = tmp.getParent();
				continue;
			}
			if("2".equals(keyCode)) {
				return 2; 
			}
			if("1".equals(keyCode)) {
				return 1; 
			}
			return Int32.parse(keyCode, 0);
		}
		return 0;
	}
	//获取拥有该映射信息的元组
	@JsonIgnore
	public MapTuple getOwnerTuple(boolean includeVirtual) {
		// Nearest MapTuple ancestor, this node excluded; null when there is none.
		IMapInfo tmp = this.getParent();
		while(tmp != null) {
			if(tmp instanceof MapTuple) {
				return (MapTuple)tmp;
			}
			tmp = tmp.getParent();
		}
		return null;
	}

	/**
	 * True for multiple or measure nodes, and for items whose cell type is Scale or Measure.
	 */
	public boolean isScaleMeasureLine(boolean includeOption) {
		if(this instanceof MapMultiple || this instanceof MapMeasure) {
			return true;
		}
		if(this instanceof MapItemType) {
			MapItemType mit = (MapItemType)this;
			switch(mit.getCellType()) {
				case Scale:
				case Measure:
					return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first search, this node first, for a name starting with the prefix; every name visited
	 * must be non-null.
	 */
	public IMapInfo getSingleTagStartsWith(String startStr) {
		if(this.getName().startsWith(startStr)) {
			return this;
		}
		if(this.getChildren() == null) {
			return null;
		}
		for(IMapInfo c : this.getChildren()) {
			if(c.getName().startsWith(startStr)) {
				return c;
			}
			if(c instanceof MapInfo) {
				IMapInfo info = ((MapInfo)c).getSingleTagStartsWith(startStr);
				if(info != null) {
					return info;
				}
			}
		}
		return null;
	}
	//递归获取指定行分组键对应的元组
	public String getRowGroupTuple(String keyCode) {
		if(this instanceof MapItemType) {
			MapItemType mit = (MapItemType)this;
			if(StringUtils.equals(mit.getRowGroupKey(), keyCode) && !StringUtils.isEmpty(mit.getRowGroupTuple())) {
				return mit.getRowGroupTuple();
			}
		}
		if(this.children == null) {
			return null;
		}
		for (IMapInfo c : this.getChildren()){
			if(c instanceof MapInfo){
				String t = ((MapInfo)c).getRowGroupTuple(keyCode);
				if(!StringUtils.isEmpty(t)){
					return t;
				}
			}
		}
		return null;
	}

	//为来源中新增且单元格地址已存在的子节点设置新版本号
	private void syncVersionsFrom(IMapInfo info, SyncType syncType){
		try{
			if ((syncType.value() & SyncType.SyncChildren.value()) != SyncType.SyncChildren.value())
				return;
			if (this.children == null || this.children.size() == 0)
				return;
			if (info == null || info.getChildren() == null || info.getChildren().size() == 0)
				return;
			
			DocumentMapping mapping = this.getOwnerDocument();
			List<IMapInfo> left = null;
			for(IMapInfo ci : info.getChildren()){
				if (mapping.getMapping(ci.getName()) == null){
					if (left == null)
						left = new ArrayList<IMapInfo>();
					left.add(ci);
				}
			}
			
			if (left == null)
				return;
			
			HashSet<String> cellAddrList = new HashSet<String>();
			for(IMapInfo cci : this.getChildren()){
				MapInfo info1 = cci instanceof MapInfo ? (MapInfo) cci : null;
				if (info1 != null && !StringUtils.isEmpty(info1.getCellAddress())){
					cellAddrList.add(info1.getCellAddress());
				}
			}
			// -1 means no version has been drawn yet, so getNextVersion is called at most once per
			// call.
			int v = -1;
			for(int i = left.size() - 1; i > -1; i--){
				MapInfo leftInfo = left.get(i) instanceof MapInfo ? (MapInfo) left.get(i) : null;
				if (leftInfo == null || StringUtils.isEmpty(leftInfo.getCellAddress())){
					continue;
				} 
				if (cellAddrList.contains(leftInfo.getCellAddress())){
					if (v == -1){
						v = mapping.getNextVersion();
					}
					leftInfo.setInternalVersion(BigDecimal.valueOf(v));
				}
			}
		}catch(Exception e){
			logger.error("syncVersion", e);
		}
	}

	/**
	 * A null action gives false; otherwise this node and every MapInfo descendant are checked
	 * through hasKeyAction.
	 */
	public boolean containsKeyAction(KeyActionType keyAction){
		if (keyAction == null)
			return false;
		if (this.hasKeyAction(keyAction))
			return true;
		if (this.children == null)
			return false;
		for(IMapInfo i : this.children){
			MapInfo mi = i instanceof MapInfo ? (MapInfo) i : null;
			if (mi != null && mi.containsKeyAction(keyAction)){
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Collects each descendant item whose parent concept equals the virtual tuple's concept; the
	 * children of items are searched as well.
	 */
	public List<MapItemType> findColumnItems(VirtualTuple vt, List<MapItemType> result) {
		if (result == null)
			result = new ArrayList<MapItemType>();
		if (this.children == null)
			return result;
		
		for(IMapInfo child : this.children){
			MapItemType item = child instanceof MapItemType ? (MapItemType) child : null;
			if (item != null && StringUtils.equals(item.getParentConcept(), vt.getTupleConcept())){
				result.add(item);
			}
			if (child.getChildren() != null && child instanceof MapInfo){
				((MapInfo)child).findColumnItems(vt, result);
			}
		}
		return result;
	}

	//是否锁定内容。
	public boolean isLockContent(boolean containsAncestors) {
		return "true".equals(this.getUnhandlerAttribute("lockContent"));
	}

	/**
	 * True at the first MapItemType found anywhere below this node.
	 */
	public boolean containsItem() {
		if (this.children == null)
			return false;
		
		for(IMapInfo child : this.children) {
			if (child instanceof MapItemType)
				return true;
			if (child instanceof MapInfo){
				if (((MapInfo) child).containsItem())
					return true;
			}
		}
		return false;
	}

	//获取本控件以及子域内容中使用到了章节连续序号的信息
	public List<LevelSequence> getSequence(List<LevelSequence> list) {
		if(list == null) {
			list = new ArrayList<>();
		}
		ISequence ss = this instanceof ISequence ? (ISequence)this : null;
		if(ss != null && !StringUtils.isEmpty(ss.getSequenceName())) {
			boolean isFound = false;
			for(LevelSequence level : list) {
				if(StringUtils.equals(level.getSequenceName(), ss.getSequenceName())) {
					isFound = true;
					level.getMapNames().add(this);
					break;
				}
			}
			if(!isFound) {
				LevelSequence level = new LevelSequence();
				level.setLevel(0);//一级序号为0
				level.setSequenceName(ss.getSequenceName());
				level.setStep(ss.getSequenceStep());
				level.getMapNames().add(this);
				list.add(level);
			}
			SequenceValue sec = ss.getSecondarySequence();
			if(sec != null && !StringUtils.isEmpty(sec.getName())) {
				isFound = false;
				for(LevelSequence level : list) {
					if(StringUtils.equals(level.getSequenceName(), sec.getName())) {
						isFound = true;
						level.setLevel(1);//二级序号为1
						level.getMapNames().add(this);
						break;
					}
				}
				if(!isFound) {
					LevelSequence level = new LevelSequence();
					level.setLevel(1);//二级序号为1
					level.setSequenceName(sec.getName());
					level.setStep(sec.getStep());
					level.getMapNames().add(this);
					list.add(level);
				}
			}
		}
		if(this.children == null) {
			return list;
		}
		for(IMapInfo c : this.children) {
			MapInfo mi = c instanceof MapInfo ? (MapInfo)c : null;
			if(mi != null) {
				mi.getSequence(list);
			}
		}
		return list;
	}

	/**
	 * The base level contributes no concepts.
	 */
	public void collectConcepts(Set<String> result) {
		
	}

	/**
	 * @param isContainsXpt 是否需要包含逻辑上属于元组的节点
	 * @return true:是元组子节点或者逻辑上属于元组,false:不是
	 */
	public boolean isTupleChild(boolean isContainsXpt) {
		// True when an ancestor is a MapTuple or a MapSection with a tuple concept; with
		// isContainsXpt, an item with a parent concept or a node with a child-tuple column or row
		// action also counts.
		IMapInfo info = this.getParent();
		while(info != null) {
			if(info instanceof MapTuple) {
				return true;
			}
			if(info instanceof MapSection && !StringUtils.isEmpty(((MapSection)info).getTupleConcept())) {
				return true;
			}
			info = info.getParent();
		}
		if(isContainsXpt) {
			if(this instanceof MapItemType && !StringUtils.isEmpty(((MapItemType)this).getParentConcept())) {
				return true;
			}
			if(this.hasKeyAction(KeyActionType.ChildTupleCol) || this.hasKeyAction(KeyActionType.ChildTupleRow)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getSetValueKeyCode(KeyActionType keyActionType) {
		if(keyActionType != null && keyActionType != KeyActionType.None) {
			return this.getKeyCode(keyActionType);
		}

		String keyCode = this.getKeyCode(KeyActionType.SetValue);
		if (!StringUtils.isEmpty(keyCode))
			return keyCode;
		keyCode = this.getKeyCode(KeyActionType.SetValue2);
		if (!StringUtils.isEmpty(keyCode)) {
			return keyCode;
		}
		keyCode = this.getKeyCode(KeyActionType.SetValue3);
		if (!StringUtils.isEmpty(keyCode))
			return keyCode;
		
		return null;
	}

	/**
	 * The nearest node upward with the OutputPercentSign action decides: a non-empty code is
	 * lowercased and read with XmlBoolean.valueOf, and an empty code means true. With no such node
	 * within about ten steps, defaultValue is returned.
	 */
	public Boolean isOutputPercentSign(Boolean defaultValue) {
		IMapInfo mi = this;
		int tests = 0;
		while(mi != null){
			if (mi instanceof MapInfo){
				MapInfo m = (MapInfo)mi;
				if (m.hasKeyAction(KeyActionType.OutputPercentSign)){
					String kc = m.getKeyCode(KeyActionType.OutputPercentSign);
					if (!StringUtils.isEmpty(kc)){
						return XmlBoolean.valueOf(kc.toLowerCase());
					}
					return true;
				}
			}
			mi = mi.getParent();
			if ( ++ tests > 10)
				break;
		}
		return defaultValue;
	}

	/// 唯一序号，仅用于排序
	public int getOrder(boolean isInitMode){
		// An order of 0 means unassigned, so the owner renumbers the tree before the value is
		// read.
		if (this.order == 0 && this.getOwnerDocument() != null){
			this.getOwnerDocument().updateOrders();
		}
		return this.order;
	}

	/**
	 * Pre-order numbering: this node takes order+1, each MapInfo child subtree continues from the
	 * last number used, and the highest number assigned is returned. Example: called with 0 on a
	 * node with two leaf children, it numbers them 1, 2, 3 and returns 3.
	 */
	int assignOrders(int order){
		this.order = ++order;
		if (this.getChildren() != null){
			for(IMapInfo info : this.getChildren()){
				if (info instanceof MapInfo){
					order = ((MapInfo)info).assignOrders(order);
				}
			}	
		}
		return order;
	}

	//是否报表中的科目域
	public boolean isStatementItem(boolean validate) {
		return isStatementItem(validate, null);
	}

	/**
	 * Checks this node and up to eight ancestors. An extend region with a row model answers true,
	 * as does a section whose primary section lists option nodes that are, or directly contain,
	 * such a region; the region found is stored in lct when given.
	 */
	public boolean isStatementItem(boolean validate, MutableObject<IExtendRegion> lct) {
		IExtendRegion r = null;
		int testLevel = 0;
		for(IMapInfo mi = this; mi != null; mi = mi.getParent()) {
			if(++testLevel >= 10) {
				break;
			}
			if(mi instanceof IExtendRegion) {
				r = (IExtendRegion)mi;
				if(r.getRowModel() != null) {
					if(lct != null) {
						lct.setValue(r);
					}
					return true;
				}
			}
			if(mi instanceof MapSection) {
				MapSection ms = (MapSection)mi;
				// A section without a primary section adds nothing, and the climb goes on.
				if(StringUtils.isEmpty(ms.getPrimarySection())) {
					continue;
				}
				DocumentMapping dm = ms.getOwnerDocument();
				if(dm == null)
					continue;
				List<String> optionList = dm.getSectionOptions(ms.getPrimarySection());
				if(optionList == null)
					continue;
				for(String option : optionList) {
					IMapInfo it = dm.getMapping(option);
					if(it instanceof IExtendRegion) {
						r = (IExtendRegion)it;
						if(r.getRowModel() != null) {
							if(lct != null) {
								lct.setValue(r);
							}
							return true;
						}
					}
					if(it.getChildren() != null) {
						for(IMapInfo info : it.getChildren()) {
							IExtendRegion extendRegion = info instanceof IExtendRegion ? (IExtendRegion)info : null;
							if(extendRegion != null && extendRegion.getRowModel() != null) {
								if(lct != null) {
									lct.setValue(extendRegion);
								}
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	//测试自己是否是某个父节点的子级
	@Override
	public boolean isDescedantsOf(final IMapInfo mapIt) {
		// Identity test along the parent chain, stopping after about a dozen ancestors; a node
		// does not count as its own descendant.
		if(mapIt == null)
			return false;
		int testParents = 0;
		IMapInfo mi = this.getParent();
		while(mi != null)
		{
			if(mapIt == mi)
				return true;
			mi = mi.getParent();
			if (testParents++ > 10)
				break;
		}
		return false;
	}

	public boolean isRetagged() {
		return XmlBoolean.valueOf(this.getUnhandlerAttribute("retag")); 
	}
	
	/**
	 * Clearing removes the retag attribute instead of storing false.
	 */
	public void setRetagged(boolean value) {
		if(value) this.setUnhandlerAttribute("retag", "true"); 
		else this.setUnhandlerAttribute("retag", null);
	}

	/**
	 * 是否可展开行
	 * @param displayOnly true:仅显示
	 * @return true:可展开
	 */
	public boolean isExpandableRow(boolean displayOnly) {
		// A MapTuple ancestor below the nearest section or region makes the row expandable.
		// Otherwise an item is expandable when it is a serial concept or its parent concept names
		// an unfrozen virtual tuple that extends Down.
		IMapInfo mi = this.getParent();
		boolean hasTuple = false;
		while(mi != null) {
			if(mi instanceof MapTuple) {
				hasTuple = true;
				break;
			}
			if(mi instanceof MapSection || mi instanceof  MapRegion) {
				break;
			}
			mi = mi.getParent();
		}
		if(hasTuple) {
			return hasTuple;
		}

		MapItemType item = this instanceof MapItemType ? (MapItemType)this : null;
		if(item != null) {
			if(item.isSerialConcept()) {
				return true;
			}
			if(!StringUtils.isEmpty(item.getParentConcept())) {
				VirtualTuple vt = item.lookupVirtualTuple(item.getParentConcept());
				if(vt != null && !vt.isFreezed() && vt.getOrientation() == ExtendDirection.Down) {
					return true;
				}
			}
		}
		return hasTuple;
	}

	public String getControlFormula(boolean dts) {
		return this.getUnhandlerAttribute("controlFormula");
	}

	/**
	 * Number of options in the template select whose id is the node's select options value; 0 when
	 * there is no node, template or select.
	 */
	public static int getOptionCount(IComboBoxControlRange mi) {
		if(mi != null) {
			XmtTemplate xt = mi.getOwnerDocument().getTemplate();
			if(xt != null) {
				XmtSelect xs = xt.getOptions().getSelectById(mi.getSelectOptions());
				if(xs != null && xs.getOptions() != null) {
					return xs.getOptions().size();
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the run of siblings from from to to, both included, when they share a parent and
	 * from comes first. If to comes before from, is missing, or the parents differ, the list is
	 * empty. Example: from equal to to gives a one-element list.
	 */
	public static List<IMapInfo> getStartToEndRange(DocumentMapping dm, IMapInfo from, IMapInfo to) {
		ArrayList<IMapInfo> result = new ArrayList<IMapInfo>();
		IMapInfo parent = from.getParent();
		if(from.getParent() != to.getParent() || parent == null || parent.getChildren() == null)
			return result;
		
		for(IMapInfo c : parent.getChildren()) {
			if(c == from || result.size() > 0) {
				result.add(c);
			}
			if(c == to) {
				return result;
			}
		}
		// Reached only when to was never found, so any partial run is discarded.
		result.clear();
		return result;
	}

	/**
	 * The owner tree must carry the IntervalCalc action somewhere; then the nearest node within
	 * five steps upward that has it decides: true for an empty code or one XmlBoolean reads as
	 * true, false otherwise.
	 */
	public boolean isSupportIntervalCalc(boolean includeOptionRows) {
		DocumentMapping dm = this.getOwnerDocument();
		if (dm == null || !dm.hasKeyAction(KeyActionType.IntervalCalc, true))
			return false;
		IMapInfo info = this;
		int testTimes = 0;
		while (info != null && testTimes++ < 5) {
			boolean hasAction = info.hasKeyAction(KeyActionType.IntervalCalc);
			String kc = hasAction && info instanceof MapInfo ? ((MapInfo) info).getKeyCode(KeyActionType.IntervalCalc) : "";
			if (hasAction) {
				if (XmlBoolean.valueOf(kc) || StringUtils.isEmpty(kc))
					return true;
				else
					return false;
			}
			info = info.getParent();
		}
		
		return false;
	}

	/**
	 * Adds each descendant that is a placeholder, or an item without a cell address, in
	 * depth-first order, and returns the list so the caller can keep passing it on.
	 */
	public OrderedList<IMapInfo> findMiniPlaceholder(OrderedList<IMapInfo> list) {
		if(list == null) {
			list = new OrderedList<>();
		}

		if(this.getChildren() == null) {
			return list;
		}

		for(IMapInfo info : this.getChildren()) {
			MapInfo mi = info instanceof MapInfo ? (MapInfo)info : null;
			if(mi == null)
				continue;

			if(info instanceof MapPlaceholder || (info instanceof MapItemType && StringUtils.isEmpty(info.getCellAddress()))) {
				list.add(info);
			}
			if(mi.getChildren() != null) {
				list = mi.findMiniPlaceholder(list);
			}
		}
		return list;
	}

	public boolean isSameCell(String cellAddress) {
		// Looks for cellAddress as a whole token inside the cellTags attribute.
		String cells = this.getUnhandlerAttribute("cellTags");
		if(cells != null) {
			if(containsToken(cells, cellAddress)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A hit counts only when the characters on both sides are not letters or digits, so 'A1' is
	 * found in 'A1,B2' but not inside 'AA1' or 'A10'. Each occurrence is tried in turn.
	 */
	private static boolean containsToken(String text, String token) {
		int ix = text.indexOf(token);
		while (ix != -1) {
			int end = ix + token.length();
			if ((ix == 0 || !Character.isLetterOrDigit(text.charAt(ix - 1)))
					&& (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
				return true;
			}
			ix = text.indexOf(token, ix + 1);
		}
		return false;
	}

	public MapItemType asItem() {
		return this instanceof MapItemType ? (MapItemType)this : null;
	}

	public MapPlaceholder asPlaceholder() {
		return this instanceof MapPlaceholder ? (MapPlaceholder)this : null;
	}

	@JsonIgnore
	public String getTextBefore() {
		return this.getUnhandlerAttribute("textBefore");
	}
	/**
	 * An empty value removes the attribute instead of storing an empty string; setTextAfter below
	 * works the same way.
	 */
	public void setTextBefore(String value) {
		if(StringUtils.isEmpty(value)) {
			this.setUnhandlerAttribute("textBefore", null);
		}else {
			this.setUnhandlerAttribute("textBefore", value);
		}
	}
	@JsonIgnore
	public String getTextAfter() {
		return this.getUnhandlerAttribute("textAfter");
	}
	public void setTextAfter(String value) {
		if(StringUtils.isEmpty(value)) {
			this.setUnhandlerAttribute("textAfter", null);
		}else {
			this.setUnhandlerAttribute("textAfter", value);
		}
	}

	//当前映射节点及下的映射节点是否含有复杂规则
	public boolean hasComplexRule() {
		if(this instanceof MapItemType) {
			MapItemType item = (MapItemType)this;
			if(item.getComplexRules() != null && item.getComplexRules().length > 0) {
				return true;
			}
		}
		if(this.getChildren() == null) {
			return false;
		}
		for(IMapInfo child : this.getChildren()) {
			if(child instanceof MapInfo) {
				MapInfo temp = (MapInfo)child;
				if(temp != null && temp.hasComplexRule()) {
					return true;
				}
			}
		}
		return false;
	}

	@JsonIgnore
	public boolean containsSerialConceptOrVirtualTuple() {
		MapItemType item = this instanceof MapItemType ? (MapItemType)this : null;
		if(item != null) {
			if(item.isSerialConcept()) {
				return true;
			}
			if(!StringUtils.isEmpty(item.getParentConcept()) && item.lookupVirtualTuple(item.getParentConcept()) != null) {
				return true;
			}
		}
		
		if(this.getChildren() == null || this.getChildren().size() <= 0)	 {
			return false;
		}
		for(IMapInfo child : this.getChildren() ) {
			MapInfo mi = child instanceof MapInfo ? (MapInfo)child : null;
			if(mi != null && mi.containsSerialConceptOrVirtualTuple()) {
				return true;
			}
		}
		return false;
	}
}
