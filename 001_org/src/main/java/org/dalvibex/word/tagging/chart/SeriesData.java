/*
 * Holds one chart series: a name, a list of DataPoint x/y pairs, origin flags, a null-as-zero flag
 * and an optional worksheet column index. addValue turns date x values into yyyy/MM/dd strings and
 * marks the series as having date x values. getDataPoint finds a point by its own index field
 * rather than its list position, scanning the list for small series and using a cached map for
 * larger ones.
 */
package org.dalvibex.word.tagging.chart;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import system.qizx.api.util.time.DateTime;

public class SeriesData{
	
	private String name;
	
	private boolean fromXbrl;
	
	private boolean fromDB;
	
	public String getName() {
		return name;
	}
	
	public boolean isFromDB() {
		return fromDB;
	}

	public void setFromDB(boolean fromDB) {
		this.fromDB = fromDB;
	}
	
	public boolean isFromXbrl() {
		return fromXbrl;
	}

	public void setFromXbrl(boolean fromXbrl) {
		this.fromXbrl = fromXbrl;
	}

	/**
	 * Defaults to true.
	 */
	private boolean nullAsZero = true;
	
	public boolean isNullAsZero() {
		return nullAsZero;
	}

	public void setNullAsZero(boolean nullAsZero) {
		this.nullAsZero = nullAsZero;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * -1 means no column is set, and ScatterChartBuilder then derives the column from the series
	 * position.
	 */
	private int xlColIndex = -1;
	
	public int getXLColIndex(){
		return xlColIndex;
	}
	
	public void setXLColIndex(int excelColIndex){
		this.xlColIndex = excelColIndex;
	}

	public List<DataPoint> getValues() {
		return this.values;
	}

	private Map<Integer, DataPoint> dataPointsByIndex;
	
	/**
	 * Returns null when values is null or no point carries the index. With duplicate indices the
	 * scan returns the first match, while the map keeps the last one.
	 */
	public DataPoint getDataPoint(int index) {
		if(values == null)
			return null;
		if(values.size() < 10){
			// 如果当前值只有几个点的话，就不选择使用HashMap了。
			for(DataPoint dp : values){
				if(dp.getIndex() == index)
					return dp;
			}
		}else{
			// The map is built on first use and cached. Later addValue or setValues calls clear it
			// so it is rebuilt.
			if(dataPointsByIndex == null){
				dataPointsByIndex = new HashMap<Integer, DataPoint>();
				for(DataPoint dp : values){
					dataPointsByIndex.put(dp.getIndex(), dp);
				}
			}
			return dataPointsByIndex.get(index);
		}
		return null;
	}
	
	/**
	 * Accepts null; getDataPoint then returns null until addValue creates a new list.
	 */
	public void setValues(List<DataPoint> values) {
		this.values = values;
		dataPointsByIndex = null;
	}
	
	/**
	 * Set once any date x value is added and never cleared by this class.
	 */
	private boolean xDate = false;
	
	public boolean isXDate(){
		return xDate;
	}
	
	public SeriesData addValue(Object x, BigDecimal y) {
		DataPoint data = new DataPoint ();
		// Date x values are stored as text, e.g. 2024-03-05 becomes "2024/03/05". Other x values
		// are kept as given.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd" );
		if(x instanceof Date){
			x = sdf.format((Date)x);
			xDate = true;
		} else if(x instanceof java.sql.Date){
			x = sdf.format((Date)x);
			xDate = true;
		} else if (x instanceof DateTime){
			x = sdf.format((DateTime)x);
			xDate = true;
		}

		data.setX(x);
		data.setY(y);
		if (values == null) {
			// Recreates the list if setValues had set it to null.
			values = new ArrayList<DataPoint>();
		}
		values.add(data);
		dataPointsByIndex = null;
		return this;
	}

	/**
	 * Starts as an empty list, so getValues returns an empty list rather than null until
	 * setValues(null) is called.
	 */
	private List<DataPoint> values = new ArrayList<DataPoint>();
}
