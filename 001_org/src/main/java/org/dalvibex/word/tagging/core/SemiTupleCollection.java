/*
 * ArrayList of SemiTupleContext entries with a shared empty instance and a cached all-totals-below
 * test.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.List;

public class SemiTupleCollection extends ArrayList<SemiTupleContext> {
	private static final long serialVersionUID = 1L;

	public static final SemiTupleCollection NONE_LIST = new SemiTupleCollection(0);

	public SemiTupleCollection(List<SemiTupleContext> list) {
		super(list);
	}

	public SemiTupleCollection() {
	}

	public SemiTupleCollection(int capacity) {
		super(0);
	}

	private Boolean totalBelow;

	/**
	 * True only when every tuple has a total row not placed above it, and true for an empty list.
	 * The result is cached on the first call, so later changes to the list are not reflected.
	 */
	public boolean isAllTotalBelow() {
		if (totalBelow == null) {
			totalBelow = false;
			int count = 0;
			for (SemiTupleContext tuple : this) {
				if (tuple.getTotalRow() != null && !tuple.isTotalRowAbove())
					count++;
				else
					break;

			}
			totalBelow = (count == this.size());
		}
		return totalBelow;
	}
}
