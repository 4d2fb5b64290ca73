/*
 * Compiles Word fields. Each object wraps a begin fldChar node and links it into a parent/child
 * tree of nested fields. compile works through the children depth-first, then scans the runs
 * between the field's begin and end markers. Instruction text is taken from runs before a
 * "separate" run and result text from runs after it. The field type comes from the instruction
 * text, and a value or error attribute is written back onto the fldChar node. Fields without
 * children use the single-paragraph path. Fields with children use a path that can follow runs
 * across paragraphs and skips runs inside child ranges.
 */
package org.dalvibex.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xmlmind.util.ArrayUtil;

public class WdCompiledFldChar {
	private static final Logger logger = Logger
			.getLogger(WdCompiledFldChar.class);
	/**
	 * Begin marker node; the end marker, field type and output attributes all live on this node,
	 * so this object only adds the tree links.
	 */
	private WdFldChar fldChar;
	private WdCompiledFldChar parentField;
	/**
	 * Null until the first addChildField; each call adds one child at the end, and compile visits
	 * children in that order.
	 */
	private WdCompiledFldChar[] childFields;

	/**
	 * 获取 field char node
	 * 
	 * @return field char node instance
	 */
	public WdFldChar getFldChar() {
		return this.fldChar;
	}

	/**
	 * 构造编译环境中的域节点对象
	 * 
	 * @param fldChar
	 *            <code>word2xml</code> 模式中的 fldChar 元素节点对象
	 */
	public WdCompiledFldChar(WdFldChar fldChar) {
		this.fldChar = fldChar;
	}

	/**
	 * 获取域类型。
	 * 
	 * @return <code>WdFieldType</code> 枚举实例。
	 */
	public WdFieldType getFieldType() {
		return fldChar.getFieldType();
	}

	/**
	 * 获取父域节点。如果当前节点已经是顶层节点，返回 <i>null</i>。
	 * 
	 * @return 父域节点对象实例或 <i>null</i>
	 */
	public WdCompiledFldChar getParentField() {
		return parentField;
	}

	/**
	 * 设置父域节点对象
	 * 
	 * @param parent
	 *            父域节点对象实例或 <i>null</i>
	 */
	public void setParentField(WdCompiledFldChar parent) {
		parentField = parent;
	}

	/**
	 * 获取 <code>word</code>模式中的结束域 fldChar 元素节点。当域未结束，返回 <i>null</i>。
	 * 
	 * @return fldChar 元素节点对象或 <i>null</i>代表未结束。
	 */
	public WdFldChar getEndFldChar() {
		return fldChar.getEndFldChar();
	}

	/**
	 * 设置域结束点的 <code>fldChar</code> 元素节点对象。
	 * 
	 * @param end
	 *            结束位置的 fldChar 元素节点对象。
	 */
	public void setEndFldChar(WdFldChar end) {
		fldChar.setEndFldChar(end);
	}

	/**
	 * 添加子域对象，自动设置父域对象为当前对象。
	 * 
	 * @param child
	 *            子域对象. 如果为 <i>null</i>, 方法直接返回。
	 */
	public void addChildField(WdCompiledFldChar child) {
		if (child == null)
			return;

		// The back link is set directly, so adding a child to a second parent repoints it while it
		// stays in the first parent's array.
		child.parentField = this;
		if (childFields == null) {
			childFields = new WdCompiledFldChar[] { child };
		}
		else {
			childFields = (WdCompiledFldChar[]) ArrayUtil.append(childFields,
					child, WdCompiledFldChar.class);
		}
	}

	/**
	 * 获取当前对象的所属段落对象。
	 * 
	 * @return 所属的 word 段落元素对象。
	 */
	public WdParagraph getOwnerParagraph() {
		// Walks up from the fldChar's parent and returns the nearest enclosing paragraph, or null
		// when none encloses it.
		XdmElement p = this.fldChar.getParent();
		while (p != null) {
			if (p instanceof WdParagraph) {
				return (WdParagraph) p;
			}
			p = p.getParent();
		}
		return null;
	}

	/**
	 * 获取当前对象的所属文本水平计算单元对象。
	 * 
	 * @return 所属的 word r 元素对象。
	 */
	public WdR getOwnerRun() {
		// Same upward walk as getOwnerParagraph, stopping at the nearest enclosing run instead.
		XdmElement p = this.fldChar.getParent();
		while (p != null) {
			if (p instanceof WdR) {
				return (WdR) p;
			}
			p = p.getParent();
		}
		return null;
	}

	/**
	 * Used to test whether a run lies strictly between a child's begin and end markers.
	 */
	public int getDocumentOrder() {
		return this.fldChar.getDocumentOrder();
	}

	/**
	 * Handles a field whose begin and end share a paragraph; it returns without writing anything
	 * when the end is missing or in another paragraph. For example, runs [begin, instr " HYPERLINK
	 * x ", separate, text "site", end] give code "HYPERLINK x" and result "site".
	 */
	private void compileInParagraph(WordDocument document,
			FieldCompileContext context) {
		WdParagraph docParagraph = getOwnerParagraph();
		List<WdR> rs = XdmHelper.getTypedChildren(docParagraph,
				WordDocument.r);
		if (this.getEndFldChar() == null)
			return;
		
		if (docParagraph == null || docParagraph != this.getEndFldChar()
				.getOwnerParagraph())
			return;
		
		WdR startRun = getOwnerRun();
		WdR endRun = getEndFldChar().getOwnerRun();
		WdFieldType fieldType = WdFieldType.wdFieldEmpty;
		boolean inCodeRegion = false;
		boolean codeComplete = false;
		StringBuilder result = new StringBuilder();
		StringBuilder code = new StringBuilder();

		for (int i = 0; i < rs.size(); i++) {
			WdR r = rs.get(i);

			// The start run holds the begin marker itself, so it only switches on code collection
			// and adds no text.
			if (r == startRun) {
				inCodeRegion = true;
				continue;
			}

			// Only a "separate" run seen after the start run ends the code part; before the start
			// run it is treated like any other run and adds nothing.
			if (inCodeRegion && "separate".equals(r.getFldCharType())) {
				codeComplete = true;
				continue;
			}

			if (codeComplete) {
				if (endRun == r)
					break;

				result.append(r.getInnerText());
			}
			else {
				// If the end run comes before any "separate", the result stays empty and
				// codeComplete stays false, so the no-result branches below apply.
				if (endRun == r)
					break;
				if (inCodeRegion)
					code.append(r.getInstrText());
			}
		}
		String codeText = code.toString().trim();
		
		// 处理特殊公式
		if (codeText.startsWith("=")) {
			fieldType = WdFieldType.wdFieldExpression;
		}else {
			// Splitting drops empty tokens, so all-whitespace code yields zero words; then only an
			// empty value is written and the node's type is left as it was.
			String[] blocks = StringUtils.split(codeText, " ");
			if (blocks.length == 0) {
				fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE, "");
				return;
			}
			
			fieldType = WdFieldType.get(blocks[0]);
			
		}
		// The type is stored before the switch so getFieldType reflects it afterwards.
		fldChar.setFieldType(fieldType);
		switch(fieldType) {
		case wdFieldEmpty:
			fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE, "");
			return;
		// The break falls through to the codeComplete check, so a link with a "separate" run gets
		// the same result text written twice.
		case wdFieldLink:
			// 处理链接域
			fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE, result.toString());
			break;
			
		case wdFieldMacroButton:
			// 处理宏按钮
			parseMacroButton(code.toString());
			return;	
		default:
			break;
		}
		
		// Every type that reaches here and has a "separate" run ends with its result text as
		// value; the formula and include branches below only see fields with no result part.
		if (codeComplete) {
			fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE, result.toString());
			return;
		}
		
		if (fieldType == WdFieldType.wdFieldFormula) {
			// 处理普通公式
			String eq = codeText.substring(2).trim();
			eq = CLRString.trimAll(eq);
			
			String preffix = "\\o\\ac(";
			// Conversion needs the exact prefix, a closing parenthesis, exactly two
			// comma-separated parameters and the first parameter equal to the given circle
			// character.
			if (eq.startsWith(preffix) && eq.endsWith(")")) {
				String normal = eq.substring(preffix.length(), eq.length() - 1);
				String[] params = StringUtils.split(normal, ',');
				
				// 在框的圆圈序号
				if (params.length == 2 && "\u25cb".equals(params[0])) {
					int order = Int32.parse(params[1], 0);
					// Orders outside 1..10 fall through to the error attribute below.
					if(order > 0 && order <= 10)
					{
						String codes = "\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2469";
						// The order is 1-based, so order 3 takes the character at index 2 of the
						// ten-character table.
						char ch = codes.charAt(order -1);
						fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE, String.valueOf(ch));
						return;
					}
				}
			}
			
		
			// 不能处理的公式
			fldChar.setAttribute(WdFldChar.QNAME_FLD_ERROR, "EQ-001:公式无法转为普通文本，建议使用图片表示");
			return;
		}
		
		if (fieldType == WdFieldType.wdFieldIncludeText || fieldType == WdFieldType.wdFieldIncludePicture) {
			fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE, "");
			return;
		}
		
		// All remaining types without a result part get an empty value.
		fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE, "");
		return;

	}

	/**
	 * Returns at once, so the macro-button path in both compile methods ends without this class
	 * writing a value for that field.
	 */
	private void parseMacroButton(String macro) {
		if (true) {
			return;
		}

		macro = (macro == null)  ? "" : macro.trim();
		if (macro.length() <= 32 || (macro.charAt(0) != 'M' && macro.charAt(1) != 'M'))
		{
			return;
		}
		
		macro = macro.trim();
		if (macro.startsWith("MACROBUTTON")) {
			String metaKey = null;
			String[] blocks = StringUtils.splitByWholeSeparator(macro, "MACROBUTTON");
			for (String block : blocks) {
				int start = 0;
				int pos = block.indexOf('\u221A', start);
				while (pos != -1) {
					String key = null;
					start = block.indexOf(' ', pos + 2);
					if (start > pos)
						key = block.substring(pos + 1, start).trim();
					else
						key = block.substring(pos + 1);
					if (metaKey == null)
						metaKey = key;
					else
						metaKey += "  " + key;

					if (start == -1)
						break;

					pos = block.indexOf('\u221A', start);
				}
			}

			if (StringUtils.containsIgnoreCase(macro, "SnrToggleCheckbox")) {
				fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE,
						(metaKey == null) ? "" : metaKey);
			}
		}
	}

	/**
	 * Handles fields that contain child fields. It starts from the runs of the owner paragraph.
	 * When the end marker lies in a later paragraph, it uses the run chain from the start run
	 * instead. Runs inside any child's range are removed, so nested field text stays out of this
	 * field's code and result. The remaining runs are then scanned as in compileInParagraph.
	 */
	private void compileAcrossParagraphs(WordDocument document,
			FieldCompileContext context) {
		WdParagraph docParagraph = getOwnerParagraph();
		List<XdmElement> rs = XdmHelper.getTypedChildren(docParagraph,
				WordDocument.r);

		boolean hasChild = childFields != null && childFields.length > 0;
		if (this.getEndFldChar() == null)
			return;

		List<XdmElement> keeps = new ArrayList<XdmElement>();
		/** 1. 获取：获取当前 Field Begin 之后所有的 word r 元素节点 */
		if (docParagraph != null
				&& docParagraph != this.getEndFldChar().getOwnerParagraph()) {
			try {
				// When the end lies in another paragraph, the paragraph's runs are replaced by the
				// run holding the begin fldChar and every r element after it, up to the end of the document. The scan
				// below stops at the end run. A failure is only logged, so the list may be partly
				// filled.
				rs.clear();
				XdmNode nextNode = getOwnerRun();
				while (nextNode != null) {
					if (nextNode.isElement()
							&& nextNode.getLocalName().equals("r")) {
						rs.add((XdmElement) nextNode);
					}
					nextNode = (XdmNode) nextNode.getNextNode();
				}
			} catch (Throwable error) {
				logger.warn("compile parent Field :" + error.getMessage());
			}
		}

		if (hasChild) {
			/** 1.1 处理：跳过子域范围内的所有水平元素 */
			for (WdCompiledFldChar child : childFields) {
				int start = child.getDocumentOrder();
				WdFldChar end = child.getEndFldChar();
				// A child with no end marker has no range, so its runs stay in the list.
				if (end == null)
					continue;

				int endOrder = end.getDocumentOrder();
				// Walks backwards so that removing index i does not shift runs not yet visited.
				for (int i = rs.size() - 1; i > -1; i--) {
					int order = rs.get(i).getDocumentOrder();
					// Both bounds are exclusive: a run is removed only when its order is strictly
					// between the child's begin and end fldChar orders.
					if (start < order && order < endOrder) {
						keeps.add(rs.get(i));
						rs.remove(i);
					}
				}
			}
		}

		/** 2. 在同一段落内的范围中，获取域，域代码及域后文本 */
		if (docParagraph != null
				&& docParagraph == this.getEndFldChar().getOwnerParagraph()) {

			WdR startRun = getOwnerRun();
			WdR endRun = getEndFldChar().getOwnerRun();
			boolean inCodeRegion = false;
			boolean codeComplete = false;
			StringBuilder result = new StringBuilder();
			StringBuilder code = new StringBuilder();

			for (int i = 0; i < rs.size(); i++) {
				WdR r = (WdR) rs.get(i);

				if (r == startRun) {
					inCodeRegion = true;
					continue;
				}

				if (inCodeRegion && "separate".equals(r.getFldCharType())) {
					codeComplete = true;
					continue;
				}

				if (codeComplete) {
					if (endRun == r)
						break;

					result.append(r.getInnerText());
				} else {
					if (endRun == r)
						break;
					if (inCodeRegion)
						code.append(r.getInstrText());
				}
			}
			String[] blocks = StringUtils.split(code.toString().trim(), " ");
			if (blocks.length > 0) {
				WdFieldType fieldType = WdFieldType.get(blocks[0]);
				fldChar.setFieldType(fieldType);

				switch (fieldType) {
				case wdFieldLink:// 处理链接域
					fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE, result.toString());
					break;
					
				case wdFieldMacroButton:	// 处理宏按钮
					parseMacroButton(code.toString());
					return;
					
				default:
					break;
				}

			}

			// A result part overrides any value written in the switch, whatever the type.
			if (codeComplete) {
				fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE, result.toString());
			}

			return;
		}

		// Reached when the end is in another paragraph or no paragraph encloses the field; the
		// scan stops at the end run.
		WdR startRun = getOwnerRun();
		WdR endRun = getEndFldChar().getOwnerRun();
		boolean inCodeRegion = false;
		boolean codeComplete = false;
		StringBuilder result = new StringBuilder();
		StringBuilder code = new StringBuilder();

		for (int i = 0; i < rs.size(); i++) {
			WdR r = (WdR) rs.get(i);

			if (r == startRun) {
				inCodeRegion = true;
				continue;
			}

			if (inCodeRegion && "separate".equals(r.getFldCharType())) {
				codeComplete = true;
				continue;
			}

			if (codeComplete) {
				if (endRun == r)
					break;

				result.append(r.getInnerText());
			} else {
				if (endRun == r)
					break;
				if (inCodeRegion)
					code.append(r.getInstrText());
			}
		}
		// With no instruction words the node keeps its earlier type, and the switch below reads
		// that type through getFieldType.
		String[] blocks = StringUtils.split(code.toString().trim(), " ");
		if (blocks.length > 0) {
			WdFieldType fieldType = WdFieldType.get(blocks[0]);
			fldChar.setFieldType(fieldType);
		}

		switch (getFieldType()) {
		case wdFieldLink: // 处理链接域
			fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE, result.toString());
			break;
			
		case wdFieldMacroButton:	// 处理宏按钮
			parseMacroButton(code.toString());
			return;	
			
		default:
			break;
		}

		if (codeComplete) {
			switch (getFieldType()) {
			// TOC fields are not given their result text as value, unlike every other type here.
			case wdFieldTOC:
				break;

			default:
				fldChar.setAttribute(WdFldChar.QNAME_FLD_VALUE, result.toString());
				break;
			}
		}

	}

	/**
	 * Children are compiled before their parent, so nested fields get their attributes first. A
	 * field with children always takes the cross-paragraph path, even inside one paragraph. A
	 * childless field whose end marker is unset is left untouched.
	 */
	public void compile(WordDocument doc, FieldCompileContext ctx) {
		boolean hasChild = childFields != null && childFields.length > 0;

		if (hasChild) {
			for (WdCompiledFldChar child : childFields) {
				child.compile(doc, ctx);
			}

			// 处理包含子域的域
			this.compileAcrossParagraphs(doc, ctx);
			return;
		}

		// 处理段落内部的域
		if (this.getEndFldChar() != null)
			this.compileInParagraph(doc, ctx);
	}
}
