package org.dalvibex.meta.rule;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/** 工作表的数据源 */
public class SheetDataSource {

	/**
	 * Data is stored by column: each column list starts with its title cell and grows by one per
	 * SetValue. Row count is read from the first column, so every column must be set once per row.
	 */
	public SheetDataSource(String title, String columnTitles) {
		sheetTitle = title;
		titleList = columnTitles;
		initColumns();
		assignSheetName();
	}

	private void initColumns() {
		if (titleList == null || titleList.length() == 0)
			return;
		String[] columnArr = titleList.split(",");
		for (String column : columnArr) {
			ArrayList<CellValue> ary = new ArrayList<CellValue>();
			ary.add(new CellValue(column, ExcelValueType.valString));
			columns.add(ary);
			columnsByTitle.put(column, ary);
		}
	}

	/**
	 * Takes the trimmed title cut to 20 characters and adds a suffix while the name is taken: "A"
	 * becomes "A1", then "A12". The suffix can push the name past 20 characters. The name list is
	 * static; exportRules clears it for each new workbook. The title must not be null.
	 */
	private void assignSheetName() {
		sheetName = StringUtils.trim(sheetTitle);
		if (sheetName.length() > 20)
			sheetName = sheetName.substring(0, 20);
		int i = 1;
		while (usedSheetNames.contains(sheetName)) {
			sheetName = new StringBuilder(sheetName).append(i).toString();
			i++;
		}
		usedSheetNames.add(sheetName);
	}

	/** 工作表标题 */
	private String sheetTitle = null;
	private String sheetName = null;

	/** 逗号分隔的列标题 */
	private String titleList = null;
	private ArrayList<ArrayList<CellValue>> columns = new ArrayList<ArrayList<CellValue>>();

	/** 列标题字典 */
	private HashMap<String, ArrayList<CellValue>> columnsByTitle = new HashMap<String, ArrayList<CellValue>>();

	/** 已使用的工作表名称，防止重名 */
	static ArrayList<String> usedSheetNames = new ArrayList<String>();

	/**
	 * Unknown column titles are ignored, and null is stored as an empty string.
	 */
	public void SetValue(String columnTitle, String val) {
		if (!columnsByTitle.containsKey(columnTitle))
			return;
		if (val == null)
			columnsByTitle.get(columnTitle).add(new CellValue("", ExcelValueType.valString));
		else
			columnsByTitle.get(columnTitle).add(new CellValue(val, ExcelValueType.valString));
	}

	public void SetValue(String columnTitle, CellValue value) {
		if (!columnsByTitle.containsKey(columnTitle))
			return;
		if (value == null)
			columnsByTitle.get(columnTitle).add(new CellValue("", ExcelValueType.valString));
		else
			columnsByTitle.get(columnTitle).add(value);
	}

	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * Includes the column header row.
	 */
	public int getRowCount() {
		if (columns.size() > 0)
			return columns.get(0).size();
		return 0;
	}

	public String getSheetTitle() {
		return sheetTitle;
	}

	public void setSheetTitle(String title) {
		sheetTitle = title;
	}

	public ArrayList<ArrayList<CellValue>> getSourceData() {
		return columns;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
}
