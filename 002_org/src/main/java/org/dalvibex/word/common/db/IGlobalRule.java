/*
 * Row for one rule entry: its id, URI, industry code and description.
 */
package org.dalvibex.word.common.db;

public interface IGlobalRule extends IRow {

	String getRuleId();

	String getRuleURI();

	String getIndustryCode();

	String getRuleDesc();
}
