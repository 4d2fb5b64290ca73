/*
 * A list of DynaBean rows that also owns one SeriesData. addValue forwards each x/y pair to that
 * series and returns it, so calls can be chained on the series.
 */
package org.dalvibex.word.tagging.chart;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.apache.commons.beanutils.DynaBean;

public class HashedSeriesData extends ArrayList<DynaBean>{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Created with the list and never replaced, so getSeriesData and addValue always work on the
	 * same series.
	 */
	private final SeriesData serialData = new SeriesData(); 

	public SeriesData getSeriesData()
	{
		return serialData;
	}
	
	public SeriesData addValue(Object x, BigDecimal y)
	{
		serialData.addValue(x, y);
		return serialData;
	}

}
