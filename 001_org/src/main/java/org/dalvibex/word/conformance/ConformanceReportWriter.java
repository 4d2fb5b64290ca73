/*
 * Runs an XBRL conformance test suite and records the outcome twice: as an XLSX spreadsheet and as
 * an XML result document. generateReport sets up the workbook, styles and XML root, writes the
 * header, and opens a TestSession on suitePath. It then walks the test tree: writeSession calls
 * writeTarget, which recurses through targets and hands each Variation to writeVariation. Each
 * variation is run and gets one spreadsheet row and one XML element. elementStack holds the
 * current XML parent, and suiteFlags choose the output subfolder, title and result file name.
 * setOutputDir must be called before generateReport.
 */
package org.dalvibex.word.conformance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;

import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.formula.IAssertionResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dalvibex.word.conformance.api.VariationOutput;

import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;

/**
 * XBRL Specification Conformance Test Result output writer.
 * 
 */
class ConformanceReportWriter {

	/**
	 * Writes a variation entry.
	 * 
	 * @param variation
	 * @throws IOException
	 */
	private void writeVariation(Variation variation) throws IOException {

		// When a listener is set, it sees every label but may veto the run. A skipped variation
		// gets no row and no XML element, and it leaves allPassed unchanged.
		if (progressListener != null) {
			progressListener.process(variation.getLabel());
			if (!progressListener.isTest(variation))
				return;
		}

		VariationOutput out = variation.run(this.serverContext, executor,
				this.baseDir);

		// Flags are only ever set, never cleared: index 0 is base, 1 is dimensions and 2 is
		// formula.
		if (out.isFormulaCase()) {
			this.suiteFlags[2] = true;
		} else if (out.isDimensionCase()) {
			this.suiteFlags[1] = true;
		} else if (out.isXbrl21()) {
			this.suiteFlags[0] = true;
		}

		// The highest set flag wins for the whole run. After one dimensions case, later base cases
		// also write into dimensions_out. Flag 0 starts true, so outputSubdir is always assigned.
		if (this.suiteFlags[2]) {
			this.outputSubdir = "formula_out";
		} else if (this.suiteFlags[1]) {
			this.outputSubdir = "dimensions_out";
		} else if (this.suiteFlags[0]) {
			this.outputSubdir = "base_out";
		}

		// The variation is appended to the top of elementStack, which is either the enclosing
		// testcase element or the root testcases element.
		XdmElement testcase = resultDocument.createElement("variation");
		elementStack.peek().appendChild(testcase);
		testcase.setAttribute("id", variation.getId());
		// Write the testcase details
		XdmElement result = resultDocument.createElement("result");
		testcase.appendChild(result);

		// rowIndex starts at 1 because rows 0 and 1 hold the title and the header. Incrementing
		// before createRow makes the first data row 2, which also shows as its number in column 0.
		rowIndex++;

		Row row = sheet.createRow(rowIndex);
		Cell cell = row.createCell(0, CellType.NUMERIC);
		cell.setCellValue(rowIndex);
		cell.setCellStyle(plainStyle);

		cell = row.createCell(2, CellType.STRING);
		cell.setCellValue(variation.getLabel());

		if (!StringUtils.isEmpty(out.getEntryFile())) {
			Hyperlink link = creationHelper.createHyperlink(Hyperlink.LINK_URL);
			// java.net.URI.relativize returns the target unchanged when it is not under outputDir,
			// so such links stay absolute.
			link.setAddress(this.outputDir.toURI()
					.relativize(new File(HttpUtility.toLocalPath(out.getEntryFile())).toURI())
					.toASCIIString());
			cell.setHyperlink(link);
			cell.setCellStyle(linkStyle);
		}

		String desc = variation.getDescription();
		if (!StringUtils.isEmpty(desc)) {
			// The description goes in column 1 and is also attached as a cell comment to the label
			// cell in column 2. The comment box spans 3 columns and 6 rows.
			row.createCell(1, CellType.STRING).setCellValue(desc);

			Drawing drawing = sheet.createDrawingPatriarch();
			ClientAnchor anchor = creationHelper.createClientAnchor();
			anchor.setCol1(cell.getColumnIndex());
			anchor.setCol2(cell.getColumnIndex() + 3);
			anchor.setRow1(row.getRowNum());
			anchor.setRow2(row.getRowNum() + 6);
			Comment comment = drawing.createCellComment(anchor);
			RichTextString str = creationHelper.createRichTextString(desc);
			comment.setString(str);
			cell.setCellComment(comment);
		}

		cell = row.createCell(3, CellType.STRING);
		cell.setCellValue(variation.getResutAsString());

		// Column 3 shows the expected result and links to the expected result file when one
		// exists.
		if (variation.getResult() != null
				&& variation.getResult().getResultFile() != null) {
			Hyperlink link = creationHelper.createHyperlink(Hyperlink.LINK_URL);
			URI uri = new File(variation.getResult().getResultFile().getAbsolutePath()).toURI();
			link.setAddress(this.outputDir.toURI().relativize(uri).toASCIIString());
			cell.setHyperlink(link);
			cell.setCellStyle(linkStyle);
		}

		// verify is written when there is no expected result or when isExpected() is true. Its
		// value reflects only whether the run found errors.
		if ((variation.getResult() != null && variation.getResult()
				.isExpected()) || variation.getResult() == null) {
			result.setAttribute("verify", out.foundErrors() ? "invalid" : "valid");
		}

		cell = row.createCell(4, CellType.STRING);

		String traceValue = out.getTrace();
		String output_file = null;
		// The output file takes the expected instance's file name when one exists. Otherwise it is
		// derived from the input instance, for example .../case.xbrl becomes case_result.xml in
		// the output subfolder. In that second case a generator comment is also prepended to the
		// output document.
		if (out.getOutputInstance() != null) {
			InstanceFile ix = variation.getResult() != null ? variation.getResult().getExpectedInstance() : null;
			if (ix != null) {
				output_file = resolveOutputPath(ix.getAbsolutePath());
			} else {
				XbrlDocument doc = out.getOutputInstance().getOwnerDocument();
				doc.prependChild(doc.createComment("GBICC XBRL Process Engine (XBRL-CORE) " + Variation.sdt.format(new Date())));
			}
			if (output_file == null && out.getInputInstance() != null) {
				String input_file = HttpUtility.toLocalPath(out.getInputInstance().getOwnerDocument().getBaseURI());				
				input_file = StringUtils.removeEndIgnoreCase(input_file, ".xml");
				input_file = StringUtils.removeEndIgnoreCase(input_file, ".xbrl");
				output_file = resolveOutputPath(input_file + "_result.xml");
			}

			if (!StringUtils.isEmpty(output_file)) {
				// The output instance is saved, and its file name is appended to the trace and
				// linked from column 4.
				out.getOutputInstance().getOwnerDocument().save(output_file);
				String fname = new File(output_file).getName();
				traceValue = StringUtils.isEmpty(traceValue) ? fname : traceValue + fname;

				Hyperlink link = creationHelper.createHyperlink(Hyperlink.LINK_URL);
				link.setAddress(this.outputDir.toURI()
						.relativize(new File(output_file).toURI())
						.toASCIIString());
				cell.setHyperlink(link);
				cell.setCellStyle(linkStyle);
			}
		}
		// The instance path is made relative by cutting the canonical outputDir prefix from the
		// string. A leading separator is then removed.
		if (output_file != null
				&& variation.getResult() != null
				&& variation.getResult().getExpectedInstance() != null) {
			// An expected instance must exist here, so output_file came from its name rather than
			// from the input instance name.
			XdmElement instance = resultDocument.createElement("instance");
			// resolveOutputPath returns a canonical path, so the canonical prefix matches. For
			// example, /r/out/formula_out/x.xml under /r/out becomes formula_out/x.xml.
			String filepath = output_file.replace(this.outputDir.getCanonicalPath(), "");
			if (filepath.startsWith("\\") || filepath.startsWith("/")) {
				filepath = filepath.substring(1);
			}
			instance.setInnerText(filepath);
			result.appendChild(instance);
		}

		if (variation.getResult() != null && variation.getResult().hasAssertionTest()) {
			// One assertionTests element is written for each entry in the run's assertion results
			// map.
			for (Map.Entry<String, IAssertionResult> entry : out.getAssertionResults().entrySet()) {
				XdmElement xmlrecord = resultDocument.createElement("assertionTests");
				result.appendChild(xmlrecord);
				xmlrecord.setAttribute("assertionID", entry.getValue().getAssertionID());
				xmlrecord.setAttribute("countSatisfied", Integer.toString(entry.getValue().getCountSatisfied()));
				xmlrecord.setAttribute("countNotSatisfied", Integer.toString(entry.getValue().getCountNotSatisfied()));
			}
		}
		
		if (variation.getResult() != null && variation.getResult().getResultFile() != null) {
			// Copy result file over...		
			String expected = HttpUtility.toLocalPath(variation.getResult().getResultFile().getAbsolutePath());
			String destFile = resolveOutputPath(expected);
			String outFile = out.getTestResultFile();
			if (!StringUtils.isEmpty(outFile) && new File(outFile).exists()) {
				File destFileObj = new File(outFile), outFileObj = new File(destFile);
				if (outFileObj.exists()) {
					outFileObj.delete();
				}
				FileUtils.copyFile(destFileObj, outFileObj);
				// Append result name to trace
				if (StringUtils.isEmpty(traceValue)) {
					traceValue = new File(destFile).getName();
					Hyperlink link = creationHelper.createHyperlink(Hyperlink.LINK_URL);
					link.setAddress(this.outputDir.toURI()
							.relativize(new File(destFile).toURI())
							.toASCIIString());
					cell.setHyperlink(link);
					cell.setCellStyle(linkStyle);
				}
				String filepath = destFile.replace(this.outputDir.getCanonicalPath(), "");
				if (filepath.startsWith("\\") || filepath.startsWith("/")) {
					filepath = filepath.substring(1);
				}
				// Dimensions runs record the path in a child file element; other runs set it as
				// the result element's text.
				if (this.suiteFlags[1]) {
				   XdmElement resultFile = resultDocument.createElement("file");
				   result.appendChild(resultFile);
				   resultFile.setInnerText(filepath);
				}
				else {
				   result.setInnerText(filepath);
				}
			}		
		}

		// Excel limits a cell's text to 32767 characters, so the trace is cut to 32700.
		if (traceValue != null && traceValue.length() > 32700) {
			traceValue = traceValue.substring(0, 32700);
		}
		cell.setCellValue(traceValue);

		// Error elements are written only when the result has isExpected() false and the run
		// reports a named error. The expected error QName is written alone if the run produced it;
		// otherwise every error that occurred is listed.
		if (variation.getResult() != null && variation.getResult().isExpected() == false && out.isNamedErrorOccured()) {
			boolean flag = false;
			QName errorQN = variation.getResult().getErrorQName();
			if (errorQN != null && !errorQN.isEmpty() && out.hasError(errorQN)) {
				flag = true;
				XdmElement resultError = resultDocument.createElement("error");
				result.appendChild(resultError);
				resultError.setInnerText(variation.getResult()
						.getErrorPrefixedName(errorQN));
			}
			if (!flag) {
				List<QName> errors = out.getOccuredErrors();
				for (QName errorQName : errors) {
					XdmElement resultError = resultDocument.createElement("error");
					result.appendChild(resultError);
					resultError.setInnerText(variation.getResult()
							.getErrorPrefixedName(errorQName));
				}
			}
		}

		cell = row.createCell(5, CellType.STRING);

		// Column 5 holds the pass or fail text, and fails get the red failStyle.
		cell.setCellValue(variation.getTestResult() ? "通过" : "失败");
		cell.setCellStyle(variation.getTestResult() ? plainStyle : failStyle);

		// A single failing variation makes allPassed false for good, which puts NOPASS in the
		// workbook file name.
		allPassed = allPassed && variation.getTestResult();

	}

	/**
	 * Writes a target.
	 * 
	 * @param target
	 * @throws IOException
	 */
	private void writeTarget(ITestTarget target, int indent) throws IOException {

		// Write the target
		if (target instanceof Variation) {
			// It's actually a variation!
			writeVariation((Variation) target);
			// A Variation gets only the row written by writeVariation, not a target row of its
			// own.
			return;
		}

		// Non-variation targets, such as test cases and the suite root, get a row with their label
		// in column 1.
		rowIndex++;

		Row row = sheet.createRow(rowIndex);
		Cell cell = row.createCell(0, CellType.NUMERIC);
		cell.setCellValue(rowIndex);
		cell.setCellStyle(plainStyle);

		target.getChildren();

		cell = row.createCell(1, CellType.STRING);
		cell.setCellValue(target.getLabel());

		String desc = target.getDescription();
		if (!StringUtils.isEmpty(desc)) {
			Drawing drawing = sheet.createDrawingPatriarch();
			ClientAnchor anchor = creationHelper.createClientAnchor();
			anchor.setCol1(cell.getColumnIndex());
			anchor.setCol2(cell.getColumnIndex() + 3);
			anchor.setRow1(row.getRowNum());
			anchor.setRow2(row.getRowNum() + 6);
			Comment comment = drawing.createCellComment(anchor);
			// 测试案例说明.有XBRL文件
			if (target instanceof TestCase) {
				TestCase tc = (TestCase) target;
				String uri = tc.getUri();
				int idx = uri.lastIndexOf("\\");
				if (idx == -1) {
					idx = uri.lastIndexOf("/");
				}
				if (idx != -1) {
					uri = uri.substring(idx + 1);
				}
				desc += " File: " + uri;
				try {
					Hyperlink link = creationHelper.createHyperlink(Hyperlink.LINK_URL);
					URI uri2 = new File(tc.getAbsoluteUri()).toURI();
					link.setAddress(this.outputDir.toURI().relativize(uri2).toASCIIString());
					cell.setHyperlink(link);
				} catch (Exception ex) {
					LogWatch.error(ex);
				}
			}
			RichTextString str = creationHelper.createRichTextString(desc);
			comment.setString(str);
			cell.setCellComment(comment);
		}

		// Each indented row gets its own new style whose indentation equals the nesting depth. The
		// root, at depth 0, keeps the default style.
		if (indent != 0) {
			CellStyle style = workbook.createCellStyle();
			style.setIndention((short) indent);
			cell.setCellStyle(style);
		}

		if (target == null)
			indent = 2;
		TestCase tc = null;
		// Write children.
		for (AbstractNode c : target.getChildren()) {
			if (c instanceof ITestTarget) {
				// tc is reset for each child, so the finally block pops only when this iteration
				// pushed.
				tc = (c instanceof TestCase) ? (TestCase) c : null;
				if (tc != null) {
					// Write the testcase details
					tc.getChildren();

					// Pushing the testcase element makes the nested variations attach under it.
					// fileName keeps only the URI's last segment.
					XdmElement testcase = resultDocument.createElement("testcase");
					elementStack.peek().appendChild(testcase);
					elementStack.add(testcase);
					String fname = tc.getUri();
					// A test case without a URI has its element popped and its children skipped.
					if (fname == null) {
						elementStack.pop();
						continue;
					}
					int idx = fname.lastIndexOf("\\");
					if (idx == -1) {
						idx = fname.lastIndexOf("/");
					}
					if (idx != -1) {
						fname = fname.substring(idx + 1);
					}
					testcase.setAttribute("fileName", fname);
				}
				// Popping in finally keeps elementStack balanced even if writing a child throws.
				try {
					writeTarget((ITestTarget) c, indent + 1);
				} finally {
					if (tc != null) {
						elementStack.pop();
					}
				}
			}
		}
	}

	/**
	 * Writes a test session.
	 * 
	 * @param session
	 * @throws IOException
	 */
	private void writeSession(TestSession session) throws IOException {
		// A missing document or a root that is not an ITestTarget produces no rows at all;
		// otherwise the walk starts at indent 0.
		TestCaseDocument doc = session.getDocument();
		if (doc == null
				|| doc.getDocumentElement() == null
				|| (doc.getDocumentElement() instanceof ITestTarget) == false)
			return;
		writeTarget((ITestTarget) doc.getDocumentElement(), 0);
	}

	/**
	 * Set the output folder.
	 * 
	 * @param dir
	 */
	public void setOutputDir(String dir) {
		// Links, the output subfolders, the workbook and the XML file are all placed relative to
		// this folder.
		this.outputDir = new File(dir);
	}   

	/**
	 * Only the file name after the last backslash or slash is kept and placed under
	 * outputDir/outputSubdir. For example, C:\t\case.xml with base_out becomes
	 * <outputDir>/base_out/case.xml. Equal names from different cases therefore overwrite each
	 * other.
	 */
	private String resolveOutputPath(String file) throws IOException {
		int idx = file.lastIndexOf('\\');
		if (idx == -1) {
			idx = file.lastIndexOf('/');
		}
		String fpath = file.substring(idx + 1);
		File fileObj = new File(this.outputDir, this.outputSubdir + File.separator + fpath);
		if (!fileObj.getParentFile().exists()) {
			// Parent folders are created so that callers can save or copy to the returned path
			// directly.
			fileObj.getParentFile().mkdirs();
		}

		return fileObj.getCanonicalPath();
	}

	/**
	 * Constructor.
	 * 
	 * @param serverContext
	 * @param suitePath
	 * @param baseDir
	 * @param progressListener
	 * @param verbose
	 */
	ConformanceReportWriter(TestServerContext serverContext, String suitePath,
			String baseDir, TestProgressListener progressListener,
			boolean verbose) {
		this.progressListener = progressListener;
        this.suitePath = suitePath;
		 // suitePath must have a parent folder. For /s/base/index.xml, suiteName is base and
		 // suiteRoot is /s.
		 suiteName = new File(this.suitePath).getParentFile().getName();
		 suiteRoot = new File(this.suitePath).getParentFile().getParent();			
		this.baseDir = baseDir;

		Date dt = new Date();
		// dateStamp is year, month and day as eight digits, and it names the XML result file.
		SimpleDateFormat sdt = new SimpleDateFormat("yyyyMMdd");		 
		this.dateStamp = sdt.format(dt);

		this.verbose = verbose;
	}

	/**
	 * Generate the report (writes to file).
	 * 
	 * @return the path of the written workbook
	 * @throws IOException
	 * @throws InvalidFormatException
	 */
	String generateReport(TestServerContext serverContext)
			throws InvalidFormatException, IOException {

		this.serverContext = serverContext;

		// Set up spreadsheet etc.
		rowIndex = 1;
		workbook = new XSSFWorkbook();
		sheet = workbook.createSheet();
		// The sheet is the first and only one, so index 0 renames it.
		workbook.setSheetName(0, "测试结果");

		// Required to support hyperlinks etc.
		creationHelper = workbook.getCreationHelper();

		linkStyle = workbook.createCellStyle();
		Font urlFont = workbook.createFont();
		urlFont.setUnderline(Font.U_SINGLE);
		urlFont.setColor(IndexedColors.BLUE.getIndex());
		linkStyle.setFont(urlFont);

		resultDocument = new XdmDocument();
		XdmElement testcases = resultDocument.createElement("testcases");
		resultDocument.appendChild(testcases);
		// The root is pushed first so that top-level testcase and variation elements have a
		// parent.
		elementStack.add(testcases);
		writeHeader();

		TestSession testSession = new TestSession();
		testSession.open(this.suitePath);
		// The suite type is first guessed from the path; variations may later set higher flags
		// while running.
		if (this.suitePath.endsWith("xbrl.xml")
				|| this.suitePath.contains("XBRL GB Part1-Base Conformance Suite")) {
			this.suiteFlags[0] = true;
		} else if (this.suitePath.endsWith("xdt.xml")
				|| this.suitePath.contains("XBRL GB Part2-Dimensions Conformance Suite")) {
			this.suiteFlags[1] = true;
		} else if (this.suitePath.contains("XBRL GB Part3-Formula Conformance Suite")) {
			this.suiteFlags[2] = true;
		}

		writeSession(testSession);

		// Scanning downward picks the highest set flag among 0 to 2 to choose the title, the
		// result file name and the type attribute. Indices 3 and 4 are never set, and flag 0
		// starts true, so one branch always matches.
		for (int i = 4; i > -1; i--) {
			if (this.suiteFlags[i]) {
				if (i == 2) {
					titleCell.setCellValue("表3：《可扩展商业报告语言(XBRL)技术规范第3部分：公式》符合性测试结果明细表");
					this.resultFileName = "formula_result_" + dateStamp + ".xml";
					testcases.setAttribute("type", "formula");
					break;
				} else if (i == 1) {
					titleCell.setCellValue("表2：《可扩展商业报告语言(XBRL)技术规范第2部分：维度》符合性测试结果明细表");
					this.resultFileName = "dimensions_result" + dateStamp + ".xml";
					testcases.setAttribute("type", "dimensions");
					break;
				} else if (i == 0) {
					titleCell.setCellValue("表1：《可扩展商业报告语言(XBRL)技术规范第1部分：基础》符合性测试结果明细表");
					this.resultFileName = "base_result_" + dateStamp + ".xml";
					testcases.setAttribute("type", "base");
					break;
				}
			}
		}

		if (!this.outputDir.exists()) {
			this.outputDir.mkdirs();
		}
		// The name combines the suite folder and the overall result, for example base-PASS.xlsx.
		File workbookFile = new File(this.outputDir, this.suiteName+ "-" + (this.allPassed ? "PASS" : "NOPASS") + ".xlsx");
		System.out.println("测试结果：" + workbookFile.getCanonicalPath());
		FileOutputStream out = new FileOutputStream(workbookFile);
		try {
			workbook.write(out);
			out.flush();
		} finally {
			// The stream is closed in finally even if writing fails.
			out.close();
		}
		
		// An XML save failure is only printed, so the workbook path is still returned. Any old XML
		// file is deleted before saving.
		try {
		   File xmlFile = new File(outputDir, this.resultFileName);
		   if (xmlFile.exists()) {
			  xmlFile.delete();
		   }
		   resultDocument.save(xmlFile.getAbsolutePath());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return workbookFile.getCanonicalPath();
	}

	/**
	 * Output header row into spreadsheet.
	 */
	private void writeHeader() {
		Row row = sheet.createRow(0);
		// The title starts generic in a cell merged over columns 0 to 5. generateReport later
		// replaces it with a suite-specific title.
		titleCell = row.createCell(0, CellType.STRING);
		this.titleCell
				.setCellValue("《可扩展商业报告语言(XBRL)》符合性测试结果明细表");

		CellRangeAddress mergedRegion = new CellRangeAddress(0, 0, 0, 5);
		sheet.addMergedRegion(mergedRegion);

		CellStyle titleStyle = workbook.createCellStyle();
		titleStyle.setAlignment(CellStyle.ALIGN_CENTER);
		titleStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		Font titleFont = workbook.createFont();
		titleFont.setBoldweight((short) 700);
		titleFont.setFontHeightInPoints((short) 14);
		titleStyle.setFont(titleFont);
		this.titleCell.setCellStyle(titleStyle);

		row.setHeightInPoints(34.50f);

		Row headerRow = sheet.createRow(1);
		Cell cell = headerRow.createCell(0, CellType.STRING);
		cell.setCellValue("序号");

		cell = headerRow.createCell(1, CellType.STRING);
		cell.setCellValue("测试案例名称");

		cell = headerRow.createCell(2, CellType.STRING);
		cell.setCellValue("变式名称");

		cell = headerRow.createCell(3, CellType.STRING);
		cell.setCellValue("预期测试结果(是否有效、错误提示、测试参考结果文件等)");

		cell = headerRow.createCell(4, CellType.STRING);
		cell.setCellValue("实际测试结果(是否有效、实际测试提示、实际测试结果文件等)");

		cell = headerRow.createCell(5, CellType.STRING);
		cell.setCellValue("测试结论");

		CellStyle headerStyle = workbook.createCellStyle();
		headerStyle.setAlignment(CellStyle.ALIGN_CENTER);
		headerStyle.setWrapText(true);
		headerStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		// Only columns 0 to 4 of the header row get the centered, wrapping style.
		headerRow.getCell(0).setCellStyle(headerStyle);
		headerRow.getCell(1).setCellStyle(headerStyle);
		headerRow.getCell(2).setCellStyle(headerStyle);
		headerRow.getCell(3).setCellStyle(headerStyle);
		headerRow.getCell(4).setCellStyle(headerStyle);

		// These styles are created here, so writeHeader must run before any data row is written.
		plainStyle = workbook.createCellStyle();
		plainStyle.setAlignment(CellStyle.ALIGN_CENTER);
		plainStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

		failStyle = workbook.createCellStyle();
		failStyle.setAlignment(CellStyle.ALIGN_CENTER);
		failStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);

		Font failFont = workbook.createFont();
		failFont.setColor(IndexedColors.RED.getIndex());
		failStyle.setFont(failFont);

		// Widths are in 1/256 of a character, so 256 * 6 is six characters.
		sheet.setColumnWidth(0, (short) (256 * 6));
		sheet.setColumnWidth(1, (short) (256 * 23));
		sheet.setColumnWidth(2, (short) (256 * 23));
		sheet.setColumnWidth(3, (short) (256 * 26));
		sheet.setColumnWidth(4, (short) (256 * 26));
		sheet.setColumnWidth(5, (short) (256 * 8));
	}

	private Workbook workbook;
	private Sheet sheet;
	private TestProgressListener progressListener;

	/**
	 * The index of the last row written, shared by writeTarget and writeVariation.
	 */
	private int rowIndex;
	private CellStyle plainStyle;
	private CellStyle failStyle;
	/**
	 * Starts true and is combined with each variation's result.
	 */
	private boolean allPassed = true;

	private CellStyle linkStyle;

	private CreationHelper creationHelper;

	private boolean verbose;

	private File outputDir;
	private String baseDir;

	private TestServerContext serverContext;

	private String suitePath;
	private String suiteName;
	private String suiteRoot;

	private Cell titleCell;

	/**
	 * The subfolder for result files, chosen from suiteFlags in writeVariation.
	 */
	private String outputSubdir;

	private String resultFileName;

	/**
	 * Index 0 starts true, so a run with no other flag is treated as a base suite.
	 */
	private boolean[] suiteFlags = new boolean[] { true, false, false, false,
			false, false };

	private String dateStamp;

	ExecutorService executor;

	private XdmDocument resultDocument;

	/**
	 * The top of the stack is the XML element that new testcase and variation elements are
	 * appended to.
	 */
	private Stack<XdmElement> elementStack = new Stack<XdmElement>();

}
