/*
 * Holds one spreadsheet cell. It has a text value and a type, plus a formula string that WorkBook
 * writes instead of the text when the type is valHyperLink.
 */
package org.dalvibex.meta.rule;

public class CellValue {
	private String value;
	private ExcelValueType type;
	private String formulaValue;

	public CellValue(String val, ExcelValueType valType) {
		value = val;
		type = valType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ExcelValueType getType() {
		return type;
	}

	public void setType(ExcelValueType type) {
		this.type = type;
	}

	public String getFormulaValue() {
		return formulaValue;
	}

	public void setFormulaValue(String formulaValue) {
		this.formulaValue = formulaValue;
	}
}
