/*
 * One header cell: its text and the column it belongs to, which defaults to 0. The setters return
 * this for chaining, as in new HeaderCell().setText("Total").setColumnIndex(2).
 */
package org.dalvibex.meta.concept;

public class HeaderCell {

	public HeaderCell(){
		
	}
	
	public HeaderCell(String text){
		this.text=text;
	}
	
	public HeaderCell(String text,int column){
		this.columnIndex=column;
		this.text=text;
	}
	
	public String getText() {
		return text;
	}

	public HeaderCell setText(String text) {
		this.text = text;
		return this;
	}
	
	public int getColumnIndex() {
		return columnIndex;
	}

	public HeaderCell setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
		return this;
	}

	private String text;
	//属于第几列
	private int columnIndex;
	
}
