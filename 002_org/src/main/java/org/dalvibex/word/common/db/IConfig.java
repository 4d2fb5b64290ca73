/*
 * Row for one configuration entry: its id, URI, industry code and description.
 */
package org.dalvibex.word.common.db;

public interface IConfig extends IRow {

	String getId();

	String getConfigURI();

	String getIndustryCode();

	String getConfigDesc();

}
