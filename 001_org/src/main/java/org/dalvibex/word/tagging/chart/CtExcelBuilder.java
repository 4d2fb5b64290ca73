/*
 * Fills a chart's embedded workbook from document control values and XBRL data, writes the chart's
 * categories and series into its first sheet, and serializes it with a rebuilt table part.
 * buildExcelPart keeps the chart data and workbook, then runs fillControlValues before
 * writeChartCells, so values gathered into the chart data are written back in the same pass. The
 * sheet layout is row 0 for series headers, column 0 for category labels, and series values in the
 * columns from 1. getCellNames reads a per-sheet cache from cells to defined names, built from
 * definedNames, which fillControlValues must set first. save writes the workbook and replaces
 * xl/tables/table1.xml with updateTableXml's output.
 */
package org.dalvibex.word.tagging.chart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.Pair;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFName;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dalvibex.word.report.DataFixer;
import org.dalvibex.word.tagging.formula.WordContext;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;

import system.io.FastByteArrayOutputStream;
import system.io.compression.ZipStream;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.xdm.XdmElement;

public class CtExcelBuilder {
	private XSSFWorkbook workbook;
	private ChartData chartData;

	/**
	 * Reads the whole workbook from ins, and keeps it and chartData for the later writeChartCells
	 * and save calls.
	 */
	public void buildExcelPart(InputStream ins, ChartData chartData) throws IOException, InvalidFormatException,
			XMLStreamException, URISyntaxException {
		this.chartData = chartData;
		this.workbook = new XSSFWorkbook(ins);
		// 准备单元格
		fillControlValues();
		writeChartCells();
	}

	/**
	 * Does nothing without a WordContext, or when no defined name has an entry in the document
	 * mapping.
	 */
	private void fillControlValues() {
		if (getWordContext() == null)
			return;

		boolean canMap = false;
		// 先找到所有名称
		DocumentMapping dm = getWordContext().getWordDocument().getMapping();
		Map<String, Name> cellNames = new HashMap<String, Name>();
		int count = this.workbook.getNumberOfNames();
		for (int i = 0; i < count; i++) {
			String name = null;
			// A name that throws while being read leaves name null and is skipped.
			try {
				XSSFName xn = this.workbook.getNameAt(i);
				name = xn.getNameName();
				cellNames.put(name, xn);
			} catch (Throwable e) {
			}

			if (StringUtils.isEmpty(name))
				continue;

			IMapInfo mi = dm.getMapping(name);
			if (mi == null)
				continue;

			canMap = true;
		}
		if (!canMap)
			return;

		// Must run before the first getCellNames call, because the per-sheet name cache is built
		// only once, from this map.
		definedNames = cellNames;
		boolean changed = false;
		XSSFSheet sheet = this.workbook.getSheetAt(0);
		int rowCount = sheet.getLastRowNum();
		// Row 0 is the header row, so only label cells in column 0 of rows 1 and below take mapped
		// control values.
		for (int row = 1; row <= rowCount; row++) {
			Row r1 = sheet.getRow(row);
			if (r1 == null)
				continue;

			Cell cell = r1.getCell(0);
			if (cell == null)
				continue;

			String[] names = getCellNames(cell);
			if (names == null || names.length == 0)
				continue;

			for (String cellName : names) {
				IMapInfo mi = dm.getMapping(cellName);
				if (mi == null)
					continue;
				String value = getWordContext().getControlValue(mi);
				if (!StringUtils.isEmpty(value)) {
					cell.setCellValue(value);
					changed = true;
				}

			}
		}

		// Assumes header row 0 exists; getLastCellNum is one past the last cell index, so the loop
		// also visits the position just after the last header cell.
		Row row = sheet.getRow(0);
		rowCount = sheet.getLastRowNum() + 1;
		short colCount = row.getLastCellNum();
		// 第一行为表头
		for (int col = 1; col <= colCount; col++) {
			Cell headerCell = row.getCell(col);
			if (headerCell == null)
				headerCell = row.createCell(col);

			// 找到系列数据
			SeriesData sd = chartData.getSeriesDataByXLColIndex(col);
			if (sd == null)
				continue;

			// 标题是单元格属性，系列名称是图表属性
			boolean bindCell = "0".equals(sd.getName()) || sd.isFromXbrl();
			String[] names = getCellNames(headerCell);
			if (names == null || names.length == 0) {
				// With no defined name on the header, a series named "0" or with no name takes the
				// header text.
				if ("0".equals(sd.getName()) || StringUtils.isEmpty(sd.getName()))
					sd.setName(headerCell.getStringCellValue());
			} else {
				for (String cellName : names) {
					IMapInfo mi = dm.getMapping(cellName);
					if (mi == null)
						continue;
					String value = getWordContext().getControlValue(mi);
					if (!StringUtils.isEmpty(value)) {
						headerCell.setCellValue(value);
						sd.setName(value);
						changed = true;
					}
					// 再看看是不是自动生成的数据列
					String keyCode = ((MapInfo) mi).getKeyCode(KeyActionType.ChartData);
					if (!StringUtils.isEmpty(keyCode)) {
						addValuesFromXPath(sd, keyCode);
						changed = true;
					}

				}
			}

			// 累加数字
			for (int r = 1; r < rowCount; r++) {
				Row row1 = sheet.getRow(r);
				if (row1 == null)
					row1 = sheet.createRow(r);
				Cell cell = row1.getCell(col);
				if (cell == null)
					cell = row1.createCell(col);
				names = getCellNames(cell);
				// 无名称单元格：仅在绑定单元格时读取数值
				if (names == null || names.length == 0) {
					if (!bindCell)
						continue;
					// Series from the database keep their own values, and blank and text cells add nothing.
					if (sd.isFromDB() || cell.getCellType() == Cell.CELL_TYPE_BLANK
							|| cell.getCellType() == Cell.CELL_TYPE_STRING)
						continue;
					// For example, 12.5 in the row labelled "2020" adds the point ("2020", 12.5).
					double value = cell.getNumericCellValue();
					Cell labelCell = row1.getCell(0);
					if (labelCell == null)
						continue;
					String label = labelText(labelCell);
					if (StringUtils.isEmpty(label))
						continue;
					sd.addValue(label, new BigDecimal(value));
					changed = true;
					continue;
				}

				for (String cellName : names) {
					IMapInfo mi = dm.getMapping(cellName);
					if (mi == null)
						continue;
					String value = getWordContext().getControlValue(mi);
					if (StringUtils.isEmpty(value))
						continue;

					// Control values that decimalValueOf cannot parse are skipped; a parsed value
					// is written to the cell even when the row has no label.
					BigDecimal decimal = DataFixer.decimalValueOf(value);
					if (decimal != null) {
						cell.setCellValue(decimal.doubleValue());
						changed = true;

						Cell labelCell = row1.getCell(0);
						if (labelCell == null)
							continue;
						String label = labelText(labelCell);
						if (StringUtils.isEmpty(label))
							continue;
						sd.addValue(label, decimal);
						changed = true;
					}
				}
			}

		}

		// The chart data is re-prepared only if a cell or series actually changed.
		if (changed) {
			chartData.prepare();
		}

	}

	/**
	 * Parses fact period values given as yyyy-MM-dd.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 从XBRL添加数据
	 * 
	 * @param sd
	 *            对应系列
	 * @param keyCode
	 *            系列值表达式
	 */
	private void addValuesFromXPath(SeriesData sd, String keyCode) {
		// The optional "xpath:" prefix is removed before the formula runs.
		if (keyCode.startsWith("xpath:"))
			keyCode = keyCode.substring("xpath:".length());

		ItemSequence seq = getWordContext().executeFormula(keyCode);
		try {
			// Iteration stops at the first item that is not a node.
			while (seq.moveToNextItem() && seq.isNode()) {
				Node node = seq.getNode();
				// 事实
				if (node instanceof Fact) {
					Fact f = (Fact) node;
					Pair pd = f.getContext().getPeriodDuration();
					try {
						sd.addValue(dateFormat.parse((String) pd.getValue()), f.getDecimal());
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}

				// XML元素
				Node first = null, child = node.getFirstChild();
				while (child != null) {
					if (child.isElement()) {
						if (first == null) {
							first = child;
						} else {
							sd.addValue(first.getStringValue(), DataFixer.decimalValueOf(child.getStringValue()));
						}
					}
					child = child.getNextSibling();
				}
			}
		} catch (EvaluationException e) {
			e.printStackTrace();
		} catch (DataModelException e) {
			e.printStackTrace();
		}
	}

	private Map<String, Name> definedNames = new HashMap<String, Name>();
	/**
	 * Keyed by sheet name, then by cell; each value is one name as a String, or an ArrayList of
	 * names once a cell has two or more.
	 */
	private Map<String, Map<Cell, Object>> cellNameValues;

	/**
	 * Returns null for a null cell or a cell with no defined name; the first call for a sheet
	 * builds that sheet's whole map.
	 */
	private String[] getCellNames(Cell c) {
		if (c == null)
			return null;

		// 提取当前Sheet的所有的名称
		Sheet sheet = c.getSheet();
		String sheetName = sheet.getSheetName();
		if (cellNameValues == null) {
			cellNameValues = new HashMap<String, Map<Cell, Object>>();
		}

		Map<Cell, Object> map = cellNameValues.get(sheet.getSheetName());
		if (map == null) {
			map = new HashMap<Cell, Object>();
			cellNameValues.put(sheet.getSheetName(), map);

			// 为每个单元格生成关联名称
			for (Name name : definedNames.values()) {
				String localName = null;
				try {
					// Names whose sheet cannot be read are skipped.
					localName = name.getSheetName();
				} catch (Throwable e) {
					continue;
				}

				if (!localName.equals(sheetName))
					continue;

				String cellRef = name.getRefersToFormula();
				try {
					// A reference that AreaReference rejects is retried piece by piece when it is
					// non-contiguous; if that fails too, the name is ignored.
					if (cellRef != null)
						mapNameToCells(name, sheet, new AreaReference(cellRef, sheet.getWorkbook().getSpreadsheetVersion()), map);
				} catch (IllegalArgumentException e) {
					// 非连续区域时逐段映射
					if (!AreaReference.isContiguous(name.getRefersToFormula())) {
						try {
							AreaReference[] refList = AreaReference.generateContiguous(cellRef);
							for (AreaReference r : refList)
								mapNameToCells(name, sheet, r, map);
						} catch (IllegalArgumentException e1) {
						}
					}
				}
			}
		}

		Object value = map.get(c);
		if (value == null)
			return null;
		if (value instanceof String) {
			return new String[] { (String) value };
		}
		ArrayList<?> list = (ArrayList<?>) value;
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Creates any missing rows and cells that the area covers, so the map is keyed by the sheet's
	 * own cell objects; a second name on a cell turns its single String into a list.
	 */
	private void mapNameToCells(Name name, Sheet sheet, AreaReference ar, Map<Cell, Object> map) {
		CellReference[] cellRefs = ar.getAllReferencedCells();
		for (CellReference ref : cellRefs) {
			Row r = sheet.getRow(ref.getRow());
			if (r == null)
				r = sheet.createRow(ref.getRow());

			Cell c = r.getCell(ref.getCol());
			if (c == null)
				c = r.createCell(ref.getCol());

			Object value = map.get(c);
			if (value == null) {
				map.put(c, name.getNameName());
				continue;
			}

			if (value instanceof String) {
				ArrayList<String> list = new ArrayList<String>();
				list.add((String) value);
				list.add(name.getNameName());
				map.put(c, list);
				continue;
			}

			if (value instanceof ArrayList) {
				((ArrayList<String>) value).add(name.getNameName());
				continue;
			}
		}
	}

	public WordContext getWordContext() {
		return wordContext;
	}

	/**
	 * Returns this for chaining; without a context, fillControlValues does nothing.
	 */
	public CtExcelBuilder setWordContext(WordContext wordContext) {
		this.wordContext = wordContext;
		return this;
	}

	private WordContext wordContext;

	/** A numeric or date category cell gives its displayed text. */
	private static String labelText(Cell cell) {
		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC)
			return new DataFormatter().formatCellValue(cell);
		return cell.getStringCellValue();
	}

	/**
	 * ckTime is 1 January 1900 at midnight and the date is taken at noon, and only whole
	 * 86,400,000 ms days are counted, truncating toward zero.
	 */
	public String getValue(Date time) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		cal.add(Calendar.DAY_OF_MONTH, 2);
		cal.set(Calendar.HOUR_OF_DAY, 12);

		Calendar ckTime = Calendar.getInstance();
		ckTime.clear();
		ckTime.set(1900, 0, 1);

		long t2 = cal.getTimeInMillis();
		long t1 = ckTime.getTimeInMillis();

		long elapsedMs = (t2 - t1);
		int days = Long.valueOf(elapsedMs / 86400000).intValue();
		return String.valueOf(days);
	}

	/**
	 * Writes category i to column 0 of row i + 1, and each series value to its column in the same
	 * row.
	 */
	private void writeChartCells() throws InvalidFormatException, IOException, XMLStreamException, URISyntaxException {
		XSSFSheet sheet = this.workbook.getSheetAt(0);
		List<?> catNames = chartData.getCatNames();

		// Requires that cells A1 and A2 exist; A2's format decides whether categories are written
		// as dates, and A1's format index is given to each category cell through a new style.
		String dateDataFormat = sheet.getRow(1).getCell(0).getCellStyle().getDataFormatString();
		short value_format = sheet.getRow(0).getCell(0).getCellStyle().getDataFormat();
		for (int col = 0; col < catNames.size(); col++) {
			Object name = catNames.get(col);
			int rowNum = col + 1;
			Row row = sheet.getRow(rowNum);
			if (row == null)
				row = sheet.createRow(rowNum);
			Cell cell = row.getCell(0);
			if (cell == null)
				cell = row.createCell(0);

			if (StringUtils.equals("m/d/yy", dateDataFormat)) {
				String dateText = (String) name;
				String format = "";
				// A category such as "2021/03/05" is parsed with yyyy/MM/dd, and "2021-03-05" with
				// yyyy-MM-dd; text that fails to parse leaves the cell unchanged.
				if (dateText == null || !dateText.contains("/")) {
					format = "yyyy-MM-dd";
				} else {
					format = "yyyy/MM/dd";
				}
				SimpleDateFormat sdf1 = new SimpleDateFormat(format);
				try {
					cell.setCellValue(sdf1.parse((String) name));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				// Categories that are neither String nor Number leave the cell as it was.
				if (name instanceof String) {
					cell.setCellValue((String) name);
				} else if (name instanceof Number) {
					cell.setCellValue(((Number) name).doubleValue());
				}
			}
			CellStyle cellStyle = workbook.createCellStyle();
			cellStyle.setDataFormat(value_format);
			cell.setCellStyle(cellStyle);
		}

		// 开始写值

		Row row = sheet.getRow(0);
		if (row == null)
			row = sheet.createRow(0);

		// Series i goes to column i + 1 unless it carries its own column index.
		for (int col = 0; col < chartData.size(); col++) {
			SeriesData sd = chartData.get(col);
			int xlCol = col + 1;
			if (sd.getXLColIndex() != -1)
				xlCol = sd.getXLColIndex();

			Cell cell = row.getCell(xlCol);
			if (cell == null)
				cell = row.createCell(xlCol);
			// The header cell's format index is reused for every value cell of the series.
			short fmtIndex = cell.getCellStyle().getDataFormat();

			// 带标题
			if (!StringUtils.isEmpty(sd.getName()) && !"0".equals(sd.getName())) {
				cell.setCellValue(sd.getName());
			}

			for (int i = 0; i < catNames.size(); i++) {
				DataPoint point = sd.getDataPoint(i);
				int r = i + 1;
				Row dataRow = sheet.getRow(r);
				if (dataRow == null)
					dataRow = sheet.createRow(r);

				Cell dataCell = dataRow.getCell(xlCol);
				if (dataCell == null)
					dataCell = dataRow.createCell(xlCol);

				// A missing point leaves the cell blank, or 0 when the series treats null as zero.
				if (point == null) {
					dataCell.setCellType(Cell.CELL_TYPE_BLANK);
					if (sd.isNullAsZero())
						dataCell.setCellValue(0);
				} else {
					CellStyle cellStyle = workbook.createCellStyle();
					cellStyle.setDataFormat(fmtIndex);
					dataCell.setCellStyle(cellStyle);
					dataCell.setCellValue(point.getY().doubleValue());
				}

			}
		}
	}

	/**
	 * Writes nothing to the stream when the workbook has no table1.xml part.
	 */
	private void updateTableXml(FastByteArrayOutputStream stream) throws IOException, XMLStreamException,
			URISyntaxException, InvalidFormatException {
		URI chartBase = new URI("/");
		URI target = new URI("/xl/tables/table1.xml");
		target = PackagingURIHelper.resolvePartUri(chartBase, target);
		PackagePart pk = this.workbook.getPackage().getPart(PackagingURIHelper.createPartName(target));
		if (pk == null)
			return;

		// 读取table XML
		InputStream table = pk.getInputStream();
		ExcelDocument doc = new ExcelDocument();
		try {
			doc.load(table);
		} finally {
			table.close();
		}
		XdmElement root = doc.getDocumentElement();
		// convertNumToColString is zero-based, so 3 series and 4 categories give "D" and a ref of
		// A1:D5, with column A for categories.
		String rowRef = "" + CellReference.convertNumToColString(chartData.size());
		root.setAttribute("ref", new StringBuilder("A1").append(":").append(rowRef)
				.append(chartData.getCatNames().size() + 1).toString());

		XdmElement tc = doc.getDocumentElement().element(ExcelDocument.tableColumns);
		List<?> nodes = tc.elements(ExcelDocument.tableColumn);

		// Column 0 (the category column) is kept; columns past the series count are removed, and
		// the others are renumbered and named after series i - 1.
		for (int i = 1; i < nodes.size(); i++) {
			XdmElement tableColumn = (XdmElement) nodes.get(i);
			if (i > chartData.size()) {
				tc.removeChild(tableColumn);
			} else {
				tableColumn.setAttribute("id", Integer.toString(i + 1));
				tableColumn.setAttribute("name", chartData.get(i - 1).getName());
			}
		}

		// Missing columns are deep copies of column 0, then renumbered and renamed.
		if (nodes.size() < chartData.size() + 1) {
			// 需要增加
			for (int i = nodes.size(); i < chartData.size() + 1; i++) {
				try {
					XdmElement tableColumn = (XdmElement) tc.getOwnerDocument().importNode(((Node) nodes.get(0)),
							true);
					tc.appendChild(tableColumn);
					tableColumn.setAttribute("id", Integer.toString(i + 1));
					tableColumn.setAttribute("name", chartData.get(i - 1).getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		tc.setAttribute("count", Integer.toString(chartData.size() + 1));

		doc.save(stream);
	}

	/**
	 * Any failure is printed, and then out may receive nothing.
	 */
	public void save(OutputStream out) {
		try {
			ZipStream zip;
			FastByteArrayOutputStream fs = new FastByteArrayOutputStream();
			this.workbook.write(fs);

			// The serialized workbook is opened as a zip so that the table entry can be replaced
			// before the bytes are written out.
			zip = new ZipStream(fs.getInputStream());

			// 更新表格
			FastByteArrayOutputStream cached = new FastByteArrayOutputStream();
			updateTableXml(cached);
			zip.putEntry("xl/tables/table1.xml", cached.getInputStream());
			out.write(zip.toByteArray());
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}
