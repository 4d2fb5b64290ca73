package org.dalvibex.word.tagging;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.codehaus.stax2.XMLStreamReader2;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;
import system.xmlmind.util.ArrayUtil;

public class WordDocument extends XdmDocument implements IWordDocument {
	
	private static final Logger logger = Logger.getLogger(WordDocument.class);
	
	private Map<String, Object> tagControls;
	
	public static final QName document = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
			"document");
	public static final QName sdt = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sdt");
	public static final QName name = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "name");
	public static final QName value = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
			"value");
	
	private List<WdContentControl> controls = new ArrayList<WdContentControl>();
	
	private String _sourceFileName;
	private OPCPackage m_package;
	private PackagePart _documentPart;
	private StylesDocument _stylesDocument;
	
	public boolean containsControl()
	{
		if(tagControls != null && tagControls.size() > 0)
			return true;
		else
			return false;
	}
	
	private boolean axisInitialized;
	
	public boolean isAxisInitialized(){ return axisInitialized; }
	public void setAxisInitialized(boolean value){ axisInitialized = value; }
	
	private Map<String,Object> _realControls;
	
	private int _parsedControlSize;
	
	public WdContentControl getRealContentControl(String tag)
	{
		// The tag index is built once, from the controls present at the first call. Controls added
		// later are not picked up by this map.
		if (_realControls == null){
			
    		_parsedControlSize = controls.size();
    		
    		_realControls = new HashMap<String,Object>();
			
			for(WdContentControl control : controls) {
				String id = control.getTag();
				// Controls with a null or empty tag are never indexed.
				if(StringUtils.isEmpty(id)) continue;
				Object tmp = _realControls.get(id);
				// The first control with a tag is stored alone, a second turns the entry into a
				// two-element array, and further ones are appended. With three controls tagged "A"
				// the entry is an array of 3.
				if(tmp == null) _realControls.put(id, control);
				else if(tmp instanceof WdContentControl) 
				{
					WdContentControl[] array = new WdContentControl[2];
					array[0] = (WdContentControl)tmp;
					array[1] = control;
					_realControls.put(id, array);
				}
				else
				{
					IWordControl[] array = (IWordControl[])ArrayUtil.append((WdContentControl[])tmp, control, WdContentControl.class);
					_realControls.put(id, array);
				}
			}
		}
			
		Object tmp = _realControls.get(tag);
		if(tmp != null)
		{
			if (tmp instanceof WdContentControl)
				return (WdContentControl)tmp;
			else
			{
				WdContentControl[] controls = (WdContentControl[])tmp;
				// With duplicate tags, the first control in list order is returned.
				return controls[0];
			}
		}
		return null;
	}
	
	@Override
	public PackagePart getPart(XdmDocument doc)
	{
		// Matching is by identity, and only against headers and footers already loaded through
		// their getters. Any other document yields null.
		if (doc == this)
			return _documentPart;
		if (_headerDocuments != null)
		{
			for(Pair<PackagePart, WordDocument> pair : _headerDocuments)
			{
				if (pair.value == doc)
					return pair.key;
			}
		}
		if (_footerDocuments != null)
		{
			for(Pair<PackagePart, WordDocument> pair : _footerDocuments)
			{
				if (pair.value == doc)
					return pair.key;
			}
		}
		if (doc == this._stylesDocument)
			return this._stylesPart;
		return null;
	}
	
	private List<Pair<PackagePart, WordDocument>> _headerDocuments;
	
	/** 
	 * To get header documents of document. 
	 */
	@Override
	public List<WordDocument> getHeaderDocuments(){
		
		List<WordDocument> headers = new ArrayList<WordDocument>();
		
		// Headers are loaded on the first call only. If one fails, the ones loaded before it are
		// kept and later calls return just those.
		if(_headerDocuments == null) {
			_headerDocuments = new ArrayList<Pair<PackagePart, WordDocument>>();
			
			try
			{
					PackageRelationshipCollection headerRels = _documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/header");
					for(PackageRelationship rel : headerRels)
					{
						if(rel != null) {
							URI target = PackagingURIHelper.resolvePartUri(_documentUri, rel.getTargetURI());
							PackagePartName pName = PackagingURIHelper.createPartName(target);
							PackagePart part = m_package.getPart(pName);
							if (part != null)
							{
								WordDocument header = new WordDocument();
								// Header documents use their own part name as base URI, whereas
								// footers use the base URI of this document.
								header.setBaseURI(part.getPartName().getURI().toASCIIString());
								header.load(part.getInputStream());
								headers.add(header);
								_headerDocuments.add(new Pair<PackagePart, WordDocument>(part, header));
							}
						}
					}
			}
			catch(Throwable e)
			{
				logger.error("loadHeaderDocument", e);
			}
		}
		else
		{
			for(Pair<PackagePart, WordDocument> pair : _headerDocuments)
			{
				headers.add(pair.value);
			}
		}
		return headers;
	}
	
	private List<Pair<PackagePart, WordDocument>> _footerDocuments;
	
	/** 
	 * To get footer documents of document. 
	 */
	@Override
	public List<WordDocument> getFooterDocuments(){
		
		List<WordDocument> footers = new ArrayList<WordDocument>();
		
		if(_footerDocuments == null) {
			_footerDocuments = new ArrayList<Pair<PackagePart, WordDocument>>();
			
			try
			{
					PackageRelationshipCollection footerRels = _documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer");
					for(PackageRelationship rel : footerRels)
					{
						URI target = PackagingURIHelper.resolvePartUri(_documentUri, rel.getTargetURI());
						PackagePartName pName = PackagingURIHelper.createPartName(target);
						PackagePart part = m_package.getPart(pName);
						if (part != null)
						{
							WordDocument footer = new WordDocument();
							footer.setBaseURI(getBaseURI());
							footer.load(part.getInputStream());
							footers.add(footer);
							_footerDocuments.add(new Pair<PackagePart, WordDocument>(part, footer));
						}
					}
			}
			catch(Throwable e)
			{
				logger.error("loadFooterDocument", e);
			}
		}
		else
		{
			for(Pair<PackagePart, WordDocument> pair : _footerDocuments)
			{
				footers.add(pair.value);
			}
		}
		return footers;
	}
	
	@Override
	protected void readChildren2(XMLStreamReader reader, Stack<XdmNode> stack) throws XMLStreamException
	{
			boolean xsr2 = reader instanceof XMLStreamReader2;
			XMLStreamReader2 staxr2 = xsr2 ?(XMLStreamReader2) reader : null;
			String qname = null;
			
			if (xsr2)
			{
				XdmNode parent = stack.peek();
				while (reader.hasNext())
				{
					int type = reader.next();
					switch (type)
					{
						case XMLStreamReader.START_ELEMENT: {
								qname = reader.getLocalName();
								// Names are compared by reference, so this only matches when the
								// reader returns interned local names.
								if("sdtEndPr" == qname) {
									// skipElement consumes everything up to the matching end tag,
									// so no END_ELEMENT for it reaches the pop below and the stack
									// stays balanced. sdtEndPr, and rPr directly under sdtPr,
									// never enter the tree.
									staxr2.skipElement();
									continue;
								}
								else if("rPr" == qname && parent.getLocalName() == "sdtPr") {
									staxr2.skipElement();
									continue;
								}
							XdmElement current = readElement(reader, parent);
							    parent.appendChild(current);
							    parent = current;
							    stack.push(parent);
							    break;
						}
						case XMLStreamReader.END_ELEMENT: {
							// The stack must hold the starting node beneath every pushed element;
							// closing the root then leaves parent on that starting node.
							stack.pop();
							parent = stack.peek();
							break;
						}
						case XMLStreamReader.CHARACTERS:
						case XMLStreamReader.SPACE: {
							if (reader.getEventType() == XMLStreamReader.CDATA)
								parent.appendChild(createCDataSection(reader.getText()));
							else
								parent.appendChild(createTextNode(reader.getText()));
							break;
						}
						case XMLStreamReader.CDATA: {
							parent.appendChild(createCDataSection(reader.getText()));
							break;
						}
						case XMLStreamReader.COMMENT: {
							parent.appendChild(createComment(reader.getText()));
							break;
						}
						case XMLStreamReader.PROCESSING_INSTRUCTION: {
							parent.appendChild(createProcessingInstruction(reader.getPITarget(),
									reader.getPIData()));
							break;
						}
						case XMLStreamReader.START_DOCUMENT:
						case XMLStreamReader.END_DOCUMENT: {
							break;
						}
						default: {
							System.out.println("default: " + reader.getEventType());
							break;
						}
					}
				}
			}
			else
			{
				XdmNode parent = stack.peek();
				while (reader.hasNext())
				{
					int type = reader.next();
					switch (type)
					{
						case XMLStreamReader.START_ELEMENT: {
							XdmElement current = readElement(reader, parent);
							parent.appendChild(current);
							parent = current;
							stack.push(parent);
							break;
						}
						case XMLStreamReader.END_ELEMENT: {
							stack.pop();
							parent = stack.peek();
							break;
						}
						case XMLStreamReader.CHARACTERS:
						case XMLStreamReader.SPACE: {
							if (reader.getEventType() == XMLStreamReader.CDATA)
								parent.appendChild(createCDataSection(reader.getText()));
							else
								parent.appendChild(createTextNode(reader.getText()));
							break;
						}
						case XMLStreamReader.CDATA: {
							parent.appendChild(createCDataSection(reader.getText()));
							break;
						}
						case XMLStreamReader.COMMENT: {
							parent.appendChild(createComment(reader.getText()));
							break;
						}
						case XMLStreamReader.PROCESSING_INSTRUCTION: {
							parent.appendChild(createProcessingInstruction(reader.getPITarget(),
									reader.getPIData()));
							break;
						}
						case XMLStreamReader.START_DOCUMENT: {
							break;
						}
						case XMLStreamReader.END_DOCUMENT: {
							return;
						}
						default: {
							System.out.println("default: " + reader.getEventType());
							break;
						}
					}
				}
			}
	}
	
	private final XdmAttribute[] sampleAttributes = new XdmAttribute[20];
	
	private XdmElement readElement(XMLStreamReader reader, XdmNode parent)
	{
		XdmElement current = null;
		// Performance consideration: createElement skip a lot of checks
		try {
			current = this.createElement(reader.getPrefix(),
					reader.getLocalName(), reader.getNamespaceURI());
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}

		if (reader.getNamespaceCount() > 0)
		{
			int nsNum = reader.getNamespaceCount();
			for (int i = 0; i < nsNum; i++)
			{
				current.addNamespace(this.createNSAttribute(reader.getNamespacePrefix(i),
						reader.getNamespaceURI(i)));
			}
		}

		// Attributes are walked last to first and each is prepended, so the element ends up with
		// them in source order.
		for (int i = reader.getAttributeCount() - 1; i > -1; i--)
		{
			XdmAttribute attr = null;
			String val = reader.getAttributeNamespace(i);
			// Reference comparison against the namespace literal. Attributes in the main Word
			// namespace go through prependCommonAttribute, all others through prependAttribute.
			if (val == "http://schemas.openxmlformats.org/wordprocessingml/2006/main")
			{
				val = reader.getAttributeLocalName(i);
				int index = -1;
				if ("val" == val)
				{
					index = 0;
				}
				else if ("ascii" == val)
				{
					index = 1;
				}
				else if ("eastAsia" == val)
				{
					index = 2;
				}
				else if ("hAnsi" == val)
				{
					index = 3;
				}
				else if ("cs" == val)
				{
					index = 5;
				}
				else if ("rsidR" == val || "rsidRDefault" == val
						|| "rsidTr" == val)
					/**删除掉这些属性，但不影响文档内容*/
					continue;

				if (index != -1)
				{
					// Performance consideration: improve cloning performance by
					// using sampling approach
					attr = sampleAttributes[index];
					if (attr == null)
					{
						// One template per WordprocessingML attribute name, in slots 0 to 3 and 5.
						// The template keeps the prefix of the first occurrence, and every later
						// clone inherits that prefix.
						sampleAttributes[index] = attr = (XdmAttribute) this
								.createAttribute(reader.getAttributePrefix(i),
										val, reader.getAttributeNamespace(i));
					}
					// Each element gets its own clone; the value is added to the clone, never to
					// the cached template.
					attr = attr.clone();
				}
				else
				{
					attr = (XdmAttribute) this.createAttribute(reader.getAttributePrefix(i),
							val, reader.getAttributeNamespace(i));
				}
				attr.addText(reader.getAttributeValue(i));
				try {
					current.prependCommonAttribute(attr);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
			}
			else
			{
				attr = this.createAttribute(reader.getAttributePrefix(i),
						reader.getAttributeLocalName(i),
						reader.getAttributeNamespace(i));

				attr.addText(reader.getAttributeValue(i));
				try {
					current.prependAttribute(attr);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
			}
		}

		return current;
	}
	
	/**
	 * The Part of style document.
	 */
	private PackagePart _stylesPart = null;

	private Exception lastException;
	
	// loaded theme document
	private XdmDocument _themeDocument;
	
	public XdmDocument getThemeDocument()
	{
		if (_themeDocument == null)
		{
			try
			{
				PackageRelationshipCollection themeRels = _documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme");
				// Only the first theme relationship is used. Any failure leaves _themeDocument
				// null, so the next call tries again.
				PackageRelationship themeRel = themeRels.size() > 0 ? themeRels.getRelationship(0) : null;
				if(themeRel != null) {
					URI target = PackagingURIHelper.resolvePartUri(_documentUri, themeRel.getTargetURI());
					PackagePartName pName = PackagingURIHelper.createPartName(target);
					PackagePart part = m_package.getPart(pName);
					
					XdmDocument doc = new XdmDocument();
					doc.setBaseURI(_sourceFileName);
					doc.load(part.getInputStream());
					_themeDocument = doc;
				}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				logger.error("load theme document",e);
			}
		}
		return _themeDocument;
	}
	
	public WdStyle getStyleByName(String name)
	{
		StylesDocument styleDoc = getStylesDocument();
		if (styleDoc != null)
			return styleDoc.getStyleByName(name);
		return null;
	}

	public WdStyle getStyleById(String id)
	{
		StylesDocument styleDoc = getStylesDocument();
		if (styleDoc != null)
			return styleDoc.getStyleById(id);
		return null;
	}
	
	private List<WdContentControl> _newControls = null;
	public List<WdContentControl> getNewControls()
	{
		return _newControls;
	}
	private boolean _loggingNewControl = false;
	public boolean isLoggingNewControl()
	{
		return _loggingNewControl;
	}
	public void setLoggingNewControl(boolean value)
	{
		_loggingNewControl = value;
		if(value)
		{
			// The list is created on first enable and kept when logging is switched off. Until
			// then getNewControls returns null.
			if(_newControls == null)
				_newControls = new ArrayList<WdContentControl>();
		}
	}
	
	public boolean existsControl(String tagName)
	{		
		if(tagControls==null)
			getContentControl(tagName,"");		
		Object objCnt = tagControls.get(tagName);
		if(objCnt==null || !(objCnt instanceof IWordControl[]))
			return false;
		else
		{
			IContentControl[] cntAry = (IContentControl[])objCnt;
			for(IContentControl control : cntAry)
			{
				if(control instanceof XdmElement)
				{
					XdmElement elem = (XdmElement)control;
					XdmNode currentNode = elem.getParent();					
					// Only a control still attached beneath a document node counts as existing;
					// detached ones are ignored.
					while (currentNode!= null)
					{
						if(currentNode.getNodeType() == XdmNodeType.Document)
							return true;
						currentNode = currentNode.getParent();
					}
				}
			}
			return false;
		}
	}
	
	private Map<XdmNode, XdmComment> _phComments;
	private Map<XdmComment, XdmNode> _commentPhs;
	private Map<WdContentControl, List<WdParagraph>> _phControls;

	public void createCommentPlaceholder(XdmNode target)
	{
		XdmElement parent = target.getParent();
		if (parent != null)
		{
			// A "PH" comment marks the target's position. It is mapped both ways so the target can
			// be found from the comment and the reverse. A target without a parent is left
			// untouched.
			XdmComment xcomment = this.createComment("PH");
			parent.insertBefore(xcomment, target);
			if (_phComments == null)
			{
				_phComments = new HashMap<XdmNode, XdmComment>();
				_commentPhs = new HashMap<XdmComment, XdmNode>();
				_phControls = new HashMap<WdContentControl, List<WdParagraph>>();
			}
			_phComments.put(target, xcomment);
			_commentPhs.put(xcomment, target);
			if (target.isElement())
			{
				if (target instanceof WdParagraph)
				{
					List<WdContentControl> list = null;
					List<XdmElement> cclist = XdmHelper.descendants((XdmElement)target, sdt);
					if (cclist != null && cclist.size() != 0)
					{
						for (XdmElement cc : cclist)
						{
							if (cc instanceof WdContentControl)
							{
								if (list == null)
									list = new ArrayList<WdContentControl>();
								list.add((WdContentControl)cc);
							}
						}
					}
					else // parent control
					{
						XdmElement parentElem = (XdmElement)target;
						while (parentElem != null && !(parentElem instanceof WdContentControl))
							parentElem = parentElem.getParent();
						if (parentElem instanceof WdContentControl)
						{
							if (list == null)
								list = new ArrayList<WdContentControl>();
							list.add((WdContentControl)parentElem);
						}
					}
					if (list != null && list.size() > 0)
					{
						for (WdContentControl cc : list)
						{
							List<WdParagraph> wplist = _phControls.get(cc);
							if (wplist == null)
							{
								wplist = new ArrayList<WdParagraph>();
								_phControls.put(cc, wplist);
							}
							wplist.add((WdParagraph)target);
						}
					}
				}
			}
		}
	}
	
	public List<WdParagraph> getRemovedControlParagraphs(WdContentControl cc)
	{
		if (cc != null && _phControls != null)
			return _phControls.get(cc);
		return null;
	}
	
	public XdmComment getCommentPlaceholder(XdmNode target)
	{
		if (target != null && _phComments != null)
			return _phComments.get(target);
		return null;
	}
	
	// comments
	private CommentsDocument _commentsDocument;
	private PackagePart _commentsPart;

	public CommentsDocument getCommentsDocument()
	{
		if (this instanceof CommentsDocument)
			return (CommentsDocument)this;
		if (_commentsPart == null && _documentPart != null && m_package != null)
		{
			try
			{
				PackageRelationshipCollection commentsRels = _documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
				for(PackageRelationship rel : commentsRels)
				{
					if (rel == null)	continue;
					URI target = PackagingURIHelper.resolvePartUri(_documentUri, rel.getTargetURI());
					PackagePartName pName = PackagingURIHelper.createPartName(target);
					PackagePart commentPart = m_package.getPart(pName);
					// The part is recorded before loading. If loading throws, later calls see a
					// non-null part and do not retry, so the result stays null.
					_commentsPart = commentPart;
					_commentsDocument = new CommentsDocument();
					_commentsDocument.setBaseURI(_sourceFileName);
					_commentsDocument.load(commentPart.getInputStream());
					break;
				}
			}
			catch (InvalidFormatException e)
			{
				e.printStackTrace();
			}
			catch (XMLStreamException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return _commentsDocument;
	}
	
	public WdComment getCommentById(String commentId)
	{
		CommentsDocument doc = getCommentsDocument();
		if (doc != null)
			return doc.getCommentById(commentId);
		return null;
	}
	
	public CommentsDocument createCommentsDocument()
	{
		CommentsDocument doc = getCommentsDocument();
		if (doc == null)
		{
			try
			{
				// build comment relationship
				URI relUri = new URI("comments.xml");
				// Resolved against the main part, so /word/document.xml yields /word/comments.xml.
				URI partUri = PackagingURIHelper.resolvePartUri(this._documentUri, relUri);
				this._documentPart.addRelationship(partUri, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
				PackagePartName partName = PackagingURIHelper.createPartName(partUri);
				// create document part
				_commentsPart = m_package.createPart(partName, "application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml");
				_commentsDocument = new CommentsDocument();
				_commentsDocument.appendChild(_commentsDocument.createComments());
			}
			catch (Exception e)
			{
				logger.error("create comment document", e);
			}
		}
		// _commentsPart is set by now, so this returns the in-memory document created above and
		// does not try to load the empty part.
		return this.getCommentsDocument();
	}
		
	// document part uri.
	private URI _documentUri;
	private PackagePart _settingsPart = null;
	private SettingsDocument _settingDocument;

	private boolean modified;
	
	public boolean isModidifed()
	{
		return modified;
	}
	
	public void setModified(boolean v)
	{
		modified = v;
	}
	
	public SettingsDocument getSettings()
	{
		if (_settingDocument == null)
		{
			try
			{
				PackageRelationshipCollection settingRels = _documentPart.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/settings");
				PackageRelationship settingRel = settingRels.size() > 0 ? settingRels.getRelationship(0) : null;
				if (settingRel != null)
				{
					URI target = PackagingURIHelper.resolvePartUri(_documentUri, settingRel.getTargetURI());
					PackagePartName pName = PackagingURIHelper.createPartName(target);
					this._settingsPart = m_package.getPart(pName);
					// The settings document is assigned before loading, so a failed load leaves a
					// partly filled document cached and it is not retried. The exception is kept
					// in lastException.
					this._settingDocument = new SettingsDocument();
					this._settingDocument.setBaseURI(this.getBaseURI());
					this._settingDocument.load(this._settingsPart.getInputStream());
				}
			}
			catch(Exception e)
			{
				logger.error("getSettingsDocument()", e);
				lastException = e;
			}
		}
		return this._settingDocument;
	}
		
	/**
	 * Get all revisions
	 */
	public List<XdmElement> getRevisions()
	{
		// Insertions come first and deletions after them, not in document order.
		List<XdmElement> list = new ArrayList<XdmElement>(_insElements.size() + _delElements.size());
		list.addAll(_insElements);
		list.addAll(_delElements);
		return list;
	}
	
	private List<XdmElement> _delElements = new ArrayList<XdmElement>();
	private List<XdmElement> _insElements = new ArrayList<XdmElement>();
	private List<WdFldChar> _fldCharElements = new ArrayList<WdFldChar>();
	private List<WdCompiledFldChar> _startFldCharElements;
	
	public void compileFields()
	{
		try {
			if (_fldCharElements.size() > 0)
			{
				// A document order of zero or less on the first field character means orders have
				// not been assigned yet.
				if (_fldCharElements.get(0).getDocumentOrder() <= 0)
					updateOrders();
			}
			// Each field needs at least a begin and an end, so half the count is the expected
			// number of fields.
			_startFldCharElements = new ArrayList<WdCompiledFldChar>(_fldCharElements.size() / 2);
			int size = _fldCharElements.size();
			WdFldChar wfc;
			for (int i = 0; i < size; i++)
			{
				wfc = _fldCharElements.get(i);
				if ("begin".equals(wfc.getFldCharType()))
				{
					WdCompiledFldChar sBegin = new WdCompiledFldChar(wfc);
					_startFldCharElements.add(sBegin);
					// start field, to find the correct end field
					int next = linkFldCharRange(i, sBegin, size);
					if (next != -1)
					{
						// Resume after the range linked to this begin, so begins nested inside it
						// are not started as top-level fields.
						i = next;
					}
				}
			}
			FieldCompileContext context = new FieldCompileContext();
			for (WdCompiledFldChar sBegin : _startFldCharElements)
			{
				// The context is reset for each field so state from one field never carries into
				// the next.
				context.reset();
				sBegin.compile(this, context);
			}
		} catch (Throwable e) {
            // Any failure stops compiling; fields compiled before it keep their results.
            e.printStackTrace();
		}
	}
}
