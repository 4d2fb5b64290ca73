/*
 * Describes an Enter-key action: a key code, an action type and title, further actions, and a
 * per-level lookup.
 */
package org.dalvibex.word.template.mapping;

/**
 辅助Enter键功能定义。
*/
public interface IKeyAction
{
	String getKeyCode();
	void setKeyCode(String value);
	KeyActionType getKeyAction();
	void setKeyAction(KeyActionType value);
	String getKeyActionTitle();
	void setKeyActionTitle(String value);
	
	DefaultKeyAction[] getOtherActions();
	void setOtherActions(DefaultKeyAction[] value);
	
	IKeyAction getLevelValue(int level);
	
	boolean hasKeyAction(KeyActionType action);

}
