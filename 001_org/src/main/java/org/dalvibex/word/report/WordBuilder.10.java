package org.dalvibex.word.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.mapping.ConvertType;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItem;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMeasure;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.RepeatType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WordBuilder implements IBuilder {

	private static final Logger logger = LoggerFactory.getLogger(WordBuilder.class);
	private ServerContext serverContext;
	private XbrlInstance instance;
	private XbrlInstance dataInstance;
	private ContextBuilder contextBuilder;
	private UnitBuilder unitBuilder;
	private ReportSetting reportSetting;
	private String label;
	private WordReportBuilder reportBuilder;
	private boolean fillMissing;
	private ConfigConnection configConnection;
	private Map<QName, List<Fact>> factsByName;
	private Collection<String> names;
	private String outputPath;
	private boolean buildNew = false;
	
	private WordDocument wordDocument2;
	private DocumentFile documentFile;
	private DocumentMapping documentMapping2;
	private List<ContentControlBag> contentControlBags = new ArrayList<>();
	private List<String> sectionIndexes = new ArrayList<>();
	private XdmElement currentElement;
	private boolean convertFirstControlValue;

	/**
	 * Value pair usable as a map or set key. Both parts must be non-null, because equals and
	 * hashCode dereference them without checks.
	 */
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
			// Combines both parts, so swapped pairs hash differently: ("a","b") and ("b","a") give
			// different codes.
			return first.hashCode() * 13 + second.hashCode();
		}
	}
	
	/**
	 * Runs the tuple-driven filling steps for one section. Returns 0 as soon as a column-grouped
	 * tuple has no concept, no facts or no matching facts. That early return also skips row
	 * groups, fillSectionOther and fillSectionDefault. Otherwise it returns 1.
	 */
	private int buildSection(IWordControl control, MapSection area,
        DocumentMapping mapping, XdmElement element) {
        List<Integer> matchIndexes = new ArrayList<>();
        if (sectionIndexes != null)
        {
            // Entries have the form "<section name>~<index>". Only entries with exactly two parts
            // whose name equals this area's name are kept, so "S1~3" adds 3 when the area is S1.
            // Parsing is called with -1 as its fallback argument.
            for (String index : sectionIndexes)
            {
                String[] indexes = StringUtils.split(index, '~');
                if (indexes.length == 2 && StringUtils.equals(indexes[0], area.getName()))
                {
                    matchIndexes.add(Int32.parse(indexes[1], -1));
                }
            }
        }
        
        if (area.getTupleRef() != null && area.getTupleRef().size() > 0 && 
            StringUtils.isEmpty(area.hasColumnGroup()) && 
            StringUtils.isEmpty(area.hasRowGroup()) && 
            area.getRepeatable() != RepeatType.Table)
        {
            if (area.getRepeatable() == RepeatType.Table)
            {
                List<WdTable> tables = XdmHelper.GetTypedChildren(control.getDom(), "tbl");
                List<WdTable> dataTables = new ArrayList<>();
                for (WdTable child : tables)
                {
                    if (child.getRows().size() > 1 && child.getRows().get(0).getCells().size() > 1)
                    {
                        dataTables.add(child);
                    }
                }
                if (dataTables.size() > 0 && matchIndexes.size() > dataTables.size())
                {
                    WdTable tab = dataTables.get(dataTables.size() - 1);
                    for (int i = dataTables.size(); i < matchIndexes.size(); i++)
                    {
                        try
                        {
                            WdTable newTab = (WdTable) wordDocument2.importNode(tab, true);
                            XdmHelper.clearContents(newTab, mapping);
                            WdParagraph para = wordDocument2.createParagraph();
                            tab.getParent().insertAfter(para, tab);
                            para.getParent().insertAfter(newTab, para);
                            newTab.reset();
                            tables.add(newTab);
                        }
                        catch (DataModelException e)
                        {
                            logger.error("import tab: ", e);
                        }
                    }
                }
            }

            // Only right-extending virtual tuples are filled here. Down-extending ones are built
            // in fillSection after the child controls.
            for (VirtualTuple tuple : area.getTupleRef())
            {
                if (tuple.getOrientation() == ExtendDirection.Right)
                {
                    fillSectionVirtualTuple(control, area, mapping, element, tuple);
                }
            }
        }

        // Runs for every area with tuple references, whatever its grouping or repeat type.
        if (area.getTupleRef() != null && area.getTupleRef().size() > 0)
        {
            fillSectionFinal(control, area, mapping, element);
        }
        if (!StringUtils.isEmpty(area.hasColumnGroup()) && area.getTupleRef() != null && area.getTupleRef().size() > 0)
        {
            for (VirtualTuple tuple : area.getTupleRef())
            {
                List ccs = XdmHelper.GetTypedChildren(control.getDom(), "sdt");
                
                XbrlConcept concept = findConcept(mapping, tuple.getTupleConcept());
                if (concept == null || !concept.isTuple())
                {
                    return 0;
                }
                QName name = concept.getQName();
                List<Fact> value = null;
                // A null element or the instance itself reads the top-level facts index. A Fact
                // element reads only that fact's children. Any other element leaves value null and
                // ends the method with 0.
                if (element == null || element instanceof XbrlInstance)
                {
                    value = factsByName.get(name);
                }
                else if (element instanceof Fact)
                {
                    value = ((Fact)element).getFacts(name);
                }
                
                if (value == null || value.size() == 0)
                {
                    return 0;
                }
                // Works on a copy so the shared factsByName list is not changed. It removes from
                // the end so that removals do not shift entries not yet visited.
                List<Fact> tupeFacts = new ArrayList<>(value);
                for (int i = tupeFacts.size() - 1; i > -1; i--)
                {
                    if (!matchesTupleFacts(tupeFacts.get(i), area, mapping, tuple))
                    {
                    	tupeFacts.remove(i);
                    }
                }

                if (tupeFacts.size() == 0)
                {
                    return 0;
                }

                // Facts are grouped by the secId attribute of their first child fact. Facts
                // without children are dropped, and a missing secId falls into the "" group. The
                // Nth group fills the Nth control, so with 3 groups and 2 controls the third group
                // is not written.
                if (ccs.size() > 1 && area.getRepeatable() == RepeatType.Table) 
                {
                    int index = 0;
                    List<NamedFact> groupnames = new ArrayList<>();

                    for (int i = 0; i < tupeFacts.size(); i++)
                    {
                        List<Fact> childs = tupeFacts.get(i).getFacts();
                        if (childs.size() > 0)
                        {
                            NamedFact nf = new NamedFact();
                            nf.name = ((Fact)childs.get(0)).getAttributeValue("secId", "http://www.gbicc.net");
                            nf.fact = tupeFacts.get(i);
                            groupnames.add(nf);
                        }
                    }

                    Map<String, List<Fact>> map = new HashMap<>();
                    for (NamedFact fact : groupnames)
                    {
                        String name2 = fact.name;
                        if (name2 == null)
                        {
                        	name2 = "";
                        }
                        List<Fact> list = map.get(name2);
                        if (list == null)
                        {
                            list = new ArrayList<>();
                            map.put(name2, list);
                        }
                        list.add(fact.fact);
                    }
                    // HashMap iteration order is not insertion order, so which group lands in
                    // which table follows the map's ordering, not the order of the facts.
                    for (Map.Entry<String, List<Fact>> item : map.entrySet())
                    {
                        List<Fact> groupValue = item.getValue();
                        index++;
                        int pos = 0;
                        for (WdTable table : (List<WdTable>) ccs)
                        {
                            pos++;
                            if (index == pos)
                            {
                                fillTable(area, table, mapping, groupValue);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // Without grouping, every table control receives the full filtered fact list.
                    for (WdTable tab : (List<WdTable>) ccs)
                    {
                        wordDocument2.getContentControls();
                        fillTable(area, tab, mapping, tupeFacts);
                    }
                }
            }
        }
        if (!StringUtils.isEmpty(area.hasRowGroup()))
        {
            fillRowGroups(control, area, mapping, element);
        }
        if (area.getTupleRef() != null && area.getTupleRef().size() > 0 && area.getRepeatable() == RepeatType.Table &&
            StringUtils.isEmpty(area.hasColumnGroup()) && StringUtils.isEmpty(area.hasRowGroup()))
        {
            for (VirtualTuple tuple : area.getTupleRef())
            {
                if (tuple.getOrientation() == ExtendDirection.Right)
                {
                    prepareTupleRow(control, area, mapping, element, tuple);
                }
            }
        }
        fillSectionOther(control, area, mapping, element);

        fillSectionDefault(control, area, mapping, element);

        return 1;
    }

	/**
	 * Decides whether a tuple fact belongs to this virtual tuple. A catalog concept that resolves
	 * decides on its own: the fact must contain exactly one child of that concept, and that
	 * child's text must equal the configured catalog value.
	 */
	private boolean matchesTupleFacts(Fact fact, MapSection area, DocumentMapping mapping, VirtualTuple tuple) {
		if (fact == null || tuple == null)
			return false;
		Fact[] arr = fact.getFacts().toArray(new Fact[0]);
		List<MapItemType> items = area.findColumnItems(tuple, null);
		boolean flag = false;
		ContextBuilder contextBuilder = getContextBuilder(mapping);
        List<Fact> facts = new ArrayList<>();
		if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
		{
			XbrlConcept concept = findConcept(mapping, tuple.getCatalogConcept());
        	if (concept != null)
        	{
        		concept.getQName();
        		facts.clear();
        		// Concepts are compared by identity, so this relies on findConcept returning the
        		// same object the facts hold.
        		for(Fact f : arr){
        			if(f.getConcept() == concept)
        				facts.add(f);
        		}
        		if (facts.size() == 0 || facts.size() > 1)
        		{
        			return false;
        		}
	            else if (facts.size() == 1)
	            {
	                if (StringUtils.equals(facts.get(0).getInnerText(), tuple.getCatalogConceptValue()))
	                {
	                    return true;
	                }
	                else
	                {
	                    return false;
	                }
	            }
        	}
		}
		
		// Otherwise the fact matches as soon as one column item finds exactly one fact in its
		// built context. Items with no MapItem, concept or context are skipped. An empty item list
		// yields false.
		for (MapItemType item : items)
		{
			XbrlConcept concept = findConcept(mapping, item.getConcept());
			MapItem itemType = item instanceof MapItem ? (MapItem) item : null;
			if (itemType == null || concept == null)
				continue;
			QName fullName = concept.getQName();
			List<Fact> innerFacts = new ArrayList<>(Arrays.asList((Fact[])arr));
			// When a parent concept is configured, the search narrows to the children of the first
			// child fact of that concept. If there is no such fact, all child facts are searched.
			if (!StringUtils.isEmpty(itemType.getParentConcept()))
			{
				XbrlConcept parentConcept = findConcept(mapping, itemType.getParentConcept());
				if (parentConcept != null)
				{
					Fact parentFact = null;
					for(Fact ff : arr){
            			if(ff.getConcept() == parentConcept) {
            				parentFact = ff;
            				break;
            			}
            		}
					if (parentFact != null)
					{
						innerFacts = parentFact.getFacts();
					}
				}
			}
			String contextId = contextBuilder.build(concept, itemType);
			if (StringUtils.isEmpty(contextId))
				continue;
			List<Fact> result = filterFacts(innerFacts, fullName, contextBuilder.getContext(contextId), itemType);
			if (result != null && result.size() == 1)
			{
				flag = true;
				break;
			}
			else
			{
				flag = false;
			}
		}
		return flag;
	}


	private void prepareTupleRow(IWordControl control, MapSection area, DocumentMapping mapping, XdmElement element,
			VirtualTuple tuple) {
	}

	 /**
	  * Fills one section's child controls and returns a success count. The count starts at the
	  * number of children. It drops for each child without a control, each unmatched item when
	  * buildNew is false, and each Multiple or Measure item. Tuples, sheets and regions add their
	  * own counts. It returns -1 when the section has no child list.
	  */
	 private int fillSection(IWordControl control, MapSection section,
		        DocumentMapping mapping, XdmElement element)
		    {
		        if (!StringUtils.isEmpty(section.getApplicableCtrl()))
		        {
		            ContentControlBag contentControlBag = new ContentControlBag();
		            contentControlBag.setMapping(section);
		            contentControlBag.setContentControl(control);
		            contentControlBags.add(contentControlBag);
		        }

		        int successCount = 0;
		        if (section != null && section.getChildren() != null)
		        {
		            // A failure while preparing the section is logged and swallowed, so the child
		            // controls are still filled.
		            try
		            {
		                buildSection(control, section, mapping, element);
		            }
		            catch (Throwable e)
		            {
		                logger.error("prepare section import", e);
		            }
		            int special = section.getSpecial();
		            boolean isTableSeciton = wordDocument2.IsTableSection(control);
		            successCount = section.getChildren().size();
		            int childCount = section.getChildren().size();
		            for (int i = 0; i < childCount; i++)
		            {
		                IMapInfo child = section.getChildren().get(i);
		                String tag = child.getName();
		                IWordControl sdt = null;
		                List<IWordControl> sdts3 = null;
		                try
		                {
		                    Object found = null;
		                    // With a current element, controls are looked up only inside it.
		                    // Otherwise a document-wide match by tag is used, but only when
		                    // nothing matches under the section's own control.
		                    if (currentElement != null)
		                    {
		                        sdts3 = wordDocument2.getContentControlsFromName(tag, currentElement);
		                        if (sdts3 != null && sdts3.size() > 0)
		                        {
		                            found = sdts3.get(0);
		                        }
		                    }
		                    else
		                    {
		                        found = wordDocument2.getContentControl(tag, "");
		                        sdts3 = wordDocument2.getContentControlsFromName(tag,
		                                control != null ? control.getDom() : null);
		                        if (sdts3 != null && sdts3.size() > 0)
		                        {
		                            found = sdts3.get(0);
		                        }
		                    }
		                    sdt = found instanceof IWordControl ? (IWordControl)found : null;
		                    if (sdt != null)
		                    {
		                        sdt.setInstancePath(instance.getDocumentURI());
		                    }
		                }
		                catch (RuntimeException e)
		                {
		                    logger.error(tag, e);
		                }
		                if (sdt != null)
		                {
		                    switch (child.getMapType())
		                    {
		                        case Tuple:
		                            // Special sections clear every nested content control before
		                            // the tuple is built, so no template text survives next to
		                            // generated rows.
		                            if (special == 1)
		                            {
		                                for (XdmElement descendant : XdmHelper.descendants(sdt.getDom(), WordDocument.sdt))
		                                {
		                                    WdContentControl cc = descendant instanceof WdContentControl ? (WdContentControl) descendant : null;
		                                    if (cc != null)
		                                    {
		                                        cc.setText("");
		                                    }
		                                }
		                            }
		                            MapTuple tuple = child instanceof MapTuple ? (MapTuple) child : null;
		                            if (tuple != null)
		                            {
		                                // The tuple's placeholder unit is removed from the count
		                                // and replaced by the number of entries the tuple
		                                // produced.
		                                successCount--;
		                                try
		                                {
		                                    int count = buildTuple(sdt, tuple, mapping, instance);
		                                    // When nothing was built and missing values should be
		                                    // filled, the report builder supplies the tuple
		                                    // content instead.
		                                    if (fillMissing && count == 0)
		                                    {
		                                        count = reportBuilder.fillTuple(sdt, tuple);
		                                    }
		                                    successCount += count;
		                                }
		                                catch (DataModelException e)
		                                {
		                                    e.printStackTrace();
		                                }
		                            }
		                            break;
		                        case Item:
		                        case Member:
		                        case Measure:
		                            MapItemType itemType = child instanceof MapItemType ? (MapItemType) child : null;
		                            if (itemType != null)
		                            {
		                            	// Every control with this tag is resolved separately, but
		                            	// the fallback chart and SetValue3 actions below target
		                            	// only the first control found.
		                            	for(IWordControl obj : (List<IWordControl>)sdts3){
		                            		Fact fact = resolveFact((IWordControl)obj, itemType, mapping, element);
		                                    if (fillMissing && fact == null)
		                                    {
		                                        if (itemType.getChartInfos() != null && itemType.getChartInfos().length > 0)
		                                        {
		                                            reportBuilder.buildChart(sdt, itemType);
		                                        }
		                                        if (itemType.getKeyAction() == KeyActionType.SetValue3)
		                                        {
		                                            reportBuilder.fillControl(sdt, itemType, itemType, 0);
		                                            break;
		                                        }
		                                        for (DefaultKeyAction action : itemType.getOtherActions())
		                                        {
		                                            if (action.getKeyAction() == KeyActionType.SetValue3)
		                                            {
		                                                reportBuilder.fillControl(sdt, itemType, action, 0);
		                                                break;
		                                            }
		                                        }
		                                    }
		                                    // Unresolved items count as failures unless a new
		                                    // document is being built. Inside a table section
		                                    // their content is removed according to the item's
		                                    // cell conversion type.
		                                    if (fact == null && !buildNew)
		                                    {
		                                        // 删除无法匹配的
		                                        if (isTableSeciton)
		                                        {
		                                            wordDocument2.removeContentInTable(sdt, itemType.getCellConvertType());
		                                        }
		                                        successCount--;
		                                    }
		                                    if (itemType instanceof MapMultiple || itemType instanceof MapMeasure)
		                                    {
		                                        successCount--;
		                                    }
		                                    processChartInfos(sdt, itemType, mapping);
		                            	}
		                                
		                            }
		                            break;
		                        case ForEach:
		                            ForEach forEach = child instanceof ForEach ? (ForEach) child : null;
		                            if (forEach != null)
		                            {
		                                buildForEach(sdt, forEach, mapping, instance);
		                            }
		                            break;
		                        case Sheet:
		                            MapSection childSection = child instanceof MapSection ? (MapSection) child : null;
		                            int cnt = fillSection(sdt, childSection, mapping, instance);
		                            // Nested sheets and regions recurse. When isFullyFilled
		                            // reports the control's DOM, NoConvert removes the content and
		                            // ConvertDefinedText replaces it with the section's defined
		                            // text.
		                            if (childSection != null && !buildNew)
		                            {
		                                if (childSection.getConvertSummaryRule() == ConvertType.NoConvert)
		                                {
		                                    if (isFullyFilled(sdt.getDom()))
		                                    {
		                                        wordDocument2.removeContentInDocument(sdt);
		                                    }
		                                }
		                                else if (childSection.getConvertSummaryRule() == ConvertType.ConvertDefinedText)
		                                {
		                                    if (isFullyFilled(sdt.getDom()))
		                                    {
		                                        wordDocument2.replaceContentInDocument(sdt, childSection);
		                                    }
		                                }
		                            }
		                            successCount += cnt;
		                            break;
		                        case Region:
		                            MapRegion region = child instanceof MapRegion ? (MapRegion) child : null;
		                            int cnt2 = buildRegion(sdt, region, mapping, instance);
		                            if (region != null && !buildNew)
		                            {
		                                if (region.getConvertSummaryRule() == ConvertType.NoConvert)
		                                {
		                                    if (isFullyFilled(sdt.getDom()))
		                                    {
		                                        wordDocument2.removeContentInDocument(sdt);
		                                    }
		                                }
		                                else if (region.getConvertSummaryRule() == ConvertType.ConvertDefinedText)
		                                {
		                                    if (isFullyFilled(sdt.getDom()))
		                                    {
		                                        wordDocument2.replaceContentInDocument(sdt, region);
		                                    }
		                                }
		                            }
		                            successCount += cnt2;
		                            break;
		                        case ChildControl:
		                            fillChildControls(sdt, child, mapping, element);
		                            break;
		                        default:
		                            break;
		                    }
		                }
		                else
		                {
		                    successCount--;
		                }
		            }
		            // 行扩展
		            if (control != null)
		            {
		                // Down-extending virtual tuples add rows only after all child controls are
		                // filled. A failure is logged and does not stop the remaining tuples.
		                if (section.getTupleRef().size() > 0)
		                {
		                    for (VirtualTuple tuple : section.getTupleRef())
		                    {
		                        if (tuple.getOrientation() == ExtendDirection.Down)
		                        {
		                            try
		                            {
		                                buildVirtualTuple(control.getDom(), tuple, mapping, instance);
		                            }
		                            catch (Throwable e)
		                            {
		                                logger.error("build table virtual tuple row", e);
		                            }
		                        }
		                    }
		                }
		            }
		            // Note stripping applies to every control in the whole document named after
		            // this section, not just to the control passed in.
		            if (convertFirstControlValue && control != null) {
		            	List<IWordControl> sdts = documentFile.getDocument().getContentControlsFromName(section.getName());
		            
		                for(IWordControl sdt : sdts){
		                	stripNotes(sdt.getDom(), true);
		                }
		            }
		        }
		        else
		        {
		            successCount = -1;
		        }
		        
		        return successCount;
		    }
	
	/**
	 * Walks the element depth-first and skips sdtPr property subtrees. Each leading non-blank text
	 * run that starts with "注：" loses that marker, so "注：A" becomes "A". Its value is stored
	 * trimmed. The first other non-blank text, or any non-blank text when stripPrefix is false,
	 * returns false and stops the whole walk.
	 */
	private boolean stripNotes(XdmElement node, boolean stripPrefix) {
	    XdmNode child = node.firstChild();
	    while (child != null)
	    {
	        if (child.isElement())
	        {
	            String localName = child.getLocalName();
	            if ("sdtPr".equals(localName))
	            {
	            }
	            else
	            {
	                if ("t".equals(localName))
	                {
	                    String value = CLRString.trim(child.getInnerText());
	                    if (StringUtils.isNotBlank(value))
	                    {
	                        if (!stripPrefix || !value.startsWith("注："))
	                        {
	                            return false;
	                        }
	                        else
	                        {
	                        	// Replaces every occurrence of the marker in this run, not only
	                        	// the leading one.
	                        	child.setInnerText(StringUtils.replace(value, "注：", ""));
	                        }
	                    }
	                }
	                // Child element nodes are cast to XdmElement for recursion, so non-element
	                // children must never reach this call.
	                if (!stripNotes((XdmElement) child, stripPrefix))
	                {
	                    return false;
	                }
	            }
	        }
	        child = child.getNextSibling();
	    }
	    return true;
	}
	
	private void fillTable(MapSection area, WdTable table, DocumentMapping mapping, List<Fact> facts) {
	}
	
	/**
	 * Expands table rows for each row-group tuple concept of the area, using one TableProcessor
	 * per table.
	 */
	private void fillRowGroups(IWordControl control, MapSection area, DocumentMapping mapping, XdmElement element)
    {
        List<String> dynamicContents = getRowGroupNames(area);
        if (dynamicContents == null || dynamicContents.size() == 0)
        {
            return;
        }
        // copyRows is set only inside the loops and never reset, so a value set for an earlier
        // table or concept carries into later ones.
        int copyRows = 0;
        List<WdTable> tables = XdmHelper.GetTypedChildren(control.getDom(), "tbl");
        new HashMap<>();

        for (WdTable table : tables)
        {
        	TableProcessor processor = new TableProcessor();
            for (String dynamicContent : dynamicContents)
            {
                String startFlag = "0";
                int startRows = 0;
                // The table's logical layout is rebuilt for every concept, because earlier
                // expansion may have added rows.
                table.getLogicTable().initAxisLogicTable(mapping);
                XbrlConcept concept = findConcept(mapping, dynamicContent);
                if (concept != null && concept.isTuple())
                {
                	boolean noHaveSec = false;
                    QName name = concept.getQName();
                    List<Fact> facts = null;
                    if (element == null || element instanceof XbrlInstance)
                    {
                        facts = factsByName.get(name);
                    }
                    else if (element instanceof Fact)
                    {
                        facts = ((Fact)element).getFacts(name);
                    }
                    if (facts != null && facts.size() > 0)
                    {
                        List<Fact> rowGroupFacts = new ArrayList<>(facts);
                        if (rowGroupFacts.size() > 0)
                        {
                        	outer:for (Fact rowGroupFact : rowGroupFacts)
                        	{
                        		List<Fact> chileFacts = rowGroupFact.getFacts();
                        		if (chileFacts != null && chileFacts.size() > 0) {
                        			for (Fact chileFact : chileFacts)
	                        		{
                        				if(StringUtils.isEmpty(chileFact.getAttributeValue("secId", "http://www.gbicc.net"))) {
                        					noHaveSec = true;
                        					break outer;
                        				}
	                        		}
                        		}
                        	}
                            int secId = -1;
                            int index = -1;
                            MapItemType rowType = null;
                            // Records the index of the last row holding a start-row control for
                            // this concept. Each row adds at most one start row, because of the
                            // break. copyRows becomes 1 for a control grouped directly by the
                            // concept, and 2 for a child of the concept's tuple without its own
                            // row group.
                            for (WdRow wdRow : table.getRows()) 
                            {
                                    index++;
                                    for (WdCell wdCell : wdRow.getCells())
                                    {
                                        IWordControl sdt = wdCell.getTargetControl();
                                        if (sdt != null)
                                        {
                                            MapItemType item = mapping.getItem(sdt.getTag());
                                            if (item == null)
                                            {
                                                continue;
                                            }
                                            MapTuple parentTuple = item.getParent() instanceof MapTuple ? (MapTuple)item.getParent() : null;
                                            if (StringUtils.equals(item.getRowGroupTuple(), dynamicContent))
                                            {
                                                copyRows = 1;
                                                if (item.getGroupRowType() == GroupRowType.StartRowFix)
                                                {
                                                    secId = index;
                                                    rowType = item;
                                                    startRows++;
                                                    break;
                                                }
                                            }
                                            else if (parentTuple != null && StringUtils.equals(parentTuple.getConcept(), dynamicContent) && StringUtils.isEmpty(item.getRowGroupTuple()))
                                            {
                                                copyRows = 2;
                                                if (item.getGroupRowType() == GroupRowType.StartRowFix || item.getGroupRowType() == GroupRowType.StartRowMore)
                                                {
                                                    secId = index;
                                                    rowType = item;
                                                    startRows++;
                                                    if ("0".equals(startFlag))
                                                    {
                                                        startFlag = "1";
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                            }
                            GroupContext context = new GroupContext(true);
                            if ("1".equals(startFlag) || copyRows == 1)
                            {
                                // Without a start row there is nothing to copy, and this concept
                                // is skipped without remapping.
                                if (secId == -1)
                                {
                                    continue;
                                }
                                {

                                    // count covers the rows up to and including the last start
                                    // row. For example, a start row at index 2 gives 3.
                                    context.count = secId + 1;
                                    context.mapping = mapping;
                                    context.groupRow = rowType;
                                    context.facts = rowGroupFacts;

                                    // Adds one group for each fact beyond the start rows already
                                    // in the template. With 5 facts and 1 start row, the loop runs
                                    // 4 times. Layout is reset after each addition so the next
                                    // copy sees the new rows.
                                    for (int i = 1; i < rowGroupFacts.size() - startRows + 1; i++) //开始sec的组不用添加
                                    {
                                        processor.addGroupRowsTuple(context, table);
                                        table.reset(); //重算布局
                                    }
                                }

                                // The new rows must be remapped before the group tuple info is
                                // set, so their controls resolve to mapping items.
                                wordDocument2.remapTable(table, documentMapping2);
                                processor.setRowGroupTupleInfo(context, table);
                                {

                                    // 行群组扩展
                                    fillMoveTargetTuples(context, table);

                                }
                            }

                            // A tuple child without a start row falls back to plain row filling.
                            if (copyRows == 2 && "0".equals(startFlag))
                            {
                                fillSectionRows(mapping, table, area, element);
                            }
                        }
                    }
                }
            }
        }
    }

	private List<String> getRowGroupNames(IMapInfo info) {
		return collectRowGroupTuples(info, (List<String>)null);
	}


}
