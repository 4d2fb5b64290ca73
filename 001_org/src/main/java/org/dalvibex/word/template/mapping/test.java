/*
 * Entry point whose main method only assigns a JSON chart description string and a null object to
 * locals.
 */
package org.dalvibex.word.template.mapping;

public class test {

	public static void main(String[] args) {
		String st = "{\"Type\":5,\"Name\":\"test\",\"Size\":\"450|400\",\"Colors\":\"\",\"BackGround\":null,\"DataSetCode\":\"Chart.month.price.price\",\"Path\":\"\"}";
		Object ds=null;
		
		

	}

}
