/*
 * Exports the complex rules of a Word document mapping to an xlsx workbook, as test-case sheets.
 * exportRules walks the mapping tree to collect each section or region that carries rules, and
 * builds one SheetDataSource per section with one row per rule. It then writes those sheets and
 * finally fills a catalog sheet that links to each of them. The per-section sources sit in a map
 * keyed by mapping node, and the catalog step reads that map back for names, titles and row
 * counts. Sheet names are made unique through a static list shared by all instances, which
 * exportRules clears first.
 */
package org.dalvibex.meta.rule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.Precondition;
import org.dalvibex.word.template.mapping.PrimaryItemCmp;

import system.io.IOHelper;

public class ExportCustomRules {
	/**
	 * Root of the mapping tree. collectSectionsWithRules starts here, and buildRuleSteps resolves
	 * item ids against it.
	 */
	private DocumentMapping mapping = null;
	
	/** 区块或模块对应的工作表数据源 */
	private HashMap<IMapInfo, SheetDataSource> sheetSources = new HashMap<IMapInfo, SheetDataSource>();
	/** 在收集过程中发现的含有自定义规则的区块或模块 */
	private ArrayList<IMapInfo> sectionsWithRules = new ArrayList<IMapInfo>();
	/** 区块或模块的名称 */
	private ArrayList<String> usedNames = new ArrayList<String>();

	/** 无标题模块名称序号 */
	private int untitledSheetCount = 1;
	
	public ExportCustomRules(DocumentMapping mapping)
	{
		this.mapping = mapping;
	}

	/** 收集所有含有自定义规则的区块或模块 */
	private void collectSectionsWithRules(IMapInfo section) {
		// 区块中的可导SubSection或可导TextRegion
		List<IMapInfo> subSections = section.getChildren();
		int i = 0;
		for (i = 0; i < subSections.size(); i++) {
			IMapInfo temp = subSections.get(i);
			// hasComplexRules searches all descendants, so an outer section and a section nested
			// in it can both be listed. The outer sheet then repeats the inner section's rules.
			if ((temp instanceof MapSection || temp instanceof MapRegion) && hasComplexRules(temp)) {
				sectionsWithRules.add(temp);
			}
			// Recursion goes into every child whether or not it matched, in pre-order, so outer
			// sections are listed before the sections nested in them.
			if (temp.getChildren() != null && temp.getChildren().size() > 0) {
				collectSectionsWithRules(temp);
			}
		}
	}
	
	/**
	 * Converts each .docx in a fixed folder into a rules workbook named after the document. A
	 * failure on one file is printed and the loop moves on to the next file.
	 */
	public static void main(String[] args) throws ValidateException, IOException {
		File dir = new File("D:\\Client\\report\\WordReport\\定期报告\\2021年年报\\坐标模式");
		for (File file : dir.listFiles()) {
			try {
				if(file.getName().endsWith(".docx")) {
					String fileName = file.getName();
					WordDocument doc = new WordDocument().open(file.getCanonicalPath());
					DocumentMapping mapping = doc.getMapping();
					ExportCustomRules exportCustomRules = new ExportCustomRules(mapping);
					exportCustomRules.exportRules("D:/temp/" + IOHelper.getFileNameNoExtension(fileName) + "-rules.xlsx");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * The steps must run in order: collect sections, build sources, add data sheets, then fill the
	 * catalog, because each step reads what the one before it stored.
	 */
	public void exportRules(String saveFilePath)
			throws IOException {
		WorkBook wb1 = new WorkBook();
		wb1.createNewWorkBook();
		// Clearing the static name list stops names from an earlier export from adding numeric
		// suffixes to this workbook's sheets.
		SheetDataSource.usedSheetNames.clear();

		// Creating the catalog sheet first places it at tab index 0. fillCatalogSheet later finds
		// it by name through fillSheetData and writes into it instead of adding a new sheet.
		XSSFSheet sheet = wb1.createSheet("目录页");

		collectSectionsWithRules(this.mapping);

		// 写规则表
		for (IMapInfo section : sectionsWithRules)
			fillRuleSheet(section);

		// 写用例
		for (IMapInfo section : sectionsWithRules)
			if (sheetSources.containsKey(section))
				wb1.addNewDataSheet(sheetSources.get(section));

		fillCatalogSheet(wb1, sheet);

		wb1.save(saveFilePath);
	}

	/**
	 * Writes one catalog row per section that received a sheet, in collection order. Each row
	 * holds the title, a link to the sheet and the rule count.
	 */
	private void fillCatalogSheet(WorkBook wb, XSSFSheet sheet) {
		// Builds a formula such as HYPERLINK("#SheetA!A1","Title"), with no leading "=" because
		// POI formulas are set without it. A sheet name other than letters, digits and "_" is
		// quoted ('Sheet A'!A1), and a double quote in the name or title is doubled.
		String quotationMarks = "\"";

		SheetDataSource sheetDlg = new SheetDataSource("目录页", "模块名,工作表,规则数量");
		CellValue value;
		for (IMapInfo section : sectionsWithRules) {
			if (!sheetSources.containsKey(section))
				continue;
			sheetDlg.SetValue("模块名", sheetSources.get(section).getSheetTitle());

			// The text value stays null because, for the hyperlink type, writeSheet writes only
			// the formula.
			value = new CellValue(null, ExcelValueType.valHyperLink);
			StringBuilder formulaValue = new StringBuilder();
			formulaValue.append("HYPERLINK(");
			formulaValue.append(quotationMarks);
			formulaValue.append("#");
			String sheetName = sheetSources.get(section).getSheetName();
			if (!sheetName.matches("[\\p{L}_][\\p{L}\\p{N}_]*")) {
				sheetName = "'" + sheetName.replace("'", "''") + "'";
			}
			formulaValue.append(sheetName.replace(quotationMarks, quotationMarks + quotationMarks));
			formulaValue.append("!A1");
			formulaValue.append(quotationMarks);
			formulaValue.append(",");
			formulaValue.append(quotationMarks);
			formulaValue.append(sheetSources.get(section).getSheetTitle().replace(quotationMarks, quotationMarks + quotationMarks));

			formulaValue.append(quotationMarks);
			formulaValue.append(")");
			value.setFormulaValue(formulaValue.toString());
			sheetDlg.SetValue("工作表", value);
			// The first cell of each column is its header, so 3 rules give a column of 4 cells and
			// a count of 3.
			sheetDlg.SetValue("规则数量", String.valueOf(sheetSources.get(section).getRowCount() - 1));
		}
		wb.fillSheetData(sheetDlg);
	}

	/**
	 * Adds one row per ComplexRule of each item type, visited depth-first. All twelve columns are
	 * set for each row so the columns keep equal length, which writeSheet needs when it reads them
	 * by row index.
	 */
	private void fillRuleSheet(IMapInfo section) {
		SheetDataSource sheetDlg = new SheetDataSource(titleOf(section),
				"用例编号,用例项目,用例标题,严重级别,优先级,前提条件,用例类型,用例步骤,预期结果,实际结果,是否通过,备注");

		// Numbering restarts at 1 for each sheet.
		int seq = 1;// 用例编号

		// 规则所在的项目
		ArrayList<MapItemType> itemTypes = collectItemTypes(section);
		for (MapItemType item : itemTypes) {
			ComplexRule[] complexRules = item.getComplexRules();
			if (complexRules == null || complexRules.length == 0)
				continue;
			for (ComplexRule complexRule : complexRules) {
				sheetDlg.SetValue("用例编号", String.valueOf(seq++));
				sheetDlg.SetValue("用例项目", item.toString());
				sheetDlg.SetValue("用例标题", complexRule.Title);
				String severityLevel = "高";
				sheetDlg.SetValue("严重级别", severityLevel);
				String functionalModule = "高";
				sheetDlg.SetValue("优先级", functionalModule);
				String preconditions = "";

				// Only the first precondition's expression is exported; any others are dropped.
				if (complexRule.getPreconditions() != null && complexRule.getPreconditions().size() > 0)
					preconditions = complexRule.getPreconditions().get(0).getExpression();
				sheetDlg.SetValue("前提条件", preconditions);
				String useCaseType = "手动";
				sheetDlg.SetValue("用例类型", useCaseType);
				String useCaseSteps = buildRuleSteps(complexRule);
				sheetDlg.SetValue("用例步骤", useCaseSteps);
				String prospectiveResults = "计算正确";
				sheetDlg.SetValue("预期结果", prospectiveResults);
				String actualResults = "与预期结果一致";
				sheetDlg.SetValue("实际结果", actualResults);
				String log = "";
				sheetDlg.SetValue("是否通过", log);
				String remarks = "";
				sheetDlg.SetValue("备注", remarks);
			}
		}

		// 如果不只标题一项
		if (sheetDlg.getRowCount() > 1)
			sheetSources.put(section, sheetDlg);
	}

	/**
	 * Builds the step text: the title line, then the comparator symbol with a leading space, then
	 * the expression. Each item reference in the expression is replaced by its item's text and
	 * followed by a line break.
	 */
	private String buildRuleSteps(ComplexRule rule) {
		StringBuilder steps = new StringBuilder();
		String left;
		String expression;
		// 规则标题
		steps.append(rule.Title)
			.append("\n");
		PrimaryItemCmp comparator = rule.getComparator();
		// Comparators other than the five listed add no symbol.
		switch (comparator) {
		case Eq:
			steps.append(" =");
			break;
		case Gt:
			steps.append(" >");
			break;
		case Lt:
			steps.append(" <");
			break;
		case GtEq:
			steps.append(" >=");
			break;
		case LtEq:
			steps.append(" <=");
			break;
		default:
			break;
		}
		// 规则表达式
		expression = rule.getExpression();
		if (!StringUtils.isEmpty(expression)) {
			int tag = expression.indexOf('$');
			while (tag != -1) {
				// Each '$' is taken to start a reference made of the 37 characters after it. For
				// "X+$" followed by an id and then "-Y", tag is 2, left is the first 40
				// characters, itemId is characters 3 to 39, and the result is "X+" plus the item
				// text, a newline, and "-Y".
				left = StringUtils.substring(expression, 0, tag + 38);
				expression = StringUtils.substring(expression, tag + 38);
				String itemId = StringUtils.substring(left, tag + 1, tag + 38);

				IMapInfo item = mapping.getMapping(itemId);
				MapItemType type = null;
				if (item instanceof MapItemType)
					type = (MapItemType) item;
				String temp = left.replace("$", "");
				// When the id does not resolve to a MapItemType, only the '$' is removed and the
				// raw id is kept in the text.
				if (type == null) {
					expression = temp + "\n" + StringUtils.trim(expression);
					tag = expression.indexOf('$');
					continue;
				}
				String newLeft = temp.replace(itemId, type.toString());
				expression = newLeft + "\n" + StringUtils.trim(expression);
				tag = expression.indexOf('$');
			}
			steps.append(expression);
		}
		String str = steps.toString();
		// Trimming removes the leading space left when the title is empty, and any trailing line
		// break.
		if (!StringUtils.isEmpty(str)) {
			str = StringUtils.trim(str);
			if (str.endsWith("\n")) {
				str = StringUtils.removeEnd(str, "\n");
			}
		}
		return str;
	}

	/**
	 * True as soon as any item type at any depth under the node has at least one complex rule.
	 */
	private boolean hasComplexRules(IMapInfo section) {
		ArrayList<MapItemType> itemTypes = collectItemTypes(section);
		for (MapItemType item : itemTypes) {
			ComplexRule[] complexRules = item.getComplexRules();
			if (complexRules != null && complexRules.length > 0)
				return true;
		}
		return false;
	}

	/**
	 * Returns item types in depth-first pre-order. The argument's own children must not be null;
	 * the recursion goes only into children whose child list is non-empty.
	 */
	private ArrayList<MapItemType> collectItemTypes(IMapInfo mapInfo) {
		ArrayList<MapItemType> itemTypes = new ArrayList<MapItemType>();
		List<IMapInfo> children = mapInfo.getChildren();
		for (IMapInfo child : children) {
			// DocItemType
			if (child instanceof MapItemType)
				itemTypes.add((MapItemType) child);
			// 子孙
			if (child.getChildren() != null && child.getChildren().size() > 0) {
				for (MapItemType temp : collectItemTypes(child))
					itemTypes.add(temp);
			}
		}
		return itemTypes;
	}

	/**
	 * A node with no title of its own gets a numbered placeholder title. The counter starts at 1
	 * and rises with each untitled section in one export.
	 */
	private String titleOf(IMapInfo section) {
		String title = null;
		if (section instanceof MapSection) {
			MapSection subSection = (MapSection) section;
			title = subSection.getTitle();
		}
		if (section instanceof MapRegion) {
			MapRegion textSection = (MapRegion) section;
			title = textSection.getTitle();
		}
		if (StringUtils.isEmpty(title)) {
			title = new StringBuilder("空标题模块").append(untitledSheetCount++).toString();
		}
		return title;
	}

}
