/*
 * Wraps one XSSFWorkbook that is either created empty or read from an xlsx file, then gains sheets
 * and is written to disk. The other methods use that workbook, so createNewWorkBook or open must
 * run first. writeSheet turns a SheetDataSource, which stores data as a list of columns, into
 * rows: the sheet title goes in row 0, and cell k of every column goes in row k+1. Hyperlink cells
 * become formulas with an underlined blue style, and text cells get a bordered, wrapped data
 * style.
 */
package org.dalvibex.meta.rule;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** XSSFWorkbook 工作簿的封装 */
public class WorkBook {
     /** 定义一个工作簿 */
	private XSSFWorkbook workbook = null;

	/**
	 * 创建新工作簿
	 */
	public void createNewWorkBook() {
		// A second call keeps the existing workbook and only prints a notice.
		if (workbook == null) {
			workbook = new XSSFWorkbook();
		} else {
			System.out.println("工作簿对象已存在，请先释放再创建!");
		}
	}

	/**
	 * Adds row 0 with one string cell to the first sheet, so the workbook must already contain a
	 * sheet.
	 */
	public void createRow() {
		// 获取工作簿的第一个sheet
		XSSFSheet sheet = workbook.getSheetAt(0);
		// 创建行
		Row row = null;
		// 1、创建一行,0表示第一行
		row = sheet.createRow(0);
		// 创建列
		Cell cell = null;
		// 2、在刚创建的行中创建第一个单元格
		cell = row.createCell(0, Cell.CELL_TYPE_STRING);
	}

	/**
	 * 读取文件
	 * 
	 * @throws IOException
	 */
	public void open(String filePath) throws IOException {
		// Reads the file only when no workbook exists yet; otherwise it prints a notice and keeps
		// the current one. I/O errors propagate to the caller.
		try {
			if (workbook == null) {
				FileInputStream fis = new FileInputStream(filePath);
				try {
					workbook = new XSSFWorkbook(fis);
					fis.close();
				} finally {
					fis.close();
				}
			} else {
				System.out.println("工作簿对象已存在，请先释放再创建!");
			}
		} catch (FileNotFoundException e) {
			throw e;
		}
	}

	public XSSFSheet createSheet(String sheetName) {
		return workbook.createSheet(sheetName);
	}

	/**
	 * @param saveFilePath 要保存的xlsx文件路径
	 */
	public void save(String saveFilePath) throws IOException {
		// A file that cannot be opened, like any other write error, is thrown to the caller.
		try {
			FileOutputStream fos = new FileOutputStream(saveFilePath);
			try {
				workbook.write(fos);
				fos.flush();
				fos.close();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			throw e;
		}
	}

	public XSSFWorkbook getWorkBook() {
		return workbook;
	}

	public XSSFSheet getWorkSheet(int sheetIndex) {
		XSSFSheet rez = null;
		if (workbook != null) {
			rez = workbook.getSheetAt(sheetIndex);
		}
		return rez;
	}

	/**
	 * Returns null when there is no workbook or no sheet of that name, and fillSheetData relies on
	 * that null.
	 */
	public XSSFSheet getWorkSheet(String sheetName) {
		XSSFSheet rez = null;
		if (workbook != null) {
			rez = workbook.getSheet(sheetName);
		}
		return rez;
	}

	/**
	 * The name must not already be used in the workbook, because POI rejects duplicate sheet
	 * names.
	 */
	public void addNewDataSheet(SheetDataSource sheetDlg) {
		XSSFSheet sheet = workbook.createSheet(sheetDlg.getSheetName());
		writeSheet(sheet, sheetDlg);
	}

	/**
	 * Writes into an existing sheet of the same name if there is one, such as the catalog sheet
	 * created up front; otherwise it adds a new sheet.
	 */
	public void fillSheetData(SheetDataSource sheetDlg) {
		XSSFSheet sheet = getWorkSheet(sheetDlg.getSheetName());

		if (sheet == null) {
			addNewDataSheet(sheetDlg);
		} else {
			writeSheet(sheet, sheetDlg);
		}
	}

	/**
	 * Example: a source with title T and columns A and B, each holding a header and one value,
	 * gives T in row 0, the headers in row 1 and the values in row 2. Each call adds two new
	 * styles and fonts to the workbook.
	 */
	private void writeSheet(XSSFSheet sheet, SheetDataSource sheetDlg) {
		/** 工作表标题 */
		Row titleRow = sheet.createRow(0);
		Cell cell = titleRow.createCell(0, Cell.CELL_TYPE_STRING);

		/** 数据区 */
		CellStyle dataStyle = createDataStyle();
		CellStyle hyperLinkStyle = createLinkStyle();
		cell.setCellStyle(dataStyle);
		cell.setCellValue(sheetDlg.getSheetTitle());

		// The row count is taken from the first column. Every column needs at least that many
		// cells, or get fails. Columns are auto-sized once, when the third data row is written,
		// using only the rows present at that point.
		for (int dataRowIndex = 1; dataRowIndex <= sheetDlg.getRowCount(); dataRowIndex++) {
			Row row = sheet.createRow(dataRowIndex);

			/** 填充数据 */
			int currentColIndex = 0;
			for (ArrayList<CellValue> column : sheetDlg.getSourceData()) {
				CellValue value = column.get(dataRowIndex - 1);
				switch (value.getType()) {
				case valString:
					cell = row.createCell(currentColIndex, Cell.CELL_TYPE_STRING);
					cell.setCellValue(value.getValue());
					cell.setCellStyle(dataStyle);
					break;
				case valHyperLink:
					cell = row.createCell(currentColIndex, Cell.CELL_TYPE_FORMULA);
					cell.setCellFormula(value.getFormulaValue());
					cell.setCellStyle(hyperLinkStyle);
					break;
				default:
					cell = row.createCell(currentColIndex, Cell.CELL_TYPE_STRING);
					cell.setCellValue(value.getValue());
					break;
				}

				/** 自动列宽 */
				if (dataRowIndex == 3)
					sheet.autoSizeColumn(currentColIndex);

				currentColIndex++;
			}
		}
	}

	/**
	 * Left-aligned and vertically centred, with a 10-point black font, wrapped text, and a thin
	 * border on all four sides.
	 */
	private CellStyle createDataStyle() {
		CellStyle cs1 = workbook.createCellStyle();
		cs1.setAlignment(CellStyle.ALIGN_LEFT);
		cs1.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		/**********************单元格字体**********************/
		Font f2 = workbook.createFont();
		f2.setFontHeightInPoints((short) 10);
		f2.setColor(HSSFColor.BLACK.index);
		f2.setFontName("宋体");
		cs1.setFont(f2);
		/**********************单元格字体**********************/
		/** 自动换行 */
		cs1.setWrapText(true);
		cs1.setBorderBottom((short) 1);
		cs1.setBorderLeft((short) 1);
		cs1.setBorderRight((short) 1);
		cs1.setBorderTop((short) 1);
		cs1.setWrapText(true);
		return cs1;
	}

	/**
	 * Blue underlined font with the same thin borders and wrapping, used for the formula cells in
	 * the catalog.
	 */
	private CellStyle createLinkStyle() {
		CellStyle cs1 = workbook.createCellStyle();
		Font f2 = workbook.createFont();
		/** 下划线 */
		f2.setUnderline(Font.U_SINGLE);
		f2.setColor(HSSFColor.BLUE.index);
		cs1.setFont(f2);
		cs1.setBorderBottom((short) 1);
		cs1.setBorderLeft((short) 1);
		cs1.setBorderRight((short) 1);
		cs1.setBorderTop((short) 1);
		cs1.setWrapText(true);
		return cs1;
	}
}
