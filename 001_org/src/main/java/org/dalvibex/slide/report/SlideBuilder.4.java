package org.dalvibex.slide.report;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.Slide;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.slide.tagging.SlideStylesDocument;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.UnitBuilder;
import org.dalvibex.word.report.XbrlBuildListener;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.template.DocType;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ConvertType;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.UsageType;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.MutableString;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Builds a slide document from an XBRL instance and a document mapping. Each slide's content
 * controls are filled from facts, with the report builder as fallback where no fact is found, and
 * the package is then saved.
 */
public class SlideBuilder implements IBuilder
{
    private static final Logger logger = LoggerFactory.getLogger(SlideBuilder.class);

    private XbrlInstance instance;

    private UnitBuilder unitBuilder;	

    private ReportSetting reportSetting;

    private String currReportFullFileName;

    private XbrlUrlResolver urlResolver;

    private SlideReportBuilder reportBuilder;

    private boolean reportEnabled;

    private Map<QName, List<Fact>> factsByName;

    private SlideReport report;

    private String defaultIdentifier;

    private String defaultScheme;

    private String periodEndDate;

    private String periodStartDate;

    private SlideDocument partDocument;

    private XmtTemplate activeTemplate;

    /**
     * Fills the rows of a tuple row group: one row per tuple fact, followed by the
     * detail rows of the sibling detail facts.
     */
    private int buildRowGroup(SdContentControl control, MapTuple tuple, DocumentMapping docMap,
                              XdmElement contextElement) throws DataModelException
    {
        if (tuple == null || StringUtils.isEmpty(tuple.getConcept()) || docMap == null)
        {
            LoggingService.debug("tuple\u6620\u5c04\u4e3a\u7a7a\uff1a" + tuple);
            return 0;
        }
        // only a start row opens a row group
        if (tuple.getGroupRowType() != GroupRowType.StartRowFix
                && tuple.getGroupRowType() != GroupRowType.StartRowMore)
        {
            return 0;
        }
        XbrlConcept concept = findConcept(docMap, tuple.getConcept());
        if (concept == null || !concept.isTuple())
        {
            return 0;
        }
        QName tupleName = concept.getQName();
        List facts = null;
        // At top level the facts come from the factsByName index for the tuple's QName. Under a
        // Fact context only that fact's own child tuples are used, so a nested group never takes
        // facts from another parent. Any other context element leaves facts null, and nothing is
        // built.
        if (contextElement == null || contextElement instanceof XbrlInstance)
        {
            facts = this.factsByName.get(tupleName);
        }
        else if (contextElement instanceof Fact)
        {
            facts = ((Fact) contextElement).getFacts(tupleName);
        }
        if (facts == null || facts.isEmpty())
        {
            return 0;
        }
        // Row controls are searched under the control's parent, so all sibling rows with the
        // tuple's name are found. The fact at position i fills the row at position i.
        List rowControls = findContentControls(control.getParent(), tuple.getName());
        if (rowControls.isEmpty())
        {
            LoggingService.Error(String.format("WordBuilder.BuildRowGroup\uff1a\u672a\u80fd\u627e\u5230\u540d\u79f0\u4e3a\uff1a%1$s\u7684\u5143\u7d20",
                    tuple.getName()));
            return 0;
        }
        int index = -1;
        XdmElement lastRow = null;
        for (int i = 0; i < facts.size(); i++)
        {
            Fact fact = (Fact) facts.get(i);
            index++;
            SdContentControl rowControl = rowControls.size() > index ? (SdContentControl) rowControls.get(index) : null;
            if (rowControl == null)
            {
                // no template row left for this fact: copy the last row behind the previous one
                if (lastRow == null)
                {
                    // A missing row is copied from the last template row and inserted after
                    // lastRow. lastRow is the previous copy, or the last detail row of the
                    // previous group, so new rows keep fact order. With 2 template rows and 4
                    // facts, facts 0 and 1 fill the existing rows. Fact 2 gets a copy after row 2,
                    // and fact 3 gets a copy after fact 2's copy.
                    lastRow = (XdmElement) rowControls.get(rowControls.size() - 1);
                }
                // The deep copy always comes from the last template row, not from lastRow, so the
                // markup of earlier copies never carries into later ones.
                XdmNode node = lastRow.getOwnerDocument()
                        .importNode((Node) rowControls.get(rowControls.size() - 1), true);
                rowControl = (node instanceof SdContentControl) ? (SdContentControl) node : null;
                lastRow.getParent().insertAfter(rowControl, lastRow);
                lastRow = rowControl;
                if (rowControl != null)
                {
                    // The copy starts with its control ids and content cleared by the mapping, so
                    // it does not repeat the template row's ids or values.
                    rowControl.clearContentControlsIdAndContent(docMap);
                }
            }
            // A null row here means the copy was not an SdContentControl. The whole group stops at
            // this point, and the remaining facts stay unfilled.
            if (rowControl == null)
            {
                LoggingService.Error(String.format("Tuple XdmElement is null, id:%1$s tag:%2$s",
                        fact.getId(), fact.getAttribute(XbrlBuilderBase.gbiccTag)));
                return 0;
            }
            // Detail facts are the facts that directly follow the tuple fact as siblings. Their
            // mapping is looked up among the tuple's siblings in the mapping, matched by concept
            // and by a detail row type.
            Fact detailFact = (fact.getNextSibling() instanceof Fact) ? (Fact) fact.getNextSibling() : null;
            if (detailFact != null)
            {
                IMapInfo tupleParent = tuple.getParent();
                MapTuple detailTuple = null;
                for (IMapInfo info : tupleParent.getChildren())
                {
                    MapTuple candidate = (info instanceof MapTuple) ? (MapTuple) info : null;
                    if (candidate != null && candidate.getConcept().equals(detailFact.getName())
                            && (candidate.getGroupRowType() == GroupRowType.DetailRowFix
                            || candidate.getGroupRowType() == GroupRowType.DetailRowMore))
                    {
                        detailTuple = candidate;
                        break;
                    }
                }
                if (detailTuple != null)
                {
                    List detailControls = findContentControls(control.getParent(), detailTuple.getName());
                    if (detailControls.isEmpty())
                    {
                        LoggingService.Error(String.format("WordBuilder.BuildRowGroup\uff1a\u672a\u80fd\u627e\u5230\u540d\u79f0\u4e3a\uff1a%1$s\u7684\u5143\u7d20",
                                detailTuple.getName()));
                        continue;
                    }
                    // Detail rows chain after the tuple row. Each reused or inserted detail
                    // control becomes the anchor for the next one.
                    XdmElement lastDetail = rowControl;
                    // This consumes consecutive sibling facts while their name equals the detail
                    // concept. The first sibling with another name ends the run for this tuple
                    // row.
                    while (detailFact != null && detailFact.getName().equals(detailTuple.getConcept()))
                    {
                        SdContentControl nextControl = (lastDetail.getNextSibling() instanceof SdContentControl)
                                ? (SdContentControl) lastDetail.getNextSibling() : null;
                        SdContentControl detailControl = null;
                        if (nextControl != null)
                        {
                            // reuse the following control when it already maps to the detail tuple
                            IMapInfo nextInfo = docMap.tryGetMapping(nextControl.getTag());
                            if (nextInfo != null)
                            {
                                MapTuple nextTuple = (nextInfo instanceof MapTuple) ? (MapTuple) nextInfo : null;
                                if (nextTuple != null && StringUtils.equals(nextTuple.getConcept(), detailTuple.getConcept()))
                                {
                                    detailControl = nextControl;
                                }
                            }
                        }
                        if (detailControl == null)
                        {
                            // When the following control is not already a row of this detail
                            // tuple, a cleared copy of the first detail template control is
                            // inserted after the anchor.
                            XdmNode node = lastDetail.getOwnerDocument().importNode((Node) detailControls.get(0), true);
                            detailControl = (node instanceof SdContentControl) ? (SdContentControl) node : null;
                            lastDetail.getParent().insertAfter(detailControl, lastDetail);
                            if (detailControl != null)
                            {
                                detailControl.clearContentControlsIdAndContent(docMap);
                            }
                        }
                        if (detailControl == null)
                        {
                            LoggingService.Error(String.format("subCC is null"));
                            // Only the detail run stops here. The tuple row's own items below are
                            // still filled.
                            break;
                        }
                        lastDetail = detailControl;
                        for (IMapInfo info : detailTuple.getChildren())
                        {
                            switch (mapTypeOrdinals()[info.getMapType().ordinal()])
                            {
                                case 2:
                                case 8:
                                case 10:
                                {
                                    MapItemType mapItem = (info instanceof MapItemType) ? (MapItemType) info : null;
                                    if (mapItem == null)
                                    {
                                        throw new IllegalArgumentException("mapItem");
                                    }
                                    List itemControls = detailControl.getContentControls(detailControl,
                                            mapItem.getName());
                                    // Only items without a parent concept are filled directly.
                                    // Exactly one matching control is required, and zero or
                                    // several matches are logged and skipped.
                                    if (StringUtils.isEmpty(mapItem.getParentConcept()))
                                    {
                                        if (itemControls.size() == 0)
                                        {
                                            LoggingService.Error("Tuple.Item Control missing:" + tuple.getName() + "."
                                                    + info.getName() + " " + tuple.getConcept() + "/"
                                                    + mapItem.getConcept());
                                            continue;
                                        }
                                        if (itemControls.size() > 1)
                                        {
                                            LoggingService.Error("Tuple.Item Control count > 1:" + tuple.getName() + "."
                                                    + info.getName() + " " + tuple.getConcept() + "/"
                                                    + mapItem.getConcept());
                                            continue;
                                        }
                                        if (itemControls.size() == 1 && StringUtils.isEmpty(mapItem.getParentConcept()))
                                        {
                                            fillTupleItem((SdContentControl) itemControls.get(0), mapItem, docMap,
                                                    detailFact);
                                        }
                                        continue;
                                    }
                                    itemControls.size();
                                    continue;
                                }
                                default:
                                    continue;
                            }
                        }
                        detailFact = (detailFact.getNextSibling() instanceof Fact)
                                ? (Fact) detailFact.getNextSibling() : null;
                    }
                    // The next copied tuple row goes after the last detail row, so each group
                    // stays in document order as a tuple row followed by its detail rows.
                    lastRow = lastDetail;
                }
            }
            // The tuple row's own items are filled from the tuple fact after its detail rows have
            // been placed.
            for (IMapInfo info : tuple.getChildren())
            {
                switch (mapTypeOrdinals()[info.getMapType().ordinal()])
                {
                    case 2:
                    case 8:
                    case 10:
                    {
                        MapItemType mapItem = (info instanceof MapItemType) ? (MapItemType) info : null;
                        if (mapItem == null)
                        {
                            throw new IllegalArgumentException("mapItem");
                        }
                        List itemControls = rowControl.getContentControls(rowControl, mapItem.getName());
                        if (StringUtils.isEmpty(mapItem.getParentConcept()))
                        {
                            if (itemControls.size() == 0)
                            {
                                LoggingService.Error("Tuple.Item Control missing:" + tuple.getName() + "."
                                        + info.getName() + " " + tuple.getConcept() + "/" + mapItem.getConcept());
                                continue;
                            }
                            if (itemControls.size() > 1)
                            {
                                LoggingService.Error("Tuple.Item Control count > 1:" + tuple.getName() + "."
                                        + info.getName() + " " + tuple.getConcept() + "/" + mapItem.getConcept());
                                continue;
                            }
                            if (itemControls.size() == 1 && StringUtils.isEmpty(mapItem.getParentConcept()))
                            {
                                fillTupleItem((SdContentControl) itemControls.get(0), mapItem, docMap, fact);
                            }
                            continue;
                        }
                        itemControls.size();
                        continue;
                    }
                    default:
                        continue;
                }
            }
        }
        return 0;
    }

    public final boolean getIsImportData() 
    {
    	return importData;
    }
    public final void setIsImportData(boolean value) 
    {
    	importData = value;
    }
    private boolean importData;
	
    private boolean ignoreDate;
    public final boolean getIsIgnoreDate() 
    {
    	return ignoreDate;
    }
    public final void setIsIgnoreDate(boolean value) 
    {
       ignoreDate = value;
    }
	
    private boolean tupleModeAdd;
    public final boolean getIsTuple_Mode_add() 
    {
    	return tupleModeAdd;
    }
    public final void setIsTuple_Mode_add(boolean value) 
    {
    	tupleModeAdd = value;
    }

    private boolean buildingPart = false;	//Building a part document.

    private boolean buildingSummary = false;	//Building summary.

    private Slide slide;

    private SlideDocument currentDocument;

    private SlideDocumentFile currentFile;

    private DocumentMapping mapping;

    //Output pptx file result.
    private OutputStream outputStream;

    public OutputStream getResultStream()
    {
        return this.outputStream;
    }

    public void setResultStream(OutputStream resultStream)
    {
        this.outputStream = resultStream;
    }


    private boolean savePackageAfterBuilder = true; //Save package after builder.

    public boolean isSavePackageAfterBuilder()
    {
        return savePackageAfterBuilder;
    }

    public void setSavePackageAfterBuilder(boolean savePackageAfterBuilder)
    {
        this.savePackageAfterBuilder = savePackageAfterBuilder;
    }

    private XbrlBuildListener buildListener; // Build listener.

    public XbrlBuildListener getListener()
    {
        return buildListener;
    }

    public void setListener(XbrlBuildListener listener)
    {
        this.buildListener = listener;
    }

    private DocumentMapping backupMapping;

    private AttachedFileList attachedFiles; // Attach file list.
    
    /**
     * The report builder is created only when the template's data source has a data set. Any
     * failure is printed and leaves reportEnabled false, so every report fallback is skipped.
     */
    private void initReportBuilder()
    {
    	if (activeTemplate.getDataSource().hasDataSet())
        {
            try
            {
            	reportBuilder = new SlideReportBuilder(this);
            	reportBuilder.template = this.activeTemplate;
            	reportBuilder.documentMapping = this.mapping;
            	reportBuilder.slide = this.slide;
            	reportBuilder.xbrlInstance = this.instance;
            	reportBuilder.initialize();
            	reportEnabled = true;
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The report builder is closed even when building throws.
     */
    public final void Build(SlideDocumentFile templateFile, SlideDocumentFile dstFile)
    {
    	try
        {
            buildDocument(templateFile, dstFile);
        }
        finally
        {
            if (reportBuilder != null)
            {
                reportBuilder.close();
            }
        }
    }

    /**
     * The summary flag makes control processing remove optional sections instead of creating
     * missing controls. The taxonomy set goes to both the file and its mapping before the template
     * settings are copied. Exceptions are printed, not rethrown. The flag is reset, the document
     * detached and the part document closed in every case.
     */
    public final void BuildSummary(SlideDocumentFile templateFile, SlideDocumentFile dstFile)
    {
        try
        {
            this.buildingSummary = true;
            this.backupMapping = null;

            if (templateFile != null)
            {
            	dstFile.setTaxonomySet(templateFile.getTaxonomySet());
            	dstFile.getMapping().setTaxonomySet(templateFile.getTaxonomySet());
                this.copyTemplateSettings(dstFile.getDocument(), templateFile.getTemplate());
            }

            dstFile.getDocument().getTemplate().setDocType(DocType.Summary);
            Build(templateFile, dstFile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            this.buildingSummary = false;
            if (dstFile.getDocument() != null)
            {
                dstFile.setDocument(null);
            }
            if (this.partDocument != null)
            {
                this.partDocument.close();

            }
        }
    }

    /**
     * This creates a new document under the given name and copies the taxonomy set and template
     * settings from the template file. Only ValidateException is caught here, and the document is
     * always detached afterwards.
     */
    public final void BuildInternal(SlideDocumentFile templateFile, String internalFileName) throws SQLException
    {
    	SlideDocumentFile dstFile = new SlideDocumentFile(internalFileName);
    	try
        {
            this.backupMapping = null;
            dstFile.setDocument(SlideDocument.create(internalFileName));
            dstFile.setTemplate(dstFile.getDocument().getTemplate());
            dstFile.setMapping(dstFile.getDocument().getMapping());
            dstFile.setTaxonomySet(templateFile.getTaxonomySet());
            dstFile.getMapping().setTaxonomySet(templateFile.getTaxonomySet());
            
            dstFile.getDocument().getTemplate().setDocType(DocType.Internal);
            this.copyTemplateSettings(dstFile.getDocument(), templateFile.getTemplate());
            Build(templateFile, dstFile);
        }
        catch (ValidateException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (dstFile.getDocument() != null)
            {
            	dstFile.setDocument(null);
            }
            if (this.partDocument != null)
            {
                this.partDocument.close();

            }
        }
    }

    // gives the "Placeholder Text" style an automatic text colour
    private void applyPlaceholderTextStyle(SlideStylesDocument stylesDocument)
    {
        if (stylesDocument == null)
        {
            return;
        }
        for (XdmElement style : XdmHelper.descendants(stylesDocument.getDocumentElement(), SlideDocument.style))
        {
            XdmElement styleName = style.element(SlideDocument.name);
            // Styles are matched by the val of their name element, and styles without a name
            // element are skipped.
            if (styleName == null || !styleName.getAttributeValue(SlideDocument.val).equals("Placeholder Text"))
            {
                continue;
            }
            XdmElement runProperties = style.element(SlideDocument.rPr);
            // The run properties and colour elements are created when missing, so the automatic
            // colour can always be set.
            if (runProperties == null)
            {
                runProperties = stylesDocument.createElement("w", "rPr",
                        "http://schemas.openxmlformats.org/presentationml/2006/main");
                style.appendChild(runProperties);
            }
            XdmElement color = XdmHelper.element(runProperties, "color");
            if (color == null)
            {
                color = stylesDocument.createElement("w", "color",
                        "http://schemas.openxmlformats.org/presentationml/2006/main");
                runProperties.appendChild(color);
            }
            color.setAttribute(SlideDocument.val, "auto");
        }
    }

	private final void buildDocument(SlideDocumentFile templateFile,
                                     SlideDocumentFile dstFile)
    {
		this.currentFile = dstFile;   
        // Without a document or a mapping the build returns quietly, with no save and no listener
        // calls. prepareInstance has already run when the mapping is checked.
        if (dstFile.getDocument() == null)
        {
            return;
        }
        SlideDocument doc = dstFile.getDocument();

        prepareInstance(doc);

        DocumentMapping docMap = dstFile.getMapping();
        if (docMap == null)
        {
            return;
        }
        this.mapping = docMap;
        this.currentDocument = doc;
        this.activeTemplate  = doc.getTemplate();

        // Report setting values override the template's context values only when they are
        // non-empty. The start date is copied together with the end date, and only when an end
        // date is present.
        if(this.report != null && this.report.getReportSetting()!=null)
        {
            ReportSetting setting = this.report.getReportSetting();

            // 期间
            if (!StringUtils.isEmpty(setting.getReportEndDate()))
            {
            	periodEndDate = setting.getReportEndDate();
            	periodStartDate = setting.getReportStartDate();
            	this.activeTemplate.getInstance().getContexts().reportEndDate = periodEndDate;
            	this.activeTemplate.getInstance().getContexts().reportStartDate = periodStartDate;
            }
            if (!StringUtils.isEmpty(setting.getDefaultIdentifier()))
            {
                defaultIdentifier=setting.getDefaultIdentifier();
                this.activeTemplate.getInstance().getContexts().company = defaultIdentifier;
            }
            // identifier scheme
            if (!StringUtils.isEmpty(setting.getDefaultScheme()))
            {
                defaultScheme= setting.getDefaultScheme();
                this.activeTemplate.getInstance().getContexts().scheme = defaultScheme;
            }
        }
        // Dates are calculated after the overrides so that derived dates use the report period.
        this.activeTemplate.calculateDates();

        // Contexts and standard units exist before any control is filled.
        buildContexts(docMap);
        createStdUnits();

        if (this.buildListener != null)
        {
            try
            {
                this.buildListener.beforeBuild(this);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        initReportBuilder();

        // Each slide becomes the current slide for both this builder and the report builder.
        // Attached-file replacement runs before the mapping is filled and the controls are
        // processed.
        for (Slide shapes : doc.getSlides().values())
        {
        	this.slide = shapes;
        	this.reportBuilder.slide = this.slide;
            
            if (this.attachedFiles != null)
            {
                this.attachedFiles.doReplace(shapes,docMap);
            }

            fillMapping(docMap, shapes);
            processSlideControls(templateFile, dstFile,
                    docMap, shapes);
        }
        // Hidden controls are removed once, after all slides are processed.
        removeHiddenControls();

        applyPlaceholderTextStyle(doc.getStylesDocument());

        try
        {
            // With saving turned off, the document stays in memory with its controls and custom
            // parts. The output stream is used when it is set; otherwise the package is saved back
            // to its base URI.
            if (this.savePackageAfterBuilder)
            {
                //清除内内控控件
                this.slide.removeControlsOnly();

                //清除部件
                try
                {
                    doc.removeCustomParts();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }

                if (this.outputStream != null)
                {
                    doc.savePackage(this.outputStream);
                }
                else
                {
                    doc.savePackage(doc.getBaseURI());
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (this.buildListener != null)
        {
            try
            {
                this.buildListener.afterBuild(this);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * This walks the mapping items in order and handles the control found for each item on the
     * slide. When a lookup throws, the tag and exception are logged and the item is recorded.
     */
    private final void processSlideControls(SlideDocumentFile templateFile,
                                            SlideDocumentFile dstFile, DocumentMapping docMap, Slide shapes)
    {
        List<IMapInfo> itemarrays = docMap.getMapItems();
        List<IMapInfo> withdowns = null;
        Map<String, SdContentControl> sections = new HashMap<String, SdContentControl>();
        Map<MapSection, SdContentControl> sectionCCs = new HashMap<MapSection, SdContentControl>();

        if (itemarrays != null && itemarrays.size() > 0)
        {
            int cnt = itemarrays.size();
            for (int i = 0; i < cnt; i++)
            {
                IMapInfo mapInfo = itemarrays.get(i);
                String cctag = mapInfo.getName();
                SdContentControl uiControl = null;

                try
                {
                    IContentControl icontrol = shapes.getContentControl(cctag,null);
                    uiControl =(SdContentControl)(icontrol instanceof SdContentControl? icontrol : null);

                    // In summary mode, optional sections whose option value cannot be resolved are
                    // removed. Otherwise a missing control is created from the mapping, but not
                    // when building a part.
                    if (this.buildingSummary)
                    {
                        if (shouldRemoveSection(mapInfo, docMap, uiControl))
                        {
                            uiControl.getParent().removeChild(uiControl);
                            uiControl = null;
                        }
                    }
                    else
                    {
                        if (!this.buildingPart && uiControl == null)
                        {
                           uiControl = this.fillSectionControl(mapInfo, docMap,shapes);
                        }
                    }
                    if (uiControl != null)
                    {
                        uiControl.setInstancePath(this.instance != null ? this.instance.getDocumentURI() : "");
                    }
                }
                catch (RuntimeException exception)
                {
                    LoggingService.Error(cctag);
                    LoggingService.Error(exception);

                    if (withdowns == null)
                    {
                        withdowns = new ArrayList<IMapInfo>();
                    }
                    withdowns.add(mapInfo);
                }

                if (uiControl != null)
                {
                    // case values come from the MapType switch table
                    switch (mapTypeOrdinals()[mapInfo.getMapType().ordinal()])
                    {
                        case 2:
                        case 8:
                        case 10:
                            MapItemType mapItem = (mapInfo instanceof MapItemType) ? (MapItemType)mapInfo : null;
                            if (mapItem != null)
                            {
                                // When no fact is bound and the report builder is enabled, the
                                // report fallback runs. Charts are filled first when chart infos
                                // exist. Then a SetValue3 key action fills the control, or else
                                // the first SetValue3 among the other actions does.
                                Fact nodeList = bindFact(uiControl, mapItem, docMap);
                                //未找到对应要素，进行Report分析
                                if(this.reportEnabled&&nodeList==null)
                                {
                                    System.out.println(mapItem.getKeyAction() + "&&" + KeyActionType.SetValue3);
                                    //如果定义了图表映射则尝试进行图表映射.
                                    if(mapItem.getChartInfos()!=null&&mapItem.getChartInfos().length>0)
                                    {
                                        reportBuilder.fillChart(uiControl, mapItem);
                                    }

                                    if( mapItem.getKeyAction() == KeyActionType.SetValue3)
                                    {
                                        this.reportBuilder.fillControl(uiControl, mapItem, mapItem, 0);
                                        // This break leaves the switch, so the other actions are
                                        // not checked once the main key action has filled the
                                        // control.
                                        break;
                                    }

                                    //如果还有其它快捷的Action，尝试进行报表处理。
                                    DefaultKeyAction[] otherActions = mapItem.getOtherActions();
                                    for(DefaultKeyAction action : otherActions)
                                    {
                                        //需要报表处理
                                        if(action.getKeyAction() == KeyActionType.SetValue3)
                                        {
                                            this.reportBuilder.fillControl(uiControl, mapItem, action, 0);
                                            // Only the first other action with SetValue3 is used.
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 6:
                            ForEach forEach = (mapInfo instanceof ForEach) ? (ForEach)mapInfo : null;
                            if (forEach != null)
                            {
                                this.validateForEach(uiControl, forEach, docMap, this.instance);
                            }
                            break;
                        case 11:
                            MapSection mapSection = (mapInfo instanceof MapSection) ? (MapSection)mapInfo : null;
                            if (mapSection == null)
                            {
                                continue;
                            }
                            if (!mapSection.isAnnotation()&&mapSection.getUsage()!=UsageType.SmartTag)
                            {
                                // Sections taken into the summary mapping are only recorded in
                                // sectionCCs. All other sections are built now.
                                if (this.addSummaryMapping(templateFile, uiControl, mapSection, sections))
                                {
                                    sectionCCs.put(mapSection, uiControl);
                                }
                                else
                                {
                                    int build = this.processSection(uiControl,mapSection,docMap,this.instance);

                                    // A section that built nothing is either removed, or replaced
                                    // by the section's defined text, depending on its summary
                                    // conversion rule. Part documents are never changed here.
                                    if (build == 0 && !this.buildingPart)
                                    {
                                        if (mapSection.getConvertSummaryRule() == ConvertType.NoConvert)
                                        {
                                            docMap.removeChild(mapSection);
                                            shapes.removeContentInDocument(uiControl);
                                            // i and cnt step back by one so the loop stays aligned
                                            // with the item list once the section is removed from
                                            // the mapping.
                                            i--;
                                            cnt--;
                                        }
                                        else if (mapSection.getConvertSummaryRule() == ConvertType.ConvertDefinedText)
                                        {
                                            docMap.removeChild(mapSection);
                                            shapes.replaceContentInDocument(uiControl, mapSection);
                                            i--;
                                            cnt--;
                                        }
                                    }

                                    if (build == 0 && this.reportEnabled)
                                    {
                                        try
                                        {
                                            this.reportBuilder.fillSection(uiControl, mapSection);
                                        }
                                        catch (DataModelException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Remove annoations.

                                if (uiControl.getParent()!= null)
                                {
                                    uiControl.getParent().removeChild(uiControl);
                                }
                                continue;
                            }
                            break;
                        case 5:

                            MapTuple mapTuple = (mapInfo instanceof MapTuple) ? (MapTuple)mapInfo : null;
                            if (mapTuple != null)
                            {
                                try
                                {
                                    int tupleRet = this.buildTuple2(uiControl, mapTuple, docMap, this.instance);
                                    // The report builder fills the tuple only when buildTuple2
                                    // returned 0.
                                    if (this.reportEnabled && tupleRet == 0)
                                    {
                                        this.reportBuilder.fillTuple(uiControl, mapTuple);
                                    }
                                }
                                catch (DataModelException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            break;
                        default:
                            break;
                    }
                }

                // Empty cells are cleaned up per item, except when building a part document.
                if (!this.buildingPart)
                {
                    this.cleanupEmptyCells(mapInfo);
                }

            }
        }
    }
    
    //首先判断docMap是否存在option可选控制属性定义，
    private boolean shouldRemoveSection(IMapInfo mapInfo, DocumentMapping docMap,
                                        SdContentControl uiControl)
    {
        // Any missing input, a non-section, or a section without an option target concept keeps
        // the section.
        if (mapInfo == null || mapInfo.getMapType() != MapType.Section || uiControl == null || docMap == null)
        {
            return false;
        }

        MapSection section = (mapInfo instanceof MapSection) ? (MapSection)mapInfo : null;
        if (section == null)
        {
            return false;
        }

        //是否定义了OptionTargetConcept，没定义表示不是可选的
        if (StringUtils.isEmpty(section.getOptionTargetConcept()))
        {
            return false;
        }

        // Only the result of resolving the option value matters here. If it cannot be resolved,
        // the section is removed.
        MutableString optionValue = new MutableString();
        //CC没有值，则判断不满足
        if (!resolveOptionValue(docMap, section, optionValue))
        {
            return true;
        }
        else
        {
            return false;//满足，不删除
        }

    }

}
