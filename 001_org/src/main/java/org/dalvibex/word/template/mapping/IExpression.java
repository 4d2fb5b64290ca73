/*
 * Describes the formula tree node: children with indexed insertion and lookup, parent links, the
 * next expression, display text, an image key, and the owning CompiledExpression.
 */
package org.dalvibex.word.template.mapping;

import java.util.List;

public interface IExpression extends Cloneable {

	List<IExpression> getChildren();
	
	void Insert(int index,IExpression ie);
	
	int IndexOf(IExpression ie);
	
	void AddChild(IExpression ie);
	
	CompiledExpression FindModel();
	
	IExpression getParent();
	
	void setParent(IExpression value);

	String getText();

	String getImageKey();
	
	IExpression getNextExpression();

}
