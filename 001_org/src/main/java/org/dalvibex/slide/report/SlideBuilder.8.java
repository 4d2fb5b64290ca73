package org.dalvibex.slide.report;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.Label;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.Slide;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.report.ContextBuilder;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.UnitBuilder;
import org.dalvibex.word.report.XbrlStorage;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordDocument;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;


public class SlideBuilder implements IBuilder {

    private static final Logger logger = LoggerFactory.getLogger(SlideBuilder.class);
		
	private XbrlInstance instance;
	private XbrlInstance refInstance;
	private UnitBuilder unitBuilder;
	private TaxonomySet taxonomySet;
	private Map<QName, List<Fact>> factsByName;	
	private ProcessContext processContext;
	private String currency = "CNY";
	private XmtTemplate activeTemplate;
	private DocumentMapping mapping;
	// sdtContent/tc/tcPr/gridSpan 路径
	private static final String[] gridSpanPath = {"sdtContent", "tc", "tcPr", "gridSpan"};
	private XbrlStorage storage;
	private Set<Fact> factSet = new HashSet<Fact>();
	private AttachedFileList attachedFiles;
	
	//匹配Tuple记录
	private boolean matchesTuple(Fact fact, MapTuple tuple, DocumentMapping map)
	{
		if (fact == null || tuple == null)
			return false;
		
		// Walks up to the nearest Section ancestor; par stays null when the tuple has none.
		IMapInfo par = tuple.parent;
		while (par != null)
		{
			if (par.getMapType() == MapType.Section)
				break;
			par = par.getParent();
		}
		
		// In a section whose special flag is 1, a fact matches on its tag alone and none of the
		// concept matching below runs.
		if (par != null && ((MapSection)par).getSpecial()==1)
		{
			return StringUtils.equals((String) fact.getTag(), tuple.name);
		}
		
		//正常情况
		List<Fact> fs = fact.getFacts();
		List<IMapInfo> details = tuple.getChildren();
		List<MapConcept> items = new ArrayList<MapConcept>();
		for (IMapInfo detail : details)
		{
			if (detail instanceof MapConcept)
				items.add((MapConcept) detail);
		}

		boolean valueFound = false;
		MapItemType itemMap = null;
		XbrlConcept concept = null;
		ContextBuilder contextBuilder = this.getContextBuilder(map);
		
		// With a catalog concept set, only that concept decides the match: exactly one child fact
		// of it must exist and its text must equal the catalog value. Zero or several such facts
		// are logged and give false.
		if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
		{
			//分类元素取值匹配
			concept = findConcept(map,tuple.getCatalogConcept());
			concept.getQName();
			List<Fact> localFacts = new ArrayList<Fact>();
			for (Fact f : fs)
			{
				if (concept.equals(f.getConcept()))
					localFacts.add(f);
			}
			
			if (localFacts.isEmpty())
			{
				LoggingService.Error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s未找到。", tuple.getName(), tuple.getCatalogConcept()));
			}
			else if (localFacts.size() > 1)
			{
				LoggingService.Error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s存在多个值%3$s", tuple.getName(), tuple.getCatalogConcept(), localFacts));
			}
			else if (localFacts.size() == 1)
			{
				Fact curFact = localFacts.get(0);
				if (StringUtils.equals(curFact.getInnerText(), tuple.getCatalogConceptValue()))
					valueFound = true;
			}

			return valueFound;
		}
		else
		{
			for (MapConcept item : items)
			{
				itemMap = item instanceof MapItemType ? (MapItemType)item : null;
				concept = findConcept(map, item.getConcept());

				if (concept == null)
				{
					logger.error("concept not found: " + item.getConcept());
				}
				else if (itemMap != null)
				{
					QName q = concept.getQName();
					List<Fact> localFacts = fs;
					if (!StringUtils.isEmpty(itemMap.getParentConcept()))
					{
						//查找指定Tuple
						Fact localTuple = null;
						XbrlConcept parentConcept = findConcept(map, itemMap.getParentConcept());
						for (Fact f : fs)
						{
							if (f.equals(parentConcept))
							{
								localTuple = f;
								break;
							}
						}
						if (localTuple != null)
							localFacts = localTuple.getFacts();
					}
					
					String ctxId = contextBuilder.build(concept, itemMap);
					
					// An item whose context cannot be built is skipped and does not count as a
					// match.
					if (StringUtils.isEmpty(ctxId))
						continue; //匹配维度

					localFacts = filterFacts(localFacts, q, contextBuilder.getContext(ctxId), itemMap);
	
					// A match needs exactly one fact left after filtering, so several facts in one
					// context give no match. The first item that matches ends the search.
					if (localFacts != null && localFacts.size() == 1)
					{
						valueFound = true;
						break;
					}
				}
			}
			return valueFound;
		}					
	}

	//找到指定重复元素周围的重复行
	private void fillTableRows(MapTuple mapTuple, SdContentControl stopCC,Fact fact, DocumentMapping map)
	{
		// Scans the siblings after stopCC and fills one table row per pass. Siblings outside a
		// table are skipped, a row with no mapped cell ends the scan, and so does an sdt element.
		XdmNode current = stopCC.getNextSibling();
		// Row numbering starts at 1, and fillRepeatedItem uses it as a zero-based index into the
		// child tuples. The first row after stopCC therefore takes the second child tuple.
		int i = 1;
		while (current != null)
		{
			XdmElement currentE = current instanceof XdmElement ? (XdmElement)current : null;
			if (!isInTable(currentE))
			{
				current = current.getNextSibling() instanceof XdmNode ? (XdmNode)current.getNextSibling() : null;
				continue;
			}
			
			if (currentE != null && "tr".equals(currentE.getLocalName()))
			{
				boolean found = false;
				for (XdmElement cell : XdmHelper.descendants(currentE, SlideDocument.sdt))
				{
					SdContentControl cc = cell instanceof SdContentControl ? (SdContentControl)cell : null;
					if (cc != null)
					{
						String tag = cc.getTag();
						for (IMapInfo detail : mapTuple.getChildren())
						{
							if (StringUtils.equals(detail.getName(), tag))
							{
								MapItemType item = detail instanceof MapItemType ? (MapItemType)detail : null;
								if (item != null)
								{
									found = true;
									fillRepeatedItem(item, fact, cc, map, i);
								}
							}
						}
					}
				}
				
				//无映射的行则停止
				if (found)
				{
					//继续下一行
					i++;
					current = current.getNextSibling() instanceof XdmNode ? (XdmNode)current.getNextSibling() : null;
					continue;
				}
				else
				{
					break;
				}
			}
			else if (currentE != null && "sdt".equals(currentE.getLocalName()))
			{
				break; //SDT停止
			}
			
			current = current.getNextSibling() instanceof XdmNode ? current.getNextSibling() : null;
		}
	}

	//填充Table直接关联元素的内容
	private void fillRepeatedItem(MapItemType item, Fact tuple,SdContentControl cell,DocumentMapping map,int currentIndex)
	{
		// 父元素不能为空
		if (StringUtils.isEmpty(item.getParentConcept()))
			return;

		List<Fact> facts = new ArrayList<Fact>();
		for (Fact child : tuple.getFacts())
		{
			//过滤属性Fact
			if (child.isTuple())
				facts.add(child);
		}
		
		// The index is zero-based over the child tuples only. With 3 child tuples, indexes 0 to 2
		// are filled and a row at index 3 leaves the cell unchanged.
		if (facts.size() >= currentIndex + 1)
		{
			//填充Facts
			fillItem(cell, item, map, facts.get(currentIndex));
		}
	}
		
	//创建此单元格所在列的重复行
	private XdmElement cloneTupleRows(MapTuple mapTuple, Fact fact, SdContentControl stopCC) throws DataModelException
	{
		if (mapTuple == null || fact == null || stopCC == null)
			return null;

		List<Fact> facts = new ArrayList<Fact>();
		for (Fact child : fact.getFacts())
		{
			//过滤属性Fact
			if (child.isTuple())
				facts.add(child);
		}
		// Zero or one child tuple needs no extra rows, so nothing is cloned and null is returned.
		if (facts.size() <= 1)
		{
			return null;
		}

		if (isInTable(stopCC))
		{
			XdmElement content = XdmHelper.element(stopCC, "sdtContent");
			XdmElement trElement = XdmHelper.element(content, "tr");
			if (trElement != null)
			{
				//创建克隆行
				SdContentControl trCC = (SdContentControl)createElement("w", "tr",stopCC.getOwnerDocument());
				//创建sdt列
				List<XdmElement> trSDTs = XdmHelper.GetTypedChildren(trElement, "sdt");
				for (XdmElement child : trSDTs)
				{
					SdContentControl cc = child instanceof SdContentControl ? (SdContentControl)child : null;
					
					if (cc != null)
					{
						String name = cc.getTag();
						
						for (IMapInfo detail : mapTuple.getChildren())
						{
							MapItemType item = detail instanceof MapItemType ? (MapItemType)detail : null;
							if (item != null && StringUtils.equals(name, item.getName()))
							{
								// Cells whose item has a parent concept repeat per tuple and are
								// copied into the new row. The other cells are shared across rows
								// and are merged vertically instead.
								if (!StringUtils.isEmpty(item.getParentConcept()))
								{
									XdmNode na = cc.getOwnerDocument().importNode(cc, true);
									SdContentControl nc = na instanceof SdContentControl ? (SdContentControl)na : null;
									trCC.appendChild(nc);
								}
								else
								{
									//合并列
									XdmElement vMerge = XdmHelper.descendantAny(cc, SlideDocument.vMerge);
									XdmElement ele = findTaggedElement(trSDTs, detail.getName());
									
									if (vMerge == null)
									{
										vMerge = createElement("vMerge", stopCC.getOwnerDocument());
										//再向TcPr添加
										XdmElement tcPr = XdmHelper.descendantAny(cc, SlideDocument.tcPr);
										if (tcPr != null)
											tcPr.appendChild(vMerge);
									}
									//设置起点
									vMerge.setAttribute(SlideDocument.val, "restart");

									//添加列新元素
									SdContentControl tc = (SdContentControl)createElement("tc", stopCC.getOwnerDocument());
									XdmElement tcPr = createElement("tcPr", stopCC.getOwnerDocument());
									XdmElement tcW = createElement("tcW", stopCC.getOwnerDocument());
									XdmElement vmNew = createElement("vMerge", stopCC.getOwnerDocument());
									XdmElement pNew = createElement("p", stopCC.getOwnerDocument());
									tcPr.appendChild(tcW);
									tcPr.appendChild(vmNew);
									// Copies the gridSpan of the matching cell so the merged cell
									// spans the same number of grid columns.
									if (ele != null)
									{
										XdmNode na = ele.getOwnerDocument().importNode(ele, true);
										tcPr.appendChild( na);
									}
									tc.appendChild(tcPr);
									tc.appendChild(pNew);
																		
									trCC.appendChild(tc);
								}
							}
						}
					}
				}

				//克隆多行
				XdmElement trClone = null;
				// Runs once per child tuple beyond the first, e.g. 3 child tuples give 2 passes.
				// Content-control ids and content are cleared before each insertion, and the node
				// from the last pass is returned.
				for (int i = 1; i < facts.size(); i++)
				{
					trCC.clearContentControlsIdAndContent(this.mapping);
					XdmNode newNode = stopCC.getParent().insertAfter(trCC, stopCC);
					trClone = newNode instanceof XdmElement ? (XdmElement)newNode : null;
				}

				return trClone;
			}
		}
		
		return null;
	}
	
	private XdmElement findTaggedElement(Iterable<XdmElement> list, String tag)
	{
		for (XdmElement child : list)
		{
			SdContentControl cc = child instanceof SdContentControl ? (SdContentControl)child : null;
			if (cc != null)
			{
				if (tag.equals(cc.getTag()))
				{
					// Returns the gridSpan element under the cell's content, not the cell itself,
					// and null when that path is absent.
					return XdmHelper.Element(cc, gridSpanPath);
				}
			}
		}
		
		return null;
	}
	
	//创建XbrlElement
	private XdmElement createElement(String localName,XdmDocument document)
	{
		return this.createElement( "w", localName,document);
	}
	
	//创建XbrlElement
	private XdmElement createElement(String prefix, String localName,XdmDocument document)
	{
		return createElement( prefix, localName, "http://schemas.openxmlformats.org/presentationml/2006/main",document);
	}
	
	private XdmElement createElement(String prefix, String localName, String nsURI,XdmDocument document)
	{
		SdContentControl cc = new SdContentControl(prefix, localName,  nsURI,document);
		return cc;
	}
	
	/**
	 * True only when a tbl ancestor is found before an ancestor of node nature 1 or the root is
	 * reached.
	 */
	private boolean isInTable(XdmElement element)
	{
		if (element == null)
			return false;

		XdmElement par = element.getParent();
		while (par != null)
		{
			//节点类型为1时停止查找
			if (par.getNodeNature() == 1)
				return false;

			if ("tbl".equals(par.getLocalName()))
			{
				return true;
			}
			par = par.getParent();
		}

		return false;
	}
	
	private boolean findTableAncestor(XdmElement element, Map<String, XdmElement> table)
	{
		if (element == null)
			return false;
		
		XdmElement par = element.getParent();
		while (par != null)
		{
			if (par.getNodeNature() == 1)
				return false;

			if ("tbl".equals(par.getLocalName()))
			{
				// The found table is handed back through the map under the key "temp", and the
				// return value says whether it was set.
				table.put("temp", par);
				return true;
			}
			par = par.getParent();
		}


		return false;
	}

	private List<SdContentControl> findControlsByTag(XdmElement node,String tag)
	{
		// Returns null for a null node or empty tag, but an empty list when no child matches. Only
		// direct children are checked, not deeper descendants.
		if (node == null || StringUtils.isEmpty(tag))
			return null;

		List<SdContentControl> list = new ArrayList<SdContentControl>();

		for (XdmElement child : node.elements())
		{
			SdContentControl cc = (child instanceof SdContentControl) ? (SdContentControl)child : null;
			if (cc != null && tag.equals(cc.getTag()))
				list.add(cc);
		}
	
		return list;
	}

			
	public final void removeBlank(SlideDocumentFile doc)
	{
		
	}
	
	@Override
	public XbrlStorage getStorage() {
		// The storage is created on first use and the same instance is returned afterwards.
		if (storage == null)
		{
			storage = XbrlStorage.createStorage(0, "http://zip.local/");
		}
		return storage;
	}
	
	@Override
	public IContentControl getRange(IWordDocument doc,String bookmark) {
		return null;
	}
	
	@Override
	public XmtTemplate getActiveTemplate() {
		return this.activeTemplate;
	}
	
	@Override
	public String getLabel(TaxonomySet dts,XbrlConcept concept) {
		// A null taxonomy set falls back to the instance's own DTS.
		if(dts == null)
			dts = instance.getOwnerDTS() ;
		if (concept != null && dts != null)
		{
			String lang = "zh";
			// Takes the first label whose language starts with "zh" and whose role is empty or the
			// standard label role. Other roles are passed over.
			for (Label label : concept.getLabels(dts))
			{
				String tag = label.getLang();

				if (StringUtils.isEmpty(tag) || !tag.startsWith(lang))
					continue;

				// 优先返回指定的非评注类标签
				String role = label.getRole();
				if (StringUtils.isEmpty(role) || "http://www.dalvibex.org/2003/role/label".equals(role))
				{
					return label.getInnerText();
				}
			}
		}

		// Without a suitable label the prefixed concept name is used, and a null concept gives an
		// empty string.
		return concept != null ? concept.getPrefixedName() : "";
	}
	
	private XbrlUrlResolver urlResolver;
	@Override
	public DocumentMapping getMapping() {
		return mapping;
	}
	
	@Override
	public Set<Fact> getInapplicableFacts() {
		return factSet;
	}
	
	@Override
	public TaxonomySet getTaxonomySet() {
		// The instance's DTS takes precedence over the taxonomySet field whenever an instance is
		// set.
		return instance != null ? instance.getOwnerDTS() : taxonomySet;
	}
	
	@Override
	public Map<QName, List<Fact>> getAllFacts() {
		
		// A preset fact map wins. Otherwise facts are fetched from the instance on every call and
		// not cached, and the result is null without an instance.
		if(this.factsByName != null)
			return this.factsByName;
		
		return instance != null ? instance.getAllFacts(true) : null ;
	}
	
	@Override
	public Object getParameterValue(String key) {
		return null;
	}
	
	private String currentPeriodDurationContextId;
	@Override
	public final String getCurrentPeriodDurationContextId() {
		return this.currentPeriodDurationContextId;
	}
	
	private String currentPeriodInstantContextId;
	@Override
	public final String getCurrentPeriodInstantContextId() {
		return this.currentPeriodInstantContextId;
	}
	
	private DocumentMapping refMapping;
	
	public final DocumentMapping getRefMapping(){
		return this.refMapping;
	}
	
	public final void setRefMapping(DocumentMapping value){
		this.refMapping = value;
	}

	public AttachedFileList getAttachedFiles() {
		return attachedFiles;
	}

	public void setAttachedFiles(AttachedFileList value){
		this.attachedFiles = value;
	}

	private void addNamespaces(SlideDocument slideDocument)
	{
		Map<?, Slide> slides = slideDocument.getSlides();
		if (slides != null && slides.size() > 0)
		{
			for (Slide slide : slides.values())
			{
				try
				{
					XdmElement ele = slide.getDocumentElement();

					// Reuses whatever prefix the slide already binds to the markup-compatibility
					// namespace, and declares "mc" only when there is none.
					String prefix = ele.getPrefixOfNamespace("http://schemas.openxmlformats.org/markup-compatibility/2006");
					if(StringUtils.isEmpty(prefix)){
						prefix = "mc";
						ele.setAttribute("xmlns:" + prefix, "http://schemas.openxmlformats.org/markup-compatibility/2006");
					}
					
					ele.setAttribute("xmlns:w10", "urn:schemas-microsoft-com:office:word");
					ele.setAttribute("xmlns:w14", "http://schemas.microsoft.com/office/word/2010/wordml");
					ele.setAttribute("xmlns:wp14", "http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing");
					// Marks w14 and wp14 as ignorable, so consumers that do not know these
					// namespaces may skip their content. Both prefixes are declared just above.
					ele.setAttribute(prefix+":Ignorable", "w14 wp14");
				}
				catch (Exception e)
				{
					// A failure on one slide is printed and the loop moves on to the next slide.
					e.printStackTrace();	
				}
			}

		}

	}
	
	public final void dispose() {
		
	}
}
