/*
 * Industry row exposing its industry code and the value of getIndZhCn.
 */
package org.dalvibex.word.common.db;

/**
 * 
 * 行业代码
 *
 */
public interface IIndustry extends IRow {

	String getIndustryCode();

	String getIndZhCn();
}
