/*
 * A list of CRange entries that adds no members of its own.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;

/**
 * 影响区域集合
 */
class CRanges extends ArrayList<CRange> {

	private static final long serialVersionUID = 1L;
}
