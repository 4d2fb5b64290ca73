/*
 * A picture item that keeps its pie-data string in its own field, through overridden accessors on
 * MapItem.
 */
package org.dalvibex.word.template.mapping;

public class MapPicture extends MapItem{
	public MapPicture(DocumentMapping docMap) {
		super(docMap);
	}
	
	@Override
	public String getPieData(){
		return this.pieData;
	}
	@Override
	public void setPieData(String pieData){
		this.pieData = pieData;
	}
	private String pieData;
}
