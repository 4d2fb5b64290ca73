/*
 * Describes sequence settings: a name, a step, and an optional secondary sequence.
 */
package org.dalvibex.word.template.mapping;

/** 
 映射的序列化属性接口。 
 
*/
public interface ISequence extends IMapInfo
{
	String getSequenceName();
	void setSequenceName(String value);
	String getSequenceStep();
	void setSequenceStep(String value);
	SequenceValue getSecondarySequence();
	void setSecondarySequence(SequenceValue value);
}
