/*
 * Works out which mapped section, and which slide range, should supply a template section's
 * content. The constructor walks the whole DocumentMapping tree once and groups section names
 * under their primary section in sectionGroups. resolveSection reads those groups and picks the
 * logical section whose concepts or placeholders show up as content controls in the active range.
 * When the range has no such controls, findPrimarySectionRange falls back to a single tagged sdt
 * block, or to a base64 slide document stored under a section/sys element of the customize XML.
 * The parsed document is handed back through outDocument, and findSectionRange does the same
 * lookup keyed by the section's own name.
 */
package org.dalvibex.slide.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Pair;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.SdRange;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.SectionStatus;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.lang.GenericMutable;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.Base64;

public class SectionCustomInfo {
	private DocumentMapping documentMapping;
	/**
	 * Maps a primary section name to the names of the sections that declare it, in depth-first
	 * order of the mapping tree. A name that occurs twice is listed twice. Sections with a null or
	 * empty primary section are never keys or members.
	 */
	private Map<String, List<String>> sectionGroups = new HashMap<String, List<String>>();
	
	/**
	 * The groups are built only here, so sections added to the mapping after construction are not
	 * grouped.
	 */
	SectionCustomInfo(DocumentMapping mapping)
	{
		this.documentMapping =mapping;
		indexSections(mapping);
	}
	
	/**
	 * Pre-order recursion over the mapping tree. For example, sections A and B that both report
	 * primary section P give {P: [A, B]}. A section named P is listed under P only if its own
	 * primary section is P. Children of an ungrouped section are still visited.
	 */
	private void indexSections(IMapInfo info) {
		MapSection section = (info instanceof MapSection) ? (MapSection) info : null;
		if (section != null) {
			String primarySection = section.getPrimarySection();
			if (!StringUtils.isEmpty(primarySection)) {
				List<String> list = sectionGroups.get(primarySection);
				if (list != null) {
					list.add(section.name);
				} else {
					list = new ArrayList<String>();
					list.add(section.name);
					sectionGroups.put(primarySection, list);
				}
			}
		}
		// A node with null children ends the recursion at that branch.
		if (info.getChildren() != null) {
			for (IMapInfo info2 : info.getChildren()) {
				indexSections(info2);
			}
		}
	}
	
	void init()
	{
	}
	   
    /**
     * Matches the name attribute of section elements in the customize document against a section
     * name.
     */
    private static final IQName nameAttribute =IQName.get("name");
    private String customTag;
    
    /**
     * Only SystemContent sections inspect the sdt children of the active element first. Exactly
     * one child that is tagged with the section name and has nested sdt children becomes the
     * range. More than one child returns the active range as it is. Zero children, or one that
     * does not match, fall through to the customize document. The method returns null only when
     * there is no customize document, and returns activeRange when nothing matches or an exception
     * is caught.
     */
    SdRange findSectionRange(SdRange activeRange, MapSection section, SlideDocument document,GenericMutable<SlideDocument> outDocument)
   {
	   //首先检测当前文档，不是所有指定Section都包含在文档中。
	   if (section.getSectionStatus() == SectionStatus.SystemContent)
	   {
		   List<XdmElement> blocks2 = XdmHelper.GetTypedChildren(activeRange.getActiveElement(), "sdt");
		   int blockCount2 = blocks2.size();
		   if (blockCount2 ==0)
		   {
		   }
		   else if (blockCount2 == 1)
		   {
			   XdmElement block = blocks2.get(0);
			   // A lone block counts only if it contains nested sdt elements; a tagged block with
			   // no inner controls is rejected.
			   XdmElement body2 = XdmHelper.GetTypedChildren(block, "sdt").size()==0?null:block;
			   if (section.name.equals(XdmHelper.GetContentControlTag(block)) && body2 != null)
			   {
				   return new SdRange(block);
			   }
		   }
		   else if (blockCount2 > 1)
		   {
			   // With several sdt blocks the active range is taken to already hold the section, so
			   // the customize document is not consulted.
			   return activeRange;
		   }
	   }
	   
	   //取得文档中的内容。
	   XdmDocument body = document.getCustomizeDocument();
	   if (body == null)
	   {
		   return null;
	   }
	   
	   try
	   {
		   XdmElement infoElement = body.getDocumentElement();

		   //查找指定的节点。
		   if(infoElement != null)
		   {
			   // Only direct children of the root are scanned; text and other non-element nodes
			   // are skipped.
			   for (XdmNode node = infoElement.getFirstChild(); node != null; node = node.nextSibling()) {
				   if (!node.isElement()) {
					   continue;
				   }
				   XdmElement section2 = (XdmElement) node;
	
				   if ("section".equals(section2.getNodeName().getLocalPart()) && 
						   section.name.equals(section2.getAttributeValue(nameAttribute)))
				   {
					   // Only the first sys child of a matching section element is decoded. The
					   // break leaves this inner loop even when the decoded document has no body,
					   // and the outer scan then continues with later section elements.
					   for (XdmElement node3 : section2.elements()) {
						   XdmElement resource =  node3;
						   if ("sys".equals(resource.getLocalName()))
						   {
							   String content = resource.getInnerText();
							   getCustomTag();
							   byte[]  docBytes = Base64.decode(content);
							   InputSource source = new InputSource();
							   source.setByteStream(new FastByteArrayInputStream(docBytes));
							   // outDocument.value is replaced before open runs, so after a failed
							   // open it holds the new document while activeRange is returned from
							   // the catch.
							   outDocument.value = new SlideDocument();
							   WdOpenOption option = WdOpenOption.MainDocument;
							   outDocument.value.open(source, option);
	
							   XdmElement  con = outDocument.value.getDocumentElement().element(SlideDocument.body);
							   if (con != null)
							   {
								   return new SdRange(con);
							   }
							   break;
						   }
					   }
				   }
	
			   }
		   }
	   }
	   catch (Exception e)
	   {
		   e.printStackTrace();
		   return activeRange;
	   }
	   return activeRange;
   }

    /**
     * Same lookup as findSectionRange, with two differences. The sdt check runs for any section
     * status, and a single block is accepted when its tag is any section in the same primary
     * group. For example, section B with primary P in group [A, B] accepts a lone block tagged A
     * that has nested sdt children.
     */
    SdRange findPrimarySectionRange(SdRange activeRange, MapSection section, SlideDocument document,GenericMutable<SlideDocument> outDocument)
   {
	   //首先检测当前文档，不是所有指定Section都包含在文档中。
	   List<XdmElement> blocks2 = XdmHelper.GetTypedChildren(activeRange.getActiveElement(), "sdt");
	   int blockCount2 = blocks2.size();
	   if (blockCount2 == 0)
	   {
	   }
	   else if (blockCount2 == 1)
	   {
		   XdmElement block = blocks2.get(0);
		   String tag = XdmHelper.GetContentControlTag(block);
		   // An empty primary section is never a key, so sections2 is null and a single block
		   // cannot match.
		   List<String> sections2 = sectionGroups.get(section.getPrimarySection());
		   XdmElement body2 = (sections2 != null && sections2.contains(tag)&& XdmHelper.GetTypedChildren(block, "sdt").size()!=0) ? block : null;
		   if (body2 != null)
		   {
			   return new SdRange(block);
		   }
	   }
	   else if (blockCount2 > 1)
	   {
		   return activeRange;
	   }

	   //取得文档中的内容。
	   XdmDocument body = document.getCustomizeDocument();
	   if (body == null)
	   {
		   return null;
	   }
	   // The customize document is searched by primary section name, falling back to the section's
	   // own name when it has no primary.
	   String sectionName = StringUtils.isEmpty(section.getPrimarySection()) ? section.name : section.getPrimarySection();

		   try
		   {
			   XdmElement infoElement = body.getDocumentElement();
			   
			  if(infoElement != null)
			  {
				//查找指定的节点。
				   for (XdmNode node = infoElement.getFirstChild(); node != null; node = node.nextSibling()) {
					   if (!node.isElement()) {
						   continue;
					   }
					   XdmElement section2 = (XdmElement) node;
		
					   if ("section".equals(section2.getNodeName().getLocalPart()) && 
							   sectionName.equals(section2.getAttributeValue(nameAttribute)))
					   {
						   for (XdmElement node3 : section2.elements()) {
							   XdmElement resource =  node3;
							   if ("sys".equals(resource.getLocalName()))
							   {
								   String content = resource.getInnerText();
								   getCustomTag();
								   
								   byte[]  docBytes = Base64.decode(content);
								   InputSource source = new InputSource();
								   source.setByteStream(new FastByteArrayInputStream(docBytes));
								   outDocument.value = new SlideDocument();
								   WdOpenOption option = WdOpenOption.MainDocument;
								   outDocument.value.open(source, option);
		
								   XdmElement  con = outDocument.value.getDocumentElement().element(SlideDocument.body);
								   if (con != null)
								   {
									   return new SdRange(con);
								   }
								   break;
							   }
						   }
		
					   }
		
				   }
			   
			  }
		   }
		   catch (Exception e)
		   {
			   e.printStackTrace();
			   return activeRange;
		   }
	   
		   return activeRange;
   }
   private String getCustomTag()
   {
       return  this.customTag;
   }

    /**
     * Returns the range and section to use, looking up the group by primary name or, when there is
     * none, by the section's own name. With no group, the input pair is returned unchanged. The
     * first logical section with a child control already in the active range wins. Otherwise, if
     * the active element holds no mapped item or placeholder, primary-range matching is tried and
     * then the first childless logical section.
     */
    Pair<SdRange,MapSection> resolveSection(SdRange activeRange,MapSection section,SlideDocument document,GenericMutable<SlideDocument> outDocument)
   {
	 //首先检测当前文档，不是所有指定Section都包含在文档中。
	   List<String> sections = sectionGroups.get(StringUtils.isEmpty(section.getPrimarySection())? section.name : section.getPrimarySection());
	   if (sections != null)
	   {
		   // Keeps the last non-None status seen in the group; it only decides whether the
		   // primary-range fallback runs.
		   SectionStatus status=SectionStatus.None;
		   List<MapSection> logicSections = new ArrayList<MapSection>();
		   
		   //检测逻辑节点
		   for (String sectionName : sections)
		   {
			   MapSection logicSection = null;
			   
			   // Group names without a MapSection mapping are skipped and do not join
			   // logicSections.
			   IMapInfo info = documentMapping.getMapping(sectionName);
			   logicSection = (info instanceof MapSection) ? (MapSection) info
					   : null;
			   
			   if (logicSection != null)
			   {
			   if (logicSection.getSectionStatus() != SectionStatus.None)
			   {
				   status = logicSection.getSectionStatus();
			   }
			   logicSections.add(logicSection);
			   
			   if (logicSection != null && logicSection.getChildren()!=null)
			   {
				   for (IMapInfo child : logicSection.getChildren())
				   {
					   if (hasContentControl(activeRange, child))
					   {
						   return new Pair<SdRange, MapSection>(activeRange, logicSection);
					   }
				   }
			   }
			   }
		   }
		   
		   //if 是的元素是不包含CC的公共上下文。
		   if (activeRange.getActiveElement()!= null&& 
			   !XdmHelper.containItemOrPlaceholder(activeRange.getActiveElement(),documentMapping))
		   {
			   // A non-primary section with no children is used as it stands on the active range,
			   // without looking at the group.
			   if (!StringUtils.equals(section.getName(),section.getPrimarySection()) 
					   && (section.getChildren()==null || section.getChildren().size() == 0))
			   {
				   return new Pair<SdRange,MapSection>(activeRange, section);
			   }

			   //首先启发主节点。
			   if (status != SectionStatus.None)
			   {
				   // primaryRange may point into a document decoded into outDocument. It is null
				   // only when there is no customize document, and then this step is skipped.
				   SdRange primaryRange = findPrimarySectionRange(activeRange, section, document, outDocument);
				   if (primaryRange != null)
				   {
					   for (MapSection child : logicSections)
					   {
						   if (child != null && child != null&& child.getChildren()!=null)
						   {
							   for (IMapInfo cinfo : child.getChildren())
							   {
								   if (hasContentControl(primaryRange, cinfo))
								   {
									   return new Pair<SdRange, MapSection>(primaryRange, child);
								   }
							   }
						   }
					   }
				   }
			   }
		   }
		   
		   //选择没有CC的节点。
		   if (activeRange.getActiveElement()!= null&& !XdmHelper.containItemOrPlaceholder(activeRange.getActiveElement(),documentMapping))
		   {
			   // The first childless section in group order is chosen.
			   for (MapSection logicSection : logicSections)
			   {
				   if (logicSection.getChildren() == null||logicSection.getChildren().size() == 0)
				   {
					   return new Pair<SdRange, MapSection>(activeRange, logicSection);
				   }
			   }
		   }
	   }

	   return new Pair<SdRange,MapSection>(activeRange, section);
   }

   /**
    * Depth-first search that stops at the first hit. A concept or placeholder matches when the
    * range has at least one content control with its name. Other node kinds are not tested
    * themselves, but their children are.
    */
   private boolean hasContentControl(SdRange activeRange, IMapInfo info)
   {
	   if (info instanceof MapConcept || info instanceof MapPlaceholder)
	   {
		   List<SdContentControl> controls = activeRange.GetContentControls(info.getName());
		   if ((controls != null) && (controls.size() > 0))
		   {
			   return true;
		   }
	   }
	   if (info.getChildren() != null)
	   {
		   for (IMapInfo info2 : info.getChildren())
		   {
			   if (hasContentControl(activeRange,info2))
			   {
				   return true;
			   }
		   }
	   }
	   return false;
   }
}
