/*
 * Holds one source report in a Word merge: its file path, descriptive metadata and, loaded on
 * first use, its WordDocument, outline tree and style mapping. getOutline opens the file at
 * fullName only if no document was set through setThisDocument, then builds the OutlineTree from
 * that document. getStyles wraps whichever document is present at its first call. Both results are
 * cached once built, so setThisDocument must come before the first getOutline or getStyles call to
 * affect them. updateReportByTemplate copies the report type, its name, the end date, the year and
 * the company code from a template.
 */
package org.dalvibex.word.merge;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.StyleType;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtTemplate;

/**
 * 作为合并父类的文档信息
 */
public class ChildReport {
	private static final Logger log = LoggerFactory.getLogger(ChildReport.class);

	private String fileName;
	private String reportTitle;
	private String userName;                    //上传用户
	private String fullName;                    //完整路径文件名
	private String reportType;                  //报表类型
	private String reportTypeName;              //报表类型
	private String reportEndDate;
	private String reportYear;
	private String companyCode;        //公司代码

	private WordDocument thisDocument = null;
	private OutlineTree outlineTree;
	private ReportStyles styles;

	private Set<String> editableIds = null; //可编辑的章节标识

	private boolean main; //主文档还是子文档，默认是子文档

	public ChildReport() {
	}

	public ChildReport(String fullName) {
		this.fullName = fullName;
	}

	public ChildReport(String fullName, Set<String> editableIds) {
		this.fullName = fullName;
		this.editableIds = editableIds;
	}

	/**
	 * Opens the file at fullName on first use when no document has been set. If opening fails, it
	 * logs, clears thisDocument and returns null, so a later call tries to open the file again.
	 */
	public OutlineTree getOutline() {
		if (outlineTree == null) {
			if (thisDocument == null) {
				// With an empty fullName and no document set, nothing is opened, outlineTree stays
				// null and the method returns null.
				if (!StringUtils.isEmpty(fullName)) {
					thisDocument = new WordDocument();
					try {
						thisDocument.open(fullName);
					} catch (Exception e) {
						log.error(e.getMessage());
						thisDocument = null;
						return null;
					}
				}
			}
			// outlineTree is assigned before loading. If loadOutline throws, it is reset to null so
			// a later call retries.
			if (thisDocument != null) {
				try {
					outlineTree = new OutlineTree();
					outlineTree.loadOutline(thisDocument);
				} catch (Exception e) {
					log.error(e.getMessage());
					outlineTree = null;
				}
			}
		}
		return outlineTree;
	}

	/**
	 * A null template leaves every field unchanged, and a template with no instance updates only
	 * the type and the type name. reportYear is the first four characters of the end date and is
	 * left as it was when the end date is null.
	 */
	public void updateReportByTemplate(XmtTemplate template) {
		if (template != null) {
			reportType = template.getReportType();
			reportTypeName = template.getReportName();
			if (template.getInstance() != null) {
				reportEndDate = template.getInstance().getContexts().getReportEndDate();
				if (reportEndDate != null)
					reportYear = reportEndDate.substring(0, 4);
				companyCode = template.getInstance().getContexts().company;
			}
		}
	}

	/**
	 * Built from thisDocument on the first call and then reused. A later setThisDocument does not
	 * rebuild it, and with no document the ReportStyles has no source styles.
	 */
	public ReportStyles getStyles() {
		if (styles == null) {
			styles = new ReportStyles(thisDocument);
		}
		return styles;
	}

	/**
	 * Returns the id that an earlier merge into a target mapped oldStyleId to, or oldStyleId
	 * itself if it was never mapped. styleType does not affect the lookup.
	 */
	public String getNewStyleId(StyleType styleType, String oldStyleId) {
		return getStyles().getNewStyleId(styleType, oldStyleId);
	}

	public Map<String, String> getNumberIds() {
		return getStyles().getNumberIds();
	}

	public WordDocument getThisDocument() {
		return thisDocument;
	}

	public void setThisDocument(WordDocument thisDocument) {
		this.thisDocument = thisDocument;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportTypeName() {
		return reportTypeName;
	}

	public void setReportTypeName(String reportTypeName) {
		this.reportTypeName = reportTypeName;
	}

	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public String getReportYear() {
		return reportYear;
	}

	public void setReportYear(String reportYear) {
		this.reportYear = reportYear;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}
}
