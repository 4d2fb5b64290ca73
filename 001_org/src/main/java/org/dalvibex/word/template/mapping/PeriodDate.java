/*
 * A Date-type mapping entry that only carries an ignore-period flag; parseXml reads nothing from
 * the node, so only setIgnorePeriod changes the flag.
 */
package org.dalvibex.word.template.mapping;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmNode;

public class PeriodDate extends MapInfo {
	public PeriodDate(DocumentMapping wb) {
		super(wb);
	}


	
	private boolean ignorePeriod;

	@Override
	public boolean isIgnorePeriod() {
		return ignorePeriod;
	}

	@Override
	public void setIgnorePeriod(boolean value) {
		this.ignorePeriod = value;
	}

	@Override
	public MapType getMapType() {
		return MapType.Date;
	}
	@Override
	void parseXml(XdmNode info) throws DataModelException {
		
	}
}
