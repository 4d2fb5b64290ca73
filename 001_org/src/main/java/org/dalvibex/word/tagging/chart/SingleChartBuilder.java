/*
 * Rewrites the series (ser) elements of a chart's XML so that their embedded formulas and cached
 * points match a ChartData. The series column is always letter index seriesIndex + 1, so series 0
 * maps to column B, with categories in column A and each series name in row 1. prepare and
 * defaultBuilder both walk the ser children in document order. Each step advances the data's
 * shared active series index and deletes ser elements past the last series. prepare records each
 * series' column from its existing name formula, and defaultBuilder then uses that column. Series
 * named "0" are returned as CtSerTodo entries, which afterBuild can fill later for one index.
 */
package org.dalvibex.word.tagging.chart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.Decimal;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public class SingleChartBuilder {
	/**
	 * Chart element whose ser children are rewritten, and removed when there is no matching
	 * series.
	 */
	protected final WdChartBase _chartElement;
	/**
	 * Supplies the qualified names (tx, strRef, f, pt, v and so on) used for every child lookup.
	 */
	protected final ChartDocument _doc;

	public SingleChartBuilder(ChartDocument doc, WdChartBase chart) {
		_doc = doc;
		_chartElement = chart;
	}

	/**
	 * This base version builds nothing and returns null.
	 */
	protected List<CtSerTodo> build(ChartData data) {
		return null;
	}

	/**
	 * Fills one deferred series in the same way as defaultBuilder, but always uses column
	 * seriesIndex + 1 and ignores any column recorded by prepare. Categories are written only
	 * through strRef, and the active series index is left unchanged.
	 */
	protected void afterBuild(ChartData data, Node ser, int seriesIndex) {
		List<Object> catNames = data.getCatNames();
		String colLetter;
		{
			// POI column numbers are zero-based, so series 0 gives 1, which is column "B".
			int colIndex = seriesIndex + 1;
			colLetter = CellReference.convertNumToColString(colIndex);
		}
		
		SeriesData series = data.get(seriesIndex);
		XdmElement serElem = (XdmElement) ser;
		XdmElement txElem = serElem.element(_doc.tx);
		if (txElem != null) {
			XdmElement strRef = txElem.element(_doc.strRef);
			if (strRef != null) {
				XdmElement formula = strRef.element(_doc.f);
				if (formula != null) {
					// The series name sits in row 1 of its column, for example "Sheet1!$B$1".
					formula.setInnerText("Sheet1!$" + colLetter + "$1");
				}
				XdmElement ptVal = XdmHelper.element(strRef, new QName[] { _doc.strCache, _doc.pt, _doc.v });
				if (ptVal != null)
					ptVal.setInnerText(series.getName());
			}
		}
		XdmElement cat = serElem.element(_doc.cat);
		if (cat != null) {
			XdmElement strRef = cat.element(_doc.strRef);
			if (strRef != null) {
				XdmElement formula = strRef.element(_doc.f);
				if (formula != null) {
					// Categories fill A2 downwards, so 3 categories give "Sheet1!$A$2:$A$4".
					formula.setInnerText("Sheet1!$A$2:$A$" + (catNames.size() + 1));
				}

				XdmElement strCache = strRef.element(_doc.strCache);
				if (strCache != null) {
					XdmElement ptCount = strCache.element(_doc.ptCount);
					if (ptCount != null)
						ptCount.setAttribute("val", Integer.toString(catNames.size()));

					// This list is taken before any appends, so its size stays the original point
					// count for the removal step below.
					List<Node> ptList = strCache.elements(_doc.pt);
					for (int i = 0; i < catNames.size(); i++) {
						Object category = catNames.get(i);
						XdmElement pt = ((i < ptList.size()) ? (XdmElement) ptList.get(i) : null);
						try {
							if (pt == null) {
								// A missing point is a deep copy of the first cached point, so the
								// cache needs at least one pt as a template. The copy then gets
								// its own idx.
								pt = (XdmElement) strCache.getOwnerDocument().importNode(ptList.get(0), true);
								if (pt != null) {
									strCache.appendChild(pt);
									pt.setAttribute("idx", Integer.toString(i));
								}
							}
						} catch (DataModelException e) {
							e.printStackTrace();
						}
						XdmElement value = null;
						if (pt != null && (value = pt.element(_doc.v)) != null) {
							value.setInnerText(category.toString());
						}
					}

					// Surplus points are removed from the end backwards. For example, 5 cached
					// points and 3 categories remove indexes 4 and then 3.
					if (catNames.size() < ptList.size()) {
						for (int i = ptList.size() - 1; i >= catNames.size(); i--) {
							strCache.removeChild((XdmNode) ptList.get(i));
						}
					}
				}
			}
		}

		XdmElement val = serElem.element(_doc.val);
		if (val != null) {
			XdmElement numRef = val.element(_doc.numRef);
			if (numRef != null) {
				// For series 0 with 3 categories the value range is "Sheet1!$B$2:$B$4".
				XdmElement formula = numRef.element(_doc.f);
				if (formula != null)
					formula.setInnerText("Sheet1!$" + colLetter + "$2:$" + colLetter + "$" + (catNames.size() + 1));
				XdmElement numCache = numRef.element(_doc.numCache);
				if (numCache != null) {
					XdmElement ptCount = numCache.element(_doc.ptCount);
					if (ptCount != null)
						ptCount.setAttribute("val", Integer.toString(catNames.size()));
					List<Node> ptList = numCache.elements(_doc.pt);
					for (int i = 0; i < catNames.size(); i++) {
						DataPoint point = series.getDataPoint(i);
						XdmElement pt = ((i < ptList.size()) ? (XdmElement) ptList.get(i) : null);
						try {
							if (pt == null) {
								pt = (XdmElement) numCache.getOwnerDocument().importNode(ptList.get(0), true);
								if (pt != null) {
									numCache.appendChild(pt);
									pt.setAttribute("idx", Integer.toString(i));
								}
							}
						} catch (DataModelException e) {
							e.printStackTrace();
						}
						XdmElement value = null;
						if (pt != null && (value = pt.element(_doc.v)) != null) {
							// A category with no data point in this series is written as 0.
							if (point == null) {
								value.setInnerText("0");
							} else {
								value.setInnerText(point.getY().toPlainString());
							}
						}
					}

					if (catNames.size() < ptList.size()) {
						for (int i = ptList.size() - 1; i >= catNames.size(); i--) {
							numCache.removeChild((XdmNode) ptList.get(i));
						}
					}
				}
			}
		}
	}

	/**
	 * Handles each ser element in turn: it removes those beyond the data, defers those named "0",
	 * and rewrites the rest in place. Returns null when nothing was deferred.
	 */
	protected List<CtSerTodo> defaultBuilder(ChartData data) {
		List<CtSerTodo> todoList = null;
		List<Object> catNames = data.getCatNames();
		boolean isXDate = data.isXDate();
		List<Node> sers = _chartElement.elements(_doc.ser);
		for (Node ser : sers) {
			// Each ser takes the active index plus one, so the first ser after a fresh index of -1
			// gets series 0.
			int seriesIndex = data.getActiveSeriesIndex();
			seriesIndex++;
			data.setActiveSeriesIndex(seriesIndex);
			if (seriesIndex >= data.size()) {
				// Extra ser elements are dropped from the chart so the chart shows no stale
				// series.
				_chartElement.removeChild((XdmNode) ser);
				continue;
			}

			SeriesData series = data.get(seriesIndex);

			// The series is left untouched and queued with its index so afterBuild can fill it
			// later.
			if ("0".equals(series.getName())) { // phantom series
				if (todoList == null)
					todoList = new ArrayList<CtSerTodo>();

				CtSerTodo todo = new CtSerTodo();
				todo.setSingleBuilder(this);
				todo.setChartData(data);
				todo.setSerNode(ser);
				todo.setSerIndex(seriesIndex);
				todoList.add(todo);
				continue;
			}
			String colLetter;
			
			{
				int colIndex = seriesIndex + 1;
				// A column read from the template's own formula by prepare takes priority over the
				// default column.
				if(series.getXLColIndex() != -1)
					colIndex = series.getXLColIndex();
				colLetter = CellReference.convertNumToColString(colIndex);
			}
			XdmElement serElem = (XdmElement) ser;
			boolean is1904 = false;
			{
				// The chart-level date1904 flag picks the date system used when dates are turned
				// into spreadsheet serial numbers below.
				XdmElement use1904 = serElem.getOwnerDocument().getDocumentElement().element(IQName.get("http://schemas.openxmlformats.org/drawingml/2006/chart", "date1904"));
				if(use1904 != null) {
					is1904 = XmlBoolean.valueOf(use1904.getAttributeValue("val"));
				}
			}
			XdmElement txElem = serElem.element(_doc.tx);
			if (txElem != null) {
				XdmElement strRef = txElem.element(_doc.strRef);
				if (strRef != null) {
					XdmElement formula = strRef.element(_doc.f);
					if (formula != null) {
						formula.setInnerText("Sheet1!$" + colLetter + "$1");
					}
					XdmElement ptVal = XdmHelper.element(strRef, new QName[] { _doc.strCache, _doc.pt, _doc.v });
					if (ptVal != null)
						ptVal.setInnerText(series.getName());
				}
			}
			XdmElement cat = serElem.element(_doc.cat);
			if (cat != null) {
				XdmElement strRef = cat.element(_doc.strRef);
				if (strRef != null) {
					XdmElement formula = strRef.element(_doc.f);
					if (formula != null) {
						formula.setInnerText("Sheet1!$A$2:$A$" + (catNames.size() + 1));
					}

					XdmElement strCache = strRef.element(_doc.strCache);
					if (strCache != null) {
						XdmElement ptCount = strCache.element(_doc.ptCount);
						if (ptCount != null)
							ptCount.setAttribute("val", Integer.toString(catNames.size()));

						List<Node> ptList = strCache.elements(_doc.pt);
						for (int i = 0; i < catNames.size(); i++) {
							Object category = catNames.get(i);
							XdmElement pt = ((i < ptList.size()) ? (XdmElement) ptList.get(i) : null);
							try {
								if (pt == null) {
									pt = (XdmElement) strCache.getOwnerDocument().importNode(ptList.get(0), true);
									if (pt != null) {
										strCache.appendChild(pt);
										pt.setAttribute("idx", Integer.toString(i));
									}
								}
							} catch (DataModelException e) {
								e.printStackTrace();
							}
							XdmElement value = null;
							if (pt != null && (value = pt.element(_doc.v)) != null) {
								value.setInnerText(category.toString());
							}
						}

						if (catNames.size() < ptList.size()) {
							for (int i = ptList.size() - 1; i >= catNames.size(); i--) {
								strCache.removeChild((XdmNode) ptList.get(i));
							}
						}
					}
				} else {
					// Numeric categories take the same range, but their cached values may need
					// date conversion.
					XdmElement numRef = cat.element(_doc.numRef);
					if(numRef != null) {
						XdmElement formula = numRef.element(_doc.f);
						if (formula != null) {
							formula.setInnerText("Sheet1!$A$2:$A$" + (catNames.size() + 1));
						}

						XdmElement numCache = numRef.element(_doc.numCache);
						if (numCache != null) {
							XdmElement ptCount = numCache.element(_doc.ptCount);
							if (ptCount != null)
								ptCount.setAttribute("val", Integer.toString(catNames.size()));

							List<Node> ptList = numCache.elements(_doc.pt);
							for (int i = 0; i < catNames.size(); i++) {
								Object category = catNames.get(i);
								XdmElement pt = ((i < ptList.size()) ? (XdmElement) ptList.get(i) : null);
								try {
									if (pt == null) {
										pt = (XdmElement) numCache.getOwnerDocument().importNode(ptList.get(0), true);
										if (pt != null) {
											numCache.appendChild(pt);
											pt.setAttribute("idx", Integer.toString(i));
										}
									}
								} catch (DataModelException e) {
									e.printStackTrace();
								}
								XdmElement value = null;
								if (pt != null && (value = pt.element(_doc.v)) != null) {
									// A null category is cached as 0.
									if(category == null)
										value.setInnerText("0");
									else {
										String valText = category.toString();
										// isXDate is declared outside the loops. Once one category
										// fails to parse as a decimal, every later category, in
										// this series and in the following ones, is treated as a
										// date.
										if(!isXDate) {
											Decimal num = Decimal.parse(valText);
											if(num == null) {
												isXDate = true;
											}
										}
										if(isXDate) {
											// Text containing "/" is parsed as yyyy/MM/dd,
											// anything else as yyyy-MM-dd. A parsed date becomes
											// POI's serial day number as a double; on a parse
											// failure the original text is kept.
											String pattern = valText.contains("/") ? "yyyy/MM/dd" : "yyyy-MM-dd";
											SimpleDateFormat sdf = new SimpleDateFormat(pattern);
											try {
												Date date = sdf.parse(valText);
												valText = Double.toString(DateUtil.getExcelDate(date, is1904));
											} catch (ParseException e) {
											}
										}
										value.setInnerText(valText);
									}
								}
							}

							if (catNames.size() < ptList.size()) {
								for (int i = ptList.size() - 1; i >= catNames.size(); i--) {
									numCache.removeChild((XdmNode) ptList.get(i));
								}
							}
						}
					}
				}
			}

			XdmElement val = serElem.element(_doc.val);
			if (val != null) {
				XdmElement numRef = val.element(_doc.numRef);
				if (numRef != null) {
					XdmElement formula = numRef.element(_doc.f);
					if (formula != null)
						formula.setInnerText("Sheet1!$" + colLetter + "$2:$" + colLetter + "$" + (catNames.size() + 1));
					XdmElement numCache = numRef.element(_doc.numCache);
					if (numCache != null) {
						XdmElement ptCount = numCache.element(_doc.ptCount);
						if (ptCount != null)
							ptCount.setAttribute("val", Integer.toString(catNames.size()));
						List<Node> ptList = numCache.elements(_doc.pt);
						for (int i = 0; i < catNames.size(); i++) {
							DataPoint point = series.getDataPoint(i);
							XdmElement pt = ((i < ptList.size()) ? (XdmElement) ptList.get(i) : null);
							try {
								if (pt == null) {
									pt = (XdmElement) numCache.getOwnerDocument().importNode(ptList.get(0), true);
									if (pt != null) {
										numCache.appendChild(pt);
										pt.setAttribute("idx", Integer.toString(i));
									}
								}
							} catch (DataModelException e) {
								e.printStackTrace();
							}
							XdmElement value = null;
							if (pt != null && (value = pt.element(_doc.v)) != null) {
								if (point == null) {
									value.setInnerText("0");
								} else {
									value.setInnerText(point.getY().toPlainString());
								}
							}
						}

						if (catNames.size() < ptList.size()) {
							for (int i = ptList.size() - 1; i >= catNames.size(); i--) {
								numCache.removeChild((XdmNode) ptList.get(i));
							}
						}
					}
				}
			}
		}

		// The result is null unless at least one series was deferred.
		return todoList;
	}

	/**
	 * Reads each template series' name formula and stores its column as the series' spreadsheet
	 * column index. Like defaultBuilder, it advances the active series index and removes ser
	 * elements beyond the data.
	 */
	protected void prepare(ChartData data) {
		List<Node> sers = _chartElement.elements(_doc.ser);
		for (Node ser : sers) {
			int seriesIndex = data.getActiveSeriesIndex();
			seriesIndex++;
			data.setActiveSeriesIndex(seriesIndex);
			if (seriesIndex >= data.size()) {
				_chartElement.removeChild((XdmNode) ser);
				continue;
			}

			SeriesData series = data.get(seriesIndex);

			XdmElement serElem = (XdmElement) ser;
			XdmElement txElem = serElem.element(_doc.tx);
			if (txElem != null) {
				XdmElement strRef = txElem.element(_doc.strRef);
				if (strRef != null) {
					XdmElement formula = strRef.element(_doc.f);
					if (formula != null) {
						String content = formula.getInnerText();
						// The column letters lie between the first and second '$'. For example,
						// "Sheet1!$C$1" yields "C", which becomes index 2.
						int index = content.indexOf("$");
						if(index != -1) {
							int end = content.indexOf("$", index + 1);
							if(end > index) {
								index = CellReference.convertColStringToIndex(content.substring(index + 1, end));
								series.setXLColIndex(index);
							}
						}
					}
				}
			}
		}
	}
}
