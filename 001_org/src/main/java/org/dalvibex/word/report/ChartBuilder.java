/*
 * Turns one report control's chart settings into either a rendered chart image or a chart written
 * into the Word document. initialize walks the ReportChartInfo entries and sends each one to a
 * builder chosen by its type. The XY and pie builders read rows from beanMap using a dotted
 * data-set path and return a ChartDirector chart; initialize merges these into combinedChart and
 * renders it to bytes. The ExcelChart type instead gathers SeriesData into a ChartData and passes
 * it to WdChartBuilder, which needs template, contentControl and wordContext set first. When
 * dbQueryParams enables conversion, that ChartData is also appended under CHART_IMG_DATA for the
 * caller.
 */
package org.dalvibex.word.report;

import ChartDirector.AreaLayer;
import ChartDirector.BarLayer;
import ChartDirector.BaseChart;
import ChartDirector.LegendBox;
import ChartDirector.LineLayer;
import ChartDirector.PieChart;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.gbicc.xbrl.core.XbrlInstance;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.chart.ChartData;
import org.dalvibex.word.tagging.chart.DataPoint;
import org.dalvibex.word.tagging.chart.HashedSeriesData;
import org.dalvibex.word.tagging.chart.SeriesData;
import org.dalvibex.word.tagging.chart.WdChartBuilder;
import org.dalvibex.word.tagging.formula.WordContext;
import org.dalvibex.word.template.XmtDataSet;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ReportChartInfo;
import org.dalvibex.word.template.mapping.YDataType;

/**
 * 单个报表里面图表生成
 * 
 */
public class ChartBuilder {
	/**
	 * Data sets keyed by code. The XY and pie builders read a value as a list of DynaBean rows.
	 * buildExcelChart looks values up by uppercase code and also by "<CODE>_TITLE" for series
	 * titles.
	 */
	private Map<String, HashedSeriesData> beanMap;// 标签对应的数据集合
	private ReportChartInfo[] chartInfos;
	/**
	 * Every builder overwrites this from the dotted data-set code. Index 0 is the beanMap key,
	 * index 1 is the category column, and each later entry is one series column. For example,
	 * "SALES.MONTH.A.B" plots series A and B against MONTH.
	 */
	private String[] dataSetPath;// 结构：数据集名称，类别轴数据集名称，系列值名称。
	/**
	 * Holds the chart built so far while initialize loops; each new chart absorbs it and then
	 * replaces it.
	 */
	private BaseChart combinedChart = null; // 创建出来的图表对象
	/**
	 * Ascending "nice" step sizes; computeAxisLabels rounds a raw axis step up to the next entry.
	 */
	private final double axisScaleSteps[] = new double[] { 0.1, 0.2, 0.5, 1L, 2L, 5L, 10L, 20L, 50L, 100L, 200L, 500L, 1000L, 2000L, 5000L, 10000L, 20000L, 50000L, 100000L, 200000L, 500000L };
	/**
	 * Shared with the caller. It supplies the conversion flag and receives the CHART_IMG_DATA list
	 * built by buildExcelChart.
	 */
	private Map<String, Object> dbQueryParams;
	private String conceptName;
	/**
	 * Set only by setDbQueryParams; buildExcelChart reads it to decide whether to publish chart
	 * data.
	 */
	private boolean covertChartToImg = false;

	public static final String COVERT_CHART_TO_IMG_KEY = "IS_COVERT_CHART_TO_IMG";
	public static final String CHART_IMG_DATA = "CHART_IMG_DATA";
	public static final String XBRL_CHART_PREFIX = "xbrl:";
	/**
	 * buildExcelChart needs this for its tag, for blanking when data is empty, and for the owner
	 * document.
	 */
	private IWordControl contentControl;

	private XmtTemplate template;
	private WordContext wordContext;

	/**
	 * Copies the array but not the ChartReportInfo objects in it. The map is kept as given, so
	 * builders and combineDataSets change the caller's data sets. initialize needs a non-null
	 * array.
	 */
	public ChartBuilder(Map<String, HashedSeriesData> _beanMap, ReportChartInfo[] _infoList) {
		beanMap = _beanMap;
		chartInfos = _infoList != null ? Arrays.copyOf(_infoList, _infoList.length) : null;
	}
	
	public String getConceptName() {
		return conceptName;
	}

	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}
	
	public Map<String, Object> getDbQueryParams() {
		return dbQueryParams;
	}

	/**
	 * Any stored value other than a case-insensitive "true" string turns conversion off. Passing
	 * null keeps the flag as it was.
	 */
	public void setDbQueryParams(Map<String, Object> dbQueryParams) {
		this.dbQueryParams = dbQueryParams;
		if (dbQueryParams != null) {
			this.covertChartToImg = Boolean.parseBoolean(
					dbQueryParams.get(COVERT_CHART_TO_IMG_KEY) == null ? "false"
							: dbQueryParams.get(COVERT_CHART_TO_IMG_KEY).toString());
		}
	}

	public IWordControl getContentControl() {
		return contentControl;
	}

	/**
	 * Returns this so it can be chained with setTemplate.
	 */
	public ChartBuilder setContentControl(IWordControl contentControl) {
		this.contentControl = contentControl;
		return this;
	}

	public XmtTemplate getTemplate() {
		return template;
	}

	public ChartBuilder setTemplate(XmtTemplate template) {
		this.template = template;
		return this;
	}

	/**
	 * 生成图表并且返回一张图片
	 * 
	 * @return
	 */
	public byte[] initialize() {
		// Each entry may add one chart. Entries of type None, and builders that return null, are
		// skipped without error.
		for (int i = 0; i < chartInfos.length; i++) {
			ReportChartInfo chartInfo = chartInfos[i];
			XYChart curChart = null;
			PieChart curPieChart = null;
			switch (chartInfo.getType()) {
			case Line: // 需要展示折线图
				curChart = buildLineChart(chartInfo);
				break;
			case Heap: // 需要展示堆积图
				curChart = buildBarOrHeapChart(chartInfo, "Heap");
				break;
			case Pillar:// 需要展示柱状图
				curChart = buildBarOrHeapChart(chartInfo, "Pillar");
				break;
			case Area:// 需要展示面积图
				curChart = buildAreaChart(chartInfo);
				break;
			case Pie: // 需要展示饼状图
				curPieChart = buildPieChart(chartInfo);
				break;
			case PectntHeap:// 需要展示百分比堆积图 未实现
				curChart = buildBarOrHeapChart(chartInfo, "PectntHeap");
				break;
			case Group:// 需要组合图表
				curChart = buildGroupChart(chartInfo);
				break;

			// An Excel chart ends the whole call at once. Later entries are not processed and any
			// merged image is discarded, so the caller gets null.
			case ExcelChart:// 需要生成Excel图表。
				buildExcelChart(chartInfo);
				return null;
			case None:// 不需要生成表格
				continue;
			}
			// From the second chart on, the previous combined chart is drawn into the new chart's
			// drawing area at position 0,0. The new chart then becomes the combined one, so only
			// the last chart is rendered, carrying the earlier ones.
			if (curChart != null) {
				if (combinedChart == null) {
					combinedChart = curChart;
				} else {
					curChart.makeChart3().merge(combinedChart.makeChart3(), 0, 0, 7, 0);
					combinedChart = curChart;
				}
			} else if (curPieChart != null) {
				if (combinedChart == null) {
					combinedChart = curPieChart;
				} else {
					curPieChart.makeChart3().merge(combinedChart.makeChart3(), 0, 0, 7, 0);
					combinedChart = curPieChart;
				}
			}
		}
		// Null when every entry was skipped or produced no chart.
		if (combinedChart != null) {
			return combinedChart.makeChart(0);
		} else
			return null;
	}

	/**
	 * 生成组合图表
	 * 
	 * @param chartInfo
	 * @return
	 */
	private XYChart buildGroupChart(ReportChartInfo chartInfo) {
		XYChart c = null;
		// Group charts mix bar, line and area layers per series. They need groupType and a full
		// plot area, or they yield null.
		dataSetPath = chartInfo.getDataSetCode().split("\\.");
		if (dataSetPath.length < 3) {
			return null;// 警告
		}
		// Every row must carry a non-null value in the category column and in each series column,
		// because the values are read with toString.
		@SuppressWarnings("unchecked")
		List<DynaBean> mapData = (List<DynaBean>) beanMap.get(dataSetPath[0]);
		if (mapData == null || mapData.size() < 1){
			return null;
		}
		// 准备类别轴数据
		String[] labels = new String[mapData.size()];
		for (int i = 0; i < mapData.size(); i++) {
			labels[i] = mapData.get(i).get(dataSetPath[1]).toString();
		}
		// 图表大小
		String size = chartInfo.getSize();
		if (size == null)
			return null;// 警告
		// Size strings are "width|height". For example, "600|400" gives width 600 and height 400.
		// The same split is used for chartSize and startPoint below.
		int width = Integer.parseInt(size.substring(0, size.indexOf("|")));
		int height = Integer.parseInt(size.substring(size.indexOf("|") + 1));
		// 获取图表名称
		String chartName = chartInfo.getName();
		// 获取背景颜色
		String backGround = chartInfo.getBackGround();
		// 获取系列颜色
		String colorListStr = chartInfo.getColors();
		int[] colors = null;
		// Hex colours separated by '|', one per series, picked by series index i - 2. For example,
		// "FF0000|00FF00" gives 0xFF0000 for the first series.
		if (colorListStr != null) {
			String[] colorStrs = colorListStr.split("\\|");
			colors = new int[colorStrs.length];
			if (colorListStr != null) {
				for (int i = 0; i < colorStrs.length; i++) {
					colors[i] = Integer.parseInt(colorStrs[i], 16);
				}
			}
		}
		// 获取绘图区尺寸
		String chartSize = chartInfo.getChartSize();
		// -1 marks a value that is not configured. If any of the four plot-area values stays -1,
		// the method returns null further down.
		int chartWidth = -1;
		int chartHeight = -1;
		if (chartSize != null) {
			chartWidth = Integer.parseInt(chartSize.substring(0, chartSize.indexOf("|")));
			chartHeight = Integer.parseInt(chartSize.substring(chartSize.indexOf("|") + 1));
		}
		// 获取绘图起始点
		String startPoint = chartInfo.getStartPoint();
		int chartX = -1;
		int chartY = -1;
		if (startPoint != null) {
			chartX = Integer.parseInt(startPoint.substring(0, startPoint.indexOf("|")));
			chartY = Integer.parseInt(startPoint.substring(startPoint.indexOf("|") + 1));
		}
		// 获取x轴步长
		String xStep = chartInfo.getLineXStep();
		String groupTypeStr = chartInfo.getGroupType();
		String[] groupTypeArray = null;
		// One token per series, in data-set path order. "柱" adds a bar layer, "折" a line layer and
		// "面" an area layer; any other token adds nothing for that series.
		if (groupTypeStr != null) {
			groupTypeArray = groupTypeStr.split("\\|");
			// One token per series. "主" puts the series on the left axis, and tokens equal to "次"
			// move its layer onto yAxis2.
			String secondYStr = chartInfo.getSecondY();
			String[] secondYArray = null;
			if (secondYStr != null) {
				secondYArray = secondYStr.split("\\|");
			}
			// 创建图表对象
			if (backGround == null) {
				c = new XYChart(width, height);
			} else {
				c = new XYChart(width, height, Integer.parseInt(backGround, 16));
			}

			String imageWidth= chartInfo.getImageWidth();
			String[] groupNames = null;
			String groupNameStr = chartInfo.getGroupName();
			if (groupNameStr != null) {
				groupNames = groupNameStr.split("\\|");
			}
			YDataType yType = chartInfo.getyType();
			// 获取图例位置
			String legendPosition = chartInfo.getGroupNamePosition();
			// 获取图例列数
			String legendNumber = chartInfo.getGroupNameMaxRowCount();
			// 处理x轴数据标签的显示样式
			String xTitle = chartInfo.getxTitleTile();
			// When set, this value is the label rotation angle. The labels are also offset half a
			// tick and the y-axis tick density is set to 40.
			if (xTitle != null) {//标签旋转
				c.xAxis().setTickOffset(0.5);
				TextBox xaxislabel = c.xAxis().setLabels(labels);
				xaxislabel.setFontAngle(Integer.valueOf(xTitle));
				c.yAxis().setTickDensity(40);
			}
			//数据标签显示位置
			String showDataTitleType=chartInfo.getShowDataTitleType();
			
			String[] dataTag=null;
			String dataTagStr=chartInfo.getDataTag();
			if (dataTagStr !=null) {
				dataTag= dataTagStr.split("\\|");
			}
			// 添加表格主标题
			if (chartName != null) {
				c.addTitle(chartName, "UTF-8");
			}
			if (chartX != -1 && chartY != -1 && chartWidth != -1 && chartHeight != -1) {
				// 配置绘图主体区域的大小。
				c.setPlotArea(chartX, chartY, chartWidth, chartHeight, -1, -1, -0x1000000, -0x1000000);
				// 必须放在setPlotArea后面
				if (xStep != null) {
					c.xAxis().setLabelStep(Integer.parseInt(xStep));
				}
				// 是否使用主次Y坐标轴。
				LineLayer layer2 = null;
				BarLayer barLayer = null;
				// With a single axis, every series value is pooled so that one computed scale
				// covers them all.
				if (secondYArray == null) { // 没有次y轴
					// 处理坐标轴缩放问题
					List<Double> allList = new ArrayList<Double>();
					for (int i = 2; i < dataSetPath.length; i++) {
						for (int j = 0; j < mapData.size(); j++) {
							allList.add(Double.parseDouble(mapData.get(j).get(dataSetPath[i]).toString()));
						}
					}
					String[] yLabels = computeAxisLabels(allList);
					// computeAxisLabels returns exactly eight labels, so index 0 is the axis
					// minimum and index 7 the maximum.
					c.yAxis().setLinearScale(Double.valueOf(yLabels[0]).doubleValue(), Double.valueOf(yLabels[7]).doubleValue(), yLabels);
				} else {
					List<Double> allList1 = new ArrayList<Double>();
					List<Double> allList2 = new ArrayList<Double>();
					// Series marked "主" feed the left-axis scale; every other token feeds the
					// right-axis scale.
					for (int i = 2; i < dataSetPath.length; i++) {
						if ("主".equals(secondYArray[i - 2])) {
							for (int j = 0; j < mapData.size(); j++) {
								allList1.add(Double.parseDouble(mapData.get(j).get(dataSetPath[i]).toString()));
							}
						} else {
							for (int j = 0; j < mapData.size(); j++) {
								allList2.add(Double.parseDouble(mapData.get(j).get(dataSetPath[i]).toString()));
							}
						}
					}
					String[] yLabels = computeAxisLabels(allList1);
					c.yAxis().setLinearScale(Double.valueOf(yLabels[0]).doubleValue(), Double.valueOf(yLabels[7]).doubleValue(), yLabels);
					String[] yRLabels = computeAxisLabels(allList2);
					// Null when no series is off the main axis; yAxis2 is then left unscaled.
					if (yRLabels != null) {
						c.yAxis2().setLinearScale(Double.valueOf(yRLabels[0]).doubleValue(), Double.valueOf(yRLabels[7]).doubleValue(), yRLabels);
					}
				}
				// 逐步添加
				for (int i = 2; i < dataSetPath.length; i++) {
					double[] dataArray = new double[mapData.size()];
					for (int j = 0; j < mapData.size(); j++) {
						dataArray[j] = Double.parseDouble(mapData.get(j).get(dataSetPath[i]).toString());
					}
					if (groupTypeArray[i - 2].equals("柱")) {
						barLayer = c.addBarLayer();
						if("居中".equals(showDataTitleType)){
							barLayer.setDataLabelStyle("Arial", 10).setAlignment(5);
						}else{
							barLayer.setDataLabelStyle("Arial", 10);
						}
						if (secondYArray != null && secondYArray[i - 2].equals("次")) {
							barLayer.setUseYAxis2();
						}
						if (imageWidth !=null) {
							barLayer.setBarWidth(Integer.parseInt(imageWidth));
						}
						// 处理颜色配置
						if (colors != null && colors.length >= 1) {
							// A legend name is attached only when names, legend column count and
							// legend position are all configured, matching the single legend added
							// after the loop.
							if (groupNames != null && legendNumber != null && legendPosition != null) {
								barLayer.addDataSet(dataArray, colors[i - 2], groupNames[i - 2]);
							} else {
								barLayer.addDataSet(dataArray, colors[i - 2]);
							}
						} else {
							if (groupNames != null && legendNumber != null && legendPosition != null) {
								barLayer.addDataSet(dataArray, -1, groupNames[i - 2]);
							} else {
								barLayer.addDataSet(dataArray);
							}
						}
						if (yType != null) {
							switch (yType) {
							case Percent:
								barLayer.setAggregateLabelFormat("{value}%");
								c.yAxis().setLabelFormat("{value}%");
								break;
							}
						}
					} else if (groupTypeArray[i - 2].equals("折")) {
							layer2 = c.addLineLayer();
							layer2.setLineWidth(5);
							layer2.setDataLabelStyle("Arial", 10);
						if (secondYArray != null && secondYArray[i - 2].equals("次")) {
							layer2.setUseYAxis2();
						}
						// 处理颜色配置
						if (colors != null && colors.length >= 1) {
							if (groupNames != null && legendNumber != null && legendPosition != null) {
								// The data tag chooses a marker shape for this line. The name must
								// be one that getShapeCode knows, because its pair is used
								// directly.
								if (dataTag !=null) {
									int[] shape=getShapeCode(dataTag[i-2]);
									layer2.addDataSet(dataArray, colors[i - 2], groupNames[i - 2]).setDataSymbol(
											shape[0], shape[1]);
								}else{
									layer2.addDataSet(dataArray, colors[i - 2], groupNames[i - 2]);
								}
							} else {
								if (dataTag !=null) {
									int[] shape=getShapeCode(dataTag[i-2]);
								layer2.addDataSet(dataArray, colors[i - 2]).setDataSymbol(shape[0], shape[1]);
								}else {
									layer2.addDataSet(dataArray, colors[i - 2]);
								}
							}
						} else {
							if (groupNames != null && legendNumber != null && legendPosition != null) {
								if (dataTag !=null) {
									int[] shape=getShapeCode(dataTag[i-2]);
									layer2.addDataSet(dataArray, -1, groupNames[i - 2]).setDataSymbol(shape[0], shape[1]);
								}else{
									layer2.addDataSet(dataArray, -1, groupNames[i - 2]);
								}
							} else {
								if (dataTag !=null) {
									int[] shape=getShapeCode(dataTag[i-2]);
									layer2.addDataSet(dataArray).setDataSymbol(shape[0], shape[1]);
								}else{
									layer2.addDataSet(dataArray);
								}
							}
						}
						if (yType != null) {
							switch (yType) {
							case Percent:
								layer2.setAggregateLabelFormat("{value}%");
								c.yAxis().setLabelFormat("{value}%");
								break;
							}
						}
					}else if (groupTypeArray[i - 2].equals("面")) {
						AreaLayer layer = c.addAreaLayer();
						if (secondYArray != null && secondYArray[i - 2].equals("次")) {
							layer.setUseYAxis2();
						}
						// 处理颜色配置
						if (colors != null && colors.length >= 1) {
							if (groupNames != null && legendNumber != null && legendPosition != null) {
								layer.addDataSet(dataArray, colors[i - 2], groupNames[i - 2]);
							} else {
								layer.addDataSet(dataArray, colors[i - 2]);
							}
						} else {
							if (groupNames != null && legendNumber != null && legendPosition != null) {
								layer.addDataSet(dataArray, -1, groupNames[i - 2]);
							} else {
								layer.addDataSet(dataArray);
							}
						}
						if (yType != null) {
							switch (yType) {
							case Percent:
								layer.setAggregateLabelFormat("{value}%");
								c.yAxis().setLabelFormat("{value}%");
								break;
							}
						}
					}
				}
				// 添加图例说明
				if (legendPosition != null && legendNumber != null) {
					LegendBox legendBox = c.addLegend2(Integer.parseInt(legendPosition.substring(0, legendPosition.indexOf("|"))),
							Integer.parseInt(legendPosition.substring(legendPosition.indexOf("|") + 1)), Integer.parseInt(legendNumber),
							"UTF-8", 10);
					legendBox.setBackground(-0x1000000, -0x1000000);
					legendBox.setLineStyleKey();
					legendBox.setReverse(true);
				}
			} else {
				c = null;
			}
		} else {
			c = null;
		}
		return c;
	}

	/**
	 * Maps a configured marker name to the two values passed to setDataSymbol. Returns null for
	 * names it does not list.
	 */
	private int[] getShapeCode(String shapeName){
		if ("DiamondShape".equals(shapeName)) {
			return new int[]{2, 7};
		}else if ("SquareShape".equals(shapeName)) {
			return new int[]{1, 7};
		}else if ("CircleShape".equals(shapeName)) {
			return new int[]{7, 7};
		}else if ("CrossShape".equals(shapeName)) {
			return new int[]{6, 4};
		}else if ("Cross2Shape".equals(shapeName)) {
			return new int[]{2, 6};
		}
		return null;
	}
	
	
	/**
	 * Derives an eight-label scale. For data 3, 10, 24: the raw step is (24-3)/7 = 3 and is
	 * rounded up to 5. The maximum becomes ceil(24/5)*5 = 25, giving labels -10.0, -5.0, 0.0, …
	 * 25.0. Returns null for a null or empty list.
	 */
	private String[] computeAxisLabels(List<Double> dataList) {
		if (dataList != null && dataList.size() >= 1) {
			// 查找数值的最大值与最小值，在下面需要使用。
			double minVal = 999999999;
			double maxVal = -Double.MAX_VALUE;
			for (int i = 0; i < dataList.size(); i++) {
				if (maxVal < dataList.get(i).doubleValue()) {
					maxVal = dataList.get(i).doubleValue();
				}
				if (minVal > dataList.get(i).doubleValue()) {
					minVal = dataList.get(i).doubleValue();
				}
			}
			// Seven intervals between eight labels.
			double step = (maxVal - minVal) / 7;
			// All values equal: step becomes |max|/7, or 0.1 when all are zero. For example, all
			// 14 gives step 2 and labels 0.0 to 14.0.
			if (step == 0) {
				step = maxVal != 0 ? Math.abs(maxVal) / 7 : axisScaleSteps[0];
			}
			// Comparisons are strict, so a step equal to a table entry, below 0.1 or above 500000
			// stays as it is.
			for (int j = 0; j < axisScaleSteps.length - 1; j++) {
				if (step > axisScaleSteps[j] && step < axisScaleSteps[j + 1]) {
					step = axisScaleSteps[j + 1];
					break;
				}
			}
			// 重新计算maxVal的值
			maxVal = Math.ceil(maxVal / step) * step;
			// 配置坐标轴标签
			String[] labels = new String[8];
			double axisValue = maxVal;
			// Labels run upward from max - 7*step to max; String.valueOf produces forms like
			// "25.0".
			for (int j2 = 0; j2 < 8; j2++) {
				labels[j2] = String.valueOf(axisValue - step * (8 - j2 - 1));
			}
			return labels;
		} else {
			return null;
		}
	}

	/**
	 * 生成面积图
	 * 
	 * @param chartInfo
	 * @return
	 */
	private XYChart buildAreaChart(ReportChartInfo chartInfo) {
		// Area chart with one area layer per series. It needs the plot area, or it returns null.
		XYChart c = null;
		dataSetPath = chartInfo.getDataSetCode().split("\\.");
		if (dataSetPath.length < 3) {
			return null;// 警告
		}
		@SuppressWarnings("unchecked")
		List<DynaBean> mapData = (List<DynaBean>) beanMap.get(dataSetPath[0]);
		if (mapData == null || mapData.size() < 1) {
			return null;
		}
		// 准备类别轴数据
		String[] labels = new String[mapData.size()];
		for (int i = 0; i < mapData.size(); i++) {
			labels[i] = mapData.get(i).get(dataSetPath[1]).toString();
		}
		// 图表大小
		String size = chartInfo.getSize();
		if (size == null)
			return null;// 警告
		int width = Integer.parseInt(size.substring(0, size.indexOf("|")));
		int height = Integer.parseInt(size.substring(size.indexOf("|") + 1));
		// 获取图表名称
		String chartName = chartInfo.getName();
		// 获取背景颜色
		String backGround = chartInfo.getBackGround();
		// 获取系列颜色
		String colorListStr = chartInfo.getColors();
		int[] colors = null;
		if (colorListStr != null) {
			String[] colorStrs = colorListStr.split("\\|");
			colors = new int[colorStrs.length];
			for (int i = 0; i < colorStrs.length; i++) {
				colors[i] = Integer.parseInt(colorStrs[i], 16);
			}
		}
		// 获取绘图区尺寸
		String chartSize = chartInfo.getChartSize();
		int chartWidth = -1;
		int chartHeight = -1;
		if (chartSize != null) {
			chartWidth = Integer.parseInt(chartSize.substring(0, chartSize.indexOf("|")));
			chartHeight = Integer.parseInt(chartSize.substring(chartSize.indexOf("|") + 1));
		}
		// 获取绘图起始点
		String startPoint = chartInfo.getStartPoint();
		int chartX = -1;
		int chartY = -1;
		if (startPoint != null) {
			chartX = Integer.parseInt(startPoint.substring(0, startPoint.indexOf("|")));
			chartY = Integer.parseInt(startPoint.substring(startPoint.indexOf("|") + 1));
		}
		// 获取x轴步长
		String xStep = chartInfo.getLineXStep();
		// 获取y轴范围
		String yStr = chartInfo.getLineYPosition();
		double yFrom = -1;
		double yTo = -1;
		if (yStr != null) {
			yFrom = Double.parseDouble(yStr.substring(0, yStr.indexOf("|")));
			yTo = Double.parseDouble(yStr.substring(yStr.indexOf("|") + 1));
		}
		// 创建图表对象
		if (backGround == null) {
			c = new XYChart(width, height);
		} else {
			c = new XYChart(width, height, Integer.parseInt(backGround, 16));
		}

		String[] groupNames = null;
		String groupNameStr = chartInfo.getGroupName();
		if (groupNameStr != null) {
			groupNames = groupNameStr.split("\\|");
		}
		YDataType yType = chartInfo.getyType();
		// 获取图例位置
		String legendPosition = chartInfo.getGroupNamePosition();
		// 获取图例列数
		String legendNumber = chartInfo.getGroupNameMaxRowCount();
		// ----------------------------图正文
		c.xAxis().setLabels(labels);
		c.xAxis().setLabelStyle("UTF-8", 10);
		// 添加表格主标题
		if (chartName != null) {
			c.addTitle(chartName, "UTF-8");
		}

		// With no complete plot area, the chart built so far is dropped and null is returned.
		if (chartX != -1 && chartY != -1 && chartWidth != -1 && chartHeight != -1) {
			// 配置绘图主体区域的大小。
			c.setPlotArea(chartX, chartY, chartWidth, chartHeight, -1, -1, -0x1000000, -0x1000000);
			// 必须放在setPlotArea后面
			if (xStep != null) {
				c.xAxis().setLabelStep(Integer.parseInt(xStep));
			}
			if (yFrom != -1 && yTo != -1) {
				c.yAxis().setLinearScale(yFrom, yTo);
			}
			// 逐步添加
			for (int i = 2; i < dataSetPath.length; i++) {
				double[] dataArray = new double[mapData.size()];
				for (int j = 0; j < mapData.size(); j++) {
					dataArray[j] = Double.parseDouble(mapData.get(j).get(dataSetPath[i]).toString());
				}
				AreaLayer layer = c.addAreaLayer();
				// 处理颜色配置
				if (colors != null && colors.length >= 1) {
					if (groupNames != null && legendNumber != null && legendPosition != null) {
						int legendXPosition = Integer.parseInt(legendPosition.substring(0, legendPosition.indexOf("|")));
						int legendYPosition = Integer.parseInt(legendPosition.substring(legendPosition.indexOf("|") + 1));
						layer.addDataSet(dataArray, colors[i - 2], groupNames[i - 2]);
						// 添加图例说明
						LegendBox legendBox = c.addLegend2(legendXPosition, legendYPosition, Integer.parseInt(legendNumber), "UTF-8", 10);
						legendBox.setBackground(-0x1000000, -0x1000000);
					} else {
						layer.addDataSet(dataArray, colors[i - 2]);
					}
				} else {
					if (groupNames != null && legendNumber != null && legendPosition != null) {
						int legendXPosition = Integer.parseInt(legendPosition.substring(0, legendPosition.indexOf("|")));
						int legendYPosition = Integer.parseInt(legendPosition.substring(legendPosition.indexOf("|") + 1));
						layer.addDataSet(dataArray, -1, groupNames[i - 2]);
						// 添加图例说明
						LegendBox legendBox = c.addLegend2(legendXPosition, legendYPosition, Integer.parseInt(legendNumber), "UTF-8", 10);
						legendBox.setBackground(-0x1000000, -0x1000000);
					} else {
						layer.addDataSet(dataArray);
					}
				}
				if (yType != null) {
					switch (yType) {
					case Percent:
						layer.setAggregateLabelFormat("{value}%");
						c.yAxis().setLabelFormat("{value}%");
						break;
					}
				}
			}
		} else {
			c = null;
		}
		return c;
	}

	/**
	 * 生成饼形图
	 * 
	 * @param chartInfo
	 * @return
	 */
	private PieChart buildPieChart(ReportChartInfo chartInfo) {
		// Pie chart of only the first series column. It needs pieDiameter and piePosition, or it
		// returns null.
		PieChart c = null;
		dataSetPath = chartInfo.getDataSetCode().split("\\.");
		if (dataSetPath.length < 3) {
			return null;// 警告
		}
		String legendPosition = chartInfo.getGroupNamePosition();
		String legendNum = chartInfo.getGroupNameMaxRowCount();
		// Distance from the centre to the labels; it is turned into an offset from the pie edge
		// below.
		String labelDistance = chartInfo.getCenterDistance();

		@SuppressWarnings("unchecked")
		List<DynaBean> mapData = (List<DynaBean>) beanMap.get(dataSetPath[0]);
		if (mapData == null || mapData.size() < 1)
			return null;// 警告

		// 准备类别轴数据
		String[] labels = new String[mapData.size()];
		for (int i = 0; i < mapData.size(); i++) {
			labels[i] = mapData.get(i).get(dataSetPath[1]).toString();
		}
		// 图表大小
		String size = chartInfo.getSize();
		if (size == null)
			return null;// 警告
		int width = Integer.parseInt(size.substring(0, size.indexOf("|")));
		int height = Integer.parseInt(size.substring(size.indexOf("|") + 1));
		// 获取图表名称
		String chartName = chartInfo.getName();
		// 获取背景颜色
		String backGround = chartInfo.getBackGround();
		// 获取系列颜色
		String colorListStr = chartInfo.getColors();
		int[] colors = null;
		if (colorListStr != null) {
			String[] colorStrs = colorListStr.split("\\|");
			colors = new int[colorStrs.length];
			for (int i = 0; i < colorStrs.length; i++) {
				colors[i] = Integer.parseInt(colorStrs[i], 16);
			}
		}
		// 获取饼大小
		String pieSize = chartInfo.getPieDiameter();
		if (pieSize == null) {
			return null;
		}
		// 获取绘图起始点
		String pieSiteStr = chartInfo.getPiePosition();
		int pieSiteX = -1;
		int pieSiteY = -1;
		if (pieSiteStr != null) {
			pieSiteX = Integer.parseInt(pieSiteStr.substring(0, pieSiteStr.indexOf("|")));
			pieSiteY = Integer.parseInt(pieSiteStr.substring(pieSiteStr.indexOf("|") + 1));
		}
		// 创建图表对象
		if (backGround == null) {
			c = new PieChart(width, height);
		} else {
			c = new PieChart(width, height, Integer.parseInt(backGround, 16));
		}
		// 添加表格主标题
		if (chartName != null) {
			c.addTitle(chartName, "UTF-8");
		}
		if (labelDistance != null) {
			// The label position is measured from the rim. For example, a distance of 150 with a
			// diameter of 200 gives 150 - 100 = 50.
			c.setLabelPos(Integer.parseInt(labelDistance) - Integer.parseInt(pieSize) / 2);
		}
		// The title has already been added, but a missing position still discards the chart.
		if (pieSiteX == -1 || pieSiteY == -1) {
			return null;
		}

		// Radius is half the diameter by integer division, so a diameter of 201 gives 100.
		c.setPieSize(pieSiteX, pieSiteY, Integer.parseInt(pieSize) / 2);
		double[] data = new double[mapData.size()];
		// 逐步添加
		for (int i = 0; i < mapData.size(); i++) {
			// Only dataSetPath[2] is read; further series in the path are ignored for pies.
			data[i] = Double.parseDouble(mapData.get(i).get(dataSetPath[2]).toString());
		}
		if (legendNum != null && legendPosition != null) {
			LegendBox legendBox = c.addLegend2(Integer.parseInt(legendPosition.substring(0, legendPosition.indexOf("|"))),
					Integer.parseInt(legendPosition.substring(legendPosition.indexOf("|") + 1)), Integer.parseInt(legendNum), "UTF-8",
					10);
			legendBox.setBackground(-0x1000000, -0x1000000);
		}
		c.setData(data, labels);
		c.setLabelStyle("UTF-8", 10);
		// Slice labels show the raw value followed by "%"; the values themselves are not
		// converted.
		c.setLabelFormat("{value}%");
		if (colors != null && colors.length > 0) {
			c.setColors(-65528, colors);
		}

		return c;
	}

	/**
	 * 生成折线图
	 * 
	 * @param chartInfo
	 * @return
	 */
	private XYChart buildLineChart(ReportChartInfo chartInfo) {
		// Line chart with one line layer per series, built the same way as the area chart.
		XYChart c = null;
		dataSetPath = chartInfo.getDataSetCode().split("\\.");
		if (dataSetPath.length < 3) {
			return null;// 警告
		}
		@SuppressWarnings("unchecked")
		List<DynaBean> mapData = (List<DynaBean>) beanMap.get(dataSetPath[0]);
		if (mapData == null || mapData.size() < 1)
			return null;// 警告
		// 准备类别轴数据
		String[] labels = new String[mapData.size()];
		for (int i = 0; i < mapData.size(); i++) {
			labels[i] = mapData.get(i).get(dataSetPath[1]).toString();
		}
		// 图表大小
		String size = chartInfo.getSize();
		if (size == null)
			return null;// 警告
		int width = Integer.parseInt(size.substring(0, size.indexOf("|")));
		int height = Integer.parseInt(size.substring(size.indexOf("|") + 1));
		// 获取图表名称
		String chartName = chartInfo.getName();
		// 获取背景颜色
		String backGround = chartInfo.getBackGround();
		// 获取系列颜色
		String colorListStr = chartInfo.getColors();
		int[] colors = null;
		if (colorListStr != null) {
			String[] colorStrs = colorListStr.split("\\|");
			colors = new int[colorStrs.length];
			for (int i = 0; i < colorStrs.length; i++) {
				colors[i] = Integer.parseInt(colorStrs[i], 16);
			}
		}
		// 获取绘图区尺寸
		String chartSize = chartInfo.getChartSize();
		int chartWidth = -1;
		int chartHeight = -1;
		if (chartSize != null) {
			chartWidth = Integer.parseInt(chartSize.substring(0, chartSize.indexOf("|")));
			chartHeight = Integer.parseInt(chartSize.substring(chartSize.indexOf("|") + 1));
		}
		// 获取绘图起始点
		String startPoint = chartInfo.getStartPoint();
		int chartX = -1;
		int chartY = -1;
		if (startPoint != null) {
			chartX = Integer.parseInt(startPoint.substring(0, startPoint.indexOf("|")));
			chartY = Integer.parseInt(startPoint.substring(startPoint.indexOf("|") + 1));
		}
		// 获取x轴步长
		String xStep = chartInfo.getLineXStep();
		// 获取y轴范围
		String yStr = chartInfo.getLineYPosition();
		double yFrom = -1;
		double yTo = -1;
		if (yStr != null) {
			yFrom = Double.parseDouble(yStr.substring(0, yStr.indexOf("|")));
			yTo = Double.parseDouble(yStr.substring(yStr.indexOf("|") + 1));
		}
		// 创建图表对象
		if (backGround == null) {
			c = new XYChart(width, height);
		} else {
			c = new XYChart(width, height, Integer.parseInt(backGround, 16));
		}

		String[] groupNames = null;
		String groupNameStr = chartInfo.getGroupName();
		if (groupNameStr != null) {
			groupNames = groupNameStr.split("\\|");
		}
		YDataType yType = chartInfo.getyType();
		// 获取图例位置
		String legendPosition = chartInfo.getGroupNamePosition();
		// 获取图例列数
		String legendNumber = chartInfo.getGroupNameMaxRowCount();

		c.xAxis().setLabels(labels);
		c.xAxis().setLabelStyle("UTF-8", 10);
		// 添加表格主标题
		if (chartName != null) {
			c.addTitle(chartName, "UTF-8");
		}

		// Returns before any layer is added when the plot area is incomplete; the chart created
		// above is discarded.
		if (chartX == -1 || chartY == -1 || chartWidth == -1 || chartHeight == -1) {
			return null;
		}
		// 配置绘图主体区域的大小。
		c.setPlotArea(chartX, chartY, chartWidth, chartHeight, -1, -1, -0x1000000, -0x1000000);
		// 必须放在setPlotArea后面
		if (xStep != null) {
			c.xAxis().setLabelStep(Integer.parseInt(xStep));
		}
		if (yFrom != -1 && yTo != -1) {
			c.yAxis().setLinearScale(yFrom, yTo);
		}
		// 逐步添加
		for (int i = 2; i < dataSetPath.length; i++) {
			double[] dataArray = new double[mapData.size()];
			for (int j = 0; j < mapData.size(); j++) {
				dataArray[j] = Double.parseDouble(mapData.get(j).get(dataSetPath[i]).toString());
			}
			// 添加折线图层，数据集为线段及线段标签数据
			LineLayer layer = c.addLineLayer();
			// colors[i - 2]这个颜色是以该条折线为单位
			if (colors != null && colors.length >= 1) {
				if (groupNames != null && legendNumber != null && legendPosition != null) {
					int legendXPosition = Integer.parseInt(legendPosition.substring(0, legendPosition.indexOf("|")));
					int legendYPosition = Integer.parseInt(legendPosition.substring(legendPosition.indexOf("|") + 1));
					layer.addDataSet(dataArray, colors[i - 2], groupNames[i - 2]);
					// 添加图例说明
					LegendBox legendBox = c.addLegend2(legendXPosition, legendYPosition, Integer.parseInt(legendNumber), "UTF-8", 10);
					legendBox.setBackground(-0x1000000, -0x1000000);
				} else {
					layer.addDataSet(dataArray, colors[i - 2]);
				}
			} else {
				if (groupNames != null && legendNumber != null && legendPosition != null) {
					int legendXPosition = Integer.parseInt(legendPosition.substring(0, legendPosition.indexOf("|")));
					int legendYPosition = Integer.parseInt(legendPosition.substring(legendPosition.indexOf("|") + 1));
					layer.addDataSet(dataArray, -1, groupNames[i - 2]);
					// 添加图例说明
					LegendBox legendBox = c.addLegend2(legendXPosition, legendYPosition, Integer.parseInt(legendNumber), "UTF-8", 10);
					legendBox.setBackground(-0x1000000, -0x1000000);
				} else {
					layer.addDataSet(dataArray);
				}
			}
			if (yType != null) {
				switch (yType) {
				case Percent:
					layer.setAggregateLabelFormat("{value}%");
					c.yAxis().setLabelFormat("{value}%");
					break;
				}
			}

		}
		return c;
	}

	/**
	 * 生成堆柱或者直方图图
	 * 
	 * @param chartInfo
	 * @return
	 */
	private XYChart buildBarOrHeapChart(ReportChartInfo chartInfo, String type) {
		// Handles both "Pillar" (one bar layer per series) and "Heap" (one stacked layer). Any
		// other type, such as "PectntHeap", returns a chart with axes but no data layers.
		XYChart c = null;
		dataSetPath = chartInfo.getDataSetCode().split("\\.");
		if (dataSetPath.length < 3) {
			return null;// 警告
		}
		@SuppressWarnings("unchecked")
		List<DynaBean> mapData = (List<DynaBean>) beanMap.get(dataSetPath[0]);
		if (mapData == null || mapData.size() < 1)
			return null;// 警告
		// 准备类别轴数据
		String[] labels = new String[mapData.size()];
		for (int i = 0; i < mapData.size(); i++) {
			labels[i] = mapData.get(i).get(dataSetPath[1]).toString();
		}
		// 图表大小
		String size = chartInfo.getSize();
		if (size == null)
			return null;// 警告
		int width = Integer.parseInt(size.substring(0, size.indexOf("|")));
		int height = Integer.parseInt(size.substring(size.indexOf("|") + 1));
		// 获取图表名称
		String chartName = chartInfo.getName();
		// 获取背景颜色
		String backGround = chartInfo.getBackGround();
		// 获取系列颜色
		String colorListStr = chartInfo.getColors();
		int[] colors = null;
		if (colorListStr != null) {
			String[] colorStrs = colorListStr.split("\\|");
			colors = new int[colorStrs.length];
			for (int i = 0; i < colorStrs.length; i++) {
				colors[i] = Integer.parseInt(colorStrs[i], 16);
			}
		}
		// 获取绘图区尺寸
		String chartSize = chartInfo.getChartSize();
		int chartWidth = -1;
		int chartHeight = -1;
		if (chartSize != null) {
			chartWidth = Integer.parseInt(chartSize.substring(0, chartSize.indexOf("|")));
			chartHeight = Integer.parseInt(chartSize.substring(chartSize.indexOf("|") + 1));
		}
		// 获取绘图起始点
		String startPoint = chartInfo.getStartPoint();
		int chartX = -1;
		int chartY = -1;
		if (startPoint != null) {
			chartX = Integer.parseInt(startPoint.substring(0, startPoint.indexOf("|")));
			chartY = Integer.parseInt(startPoint.substring(startPoint.indexOf("|") + 1));
		}
		// 获取x轴步长
		String xStep = chartInfo.getLineXStep();
		// 获取y轴范围
		String yStr = chartInfo.getLineYPosition();
		double yFrom = -1;
		double yTo = -1;
		if (yStr != null) {
			yFrom = Double.parseDouble(yStr.substring(0, yStr.indexOf("|")));
			yTo = Double.parseDouble(yStr.substring(yStr.indexOf("|") + 1));
		}
		String imageWidth= chartInfo.getImageWidth();
		// 创建图表对象
		if (backGround == null) {
			c = new XYChart(width, height);
		} else {
			c = new XYChart(width, height, Integer.parseInt(backGround, 16));
		}

		String[] groupNames = null;
		String groupNameStr = chartInfo.getGroupName();
		if (groupNameStr != null) {
			groupNames = groupNameStr.split("\\|");
		}
		YDataType yType = chartInfo.getyType();
		// 获取图例位置
		String legendPosition = chartInfo.getGroupNamePosition();
		// 获取图例列数
		String legendNumber = chartInfo.getGroupNameMaxRowCount();
		// ----------------------------图正文
		c.xAxis().setLabels(labels);
		c.xAxis().setLabelStyle("UTF-8", 10);

		// Read only by the Heap branch, where it adds a line of per-category totals.
		boolean needSumLine = chartInfo.getNeedSumLine();

		// 添加表格主标题
		if (chartName != null) {
			c.addTitle(chartName, "UTF-8");
		}
		if (chartX == -1 || chartY == -1 || chartWidth == -1 || chartHeight == -1) {
			return null;
		}
		// 配置绘图主体区域的大小。
		c.setPlotArea(chartX, chartY, chartWidth, chartHeight, -1, -1, -0x1000000, -0x1000000);
		// 必须放在setPlotArea后面
		if (xStep != null) {
			c.xAxis().setLabelStep(Integer.parseInt(xStep));
		}
		if (yFrom != -1 && yTo != -1) {
			c.yAxis().setLinearScale(yFrom, yTo);
		}
		// Rotation sets the category labels a second time, so that the returned TextBox can take
		// the font angle.
		String xTitle = chartInfo.getxTitleTile();
		if (xTitle != null) {
			c.xAxis().setTickOffset(0.5);
			TextBox xaxislabel = c.xAxis().setLabels(labels);
			xaxislabel.setFontAngle(Integer.valueOf(xTitle));
			c.yAxis().setTickDensity(40);
		}
		if ("Pillar".equals(type)) {
			// 逐步添加
			for (int i = 2; i < dataSetPath.length; i++) {
				// Each series gets its own bar layer here, so series are drawn as separate layers
				// rather than one stacked layer.
				double[] dataArray = new double[mapData.size()];
				for (int j = 0; j < mapData.size(); j++) {
					dataArray[j] = Double.parseDouble(mapData.get(j).get(dataSetPath[i]).toString());
				}
				BarLayer layer = c.addBarLayer();
				if (imageWidth !=null) {
					layer.setBarWidth(Integer.parseInt(imageWidth));
				}
				// 处理颜色配置
				if (colors != null && colors.length >= 1) {
					if (groupNames != null && legendNumber != null && legendPosition != null) {
						int legendXPosition = Integer.parseInt(legendPosition.substring(0, legendPosition.indexOf("|")));
						int legendYPosition = Integer.parseInt(legendPosition.substring(legendPosition.indexOf("|") + 1));
						layer.addDataSet(dataArray, colors[i - 2], groupNames[i - 2]);
						// 添加图例说明
						LegendBox legendBox = c.addLegend2(legendXPosition, legendYPosition, Integer.parseInt(legendNumber), "UTF-8", 10);
						legendBox.setBackground(-0x1000000, -0x1000000);
					} else {
						layer.addDataSet(dataArray, colors[i - 2]);
					}
				} else {
					if (groupNames != null && legendNumber != null && legendPosition != null) {
						int legendXPosition = Integer.parseInt(legendPosition.substring(0, legendPosition.indexOf("|")));
						int legendYPosition = Integer.parseInt(legendPosition.substring(legendPosition.indexOf("|") + 1));
						layer.addDataSet(dataArray, -1, groupNames[i - 2]);
						// 添加图例说明
						LegendBox legendBox = c.addLegend2(legendXPosition, legendYPosition, Integer.parseInt(legendNumber), "UTF-8", 10);
						legendBox.setBackground(-0x1000000, -0x1000000);
					} else {
						layer.addDataSet(dataArray);
					}
				}
				if (yType != null) {
					switch (yType) {
					case Percent:
						layer.setAggregateLabelFormat("{value}%");
						c.yAxis().setLabelFormat("{value}%");
						break;
					}
				}
			}
		} else if ("Heap".equals(type)) {
			// 逐步添加
			// 需要添加和计数
			double[] hecheng = new double[mapData.size()];
			for (int i = 2; i < dataSetPath.length; i++) {
				for (int j = 0; j < mapData.size(); j++) {
					hecheng[j] += Double.parseDouble(mapData.get(j).get(dataSetPath[i]).toString());
				}
			}
			if (groupNames != null && legendNumber != null && legendPosition != null) {
				int legendXPosition = Integer.parseInt(legendPosition.substring(0, legendPosition.indexOf("|")));
				int legendYPosition = Integer.parseInt(legendPosition.substring(legendPosition.indexOf("|") + 1));

				LegendBox legendBox = c.addLegend2(legendXPosition, legendYPosition, Integer.parseInt(legendNumber), "UTF-8", 10);
				legendBox.setBackground(-0x1000000, -0x1000000);
				legendBox.setBackground(-0x1000000, -0x1000000);
				legendBox.setKeyBorder(-65529);
				legendBox.setLineStyleKey();
				legendBox.setReverse(true);
			}
			// The totals line is added before the bars, under the name "和计", with line width 5.
			if(needSumLine){ //存在合计柱形的时候，柱形图上方添加折线合计
				LineLayer lineLayer = c.addLineLayer2(1);
				lineLayer.addDataSet(hecheng, 0x46aac5, "和计");
				lineLayer.setLineWidth(5);
			}
			

			// A single layer holds every series, so their bars stack, and aggregate labels show
			// the stack totals.
			BarLayer layer = c.addBarLayer2(1);
			layer.setAggregateLabelStyle("Arial", 12);
			for (int i = 2; i < dataSetPath.length; i++) {
				double[] dataArray = new double[mapData.size()];
				for (int j = 0; j < mapData.size(); j++) {
					dataArray[j] = Double.parseDouble(mapData.get(j).get(dataSetPath[i]).toString());
				}
				// When colours are configured, group names must be configured too, one per series,
				// because both are indexed by series.
				if (colors == null) {
					layer.addDataSet(dataArray);
				} else {
					layer.addDataSet(dataArray, colors[i - 2], groupNames[i - 2]);
				}
			}

			layer.setBorderColor(-0x1000000);
			layer.setLegendOrder(1);
			layer.setBarWidth(20);
		}
		return c;
	}

	/**
	 * Empty string when no control is set; used only in log messages.
	 */
	private String getControlTag() {
		return contentControl != null ? contentControl.getTag() : "";
	}

	/**
	 * 在模板中查找指定数据集（全局唯一代码）。
	 * 
	 * @param dataSetCode
	 * @return
	 */
	private XmtDataSet findDataSet(String dataSetCode) {
		// Returns the first data set in template order whose name ends with the code, ignoring
		// case. For example, code "AB" matches "XAB". template must be set.
		for (XmtDataSet dataSet : template.getDataSource().getDataSets()) {
			if (StringUtils.endsWithIgnoreCase(dataSet.getDataSetName(), dataSetCode)) {
				return dataSet;
			}
		}
		return null;
	}

	/**
	 * 生成Excel图表
	 * 
	 * @param chartInfo
	 */
	private void buildExcelChart(ReportChartInfo chartInfo) {
		// The code string lists series separated by '|'. Each token is either a beanMap key, keys
		// joined by '&' to merge, keys joined by ':' as alternatives, or "0" for an empty
		// placeholder series.
		String postfix = chartInfo.getDataSetCode();
		if (StringUtils.isEmpty(postfix)) {
			System.out.println("没有配置Excel图表的数据集：" + getControlTag());
			return;
		}

		// Ensures the lookups below run against a map even when none was given.
		if (beanMap == null) {
			beanMap = new HashMap<String, HashedSeriesData>();
		}

		if (template == null) {
			System.out.println("调用错误，先设置XmtTemplate对象：" + getControlTag());
			return;
		}

		ChartData data = new ChartData();

		// Codes are uppercased, so beanMap keys must be uppercase. StringUtils.split drops empty
		// tokens, so "A||B" yields two codes.
		String[] codes = StringUtils.split(postfix.toUpperCase(), "|");
		for (String code : codes) {
			HashedSeriesData securityDataSet;

			if (code.contains("&")) { // 合并数据集
				securityDataSet = combineDataSets(code);
			} else {
				securityDataSet = beanMap.get(code);
			}

			if (securityDataSet == null) {
				// A lone "0" adds an empty series named "0" marked as from XBRL, keeping later
				// series in their positions.
				if ("0".equals(code)) {
					SeriesData series = new SeriesData();
					series.setName("0");
					series.setFromXbrl(true);
					data.add(series);
					continue;
				} else if(code.contains(":")){
					//尝试在每个数据集列表中找到一个数据集（层级数据集，用于不同区间的值，PPERISK_D1:PPERISK_D2:PPERISK_D3）
					String curCode = code;
					String [] codeList = StringUtils.split(code, ':');
					
					boolean is0Contained = false;
					for (String subCode : codeList) {
						if ("0".equals(subCode)) {
							is0Contained = true;
						} else {
							securityDataSet = beanMap.get(subCode);
							if (securityDataSet != null) { 
								curCode = subCode;
								break;
							}
						}
					}
					if(securityDataSet != null && is0Contained){  
						//例如3个票面利率分档PPERISK_D1:PPERISK_D2:PPERISK_D3分别为3.15，4.8和0
						securityDataSet.getSeriesData().setFromXbrl(true);
						securityDataSet.getSeriesData().setFromDB(true);
					}
					
					code = curCode;
				}
				
				// One missing data set ends the whole chart. If the tag ends with "_empty", the
				// control is blanked first. contentControl must be set here.
				if(securityDataSet==null){
					System.out.println("配置的数据集不存在：" + code + " @ " + getControlTag());
					String tag = this.contentControl.getTag();
					if(tag != null && (tag.endsWith("_empty")|| tag.equals("_EMPTY"))){
						this.contentControl.setBlank(true); //清空整个控件。无数据时不创建图片导致版面混乱
					}
					return;
				}
			} else {
				// Direct and '&'-merged hits are marked as from the database.
				securityDataSet.getSeriesData().setFromDB(true);
			}

			SeriesData securityTempalte = securityDataSet.getSeriesData();
			// Uses the resolved code, so with ':' alternatives the caption and title come from the
			// matched subcode.
			XmtDataSet dataSet = findDataSet(code);

			String seriesName = dataSet != null ? dataSet.getCaption() : ("未命名系列：" + code);
			// A "<CODE>_TITLE" data set overrides the caption. Its first row's properties are
			// walked in order, and the last property's value becomes the title.
			HashedSeriesData keyNames = beanMap.get(code.toUpperCase(Locale.ROOT) + "_TITLE");
			if(keyNames != null){// 若存在标题数据集，则使用标题
				Object title = null;
				keyNames = beanMap.get(code.toUpperCase(Locale.ROOT) + "_TITLE");
				if(keyNames != null && keyNames.size() > 0){
					DynaBean titleValue = keyNames.get(0);
					for (DynaProperty dp : titleValue.getDynaClass().getDynaProperties()) {
						title = titleValue.get(dp.getName());
					}
				}

				securityTempalte.setName(title == null ? seriesName : title.toString());
			}else{
				securityTempalte.setName(seriesName);
			}
			
			// Adds the SeriesData held inside the beanMap entry itself, so its name and flags are
			// changed in the shared map too.
			data.add(securityTempalte);
		}
		
		// Title sets are '|' separated codes. Their first-row properties rename series in order,
		// using one running index across all title sets. For example, values "A", "-", "C" rename
		// series 0 and 2 and leave series 1 as it was.
		if(!StringUtils.isEmpty(chartInfo.getSeriesTitleDataSet())){
			int colIndex = -1;
			for(String tc : StringUtils.split(chartInfo.getSeriesTitleDataSet(), '|')){
				HashedSeriesData titles = beanMap.get(tc.toUpperCase());
				if( titles== null || titles.size() <= 0 )
					continue;
				  Object title = null;
					DynaBean titleValue = titles.get(0);
					for (DynaProperty dp : titleValue.getDynaClass().getDynaProperties()) {
						title = titleValue.get(dp.getName());
					  String caption = title != null? title.toString() : "";
					  colIndex++;
					  // Empty or "-" titles still take up an index, so positions stay aligned.
					  if( StringUtils.isEmpty(caption)||"-".equals(caption))
					  	continue;
							
						if(colIndex >= data.size())
							break;
						
						SeriesData series = data.get(colIndex);
						if(series != null)
							series.setName(caption);
					}
			}
		}		
		
		
		// WdChartBuilder needs a WordDocument; any other owner stops here without output.
		if (!(contentControl.getOwnerDocument() instanceof WordDocument)) {
			System.out.println("内容控件的文档对象不是WordDocument： @ " + getControlTag());
			return;
		}

		boolean hasValue = false;
		for (SeriesData series : data) {
			if (series.getValues() != null && series.getValues().size() > 0) {
				hasValue = true;
				break;
			}
		}

		// With no values and no "_empty" tag, the chart is still built, even though it is empty.
		if (!hasValue) {
			String tag = contentControl.getTag();
			if(tag != null && (tag.endsWith("_empty") || tag.equals("_EMPTY"))){
				contentControl.setBlank(true);
				return;
			}
		}

		 // Any Throwable from building is printed and swallowed; data then stays the ChartData
		 // assembled above.
		 try {
		WordDocument wd = (WordDocument) contentControl.getOwnerDocument();
		WdChartBuilder wcb = new WdChartBuilder(wd, this.contentControl);
		wcb.setChartInfo(chartInfo);
		wcb.setChartData(data);
		wcb.setBeanMap(beanMap);
		wcb.setTempatle(this.template);
		wcb.setWordContext(this.getWordContext());
		wcb.build();
		// Replaced by the builder's result, so the published data reflects what was written.
		data = wcb.getChartData();	 
		 } catch (Throwable e) {
		 e.printStackTrace();
		 }
		
		// The list under CHART_IMG_DATA is created if absent and grows by one ChartData per Excel
		// chart built with these params. Any existing value must be a List.
		if (covertChartToImg && dbQueryParams != null) {
			data.setConceptName(getConceptName());
			Object obj = dbQueryParams.get(CHART_IMG_DATA);
			@SuppressWarnings("unchecked")
			List<Object> lstData = obj == null ? new ArrayList<Object>(): (List<Object>) obj;
			lstData.add(data);
			dbQueryParams.put(CHART_IMG_DATA, lstData);
		}
	}
	
	/**
	 * Null when no WordContext has been set.
	 */
	public XbrlInstance getXbrlInstance(){
		if(this.getWordContext() != null)
			return this.getWordContext().getXbrlInstance();
		return null;
	}

	/**
	 * The first code is the root, and the points of each later non-empty set are appended to it in
	 * order. For example, "A&B" returns A's data with B's points added. The root must exist
	 * whenever a later set has points.
	 */
	private HashedSeriesData combineDataSets(String code) {
		String[] codes = code.split("&");
		HashedSeriesData rootData = beanMap.get(codes[0]);
		for (int i = 1; i < codes.length; i++) {
			HashedSeriesData nextData = beanMap.get(codes[i]);
			if (nextData == null || nextData.size() <= 0)
				continue;

			for (DataPoint p : nextData.getSeriesData().getValues()) {
				if (p == null) 
					continue;

				rootData.addValue(p.getX(), p.getY());
			}
		}
		return rootData;
	}

	public WordContext getWordContext() {
		return wordContext;
	}

	public void setWordContext(WordContext wordContext) {
		this.wordContext = wordContext;
	}
}
