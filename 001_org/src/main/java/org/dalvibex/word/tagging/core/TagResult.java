/*
 * Holds the outcome and context of one tag-filling run: counters, missed tag names, documents,
 * package parts, the raised TagException and report settings. addMiss is the one shown method that
 * updates missCount and missTags together, while findCount, findTupleCount and missTupleCount are
 * public fields that callers change directly. The stream, part and package fields have getters but
 * no setters, so only code in the same package can assign them.
 */
package org.dalvibex.word.tagging.core;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.tagging.WdNumbering;
import org.dalvibex.word.tagging.WordDocument;

/**
 * 标签填充结果
 */
public class TagResult {

	/** 正确提取的标签数量 */
	private int tagCount;

	/** docx 输入流 */
	InputStream docxInputStream;

	/** 文档主体 PackagePart */
	PackagePart documentPart;

	/** 原始文档 OPCPackage */
	OPCPackage pkg;

	/**
	 * docx 文档对象
	 */
	WordDocument docxDocument;

	/**
	 * 自动编号
	 */
	WdNumbering numbering;

	/** 文档类型代码 */
	private String typeCode;

	/** 自动识别的标签命中总数 */
	public int findCount;

	/** 标签未命中总数 */
	private int missCount;

	/** 自动识别的标签组命中总数 */
	public int findTupleCount;

	/** 标签组未命中总数 */
	public int missTupleCount;

	/** 未命中标签集合 */
	private Set<String> missTags;

	/** 测试模式 */
	private boolean testing;

	/** 深度标签填充 */
	private boolean patachTagging;

	/** 当前文档 */
	private WordDocument activeDocument;

	/** 模板文档 */
	private WordDocument templateDocument;

	/** 标签填充过程中发生的异常 */
	private TagException tagException;

	/** 报告设置 */
	private ReportSetting reportSetting;

	/** 添加标签数据未命中项 */
	public void addMiss(String tag) {
		// missCount counts every call, duplicates included, while the set keeps each tag once;
		// adding the same tag twice gives missCount 2 and one set entry.
		this.missCount++;
		if (this.missTags == null)
			this.missTags = new HashSet<String>();
		this.missTags.add(tag);
	}

	/** 未命中标签集合 */
	public Set<String> getMissTags() {
		// Creating the set lazily means callers get an empty set rather than null; the returned
		// set is the live field, so changes made through it persist.
		if (this.missTags == null)
			this.missTags = new HashSet<String>();
		return this.missTags;
	}

	/** 未命中总数 */
	public int getMissCount() {
		return this.missCount;
	}

	/** 文档类型代码 */
	public String getTypeCode() {
		return this.typeCode;
	}

	/** 设置文档类型代码 */
	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public void setActiveDocument(WordDocument doc) {
		this.activeDocument = doc;
	}

	public WordDocument getTemplateDocument() {
		return this.templateDocument;
	}

	public void setTemplateDocument(WordDocument doc) {
		this.templateDocument = doc;
	}

	public int getTagCount() {
		return tagCount;
	}

	public void setTagCount(int tagCount) {
		this.tagCount = tagCount;
	}

	/** 处理后文档流 */
	public InputStream getDocxInputStream() {
		return docxInputStream;
	}

	public WordDocument getActiveDocument() {
		return this.activeDocument;
	}

	/** 标签填充过程中发生的异常 */
	public TagException getTagException() {
		return tagException;
	}

	public void setTagException(TagException tagException) {
		this.tagException = tagException;
	}

	/** 报告设置 */
	public ReportSetting getReportSetting() {
		return reportSetting;
	}

	public void setReportSetting(ReportSetting reportSetting) {
		this.reportSetting = reportSetting;
	}

	/** 测试模式 */
	public boolean isTesting() {
		return testing;
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	/** 深度标签填充 */
	public boolean isPatachTagging() {
		return patachTagging;
	}

	public void setPatachTagging(boolean patachTagging) {
		this.patachTagging = patachTagging;
	}

	/** 文档主体 PackagePart */
	public PackagePart getDocumentPart() {
		return documentPart;
	}

	/** 原始文档 OPCPackage */
	public OPCPackage getPkg() {
		return pkg;
	}
}
