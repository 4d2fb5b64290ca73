/*
 * Enumerates three client kinds, each carrying a fixed lowercase name that value() returns.
 */
package org.dalvibex.eureka;

public enum EurekaClientType {

	UFMS("ufms"),
	
	FIRSS("firss"),
	
	BMS("bms");
	
	private EurekaClientType( String clientName) {
		
		this.clientName = clientName;
	}
	
	private String clientName;
	
	public String value() {
		
		return clientName;
	}
	
}
