/*
 * Validator shell: both constructor and check do nothing.
 */
package org.dalvibex.word.report.semantic;

public class WordSemanticValidator {

	public WordSemanticValidator(){
		
	}
	
	
	public void check(){
	}
	
}
