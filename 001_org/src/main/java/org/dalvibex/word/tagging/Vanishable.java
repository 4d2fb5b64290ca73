package org.dalvibex.word.tagging;

/** 
 可隐藏接口
*/
public interface Vanishable
{
	/** 
	 是否隐藏
	*/
	public boolean isVanish();
}
