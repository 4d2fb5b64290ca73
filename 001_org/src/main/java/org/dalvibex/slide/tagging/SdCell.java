/*
 * Table cell element of a slide document that reads its text, column span, vertical merge state
 * and content controls, and can wrap itself in a new content control or remove itself. Text is
 * cached in cellText and the merge state in _vmType, so clear and reset must be called after the
 * cell's children change for later reads to see new content. getRowSpan and isLogicDecedantOf
 * first call NormalizeMatrix on the owner table, then index its logic rows by physical row index
 * and logic column.
 */
package org.dalvibex.slide.tagging;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.Fact;

import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.tagging.ValueType;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.XdmConstants;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class SdCell extends XdmElement
{
	private static final long serialVersionUID = 1L;

	/**
	 * 获取 NULL 结构。
	 */
	public static final Object NULL = new Object();

	/**
	 * Cache filled by getInnerText and dropped by clear.
	 */
	private String cellText;

	/**
	 * Optional metadata: when present, getInnerText stores the gridSpan value here, gridSpan
	 * returns it, and isSimpleNumber and containHeaderWords read its valueType and text.
	 */
	CellMeta _meta;

	class CellMeta
	{
		/**
		 * Bit flags compared against ValueType constants.
		 */
		int valueType;
		void reset2()
		{
		}

		int gridSpan;

		String text;
	}

	/**
	 * Position in the list returned by the enclosing row's getCells, or -1 when the cell has no
	 * SdRow ancestor.
	 */
	public int getColumnIndex()
	{
		SdRow tr = this.getRow();
		if (tr != null)
			return tr.getCells().indexOf(this);

		return -1;
	}

	/**
	 * Reading the properties may change the document: a missing a:tcPr in the DrawingML namespace
	 * is created and placed as the first child.
	 */
	public final XdmElement getTcPr()
	{
		XdmElement pr = this.element(SlideDocument.tcPr);
		if (pr == null)
		{
			pr = getOwnerDocument().createElement("a", "tcPr", "http://schemas.openxmlformats.org/drawingml/2006/main");
			this.prependChild(pr);
		}
		return pr;
	}

	SdCell(String prefix, String localName, String uri, XdmDocument document)
	{
		super(prefix, localName, uri, document);
	}

	@Override
	public String getInnerText()
	{
		// Only direct element children are read; tcPr adds no text but its gridSpan val is copied
		// into _meta when one exists, and every other element contributes text through appendText.
		// The result stays cached until clear, so later edits are not seen.
		if (cellText == null)
		{
			StringBuilder sb = new StringBuilder();
			{
				XdmNode node = getFirstChild();
				while (node != null)
				{
					// 2: 元素节点
					if (node.getNodeNature() == 2)
					{
						if (node.getLocalName() == "tcPr")
						{
							XdmNode pr = node.getFirstChild();
							while (pr != null)
							{
								if (pr.getNodeNature() == 2)
								{
									if ((pr.getLocalName() == "gridSpan") && (this._meta != null))
									{
										this._meta.gridSpan = Integer.valueOf(pr.getAttributeValue(SlideDocument.val));
									}
								}
								pr = pr.getNextSibling();
							}
						}
						else
							appendText(node, sb);
					}
					node = node.getNextSibling();
				}
			}
			cellText = sb.toString();
		}
		return cellText;
	}

	/**
	 * Recurses through element children, appending text nodes in document order; the listed
	 * property and instruction elements are skipped together with their whole subtree, so for
	 * txBody, p, rPr and r holding "12", only "12" is appended.
	 */
	private void appendText(XdmNode node, StringBuilder sb)
	{
		XdmNode child = node.getFirstChild();
		while (child != null)
		{
			switch (child.getNodeNature())
			{
			case 2: // 元素节点
				String cName = child.getLocalName();
				if ((cName == "p") || (cName == "r") || (cName == "txBody"))
				{
					appendText(child, sb);
				}
				else if ((cName == "pPr") || (cName == "spacing") || (cName == "jc") || (cName == "rPr")
						|| (cName == "instrText") || (cName == "bodyPr") || (cName == "lstStyle"))
				{
					// This break leaves the switch only, so the loop goes on with the next
					// sibling.
					break;
				}
				else
				{
					appendText(child, sb);
				}
				break;

			case 7: // 文本节点
				sb.append(child.getInnerText());
				break;
			}
			child = child.getNextSibling();
		}
	}

	/**
	 * 合并列数量。
	 */
	int gridSpan()
	{
		// With _meta set its value is returned as is, which stays 0 unless getInnerText has stored
		// a gridSpan.
		if (this._meta != null)
			return this._meta.gridSpan;

		// Only the first element child is inspected: if it is tcPr its gridSpan val is returned,
		// or 1 without one; any other first element ends the search with 1.
		XdmNode c = getFirstChild();
		while (c != null)
		{
			if (c.getNodeNature() != 2)
			{
				c = c.getNextSibling();
				continue;
			}

			if (c.getLocalName() == "tcPr")
			{
				XdmNode pr = c.getFirstChild();
				while (pr != null)
				{
					if (pr.getNodeNature() == 2)
					{
						if (pr.getLocalName() == "gridSpan")
							return Integer.valueOf(pr.getAttributeValue(SlideDocument.val));
					}

					pr = pr.getNextSibling();
				}
				return 1;
			}
			break;
		}
		return 1;
	}

	boolean isSimpleNumber()
	{
		// True only when metadata exists and its value type equals Digit exactly.
		if (_meta != null && _meta.valueType == ValueType.Digit)
			return true;

		return false;
	}

	/**
	 * 是否含有标题性文字，如：账面余额， 暂时不考虑中英文。
	 */
	boolean containHeaderWords()
	{
		if (_meta != null)
		{
			// The value type may carry only Letter bits; the text then matches some words exactly
			// and others as substrings, so a text containing 比例 anywhere counts.
			if ((_meta.valueType & ValueType.Letter) == _meta.valueType)
			{
				String text = _meta.text;
				if (text.equals("余额") || text.equals("账面") || text.equals("金额") || text.contains("比例")
						|| text.contains("小计") || text.equals("坏账") || text.equals("单位名称") || text.contains("账面余额"))
					return true;
			}
		}
		return false;
	}

	/**
	 * 清空内容并等待重新解析。
	 */
	void clear()
	{
		if (this._meta != null)
		{
			this._meta.reset2();
			this._meta = null;
		}
		// Dropping the cached text makes the next getInnerText read the children again.
		this.cellText = null;
	}

	/**
	 * 高亮显示。
	 * 
	 * @param value
	 */
	void highlight(boolean value)
	{
		// Only true has an effect; the search runs backward from the last child so just the final
		// p element is passed on.
		if (value == true)
		{
			// 只设置最后一段。
			XdmNode p = this.getLastChild();
			while (p != null)
			{
				if (p.isElement() && "p".equals(p.getLocalName()))
				{
					SdParagraph.highlight(p, value);
					break;
				}

				p = p.getPreviousSibling();
			}
		}
	}

	/**
	 * 清除占位符值。
	 * 
	 * @param mapping
	 */
	public void ClearControlValue(DocumentMapping mapping)
	{
		SdContentControl sdt = this.getContentControl();
		if (sdt != null)
		{
			try {
				// A DataModelException is printed and the colour is still cleared.
				sdt.clearContentControlsIdAndContent(mapping, true);
			} catch (DataModelException e) {
				e.printStackTrace();
			}
			sdt.clearColor("");
		}
	}
	/**
	 * 获取单元格内或外层的 Sdt。
	 */
	public final SdContentControl getContentControl()
	{
		// A control inside the cell wins; otherwise enclosing elements are searched up to the row
		// or table, so a control wrapping the whole table is not returned.
		List<SdContentControl> conChildList = XdmHelper.descendants(this, SlideDocument.sdt);
		if (conChildList != null && conChildList.size() > 0)
		{
			return  conChildList.get(0) instanceof SdContentControl ? conChildList.get(0) : null;
		}
			
		XdmElement parent = this.getParent();
		while (parent != null && !(parent instanceof SdRow) && !(parent instanceof SdTable))
		{
			if (parent instanceof SdContentControl)
				return parent instanceof SdContentControl ? (SdContentControl)parent : null;

			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Same upward search as the second half of getContentControl, ignoring controls inside the
	 * cell.
	 */
	public SdContentControl getParentCellControl(){
		XdmElement parent = this.getParent();
		while (parent != null && !(parent instanceof SdRow) && !(parent instanceof SdTable))
		{
			if (parent instanceof SdContentControl)
				return parent instanceof SdContentControl ? (SdContentControl)parent : null;

			parent = parent.getParent();
		}
		return null;
	}

	private static final String[] tcWidthPath = new String[]
	{ "tcPr", "tcW" };

	public int getWidth()
	{
		// Reads the w attribute of tcPr/tcW; a cell without that element reports 0.
		XdmElement tcW = XdmHelper.Element(this, tcWidthPath);
		if (tcW != null)
		{
			return Int32.parse(tcW.getAttributeValue(SlideDocument.w), 0);
		}

		return 0;
	}

	/**
	 * 设置宽度。
	 * 
	 * @param width
	 */
	public void setWidth(int width)
	{
		// A width of 0, including a missing tcW, makes this a no-op, so no tcW is ever created
		// here; negative widths are logged and ignored.
		if (getWidth() == 0)
			return;

		if (width < 0)
		{
			LoggingService.Error("Width < 0");
			return;
		}

		XdmElement tcW = XdmHelper.Element(this, tcWidthPath);
		if (tcW != null)
		{
			tcW.setAttribute("w", "http://schemas.openxmlformats.org/presentationml/2006/main", String.valueOf(width));
		}
	}

	SdContentControl createContentControl(boolean removeStyle, boolean existsControl)
	{
		SdContentControl sdt = null;
		// Nothing is created when removeStyle is false, and null is returned.
		if (removeStyle)
		{
			// 是否已经存在。
			if (existsControl && getParent().getLocalName() == "sdtContent")
			{
				return (SdContentControl) this.getParent().getParent();
			}

			// The owner document must be a Slide for this cast to succeed.
			Slide xdoc = (Slide) this.getOwnerDocument();
			sdt = xdoc.createContentControl();

			// The new control is inserted in the cell's place first, then the cell is moved into
			// its content, leaving the cell wrapped where it stood.
			this.getParent().insertBefore(sdt, this);

			XdmElement sdtContent = sdt.getSdtContent();

			sdtContent.appendChild(this);
		}
		return sdt;
	}

	public void delete()
	{
		XdmElement p = this.getParent();
		if (p == null)
			return;

		// A cell wrapped in a presentationml sdtContent is removed together with its control;
		// otherwise only the cell leaves its parent.
		if ((p.getLocalName() == "sdtContent")
				&& (p.getNamespaceURI() == "http://schemas.openxmlformats.org/presentationml/2006/main"))
		{
			XdmElement sdt = p.getParent();

			XdmElement sp = sdt.getParent();
			if (sp != null)
				sp.removeChild(sdt);
		}
		else
		{
			p.removeChild(this);
		}
	}

	/**
	 * 获取所在行。
	 */
	public SdRow getRow()
	{
		// Walks past intervening elements such as content controls to the nearest SdRow.
		XdmElement p = this.getParent();
		while (p != null)
		{
			if (p instanceof SdRow)
				return (SdRow) p;

			p = p.getParent();
		}
		return null;
	}

	/**
	 * 物理行位置。
	 */
	public int getRowIndex()
	{
		SdRow tr = this.getRow();
		// Index among the table's physical rows; getRowSpan and isLogicDecedantOf reuse it to
		// index logic rows, so the two lists must line up.
		if (tr != null)
			return tr.getOwnerTable().getRows().indexOf(tr);

		return -1;
	}

	public SdTable getOwnerTable()
	{
		XdmElement p = this.getParent();
		while (p != null)
		{
			if (p instanceof SdTable)
				return (SdTable) p;

			p = p.getParent();
		}
		return null;
	}

	private static final QName[] vMergePath = new QName[]
	{ SlideDocument.tcPr, SlideDocument.vMerge };

	public VerticalMergeType getVerticalMergeType()
	{
		// Computed once until reset: no tcPr/vMerge gives None, vMerge present gives Merge, and a
		// val of restart gives Restart.
		if (_vmType == null || _vmType == VerticalMergeType.Unknown)
		{
			VerticalMergeType type = VerticalMergeType.None;
			XdmElement vm = XdmHelper.element(this, vMergePath);
			if (vm != null)
			{
				type = VerticalMergeType.Merge;

				String value = vm.getAttributeValue(XdmConstants.val);
				if ("restart".equals(value))
				{
					type = VerticalMergeType.Restart;
				}
			}
			_vmType = type;
		}
		return _vmType;
	}

	public Fact[] getParentTuples()
	{
		List<Fact> list = null;
		Fact tmp = getTargetFact();
		if (tmp != null)
		{
			// Ancestors of the target fact are collected nearest first, keeping only tuples; with
			// no target fact or no tuple ancestor the result is null rather than an empty array.
			XdmElement p = tmp.getParent();
			while (p != null)
			{
				if (p instanceof Fact)
				{
					Fact fact = (Fact) p;
					if (fact != null && fact.isTuple())
					{
						if (list == null)
							list = new ArrayList<Fact>();
						list.add(fact);
					}
				}
				p = p.getParent();
			}
		}

		return list == null ? null : list.toArray(new Fact[list.size()]);
	}

	public Fact getTargetFact()
	{
		// case 1，父元素是 sdt 内容时，从其所属的 Sdt 找。
		XdmElement parent = this.getParent();
		// A cell wrapped in a control takes that control's fact; otherwise the first child control
		// with a non-null fact supplies it.
		if (parent != null && "sdtContent".equals(parent.getLocalName()))
		{
			XdmElement sdtParent = parent.getParent();
			if (sdtParent instanceof SdContentControl)
				return ((SdContentControl) sdtParent).getTargetFact();
		}

		// case 2，从单元格内的 Sdt 找。
		List<SdContentControl> sdtList = XdmHelper.GetTypedChildren(this, "sdt");
		if (sdtList != null && sdtList.size() > 0)
		{
			for (SdContentControl sdt : sdtList)
			{
				if (sdt.getTargetFact() != null)
					return sdt.getTargetFact();
			}
		}
		return null;
	}

	/**
	 * 单元格纵向合并的逻辑行数，含本行。
	 */
	public int getRowSpan()
	{
		SdTable table = this.getOwnerTable();
		if (table == null)
			return 1;

		// 必须在规范化的基础上进行。
		table.NormalizeMatrix();

		int columnIndex = table.logicColumnIndex(this);
		int rowIndex = this.getRowIndex();

		// Counts following logic rows whose cell at the same column is the very same logic cell
		// object, stopping at the first row that differs or is too short; a cell shared by rows 2,
		// 3 and 4 from row 2 gives 3.
		int rowSpan = 1;
		SdLogicCell cell = table.getLogicRows().get(rowIndex).getCells().get(columnIndex);
		for (int i = rowIndex + 1; i < table.getLogicRows().size(); i++)
		{
			SdLogicRow row = table.getLogicRows().get(i);
			if (columnIndex < row.getCells().size())
			{
				SdLogicCell c = row.getCells().get(columnIndex);
				if (c == cell)
				{
					rowSpan += 1;
					continue;
				}
			}
			break;
		}
		return rowSpan;
	}

	private static final String[] gridSpanPath = new String[]
	{ "tcPr", "gridSpan" };

	public int getGridSpanCount()
	{
		// Unlike gridSpan, this ignores _meta and reads tcPr/gridSpan directly, giving 1 when the
		// element or its val is missing or empty.
		int retVal = 1;

		XdmElement gridSpanXdm = XdmHelper.Element(this, gridSpanPath);
		if (gridSpanXdm != null)
		{
			String gridSpanStr = gridSpanXdm.getAttributeValue(XdmConstants.val);
			if (gridSpanStr != null && !gridSpanStr.isEmpty())
				retVal = Integer.valueOf(gridSpanStr);
		}
		return retVal;
	}

	private static final String[] gridSpanSetPath = new String[]
	{ "tcPr", "gridSpan" };

	public void setGridSpanCount(int value)
	{
		XdmElement gridSpanXdm = XdmHelper.Element(this, gridSpanSetPath);
		if (gridSpanXdm != null)
		{
			gridSpanXdm.setAttribute(XdmConstants.val, String.valueOf(value));
		}
		else
		{
			// A missing tcPr comes from getTcPr, placed first; a missing gridSpan is created in the
			// w namespace.
			XdmElement trPr = XdmHelper.element(this, "tcPr");
			if (trPr == null)
			{
				trPr = getTcPr();
			}

			XdmElement gridSpan = XdmHelper.element(trPr, "gridSpan");
			if (gridSpan == null)
			{
				gridSpan = getOwnerDocument().createElement("w",
						"gridSpan", SlideConstants.w_NSURI);

				trPr.appendChild(gridSpan);
			}

			gridSpan.setAttribute(XdmConstants.val, String.valueOf(value));
		}
	}

	/**
	 * Unknown marks the cached merge type as not yet computed.
	 */
	private VerticalMergeType _vmType = VerticalMergeType.Unknown;

	public void reset()
	{
		_vmType = VerticalMergeType.Unknown;
	}

	/**
	 * With freeMerged, physical containment counts first; otherwise or failing that, the actual
	 * cells covered by a vertical merge in following logic rows are checked for containment in p.
	 */
	boolean isLogicDecedantOf(XdmElement p, boolean freeMerged)
	{
		if (freeMerged)
		{
			// 优先考虑物理上的包含关系。
			if (XdmHelper.isDecedantOf(this, p))
				return true;
		}

		SdTable table = this.getOwnerTable();
		if (table == null)
			return false;

		// 必须在规范化的基础上进行。
		table.NormalizeMatrix();

		int columnIndex = table.logicColumnIndex(this);
		// A cell with no logic column is never a logical descendant.
		if (columnIndex == -1)
			return false;

		int rowIndex = this.getRowIndex();
		List<SdLogicRow> rows = table.getLogicRows();
		SdLogicCell cell = rows.get(rowIndex).get(columnIndex);
		for (int i = rowIndex + 1; i < rows.size(); i++)
		{
			SdLogicRow row = rows.get(i);
			if (columnIndex < row.getCells().size() && row.getCells().get(columnIndex) == cell)
			{
				// 检查纵向合并覆盖的各行中的实际单元格。
				SdCell backCell = cell.GetBackCell(i, columnIndex, row);
				if (backCell != null && XdmHelper.isDecedantOf(backCell, p))
				{
					return true;
				}
			}
			else
				break;
		}

		return false;
	}
}
