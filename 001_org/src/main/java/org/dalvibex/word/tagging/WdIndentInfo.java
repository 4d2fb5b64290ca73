package org.dalvibex.word.tagging;

import org.apache.commons.lang3.StringUtils;

import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;

/**
 * Paragraph indents in twentieths of a point (left, firstLine, hanging) and hundredths of a
 * character (the Chars fields). Null means not specified.
 */
public class WdIndentInfo {
	private Integer left;
	private Integer leftChars;
	private Integer firstLine;
	private Integer firstLineChars;
	private Integer hanging;
	private Integer hangingChars;
	private String paragraphText;
	/**
	 * When false, copies only fill fields that are still null, so the first source wins. When
	 * true, later sources replace earlier values.
	 */
	private boolean overrideValue;

	public boolean isOverrideValue() {
		return overrideValue;
	}

	public void setOverrideValue(boolean overrideValue) {
		this.overrideValue = overrideValue;
	}

	public void copyFromElement(XdmElement ind) {
		if (ind == null) {
			return;
		}
		try {
			// Unparsable numbers become 0. Any exception ends the loop, keeping values already
			// copied.
			for (Node n : ind.getAttributes()) {
				String aname = n.getLocalName();
				if ("left".equals(aname)) {
					if (overrideValue || this.left == null) { // 缩进左侧
						setLeft(Int32.parse(n.getStringValue(), 0));
					}
				} else if ("leftChars".equals(aname)) {
					if (overrideValue || this.leftChars == null) {
						setLeftChars(Int32.parse(n.getStringValue(), 0));
					}
				} else if ("firstLine".equals(aname)) {// 首行缩进
					if (overrideValue || this.firstLine == null) {
						setFirstLine(Int32.parse(n.getStringValue(), 0));
					}
				} else if ("firstLineChars".equals(aname)) {
					if (overrideValue || this.firstLineChars == null) {
						setFirstLineChars(Int32.parse(n.getStringValue(), 0));
					}
				} else if ("hanging".equals(aname)) {
					if (overrideValue || this.hanging == null) {
						// 悬挂缩进
						setHanging(Int32.parse(n.getStringValue(), 0));
					}
				} else if ("hangingChars".equals(aname)) {
					if (overrideValue || this.hangingChars == null) {
						setHangingChars(Int32.parse(n.getStringValue(), 0));
					}
				}
			}
		} catch (Throwable ex) {
		}

	}

	/**
	 * Copy the indent values from another indent info object.
	 */
	public void copyFromElement(WdIndentInfo indInfo) {
		if (indInfo == null) {
			return;
		}
		// A null field always takes the source value, even a null one. With overrideValue set,
		// only non-null source values replace set ones.
		if (this.left == null || overrideValue && indInfo.getLeft() != null) {
			this.setLeft(indInfo.getLeft());
		}
		if (this.leftChars == null
				|| overrideValue && indInfo.leftChars != null) {
			this.setLeftChars(indInfo.leftChars);
		}
		if (this.firstLine == null
				|| overrideValue && indInfo.firstLine != null) {
			this.setFirstLine(indInfo.firstLine);
		}
		if (this.firstLineChars == null
				|| overrideValue && indInfo.firstLineChars != null) {
			this.setFirstLineChars(indInfo.firstLineChars);
		}
		if (this.hanging == null || overrideValue && indInfo.hanging != null) {
			this.setHanging(indInfo.hanging);
		}
		if (this.hangingChars == null
				|| overrideValue && indInfo.hangingChars != null) {
			this.setHangingChars(indInfo.hangingChars);
		}
	}

	public Integer getLeft() {
		return left;
	}

	public void setLeft(Integer left) {
		this.left = left;
	}

	public Integer getLeftChars() {
		return leftChars;
	}

	public void setLeftChars(Integer leftChars) {
		this.leftChars = leftChars;
	}

	public Integer getFirstLine() {
		return firstLine;
	}

	public void setFirstLine(Integer firstLine) {
		this.firstLine = firstLine;
	}

	public Integer getFirstLineChars() {
		return firstLineChars;
	}

	public void setFirstLineChars(Integer firstLineChars) {
		this.firstLineChars = firstLineChars;
	}

	public Integer getHanging() {
		return hanging;
	}

	public void setHanging(Integer hanging) {
		this.hanging = hanging;
	}

	public Integer getHangingChars() {
		return hangingChars;
	}

	public void setHangingChars(Integer hangingChars) {
		this.hangingChars = hangingChars;
	}

	/**
	 * Converts a DXA value to whole chars, expressed in 1/100 char units.
	 */
	public static int convertDXATo100CharUnits(int dxaValue, int fontSize) {
		// dxa/20 gives points, and the font size is in half points, so the quotient is in
		// characters. The cast truncates to whole characters before the *100. Examples at size 21:
		// 420 gives 200, and 500 (2.38 chars) also gives 200.
		return (int) ((1.0 * dxaValue) / 20.0 / fontSize * 2.0d) * 100;
	}

	/**
	 * Generated char-width value is associated with a default size in pt:
	 * 10.5pt. For a font size smaller or bigger than it, its char-width value
	 * will be adjusted.
	 * 
	 * @return char width value, 100 -> 1, 200 -> 2, etc.
	 */
	public int getVisualIndentChars() {
		// 21 half points is 10.5pt.
		return getVisualIndentChars(21);
	}

	/**
	 * In some cases (e.g. First line indent), if the char-width value is not
	 * available, we must know the font size of current paragraph to caculate it.
	 * Returns true if char-width value is not available, and font size is
	 * required.
	 */
	public boolean isFontSizeRequired() {
		// A hanging indent decides alone: with hangingChars no font is needed, with only hanging
		// twips it is. Otherwise a font is needed when left or firstLine lack a character form.
		if (hangingChars != null) {
			return false;
		}
		if (hanging != null) {
			return true;
		}
		boolean required = false;
		if (leftChars == null && left != null) {
			required = true;
		}
		if (firstLineChars == null && firstLine != null) {
			required = true;
		}
		return required;
	}

	/**
	 * Width in hundredths of a character. Digits, '-' and '.' are checked first and always count
	 * 0.
	 */
	public static int getWhitespaceWidth(char thisChar) {
		if ((thisChar >= '0' && thisChar <= '9') || thisChar == '-'
				|| thisChar == '.') { // digit
			return 0;
		}
		switch (thisChar) {
		case 9: // tab
			return 100;
		case 10: // LF
			return 0;
		case 12: // FF
			return 0;
		case 13: // CR
			return 0;
		case 32: // space
			return 50;
		case 8192: // Unicode whitespace characters
			return 25;
		case 8193:
			return 50;
		case 8194:
			return 50;
		case 8195:
			return 100;
		case 8196:
			return 16;
		case 8197:
			return 12;
		case 8198:
			return 8;
		case 8199:
			return 50;
		case 8200:
			return 50;
		case 8201:
			return 10;
		case 8202:
			return 10;
		case 8203:
			return 0;
		case 8204:
			return 0;
		case 8205:
			return 0;
		case 8234:
			return 16;
		case 8236:
			return 16;
		case 8239:
			return 16;
		case 8287:
			return 20;
		case 8288:
			return 0;
		case 12288:
			return 100;
		case 64976:
			return 100;
		case 160:
			return 50;
		case 40960:
			return 50;
		case 65279:
			return 0;
		}
		// Any other whitespace counts as half a character.
		if (Character.isWhitespace(thisChar)) {
			return 50;
		}
		return 0;
	}

	/**
	 * In some cases (e.g. First line indent), if the char-width value is not
	 * available, we must know the font size of current paragraph to caculate it.
	 * 
	 * @param fontSize
	 *            the font size in half points
	 * @return equivalent char number
	 */
	public int getVisualIndentChars(int fontSize) {
		// A non-positive size falls back to 10.5pt, which also keeps the division from dividing by
		// zero.
		if (fontSize <= 0) {
			fontSize = 21; // 10.5pt
		}
		// A hanging indent is returned alone, ignoring left, firstLine and leading spaces.
		if (hangingChars != null) { // char width value available
			return hangingChars;
		} else if (hanging != null) { // char width value not available
			return convertDXATo100CharUnits(hanging, fontSize);
		}
		int leftValue = 0;
		if (leftChars != null) {
			leftValue = leftChars;
		} else if (left != null) {
			leftValue = convertDXATo100CharUnits(left, fontSize);
		}
		int firstLineValue = 0;
		if (firstLineChars != null) {
			firstLineValue = firstLineChars;
		} else if (firstLine != null) {
			firstLineValue = convertDXATo100CharUnits(firstLine, fontSize);
		}
		int textIndInPx = 0;
		// Leading whitespace adds its width until the first other character. Example at size 21:
		// left 420, firstLineChars 200 and text "  abc" gives 200+200+100=500.
		if (!StringUtils.isEmpty(paragraphText)) {
			// add width of leading spaces
			for (int j = 0; j < paragraphText.length(); j++) {
				char c = paragraphText.charAt(j);
				if (!CLRString.isWhitespace(c)) {
					break;
				}
				int cw = getWhitespaceWidth(c);
				textIndInPx += cw;
			}
		}

		return leftValue + firstLineValue + textIndInPx;
	}

	/**
	 * @return the paragraphText
	 */
	public String getParagraphText() {
		return paragraphText;
	}

	/**
	 * @param paragraphText
	 *            the paragraphText to set
	 */
	public void setParagraphText(String paragraphText) {
		this.paragraphText = paragraphText;
	}
}
