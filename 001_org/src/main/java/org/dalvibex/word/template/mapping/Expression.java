/*
 * Base node of an expression tree built from RPN tokens. Each node keeps its token, a parent link
 * and a child list owned by the node, so adding a child through that list also sets the child's
 * parent. FindModel walks parent links up to the enclosing CompiledExpression, and
 * getNextExpression returns the following sibling. Subclasses supply getImageKey and, through
 * toString, the node text.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

public abstract class Expression implements IExpression {

	public List<IExpression> children;
	private RpnToken rpnToken;

	public int getCount() {
		return children != null ? children.size() : 0;
	}

	public Expression(RpnToken token) {
		rpnToken = token;
	}

	public Expression CloneNew() {
		return null;
	}

	/// <summary>
	/// 当前步骤所属的编译后的模型.
	/// </summary>
	/// <returns></returns>
	@Override
	public CompiledExpression FindModel() {
		// Starts at this node, so a CompiledExpression returns itself. Returns null when no
		// ancestor is one.
		IExpression parent = this;
		while (parent != null) {
			if (parent instanceof CompiledExpression) {
				return (CompiledExpression) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public RpnToken getRpnToken() {
		return this.rpnToken;
	}

	@Override
	public List<IExpression> getChildren() {
		return children;
	}

	/// <summary>
	/// 获取子表达式在当前表达式中的位置.
	/// </summary>
	/// <param name="child"></param>
	/// <returns></returns>
	@Override
	public int IndexOf(IExpression child) {
		if (children != null && child != null) {
			return children.indexOf(child);
		}

		return -1;
	}

	@Override
	public void AddChild(IExpression child) {
		if (child == null)
			return;

		// The list is created on first insert, so getChildren returns null for a leaf, and
		// getCount treats that as zero.
		if (children == null)
			this.children = new ExpressionCollection(this);

		children.add(child);
	}

	@Override
	public void Insert(int i, IExpression expr) {
		if (expr == null)
			return;

		if (children == null)
			this.children = new ExpressionCollection(this);

		children.add(i, expr);

	}

	@Override
	public  String getText() {
		return toString();
	}
	
	@Override
	public abstract String getImageKey();

	public IExpression _parent;

	@Override
	public IExpression getParent() {
		return _parent;
	}

	@Override
	public void setParent(IExpression parent) {
		// Only acts when the parent changes. It detaches this node from the old parent's list and
		// appends it to the new parent's list, and the contains checks keep either list free of
		// duplicates.
		if (_parent != parent) {
			IExpression oldParent = _parent;
			_parent = parent;
			if (oldParent != null && oldParent.getChildren().contains(this)) {
				oldParent.getChildren().remove(this);
			}
			if (parent != null && !parent.getChildren().contains(this)) {
				parent.getChildren().add(this);
			}
		}
	}

	@Override
	public IExpression getNextExpression() {
		if (getParent() != null) {
			int indx = getParent().getChildren().indexOf(this);
			// Returns null for the last child or for a node without a parent.
			if (indx != -1 && indx + 1 < getParent().getChildren().size()) {
				return getParent().getChildren().get(indx + 1);
			}
		}

		return null;
	}
}
