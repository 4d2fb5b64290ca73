/*
 * Two report kinds, period and temp, each returning its fixed lowercase name from value().
 */
package org.dalvibex.eureka;

public enum ReportType {

	PERIOD("period"),
	
	TEMP("temp");
	
	private ReportType( String typeName) {
		
		this.typeName = typeName;
	}
	
	private String typeName;
	
	public String value() {
		
		return typeName;
	}
	
}
