/*
 * Takes a document in its constructor and a tuple, content control and fact per collectSortTuples
 * call; both bodies are empty, so neither call keeps or changes anything.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.Fact;

import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.MapTuple;

public class SortBuilderTupleRows {

	public SortBuilderTupleRows(WordDocument activeDocument) {
	}

	public void collectSortTuples(MapTuple tuple, WdContentControl cc,
			Fact fact) {
	}
}
