/*
 * Holds the description of one table: Chinese and English names, a comment, and an ordered list of
 * fields stored as inner TableField objects. Fields can only be added through addField, which
 * rejects a field whose name matches one already held. getFields exposes a read-only view over
 * that same list, so callers see every later addition but cannot add around the name check.
 */
package org.dalvibex.word.common.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 表结构.
 */
public class TableStruct {
	private String tableCn;
	
	private String tableEn;
	
	private String tableComment;
	
	/**
	 * Keeps insertion order; addField keeps field names unique within it.
	 */
	private List<TableField> fields = new ArrayList<TableField>();

	/**
	 * 中文表名.
	 * @return
	 */
	public String getTableCn() {
		return tableCn;
	}


	public void setTableCn(String tableCn) {
		this.tableCn = tableCn;
	}


	/**
	 * 英文表名.
	 * @return
	 */
	public String getTableEn() {
		return tableEn;
	}


	public void setTableEn(String tableEn) {
		this.tableEn = tableEn;
	}


	/**
	 * 注释.
	 * @return
	 */
	public String getTableComment() {
		return tableComment;
	}


	public void setTableComment(String tableComment) {
		this.tableComment = tableComment;
	}

	/**
	 * Scans the list linearly and calls equals on the new field's name, so the name must be
	 * non-null once the list has entries. On a clash the exception is thrown before anything is
	 * added: adding a field named "id" twice leaves one entry.
	 */
	public void addField(TableField field){
		for(TableField one :fields){
			if(field.getFieldName().equals(one.getFieldName())){
				throw new IllegalArgumentException("字段[" + field.getFieldName() + "]已存在");
			}
		}
		
		fields.add(field);
	}
	
	public List<TableField> getFields(){
		// This is a view, not a copy: later addField calls show through it, and add or remove on
		// it throws UnsupportedOperationException.
		return Collections.unmodifiableList(fields);
	}
	
	/**
	 * 表字段
	 *
	 */
	class TableField{
		
		private String fieldCode;
		
		private String fieldName;
		
		private String fieldComment;
		
		private String dataType;
		
		/**
		 * Length and scale are boxed Integers, so null means not given rather than zero.
		 */
		private Integer length;
		
		private Integer scale;
		
		/**
		 * Both flags default to false until set.
		 */
		private boolean nullable;
		
		private boolean primaryKey;

		public String getFieldCode() {
			return fieldCode;
		}

		public void setFieldCode(String fieldCode) {
			this.fieldCode = fieldCode;
		}

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldComment() {
			return fieldComment;
		}

		public void setFieldComment(String fieldComment) {
			this.fieldComment = fieldComment;
		}

		public String getDataType() {
			return dataType;
		}

		public void setDataType(String dataType) {
			this.dataType = dataType;
		}

		public Integer getLength() {
			return length;
		}

		public void setLength(Integer length) {
			this.length = length;
		}

		public Integer getScale() {
			return scale;
		}

		public void setScale(Integer scale) {
			this.scale = scale;
		}

		public boolean isNullable() {
			return nullable;
		}

		public void setNullable(boolean nullable) {
			this.nullable = nullable;
		}

		public boolean isPrimaryKey() {
			return primaryKey;
		}

		public void setPrimaryKey(boolean primaryKey) {
			this.primaryKey = primaryKey;
		}
		
	}
}
