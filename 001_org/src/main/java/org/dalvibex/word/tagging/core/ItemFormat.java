/*
 * Mutable holder for an indent, a line prefix and a SemiTupleContext, all set by the constructor
 * and each replaceable through its own setter.
 */
package org.dalvibex.word.tagging.core;

public class ItemFormat {

	private SemiTupleContext tupleContext;
	private int indent;
	private String prefix;

	public ItemFormat(SemiTupleContext tupleContext, int indent, String prefix) {
		this.tupleContext = tupleContext;
		this.indent = indent;
		this.prefix = prefix;
	}

	/**
	 * 获取缩进
	 */
	public int getIndent() {
		return indent;
	}

	public void setIndent(int indent) {
		this.indent = indent;
	}

	/**
	 * 获取行首前缀
	 */
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public SemiTupleContext getTupleContext() {
		return tupleContext;
	}

	public void setTupleContext(SemiTupleContext tupleContext) {
		this.tupleContext = tupleContext;
	}

}
