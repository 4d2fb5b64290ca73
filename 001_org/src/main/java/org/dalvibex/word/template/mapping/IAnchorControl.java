/*
 * Describes a mapping that carries Word text and an indent level. Its getters are hidden from JSON
 * by both Jackson annotation sets.
 */
package org.dalvibex.word.template.mapping;

import org.codehaus.jackson.annotate.JsonIgnore;

/** 
 具有用于 OOXML 中段落缩进的文本的锚定内容控件的接口。 
 
*/
public interface IAnchorControl extends IMapInfo
{
@JsonIgnore @com.fasterxml.jackson.annotation.JsonIgnore 
	String getWordText();
	void setWordText(String value);
@JsonIgnore @com.fasterxml.jackson.annotation.JsonIgnore 
	int getIndent();
	void setIndent(int value);
}
