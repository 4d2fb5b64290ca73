package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCellControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmElement;

public class WordBuilder implements IBuilder {
	private final static Logger logger = LoggerFactory.getLogger(WordBuilder.class);
	private ServerContext serverContext;
	private XbrlInstance instance;

	private XbrlInstance dataInstance;
	private ContextBuilder contextBuilder;

	private String label;
	private Map<BlankParagraphType, Map<WdParagraph, Integer>> blankParagraphCounts;
	private ConfigConnection configConnection;
	private Map<QName, List<Fact>> factsByName;
	private Collection<String> names;
	private WordDocument wordDocument;
	private DocumentMapping documentMapping;
	private WordDocument wordDocument2;
	private DocumentMapping documentMapping2;
	private boolean continueEmptyValue;
	private Map<String, MapItemType> conceptTypes;
	private boolean convertFirstControlValue;
	private boolean deleteAllCharts;
	private final List<String> namedControls = new ArrayList<>();

	/**
	 * Records, for each mapping whose Dummy code starts with Paragraph, ParagraphAbove, Table or
	 * TableAbove, the paragraphs of its controls together with a wanted blank paragraph count.
	 * adjustBlankParagraphs applies these counts later.
	 */
	private void applyBlankParagraphKeys() {
		final int defaultLen = "Paragraph".length();
		for (IMapInfo element : documentMapping2.getAllMapping().values()) {
			if (!(element instanceof MapInfo))
				continue;
			MapInfo mapInfo = (MapInfo) element;
			String beforeActionCode = mapInfo.getKeyCode(KeyActionType.Dummy);

			BlankParagraphType type = BlankParagraphType.None;
			String paramOfBefore = "";
			if (beforeActionCode != null) {
				// ParagraphAbove and TableAbove must be tested before Paragraph and Table, because
				// those shorter prefixes would also match the longer codes and give the wrong
				// type.
				if (StringUtils.startsWithIgnoreCase(beforeActionCode, "ParagraphAbove")) {
					type = BlankParagraphType.ParagraphAboveN;
					// The rest of the code after the prefix is the blank paragraph count; for
					// example "ParagraphAbove2" leaves "2".
					paramOfBefore = beforeActionCode.substring("ParagraphAbove".length());
				} else if (StringUtils.startsWithIgnoreCase(beforeActionCode, "TableAbove")) {
					type = BlankParagraphType.TableAboveN;
					paramOfBefore = beforeActionCode.substring("TableAbove".length());
				} else if (StringUtils.startsWithIgnoreCase(beforeActionCode, "Paragraph")) {
					type = BlankParagraphType.ParagraphN;
					paramOfBefore = beforeActionCode.substring("Paragraph".length());
				} else if (StringUtils.startsWithIgnoreCase(beforeActionCode, "Table")) {
					type = BlankParagraphType.TableN;
					paramOfBefore = beforeActionCode.substring("Table".length());
				}
			}
			if (type == BlankParagraphType.None)
				continue;
			int count = paramOfBefore.length() == defaultLen ? 0 : Int32.parse(paramOfBefore, 0);
			List<? extends IContentControl> controls = wordDocument2.getContentControlsFromName(mapInfo.getName());
			for (IContentControl cc : controls) {
				XdmElement cc2 = null;
				if (cc instanceof WdContentControl)
					cc2 = (WdContentControl) cc;
				else if (cc instanceof WdCellControl)
					cc2 = ((WdCellControl) cc).getDom();
				if (cc2 == null)
					continue;

				List<XdmElement> ps = XdmHelper.descendants(cc2, WordDocument.p);
				// An inline control holds no paragraph, so the paragraph that encloses it is used
				// as the anchor instead.
				if (ps == null || ps.size() == 0) {
					// Get parent paragraph
					XdmElement cp = cc2;
					while (cp != null && (cp instanceof WdParagraph == false)) {
						cp = cp.getParent();
					}

					if (cp instanceof WdParagraph) {
						recordBlankParagraph((WdParagraph) cp, count, type, false);
					}

					// 同时记录随内容控件一起删除的段落
					if (cc instanceof WdContentControl) {
						List<WdParagraph> removeds = wordDocument2.getRemovedControlParagraphs((WdContentControl) cc2);
						if (removeds != null) {
							for (WdParagraph cp2 : removeds) {
								recordBlankParagraph(cp2, count, type, false);
							}
						}
					}
					continue;
				}
				for (XdmElement p : ps) {
					if (p instanceof WdParagraph) {
						recordBlankParagraph((WdParagraph) p, count, type, false);
					}
				}

			}
		}
	}

	/**
	 * Nothing was recorded when blankParagraphCounts is null, so there is nothing to adjust.
	 */
	private void adjustBlankParagraphs(int cellWidth) {
		if (blankParagraphCounts == null)
			return;
		adjustParagraphsAfterKey(blankParagraphCounts.get(BlankParagraphType.ParagraphN));
		adjustParagraphsBeforeKey(blankParagraphCounts.get(BlankParagraphType.ParagraphAboveN));
		adjustParagraphsAfterTable(blankParagraphCounts.get(BlankParagraphType.TableN));
		adjustParagraphsBeforeTable(blankParagraphCounts.get(BlankParagraphType.TableAboveN));
	}

	private void adjustParagraphsBeforeTable(Map<WdParagraph, Integer> nodeCounts) {
		if (blankParagraphCounts == null || nodeCounts == null)
			return;

		for (Map.Entry<WdParagraph, Integer> entry : nodeCounts.entrySet()) {
			WdParagraph anchor = entry.getKey();
			int desired = entry.getValue();
			XdmComment comment = null;
			// A detached anchor is located through the comment placeholder left where it stood. It
			// is skipped when that placeholder is missing or is itself detached.
			if (anchor.isRooted() == false) {
				comment = this.wordDocument2.getCommentPlaceholder(anchor);
				if (comment == null || comment.isRooted() == false)
					continue;
			}

			WdTable owner = null;
			if (anchor.isRooted()) {
				owner = anchor.getOwnerTable();
			} else {
				owner = XdmHelper.getOwnerTable(comment);
			}
			if (owner == null)
				continue;

			// Backward...
			List<WdParagraph> fnps = new ArrayList<WdParagraph>();
			WdParagraph fnp = owner.getPreviousSiblingParagraph();
			while (fnp != null) {
				if (!fnp.isEmptyParagraph())
					break;
				fnps.add(fnp);
				fnp = fnp.getPreviousSiblingParagraph();
			}
			// Remove first
			for (int i = fnps.size(); i > desired; i--) {
				fnp = fnps.get(i - 1);
				XdmElement p = fnp.getParent();
				p.removeChild(fnp);
				fnps.remove(i - 1);
			}
			// Insert paragraphs
			for (int i = fnps.size(); i < desired; i++) {
				// Insert a new p
				fnp = this.wordDocument2.createParagraph();
				XdmElement p = owner.getParent();
				p.insertBefore(fnp, owner);
			}

		}
	}

	private void adjustParagraphsAfterTable(Map<WdParagraph, Integer> nodeCounts) {
		if (blankParagraphCounts == null || nodeCounts == null)
			return;

		for (Map.Entry<WdParagraph, Integer> entry : nodeCounts.entrySet()) {
			WdParagraph anchor = entry.getKey();
			int desired = entry.getValue();
			XdmComment comment = null;
			if (anchor.isRooted() == false) {
				comment = this.wordDocument2.getCommentPlaceholder(anchor);
				if (comment == null || comment.isRooted() == false)
					continue;
			}

			WdTable owner = null;
			if (anchor.isRooted()) {
				owner = anchor.getOwnerTable();
			} else {
				owner = XdmHelper.getOwnerTable(comment);
			}
			if (owner == null)
				continue;

			// Go forward
			// Find next sibling paragraphs with space only
			List<WdParagraph> fnps = new ArrayList<WdParagraph>();
			// Same as the table-above case, but the run is the empty paragraphs that follow the
			// table.
			WdParagraph fnp = owner.getNextSiblingParagraph();
			while (fnp != null) {
				if (!fnp.isEmptyParagraph())
					break;
				fnps.add(fnp);
				fnp = fnp.getNextSiblingParagraph();
			}

			// Remove first
			for (int i = fnps.size(); i > desired; i--) {
				fnp = fnps.get(i - 1);
				XdmElement p = fnp.getParent();
				p.removeChild(fnp);
				fnps.remove(i - 1);
			}

			// Insert paragraphs
			for (int i = fnps.size(); i < desired; i++) {
				// Insert a new p
				fnp = this.wordDocument2.createParagraph();
				XdmElement p = owner.getParent();
				p.insertAfter(fnp, owner);
			}

		}
	}

	private void adjustParagraphsAfterKey(Map<WdParagraph, Integer> nodeCounts) {
		if (blankParagraphCounts == null || nodeCounts == null)
			return;

		for (Map.Entry<WdParagraph, Integer> entry : nodeCounts.entrySet()) {
			WdParagraph anchor = entry.getKey();
			int desired = entry.getValue();
			XdmComment comment = null;
			if (anchor.isRooted() == false) {
				comment = this.wordDocument2.getCommentPlaceholder(anchor);
				// 锚点item不在模版中
				if (comment == null || comment.isRooted() == false)
					continue;
			}

			// 后置空段落
			// Find next sibling paragraphs with space only
			List<XdmElement> fnps = new ArrayList<XdmElement>();
			// An empty anchor counts as one of the blank paragraphs. Because removal starts at the
			// far end, the anchor itself is removed last.
			if (anchor.isRooted() && anchor.isEmptyParagraph()) {
				fnps.add(anchor);
			}
			XdmElement fnp = comment == null ? anchor.getNextSiblingParagraph()
					: XdmHelper.getNextSiblingParagraph(comment);
			while (fnp != null) {
				if (!((WdParagraph) fnp).isEmptyParagraph())
					break;
				fnps.add(fnp);
				fnp = (XdmElement) ((WdParagraph) fnp).getNextSiblingParagraph();
			}
			// Remove first
			for (int i = fnps.size(); i > desired; i--) {
				fnp = fnps.get(i - 1);
				XdmElement p = fnp.getParent();
				p.removeChild(fnp);
				fnps.remove(i - 1);
			}
			// Insert paragraphs
			for (int i = fnps.size(); i < desired; i++) {
				// Insert a new p
				fnp = this.wordDocument2.createParagraph();
				XdmElement p = anchor.getParent();
				// Each new paragraph goes directly after the anchor. All of them are empty, so
				// their order does not matter.
				p.insertAfter(fnp, anchor);
			}

		}
	}

	private void adjustParagraphsBeforeKey(Map<WdParagraph, Integer> nodeCounts) {
		if (blankParagraphCounts == null || nodeCounts == null)
			return;

		for (Map.Entry<WdParagraph, Integer> entry : nodeCounts.entrySet()) {
			WdParagraph anchor = entry.getKey();
			int desired = entry.getValue();
			XdmComment comment = null;
			if (anchor.isRooted() == false) {
				comment = this.wordDocument2.getCommentPlaceholder(anchor);
				if (comment == null || comment.isRooted() == false)
					continue;
			}

			// 前置空段落
			// "Backward"...
			// Find previous sibling paragraphs with space only
			List<XdmElement> pps = new ArrayList<XdmElement>();
			// An empty anchor counts toward the wanted number of blank paragraphs above it.
			if (anchor.isRooted() && anchor.isEmptyParagraph()) {
				pps.add(anchor);
			}
			XdmElement pp = comment == null ? anchor.getPreviousSiblingParagraph()
					: XdmHelper.getNextSiblingParagraph(comment);
			while (pp != null) {
				if (!((WdParagraph) pp).isEmptyParagraph())
					break;
				pps.add(pp);
				pp = ((WdParagraph) pp).getPreviousSiblingParagraph();
			}

			// Remove first
			for (int i = pps.size(); i > desired; i--) {
				pp = pps.get(i - 1);
				XdmElement p = pp.getParent();
				p.removeChild(pp);
				pps.remove(i - 1);
			}
			// Append
			for (int i = pps.size(); i < desired; i++) {

				// Insert a new p
				pp = this.wordDocument2.createParagraph();
				XdmElement p = anchor.getParent();
				p.insertBefore(pp, anchor);

			}

		}
	}

	/* 判断控件对应的概念在当前上下文中是否恰好存在一个Fact */
	private boolean isSingleFactPresent(IWordControl cc, MapItemType mItem, DocumentMapping docMapping,
			XdmElement parentNode) {
		if (StringUtils.isEmpty(mItem.getConcept()))
			return false;
		XbrlConcept concept = this.findConcept(docMapping, mItem.getConcept());
		if (concept == null) {
			logger.warn("Concept not found: " + mItem.getConcept());
			return false;
		}

		XbrlConcept parentConcept = null;
		QName conceptQName = concept.getQName();

		if (!StringUtils.isEmpty(mItem.getParentConcept())) {
			parentConcept = this.instance.getOwnerDTS().getConcept(mItem.getParentConcept());
			if (parentConcept != null) {
				// At instance level the parent becomes the first fact of the parent concept. More
				// than one such fact is logged as a configuration error, and the first one is
				// still used.
				if (parentNode == this.instance) {
					List<Fact> list = this.factsByName.get(parentConcept.getQName());
					if (list != null && list.size() > 0) {
						parentNode = list.get(0);
						if (list.size() > 1) {
							logger.error("m:item config @parentConcept = " + parentConcept.getPrefixedName() + "  "
									+ list.size() + " " + mItem.getName() + mItem.toString());
						}
					}
				} else if (parentNode instanceof Fact) {
					// Inside a fact of another concept, the parent becomes its first child fact of
					// the parent concept, if it has one.
					if (!parentNode.getNodeName().equals(parentConcept.getQName())) {
						List list = ((Fact) parentNode).getFacts(parentConcept.getQName());
						if (list != null && list.size() > 0) {
							parentNode = (XdmElement) list.get(0);
						}
					}
				}
			}
		}

		// Row dimension: @rowGroupTuple
		if (!StringUtils.isEmpty(mItem.getRowGroupTuple())) {
			XbrlConcept rgConcept = this.findConcept(docMapping, mItem.getRowGroupTuple());
			if (rgConcept != null) {
				WdRow row = cc.getOwnerRow();
				if (row != null) {
					XdmElement rt = row.getTuple(rgConcept.getQName());
					if (rt == null) {
						List<Fact> list = this.factsByName.get(rgConcept.getQName());
						if (list != null && list.size() > 0)
							rt = list.get(0);
					}
					if (rt != null)
						parentNode = rt;
				}
			}
		}

		String contextId = null;
		ContextBuilder builder = this.getContextBuilder(docMapping);
		// A context build failure is logged and treated as no fact, so the check does not abort
		// the build.
		try {
			contextId = builder.build(concept, (mItem instanceof MapItemType) ? mItem : null);
		} catch (RuntimeException ex) {
			LogWatch.error(ex);
			return false;
		}
		if (StringUtils.isEmpty(contextId))
			return false;

		List items = this.findExistingFacts(conceptQName, builder.getContext(contextId), mItem, parentNode);
		if (items != null && items.size() > 0 && items.size() == 1) {
			return true;
		}

		return false;
	}

	// Server Context
	public ServerContext getServerContext() {
		return serverContext;
	}

	public void setServerContext(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	public boolean isContinueEmptyValue() {
		return continueEmptyValue;
	}

	public void setContinueEmptyValue(boolean continueEmptyValue) {
		this.continueEmptyValue = continueEmptyValue;
	}

	/**
	 * 返回标签-概念对照表
	 */
	public Map<String, MapItemType> getTagConceptMap() {
		return conceptTypes;
	}

	public void setTagConceptMap(Map<String, MapItemType> tagMap) {
		this.conceptTypes = tagMap;

	}

	public void setConvertFirstControlValue(boolean isConvertFirstValue) {
		this.convertFirstControlValue = isConvertFirstValue;
	}

	public void setDeleteAllCharts(boolean deleteAllCharts) {
		this.deleteAllCharts = deleteAllCharts;
	}

	/**
	 * 去掉控件文本开头由Dummy动作"prefix="配置的前缀。
	 */
	private void applyPrefixes() {
		// The document is reprocessed first, before the early return, so it still happens when no
		// control is named.
		wordDocument2.reprocess();

		if (this.namedControls.size() <= 0)
			return;
		for (IMapInfo element : documentMapping2.getAllMapping().values()) {
			if (!element.hasKeyAction(KeyActionType.Dummy))
				continue;
			String dummyCode = element.getKeyCode(KeyActionType.Dummy);
			if (dummyCode == null || dummyCode.length() <= 0)
				continue;
			if (dummyCode.startsWith("prefix=") == false)
				continue;
			String prefix = dummyCode.substring("prefix=".length());
			if (!this.namedControls.contains(element.getName())){
				continue;
			}
			if (element instanceof MapItemType == false) {
				continue;
			}
			List<IWordControl> controls = wordDocument2.getContentControlsFromName(element.getName());
			for (IWordControl cc : controls) {
				if (isFullyFilled(cc.getDom())) {
					continue;
				}
				String text = cc.getInnerText();
				if (!StringUtils.isNotBlank(text)) {
					continue;
				}
				if (!StringUtils.startsWith(text, prefix)) {
					continue;
				}
				text = cc.getInnerText().substring(prefix.length());
				// CRLF is reduced to LF before the text is written back.
				text = text.replace("\r\n", "\n");
				cc.setText(text);
			}
		}
	}

	public ConfigConnection getCurrentConn() {
		return configConnection;
	}

	public void setCurrentConn(ConfigConnection connection) {
		this.configConnection = connection;
	}

	private void applyBoldPrefix(MapItemType type, IWordControl wordControl) {
		String beforeActionCode = type.getKeyCode(KeyActionType.Dummy);
		if (!StringUtils.startsWith(beforeActionCode, "Bold")) {
			return;
		}
		// 4 is the length of "Bold". An optional "=" may follow, so "Bold=Note:" and "Bold Note:"
		// both give "Note:".
		String boldText = beforeActionCode.substring(4).trim();
		if (StringUtils.isEmpty(boldText)) {
			return;
		}
		if (boldText.startsWith("=")) {
			boldText = boldText.substring(1);
		}

		List<XdmElement> list = XdmHelper.getTypedChildren(wordControl.getDom(), WordDocument.p);
		// A control with no paragraph children bolds within its enclosing paragraph, searched up
		// to the body.
		if (list.isEmpty()) {
			XdmElement owner = XdmHelper.getParent(wordControl.getDom(),"p","body");
			if (owner != null) {
				list.add(owner);
			}
		}
		for (XdmElement xdmNode : list) {
			if (xdmNode instanceof WdParagraph == false)
				continue;
			WdParagraph paragraph = (WdParagraph) xdmNode;
			String innerText = paragraph.getInnerText();
			if (StringUtils.contains(innerText, boldText)) {
				// The text before the first occurrence is passed on, so that occurrence is the
				// part that gets bolded.
				paragraph.boldContent(boldText, innerText.substring(0, innerText.indexOf(boldText)));
			}
		}
		// This is set whenever a bold text was configured, even if no paragraph contained it.
		wordControl.getDom().setAttribute("from-html", "1");
	}

	/**
	 * A value pair whose equality and hash depend on both strings. Both strings must be non-null
	 * for equals and hashCode to work.
	 */
	static class StringPair {
		private String first;
		private String second;

		public StringPair(String f, String s) {
			first = f;
			second = s;
		}

		public String getFirst() {
			return first;
		}

		public String getSecond() {
			return second;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof StringPair))
				return false;
			StringPair pair2 = (StringPair) obj;
			if (!this.getFirst().equals(pair2.getFirst()))
				return false;
			if (!this.getSecond().equals(pair2.getSecond()))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			// For example, first hashing to 1 and second to 2 gives 1 * 13 + 2 = 15.
			return (this.first.hashCode() * 13) + this.second.hashCode();
		}

	}

}
