/*
 * Currency row with code, name and begin and end dates; isValid tests a given date string.
 */
package org.dalvibex.word.common.db;

/**
 * 货币代码
 *
 */
public interface ICurrency extends IRow {

	String getCurrencyCode();

	String getBeginDate();

	String getEndDate();

	String getCurrencyZh();

	boolean isValid(String date);
}
