/*
 * Holds the runs of one Word field and reads or rewrites its field code. The readers join the
 * inner text of all runs in insertion order and split it at the first space into a keyword and the
 * rest, so runs must be added in document order. setText rewrites instrText elements in place, and
 * it changes nothing unless the keyword is MacroButton.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.dalvibex.word.utils.StringHelper;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;

/**
 * 插入文档的域信息
 */
public class WdField {
	private List<XdmElement> runs = new ArrayList<XdmElement>();
	private WdFieldRange codeRange;

	/**
	 * 添加运行
	 */
	public WdField addRun(XdmElement run) {
		this.runs.add(run);
		return this;
	}

	/**
	 * 获取字段的代码对象
	 */
	public WdFieldRange getCode() {
		// Built from the first run on first call and then cached, so runs added later by addRun do
		// not change it.
		if (this.codeRange == null) {
			XdmElement firstNode = runs.size() > 0 ? runs.get(0) : null;
			this.codeRange = new WdFieldRange(firstNode, this);
		}
		return this.codeRange;
	}

	/**
	 * 获取字段代码的第一个键值
	 */
	public WdFieldType getFieldType() {
		StringBuilder text = new StringBuilder();
		for (XdmElement r : runs) {
			text.append(r.getInnerText());
		}
		String value = text.toString().trim();
		// A code with no space, such as a lone keyword, gives wdFieldEmpty.
		int index = value.indexOf(" ");
		if (index != -1) {
			return WdFieldType.get(value.substring(0, index));
		} else {
			return WdFieldType.wdFieldEmpty;
		}
	}

	/**
	 * 获取模版中指定变量中，括号内以文本形式输入的默认值
	 */
	public String getText() {
		StringBuilder text = new StringBuilder();
		for (XdmElement r : runs) {
			text.append(r.getInnerText());
		}
		String result = StringHelper.trimLeft(text.toString());
		int index = result.indexOf(" ");
		if (index != -1) {
			WdFieldType fieldType = WdFieldType.get(result.substring(0, index));
			result = result.substring(index + 1);
			// The macro name is skipped as well, so ' MACROBUTTON Go Click here' returns 'Click
			// here'; trailing spaces are kept.
			if (fieldType == WdFieldType.wdFieldMacroButton) {
				result = StringHelper.trimLeft(result);
				index = result.indexOf(" ");
				if (index != -1) {
					result = result.substring(index + 1);
				}
			}
		}
		return result;
	}

	/**
	 * 设置模版中指定变量中，括号内以文本形式输入的默认值
	 */
	public void setText(String text) {
		StringBuilder fullText = new StringBuilder();
		for (XdmElement r : runs) {
			fullText.append(r.getInnerText());
		}

		StringBuilder result = new StringBuilder();
		String code = StringHelper.trimLeft(fullText.toString());
		int index = code.indexOf(" ");
		if (index != -1) {
			result.append(code.substring(0, index));
			WdFieldType fieldType = WdFieldType.get(code.substring(0, index));
			code = code.substring(index + 1).trim();
			if (fieldType == WdFieldType.wdFieldMacroButton) {
				code = StringHelper.trimLeft(code);
				index = code.indexOf(" ");
				if (index != -1) {
					// result is now, for example, 'MACROBUTTON Go ', and the first instrText later
					// receives it plus one more space.
					result.append(" ").append(code.substring(0, index))
							.append(" ");
				} else if (code.length() > 0) {
					result.append(" ").append(code);
				}
				boolean appendResult = false;
				boolean appendValue = false;
				XdmElement lastRun = null;
				for (XdmElement r : runs) {
					// Among the remaining 'r' runs, the first instrText keeps the code, the second
					// gets the new text, and any later ones are emptied.
					if (r.element(WordDocument.fldChar) != null
							|| !r.getLocalName().equals("r")) {
						continue;
					}
					XdmElement instrText = r.element(WordDocument.instrText);
					if (instrText != null) {
						lastRun = r;
						if (!appendResult) { //保留指定的宏属性
							instrText.setInnerText(result.toString() + " ");
							appendResult = true;
						} else if (!appendValue) { //向其后添加指定的宏关键字
							instrText.setInnerText(text);
							instrText.setAttribute(WordDocument.xmlSpace,
									"preserve");
							appendValue = true;
						} else { //清空其它的宏关键字
							instrText.setInnerText("");
						}
					}
				}
				// When there is only one instrText run, a deep copy carrying the text is inserted
				// after it; a DataModelException is caught, and the text then goes unwritten.
				if (!appendValue && lastRun != null) {
					try {
						XdmElement newRun = (XdmElement) lastRun
								.getOwnerDocument().importNode(lastRun, true);
						XdmElement instrText = newRun
								.element(WordDocument.instrText);
						instrText.setInnerText(text);
						instrText.setAttribute(WordDocument.xmlSpace,
								"preserve");
						if (lastRun.getParent() != null) {
							lastRun.getParent().insertAfter(newRun, lastRun);
						}
					} catch (DataModelException e) {
					}
				}
			}
		}
	}

}
