package org.dalvibex.word.tagging;

import net.gbicc.xbrl.core.Fact;

import system.qizx.api.QName;

/** 
 元组对象
*/
public class TupleMeta
{
	/** 
	 元组名称
	*/
	public QName TupleName;

	/** 
	 元组ID
	*/
	public String TupleId;

	/** 
	 元组事实
	*/
	public Fact TupleFact;
}
