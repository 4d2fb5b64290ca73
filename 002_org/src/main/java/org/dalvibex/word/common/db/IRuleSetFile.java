/*
 * Row pairing a rule set id with a rule id.
 */
package org.dalvibex.word.common.db;

public interface IRuleSetFile extends IRow {

	String getRuleSetId();

	String getRuleId();
}
