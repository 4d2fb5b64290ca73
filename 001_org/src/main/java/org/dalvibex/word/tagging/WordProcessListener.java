/*
 * Callback interface with hooks around Word export, legacy-format export, Word import and XBRL
 * instance building; every hook returns a boolean whose meaning is left to the caller.
 */
package org.dalvibex.word.tagging;

import net.gbicc.xbrl.core.XbrlInstance;

import org.dalvibex.word.report.IXbrlBuilder;

public interface WordProcessListener {
	/**
	 * 导出为Word后调用.
	 */
	boolean afterToWord(IWordDocument doc);

	/**
	 * 导出为旧格式Word后调用.
	 */
	boolean afterTo2003Word(IWordDocument doc);

	/**
	 * 在从Word中导入数据前调用.
	 */
	boolean beforeFromWord(IWordDocument doc);

	/**
	 * 在生成XBRL实例前.
	 */
	boolean beforeBuildInstance(IWordDocument doc, IXbrlBuilder xbrlBuilder, XbrlInstance xbrl);

	/**
	 * 在导入Word后调用.
	 */
	boolean afterFromWord(IWordDocument doc, XbrlInstance xbrlInstance);
}
