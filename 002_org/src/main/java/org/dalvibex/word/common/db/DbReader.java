/*
 * Runs a named query with a parameter map into a RowSetDynaClass, and calls a named procedure
 * returning a boolean.
 */
package org.dalvibex.word.common.db;

import java.util.Map;

import org.apache.commons.beanutils.RowSetDynaClass;

/**
 * 数据读取接口
 *
 */
public interface DbReader {

	RowSetDynaClass queryByParams(String queryName, Map<String, Object> params);

	boolean callProcedure(String procName, Map<String, Object> params);

}
