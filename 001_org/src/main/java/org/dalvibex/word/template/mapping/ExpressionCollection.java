/*
 * A child list that keeps each item's parent pointing at the owner. Adding an item first removes
 * it from its previous parent's list, removing by index clears the item's parent, and set is a
 * removal followed by an insert. Null items are rejected with a printed stack trace rather than a
 * thrown exception.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;

/**
 * 自动设置目录下的父级。
 */
public class ExpressionCollection extends ArrayList<IExpression> {

	private static final long serialVersionUID = 1L;

	private IExpression _owner;

	public ExpressionCollection(IExpression owner) {
		_owner = owner;
	}

	/**
	 * Removes from the end one item at a time, so each item goes through remove(int) and has its
	 * parent cleared.
	 */
	protected void ClearItems() {
		while (this.size() != 0) {
			this.remove(this.size() - 1);
		}
	}

	@Override
	public void add(int index, IExpression item) {
		 if (item == null){
			 try {
				throw new Exception("item is null.");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		 }
		if (item.getParent() != _owner) {
			if (item.getParent() != null)
				item.getParent().getChildren().remove(item);
			// For an Expression the parent field is written directly, which skips the list
			// bookkeeping in Expression.setParent. Other implementations go through setParent.
			Expression st = item instanceof Expression ? (Expression) item : null;
			if (st != null)
				st._parent = _owner;
			else
				item.setParent(_owner);
			if (super.indexOf(item) != index)
				super.add(index, item);
		} else if (item.getParent() == _owner) {
			// An item already owned here is moved. When its old slot lies before the target, the
			// index drops by one because the removal shifts later items left. Moving from 1 to 3
			// in [a,b,c,d] removes b and inserts it at 2, giving [a,c,b,d].
			if (index == _owner.IndexOf(item))
				return;

			int oldX = _owner.IndexOf(item);
			if (oldX == index)
				return;

			if (oldX != -1 && oldX < index)
				index = index - 1;

			if (oldX != -1) {
				if (item.getParent() != null)
					item.getParent().getChildren().remove(item);
			}

			super.add(index, item);
		}
	}

	@Override
	public boolean add(IExpression item) {
		if (item == null){
			 try {
				throw new Exception("item is null.");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		 }
		if (item.getParent() != _owner) {
			if (item.getParent() != null)
				item.getParent().getChildren().remove(item);
			Expression st = item instanceof Expression ? (Expression) item : null;
			if (st != null)
				st._parent = _owner;
			else
				item.setParent(_owner);

			return super.add(item);
		} else if (item.getParent() == _owner) {
			return false;
		}
		
		return false;
	}

	@Override
	public IExpression remove(int index) {
		IExpression item = this.get(index);
		// The parent is cleared after the item leaves the list, so Expression.setParent finds
		// nothing more to remove from this list.
		super.remove(index);
		item.setParent(null);
		return item;
	}

	/**
	 * @exception java.lang.IndexOutOfBoundsException
	 *                index out of range.
	 */
	@Override
	public IExpression set(int index, IExpression item) {
		// A null item leaves the list unchanged and returns null. Otherwise the old item loses its
		// parent and the new item is inserted at the same index.
		if (item == null)
			return null;
		IExpression oldItem = this.remove(index);

		this.add(index, item);
		return oldItem;
	}
}
