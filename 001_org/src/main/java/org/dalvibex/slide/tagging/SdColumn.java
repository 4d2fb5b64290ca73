/*
 * Collects the tuple facts attached to a column and finds one by concept name. AddTupleInfo
 * records each fact with its node name and id in a growing array; GetTuple scans that array and
 * returns the first fact whose name equals the requested one, or null when none match or nothing
 * was added.
 */
package org.dalvibex.slide.tagging;

import net.gbicc.xbrl.core.Fact;

import org.dalvibex.word.tagging.TupleMeta;

import system.qizx.api.QName;
import system.xmlmind.util.ArrayUtil;

public class SdColumn {
	public TupleMeta[] getTupleInformations() {
		return this.tuples;
	}

	public void AddTupleInfo(Fact tupleFact) {
		TupleMeta tuple = new TupleMeta();
		tuple.TupleFact = tupleFact;
		tuple.TupleName = tupleFact.getNodeName();
		tuple.TupleId = tupleFact.getId();

		if (this.tuples == null)
			this.tuples = new TupleMeta[] { tuple };
		else
			this.tuples = ArrayUtil.append(this.tuples, tuple);
	}

	/**
	 * 获取 TUPLE。
	 * 
	 * @param conceptName
	 */
	public Fact GetTuple(QName conceptName) {
		if (this.tuples == null || conceptName == null)
			return null;

		for (TupleMeta tuple : this.tuples) {
			if (((Object) tuple.TupleName).equals(conceptName))
				return tuple.TupleFact;

		}
		return null;
	}

	private TupleMeta[] tuples;
}
