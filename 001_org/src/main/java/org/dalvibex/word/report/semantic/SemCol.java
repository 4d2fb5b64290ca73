/*
 * Describes one table column read from an XML element: its title, item tag, label, column number,
 * row number and per-row header captions. Load reads the title, addr and ar attributes, then turns
 * each attribute named R plus a number into a CellCaption for that row. GetHeaderCell picks which
 * caption heads a given row. When none fits, it falls back to the column itself, whose source
 * label is its title.
 */
package org.dalvibex.word.report.semantic;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;

/**
 * 表格列定义，用2003XML的模型表达
 *
 */
public class SemCol  extends SemBase  implements IHeaderCell {
	
	private String title;
	
	/**
	 * 概念标签， 字符串ID
	 */
	private String itemTag;
	
	/**
	 * 概念标签
	 */
	private String label;
	
	
	private List<CellCaption> cellCaptions;

	/**
	 * 列号
	 */
	private int colIndex;
	
	private int rowIndex;
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getItemTag() {
		return itemTag;
	}

	public void setItemTag(String itemTag) {
		this.itemTag = itemTag;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<CellCaption> getCellCaptions() {
		return cellCaptions;
	}

	public void setCellCaptions(List<CellCaption> cellCaptions) {
		this.cellCaptions = cellCaptions;
	}

	public int getColIndex() {
		return colIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	/**
	 * A column counts as empty only when its title is empty and no caption list exists. An empty
	 * caption list still counts as non-empty.
	 */
	public boolean isEmpty(){
		if(StringUtils.isEmpty(getTitle()) && cellCaptions == null)
			return true;
		else return false;
	}
	
	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	/**
	 * 获取标签原始文本
	 */
	@Override
	public String getSourceLabel() {
		return this.title;
	}


	@Override
	public void Load(XdmElement node) {
        this.title = node.getAttributeValue("title");
        this.colIndex = Int32.parse(node.getAttributeValue("addr"), -1);
        
        String ar = node.getAttributeValue("ar");
        // The row index is set only when ar is present, so otherwise it keeps its earlier value.
        if(!StringUtils.isEmpty(ar)) {
        	this.rowIndex = Int32.parse(ar, -1);
        }
        
        try {
			for (Node subNode : node.getAttributes()) {
				XdmAttribute attr = subNode instanceof XdmAttribute ? (XdmAttribute)subNode : null;
				if(attr != null){
					String name = attr.getNodeName().getLocalPart();
					// For example, an attribute R2 yields a caption on row 2 holding the
					// attribute's text. A name such as Rx parses to the -1 fallback and is
					// skipped.
					if(name.startsWith("R")) {
						int row = Int32.parse(name.substring(1), -1);
						if(row != -1) {
							CellCaption caption = new CellCaption();
							caption.setRowIndex(row);
							caption.setSourceLabel(attr.getInnerText());
							
							if(this.cellCaptions == null)
								this.cellCaptions = new ArrayList<CellCaption>();
							this.cellCaptions.add(caption);
						}
					}
				}
			}
		} catch (DataModelException e) {
			// On this exception the captions read so far are kept and loading simply ends.
			e.printStackTrace();
		}
	}

	public void AddCellCaption(CellCaption cap) {
		if(this.cellCaptions == null)
			this.cellCaptions = new ArrayList<CellCaption>();
		this.cellCaptions.add(cap);
	}

	/**
	 * 获取特定行的表头
	 * @param rowIndex
	 * @return
	 */
	public IHeaderCell GetHeaderCell(int rowIndex) {
		if(this.cellCaptions != null) {
			for (int i = this.cellCaptions.size() - 1; i > -1; i--) {
				CellCaption caption = this.cellCaptions.get(i);
				if(caption.getRowIndex() < rowIndex)
					return caption;				
			}
			return this;
		}else
			return this;
	}

	
}
