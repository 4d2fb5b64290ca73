/*
 * Row pairing a configuration set id with a configuration id.
 */
package org.dalvibex.word.common.db;

public interface IConfigSetFile extends IRow {

	String getConfigSetId();

	String getConfigId();
}
