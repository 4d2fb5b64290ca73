/*
 * Fills the charts embedded in a Word document with report data. build() finds each "chart" child
 * of the control's DOM and follows its relationship id to the chart package part, which it loads
 * into a ChartDocument. It then rewrites the chart title and lets SingleChartBuilder prepare each
 * plot-area chart element. Next it rewrites the linked embedded workbook through CtExcelBuilder
 * and lets the type-specific builders update line, bar, pie and scatter nodes before saving the
 * part back. Chart data and the word context must be set before build(), and setChartData also
 * prepares the data.
 */
package org.dalvibex.word.tagging.chart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.gbicc.xbrl.core.XbrlInstance;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.formula.WordContext;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.ReportChartInfo;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WdChartBuilder {
    private static final Logger logger = LoggerFactory
            .getLogger(WdChartBuilder.class);

    private WordDocument wordDocument;
    private IWordControl wordControl;

    private ReportChartInfo chartInfo;
    /**
     * Keyed by upper-cased group id; read only by setDynamicTitle when the title formula starts
     * with "data:".
     */
    private Map<String, HashedSeriesData> beanMap;

    public void setChartInfo(ReportChartInfo value) {
        this.chartInfo = value;
    }

    public void setBeanMap(Map<String, HashedSeriesData> beanMap) {
        this.beanMap = beanMap;
    }

    public WdChartBuilder(WordDocument doc, IWordControl control) {
        this.wordDocument = doc;
        this.wordControl = control;
    }

    private DocumentMapping mapping;

    public WdChartBuilder setMapping(DocumentMapping mapping2) {
        this.mapping = mapping2;
        return this;
    }

    /**
     * Falls back to the document's mapping when none was set, and caches it so later calls skip
     * the lookup.
     */
    public DocumentMapping getMapping() {
        if (this.mapping == null && this.wordDocument != null) {
            this.mapping = this.wordDocument.getMapping();
        }
        return this.mapping;
    }

    /**
     * The data is prepared here, at set time, so it is ready before build() runs; passing null
     * throws a NullPointerException on prepare().
     */
    public WdChartBuilder setChartData(ChartData value) {
        this.chartData = value;
        this.chartData.prepare();
        return this;
    }

    public ChartData getChartData() {
        return this.chartData;
    }

    private ChartData chartData;
    private XmtTemplate template;

    public WdChartBuilder setTempatle(XmtTemplate mapping) {
        this.template = mapping;
        return this;
    }

    private WdChartBase chartBase;

    /**
     * Any checked failure is printed and ends the run, so charts after the failing one are left
     * unchanged.
     */
    public void build() {
        try {
            this.buildCharts();
        } catch (InvalidFormatException e) {

            e.printStackTrace();
        } catch (URISyntaxException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } catch (XMLStreamException e) {

            e.printStackTrace();
        }
    }

    private void buildCharts() throws InvalidFormatException, URISyntaxException, IOException, XMLStreamException {
        this.chartBase = null;

        // A control with no chart children is left untouched.
        List<XdmElement> list = XdmHelper.GetTypedChildren(this.wordControl.getDom(),
                "chart");
        if (list == null || list.size() <= 0) {
            return;
        }

        for (XdmElement ele : list) {
            String sId = ele.getAttributeValue(WordDocument.rId);
            PackageRelationship partRel = this.wordDocument.getDocumentPart()
                    .getRelationship(sId);
            URI chartPartURI = partRel.getTargetURI();

            // The relationship target is resolved against the package root "/" so it becomes an
            // absolute part name the package can look up.
            URI basePartURI = new URI("/");
            URI partURI = PackagingURIHelper.resolvePartUri(basePartURI,
                    chartPartURI);
            PackagePart chartPart = this.wordDocument.getPackage()
                    .getPart(PackagingURIHelper.createPartName(partURI));
            InputStream inStream = chartPart.getInputStream();

            ChartDocument chartDom = new ChartDocument();
            // The part stream is closed in finally, even when parsing fails.
            try {
                chartDom.load(inStream);
            } finally {
                inStream.close();
            }

            XdmElement elementChart = chartDom.getDocumentElement().element(
                    ChartDocument.chart);

            // The title is set first, from the mapping and formulas, before any series data is
            // touched.
            this.setDynamicTitle(elementChart);
            XdmElement plotArea = elementChart.element(ChartDocument.plotArea);

            // 1. 设置chart
            for (XdmNode node = plotArea.getFirstChild(); node != null; node = node
                    .getNextSibling()) {
                if (node.isElement() == false) {
                    continue;
                }

                // Plot-area children are created as typed nodes by the chart DOM, so instanceof
                // picks out the chart elements for the prepare pass.
                if (node instanceof WdChartBase) {
                    new SingleChartBuilder(chartDom, (WdChartBase) node)
                            .prepare(this.chartData);
                }
            }
            // The active series index is reset to -1 after the prepare pass, before the workbook
            // and type-specific builders read the data.
            this.chartData.setActiveSeriesIndex(-1);

            // 2. 更新workbook
            {
                XdmElement tmp = chartDom.getDocumentElement().element(
                        ChartDocument.externalData);
                if (tmp != null) {
                    String sId_WorkBook = tmp
                            .getAttributeValue(WordDocument.rId);
                    if (!StringUtils.isEmpty(sId_WorkBook)) {
                        // Only a chart with an externalData relationship id that resolves to a
                        // relationship gets its workbook rewritten.
                        PackageRelationship workbookRelation = chartPart
                                .getRelationship(sId_WorkBook);
                        if (workbookRelation != null) {
                            // 更新excel数据
                            URI workbookPartURI = PackagingURIHelper
                                    .resolvePartUri(partURI, workbookRelation
                                            .getTargetURI());
                            PackagePart workbookPart = this.wordDocument
                                    .getPackage().getPart(
                                            PackagingURIHelper
                                                    .createPartName(workbookPartURI));

                            InputStream workbookIn = workbookPart
                                    .getInputStream();
                            CtExcelBuilder excelBuilder = new CtExcelBuilder();
                            excelBuilder.setWordContext(this.getWordContext());
                            try {
                                // The workbook is read in full and its input closed before the
                                // part is cleared below, because clearing drops the old bytes.
                                excelBuilder.buildExcelPart(workbookIn, this.chartData);
                            } finally {
                                workbookIn.close();
                            }
                            OutputStream workbookOut = workbookPart
                                    .getOutputStream();
                            // The output stream is opened first, then the part is cleared, so the
                            // saved workbook replaces the old content rather than adding to it.
                            workbookPart.clear();
                            try {
                                excelBuilder.save(workbookOut);
                                workbookOut.flush();
                            } finally {
                                workbookOut.close();
                            }
                        }
                    }
                }
            }

            // 3. 更新各种图
            for (XdmNode node = plotArea.getFirstChild(); node != null; node = node
                    .getNextSibling()) {
                if (node.isElement() == false) {
                    continue;
                }

                if (node instanceof CtLineChart) {
                    this.chartData.setChartType(ChartTypeEnum.LINE_CHART);
                    new LineChartBuilder(chartDom, (CtLineChart) node)
                            .build(this.chartData);

                } else if (node instanceof CtBarChart) {
                    this.chartData.setChartType(ChartTypeEnum.BAR_CHART);
                    new BarChartBuilder(chartDom, (CtBarChart) node)
                            .build(this.chartData);
                } else if (node instanceof CtPieChart) {
                    this.chartData.setChartType(ChartTypeEnum.PIE_CHART);
                    new PieChartBuilder(chartDom, (CtPieChart) node)
                            .build(this.chartData);
                } else if (node instanceof CtScatterChart) {

                    this.chartData.setChartType(ChartTypeEnum.SCATTER_CHART);
                    new ScatterChartBuilder(chartDom, (CtScatterChart) node)
                            .build(this.chartData);
                }
            }
            // The chart XML is written last, after the workbook, and the part is cleared first so
            // only the rebuilt DOM remains.
            if (chartPart != null) {
                chartPart.clear();
                OutputStream chartOut = chartPart.getOutputStream();
                chartDom.save(chartOut);
                chartOut.flush();
                chartOut.close();
            }
        }
    }

    /**
     * The title text comes from chartInfo's data tag, then that group's first "_CHART_" tag, then
     * the content control of that name. Any Throwable is logged here, so a title problem never
     * stops the chart from being built.
     */
    private void setDynamicTitle(XdmElement elementChart) {
        if (this.chartInfo == null)
            return;

        try {
            DocumentMapping mapping = this.getMapping();
            if (mapping == null)
                return;

            String countVar = this.chartInfo.getDataTag();
            if (StringUtils.isEmpty(countVar))
                return;

            IMapInfo tmpGroup = mapping.getMapping(countVar);
            // A mapping missing or of another IMapInfo type is logged as an error, and the title
            // is kept.
            if (tmpGroup == null || !(tmpGroup instanceof MapInfo)) {
                logger.error("图表数据模块映射不存在：" + countVar);
                return;
            }

            MapInfo group = (MapInfo) tmpGroup;

            // Only a tag whose name starts with "_CHART_" names the control that drives the title;
            // without one the title is left as is.
            IMapInfo info = group.getSingleTagStartsWith("_CHART_");
            if (info == null)
                return;

            IWordControl control = this.wordDocument.getContentControlFromName(info
                    .getName());
            if (control == null)
                return;

            String value = "";
            String sFormula = ((MapInfo) info).getKeyCode(KeyActionType.Formula);
            String xpathPrefix = "xpath:";
            String dataPrefix = "data:";

            // "xpath:" formulas are evaluated through the word context. For "data:sales.total" the
            // group "SALES" is read from beanMap and property "TOTAL" from its first bean.
            if (!StringUtils.isEmpty(sFormula)
                    && sFormula.startsWith(xpathPrefix)) {
                value = this.evaluateFormula(sFormula.substring(xpathPrefix
                        .length()));
            } else if (!StringUtils.isEmpty(sFormula)
                    && sFormula.startsWith(dataPrefix)
                    && this.beanMap != null) {
                sFormula = sFormula.substring(dataPrefix.length());

                // A "data:" formula without a dot yields no value, so the control text is used
                // instead.
                int iPoint_1 = sFormula.indexOf(".");

                if (iPoint_1 != -1) {
                    String groupId = iPoint_1 == -1 ? "" : sFormula.substring(
                            0, iPoint_1).toUpperCase();
                    String propertyId = iPoint_1 == -1 ? "" : sFormula
                            .substring(iPoint_1 + 1).toUpperCase();

                    List<DynaBean> tmp = this.beanMap.get(groupId);
                    if (tmp != null && tmp.size() > 0) {
                        DynaBean bean = tmp.get(0);
                        if (bean.get(propertyId) != null)
                            value = bean.get(propertyId).toString();
                    }
                }
            }

            // 如果为空，则直接取类容控件内的文本
            if (StringUtils.isEmpty(value))
                value = control.getInnerText();

            if (!StringUtils.isEmpty(value)) {
                // c:title/c:tx/c:rich/a:p
                XdmElement elementTitle = XdmHelper.Element(elementChart,
                        "title",
                        "tx",
                        "rich",
                        "p");

                if (elementTitle != null) {
                    // a:r/a:t
                    List<XdmElement> tmp = XdmHelper
                            .selectElements(elementTitle, new String[] { "r",
                                    "t"
                            });
                    if (tmp.size() > 0) {
                        tmp.get(0).setInnerText(value);

                        // 删除其它的行
                        for (int iLoop = 1; iLoop < tmp.size(); iLoop++) {
                            tmp.get(iLoop).setInnerText("");
                        }
                    } else {
                        logger.error("not found title a:p/a:r/a:t, please set title in the template.");
                    }

                } else {
                    // c:title/c:txPr/a:p/a:pPr/a:defRPr
                    elementTitle = XdmHelper.element(elementChart,
                            new String[] { "title",
                                    "txPr",
                                    "p",
                                    "pPr",
                                    "defRPr"
                            });
                    String fontSize = elementTitle == null ? "" : elementTitle
                            .getAttributeValue("sz");

                    elementTitle = XdmHelper
                            .element(elementChart, "title"/* c:title */);
                    if (elementTitle != null) {
                        String namesapce_a = "http://schemas.openxmlformats.org/drawingml/2006/main";
                        String namesapce_c = "http://schemas.openxmlformats.org/drawingml/2006/chart";

                        // The run is reached step by step through tx and rich in the chart
                        // namespace, then p and r in the DrawingML namespace.
                        XdmElement elementRun = XdmHelper.getElement(XdmHelper
                                .getElement(
                                        XdmHelper.getElement(XdmHelper
                                                .getElement(elementTitle, "tx",
                                                        namesapce_c), "rich",
                                                namesapce_c), "p", namesapce_a), // a:paragraph
                                "r", // a:r
                                namesapce_a);// 设置标题

                        XdmElement elementText = XdmHelper
                                .getElement(elementRun, "t", namesapce_a);
                        elementText.setInnerText(value);

                        XdmElement rPr = XdmHelper.getElement(elementRun,
                                "rPr", // a:rPr
                                namesapce_a);
                        // The run gets the font size taken from txPr, so the new text keeps the
                        // template's default title size.
                        rPr.setAttribute("sz", fontSize);
                    }
                }
            } else {
                logger.warn("chart title is empty: " + info.getName());
            }
        } catch (Throwable ex) {
            logger.error("setDynamicTitle", ex);
        }
    }

    /**
     * Null when no word context is set; the XBRL instance only comes from the context.
     */
    public XbrlInstance getXbrlInstance() {
        if (this.getWordContext() != null)
            return this.getWordContext().getXbrlInstance();
        return null;
    }

    private WordContext wordContext;

    public WordContext getWordContext() {
        return wordContext;
    }

    public void setWordContext(WordContext wordContext) {
        this.wordContext = wordContext;
    }

    /**
     * Returns "" when there is no XBRL instance or no context, when the result is null or empty,
     * or when evaluation fails (the failure is logged). Otherwise it returns the string of the
     * first item.
     */
    private String evaluateFormula(String formula) {
        if (this.getXbrlInstance() == null) {
            return "";
        }
        if (this.getWordContext() != null) {
            try {
                ItemSequence result = this.getWordContext()
                        .executeFormula(formula);
                if (result == null)
                    return "";

                // Rewinding to 0 and then advancing once puts the cursor on the first item; the
                // result is empty if that move fails.
                result.moveTo(0);
                if (!result.moveToNextItem())
                    return "";

                return result.getString();

            } catch (EvaluationException e) {
                logger.error("executeFormula", e);
            }
        }
        return "";
    }

}
