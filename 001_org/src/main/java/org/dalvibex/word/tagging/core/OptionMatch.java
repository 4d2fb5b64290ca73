/*
 * Holds the result of testing one mapping section against a document: hit and element counts, the
 * section, the document and an availability flag. setOutlineElements joins the text of the given
 * top-level elements and evaluates the section's selection key check against it, storing the
 * outcome through setAvailable. The check is a '|'-separated list of alternatives, each an
 * '&'-separated list of terms, and a leading '!' negates a term. getMatchRate divides the counts
 * that callers set.
 */
package org.dalvibex.word.tagging.core;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapSection;

/**
 * 选择匹配对象
 */
public class OptionMatch
{
    /**
     * 获取匹配度。
     */
    int getMatchCount() {
        return hits;
    }

    void setMatchCount(int value) {
        hits = value;
    }

    private int hits;
    /**
     * 获取匹配度与合计数的比率。
     */
    double getMatchRate() {
    	// Returns 0 when there are no hits or no elements, so it never divides by zero; for
    	// example 3 hits over 4 elements gives 0.75.
    	if (this.getMatchCount() == 0)
    		return 0;
    	if (getElementCount() != 0) {
    		return this.getMatchCount() * 1.0 / getElementCount();
    	}
    	return 0;
    }

    boolean isSameBinding() {
    	// True only when a section is set and its selection key check is non-empty; the check
    	// itself is not evaluated here.
    	if (getSection() == null || StringUtils.isEmpty(getSection().getSelectionKeyCheck()))
    		return false;
    	return true;
    }

    int getElementCount() {
        return total;
    }

    void setElementCount(int value) {
        total = value;
    }

    private int total;

    MapSection getSection() {
        return section;
    }

    void setSection(MapSection value) {
        section = value;
    }

    private MapSection section;

    /**
     * 判断是否有效的模板。
     */
    boolean isAvailable() {
        return valid;
    }

    void setAvailable(boolean value) {
        valid = value;
    }

    /**
     * Starts true, so a match stays available unless setOutlineElements finds empty text or no
     * matching alternative; its early returns leave the flag unchanged.
     */
    private boolean valid = true;

    WordDocument getOptionDocument() {
        return document;
    }

    void setOptionDocument(WordDocument document) {
		this.document = document;
	}

	private WordDocument document;

	/**
	 * 用指定的顶层元素文本进行选择匹配。
	 * @param topElements
	 */
	void setOutlineElements(List<TopVisualElement> topElements)
	{
		MapSection section = this.getSection();
		// With no section, no primary section or no selection key check, the method returns before
		// the flag is touched.
		if (section == null || StringUtils.isEmpty(section.getPrimarySection())) {
			return;
		}
		
		if (StringUtils.isEmpty(section.getSelectionKeyCheck()))
			return;

		// StringUtils.split drops empty tokens, so 'a||b' yields two alternatives; a key made only
		// of '|' yields none, and check then stays true.
		String[] alternate = StringUtils.split(section.getSelectionKeyCheck(), '|');

		// 合并全部元素的文本。
		StringBuilder sb = new StringBuilder();
		
		if (section.hasKeyCode(KeyActionType.Dummy,"SECTION_CONTENT_ALL") ||
				section.containsRegion() ||
				StringUtils.contains(section.getTitle(),"报表")
				) {
			for (TopVisualElement e : topElements) {
				String s = e.getInnerText2();
				// Each element's text is followed by CRLF, so words from neighbouring elements are
				// not glued into a single term.
				sb.append(s).append("\r\n");
			}
		} else {
			for (TopVisualElement e : topElements) {
				String s = e.getInnerText2();
				sb.append(s).append("\r\n");
			}
		}
		
		String testText = sb.toString();
		// The text is empty only for an empty element list, since every element adds at least
		// CRLF; that case marks the match unavailable.
		if (testText == null || testText.length() == 0) {
			setAvailable(false);
			return;
		}
		
		boolean check = true;
		
		// The first alternative whose terms all hold ends the loop with check true; if none holds,
		// the last iteration leaves check false. Example: key 'A&!B|C' on text 'A B' fails the
		// first alternative because B is present, so it succeeds only if C appears.
		for (String text2:alternate) {
			
			check = true;
			
			// 同时包含多个内容
			String[] sp2 = StringUtils.split(text2, '&');
			boolean check2 = true;
			for (String s2 : sp2) {
				boolean mode = true;
				// A leading '!' turns the term into an exclusion: the alternative fails if the
				// rest of the term occurs anywhere in the text.
				if (s2.startsWith("!")) {
					mode = false;
					s2 = s2.substring(1);
				}
				if (mode) {
					if (testText.contains(s2) == false) {
						check2 = false;
						break;
					}
				} else {
					if (testText.contains(s2) == true) {
						check2 = false;
						break;
					}
				}
			}
			if (check2) {
				break;
			} else {
				check = false;
			}
		}
		
		this.setAvailable(check);
	}

}
