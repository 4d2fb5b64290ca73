/*
 * Extends ActionContext with mutable per-item state: level starting at 1, row index, extend mode,
 * map info, visibility and repeat flags. The constructor only forwards below.
 */
package org.dalvibex.word.report;

import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;

public class ActiveContext extends ActionContext {

	int level = 1;
	int rowIndex;
	boolean hasValue;

	RowExtendMode extendMode;
	IMapInfo parentMapInfo;
	IMapInfo mapInfo;
	EmptyReportHolder state;
	boolean visible;
	boolean repeated;

	MapItemType itemType;

	ActiveContext(boolean isBelow) {
		super(isBelow);
	}

}
