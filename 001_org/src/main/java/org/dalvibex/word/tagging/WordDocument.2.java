package org.dalvibex.word.tagging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.BasicNode;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class WordDocument extends XdmDocument implements IWordDocument
{
	private static final Logger logger = Logger.getLogger(WordDocument.class);

    private List<WdTable> _tables = new ArrayList<WdTable>();

	public static final QName val = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
			"val");

	private Map<String, Object> idControls;
	private Map<String, Object> tagControls;
	private Map<String, Object> _realControls;

	public static final QName document = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
			"document");

	public static final QName dsUri = IQName
			.get("http://schemas.openxmlformats.org/officeDocument/2006/customXml", "uri");

	public static final QName del = IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
			"del");

	private List<WdContentControl> controls = new ArrayList<WdContentControl>();
	private List<WdHeaderReference> headers;
	private List<WdParagraph> _listParagraphs;
	private int _paragraphId;
	private List<WdContentControl> _newControls = null;

	private boolean _loggingNewControl = false;

	private List<XdmElement> _delElements = new ArrayList<XdmElement>();
	private List<XdmElement> _insElements = new ArrayList<XdmElement>();
	private List<WdFldChar> _fldCharElements = new ArrayList<WdFldChar>();
	private List<WdSectPr> _sectPrElements = new ArrayList<WdSectPr>();
	private boolean _isXbrlReport;
	private String _sourceFileName;
	private WdOpenOption _options;
	private OPCPackage m_package;
	private PackagePart _documentPart;
	private PackagePart _bindingPart;
	private PackagePart _mappingPart;
	private PackagePart _templatePart;
	private DocumentMapping _mapping;
	private XdmDocument _customizeContentDoc;
	private XmtTemplate _template;
	private BindingDocument _bindingDoc;
	private StylesDocument _stylesDocument;
	private WordDocument _glossary;
	private URI _documentUri;

	/** Recursively collects the paragraphs that carry an outline level. */
	private void collectListParagraphs(XdmElement element)
	{
		try
		{
			for (BasicNode child = element.getFirstChild(); child != null; child = child.nextSibling())
			{
				WdParagraph paragraph = null;
				if (child instanceof WdParagraph)
				{
					paragraph = (WdParagraph) child;
				}
				if (paragraph != null)
				{
					int outlineLevel = paragraph.getOutlineLevel(this);
					// Outline levels -1 and -2 both mean the paragraph carries no level and is
					// left out.
					if (outlineLevel != -2 && outlineLevel != -1)
					{
						_listParagraphs.add(paragraph);
					}
				}
				// Recursion covers every element, including paragraphs, so paragraphs nested in
				// tables or content controls are collected too.
				if (child.isElement())
				{
					collectListParagraphs((XdmElement) child);
				}
			}
		}
		catch (DataModelException e)
		{
			LoggingService.Error(e);
		}
	}

	public int getNextParagraphId()
	{
		// Pre-increment: the first id handed out is 1.
		return ++_paragraphId;
	}

	public List<WdParagraph> getListParagraphs(boolean newList)
	{
		if (newList)
		{
			// Dropping the cache forces a full rescan of the document tree.
			_listParagraphs = null;
		}
		return getListParagraphs();
	}

	public List<WdParagraph> getListParagraphs()
	{
		// The list is built once and reused until getListParagraphs(true) is called.
		if (_listParagraphs == null)
		{
			_listParagraphs = new ArrayList<WdParagraph>();
			collectListParagraphs(getDocumentElement());
		}
		return _listParagraphs;
	}

	private PackagePart _stylesPart = null;
	private PackagePart _numberingPart = null;
	private PackagePart _settingsPart = null;
	private Exception lastException;
	private NumberingDocument _numberingDoc;
	private SettingsDocument _settingDocument;

	public boolean loadParts(WdOpenOption options)
	{
		try
		{
			// Reloads the parts unconditionally; on failure the exception is kept for
			// getLastException and false is returned instead of throwing.
			openParts(options, m_package, true);
			return true;
		}
		catch (Exception e)
		{
			lastException = e;
			e.printStackTrace();
			return false;
		}
	}

	public Exception getLastException()
	{
		return lastException;
	}

	/** Loads the main document and the parts related to it that the options ask for.
	 * @param option parts to load
	 * @param opcp the package
	 * @param reload whether parts already loaded are read again */
	private void openParts(WdOpenOption option, OPCPackage opcp, boolean reload) throws InvalidFormatException,
			XMLStreamException, IOException, URISyntaxException, CompilationException, EvaluationException,
			DataModelException
	{
		String sourceFileName = _sourceFileName;
		boolean stylesLoaded = false;
		boolean numberingLoaded = false;
		try
		{
			PackageRelationship relationship = opcp.getRelationshipsByType(
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").iterator().next();
			if (relationship != null)
			{
				PackagePart part = _documentPart;
				if (_documentPart == null || reload)
				{
					_documentUri = PackagingURIHelper.resolvePartUri(new URI("/"), relationship.getTargetURI());
					part = opcp.getPart(PackagingURIHelper.createPartName(_documentUri));
					_documentPart = part;
					// The main document is parsed only while this document is still empty and the
					// options include the MainDocument bit, so a reload keeps the tree already in
					// memory and only refreshes the part reference.
					if (firstChild() == null && (option.option() & WdOpenOption.MainDocument.option())
							== WdOpenOption.MainDocument.option())
					{
						load(sourceFileName, part.getInputStream());
					}
				}
				if (option.contains(WdOpenOption.GlossaryDocument) && _glossary == null)
				{
					PackageRelationshipCollection relationships = part.getRelationshipsByType(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships/glossaryDocument");
					PackageRelationship glossaryRelationship = relationships.size() > 0
							? relationships.getRelationship(0) : null;
					if (glossaryRelationship != null)
					{
						PackagePart glossaryPart = opcp.getPart(PackagingURIHelper.createPartName(
								PackagingURIHelper.resolvePartUri(_documentUri, glossaryRelationship.getTargetURI())));
						WordDocument glossary = new WordDocument();
						glossary.load(glossaryPart.getInputStream());
						_glossary = glossary;
					}
				}
				if (option.contains(WdOpenOption.Numbering) && _numberingDoc == null && (_numberingPart == null || reload))
				{
					PackageRelationshipCollection relationships = part.getRelationshipsByType(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships/numbering");
					PackageRelationship numberingRelationship = relationships.size() > 0
							? relationships.getRelationship(0) : null;
					if (numberingRelationship != null)
					{
						_numberingPart = opcp.getPart(PackagingURIHelper.createPartName(
								PackagingURIHelper.resolvePartUri(_documentUri, numberingRelationship.getTargetURI())));
						_numberingDoc = new NumberingDocument();
						_numberingDoc.setBaseURI(sourceFileName);
						_numberingDoc.load(_numberingPart.getInputStream());
						numberingLoaded = true;
					}
				}
				if (option.contains(WdOpenOption.Sytles) && _stylesDocument == null && (_numberingPart == null || reload))
				{
					PackageRelationshipCollection relationships = part.getRelationshipsByType(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles");
					PackageRelationship stylesRelationship = relationships.size() > 0
							? relationships.getRelationship(0) : null;
					if (stylesRelationship != null)
					{
						_stylesPart = opcp.getPart(PackagingURIHelper.createPartName(
								PackagingURIHelper.resolvePartUri(_documentUri, stylesRelationship.getTargetURI())));
						_stylesDocument = new StylesDocument();
						_stylesDocument.setBaseURI(sourceFileName);
						_stylesDocument.load(_stylesPart.getInputStream());
						stylesLoaded = true;
					}
				}
				if (option.isLoadCustomXml() && _mapping == null)
				{
					for (PackageRelationship customXmlRelationship : part.getRelationshipsByType(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml"))
					{
						URI uri = PackagingURIHelper.resolvePartUri(_documentUri, customXmlRelationship.getTargetURI());
						PackagePart customXmlPart = opcp.getPart(PackagingURIHelper.createPartName(uri));
						for (PackageRelationship propsRelationship : customXmlPart.getRelationshipsByType(
								"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps"))
						{
							PackagePart propsPart = opcp.getPart(PackagingURIHelper.createPartName(
									PackagingURIHelper.resolvePartUri(uri, propsRelationship.getTargetURI())));
							XdmDocument propsDoc = new XdmDocument();
							propsDoc.setBaseURI(sourceFileName);
							propsDoc.load(propsPart.getInputStream());
							ItemSequence sequence = propsDoc.selectItems(".//ds:schemaRef",
									XdmConstants.XmlNamespaceResolver);
							// the last schema reference decides the kind of the custom XML part
							String schemaUri = null;
							while (sequence.moveToNextItem())
							{
								if (!sequence.isNode())
								{
									continue;
								}
								schemaUri = ((XdmElement) sequence.getNode()).getAttributeValue(XdmConstants.dsUri);
							}
							// The mapping read through a schema reference is the only path that
							// marks the document as an XBRL report; a mapping recognised by its
							// root element name leaves the flag unchanged.
							if ("http://mapping.word.org/2012/binding".equals(schemaUri) && (_bindingPart == null || reload))
							{
								_bindingPart = customXmlPart;
								_bindingDoc = new BindingDocument();
								_bindingDoc.setBaseURI(sourceFileName);
								_bindingDoc.load(customXmlPart.getInputStream());
							}
							else
							{
								if ("http://mapping.word.org/2012/mapping".equals(schemaUri) && (_mappingPart == null || reload))
								{
									_mappingPart = customXmlPart;
									DocumentMapping mapping = new DocumentMapping();
									XdmDocument mappingDoc = new XdmDocument();
									mappingDoc.load(customXmlPart.getInputStream());
									mapping.load(mappingDoc);
									_mapping = mapping;
									_isXbrlReport = true;
									// Continue moves on to the next props relationship of the same
									// custom XML part, skipping the root-name fallback below.
									continue;
								}
								if ("http://mapping.word.org/2012/template".equals(schemaUri) && (_templatePart == null || reload))
								{
									_templatePart = customXmlPart;
									_template = new XmtTemplate(null);
									XdmDocument templateDoc = new XdmDocument();
									templateDoc.load(customXmlPart.getInputStream());
									_template.load(templateDoc.getDocumentElement());
									continue;
								}
								if ("http://mapping.word.org/2014/section/customize".equals(schemaUri)
										&& option.contains(WdOpenOption.CustomizeContent)
										&& (_customizeContentDoc == null || reload))
								{
									_customizeContentDoc = new XdmDocument();
									_customizeContentDoc.load(customXmlPart.getInputStream());
									continue;
								}
								// no known schema reference: decide by the root element name
								try
								{
									XdmDocument customDoc = new XdmDocument();
									customDoc.load(customXmlPart.getInputStream());
									String rootName = customDoc.getDocumentElement().getLocalName().intern();
									if ("binding".equals(rootName) && (_bindingPart == null || reload))
									{
										_bindingPart = customXmlPart;
										_bindingDoc = new BindingDocument();
										_bindingDoc.setBaseURI(sourceFileName);
										_bindingDoc.load(customXmlPart.getInputStream());
										continue;
									}
									if ("mapping".equals(rootName) && (_mappingPart == null || reload))
									{
										_mappingPart = customXmlPart;
										DocumentMapping mapping = new DocumentMapping();
										mapping.load(customDoc);
										_mapping = mapping;
										continue;
									}
									if ("template".equals(rootName) && (_templatePart == null || reload))
									{
										_templatePart = customXmlPart;
										_template = new XmtTemplate(null);
										_template.load(customDoc.getDocumentElement());
										continue;
									}
									if ("sections".equals(rootName) && option.contains(WdOpenOption.CustomizeContent)
											&& (_customizeContentDoc == null || reload))
									{
										_customizeContentDoc = customDoc;
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		finally
		{
			// Runs in finally, so the compatibility fixes and the document update run even when
			// loading a part throws; the exception still propagates afterwards.
			new WdCompatibleFixer(this).fix();
			new WdDocumentUpdate().update(this);
		}
		// Styles and numbering are prepared only when they were loaded in this call, so repeated
		// calls do not prepare an already prepared part a second time.
		if (_stylesDocument != null && _stylesDocument.getDocumentElement() instanceof WdStyles && stylesLoaded)
		{
			((WdStyles) _stylesDocument.getDocumentElement()).Prepare();
		}
		if (_numberingDoc != null && _numberingDoc.getDocumentElement() instanceof WdNumbering && numberingLoaded)
		{
			WdNumbering numbering = (WdNumbering) _numberingDoc.getDocumentElement();
			numbering.prepare();
			numbering.processOpenXml(this);
		}
	}

	public WordDocument open(String docxFileName, OPCPackage wdPackage, WdOpenOption options) throws Exception,
			IOException
	{
		setBaseURI(docxFileName);
		_sourceFileName = docxFileName;
		_options = options;
		m_package = wdPackage;
		openParts(options, wdPackage, true);
		return this;
	}

	public final boolean IsTableSection(IWordControl cc)
	{
		XdmElement[] elements = cc.getDom().elements();
		// A control counts as a table section only when its content is exactly one element and
		// that element is a table.
		if (elements.length == 1 && elements[0] instanceof WdTable)
		{
			return true;
		}
		return false;
	}

	/** 添加一个新的元素时的事件
	 * @param prefix
	 * @param localName
	 * @param uri
	 * @return */
	
	@Override
	public XdmElement createElement(String prefix, String localName, String uri) 
	{
		if (uri == "http://schemas.openxmlformats.org/wordprocessingml/2006/main")
		{
			if (localName == "r")
			{
				XdmElement sample = sampleElements[2];
				if (sample == null)
				{
					sample = new WdR(prefix, localName, uri,this);
					sampleElements[2] = sample;
				}
				return sample.clone();
			}
			else if (localName == "tc")
			{
				XdmElement sample = sampleElements[4];
				if (sample == null)
				{
					sample = new WdCell(prefix, localName, uri,this);
					sampleElements[4] = sample;
				}
				return sample.clone();
			}
			else if (localName == "p")
			{
				XdmElement sample = sampleElements[1];
				if (sample == null)
				{
					sample = new WdParagraph(prefix, localName, uri,this);
					sampleElements[1] = sample;
				}
				return sample.clone();
			}
			else if (localName == "tr")
			{
				XdmElement sample = sampleElements[3];
				if (sample == null)
				{
					sample = new WdRow(prefix, localName, uri,this);
					sampleElements[3] = sample;
				}
				return sample.clone();
			}
			else if (localName == "tbl")
			{
                // Tables are created fresh rather than cloned, and each one is recorded in
                // _tables.
                WdTable wtbl = new WdTable(prefix, localName, uri,this);
	            _tables.add(wtbl);
				return wtbl;
			}
			else if (localName == "sdt")
			{				
				// Every parsed content control is recorded in controls, and also in _newControls
				// while new-control logging is on.
				WdContentControl control=new WdContentControl(prefix, localName, uri,this);
				this.controls.add(control);
				if(this._loggingNewControl)
				{
					_newControls.add(control);
				}
				return control;
			}
			else if (localName == "style")
			{
				return new WdStyle(prefix, localName, uri,this);
			}
			else if (localName == "headerReference")
			{
				WdHeaderReference header= new WdHeaderReference(prefix, localName, uri,this);
				if(headers==null)
					headers=new ArrayList<WdHeaderReference>();
				headers.add(header);
				return header;
			}
			else if ("docPart".equals(localName))
			{
				WdDocPart docPart= new WdDocPart(prefix, localName, uri,this);
				this._docParts.add(docPart);
				return docPart;
			}
			else if (localName == "tblGrid")
			{
				return new WdTblGrid(prefix, localName, uri, this);
			}
			else if (localName == "numPr")
			{
				XdmElement sample = sampleElements[6];
				if (sample == null)
				{
					sample= new WdElement(prefix, localName, uri,this,6);
					sampleElements[6] =sample;
				}
				// Each numPr clone is recorded in numPrs.
				XdmElement element= (XdmElement)sample.clone();
				numPrs.add(element);
				return element;
			}
			else if (localName == "rPr")
			{
				XdmElement sample = sampleElements[7];
				if (sample == null)
				{
					sample = new WdRPr(prefix, localName, uri,this);
					sampleElements[7] = sample;
				}
				return sample.clone();
			}
			else if (localName == "gridCol")
			{
				return new WdGridCol(prefix, localName, uri,this);
			}
			else if (localName == "del"||localName == "cellDel"||localName == "moveFrom")
			{
			    WdDel del = new WdDel(prefix, localName, uri, this);
		        this._delElements.add(del);
		        return del;
			}
            else if (localName == "ins" || localName == "cellIns" || localName == "moveTo")
            {
                WdIns del = new WdIns(prefix, localName, uri, this);
                this._insElements.add(del);
                return del;
            }
            else if (localName == "fldChar" )
            {
                WdFldChar wfc = new WdFldChar(prefix, localName, uri, this);
                this._fldCharElements.add(wfc);
                return wfc;
            }
            else if (localName == "sectPr")
            {
                WdSectPr wfc = new WdSectPr(prefix, localName, uri, this);
                this._sectPrElements.add(wfc);
                return wfc;
            }			
			
			// Namespace elements not handled above get a prototype per tag index; a name unknown
			// to TagIndex falls through to a plain WdElement.
			int index=TagIndex.indexOf(localName);
			if(index!=-1)
			{
				XdmElement sample = sampleElements[index];
				if (sample == null)
				{
					sample= new WdElement(prefix, localName, uri,this,index);
					sampleElements[index] =sample;
				}
				XdmElement element= (XdmElement)sample.clone();
				return element;
			}		
		}
		return new WdElement(prefix, localName, uri,this);		
	}	

	List<XdmElement> numPrs = new ArrayList<XdmElement>();

	// prototype elements per tag index, cloned for each new element
	private final XdmElement[] sampleElements = new XdmElement[TagIndex.count]; 

	private final XdmAttribute[] sampleAttributes = new XdmAttribute[20];
	
	private List<WdDocPart> _docParts = new ArrayList<WdDocPart>();

	private int _parsedControlSize;

	public void load(String baseUri,InputStream inStream)throws XMLStreamException
	{
		// A null base URI becomes an empty one so setBaseURI always receives a value.
		if(baseUri==null)
			baseUri="";
		setBaseURI(baseUri);
		XmlReaderFactory factory = new XmlReaderFactory();
		XMLStreamReader reader = factory.createXMLStreamReader(inStream);
		
		load(reader);
	}

	@Override
	public void load(InputStream inStream) throws XMLStreamException {
		XmlReaderFactory factory = new XmlReaderFactory();
		XMLStreamReader reader = factory.createXMLStreamReader(inStream);		
		load(reader);
	}
	
	public WdContentControl createContentControl()
	{
		return createContentControl("");
	}

	public WdContentControl createContentControl(String tagVal)
	{
		// The control is built directly rather than through createElement, so this overload does
		// not add it to the controls list.
		WdContentControl cc = new WdContentControl("w","sdt", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",this);
		
		XdmElement sdtPr = createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		cc.appendChild(sdtPr);
		
		XdmElement tag = new XdmElement("w", "tag", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",this);
		// A null tag is written as an empty val attribute.
		tag.setAttribute(val,tagVal!=null?tagVal:"");
		sdtPr.appendChild(tag);
		XdmElement sdtContent= createElement("w", "sdtContent", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		cc.appendChild(sdtContent);
		return cc;
	}

	public WdContentControl createContentControl(IMapInfo mapInfo)
	{
		WdContentControl cc = new WdContentControl("w","sdt", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",this);
		
		XdmElement sdtPr = createElement("w", "sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		cc.appendChild(sdtPr);
		
		// Without map info the control gets no alias and no tag, only empty properties and
		// content.
		if(mapInfo!=null)
		{
			XdmElement exp = new XdmElement("w", "alias", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",this);
			exp.setAttribute(val,mapInfo.getCaption());
			sdtPr.appendChild(exp);
			
			XdmElement tag = new XdmElement("w", "tag", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",this);
			tag.setAttribute(val,mapInfo.getName());
			sdtPr.appendChild(tag);
		}
		
		XdmElement sdtContent= createElement("w", "sdtContent", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
		cc.appendChild(sdtContent);
		
		// Unlike the string overload, this control is registered in the controls list.
		this.controls.add(cc);
		return cc;
	}

	public void clearControlCache()
	{
		tagControls = null;
		// Also drops _realControls; resetCache keeps that map.
		idControls = null;
		_realControls = null;
	}

	public IWordControl getContentControlFromName(String name)
	{
		if (tagControls == null)
		{
			// builds the tag and id caches
			getContentControl(name, "");
		}
		// A tag maps either to one control or to an array of controls sharing it; for an array the
		// first entry is returned.
		Object item = tagControls.get(name);
		if (item != null)
		{
			if (item instanceof IWordControl)
			{
				return (IWordControl) item;
			}
			if (item instanceof IWordControl[])
			{
				IWordControl[] found = (IWordControl[]) item;
				return found.length > 0 ? found[0] : null;
			}
		}
		return null;
	}

	public <T extends IWordControl> T getTypedControlFromName(String name, Class<T> clz)
	{
		if (tagControls == null)
		{
			getContentControl(name, "");
		}
		Object item = tagControls.get(name);
		if (item != null)
		{
			if (item instanceof IWordControl)
			{
				// Only a control whose class is assignable to clz is returned; otherwise the
				// result is null.
				if (clz.isAssignableFrom(item.getClass()))
				{
					return (T) item;
				}
			}
			else if (item instanceof IWordControl[])
			{
				// With several controls under one tag, the first one of the requested type wins.
				for (IWordControl control : (IWordControl[]) item)
				{
					if (clz.isAssignableFrom(control.getClass()))
					{
						return (T) control;
					}
				}
				return null;
			}
		}
		return null;
	}

	public void resetCache()
	{
		tagControls = null;
		idControls = null;
	}

	public void clearRemovedControls()
	{
		// Walks backwards so removing an entry does not shift the entries still to be checked.
		for (int i = controls.size() - 1; i > -1; i--)
		{
			if (!controls.get(i).isRooted())
			{
				controls.remove(i);
			}
		}
	}

	public void getContentControlsFromName(String name, XdmElement container, List<IWordControl> controls)
	{
		// a container from another word document is searched in that document
		if (container != null && container.getOwnerDocument() != this
				&& container.getOwnerDocument() instanceof WordDocument)
		{
			((WordDocument) container.getOwnerDocument()).getContentControlsFromName(name, container, controls);
			return;
		}
		if (tagControls == null)
		{
			getContentControl(name, "");
		}
		Object item = tagControls.get(name);
		if (item != null)
		{
			if (item instanceof IWordControl)
			{
				IWordControl control = (IWordControl) item;
				// Only controls logically inside the container are added; results are appended to
				// the caller's list, not replacing it.
				if (control.isLogicDecedantOf(container))
				{
					controls.add(control);
				}
			}
			else if (item instanceof IWordControl[])
			{
				for (IWordControl control : (IWordControl[]) item)
				{
					if (control.isLogicDecedantOf(container))
					{
						controls.add(control);
					}
				}
			}
		}
	}
	
	public void addNewTagControls(WdContentControl cc)
	{
		// Delegates with true as the second argument.
		addNewTagControls(cc, true);
	}

}
