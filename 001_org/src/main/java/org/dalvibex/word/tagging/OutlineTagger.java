/*
 * Collects help ids, help texts, warning indexes and check-point ids for outline headings, and
 * appends clickable span links after a heading's HTML element once that heading is closed. The
 * entries array works as a stack indexed by outline level. tagOutline flushes the given level and
 * every deeper one, then opens a new entry there. Each add call feeds its value to every open
 * entry from level 0 up to the current level, so a heading gathers everything under its
 * subheadings.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.html.HtmlElement;
import org.dalvibex.word.utils.JSonHelper;

/**
 * 按大纲层级收集帮助信息，
 * 并在标题元素后插入相关链接.
 */
class OutlineTagger {

	/**
	 * Maps a heading paragraph to its outline node; only addHelpId and addHelpText write through
	 * it.
	 */
	private Map<WdParagraph, OutlineNode> p_Index;
	/**
	 * When false, tagOutline still clears closed entries but appends no spans.
	 */
	private boolean showLinks = true;

	/** 提示文本 */
	static class HelpEntry {

		/**
		 * 相关的规则逻辑文本.
		 */
		private List<String> helpIds;

		List<String> getHelpIds() {
			return helpIds;
		}

		/**
		 * 规则提示提示文本.
		 */
		@SuppressWarnings("unused")
		private List<String> helpTexts;

		/**
		 * 相关的预警信息.
		 */
		private List<String> warnIndexes;
		/**
		 * 关联审核要点.
		 */
		private List<String> checkPoints;
		/**
		 * Element the links are appended to; when null no spans are made for this entry.
		 */
		private HtmlElement element;
		private WdParagraph paragraph;

		HelpEntry(HtmlElement element, WdParagraph paragraph) {
			this.element = element;
			this.paragraph = paragraph;
		}

		/**
		 * Each list is created on first add, so its getter returns null until a value arrives, and
		 * tagOutline reads null as "no link". Duplicates are dropped by a linear contains check.
		 */
		HelpEntry addHelpId(String helpId) {
			if (helpIds == null) {
				helpIds = new ArrayList<String>();
			}

			if (!helpIds.contains(helpId))
				helpIds.add(helpId);

			return this;
		}

		HelpEntry addHelpText(String helpText) {
			if (helpTexts == null) {
				helpTexts = new ArrayList<String>();
			}

			if (!helpTexts.contains(helpText))
				helpTexts.add(helpText);

			return this;
		}

		List<String> getWarnIndexes() {
			return warnIndexes;
		}

		HelpEntry addWarnIndex(String warnIndex) {
			if (warnIndexes == null) {
				warnIndexes = new ArrayList<String>();
			}

			if (!warnIndexes.contains(warnIndex))
				warnIndexes.add(warnIndex);

			return this;
		}

		/**
		 * 取关联审核要点.
		 * @return
		 */
		List<String> getCheckPoints() {
			return checkPoints;
		}

		/**
		 * 增加审核要点.
		 * @param checkPointId
		 * @return
		 */
		HelpEntry addCheckPoint(String checkPointId) {
			if (checkPoints == null) {
				checkPoints = new ArrayList<String>();
			}

			if (!checkPoints.contains(checkPointId))
				checkPoints.add(checkPointId);

			return this;
		}
	}

	/**
	 * One slot per outline level; the constructor's first argument sets the length, so every level
	 * passed to tagOutline must be below it.
	 */
	final HelpEntry[] entries;
	/**
	 * Starts at 0, so adds before the first tagOutline reach only slot 0, which stays empty until
	 * a level-0 heading opens.
	 */
	private int currentLevel;

	OutlineTagger(int textTag, Map<WdParagraph, OutlineNode> pIndex) {
		p_Index = pIndex;
		entries = new HelpEntry[textTag];
	}

	void addHelpId(String helpId) {
		if(StringUtils.isEmpty(helpId)) {
			return;
		}

		// With entries open at levels 0 and 2 and currentLevel 2, both receive the id; slots
		// deeper than the current level were already cleared by tagOutline.
		for (int i = 0; i <= currentLevel; i++) {
			if (entries[i] != null) {
				entries[i].addHelpId(helpId);
				if( entries[i].paragraph != null) {
					OutlineNode n = p_Index.get(entries[i].paragraph);
					if (n != null) {
						// Help ids also reach the outline node, but only when the entry has a
						// paragraph that p_Index knows.
						n.addHelpId(helpId);
					}
				}
			}
		}
	}

	void addHelpText(String helpText) {
		if (StringUtils.isEmpty(helpText)) {
			return;
		}

		for (int i = 0; i <= currentLevel; i++) {
			if (entries[i] != null) {
				entries[i].addHelpText(helpText);
				
				if( entries[i].paragraph != null) {
					OutlineNode n = p_Index.get(entries[i].paragraph);
					if (n != null) {
						n.addHelpText(helpText);
					}
				}
			}
		}
	}

	void addWarnIndex(String warnIndex) {
		if(StringUtils.isEmpty(warnIndex)) {
			return;
		}

		// Unlike help ids and texts, warning indexes and check points stay on the entries and
		// never reach an OutlineNode.
		for (int i = 0; i <= currentLevel; i++) {
			if (entries[i] != null) {
				entries[i].addWarnIndex(warnIndex);
			}
		}
	}

	void addRules(String checkPointId) {
		if(StringUtils.isEmpty(checkPointId)) {
			return;
		}

		for (int i = 0; i <= currentLevel; i++) {
			if (entries[i] != null) {
				entries[i].addCheckPoint(checkPointId);
			}
		}
	}

	/**
	 * With entries open at levels 0, 1 and 2, tagOutline(1, ...) emits links for levels 1 and 2,
	 * clears them, keeps level 0 and opens a fresh entry at level 1. Entries still open when calls
	 * stop never get links.
	 */
	void tagOutline(int level, HtmlElement element, WdParagraph paragraph) {
		currentLevel = level;

		for (int i = level; i < entries.length; i++) {
			if (entries[i] == null) {
				continue;
			}

			HelpEntry entry = entries[i];
			HtmlElement e = entry.element;
			// 链接元素位于段落内时，改为附加到段落
			if (e != null && "a".equals(e.getLocalName()) && "p".equals(e.getParent().getLocalName())) {
				e = (HtmlElement) e.getParent();
			}
			if (entry != null) {
			    // Spans are appended in a fixed order: check points, then disclosure-rule help
			    // ids, then warnings. Each span carries its list as JSON in the data attribute and
			    // calls doHelp on the parent window when clicked.
			    if (entry.getCheckPoints() != null && this.showLinks && e != null) {
                    HtmlElement s = e.appendElement("span").attr("class", "help_link checkPoint").text("审核要点");
                    s.attr("data", JSonHelper.fromObject(entry.getCheckPoints()));
                    s.attr("action", "checkPoint");
                    s.attr("onclick", "parent.doHelp(this);");
                }
                if (entry.getHelpIds() != null && this.showLinks && e != null) {
                    HtmlElement s = e.appendElement("span").attr("class", "help_link helpId").text("披露规则");
                    s.attr("data", JSonHelper.fromObject(entry.getHelpIds()));
                    s.attr("action", "helpId");
                    s.attr("onclick", "parent.doHelp(this);");
                }
				if (entry.getWarnIndexes() != null && this.showLinks && e != null) {
					HtmlElement s = e.appendElement("span").attr("class", "help_link warnIndex").text("预警信息");
					s.attr("data", JSonHelper.fromObject(entry.getWarnIndexes()));
					s.attr("action", "warnIndex");
					s.attr("onclick", "parent.doHelp(this);");
				}
			}
			// Cleared even when showLinks is false, so suppressed links are dropped, not kept for
			// a later call.
			entries[i] = null;
		}

		entries[level] = new HelpEntry(element, paragraph);
	}

	public void setEnabled(boolean showLinks) {
		this.showLinks = showLinks;
	}

}
