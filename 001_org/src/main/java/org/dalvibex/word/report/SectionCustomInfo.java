/*
 * Locates a mapped section's copy that the Word document keeps in its custom XML, stored as a
 * Base64-encoded Word package in a section element's sys child. It opens that copy as a separate
 * WordDocument, retags it when required and writes the result back into the custom XML. The
 * constructor indexes the mapping tree once into primarySections. getActiveOption uses that index
 * to pick the implementing section and range, calling resolveSectionRange, while getSystemContent
 * does a similar lookup by the section's own name. Opened documents are handed back through the
 * GenericMutable argument and registered on the source document.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Pair;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.core.AxisSmartTagging;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.SectionStatus;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.io.FastByteArrayOutputStream;
import system.lang.GenericMutable;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.Base64;

/**
 * customXml section retagging info
 */
public class SectionCustomInfo {
	private final static Logger logger = Logger
			.getLogger(SectionCustomInfo.class);
	private DocumentMapping mapping;
	private ServerContext serverContext;
	/**
	 * Maps a primary section id to the names of all sections that declare it as their primary, in
	 * depth-first mapping order, with duplicates kept. It is filled once by the constructor and
	 * only read afterwards.
	 */
	private Map<String, List<String>> primarySections = new HashMap<String, List<String>>();
	private XbrlInstanceBuilder builder;

	public SectionCustomInfo(DocumentMapping mapping,
			ServerContext serverContext, XbrlInstanceBuilder builder) {
		this.mapping = mapping;
		this.serverContext = serverContext;
		this.builder = builder;
		// Runs here so that primarySections is complete before any lookup method is called.
		indexSection(mapping);
	}

	/**
	 * Walks the mapping tree depth-first from info. For example, sections A and B that both name P
	 * as primary give the entry P -> [A, B]. Sections with an empty primary id are not indexed,
	 * but their children still are.
	 */
	private void indexSection(IMapInfo info) {
		MapSection section = info instanceof MapSection ? (MapSection) info
				: null;
		if (section != null) {
			String id = section.getPrimarySection();
			if (!StringUtils.isEmpty(id)) {
				List<String> list = primarySections.get(id);
				if (list != null) {
					list.add(section.name);
				} else {
					List<String> new_list = new ArrayList<String>();
					new_list.add(section.name);
					primarySections.put(id, new_list);
				}
			}
		}
		List<IMapInfo> children = info.getChildren();
		if (children != null) {
			for (IMapInfo child : children) {
				indexSection(child);
			}
		}
	}

	void reset() {

	}

	/**
	 * Qualified attribute names used when matching section elements by name and id.
	 */
	private static final IQName nameAttribute = IQName.get("name");
	private static final IQName idAttribute = IQName.get("id");

	/**
	 * 检查是否存在实现了节标签的系统自定义内容。
	 */
	public WdRange getSystemContent(WdRange range, MapSection section,
			WordDocument source, GenericMutable<WordDocument> doc) {
		// If any child mapping of the section already has content controls in range, the section
		// is realised in the main text, so the custom XML is not consulted and range is returned
		// as is.
		if (section != null && section.getChildren() != null
				&& section.getChildren().size() > 0) {
			boolean has_children_content = false;
			for (IMapInfo child : section.getChildren()) {
				if (hasMappedContent(range, child)) {
					has_children_content = true;
					break;
				}
			}
			if (has_children_content)
				return range;
		}

		XdmNode node = source.getCustomizeDocument();
		if (node == null)
			return range;
		try {
			XdmElement top = ((XdmDocument) node).getDocumentElement();
			if (top == null)
				return range;
			XdmElement rootNode = top;
			String version = null;
			String contentID = null;
			// An active content control supplies two keys for matching a section element's id: its
			// version id and its numeric id.
			WdContentControl cc = range.getActiveControl();
			if (cc != null) {
				// A negative id is rewritten as its unsigned 32-bit value. For example, -1 becomes
				// 2147483647 | 2147483648 = 4294967295, and that number is what gets compared with
				// the element id.
				Integer i = Integer.parseInt(cc.getId());
				if (i.intValue() < 0)
					contentID = String.valueOf(i.intValue() & 0x7FFFFFFF
							| 0x80000000L);
				else
					contentID = String.valueOf(i.intValue());
				version = cc.getVersionId();
			}
			XdmElement found = null;

			List<XdmElement> eles = new ArrayList<XdmElement>();
			// Collects the direct children of the custom root that are section elements whose name
			// attribute equals this section's name.
			for (XdmNode child = rootNode.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child.isElement()) {
					XdmElement ele = (XdmElement) child;
					if ("section".equals(ele.getLocalName())
							&& StringUtils.equals(
									ele.getAttributeValue("name"),
									section.getName()))
						eles.add(ele);
				}
			}
			// Takes the first element, in document order, that has no id or whose id equals the
			// control's version id or its unsigned numeric id.
			for (XdmElement ele : eles) {
				String id = ele.getAttributeValue("id");
				if (StringUtils.isEmpty(id)) {
					found = ele;
					break;
				}
				if (!StringUtils.isEmpty(version)) {
					if (StringUtils.equals(version, id)) {
						found = ele;
						break;
					}
				}
				if (!StringUtils.isEmpty(contentID)) {
					if (StringUtils.equals(contentID, id)) {
						found = ele;
						break;
					}
				}
			}
			// Fallback when no id matched: if there is exactly one element and exactly one
			// same-named control, they are paired directly.
			if (found == null) {
				List<IWordControl> controls = source
						.getContentControlsFromName(section.getName());
				if (eles.size() == 1 && controls.size() == 1) {
					found = eles.get(0);
				}
				// Otherwise elements are paired by position. The active control's index among
				// same-named controls whose range holds none of the section's child content
				// selects the id-less element at that index. If the control is not in that list,
				// or the index is past the elements, nothing is found.
				if (found == null) {
					List<XdmElement> eles2 = new ArrayList<XdmElement>();
					for (XdmElement ele : eles) {
						String id = (String) ele.getAttributeValue(idAttribute);
						if (StringUtils.isEmpty(id)) {
							eles2.add(ele);
						}
					}
					List<IWordControl> controls2 = new ArrayList<IWordControl>();
					for (IWordControl control : controls) {
						boolean safeResult = hasAllChildContent(
								control.getRange(), section);
						if (safeResult) {
							controls2.add(control);
						}
					}
					int index = controls2.indexOf(range.getActiveControl());
					if (index != -1 && index < eles2.size()) {
						found = eles2.get(index);
					}
				}
			}

			if (found != null) {
				// Only the first sys child is used; its text is the Base64-encoded Word package
				// for the section.
				for (XdmElement subEle : found.elements()) {
					if ("sys".equals(subEle.getLocalName())) {
						String content = (String) subEle.getInnerText();
						getPendingContent();
						byte[] data = Base64.decode(content);
						InputSource is = new InputSource();
						is.setByteStream(new FastByteArrayInputStream(data));
						doc.value = new WordDocument();
						doc.value.open(is, WdOpenOption.MainDocument);
						// Remembering the sys element lets saveSectionContainer write a retagged
						// package back into it.
						doc.value.setSectionCustumContainer(subEle);
						XdmElement body = doc.value.getDocumentElement()
								.element(WordDocument.body);
						// A package without a body element yields the original range, even though
						// doc.value already holds the opened document.
						if (body == null) {
							return range;
						}
						source.addSectionCustomDocument(doc.value);
						// 给section内容关联映射信息
						doc.value.setMapping(source.getMapping());
						// Retagging is skipped when the opened package is the document that range
						// already belongs to. A true result from retagDocument triggers saving the
						// package back.
						if (doc.value != range.getOwnerDocument()) {
							if (retagDocument(doc.value, section)) {
								// 已经进行了重新赋标签，需要更新到custom中。
								saveSectionContainer(doc.value);
							}
						}
						doc.value.getContentControl("dummy", "");
						// Revisions are accepted before the body range is returned, so callers see
						// the section text with tracked changes applied.
						doc.value.acceptRevisions();
						return new WdRange(body);

					}
				}
			}
		} catch (Exception ex) {
			// Any failure is logged and the caller gets the original range back.
			logger.error("getSystemContent", ex);
		}
		return range;
	}

	/**
	 * Returns true only when the section has children and none of them has content controls in
	 * range; a section without children gives false. It decides which same-named controls take
	 * part in positional matching.
	 */
	private boolean hasAllChildContent(WdRange range, MapSection section) {
		if (section != null && section.getChildren() != null
				&& section.getChildren().size() > 0) {
			boolean has_children_content = false;
			for (IMapInfo child : section.getChildren()) {
				if (hasMappedContent(range, child)) {
					has_children_content = true;
					break;
				}
			}
			return !has_children_content;
		}
		return false;
	}

	private String pendingContent;

	/**
	 * Works like getSystemContent, but it also matches section elements named after the primary
	 * section and first tries a nested content control. It returns null, not range, when the
	 * document has no custom XML, and getActiveOption checks for that.
	 */
	WdRange resolveSectionRange(WdRange range, MapSection section,
			WordDocument source, GenericMutable<WordDocument> doc) {
		if (section != null && section.getChildren() != null
				&& section.getChildren().size() > 0) {
			boolean has_children_content = false;
			for (IMapInfo child : section.getChildren()) {
				if (hasMappedContent(range, child)) {
					has_children_content = true;
					break;
				}
			}
			if (has_children_content)
				return range;
		}

		// Looks at the content controls directly under the active element. With none, the custom
		// XML lookup follows; with several, range is returned unchanged.
		XdmElement active = range.getActiveElement();
		List<XdmElement> sdts = XdmHelper.GetTypedChildren(active, "sdt");
		switch (sdts.size()) {
		case 0:
			break;
		case 1:
			XdmElement sdt = sdts.get(0);
			String activeName = XdmHelper.GetContentControlTag(sdt);

			List<String> primarySectionList = primarySections.get(section
					.getPrimarySection());
			// A single control whose tag names an implementation of the same primary section, and
			// which holds nested controls itself, is taken as the section's range without opening
			// the custom XML.
			if (primarySectionList != null
					&& primarySectionList.contains(activeName)) {
				List<XdmElement> subSdts = XdmHelper
						.GetTypedChildren(sdt, "sdt");
				if (subSdts.size() != 0) {

					return new WdRange(sdt);
				}
			}
			break;
		default:
			return range;
		}

		XdmNode node = source.getCustomizeDocument();
		if (node == null)
			return null;
		try {
			// Elements may be named after the section itself or its primary section; an empty
			// primary id makes both names the section's own name.
			String primaryName = !StringUtils.isEmpty(section
					.getPrimarySection()) ? section.getPrimarySection()
					: section.name;
			String customName = section.name;
			XdmElement top = ((XdmDocument) node).getDocumentElement();
			XdmElement found = null;
			if (top != null) {
				String version = null;
				String contentID = null;
				WdContentControl cc = range.getActiveControl();
				if (cc != null) {
					Integer i = Integer.parseInt(cc.getId());
					if (i.intValue() < 0)
						contentID = String.valueOf(i.intValue() & 0x7FFFFFFF
								| 0x80000000L);
					else
						contentID = String.valueOf(i.intValue());
					version = cc.getVersionId();
				}

				List<XdmElement> eles = new ArrayList<XdmElement>();
				for (XdmNode child = top.getFirstChild(); child != null; child = child
						.getNextSibling()) {
					if (child.isElement()) {
						XdmElement ele = (XdmElement) child;
						String name = ele.getAttributeValue("name");
						if ("section".equals(ele.getLocalName())
								&& (StringUtils.equals(name, customName) || StringUtils
										.equals(name, primaryName)))
							eles.add(ele);
					}
				}
				// Uses the same first-match rule as getSystemContent: no id, the version id, or
				// the unsigned control id.
				for (XdmElement ele : eles) {
					String id = ele.getAttributeValue("id");
					if (StringUtils.isEmpty(id)) {
						found = ele;
						break;
					}
					if (!StringUtils.isEmpty(version)) {
						if (StringUtils.equals(version, id)) {
							found = ele;
							break;
						}
					}
					if (!StringUtils.isEmpty(contentID)) {
						if (StringUtils.equals(contentID, id)) {
							found = ele;
							break;
						}
					}

				}

				// Uses the same fallbacks as getSystemContent: a single element and control pair,
				// else the position among id-less elements.
				if (found == null) {
					List<IWordControl> controls = source
							.getContentControlsFromName(section.getName());
					if ((eles.size() == 1) && (controls.size() == 1)) {
						found = eles.get(0);
					}
					if (found == null) {
						List<XdmElement> eles2 = new ArrayList<XdmElement>();
						for (XdmElement ele : eles) {
							String id = (String) ele
									.getAttributeValue(idAttribute);
							if (StringUtils.isEmpty(id)) {
								eles2.add(ele);
							}
						}
						List<IWordControl> controls2 = new ArrayList<IWordControl>();
						for (IWordControl control : controls) {
							boolean safeResult = hasAllChildContent(
									control.getRange(), section);
							if (safeResult) {
								controls2.add(control);
							}
						}
						int index = controls2
								.indexOf(range.getActiveControl());
						if (index != -1 && index < eles2.size()) {
							found = eles2.get(index);
						}
					}
				}
				// Moves from the matched section element to its first sys child; a section without
				// one stays selected as found.
				if ((found != null) && section != null && found != null) {
					if (found.getLocalName().equals("section")) {
						for (XdmElement subEle : found.elements()) {
							if ("sys".equals(subEle
									.getLocalName())) {
								found = subEle;
								break;
							}
						}
					}
				}

				// Last resorts when nothing matched: the first section named after the section
				// itself that has a sys child, then one named after the primary section. Each loop
				// stops as soon as found is set.
				if (found == null) {
					for (XdmNode node4ever = top.getFirstChild(); node4ever != null && found == null; node4ever = node4ever
							.nextSibling()) {
						if (node4ever.isElement()) {
							XdmElement ele = (XdmElement) node4ever;
							if (("section".equals(ele.getNodeName()
									.getLocalPart()))
									&& customName.equals(ele
											.getAttributeValue(nameAttribute))) {
								for (XdmElement subEle : ele.elements()) {
									if ("sys".equals(subEle
											.getLocalName())) {
										found = subEle;
										break;
									}
								}
							}
						}
					}
				}

				if (found == null) {
					for (XdmNode node4ever = top.getFirstChild(); node4ever != null && found == null; node4ever = node4ever
							.nextSibling()) {
						if (node4ever.isElement()) {
							XdmElement ele = (XdmElement) node4ever;
							if (("section".equals(ele.getNodeName()
									.getLocalPart()))
									&& primaryName.equals(ele
											.getAttributeValue(nameAttribute))) {
								for (XdmElement subEle : ele.elements()) {
									if ("sys".equals(subEle
											.getLocalName())) {
										found = subEle;
										break;
									}
								}
							}
						}
					}
				}
			}
			if (found == null)
				return range;
			String content = (String) found.getInnerText();

			getPendingContent();
			// The encoded text is trimmed before decoding, which drops whitespace around it inside
			// the element.
			byte[] data = Base64.decode(content.trim());

			InputSource is = new InputSource();
			is.setByteStream(new FastByteArrayInputStream(data));
			doc.value = new WordDocument();
			doc.value.open(is, WdOpenOption.MainDocument);
			doc.value.setSectionCustumContainer(found);
			XdmElement body = doc.value.getDocumentElement().element(
					WordDocument.body);
			if (body == null)
				return range;
			// 用于章节数据存储
			source.addSectionCustomDocument(doc.value);
			// 给section内容关联映射信息
			doc.value.setMapping(source.getMapping());
			if (doc.value != range.getOwnerDocument()) {
				if (retagDocument(doc.value, section)) {
					// 已经进行了重新赋标签，需要更新到custom中。
					saveSectionContainer(doc.value);
				}
			}

			doc.value.getContentControl("dummy", "");
			doc.value.acceptRevisions();

			return new WdRange(body);

		} catch (Exception ex) {
			// Failures are printed and the original range is returned, not null.
			ex.printStackTrace();
		}

		return range;
	}

	private String getPendingContent() {
		return pendingContent;
	}

	/**
	 * Chooses the section and range to report for a mapped section, looking up implementations
	 * under the section's primary id, or its own name when that is empty. For example, with P ->
	 * [A, B] and controls for A's children in range, the result is (range, A) at once.
	 */
	public Pair<WdRange, MapSection> getActiveOption(WdRange range,
			MapSection section, WordDocument source,
			GenericMutable<WordDocument> doc) {
		List<String> primarySectionList = primarySections.get(StringUtils
				.isEmpty(section.getPrimarySection()) ? section.name : section
				.getPrimarySection());
		if (primarySectionList != null) {
			// Keeps the status of the last implementation whose status is not None; only a
			// non-None value lets the custom XML be consulted below.
			SectionStatus parentStatus = SectionStatus.None;
			// 叶子节点可能没有实现点，所以需要放到实现点的集合中。
			List<MapSection> list = new ArrayList<MapSection>();
			for (String primaryName : primarySectionList) {
				IMapInfo mapInfo = mapping.getMapping(primaryName);
				MapSection subSection = mapInfo instanceof MapSection ? (MapSection) mapInfo
						: null;
				// Names that do not resolve to a MapSection in the mapping are skipped.
				if (subSection == null)
					continue;
				if (subSection.getSectionStatus() != SectionStatus.None) {
					parentStatus = subSection.getSectionStatus();
				}

				list.add(subSection);

				if (subSection != null && subSection.getChildren() != null) {
					boolean has_children_content = false;
					for (IMapInfo child : subSection.getChildren()) {
						if (hasMappedContent(range, child)) {
							has_children_content = true;
							break;
						}
					}
					if (has_children_content) {
						return new Pair<WdRange, MapSection>(range, subSection);
					}
				}
			}

			// 检查处理主机点，有且范围内只有唯一sdt的情况
			if (range.getActiveElement() != null
					&& !XdmHelper.containItemOrPlaceholder(
							range.getActiveElement(), mapping)) {
				// This point is reached only when no implementation has mapped content in range
				// and the active element holds no item or placeholder. A childless section that is
				// not its own primary is returned unchanged.
				if (!StringUtils.equals(section.getName(), section
						.getPrimarySection())
						&& (section.getChildren() == null || section
								.getChildren().size() == 0)) {
					return new Pair<WdRange, MapSection>(range, section);
				}
				// With a non-None status, the section range is resolved, possibly into an opened
				// custom XML package. The first implementation whose children have controls there
				// is chosen, and that package is retagged for it when it is a different document
				// and a different section.
				if (parentStatus != SectionStatus.None) {
					WdRange nr = resolveSectionRange(range, section, source,
							doc);
					if (nr != null) {
						for (MapSection subSection : list) {
							if (subSection == null)
								continue;
							if (subSection != null
									&& subSection.getChildren() != null) {
								boolean has_children_content = false;
								for (IMapInfo child : subSection.getChildren()) {
									if (hasMappedContent(nr, child)) {
										has_children_content = true;
										break;
									}
								}
								if (has_children_content) {
									WordDocument newDoc = nr
											.getOwnerDocument();
									if ((newDoc != null
											&& newDoc != range
													.getOwnerDocument())
											&& subSection != section) {
										if (retagDocument(newDoc, subSection)) {
											saveSectionContainer(newDoc);
										}
									}
									return new Pair<WdRange, MapSection>(nr,
											subSection);
								}
							}
						}
					}
				}

				// 检查处理主机点，有且范围内只有唯一sdt的情况
				if (range.getActiveElement() != null
						&& !XdmHelper.containItemOrPlaceholder(
								range.getActiveElement(), mapping)) {
					// Otherwise the first implementation without children is returned with the
					// original range.
					if (list != null) {
						for (MapSection subSection : list) {
							if (subSection.getChildren() == null
									|| subSection.getChildren().size() == 0) {
								return new Pair<WdRange, MapSection>(range,
										subSection);
							}
						}
					}
				}
			}
		}
		// Default when there is no index entry or no rule above applied: the input pair unchanged.
		return new Pair<WdRange, MapSection>(range, section);
	}

	/**
	 * Serialises the whole package, stores it as Base64 in the remembered sys element and marks
	 * the custom XML root with modified="true". It does nothing when no element was remembered;
	 * errors are logged, not thrown.
	 */
	private void saveSectionContainer(WordDocument doc) {
		try {
			XdmElement sectionCustumContainer = doc
					.getSectionCustumContainer();
			if (sectionCustumContainer == null)
				return;
			FastByteArrayOutputStream bytes = new FastByteArrayOutputStream();
			doc.savePackage(bytes);
			sectionCustumContainer.setInnerText(Base64
					.encode(bytes.toByteArray()));
			final XdmElement subEle = sectionCustumContainer.getOwnerDocument()
					.getDocumentElement();
			subEle.setAttribute("modified", "true");
		} catch (Throwable e) {
			logger.error("save section customXml after retagged", e);
		}
	}

	/**
	 * Returns false when there is no server context, document or mapping. Otherwise it returns the
	 * document's own retagged flag after optionally patching tables and running semi-automatic
	 * tagging.
	 */
	private boolean retagDocument(WordDocument doc, MapSection info) {
		if ((serverContext == null) || doc == null
				|| doc.getMapping() == null)
			return false;
		// Table patching needs a builder, at least one table and a mapping that supports
		// retagging. It first switches the document to this instance's mapping and that mapping's
		// template.
		if (this.builder != null && !doc.getTables().isEmpty()
				&& doc.getMapping().supportRetagging()) {
			doc.setMapping(mapping);
			doc.setTemplate(mapping.getTemplate());
			RetaggingContext rc = new RetaggingContext();
			rc.init(doc, builder);
			rc.patchRetaggedTables();
		}
		// Sections that do not require tagging skip the tagging pass but still report whatever
		// table patching set.
		if (info == null || !info.isTaggingRequired()) {
			return doc.isRetagged();
		}
		// Tagging errors are logged, and the retagged flag is returned either way.
		try {

			AxisSmartTagging ast = new AxisSmartTagging(this.serverContext);
			// Tagging needs a template, which is taken from the document's mapping when unset.
			if (doc.getTemplate() == null) {
				doc.setTemplate(doc.getMapping().getTemplate());
			}
			ast.semiTagging(doc, true);
			doc.resetCache();
		} catch (Throwable e) {
			logger.error("Custom Section Auto Tagging error:", e);
		}
		return doc.isRetagged();
	}

	/**
	 * 检测指引范围实现了给定的的映射体是否存在实现了的情况。
	 */
	private boolean hasMappedContent(WdRange range, IMapInfo mapInfo) {
		// A concept or placeholder counts when range has at least one content control with its
		// name.
		if (mapInfo instanceof MapConcept || mapInfo instanceof MapPlaceholder) {
			List<?> controls = range
					.GetContentControls(mapInfo.getName());
			if (controls != null && controls.size() > 0) {
				return true;
			}
		}
		// If there is no such control, or for other mapping kinds, the result is whether any
		// descendant counts. A mapping with neither controls nor children gives false.
		if (mapInfo.getChildren() != null) {
			boolean hasMapped = false;
			for (IMapInfo info : mapInfo.getChildren()) {
				if (hasMappedContent(range, info)) {
					hasMapped = true;
					break;
				}
			}
			return hasMapped;
		}
		return false;
	}
}
