/*
 * Unchecked exception carrying only the message given to its constructor, so throwing it needs no
 * throws clause.
 */
package org.dalvibex.word.report;

/**
 * 没有将文档表格与模板进行关联的异常信息。
 */
public class SheetMappingNotFound extends RuntimeException {
	private static final long serialVersionUID = 3110640338551490146L;

	public SheetMappingNotFound(String string) {
		super(string);
	}
}
