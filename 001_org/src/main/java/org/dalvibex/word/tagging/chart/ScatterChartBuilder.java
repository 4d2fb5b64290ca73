/*
 * Fills a scatter chart's XML from ChartData. build walks the chart's ser elements, advancing the
 * active series index stored in ChartData for each one and removing any ser element that has no
 * matching series. For each remaining series it rewrites the name reference, the x-value cache
 * from the category names and the y-value cache from the series' data points. Series named "0" are
 * not written here but are returned as CtSerTodo entries. After every ser element has been
 * visited, updateScaling sets the first value axis's min, max and majorUnit from the first and
 * last category names, turning dates into day numbers when the axis format is m/d/yyyy.
 */
package org.dalvibex.word.tagging.chart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellReference;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class ScatterChartBuilder extends SingleChartBuilder {
	
	/**
	 * Kept so updateScaling can reach the chart document's root element.
	 */
	private ChartDocument document;
	public ScatterChartBuilder(ChartDocument doc, CtScatterChart chart) {
		super(doc, chart);
		document = doc;
	}

	// Converts a date into an Excel serial day number.
	public String getValue(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// The two extra days, together with the truncation below, give 36526 for 2000-01-01. The
		// gap from 1899-12-31 at the current time of day to 2000-01-03 midnight is just under
		// 36527 days.
		calendar.add(Calendar.DATE, 2);

		// epoch keeps the current time of day, so the millisecond gap is cut down to whole days,
		// not rounded.
		Calendar epoch = Calendar.getInstance();
		epoch.set(1900, 0, 0);
		
		Long dayMs = calendar.getTimeInMillis() - epoch.getTimeInMillis();
		// A day is 86,400,000 ms. Converting to int makes the string a whole number with no
		// decimal point.
		return String.valueOf(Long.valueOf(dayMs / (1000 * 60 * 60 * 24)).intValue());
	}
	
	/**
	 * Uses the first category name as the axis minimum and the last as the maximum, so categories
	 * must be non-empty Strings in the order the axis should span. It expects scaling to hold max
	 * and min children and the axis to hold a majorUnit.
	 */
	public void updateScaling(ChartData chartData){
	    List catNames = chartData.getCatNames();
	    XdmElement chartDoc = document.getDocumentElement();
	    // Only the first valAx under plotArea is adjusted; a chart without one is left unchanged.
	    List elements = chartDoc.element(ChartDocument.chart).element(ChartDocument.plotArea).elements(ChartDocument.valAx);
	    if(CollectionUtils.isNotEmpty(elements)){
	        XdmElement valueElement = (XdmElement)elements.get(0);
	        XdmElement scaling = valueElement.element(ChartDocument.scaling);
	        XdmElement numFmt = valueElement.element(ChartDocument.numFmt);
	        String formatCode = null;
	        // Without a numFmt element formatCode stays null, and the category strings are written
	        // to the axis as they are.
	        if (numFmt != null){
	            formatCode = numFmt.getAttributeValue("formatCode");
	        }
	        if(scaling != null){
	            XdmElement max = XdmHelper.getElement(scaling, "max", "http://schemas.openxmlformats.org/drawingml/2006/chart");
	            XdmElement min = XdmHelper.getElement(scaling, "min", "http://schemas.openxmlformats.org/drawingml/2006/chart");
	            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
	            String maxValue = "";
	            String minValue = "";
	            Object maxCat = catNames.get(catNames.size() - 1);
                Object minCat = catNames.get(0);
                try {
                    // Under the m/d/yyyy format the category must be a yyyy-MM-dd string, which
                    // getValue turns into a day number. Both values are computed before either
                    // attribute is set.
                    maxValue = StringUtils.equals(formatCode, "m/d/yyyy") ? this.getValue(sdf.parse((String) maxCat)) :
                            (String) maxCat;
                    minValue = StringUtils.equals(formatCode, "m/d/yyyy") ? this.getValue(sdf.parse((String) minCat)) :
                            (String) minCat;
                    max.setAttribute("val", maxValue);
                    min.setAttribute("val", minValue);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // A parse failure returns before min, max or majorUnit is written, so the axis
                    // keeps its previous scaling.
                    return;
                }
                XdmElement majorUnit = XdmHelper.getElement(valueElement, "majorUnit", "http://schemas.openxmlformats.org/drawingml/2006/chart");
                Double minNumber = Double.valueOf(minValue);
                // One fifth of the range, e.g. min 36526 and max 36536 give "2.0". Non-numeric
                // category strings make Double.valueOf throw here.
                majorUnit.setAttribute("val",(Double.toString((Double.valueOf(maxValue) - minNumber) / 5)));
            }
        }
	}
	
	
	/**
	 * Returns null unless at least one series is named "0", in which case it returns the deferred
	 * CtSerTodo entries.
	 */
	@Override
	protected List<CtSerTodo> build(ChartData chartData)
	{
        List<CtSerTodo> todos = null;
        List catNames = chartData.getCatNames();
        for(Node ser : _chartElement.elements(ChartDocument.ser))
        {
            int tmp = chartData.getActiveSeriesIndex();
            chartData.setActiveSeriesIndex(++tmp);
            if(chartData.getActiveSeriesIndex() >= chartData.size()) {
                // Template ser elements beyond the number of series are deleted. The index was
                // still advanced, so later ser elements are removed too.
                _chartElement.removeChild((XdmNode)ser);
                continue;
            }
            SeriesData series = chartData.get(chartData.getActiveSeriesIndex());

            // A series named "0" is left untouched here and handed back, with its builder, data
            // and node, for the caller to finish.
            if("0".equals(series.getName())){
                if(todos == null)
                    todos = new ArrayList<CtSerTodo>();
                CtSerTodo todo = new CtSerTodo();
                todo.setSingleBuilder(this);
                todo.setChartData(chartData);
                todo.setSerNode(ser);
                todo.setSerIndex(tmp);
                todos.add(todo);
            }else{
                int sindex = tmp;
                
                sindex++;
                if(series.getXLColIndex()  != -1)
                    sindex = series.getXLColIndex();
                String colName = CellReference.convertNumToColString(sindex);                   
                XdmElement serElement = (XdmElement)ser;
                XdmElement tx = serElement.element(ChartDocument.tx);
                if(tx != null){
                    XdmElement strRef = tx.element(ChartDocument.strRef);
                    if(strRef != null){
                        XdmElement start = strRef.element(ChartDocument.f);
                        if(start != null){
                            // The series name comes from row 1 of its column, e.g. "Sheet1!$B$1".
                            start.setInnerText("Sheet1!$"+ colName + "$1");
                        }
                        // The cached name is written at strCache/pt/v so the chart shows it
                        // without recalculating the formula.
                        XdmElement cache = XdmHelper.element(strRef, new QName[]{ChartDocument.strCache, ChartDocument.pt, ChartDocument.v});
                        if(cache != null){
                            cache.setInnerText(series.getName());
                        }
                    }
                }              
                
                XdmElement xVal = serElement.element(ChartDocument.xVal);
                if(xVal != null){
                    XdmElement numReg = xVal.element(ChartDocument.numRef);
                    if(numReg != null){
                        XdmElement formulaXdm = numReg.element(ChartDocument.f);
                        if(formulaXdm != null){
                            // X values always sit in column A below the header, e.g. three
                            // categories give "Sheet1!$A$2:$A$4".
                            formulaXdm.setInnerText("Sheet1!$A$2:$A$" + (catNames.size() + 1));
                        }
                        XdmElement numCacheXdm = numReg.element(ChartDocument.numCache);                            
                        if(numCacheXdm != null){
                            XdmElement ptcount = numCacheXdm.element(ChartDocument.ptCount);
                            if(ptcount != null){
                                ptcount.setAttribute("val", Integer.toString(catNames.size()));
                            }
                            // pts is read once, before any points are appended. The trimming step
                            // below therefore only ever considers the original points.
                            List<XdmElement> pts = numCacheXdm.elements(ChartDocument.pt);
                            XdmElement tmp1 = null;

                            XdmElement formatCode = (XdmElement) numCacheXdm.element(ChartDocument.formatCode);
                            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
                            for(int ci=0; ci < catNames.size(); ci++)
                            {
                                Object cat = catNames.get(ci);

                                tmp1 = ci < pts.size() ? pts.get(ci) : null;
                                if(tmp1 == null){
                                    try {
                                        // Extra points are deep copies of the first existing pt,
                                        // so the cache must already hold at least one pt. If the
                                        // import fails, that category gets no point.
                                        tmp1 = (XdmElement)numCacheXdm.getOwnerDocument().importNode(pts.get(0),true);
                                    } catch (DataModelException e) {
                                        e.printStackTrace();
                                    }
                                    if(tmp1 != null){
                                        numCacheXdm.appendChild(tmp1);
                                        // idx is set to the category position so the appended
                                        // point lines up with its x value.
                                        tmp1.setAttribute("idx", Integer.toString(ci));
                                    }
                                }
                                if(tmp1 != null){
                                    XdmElement yElement = tmp1.element(ChartDocument.v);
                                    if(yElement != null){
                                        // A date axis expects yyyy-MM-dd category text converted
                                        // to a day number. Text that does not parse is written
                                        // unchanged.
                                        if(formatCode != null && StringUtils.equals(formatCode.getInnerText(), "m/d/yyyy")){
                                            try {
                                                yElement.setInnerText(this.getValue(sdf.parse(cat.toString())));
                                            } catch (ParseException e) {                                                    
                                                e.printStackTrace();
                                                yElement.setInnerText(cat.toString());
                                            }
                                        } else{
                                            yElement.setInnerText(cat.toString());
                                        }
                                    }
                                }
                            }
                            
                            if(catNames.size() < pts.size()){
                                for(int ci=pts.size() - 1; ci >= catNames.size(); ci--){
                                    // Surplus points are removed from the end, e.g. five points
                                    // and three categories remove positions 4 then 3.
                                    numCacheXdm.removeChild((XdmNode)pts.get(ci));
                                }
                            }
                        }
                    }
                }
                
                XdmElement yVal = serElement.element(ChartDocument.yVal);
                if(yVal != null){
                    XdmElement numReg = yVal.element(ChartDocument.numRef);
                    if(numReg != null){
                        XdmElement formulaXdm = numReg.element(ChartDocument.f);
                        if(formulaXdm != null){
                            // Y values come from the series column over the same rows as the x
                            // values, e.g. "Sheet1!$B$2:$B$4".
                            formulaXdm.setInnerText("Sheet1!$"+ colName + "$2:$" + colName + "$" + (catNames.size() + 1));
                        }
                        XdmElement numCacheXdm = numReg.element(ChartDocument.numCache);                            
                        if(numCacheXdm != null){
                            XdmElement ptcount = numCacheXdm.element(ChartDocument.ptCount);
                            if(ptcount != null){
                                ptcount.setAttribute("val", Integer.toString(catNames.size()));
                            }
                            List<XdmElement> pts = numCacheXdm.elements(ChartDocument.pt);
                            XdmElement tmp1 = null;
                            for(int ci=0; ci < catNames.size(); ci++)
                            {
                                // Looked up by the DataPoint's own index, not its list position,
                                // so a category with no point of that index writes "0".
                                DataPoint val = series.getDataPoint(ci);
                                tmp1 = ci < pts.size() ? pts.get(ci) : null;
                                if(tmp1 == null){
                                    try {
                                        tmp1 = (XdmElement)numCacheXdm.getOwnerDocument().importNode(pts.get(0),true);
                                    } catch (DataModelException e) {
                                        e.printStackTrace();
                                    }
                                    if(tmp1 != null){
                                        numCacheXdm.appendChild(tmp1);
                                        tmp1.setAttribute("idx", Integer.toString(ci));
                                    }
                                }
                                if(tmp1 != null){
                                    XdmElement yElement = tmp1.element(ChartDocument.v);
                                    if(yElement != null){
                                        if(val == null)
                                            yElement.setInnerText("0");
                                        else
                                            yElement.setInnerText(val.getY().toPlainString());
                                    }
                                }
                            }
                            
                            if(catNames.size() < pts.size()){
                                for(int ci=pts.size() - 1; ci >= catNames.size(); ci--){
                                    numCacheXdm.removeChild((XdmNode)pts.get(ci));
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Runs after every ser element has been visited, including when all of them were removed.
        updateScaling(chartData);
		return todos;
	}

}
