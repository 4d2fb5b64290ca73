/*
 * Wraps a Word table as a data table and records its links to template tables: one binding table,
 * a lazily created list of similar binding tables, and a list of same-chapter template tables
 * without duplicates.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.List;

import org.dalvibex.word.tagging.WdTable;

public class DataTable extends BaseTable implements IWordTable {
	// 相似度高的模板表
	List<BindingTable> similarTemplateTables;
	BindingTable bindingTable;
	public BindingTable getBindingTable() {
		return bindingTable;
	}

	public void setBindingTable(BindingTable value) {
		this.bindingTable = value;
	}

	// 在同一个章节的模板表
	List<TemplateTable> chapterTables = new ArrayList<TemplateTable>();

	public DataTable(WdTable table) {
		super(table);
	}

	public List<BindingTable> getSimilarTemplateTables() {
		if (similarTemplateTables == null)
			similarTemplateTables = new ArrayList<BindingTable>();
		return similarTemplateTables;
	}

	public void setSimilarTemplateTables(List<BindingTable> value) {
		this.similarTemplateTables = value;
	}

	/**
	 * Duplicates are found with contains, so a table equal to one already present is not added
	 * again.
	 */
	public void addTemplateTableInChapter(TemplateTable t) {
		if (!chapterTables.contains(t))
			chapterTables.add(t);
	}

	public List<TemplateTable> getChapterTables() {
		if (chapterTables == null)
			chapterTables = new ArrayList<TemplateTable>();
		return chapterTables;
	}

	public String toString() {
		return this.getTable().getInnerText();
	}
}
