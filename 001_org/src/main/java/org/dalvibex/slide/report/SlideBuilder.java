/*
 * Fills the content controls of a slide document with fact values from an XBRL instance, following
 * a document mapping whose items, sections, regions and tuples name the controls. A build runs
 * buildDocument, which sets up contexts and units and then, slide by slide, fills multiples and
 * parameters before walking the top-level mapping through bindFact, processSection, processRegion
 * and buildTuple, all ending in fillContentControl. Afterwards controls failing their
 * applicability test are dropped, and the package is stripped of controls and saved. The fields
 * slide, mapping, currentFile and the context builder are shared state set per file and per slide,
 * so calls must follow that order.
 */
package org.dalvibex.slide.report;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import net.gbicc.xbrl.core.ContextElementType;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.Slide;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.report.ContextBuilder;
import org.dalvibex.word.report.ExtendBuilder;
import org.dalvibex.word.report.GbiccStringUtils;
import org.dalvibex.word.report.HtmlToWordConvertor;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.UnitBuilder;
import org.dalvibex.word.report.XbrlBuildListener;
import org.dalvibex.word.report.XbrlStorage;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ItemCellType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.qizx.api.QName;
import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.NameTable;
import java.util.Arrays;
import java.util.Iterator;
import net.gbicc.xbrl.core.Unit;
import org.dalvibex.slide.tagging.SdCell;
import org.dalvibex.slide.tagging.SdRow;
import org.dalvibex.slide.tagging.SdTable;
import org.dalvibex.word.tagging.WdPlaceholderText;
import org.dalvibex.word.template.XmtPlaceholder;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.utils.Decimal;
import system.lang.BigDecimalConstants;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmDocument;
import net.gbicc.xbrl.core.Context;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.template.mapping.ConvertType;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.MapMeasure;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import java.sql.SQLException;
import org.dalvibex.slide.tagging.SlideStylesDocument;
import org.dalvibex.word.template.DocType;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.UsageType;
import system.lang.MutableString;
import system.qizx.api.Node;
import org.dalvibex.slide.tagging.SdLogicCell;
import org.dalvibex.slide.tagging.SdLogicRow;
import org.dalvibex.word.template.mapping.CellConvertType;
import org.dalvibex.slide.tagging.SdContentControlType;
import org.dalvibex.word.template.mapping.IControlRegion;
import org.dalvibex.word.template.mapping.MapParameter;
import system.qizx.api.XdmNodeType;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.RowModel;
import net.gbicc.xbrl.core.Label;
import org.dalvibex.word.tagging.IWordDocument;
import org.dalvibex.word.template.mapping.MapConcept;

/**
 * Implements IBuilder, so the shared context and unit builders can query periods, identifiers,
 * facts, mapping and templates through the getters of this class.
 */
@SuppressWarnings("all")
public class SlideBuilder implements IBuilder {

	private static final Logger logger = LoggerFactory.getLogger(SlideBuilder.class);

	private XbrlInstance instance;
	/**
	 * After setXbrlInstance both fields refer to the same instance; secondaryInstance is what
	 * getExistingFacts compares a fact's parent against to tell top-level facts from tuple
	 * members, and what the unit builder is created with.
	 */
	private XbrlInstance secondaryInstance;

	private ContextBuilder contextBuilder;
	private UnitBuilder unitBuilder;
	private ReportSetting reportSetting;
	private String currReportFullFileName;
	private String instanceFullFileName;
	private XbrlUrlResolver urlResolver;

	private SlideDocument partDocument;
	private DocumentMapping documentMapping;
	/**
	 * Element paths for XdmHelper.Element, each entry naming one child to step into from the
	 * starting element.
	 */
	private static final String[] datePickerFormatPath = { "sdtPr", "date", "dateFormat" };
	private static final String[] placeholderPath = { "sdtPr", "placeholder" };
	private static final String[] runPropertiesPath = { "sdtPr", "rPr" };
	private XmtTemplate activeTemplate;
	private static final String[] documentBodyPath = { "document", "body" };
	private boolean prepared;
	private boolean validated;
	private boolean finished;
	private boolean debugMode = false;
	private boolean skipEmptyItems = false;
	private HtmlToWordConvertor htmlConvertor;
	/**
	 * Slide currently being filled; control lookups in bindFact, processSection, processRegion,
	 * buildTuple and resolveScale go through it, so it must be set for each slide before those
	 * run.
	 */
	private Slide slide;
	private SlideDocument slideDocument;
	/**
	 * File being built; its template supplies the select lists and placeholders used by
	 * fillContentControl, and its document the control lookups used by the cleanup helpers.
	 */
	private SlideDocumentFile currentFile;
	/**
	 * Mapping of the file being built; set by buildDocument, buildSection and fillTuples and read
	 * by getExistingFacts, ApplyTo, removeEmptyColumns and the emptiness checks.
	 */
	private DocumentMapping mapping;
	private OutputStream outputStream;
	private boolean closeOutput = true;
	private XbrlBuildListener buildListener;
	private DocumentMapping targetMapping;
	private String targetName;
	private static final String[] showingPlaceholderPath = { "sdtPr", "showingPlcHdr" };
	private static final String[] contentParagraphPath = { "sdtContent", "p" };
	private static final String[] paragraphStylePath = { "pPr", "pStyle" };
	private static final String[] numberingPath = { "pPr", "numPr" };
	private static final String[] tableStylePath = { "tblPr", "tblStyle" };
	private HashMap<IMapInfo, ContentControlBag> controlBags = new HashMap<>();
	private List<ContentControlBag> controlBagList = new ArrayList<>();
	private HashMap<MapItemType, BigDecimal> itemValues = new HashMap<>();
	private List<Fact> createdFacts = new ArrayList<>();
	private static final String[] gridSpanPath = { "sdtContent", "tc", "tcPr", "gridSpan" };
	private DocumentMapping sourceMapping;
	private XbrlStorage xbrlStorage;
	private Set<Fact> usedFacts = new HashSet<>();
	/**
	 * Optional; when set, buildDocument lets it replace attachments on each slide before any
	 * mapping values are filled.
	 */
	private AttachedFileList attachedFiles;

	public Map<String, ConfigConnection> getConfigInfo() {
		return configInfo;
	}

	public void setConfigInfo(Map<String, ConfigConnection> configInfo) {
		this.configInfo = configInfo;
	}

	public void setXmlUrlResolver(XbrlUrlResolver res) {
		urlResolver = res;
	}

	public XbrlUrlResolver getXmlUrlResolver() {
		return urlResolver;
	}

	public final String getInstanceFullFileName() {
		return instanceFullFileName;
	}

	public final void setInstanceFullFileName(String value) {
		instanceFullFileName = value;
	}

	/**
	 * Parent directory of the instance file, or "" when no file name is set; File.getParent still
	 * returns null for a bare name with no directory part.
	 */
	public final String getInstanceDirName() {
		if (!StringUtils.isEmpty(getInstanceFullFileName())) {
			File f = new File(getInstanceFullFileName());
			return f.getParent();
		}
		return "";
	}

	public final String getCurrReportDirName() {
		if (StringUtils.isEmpty(getCurrReportFullFileName()))
			return "";
		return new File(getCurrReportFullFileName()).getParent();
	}

	public final String getCurrReportFileName() {
		if (StringUtils.isEmpty(getCurrReportFullFileName()))
			return "";
		return new File(getCurrReportFullFileName()).getName();
	}

	public final String getCurrReportFullFileName() {
		return currReportFullFileName;
	}

	public final void setCurrReportFullFileName(String value) {
		currReportFullFileName = value;
	}

	private boolean trackTargetFacts;

	private SlideReportBuilder reportBuilder;

	/**
	 * Set only by initReportBuilder once a SlideReportBuilder has initialized; it gates every
	 * report fallback in processSlideControls that runs when no fact is bound.
	 */
	private boolean reportEnabled;

	private Map<String, ConfigConnection> configInfo;

	private ExtendBuilder xbrlExtendBuilder;

	public final ExtendBuilder getXbrlExtendBuilder() {
		return xbrlExtendBuilder;
	}

	public final void setXbrlExtendBuilder(ExtendBuilder value) {
		xbrlExtendBuilder = value;
	}

	private TaxonomySet taxonomySet;

	/**
	 * Facts of the instance grouped by concept QName, built once in setXbrlInstance; fact lookups
	 * in this class read this map rather than querying the instance again.
	 */
	private Map<QName, List<Fact>> factsByName;
	private Collection<String> excludedNames;

	/**
	 * When true, the default, controls are refilled even when they already hold text;
	 * setReportSetting copies the value from the report setting.
	 */
	private boolean overrideWordValue = true;


	protected Map<String, Object> supportInfo = new HashMap<>();

	private ProcessContext processContext;

	/**
	 * Created lazily over the taxonomy set captured in the constructor, so it reflects whichever
	 * DTS the instance had then.
	 */
	@Override
	public final ProcessContext getProcessContext() {
		if (processContext == null)
			processContext = new ProcessContext(taxonomySet);
		return processContext;
	}

	/**
	 * A non-null setting supplies overrideWordValue; a null setting only clears excludedNames and
	 * keeps the current override flag.
	 */
	public final void setReportSetting(ReportSetting value) {
		reportSetting = value;
		if (reportSetting != null) {
			overrideWordValue = reportSetting.isOverrideWordValue();
		} else {
			excludedNames = null;
		}
	}

	@Override
	public final ContextElementType getDefaultContextElement() {
		return reportSetting == null ? ContextElementType.None : reportSetting.getDefaultContextElement();
	}

	/**
	 * Built on first use with secondaryInstance and the report, so the instance must already be
	 * set, which both constructors do first.
	 */
	private UnitBuilder getUnitBuilder() {
		if (unitBuilder == null)
			unitBuilder = new UnitBuilder(this, secondaryInstance, report);
		return unitBuilder;
	}

	@Override
	public final XbrlInstance getXbrlInstance() {
		return instance;
	}

	/**
	 * Precomputes the fact map from the instance, or an empty map for null, so every later lookup
	 * can read factsByName without a null check.
	 */
	private void setXbrlInstance(XbrlInstance value) {
		instance = value;
		secondaryInstance = (instance == null ? null : value);
		if (value == null)
			this.factsByName = new HashMap<>();
		else
			this.factsByName = secondaryInstance.getAllFacts(true);
	}


	private SlideReport report;

	public SlideReport getSlideReport() {
		return report;
	}

	private Map<String, Object> dbQueryParams;

	public Map<String, Object> getDbQueryParams() {
		return dbQueryParams;
	}

	public void setDbQueryParams(Map<String, Object> dbQueryParams) {
		this.dbQueryParams = dbQueryParams;
	}


	/**
	 * A null instance is replaced by an empty one bound to the XBRL core taxonomy. The taxonomy
	 * set comes from the instance, or from the report when there is no instance. The company,
	 * scheme and period of the template's contexts become the defaults; setPeriodStartDate runs
	 * before setPeriodEndDate so that an empty start date can still be derived from the end date.
	 */
	public SlideBuilder(SlideReport report, XbrlInstance instance) {
		instance = instance == null ? createEmptyInstance() : instance;

		this.report = report;
		setXbrlInstance(instance);
		this.taxonomySet = instance != null ? instance.getOwnerDTS()
				: (report != null ? report.getTaxonomySet() : null);
		XmtTemplate tmp = this.report != null ? this.report.getTemplate() : null;
		if (tmp != null && tmp.getInstance() != null) {
			XmtContexts context = tmp.getInstance().getContexts();
			if (context != null) {
				this.setDefaultIdentifier(context.company);
				this.setDefaultScheme(context.scheme);
				this.setPeriodStartDate(context.reportStartDate);
				this.setPeriodEndDate(context.reportEndDate);
			}
		}
	}

	/**
	 * Builds an instance in a fresh document that only references the core taxonomy's entry
	 * schema, giving a build without data an instance and DTS to create contexts and units in.
	 */
	private XbrlInstance createEmptyInstance() {
		XbrlDocument doc = new XbrlDocument("http://www.empty.com/dummy.xml", new NameTable());
		XbrlInstance inst = doc.createXbrlInstance();
		if (inst == null)
			return null;
		doc.appendChild(inst);
		TaxonomySet core = XbrlLoader.getXbrlCore();
		inst.setOwnerDTS(core);
		inst.appendChild(inst.createSchemaRef(core.getEntryFile()));
		return inst;
	}

	/**
	 * Requires a non-null template whose instance contexts exist; calculateDates runs before the
	 * contexts are read, so the company, scheme and dates taken below are the calculated ones.
	 */
	public SlideBuilder(XmtTemplate template, XbrlInstance instance) {
		instance = instance == null ? createEmptyInstance() : instance;

		setXbrlInstance(instance);
		this.taxonomySet = instance != null ? instance.getOwnerDTS() : null;
		this.template = template;
		this.template.calculateDates();
		XmtContexts context = template.getInstance().getContexts();
		this.setDefaultIdentifier(context.company);
		this.setDefaultScheme(context.scheme);
		this.setPeriodStartDate(context.reportStartDate);
		this.setPeriodEndDate(context.reportEndDate);

	}

	private String defaultIdentifier;

	public final String get_DefaultIdentifier() {
		return defaultIdentifier;
	}

	public final void set_DefaultIdentifier(String value) {
		defaultIdentifier = value;
	}

	private String defaultScheme;

	public final String get_DefaultScheme() {
		return defaultScheme;
	}

	private String periodEndDate;
	private String periodStartDate;

	private XmtTemplate template;

	@Override
	public final String getPeriodEndDate() {
		return periodEndDate;
	}

	public void setPeriodStartDate(String value) {
		periodStartDate = value;
	}

	public final void set_DefaultScheme(String value) {
		defaultScheme = value;
	}

	/**
	 * With no start date but an end date, derives the first day of the end date's year: the first
	 * four characters of the end date followed by -01-01. The derived value is stored, so later
	 * reads return it unchanged.
	 */
	@Override
	public final String getPeriodStartDate() {
		if (StringUtils.isEmpty(periodStartDate) && !StringUtils.isEmpty(periodEndDate)) {
			periodStartDate = periodEndDate.substring(0, 4) + "-01-01";
		}
		return periodStartDate;
	}

	/**
	 * Derives the start date the same way, but only while the start date is still empty, so a
	 * start date set earlier survives; an end date shorter than four characters makes substring
	 * throw.
	 */
	public final void setPeriodEndDate(String value) {
		periodEndDate = value;
		if (StringUtils.isEmpty(periodStartDate) && !StringUtils.isEmpty(periodEndDate)) {
			periodStartDate = periodEndDate.substring(0, 4) + "-01-01";
		}

	}

	@Override
	public final String getDefaultIdentifier() {
		return defaultIdentifier;
	}


	public final void setDefaultIdentifier(String value) {
		defaultIdentifier = value;
	}

	@Override
	public final String getDefaultScheme() {
		return defaultScheme;
	}

	public final void setDefaultScheme(String value) {
		defaultScheme = value;
	}

	/**
	 * Default currency that createStdUnits turns into an iso4217 unit; setDefaultCurrencyCode must
	 * be called before a build to take effect.
	 */
	private String currencyCode = "CNY";

	public final void setDefaultCurrencyCode(String value) {
		currencyCode = value;
	}

	private String sharesUnit;
	private String pureUnit;
	private String currencyUnit;
	private String durationContextId;
	private String instantContextId;

	/**
	 * Creates the shares, pure and currency units in the instance; buildDocument, buildSection and
	 * fillTuples call it right after buildContexts.
	 */
	private void createStdUnits() {
		sharesUnit = getUnitBuilder().createStdUnit("shares");
		pureUnit = getUnitBuilder().createStdUnit("pure");
		currencyUnit = getUnitBuilder().createStdUnit("iso4217:" + currencyCode);
	}

	/**
	 * Stores the ids of a duration context from start to end date and an instant context at the
	 * end date, which the getCurrentPeriod getters expose; the builder used is the one tied to
	 * this mapping.
	 */
	private void buildContexts(DocumentMapping mapping) {
		ContextBuilder contextBuilder = getContextBuilder(mapping);
		durationContextId = contextBuilder.build(getPeriodStartDate(), getPeriodEndDate());
		this.instantContextId = contextBuilder.build(null, getPeriodEndDate());
	}

	/**
	 * Any runtime failure while reading the control becomes an empty string after logging, so
	 * callers can safely trim the result.
	 */
	private String getControlText(SdContentControl c, XbrlConcept concept) {
		String value;
		try {
			if (concept == null) {
				value = c.text();
			} else if (concept.isNumeric()) {
				value = c.text();
			} else {
				value = c.text();
			}
		} catch (RuntimeException e) {
			LogWatch.error(e.getMessage());
			value = "";
		}
		return value;
	}

	/**
	 * Both paths are made canonical, which removes . and .. steps, then compared by whole path
	 * components: base /a/b contains /a/b/c.png but not /a/bc/x.png, although the text /a/bc
	 * starts with /a/b.
	 */
	private static boolean isInsideFolder(String baseDir, String path) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}

	/**
	 * Maps the extension to a MIME type: photo.PNG gives image/png, chart.bmp gives image/bmp, and
	 * a name without a dot, with a leading dot only, or ending in a dot gives image/jpeg.
	 */
	private String getImageMimeType(String fileName) {
		String fmt = "image/jpeg";
		int p = fileName.lastIndexOf(".");
		if (p <= 0 || p == (fileName.length() - 1))
			return fmt;
		// intern makes the == comparisons below match the string literals, which are interned.
		fileName = fileName.substring(p + 1).toLowerCase().intern();
		if (fileName == "png")
			fmt = "image/png";
		else if (fileName == "gif")
			fmt = "image/gif";
		else if (fileName == "pict")
			fmt = "image/pict";
		else if (fileName == "tiff")
			fmt = "image/tiff";
		else
			fmt = "image/" + fileName;
		return fmt;
	}

	/**
	 * Writes value into control according to the item's control type. Pictures are loaded into a
	 * package part and the frame resized; select lists translate the value first; checkboxes and
	 * date pickers have their own writers; everything else is formatted by concept kind, with
	 * monetary items able to list values for several units. The control's data binding is dropped
	 * and placeholder settings applied afterwards. Failures are logged and swallowed, so one bad
	 * control never stops the build.
	 */
	private void fillContentControl(SdContentControl control, XbrlConcept concept, String value, MapItemType item,
			List<Fact> facts) {

		if (ControlType.Picture.equals(item.getControlType())) {

			try {
				// The instance URI and the value are both URL-decoded, so escapes such as %20 turn
				// into the file-system characters used when building the path.
				String docUri = URLDecoder.decode(instance.getDocumentURI(), "UTF-8");
				String UnurlValue = URLDecoder.decode(value, "UTF-8");


				// The base directory is the instance URI up to its last slash, with file:/
				// removed; the picture path is resolved against it and must stay inside it, or the
				// IOException below ends the picture handling.
				String baseDir = docUri.substring(0, docUri.lastIndexOf("/")).replace("file:/", "");
				String fileName = PathUtil.makePath(baseDir, UnurlValue);
				if (!isInsideFolder(baseDir, fileName)) {
					throw new IOException("Picture file is outside the instance folder: " + UnurlValue);
				}


				// The relationship id is rID plus the decoded value with every dot removed, for
				// example pic.png gives rIDpicpng; the decoded value also names the media part
				// created below.
				String rid = "rID" + UnurlValue.replace(".", "");

				// The first blip is pointed at that id and the placeholder marker removed before
				// the image is read, so when reading fails later the control still carries the new
				// reference.
				List temp = XdmHelper.GetTypedChildren(control, "blip");
				if (temp != null && temp.size() > 0) {
					((XdmElement) temp.get(0)).setAttribute("r:embed", rid);

					List temp2 = XdmHelper.GetTypedChildren(control, "showingPlcHdr");
					if (temp2 != null && temp2.size() > 0) {
						((XdmElement) temp2.get(0)).getParent().removeChild((XdmNode) temp2.get(0));
					}
				}

				InputStream is = null;

				// With a resolver the bytes come from the resolved entity's byte stream, otherwise
				// from the file itself.
				if (this.urlResolver != null) {
					InputSource k = this.urlResolver.resolveEntity(null, null, fileName);
					is = k.getByteStream();
				} else {
					File imagefile = new File(fileName);
					is = new FileInputStream(imagefile);
				}

				// The bytes are buffered in full because they are used twice, as the package part
				// and as input to ImageIO for the size calculation; a copy failure is printed and
				// the partial buffer still used.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {

					IOUtils.copy(is, bos);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					is.close();
				}

				// A part is created only when none exists under that name, so several controls
				// showing the same file share one part.
				PackagePartName partName = PackagingURIHelper
						.createPartName(new URI("/word/media/" + UnurlValue));

				if (slide.getPackage().getPart(partName) == null) {
					String contentType = getImageMimeType(UnurlValue);
					slide.getPackage().createPart(partName, contentType, bos);
				}

				XdmElement xfrm = XdmHelper.descendantAny(control, SlideDocument.xfrm);

				if (xfrm != null) {

					XdmElement ext = XdmHelper.childrenAny(xfrm, SlideDocument.ext);

					if (ext != null)
						try {
							// With frame cx 3100 and a 400 by 300 image, j = round(3100 / 620 *
							// 400) = 2000 and k = round(0.75 * 2000) = 1500; as 0 < 2000 < 3100
							// the frame becomes 2000 by 1500. When j is not below cx, only cy
							// changes, to cx times height over width.
							long cx = Integer.parseInt(ext.getAttributeValue("cx"));

							BufferedImage src = ImageIO.read(new ByteArrayInputStream(bos.toByteArray()));

							// fit the picture to the frame width, keeping its aspect ratio
							long j = Math.round((cx / 620f) * src.getWidth());
							long k = Math.round(((float) src.getHeight() / src.getWidth()) * j);
							long iz = Math.round(((float) src.getHeight() / src.getWidth()) * cx);

							if (j < cx && j > 0) {
								ext.setAttribute("cx", String.valueOf(j));
								ext.setAttribute("cy", String.valueOf(k));
							} else if (iz > 0)
								ext.setAttribute("cy", String.valueOf(iz));

							// The extent element gets the same calculation from its own cx; any
							// parse or image-read failure in this block is swallowed and the sizes
							// stay as they were.
							XdmElement extent = XdmHelper.descendantAny(control, SlideDocument.extent);
							if (extent != null) {
								long jx = Integer.parseInt(extent.getAttributeValue("cx"));
								long j2 = Math.round((jx / 620f) * src.getWidth());
								long k2 = Math.round(((float) src.getHeight() / src.getWidth()) * j2);
								long iz2 = Math.round(((float) src.getHeight() / src.getWidth()) * jx);

								if (j2 < jx && j2 > 0) {
									extent.setAttribute("cx", String.valueOf(j2));
									extent.setAttribute("cy", String.valueOf(k2));
								} else if (iz2 > 0)
									extent.setAttribute("cy", String.valueOf(iz2));

							}

						} catch (Exception e) {
						}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {

			try {

				// When the item names a select list, the value is replaced by the list's display
				// text; only when that text equals the value and the cell is a Measure does
				// resolveValue get a turn.
				if (!StringUtils.isEmpty(item.getSelectOptions())) {
					XmtSelect select = currentFile.getTemplate().getOptions().getSelectById(item.getSelectOptions());
					if (select != null) {
						String text = select.getText(value);
						if (value.equals(text) && item.getCellType().equals(ItemCellType.Measure)) {
							text = resolveValue(value, control);
						}
						value = text;
					}
				}

				// Both checkbox kinds are written by markCheckboxes, which ticks or clears the
				// markers in field instructions rather than setting text.
				if (item.getControlType().equals(ControlType.CustomCheckbox)
						|| item.getControlType().equals(ControlType.ConfirmCheckbox)) {
					markCheckboxes(control, item, value);
				} else if (item.getControlType().equals(ControlType.DatePicker)) {
					// The value must have the shape yyyy-MM-dd HH:mm:ss to parse; a date without a
					// time fails and is written as text.
					Date Date = new Date(0);
					boolean parsed = false;
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						Date = fmt.parse(value);
						parsed = true;
					} catch (ParseException e) {
					}

					// Values starting with 9999 get a fixed label; it appears only when no date
					// format is applied, because the formatted path writes the parsed date, not
					// this text.
					if (StringUtils.startsWith(value, "9999")) {
						value = "永续";
					}

					boolean formatted = false;

					// When parsing worked and sdtPr/date/dateFormat names a pattern, that pattern
					// formats the date; a pattern with / and no - has any - in the output turned
					// into /. A failing pattern is logged and the plain value written instead.
					if (parsed) {
						XdmElement temp = XdmHelper.Element(control, datePickerFormatPath);
						if (temp != null) {
							String dateFormat = temp.getAttributeValue(SlideDocument.val);
							if (!StringUtils.isEmpty(dateFormat)) {
								try {
									String dateValue = new SimpleDateFormat(dateFormat).format(Date);
									if (dateFormat.contains("/") && !dateFormat.contains("-")) {
										dateValue = dateValue.replace('-', '/');
									}
									control.setText(dateValue);


									formatted = true;
								} catch (RuntimeException e) {
									LoggingService.Error(e);
								}
							}

						}

					}

					if (!formatted) {
						control.setText(value);
					}
				} else {

					// For monetary items whose unitRef names a select-mapped unit item, the unit
					// key is read from that unit control. Each fact whose unit id and first
					// numerator measure both differ from the key is listed as "<unit text> <scaled
					// value>;" and the final ; dropped, so two such facts give "A 1.5;B 2". Facts
					// whose unit has no numerator measure are never listed. concept must be
					// non-null on this path.
					boolean multiUnit = false;
					if (concept.isMonetaryItem()) {

						StringBuilder sb = new StringBuilder();
						String ref = item.getUnitRef();
						String keyValue = "";

						MapItemType unitItem = null;
						IMapInfo iinfo = mapping.tryGetMapping(ref);
						if (iinfo != null) {
							unitItem = (MapItemType) ((iinfo instanceof MapItemType) ? iinfo : null);

							if (unitItem != null) {
								XmtSelect select = currentFile.getTemplate().getOptions().getSelectById(unitItem.getSelectOptions());
								if (select != null) {

									if (!StringUtils.isEmpty(unitItem.getConcept())) {
										XbrlConcept aconcept = findConcept(mapping, unitItem.getConcept());
										IContentControl content = slide.getContentControl(unitItem.getName(), "");
										SdContentControl cc = (SdContentControl) ((content instanceof SdContentControl) ? content : null);
										keyValue = select.getValue(getControlText(cc, aconcept));

									}

									for (Fact fact : facts) {
										String factUnitRef = fact.getUnitRef();

										QName numerator = getNumeratorMeasure(factUnitRef);

										if (!keyValue.equals(factUnitRef)
												&& (numerator != null && !numerator.getLocalPart().equals(keyValue))) {
											multiUnit = true;
											String valueK = scaleValue(item, mapping, fact.getInnerText());
											String seltext = select.getText(fact.getUnitRef());
											sb.append(String.format("%1$s %2$s;", seltext, valueK));

										}
									}
									if (multiUnit) {
										value = sb.deleteCharAt(sb.length() - 1).toString();
									}
								}
							}

						}
					}

					// A single-unit value goes through MapItemFormat for simple numerics and the
					// resolver-aware setText for non-numerics. A unit list or a null value is
					// written as is, and when the control had paragraphs the growth in paragraph
					// length is handed to delSpace.
					if (!multiUnit && value != null) {
						if (concept.isSimpleNumeric()) {
							control.setText(GbiccStringUtils.MapItemFormat(value, item));
						} else if (concept.isNonNumeric()) {
							control.setText(value, this.urlResolver);
						} else
							control.setText(value);
					} else {
						int i = control.getParaLength();
						control.setText(value);
						if (i != 0) {
							int p = control.getParaLength();
							control.delSpace(p - i);
						}
					}

					// The control is marked blank exactly when the written value is null or empty.
					control.setBlank(StringUtils.isEmpty(value));
				}


				if (!StringUtils.isEmpty(getCurrReportFullFileName())) {
					if (documentMapping != null) {

						List listsb = XdmHelper.GetTypedChildren(control, "tbl");
						if (listsb.size() > 0) {
							if (partDocument == null) {
								partDocument = new SlideDocument();
								String docPath = getCurrReportFullFileName();
								String gfPath = docPath + ".tmp.docx";
								File gfFile = new File(gfPath);
								try {
									FileUtils.copyFile(new File(docPath), gfFile);
								} catch (IOException e) {
									e.printStackTrace();
								}
								try {
									InputSource source = new InputSource();
									source.setSystemId(gfPath);
									source.setByteStream(IOHelper.toInputStream(gfFile));
									partDocument.open(source, WdOpenOption.Default);

								} catch (Exception e) {
									if (partDocument != null) {
										partDocument.close();
										partDocument = null;
									}
									LoggingService.Error(e);
								}
							}

							if (partDocument != null) {


								Collection list = documentMapping.getAllMapping().values();

								List<MapItemType> validList = new ArrayList<>();

								for (IMapInfo imap : (Collection<IMapInfo>) list) {

									MapItemType mapItem = (MapItemType) ((imap instanceof MapItemType) ? imap : null);

									if (mapItem != null) {
										if (mapItem.equals(item)) {

											validList.add(mapItem);

										}
									}
								}

								if (validList.size() != 1) {
									LoggingService.warn(
											String.format("表格恢复样式：Item：%1$s, Count:%2$s", item.getName(), validList.size()));
								} else {
									String mapName = validList.get(0).getName();

									List listSrc = XdmHelper.GetTypedChildren(partDocument.getContentControlFromName(mapName), "tbl");
									syncTables(listSrc, listsb);

								}

							}
						}
					}
				}

				// Removing the dataBinding element detaches the control from bound data, so the
				// text written here is what the control keeps.
				if (item.isBinding()) {
					XdmElement dataBinding = XdmHelper.descendantAny(control, SlideDocument.dataBinding);
					if (dataBinding != null)
						dataBinding.getParent().removeChild(dataBinding);
				}

				// Placeholder settings come last, so a control left empty by the steps above still
				// shows the template's placeholder text.
				applyPlaceholder(control, currentFile.getTemplate());

			} catch (RuntimeException e) {
				e.printStackTrace();
				LoggingService.Error(e.getMessage());
			}

		}

	}


	/**
	 * True only while BuildPart or BuildTuples runs. It keeps empty sections, regions, items and
	 * cells in place, skips option-section swapping, summary mapping and cleanup, and makes
	 * getContextBuilder use this.template and ask for new contexts.
	 */
	private boolean buildingPart = false;

	// 选择项类内容控件按映射保存
	// Word里的选择项SdCheckbox也在这个集合里
	private HashMap<IMapInfo, ContentControlBag> bagsByMapping = new HashMap<IMapInfo, ContentControlBag>();
	/**
	 * Controls whose mapping carries an applicability condition, gathered by bindFact,
	 * processSection and processRegion and judged by removeHiddenControls after every slide has
	 * been filled.
	 */
	private List<ContentControlBag> applicableBags = new ArrayList<ContentControlBag>();

	/**
	 * First numerator measure of the unit with this id, or null when the instance has no such unit
	 * or the unit has no numerator measures.
	 */
	private QName getNumeratorMeasure(String unitRef) {
		Unit item = this.instance.getUnit(unitRef);
		if (item != null) {
			QName[] mearues = item.getNumeratorMeasures();
			if (mearues != null && mearues.length > 0) return mearues[0];
		}
		return null;
	}

	/**
	 * Drains the iterator into a new list; a null iterator gives null, which syncTables treats as
	 * nothing to copy.
	 */
	private List toList(Iterator iterator) {
		if (iterator != null) {
			List list = new ArrayList();
			while (iterator.hasNext()) {
				list.add(iterator.next());
			}
			return list;
		} else {
			return null;
		}
	}

	/**
	 * 用docx的表格属性覆盖xsl的表格属性
	 * 
	 * @param docTables
	 * @param xslTables
	 */
	private void syncTables(Iterable<SdTable> docTables, Iterable<SdTable> xslTables) {
		// Tables, rows and cells are paired by position and properties flow from the first list
		// into the second. A missing table ends the whole copy, a missing row ends that table and
		// a missing cell ends that row, so surplus elements on either side are left alone.
		List docList = toList(docTables.iterator());
		if (docList == null) return;

		List xslList = toList(xslTables.iterator());
		if (xslList == null) return;

		for (int t = 0; t < docList.size(); t++) {
			// 表格
			SdTable docTable = (SdTable) docList.get(t);
			SdTable xslTable = null;
			if (xslList.size() > t) {
				xslTable = (SdTable) xslList.get(t);
			}
			if (xslTable == null) return;
			copyProperties(docTable, xslTable, "tblPr");

			for (int r = 0; r < docTable.getRows().size(); r++) {
				// 行
				SdRow docTableRow = docTable.getRows().get(r);
				SdRow xslTableRow = null;

				if (xslTable.getRows().size() > r) {
					xslTableRow = xslTable.getRows().get(r);
				}

				if (xslTableRow == null) break;

				copyProperties(docTableRow, xslTableRow, "trPr");

				for (int c = 0; c < docTableRow.getCells().size(); c++) {
					// 单元格
					SdCell docTableCell = docTableRow.getCells().get(c);
					SdCell xslTableCell = null;

					if (xslTableRow.getCells().size() > c) {
						xslTableCell = xslTableRow.getCells().get(c);
					}

					if (xslTableCell == null) break;

					copyProperties(docTableCell, xslTableCell, "tcPr");
				}
			}
		}
	}

	/**
	 * Makes the named property child of xslx a copy of the one in wordx. When wordx lacks it, it
	 * is removed from xslx; otherwise it is created as xslx's first element if missing, emptied
	 * and refilled with deep copies of the source's child elements. A child that fails to import
	 * is logged and skipped.
	 */
	private void copyProperties(XdmElement wordx, XdmElement xslx, String eleName) {
		XdmElement wordElement = XdmHelper.element(wordx, eleName);
		XdmElement xslElement = XdmHelper.element(xslx, eleName);
		if (wordElement == null) {
			if (xslElement != null) {
				xslx.removeChild(xslElement);
			}
			return;
		}
		XdmDocument doc = xslx.getOwnerDocument();
		if (xslElement == null) {
			xslElement = new SdContentControl("w", eleName, "http://schemas.openxmlformats.org/presentationml/2006/main",
					doc);
			XdmElement firstElement = XdmHelper.firstElement(xslx);
			if (firstElement == null) {
				xslx.appendChild(xslElement);
			} else {
				xslx.insertBefore(xslElement, firstElement);
			}
		}
		XdmElement[] children = wordElement.elements();
		xslElement.removeAll();
		for (XdmElement child : children) {
			try {
				xslElement.appendChild(doc.importNode(child, true));
			} catch (DataModelException ex) {
				LoggingService.Error(ex.getMessage());
			}
		}
	}

	private void markCheckboxes(SdContentControl cc, MapItemType mapItem, String value) {
		if ((cc == null) || (mapItem == null)) return;
		List instrs = XdmHelper.descendants(cc, SlideDocument.instrText);
		if ((instrs == null) || (instrs.size() <= 0)) return;
		for (int i = 0; i < instrs.size(); i++) {
			XdmElement ins = (XdmElement) instrs.get(i);
			String text = ins.getInnerText();
			int pos = text.indexOf("\u221a");
			if (pos == -1) {
				pos = text.indexOf("\u25a1");
			}
			if (pos != -1) {
				StringBuilder sb = new StringBuilder(text);
				for (int j = i + 1; j < instrs.size(); j++) {
					XdmElement nextIns = (XdmElement) instrs.get(j);
					if (nextIns != null) {
						String nextText = nextIns.getInnerText().trim();
						int ticket = nextText.indexOf("M");

						if (ticket != -1) {
							sb.append(nextText.substring(0, ticket).trim());
							break;
						} else {
							nextIns.setInnerText("");
							sb.append(nextText);
						}
					}
				}

				String temp = sb.toString();
				String answer = temp.substring(pos + 1).trim();

				sb = new StringBuilder(temp);
				sb.setCharAt(pos, StringUtils.isEmpty(value) ? '\u25a1'
						: (value.equals(answer) ? '\u221a' : '\u25a1'));
				ins.setInnerText(sb.toString());

			}
		}
	}

	/**
	 * Removes the control's text style unless the item's top section is the document mapping
	 * itself; fillItem calls it on tuple members after filling.
	 */
	private void clearTextStyle(SdContentControl cc, MapItemType mapItem) {
		if ((cc == null) || (mapItem == null)) return;
		if (mapItem.getTopSection() instanceof DocumentMapping) {

		} else {
			cc.removeTextStyle(cc);
		}
	}

	private String resolveValue(String val, SdContentControl cc) {
		if (this.currentFile != null && this.currentFile.getTemplate() != null) {
			if (cc != null) {

			}
		}
		return val;
	}

	/**
	 * Acts only on sdt elements, and only when the template defines a placeholder; the first one
	 * is used, and its style name is reset to a fixed value on every call. Its placeholder name is
	 * written into sdtPr/placeholder/docPart, creating those elements as needed. A missing
	 * sdtContent is created with one run holding the placeholder text, and a control whose value
	 * is empty gets that text written in.
	 */
	private void applyPlaceholder(SdContentControl cc, XmtTemplate theTemplate) {
		if (cc == null || cc.getNodeNature() == 1 || !("sdt".equals(cc.getLocalName())))
			return;
		if (theTemplate == null) return;
		List list = theTemplate.getAppInfo().getPlaceholders().getPlaceholders();
		XmtPlaceholder ph = null;
		if ((list != null) && (list.size() > 0)) {
			ph = (XmtPlaceholder) list.get(0);
		}
		if (ph == null) return;

		ph.setStyleName("默认样式");
		String styleName = ph.getPlaceholderName();
		if (StringUtils.isEmpty(styleName)) return;
		XdmElement sdtPr = XdmHelper.element(cc, "sdtPr");
		if (sdtPr == null) return;
		XdmElement placeholderElement = XdmHelper.Element(cc, placeholderPath);
		if (placeholderElement == null) {
			XdmElement ph2Ele = createElement("placeholder",
					cc.getOwnerDocument());
			XdmElement docPart = createElement("docPart",
					cc.getOwnerDocument());
			docPart.setAttribute(SlideDocument.val, styleName);
			ph2Ele.appendChild(docPart);
			sdtPr.appendChild(ph2Ele);
		} else {
			XdmElement docPart = XdmHelper.element(placeholderElement, "docPart");
			if (docPart == null) {
				docPart = createElement("docPart",
						cc.getOwnerDocument());
				docPart.setAttribute(SlideDocument.val, styleName);
				placeholderElement.appendChild(docPart);
			} else {
				docPart.setAttribute(SlideDocument.val, styleName);
			}
		}
		// 然后对应的内容
		XdmElement cce = XdmHelper.element(cc, "sdtContent");
		if (cce == null) {
			cce = createElement("sdtContent", cc.getOwnerDocument());
			cc.appendChild(cce);

			XdmElement r = createElement("r", cc.getOwnerDocument());
			XdmElement t = createElement("t", cc.getOwnerDocument());

			t.addText(ph.getInnerText());
			r.appendChild(t);
			cce.appendChild(r);
		}

		String value = null;
		try {
			value = cc.getStringValue();

			if (StringUtils.isEmpty(value)) {
				// 为内容控件增加原始值
				cc.setText(ph.getInnerText());
			}
		} catch (DataModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps one context builder and replaces it only when a different non-null mapping arrives, so
	 * a null mapping reuses the current one. Part builds use the constructor-supplied template and
	 * ask for new contexts; full builds use the report's template, which needs a non-null report.
	 */
	@Override
	public ContextBuilder getContextBuilder(DocumentMapping documentMapping) {
		if (this.contextBuilder == null) {
			if (this.buildingPart) {
				this.contextBuilder = new ContextBuilder(this, this.instance, this.report, documentMapping, this.template);
				this.contextBuilder.setBuildNew(true);
			} else {
				this.contextBuilder = new ContextBuilder(this, this.instance, this.report, documentMapping, this.report.getTemplate());
			}
		} else if ((documentMapping != null) && (!documentMapping.equals(this.contextBuilder.getWorkBookMapping()))) {
			if (this.buildingPart) {
				this.contextBuilder = new ContextBuilder(this, this.instance, this.report, documentMapping, this.template);
				this.contextBuilder.setBuildNew(true);
			} else {
				this.contextBuilder = new ContextBuilder(this, this.instance, this.report, documentMapping, this.report.getTemplate());
				this.contextBuilder.setBuildNew(false);
			}
		}

		return this.contextBuilder;
	}

	/**
	 * Tries nameRef as a concept name first. Otherwise the mapping splits it into prefix, local
	 * name and namespace; an empty namespace is looked up from the prefix in the taxonomy, and the
	 * concept is fetched by the resulting QName. Returns null when nothing matches.
	 */
	private XbrlConcept findConcept(DocumentMapping documentMapping, String nameRef) {
		QName qname = null;
		String prefix = null;
		String localName = null;
		String namespace = null;

		XbrlConcept concept = taxonomySet.getConcept(nameRef);
		if (concept != null) return concept;

		XQName xName = documentMapping.tryNamespaceURI(nameRef);
		if (xName != null) {
			prefix = xName.getPrefix();
			localName = xName.getLocalPart();
			namespace = xName.getNamespaceURI();
		}
		if (StringUtils.isEmpty(namespace)) {
			if (!StringUtils.isEmpty(prefix)) {
				namespace = taxonomySet.getNamespaceOfPrefix(prefix);
			}
		}

		qname = instance.getOwnerDocument().createQName(namespace, localName);

		concept = (XbrlConcept) taxonomySet.getConcept(qname);

		return concept;
	}

	/**
	 * Binds one mapped item to its control and returns the single fact written into it, or null.
	 * Null also comes back when the control was filled from several facts or is only a container
	 * for child items, and callers count null as an unbound control. Checkbox and applicability
	 * bags are registered here before any fact is looked up, so they exist even for controls that
	 * stay empty.
	 */
	private Fact bindFact(SdContentControl cc, MapItemType item, DocumentMapping documentMapping) {
		if (cc == null) return null;

		ContentControlBag bag = null;

		// Custom and confirm checkboxes get a bag keyed by their mapping so that ApplyTo and
		// removeHiddenControls can later read the value written into them; binding the same item
		// again replaces its bag.
		switch (item.getControlType()) {
		case CustomCheckbox:
			bag = new ContentControlBag();
			bag.setMapping(item);
			bag.setContentControl(cc);
			this.bagsByMapping.put(item, bag);
			break;
		case ConfirmCheckbox:
			bag = new ContentControlBag();
			bag.setMapping(item);
			bag.setContentControl(cc);
			this.bagsByMapping.put(item, bag);
			break;
		}

		// An item with an applicability condition is queued for removeHiddenControls, reusing the
		// checkbox bag when one was just made.
		if (!StringUtils.isEmpty(item.getApplicableCtrl())) {
			if (bag == null) {
				bag = new ContentControlBag();
				bag.setMapping(item);
				bag.setContentControl(cc);
			}
			this.applicableBags.add(bag);
		}

		// An item with children is only a container: each child whose control exists is bound
		// recursively, other map types are logged, and the method returns null without touching
		// cc's own value.
		if ((item.getChildren() != null) && (item.getChildren().size() > 0)) {
			if (item.getChildren() != null) {
				for (IMapInfo mapping : item.getChildren()) {
					String ncname = mapping.getName();
					SdContentControl cc2 = null;
					try {
						IContentControl c2 = slide.getContentControl(ncname, "");
						cc2 = (SdContentControl) ((c2 instanceof SdContentControl) ? c2 : null);
					} catch (RuntimeException ex) {
						LoggingService.Error(ncname);
						LoggingService.Error(ex.getMessage());
						cc2 = null;
					}
					if (cc2 != null) {
						switch (mapping.getMapType()) {
						case Item:
						case Measure:
						case Multiple: {
							MapItemType childMapItem = (MapItemType) ((mapping instanceof MapItemType) ? mapping
									: null);
							if (childMapItem != null) {
								bindFact(cc2, childMapItem, documentMapping);
							}
							break;
						}
						default:

							LoggingService.Error(String.format("mapItem:%1$s child:%2$s type is %3$s", item.getName(),
									mapping.getName(), mapping.getMapType()));
							break;
						}
					}
				}
			}
			return null;
		}

		if ((!StringUtils.isEmpty(item.getConcept()))) {
			XbrlConcept concept = findConcept(documentMapping, item.getConcept());
			if (concept == null) return null;

			QName qname = concept.getQName();

			// The control is refilled when its text is blank, equals its placeholder text, or
			// overrideWordValue is set; otherwise it keeps its text and is only marked non-blank.
			String oldText = getControlText(cc, concept);

			WdPlaceholderText pt = cc.getPlaceholderText();
			String placeHolderText = (pt == null) ? null : pt.getValue();

			// 检查内容控件是否已绑定占位符文本.
			if ((oldText.trim().length() == 0) || (oldText.trim().equals(placeHolderText)) || overrideWordValue) {
				// 未绑定时，即内容控件值为DataModel中的替代内容.
				Fact item2 = null;
				String unitValue = null;

				// A concept with no facts at all ends binding before any context is built.
				List list = this.factsByName.get(concept.getQName());
				if ((list == null) || (list.isEmpty())) return null;

				String nonFraction = null;
				ContextBuilder contextBuilder = getContextBuilder(documentMapping);
				String contextId;
				try {
					// The context comes from the concept and the item's dimension settings; an
					// exception or an empty id ends binding with null.
					contextId = contextBuilder.build(concept, (item instanceof MapItemType) ? item : null);
				} catch (RuntimeException ex) {
					LogWatch.error(ex);
					return null;
				}
				if (StringUtils.isEmpty(contextId)) return null;

				List factsInContext = getExistingFacts(qname, contextBuilder.getContext(contextId), item);
				if ((factsInContext == null) || (factsInContext.size() <= 0)) return null;

				try {
					// Exactly one matching fact is the normal case: it is written into cc and
					// returned, which callers take as a successful bind.
					if (factsInContext.size() == 1) {
						if (this.trackTargetFacts) {
							cc.setTargetFact((Fact) factsInContext.get(0));
						}
						fillControlValue(cc, item, documentMapping, factsInContext, concept, bag,
								((Fact) factsInContext.get(0)).getInnerText());
						return (Fact) factsInContext.get(0);

					}
				} catch (RuntimeException ex) {
					LogWatch.error(ex);
					return null;
				}

				// With several matches, a monetary concept is still filled from the first fact
				// while fillContentControl lists the other units, and an item with a parent
				// concept spreads the facts over the slide's same-named controls in order until
				// either runs out. Both cases, and a plain multiple match, still return null.
				boolean multiple = true;
				if (concept.isMonetaryItem()) {
					if (this.trackTargetFacts) {
						cc.setTargetFact((Fact) factsInContext.get(0));
					}
					fillControlValue(cc, item, documentMapping, factsInContext, concept, bag,
							((Fact) factsInContext.get(0)).getInnerText());
					multiple = false;
				}

				if (!StringUtils.isEmpty(item.getParentConcept())) {
					List cs = slide.getContentControlsFromName(item.getName());
					int i = 0;
					for (SdContentControl c : (List<SdContentControl>) cs) {
						if (i >= factsInContext.size()) break;
						if (this.trackTargetFacts) {
							c.setTargetFact((Fact) factsInContext.get(i));
						}

						try {
							fillControlValue(c, item, documentMapping, factsInContext, concept, bag,
									((Fact) factsInContext.get(i)).getInnerText());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						i++;
					}

					multiple = false;
				}

				if (multiple) {
					LoggingService.debug(new StringBuilder("WordBuilder: ").append(item.toString())
							.append(", found items:").append(factsInContext.size()).toString());
					for (Fact factInfo : (List<Fact>) factsInContext) {
						LoggingService.debug(new StringBuilder("fact: ").append(factInfo).toString());
					}

					return null;
				}
			} else {
				cc.setBlank(false);
			}
		}

		return null;
	}

	/**
	 * Scales the raw fact text, strips the item's prefix and suffix for display, writes it, and
	 * hands the growth in paragraph length to delSpace when the control already had paragraphs.
	 * The bag keeps the scaled value with its prefix and suffix, which is what ApplyTo compares,
	 * together with the first fact. Run properties are copied last, so they override any set while
	 * filling.
	 */
	private void fillControlValue(SdContentControl cc, MapItemType item, DocumentMapping documentMapping,
			List<Fact> factsInContext, XbrlConcept concept, ContentControlBag bag,
			String formatValue) {
		formatValue = scaleValue(item, documentMapping, formatValue);

		int oldLen0 = cc.getParaLength();

		// 去掉前缀和后缀后的显示值
		String displayValue = formatValue;
		if (!StringUtils.isEmpty(formatValue)) {
			if (!StringUtils.isEmpty(item.getPrefix())) {
				// With prefix "$" the value "$100" displays as "100"; the prefix is removed only
				// when the value starts with it.
				if (formatValue.startsWith(item.getPrefix())) {
					displayValue = displayValue.substring(item.getPrefix().length());
				}
			}

			if (!StringUtils.isEmpty(item.getSuffix()) &&
					formatValue.endsWith(item.getSuffix())) {
				displayValue = GbiccStringUtils.trimEnd(displayValue, item.getSuffix().toCharArray());
			}
		}

		fillContentControl(cc, concept, displayValue, item, factsInContext);

		if (oldLen0 != 0) {
			int newLen0 = cc.getParaLength();
			int dd = newLen0 - oldLen0;
			cc.delSpace(dd);
		}

		if (bag != null) {
			bag.setValue(formatValue);
			bag.setFact(factsInContext.get(0));
		}

		copyRunProperties(cc);
	}

	/**
	 * For each run found under cc that has an rPr, the walk goes up to the nearest enclosing sdt;
	 * if that sdt has sdtPr/rPr, the run's rPr children are replaced by copies of it. The walk
	 * stops at the first sdt either way, so outer controls never supply properties.
	 */
	private static void copyRunProperties(SdContentControl cc) {
		List<XdmElement> runs = new ArrayList<XdmElement>();
		runs.addAll(XdmHelper.GetTypedChildren(cc, SlideDocument.r));
		// 如内容控件包含r标签，要特殊处理
		for (XdmElement r : runs) {

			// 向上逐级查找所在sdt的rPr
			XdmElement rPr = XdmHelper.element(r, "rPr");
			if (rPr == null) continue;
			XdmElement e = r.getParent();
			while (e != null && e.isElement()) {
				if (SlideDocument.sdt.equals(e.getNodeName())) {
					XdmElement rPr2 = XdmHelper.Element(e, runPropertiesPath);
					if (rPr2 != null) {
						rPr.removeAll();
						List<XdmElement> l = new ArrayList<XdmElement>();
						l.addAll(Arrays.asList(rPr2.elements()));
						for (XdmElement newChild : l) {
							try {
								XdmNode newNode = rPr.getOwnerDocument().importNode(newChild,
										true);
								rPr.appendChild((newNode instanceof XdmElement
										? (XdmElement) newNode
										: null));
							} catch (DataModelException ex) {
								ex.printStackTrace();
							}
						}
					}
					break;
				}
				e = e.getParent();
			}
		}
	}

	/**
	 * Converts a fact value to its display scale. Without mulRef only the base scale applies, and
	 * only when it is not "1". A mulRef naming a multiple divides by that multiple; one naming an
	 * item divides by the scale read from that item; one naming nothing falls back to the base
	 * scale; one naming anything else returns null.
	 */
	private String scaleValue(MapItemType item, DocumentMapping documentMapping, String formatValue) {

		if (!StringUtils.isEmpty(item.getMulRef())) {
			MapMultiple mapMultiple = null;
			IMapInfo imapInfo = documentMapping.tryGetMapping(item.getMulRef());
			if (imapInfo == null) {
				LogWatch.error(String.valueOf(item.getMulRef()) + " mulRef not found. return.");
				formatValue = item.applyBaseScaleXbrl2View(formatValue, this.activeTemplate);
			} else if (!(imapInfo instanceof MapMultiple)) {
				if ((imapInfo instanceof MapItemType)) {
					MapItemType ref = (MapItemType) imapInfo;

					// refValue is the scale of the referenced item, read from its fact or control
					// and cached by resolveScale. A fact of 1500000 with a scale of 10000 becomes
					// 150 before base scaling. A null or zero scale leaves the number undivided,
					// and text that is not a number comes back unchanged, without base scaling.
					BigDecimal refValue = resolveScale(ref);

					BigDecimal factValue = new BigDecimal(0);
					boolean isNum = true;
					try {
						factValue = new BigDecimal(formatValue);
					} catch (Exception e) {
						isNum = false;
					}
					if (isNum) {
						if ((refValue != null) && (!refValue.equals(new BigDecimal(0)))) {
							factValue = factValue.divide(refValue);
						}
						formatValue = item.applyBaseScaleXbrl2View(factValue.toString(), this.activeTemplate);

					}
				} else {
					logDebug((Object) (String.valueOf(item.getMulRef()) + " mulRef is not a multiple Node. return."));
					// A mulRef that is neither an item nor a multiple yields null, which callers
					// pass on as the display value.
					return null;
				}
			} else {
				mapMultiple = (MapMultiple) imapInfo;
				if (!mapMultiple.isValid()) {
					logDebug((Object) (String.valueOf(item.getMulRef()) + " mulRef is not valid. return."));
					formatValue = item.applyBaseScaleXbrl2View(formatValue, this.activeTemplate);
				} else {
					// Multiples of -1 or zero leave the value untouched, base scale included; both
					// 0 and 0.0 are checked because BigDecimal.equals compares scale as well as
					// value. A quotient with no exact decimal form makes divide throw, which is
					// logged and answered with the value as it stood before dividing.
					BigDecimal mul = BigDecimal.valueOf(mapMultiple.getMultiple().doubleValue());
					try {
						if (mul == null) {
							logError((Object) (String.valueOf(item.getMulRef()) + " mulRef missing value."));
						} else if ((!mul.equals(BigDecimalConstants.MinusOne)) &&
								(!mul.equals(BigDecimalConstants.valueOf("0"))) &&
								(!mul.equals(BigDecimalConstants.valueOf("0.0")))) {

							BigDecimal baseValue = Decimal.parse(formatValue);
							if (baseValue != null) {
								formatValue = baseValue.divide(mul).toPlainString();
								formatValue = item.applyBaseScaleXbrl2View(formatValue, this.activeTemplate);
							}
						}
					} catch (RuntimeException ex) {
						LogWatch.error(String.valueOf(item.getMulRef()) + " mulRef * baseValue error. return. ");
						LogWatch.error(ex.getMessage());
						return formatValue;
					}
				}
			}
		} else if (!"1".equals(item.getBaseScaleAsDecimal())) {
			formatValue = item.applyBaseScaleXbrl2View(formatValue, this.activeTemplate);
		}
		return formatValue;
	}

	
	/**
	 * Path from a slide's root element to the element whose children buildSection fills and
	 * fillSectionControl copies.
	 */
	private static final String[] bodyPath = { "document", "body" };
	/**
	 * 查找已有的fact
	 *
	 * @param name
	 *            QName
	 * @param context
	 *            Context
	 * @return List
	 */
	private List<Fact> getExistingFacts(final QName name, final Context context, final MapItemType item) {
		// Returns null, not an empty list, when the context is null or no fact qualifies.
		if (context == null)
			return null;
		List<Fact> results = null;
		List<Fact> q;
		// The parent tuple is named by parentConcept, else rowGroupTuple, else colGroupTuple, and
		// resolved against the mapping field, so that field must already be set.
		String parentConcept = StringUtils.isEmpty(item.getParentConcept()) ? item.getRowGroupTuple() : item.getParentConcept();
		if(StringUtils.isEmpty(parentConcept)) {
			parentConcept = item.getColGroupTuple();
		}
		QName parentCon = null;
		if(!StringUtils.isEmpty(parentConcept)) {
			XbrlConcept concept = this.findConcept(mapping, parentConcept);
			if(concept != null) {
				parentCon = concept.getQName();
			}
		}
		// A fact directly under the instance root qualifies on its own; a nested fact qualifies
		// only when its parent element's name is the parent tuple's QName. Either way its context
		// must match and it must not be nil. A comparison that throws is logged and that fact
		// skipped.
		if ((q = factsByName.get(name)) != null) {
			if (q == null) return null;
			for (Fact n : q) {
				XdmElement parent = n.getParent();
				Context c = n.getContext();
				try {
					if(parent != null) {
						if(parent.equals(this.secondaryInstance)) {
							if (n.getContext() != null && this.contextsMatch(c, context, item) && n.isNil() == false) {
								if (results == null) results = new ArrayList<Fact>();
								results.add(n);
							}
						} else {
							if(parentCon != null && parentCon.equals(parent.getNodeName())) {
								if (n.getContext() != null && this.contextsMatch(c, context, item) && n.isNil() == false) {
									if (results == null) results = new ArrayList<Fact>();
									results.add(n);
								}
							}
						}
					}
				} catch(RuntimeException e) {
					LoggingService.Error(String.format("WordBuilder.getExistsFacts.checkCtx : %1$s XdtEqual2 失败", context.getId()));
					LoggingService.Error(e.getMessage());
				}
			}
		}
		return results;
	}
	
	/**
	 * 判断两个context是否匹配（可按设置忽略期间）
	 */
	private boolean contextsMatch(final Context ctx1, final Context ctx2, IMapInfo item) {
		if (ctx1 == null || ctx2 == null)
			return false;

		if (this.getIsImportData()) {
			boolean isIgnorePeriod = this.getIsIgnoreDate();
			if (!isIgnorePeriod && item != null) {
				if (item.isIgnorePeriod()) {
					isIgnorePeriod = true;
				} else {
					IMapInfo parent = item.getParent();
					while (parent != null) {
						if (parent.isIgnorePeriod()) {
							isIgnorePeriod = true;
							break;
						}
						parent = parent.getParent();
					}
				}
			}
			if (isIgnorePeriod) {
				boolean result = false;
				if (ctx1.getScenario() == null && ctx2.getScenario() == null) {
					result = true;
				} else if (ctx1.getScenario() == null || ctx2.getScenario() == null) {
					result = false;
				}
				if (ctx1.getScenario() != null && ctx2.getScenario() != null) {
					result = ctx1.getScenario().XdtEqual(ctx2.getScenario());
				}
				boolean result1 = false;
				if (ctx1.getSegment() == null && ctx2.getSegment() == null) {
					result1 = true;
				} else if (ctx1.getSegment() == null || ctx2.getSegment() == null) {
					result1 = false;
				}
				if (ctx1.getSegment() != null && ctx2.getSegment() != null) {
					result1 = ctx1.getSegment().XdtEqual(ctx2.getSegment());
				}
				return result && result1;
			}
		}
		return ctx1.XdtEqual2(ctx2);
	}
	
	/**
	 * 
	 * @param item MapItemType 
	 * @param dm DocumentMapping 映射关系
	 * @param root XdmElement 事实所在的节点
	 * @return boolean
	 */
	private boolean fillItem(SdContentControl cc, MapItemType item, DocumentMapping dm, XdmElement root) {
		XbrlConcept concept = null;
		if(StringUtils.isEmpty(item.getConcept())) { 
			if (item.getExtendConcept() != null) {
				concept = this.getXbrlExtendBuilder().BuildConcept(item.getExtendConcept(), item);
			}
		} else {
			concept = this.findConcept(dm, item.getConcept());
		}
		if(concept == null) return false;
		QName name = concept.getQName();

		// Existing text is kept unless overrideWordValue is set, the same rule bindFact applies.
		if (this.getControlText(cc, concept).trim().length() != 0 && !overrideWordValue) {
			cc.setBlank(false);
			return false;
		}
		List<Fact> allFacts = ((Fact)root).getFacts();
		if (allFacts == null || allFacts.isEmpty()) {
			System.out.println("11111");
			return false;
		}
		ContextBuilder cb = getContextBuilder(dm);
		String ctxId = null;
		try {
			ctxId = cb.build(concept, item);
		} catch(RuntimeException ex) {
			LogWatch.error(ex);
			return false;
		}
		if (StringUtils.isEmpty(ctxId))
			return false;
		Context ctx = cb.getContext(ctxId);
		List<Fact> facts = this.filterFacts(allFacts, name, ctx, item);
		if (facts == null || facts.size() <= 0) return false;
		if (facts.size() == 1) {
			try {
				String text = this.scaleValue(item, dm, facts.get(0).getInnerText());
				String val = text;
				// Unlike fillControlValue, prefix and suffix are stripped with String.replace,
				// which removes every occurrence of that text, not only the leading or trailing
				// one; the value must still start or end with it for the removal to run.
				if(!StringUtils.isEmpty(text) && !StringUtils.isEmpty(item.getPrefix()) && text.startsWith(item.getPrefix())) {
					val = val.replace(item.getPrefix(), "");
				}
				if(!StringUtils.isEmpty(text) && !StringUtils.isEmpty(item.getSuffix()) && text.endsWith(item.getSuffix())) {
					val = val.replace(item.getSuffix(), "");
				}
				this.fillContentControl(cc, concept, val, item, facts);
				// The text style is cleared only after a successful single-fact fill.
				this.clearTextStyle(cc,item);
				return true;
			} catch(RuntimeException ex) {
				LogWatch.error(ex);
				return false;
			}
		} else {
			if (concept.isMonetaryItem()) {
				this.fillContentControl(cc, concept, "", item, facts);
				this.copyRunProperties(cc);
			}
			LoggingService.debug("WordBuilder: " + item + ", found items:" + facts.size());
			for(Fact t : facts) {
				LoggingService.debug("fact: " + t);
			}
		}
		return false;
	}
	/**
	 * 根据概念、维度过滤instance或是frame中的fact
	 * @param facts
	 * @param conceptQName
	 * @param ctx
	 * @param item
	 * @return
	 */
	private List<Fact> filterFacts(List<Fact> facts, QName conceptQName, Context ctx, IMapInfo item) {
		// Keeps non-nil facts of the given concept whose context matches; facts without a concept
		// or context are skipped, and null is returned when none remain.
		List<Fact> results = null;
		if (facts != null && facts.size() > 0) {
			for (Fact n : facts) {
				if (n.getConcept() == null)
					continue;
				QName name2 = n.getConcept().getQName();
				if (conceptQName.equals(name2)) {
					if (n.getContext() == null) continue;
					if (this.contextsMatch(n.getContext(), ctx, item) && !n.isNil()) {
						if (results == null)
							results = new ArrayList<Fact>();
						results.add(n);
					}
				}
			}
		}
		return results;
	}
	/**
	 * 根据重复组、tuple块定位内容控件并且生成重复组、tuple
	 * @param sourceDocument
	 * @param targetDocument
	 * @param tuples
	 */
	public final void BuildTuples(final SlideDocumentFile sourceDocument, 
			String targetDocument, List<MapTuple> tuples) {
		// Creates the target document from targetDocument, borrows the template, mapping and
		// taxonomy of sourceDocument, and fills only the listed tuples with buildingPart set. The
		// flag is reset and the document released even on failure; a ValidateException is printed
		// and the method returns normally.
		try {
			SlideDocumentFile docFile = new SlideDocumentFile(targetDocument);
			try {
				this.buildingPart = true;
				docFile.setDocument(SlideDocument.create(targetDocument));
				docFile.setTemplate(sourceDocument.getTemplate());
				docFile.setMapping(sourceDocument.getMapping());
				docFile.setTaxonomySet(sourceDocument.getTaxonomySet());
				docFile.getMapping().setTaxonomySet(sourceDocument.getTaxonomySet());
				// 转换tuple
				this.fillTuples(docFile, tuples);
			} catch (ValidateException e) {
				e.printStackTrace();
			} finally {
				this.buildingPart = false;
				if (docFile.getDocument() != null) {
					docFile.setDocument(null);
				}
			}
		} finally {
			if(this.htmlConvertor != null) {
				this.htmlConvertor = null;
				this.htmlConvertor = null;
			}
		}
	}
	/**
	 * 片段生成逻辑
	 * @param sourceDocument 模板文件
	 * @param targetDocument 生成的片段存放地址
	 * @param sectionName 生成的section标识
	 * @throws IOException
	 */
	public final void BuildPart(final SlideDocumentFile sourceDocument, 
			String targetDocument,String sectionName) throws IOException {
		// Same set-up as BuildTuples, but fills one named section through buildSection; an
		// IOException from saving propagates, and the part document is closed in every case.
		try {
			SlideDocumentFile docFile = new SlideDocumentFile(targetDocument);
			try {
				this.buildingPart = true;
				docFile.setDocument(SlideDocument.create(targetDocument));
				docFile.setTemplate(sourceDocument.getTemplate());
				docFile.setMapping(sourceDocument.getMapping());
				docFile.setTaxonomySet(sourceDocument.getTaxonomySet());
				docFile.getMapping().setTaxonomySet(sourceDocument.getTaxonomySet());
				sourceDocument.getDocument();
				// 转换section
				this.buildSection(sourceDocument, docFile, sectionName);
			} catch (ValidateException e) {
				e.printStackTrace();
			} finally {
				this.buildingPart = false;
				if (docFile.getDocument() != null) {
					docFile.setDocument(null);
				}
			}
		} finally {
			if(this.htmlConvertor != null) {
				this.htmlConvertor = null;
				this.htmlConvertor = null;
			}
			if (this.partDocument != null) {
				this.partDocument.close();
			}
		}
		
	}
	/**
	 * Document being built; buildSection, fillTuples and buildDocument set it, and the section and
	 * tuple builds save through it.
	 */
	private SlideDocument currentDocument;
	/**
	 * 在目标文件的各张slide中填充指定section
	 * 
	 * @param sourceFile
	 *            SlideDocumentFile
	 * @param targetFile
	 *            SlideDocumentFile
	 * @param sectionName
	 *            section标识
	 */
	private void buildSection(SlideDocumentFile sourceFile, SlideDocumentFile targetFile, String sectionName) throws IOException {
		// Repeats the set-up of buildDocument, currentFile, mapping, contexts and units, then
		// fills the named section on every slide, with slide set for each iteration so control
		// lookups hit that slide, and saves to the document's base URI. A missing document,
		// mapping or section returns without saving; a mapping that is not a section is logged.
		this.currentFile = targetFile;
		if (currentFile.getDocument() == null)
			return;
		SlideDocument document = currentFile.getDocument();
		DocumentMapping m = currentFile.getMapping();
		if (m == null)
			return;
		this.mapping = m;
		this.currentDocument = document;
		this.buildContexts(m);
		this.createStdUnits();
		MapSection mappedTable = null;
		IMapInfo mapping = null;
		mapping = this.mapping.tryGetMapping(sectionName);
		if (mapping == null)
			return;
		mappedTable = mapping instanceof MapSection ? (MapSection) mapping : null;
		if (mappedTable == null) {
			LoggingService.Error(String.format("WordBuilder.Build 模块：%1$s映射丢失!", sectionName));
			return;
		}
		Map<String, Slide> slides = document.getSlides();
		if(slides != null && slides.size() > 0) {
			for (Slide entry : slides.values()) {
				this.slide = entry;
				this.fillSection(XdmHelper.Element(this.slide, bodyPath), mappedTable, m);
			}
		}
		this.currentDocument.savePackage(document.getBaseURI());
	}
	private void fillTuples(SlideDocumentFile doc, List<MapTuple> mapTuples) {
		// For each slide and each listed tuple, looks up the tuple's mapping and control and
		// builds it from the instance root. A name with no mapping or no control is skipped, but a
		// mapping that is not a tuple logs and returns at once, without saving. The package is
		// saved once at the end and a save failure is only printed.
		if(doc == null || mapTuples == null) return;
		this.currentFile = doc;
		if (currentFile.getDocument() == null)
			return;
		SlideDocument document = currentFile.getDocument();
		DocumentMapping m = currentFile.getMapping();
		if (m == null)
			return;
		this.mapping = m;
		this.currentDocument = document;
		this.buildContexts(m);
		this.createStdUnits();
		MapTuple mappedTuple = null;
		IMapInfo mapping = null;
		Map<String, Slide> slides = document.getSlides();
		if(slides != null && slides.size() > 0) {
			for (Slide entry : slides.values()) {
				this.slide = entry;
				for(MapTuple tuple: mapTuples) {
					mapping = this.mapping.tryGetMapping(tuple.getName());
					if (mapping == null) continue;
					mappedTuple = mapping instanceof MapTuple ? (MapTuple) mapping : null;
					if (mappedTuple == null) {
						LoggingService.Error(String.format("WordBuilder.Build 模块：%1$s映射丢失!", tuple.getName()));
						return;
					}
					IContentControl cc1 = this.slide.getContentControl(mappedTuple.getName(), "");
					SdContentControl cc = cc1  instanceof SdContentControl ? (SdContentControl) cc1 : null;
					if(cc == null) continue;
					try {
						this.buildTuple(cc, mappedTuple, m, (XdmElement)this.instance);
					} catch (DataModelException e) {
						e.printStackTrace();
					}
				}
			}
		}
		try {
			this.currentDocument.savePackage(this.currentDocument.getBaseURI());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 填充section下各子映射对应的内容控件
	 *
	 * @return 待填充的数量
	 */
	private int fillSection(XdmElement root, MapSection section, DocumentMapping dm) {
		// Starts from the child count and adjusts it: minus one per child with no control unless
		// it is a tuple, which still builds through buildCustomItem; minus one per unbound item
		// outside part builds and per multiple or measure; a tuple counts as its fact count;
		// sections and regions add their own counts. One bound item, one unbound item and one
		// bound multiple give 3 - 1 - 1 = 1.
		int toDo = section.getChildren().size();
		int total = section.getChildren().size();
		for (int i = 0; i < total; i++) {
			IMapInfo t = section.getChildren().get(i);
			String sdId = t.getName();
			SdContentControl cc = null;
			try {
				IContentControl cc1 = this.slide.getContentControl(sdId, "");
				cc = cc1  instanceof SdContentControl ? (SdContentControl) cc1 : null;
			} catch(RuntimeException e) {
				LoggingService.Error(sdId);
				LoggingService.Error(e.getMessage());
			}
			if (cc == null) {
				// 没有内容控件时tuple仍然生成
				MapTuple tuple = t instanceof MapTuple ? (MapTuple) t : null;
				if (tuple != null) {
					try {
						toDo += this.buildTuple(null, tuple, dm, instance);
					} catch (DataModelException e) {
						e.printStackTrace();
					}
				} else {
					toDo--;
				}
				continue;
			}
			switch (t.getMapType()) {
			case Item:
			case Measure:
			case Multiple:
				MapItemType item = t instanceof MapItemType ? (MapItemType) t : null;
				if (item != null) {
					if (this.bindFact(cc, item, dm) == null && !buildingPart) {
						toDo--;
					}
					if(item instanceof MapMultiple || item instanceof MapMeasure) {
						toDo--;
					}
				}
				break;
			case Tuple:
				MapTuple tuple = t instanceof MapTuple ? (MapTuple) t : null;
				if (tuple != null) {
					// toDo--表示此处已经处理过，处理失败或是处理失败后被移除了就不要再算上了。
					toDo--;
					try {
						toDo += this.buildTuple(cc, tuple, dm, instance);
					} catch (DataModelException e) {
						e.printStackTrace();
					}
				}
				break;
			case Section:
				MapSection section1 = t instanceof MapSection ? (MapSection) t : null;
				if (section1 == null)
					break;
				// An empty subsection outside part builds is deleted from mapping and slide under
				// NoConvert, with i and total stepped back together, or replaced by its defined
				// text under ConvertDefinedText; its count is added either way.
				int childrenAmount = this.processSection(cc, section1, dm, instance);
				if (childrenAmount == 0 && !buildingPart) {
					if(section1.getConvertSummaryRule() == ConvertType.NoConvert) {
						dm.removeChild(section1);
						this.slide.removeContentInDocument(cc);
						i--;
						total--;
					}
					else if(section1.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
						dm.removeChild(section1);
						this.slide.replaceContentInDocument(cc, section1);
					}
				}
				toDo += childrenAmount;
				break;
			case Region:
				MapRegion region = t instanceof MapRegion ? (MapRegion) t : null;
				if (region == null)
					break;
				// Regions follow the same removal rules as sections.
				childrenAmount = this.processRegion(cc, region, dm, instance);
				if (childrenAmount == 0 && !buildingPart) {
					if(region.getConvertSummaryRule() == ConvertType.NoConvert) {
						dm.removeChild(region);
						this.slide.removeContentInDocument(cc);
						i--;
						total--;
					}
					else if(region.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
						dm.removeChild(region);
						this.slide.replaceContentInDocument(cc, region);
					}
				}
				toDo += childrenAmount;
				break;
			case Loop:
				ForEach forEachItem = t instanceof ForEach ? (ForEach) t : null;
				if (forEachItem != null) {
					this.validateForEach(cc, forEachItem, dm, instance);
				}
				break;
			default:
				break;
			}
		}
		return toDo;
	}


    /**
     * Fills the rows of a tuple row group: one row per tuple fact, followed by the
     * detail rows of the sibling detail facts.
     */
    private int buildRowGroup(SdContentControl control, MapTuple tuple, DocumentMapping docMap,
                              XdmElement contextElement) throws DataModelException
    {
        // A missing tuple, concept or mapping, a tuple that is not a start row, or a concept that
        // is not a tuple all return 0 without touching the slide.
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
        // Top-level row groups take their facts from factsByName; inside a tuple the parent fact's
        // own children are used.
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
        // Template rows are the direct children of control's parent tagged with the tuple name, so
        // they must be siblings of control.
        List rowControls = findControlsByTag(control.getParent(), tuple.getName());
        if (rowControls.isEmpty())
        {
            LoggingService.Error(String.format("WordBuilder.BuildRowGroup\uff1a\u672a\u80fd\u627e\u5230\u540d\u79f0\u4e3a\uff1a%1$s\u7684\u5143\u7d20",
                    tuple.getName()));
            return 0;
        }
        // Each fact claims the next template row; once they run out, a deep copy of the last
        // template row is inserted after the previously placed row and cleared, keeping the rows
        // in fact order.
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
                    lastRow = (XdmElement) rowControls.get(rowControls.size() - 1);
                }
                XdmNode node = lastRow.getOwnerDocument()
                        .importNode((Node) rowControls.get(rowControls.size() - 1), true);
                rowControl = (node instanceof SdContentControl) ? (SdContentControl) node : null;
                lastRow.getParent().insertAfter(rowControl, lastRow);
                lastRow = rowControl;
                if (rowControl != null)
                {
                    rowControl.clearContentControlsIdAndContent(docMap);
                }
            }
            if (rowControl == null)
            {
                LoggingService.Error(String.format("Tuple XdmElement is null, id:%1$s tag:%2$s",
                        fact.getId(), fact.getAttribute(XbrlBuilderBase.gbiccTag)));
                return 0;
            }
            // Facts that directly follow the tuple fact as siblings and carry the concept of a
            // detail-row tuple among this tuple's siblings are its detail rows; they are consumed
            // as one run, each placed after the previous row.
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
                    List detailControls = findControlsByTag(control.getParent(), detailTuple.getName());
                    if (detailControls.isEmpty())
                    {
                        LoggingService.Error(String.format("WordBuilder.BuildRowGroup\uff1a\u672a\u80fd\u627e\u5230\u540d\u79f0\u4e3a\uff1a%1$s\u7684\u5143\u7d20",
                                detailTuple.getName()));
                        continue;
                    }
                    XdmElement lastDetail = rowControl;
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
                        // When the following control does not map to the detail tuple, a cleared
                        // copy of the first detail template is inserted instead.
                        if (detailControl == null)
                        {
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
                            break;
                        }
                        lastDetail = detailControl;
                        for (IMapInfo info : detailTuple.getChildren())
                        {
                            switch (info.getMapType())
                            {
                                case Item:
                                case Multiple:
                                case Measure:
                                {
                                    MapItemType mapItem = (info instanceof MapItemType) ? (MapItemType) info : null;
                                    if (mapItem == null)
                                    {
                                        throw new IllegalArgumentException("mapItem");
                                    }
                                    List itemControls = detailControl.getContentControls(detailControl,
                                            mapItem.getName());
                                    // Members with a parent concept are skipped here; a member
                                    // whose control is missing or appears more than once is logged
                                    // and skipped.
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
                                            fillItem((SdContentControl) itemControls.get(0), mapItem, docMap,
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
                    // lastRow moves past the detail rows, so the next cloned main row lands after
                    // them.
                    lastRow = lastDetail;
                }
            }
            for (IMapInfo info : tuple.getChildren())
            {
                switch (info.getMapType())
                {
                    case Item:
                    case Multiple:
                    case Measure:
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
                                fillItem((SdContentControl) itemControls.get(0), mapItem, docMap, fact);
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
        // Always 0, so callers never add row-group facts to their remaining-control counts.
        return 0;
    }

    /**
     * Import mode: enables the period-ignoring comparison in contextsMatch and lets
     * fillSectionControl keep primary sections that have no option target.
     */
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
    /**
     * Together with import mode, compares contexts without their periods for every item.
     */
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

    /**
     * Set only during BuildSummary; makes processSlideControls remove optional sections whose
     * condition fails instead of swapping option content in.
     */
    private boolean buildingSummary = false;	//Building summary.

    public OutputStream getResultStream()
    {
        return this.outputStream;
    }

    public void setResultStream(OutputStream resultStream)
    {
        this.outputStream = resultStream;
    }


    /**
     * When true, buildDocument strips the content controls, removes custom parts and saves the
     * package at the end of a build.
     */
    private boolean savePackageAfterBuilder = true; //Save package after builder.

    public boolean isSavePackageAfterBuilder()
    {
        return savePackageAfterBuilder;
    }

    public void setSavePackageAfterBuilder(boolean savePackageAfterBuilder)
    {
        this.savePackageAfterBuilder = savePackageAfterBuilder;
    }

    public XbrlBuildListener getListener()
    {
        return buildListener;
    }

    public void setListener(XbrlBuildListener listener)
    {
        this.buildListener = listener;
    }

    private DocumentMapping backupMapping;
    
    /**
     * Only templates whose data source has a data set get a report builder; it takes the current
     * template, mapping, slide and instance, and any failure is printed and leaves reportEnabled
     * as it was.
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

    public final void Build(SlideDocumentFile templateFile, SlideDocumentFile dstFile)
    {
    	// The report builder is closed after the build even when buildDocument throws.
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

    public final void BuildSummary(SlideDocumentFile templateFile, SlideDocumentFile dstFile)
    {
        // Builds a summary variant into dstFile. With a template file, taxonomy and template
        // settings are copied first; setDocType(Summary) runs after copyTemplateSettings, so the
        // GUID suffix uses the doc type dstFile had before. Exceptions are printed, not rethrown,
        // and the destination document is released and the part document closed in every case.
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

    public final void BuildInternal(SlideDocumentFile templateFile, String internalFileName) throws SQLException
    {
    	// Creates the destination from internalFileName, using that document's own template and
    	// mapping with the source template's taxonomy. The doc type is set to Internal before
    	// copyTemplateSettings, so a source GUID r1 becomes r1_Internal.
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
        // Styles are matched on their name element's val; rPr and color are created when missing,
        // so each matching style ends with color val auto.
        if (stylesDocument == null)
        {
            return;
        }
        for (XdmElement style : XdmHelper.descendants(stylesDocument.getDocumentElement(), SlideDocument.style))
        {
            XdmElement styleName = style.element(SlideDocument.name);
            if (styleName == null || !styleName.getAttributeValue(SlideDocument.val).equals("Placeholder Text"))
            {
                continue;
            }
            XdmElement runProperties = style.element(SlideDocument.rPr);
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

	/**
	 * Runs a full build in this order: namespaces, period and identifier settings, contexts and
	 * units, the beforeBuild listener, the report builder, then per slide attachments, mapping
	 * values and controls, then hidden-control removal, placeholder style, stripping and saving,
	 * and finally the afterBuild listener.
	 */
	private final void buildDocument(SlideDocumentFile templateFile,
                                     SlideDocumentFile dstFile)
    {
		this.currentFile = dstFile;   
        // Without a document or a mapping the build returns quietly, with no save and no listener
        // calls. addNamespaces has already run when the mapping is checked.
        if (dstFile.getDocument() == null)
        {
            return;
        }
        SlideDocument doc = dstFile.getDocument();

        addNamespaces(doc);

        DocumentMapping docMap = dstFile.getMapping();
        if (docMap == null)
        {
            return;
        }
        this.mapping = docMap;
        this.currentDocument = doc;
        this.activeTemplate  = doc.getTemplate();

        // Report-setting values overwrite the template's contexts before calculateDates runs, so
        // the contexts built next use them. A setting with an end date also replaces the start
        // date even when its own is empty, in which case getPeriodStartDate derives it from the
        // end date.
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
        this.activeTemplate.calculateDates();

        buildContexts(docMap);
        createStdUnits();

        // Listener failures are printed and never stop the build.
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

        // initReportBuilder runs before the slide loop, so the report builder first sees whatever
        // slide the field held; the loop points it at each slide in turn.
        initReportBuilder();

        for (Slide shapes : doc.getSlides().values())
        {
        	this.slide = shapes;
        	if (this.reportBuilder != null)
        		this.reportBuilder.slide = this.slide;
            
            if (this.attachedFiles != null)
            {
                this.attachedFiles.doReplace(shapes,docMap);
            }

            // fillMapping sets multiples and parameters before processSlideControls binds values,
            // because scaleValue divides by the multiples read here.
            fillMapping(docMap, shapes);
            processSlideControls(templateFile, dstFile,
                    docMap, shapes);
        }
        // Applicability and confirm-checkbox removals run once after all slides, after the bags of
        // every slide have been collected.
        removeHiddenControls();

        applyPlaceholderTextStyle(doc.getStylesDocument());

        try
        {
            // Controls are stripped and custom parts removed only here; with
            // savePackageAfterBuilder off the document keeps them and nothing is saved. A
            // custom-part failure is printed and saving goes on, and a set output stream takes
            // precedence over the base URI.
            if (this.savePackageAfterBuilder)
            {
                //清除内内控控件
                for (Slide shapes : doc.getSlides().values())
                {
                    shapes.removeControlsOnly();
                }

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

    private final void processSlideControls(SlideDocumentFile templateFile,
                                            SlideDocumentFile dstFile, DocumentMapping docMap, Slide shapes)
    {
        // Iterates by index with cnt as the bound, so the section removals below can step i and
        // cnt back together.
        List<IMapInfo> itemarrays = docMap.getMapItems();
        List<IMapInfo> failedItems = null;
        HashMap<String, MapSection> sections = new HashMap<String, MapSection>();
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

                    // In summary builds an optional section whose condition fails is removed from
                    // the slide. Otherwise, outside part builds, a mapping with no control may be
                    // an option section whose content fillSectionControl swaps into its primary
                    // section's control.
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
                        // Each control found records the instance URI, or "" when there is no
                        // instance.
                        uiControl.setInstancePath(this.instance != null ? this.instance.getDocumentURI() : "");
                    }
                }
                catch (RuntimeException exception)
                {
                    // A failure here is logged and the loop goes on with whatever uiControl holds
                    // at that point.
                    LoggingService.Error(cctag);
                    LoggingService.Error(exception);

                    if (failedItems == null)
                    {
                        failedItems = new ArrayList<IMapInfo>();
                    }
                    failedItems.add(mapInfo);
                }

                if (uiControl != null)
                {
                    switch (mapInfo.getMapType())
                    {
                        case Item:
                        case Multiple:
                        case Measure:
                            MapItemType mapItem = (mapInfo instanceof MapItemType) ? (MapItemType)mapInfo : null;
                            if (mapItem != null)
                            {
                                // When no fact binds and a report builder is active, charts are
                                // filled first; then a SetValue3 key action on the item, or else
                                // the first SetValue3 among its other actions, hands the control
                                // to the report builder.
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
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case Loop:
                            ForEach forEach = (mapInfo instanceof ForEach) ? (ForEach)mapInfo : null;
                            if (forEach != null)
                            {
                                this.validateForEach(uiControl, forEach, docMap, this.instance);
                            }
                            break;
                        case Section:
                            MapSection mapSection = (mapInfo instanceof MapSection) ? (MapSection)mapInfo : null;
                            if (mapSection == null)
                            {
                                continue;
                            }
                            // Annotation and smart-tag sections are removed outright. Others that
                            // addSummaryMapping registers for the first time are only remembered.
                            // The rest go through processSection; a 0 result outside part builds
                            // removes or replaces the section with i and cnt stepped back, and a 0
                            // result with an active report builder also goes to the report
                            // builder.
                            if (!mapSection.isAnnotation()&&mapSection.getUsage()!=UsageType.SmartTag)
                            {
                                if (this.addSummaryMapping(templateFile, uiControl, mapSection, sections))
                                {
                                    sectionCCs.put(mapSection, uiControl);
                                }
                                else
                                {
                                    int build = this.processSection(uiControl,mapSection,docMap,this.instance);

                                    if (build == 0 && !this.buildingPart)
                                    {
                                        if (mapSection.getConvertSummaryRule() == ConvertType.NoConvert)
                                        {
                                            docMap.removeChild(mapSection);
                                            shapes.removeContentInDocument(uiControl);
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
                                // continue skips cleanupEmptyCells for this mapping.
                                continue;
                            }
                            break;
                        case Tuple:

                            MapTuple mapTuple = (mapInfo instanceof MapTuple) ? (MapTuple)mapInfo : null;
                            if (mapTuple != null)
                            {
                                try
                                {
                                    int tupleRet = this.buildTuple(uiControl, mapTuple, docMap, this.instance);
                                    // A tuple without facts returns 0 and falls back to the report
                                    // builder when one is active.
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

                // Empty-cell cleanup runs for every top-level mapping outside part builds, whether
                // or not a control was found.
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
        // Only sections with an option target concept are optional; such a section is removed when
        // resolveOptionValue finds its condition unmet. Null arguments or a non-section mapping
        // keep it.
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

	private String templateBasePath;

	/**
	 * Swaps an option section's content into its primary section's control. Returns the primary
	 * control unchanged when the primary section already records this option as active, or in
	 * import mode when no option target is set. Otherwise the option is applied only when
	 * resolveOptionValue accepts it; any missing piece returns null.
	 */
	private SdContentControl fillSectionControl(IMapInfo info, DocumentMapping mapping, Slide slide) {
		if (info != null && info.getMapType() == MapType.Section && mapping != null && slide != null) {
			MapSection section = info instanceof MapSection ? (MapSection) info : null;
			if (section == null || StringUtils.isEmpty(section.getPrimarySection()))
				return null;
			MapSection primarySection = null;
			IMapInfo primaryInfo = mapping.tryGetMapping(section.getPrimarySection());
			if (primaryInfo != null)
				primarySection = primaryInfo instanceof MapSection ? (MapSection) primaryInfo : null;
			if (primarySection == null)
				return null;

			IMapInfo oldMapSection = mapping.tryGetMapping(section.getPrimarySection());
			if (oldMapSection != null) {
				MapSection oldSection = oldMapSection instanceof MapSection ? (MapSection) oldMapSection : null;
				if (oldSection != null && StringUtils.equals(oldSection.getActiveContentOption(), info.getName())
						&& StringUtils.equals(primarySection.getActiveContentOption(), info.getName()))
					return slide.getContentControlFromName(section.getPrimarySection());
			}

			boolean fSame = true;
			if (fSame) {
				// 本次是导入初始数据时，静默的部分不需要处理
				if (getIsImportData() && StringUtils.isEmpty(section.getOptionTargetConcept())) {
					return slide.getContentControlFromName(section.getPrimarySection());
				}

				MutableString outValue = new MutableString();
				fSame = resolveOptionValue(mapping, section, outValue);
			}

			if (fSame == false)
				return null;

			SdContentControl oldcc = slide.getContentControlFromName(section.getPrimarySection());
			if (oldcc == null) {
				LoggingService.Error(String.format(
						"打开实例文档：切换选项section部件：%1$s，主模块%2$s未找到：", section.getName(), section.getPrimarySection()));
				return null;
			} else {
				// 根据当前选项SectionID直接获取选项Section的文件路径
				String optionFile = PathUtil.makePath(PathUtil.getParentPath(this.currentFile.getFileName()),
						"options" + File.separator + section.getName() + ".docx");
				// The option content is read from options/<section name>.docx beside the current
				// file; a missing file is logged and nothing is swapped.
				if (!new File(optionFile).exists()) {
					LoggingService.Error(
							String.format("打开实例文档：切换选项section部件：%1$s，在此路径：%2$s未找到：", section.getName(), optionFile));
					return null;
				}
				SlideDocument optionDocument = null;
				try {
					optionDocument = SlideDocument.OpenReadOnly(optionFile, WdOpenOption.Default);
					// 取待插入的section Body

					XdmElement[] sdbody = XdmHelper.Element(optionDocument, bodyPath).elements();
					// The primary control itself is reused: its sdtContent is emptied and refilled
					// with imported copies of the option body's children, leaving out sectPr, so
					// newcc and oldcc name the same element in the calls that follow.
					SdContentControl newcc = oldcc;
					XdmElement orgcc = XdmHelper.element(newcc, "sdtContent");
					orgcc.removeAll();

					for (XdmElement bodyChild : sdbody) {
						if ("sectPr".equals(bodyChild.getName()))
							continue;
						orgcc.appendChild(newcc.getOwnerDocument().importNode(bodyChild, true));
					}

					copyTableProperties(newcc, oldcc);

					// 新内容重新加入到可管理集合
					slide.addNewTagControls(newcc);
					// 更新Alias
					if (!StringUtils.isEmpty(section.getOptionTargetConcept())) {
						// With an option target, the alias in sdtPr is set to the option's text,
						// creating the alias element when missing.
						XdmElement sdtPr = XdmHelper.element(newcc, "sdtPr");
						if (sdtPr != null) {
							XdmElement alias = XdmHelper.element(sdtPr, "alias");
							if (alias == null) {
								alias = new SdContentControl("w", "alias",
										"http://schemas.openxmlformats.org/presentationml/2006/main",
										newcc.getOwnerDocument());
								sdtPr.appendChild(alias);
							}
							alias.setAttribute(SlideDocument.val, section.getOptionText());
						}
					}

					// 更新当前有效选项

					primarySection.setActiveContentOption(section.getName());
					// The swapped-in content has its multiples and parameters filled at once,
					// because fillMapping ran for this slide before the swap.
					this.fillMappingValues(info, slide);
					return newcc;
				} catch (RuntimeException e) {
					LoggingService.debug(String.format("oldcc.getParent():%1$s", oldcc.getParent()));
					LoggingService.debug(String.format("mapItemName:%1$s", info.getName()));
					LoggingService.Error(e);
				} catch (DataModelException e) {
					e.printStackTrace();
				} catch (ValidateException e) {
					e.printStackTrace();
				} finally {
					// The option document is closed in every outcome.
					if (optionDocument != null)
						optionDocument.close();
				}
			}
		}
		return null;
	}

	/**
	 * Tells whether an option section's condition holds; outValue carries the last fact text read.
	 * Without a target concept the result is whether any of the section's items has facts in its
	 * context. With one, the keys and values split on ; or the full-width semicolon pair up by
	 * position.
	 */
	private boolean resolveOptionValue(DocumentMapping mapping, MapSection section, MutableString outValue) {
		outValue.value = "";
		if (mapping == null || section == null)
			return false;
		String flag = section.getOptionTargetConcept();
		if (StringUtils.isEmpty(flag)) {
			// 比较父Sec下，所有子节点的数值
			List<MapItemType> collectMapItems = new ArrayList<MapItemType>();
			MapItemType tempITem;

			for (IMapInfo sub : section.getChildren()) {
				tempITem = sub instanceof MapItemType ? (MapItemType) sub : null;
				if (tempITem != null && !collectMapItems.contains(tempITem))
					collectMapItems.add(tempITem);
			}

			XbrlConcept c;
			List<Fact> currentFacts;
			List<Fact> filteredFacts;
			boolean r = false;
			ContextBuilder cb = getContextBuilder(mapping);
			MapItemType m;
			Context tc;

			for (MapItemType item : collectMapItems) {
				c = findConcept(mapping, item.getConcept());
				if (c == null)
					continue;
				currentFacts = null;
				currentFacts = factsByName.get(c.getQName());

				if (currentFacts == null || currentFacts.isEmpty()) {
					continue;
				}

				QName q = c.getQName();
				m = item instanceof MapItemType ? item : null;
				tc = cb.getContext(cb.build(c, m));

				if (item.getParent().getMapType() == MapType.Tuple) {
					filteredFacts = this.filterFacts(currentFacts, q, tc, item);
				} else {
					filteredFacts = this.getExistingFacts(q, tc, item);
				}

				if (filteredFacts != null && filteredFacts.size() > 0) {
					r = true;
					break;
				}
			}
			return r;
		}
		// Keys "a:X;a:Y" with values "1;2": X's single fact reads 1, so r becomes true; Y's reads
		// 3, so r becomes false and the loop stops. Keys with no fact or several facts are
		// skipped, and a missing value compares as "".
		String[] keys = section.getOptionTargetConcept().split("[;；]");
		String[] keyvalues = section.getOptionTargetConceptValue().split("[;；]");

		int i = -1;
		boolean r = false;
		for (String key : keys) {
			i++;
			key = key.trim();
			String compareValue = i < keyvalues.length ? keyvalues[i] : "";
			XbrlConcept c = this.findConcept(mapping, key);
			List<Fact> upToDateFacts = null;
			if (c != null) {
				upToDateFacts = factsByName.get(c.getQName());
			}
			if (upToDateFacts == null || upToDateFacts.size() != 1) {
				continue;
			}

			if (upToDateFacts.size() == 1) {
				outValue.value = upToDateFacts.get(0).getInnerText();
				// The primary section itself is never compared, so for it r stays false.
				if (!section.getName().equals(section.getPrimarySection())) {
					r = outValue.value.equals(compareValue) ? true : false;
					if (r == false)
						break;
				}
			} else if (upToDateFacts.size() > 1) {
				LoggingService.debug(new StringBuilder("WordBuilder: ").append(key).append(", found items:")
						.append(upToDateFacts.size()).toString());
				for (Fact fact : upToDateFacts) {
					LoggingService.debug(new StringBuilder("fact: ").append(fact).toString());
				}
				break;
			}
		}
		return r;
	}

	private boolean addSummaryMapping(SlideDocumentFile docFile, SdContentControl oldcc, MapSection subSection,
			HashMap<String, MapSection> oldMapsMapping) {
		if (buildingPart || docFile == null || oldcc == null || subSection == null || oldMapsMapping == null)
			return false;
		// The model mapping is read from Normal.docx under templateBasePath and the template's
		// report path once, then reused until BuildSummary or BuildInternal reset it. A missing or
		// unreadable file is logged and the method returns false.
		if (backupMapping == null) {
			String modelDocumentFile = PathUtil.makePath(
					PathUtil.makePath(templateBasePath, docFile.getTemplate().getReportTemplatePath()),
					"Normal".concat(".docx"));
			SlideDocument doc = new SlideDocument();
			try {
				File af = new File(modelDocumentFile);
				if (af.exists()) {
					try {
						InputStream stream = IOHelper.toInputStream(af);
						InputSource input = new InputSource();
						input.setByteStream(stream);
						input.setSystemId(modelDocumentFile);
						doc.open(input, WdOpenOption.Mapping);
						backupMapping = doc.getMapping();
					} catch (RuntimeException e) {
						LoggingService.Error(e);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} finally {
				doc = null;
			}
		}

		if (backupMapping == null) {
			LoggingService.Error(String.format("GetFullSectionName : Normal's mapping is null"));
			return false;
		}

		Collection<IMapInfo> values = backupMapping.getAllMapping().values();
		MapSection fullSection = null;
		// Sections are matched on a trimmed SummaryGuid equal to the subsection's name; when
		// several match, the last one wins.
		for (IMapInfo optionSection : values) {
			if (!(optionSection instanceof MapSection))
				continue;
			MapSection optionSubSection = (MapSection) optionSection;
			if (StringUtils.isEmpty(optionSubSection.getSummaryGuid()))
				continue;
			if (optionSubSection.getSummaryGuid().trim().equals(subSection.getName())) {
				// 配置的Summaryguid，指向的是赋码名称
				fullSection = optionSubSection;
			}
		}

		boolean r = false;
		if (fullSection == null)
			return r;

		// Returns true only the first time a subsection name is recorded in oldMapsMapping; a
		// repeat sends that section through processSection instead.
		if (!oldMapsMapping.containsKey(subSection.getName())) {
			oldMapsMapping.put(subSection.getName(), fullSection);
			r = true;
		}
		return r;
	}

	private static final String[] contentPath = new String[] { "sdtContent", "p" };
	private static final String[] paraStylePath = new String[] { "pPr", "pStyle" };
	private static final String[] numPrPath = new String[] { "pPr", "numPr" };

	/*
	 * 摘要与全文样式同步（段落样式、编号与表格样式）
	 */
	private void copyTableProperties(SdContentControl newcc, SdContentControl oldcc) throws DataModelException {
		// newcc's first paragraph takes the style value and a copy of the numbering of oldcc's
		// first paragraph, losing either one oldcc lacks; neither is added when newcc has none.
		// Every table in newcc then takes the style of the first table in oldcc, or of the whole
		// document when oldcc has none, and its paragraphs lose their styles. With no table
		// anywhere, a warning is logged and tables are left untouched.
		if (newcc == null || oldcc == null)
			return;
		XdmElement newPara = XdmHelper.Element(newcc, contentPath);
		if (newPara != null) {
			XdmElement np = XdmHelper.Element(newPara, paraStylePath);
			XdmElement numPr = XdmHelper.Element(newPara, numPrPath);

			XdmElement oldPara = XdmHelper.Element(oldcc, contentPath);

			if (oldPara == null) {
				if (np != null) {
					np.getParent().removeChild(np);
				}
				if (numPr != null) {
					numPr.getParent().removeChild(numPr);
				}
			} else {
				XdmElement np2 = XdmHelper.Element(oldPara, paraStylePath);
				XdmElement numPr2 = XdmHelper.Element(oldPara, numPrPath);
				if (np2 == null) {
					if (np != null)
						np.getParent().removeChild(np);
				} else {
					String theValue = np2.getAttributeValue(SlideDocument.val);
					if (np != null)
						np.setAttribute(SlideDocument.val, theValue);
				}
				if (numPr2 == null) {
					if (numPr != null)
						numPr.getParent().removeChild(numPr);
				} else {
					if (numPr != null) {
						XdmNode imported = numPr.getOwnerDocument().importNode(numPr2, true);
						XdmElement parent = numPr.getParent();
						parent.removeChild(numPr);
						parent.appendChild(imported);
					}
				}
			}
		}

		// 摘要的表格样式，刷新成全文的表格样式
		XdmElement newContentPart = XdmHelper.element(newcc, "sdtContent");
		List<XdmElement> tableControls = XdmHelper.descendants(newContentPart, SlideDocument.tbl);
		XdmElement fullContentPart = XdmHelper.element(oldcc, "sdtContent");

		XdmElement fullTable = XdmHelper.descendantAny(fullContentPart, SlideDocument.tbl);
		if (fullTable == null) {
			fullTable = XdmHelper.descendantAny(oldcc.getOwnerDocument(), SlideDocument.tbl);
		}
		if (fullTable == null) {
			LoggingService.warn(String.format("转摘要，指定的SummaryGuid对应的章节：%1$s，对应的全文章节表格样式未更新", newcc.getTag()));
			return;
		}
		XdmElement fullTableStyle = XdmHelper.Element(fullTable, tableStylePath);

		for (XdmElement tableControl : tableControls) {
			XdmElement currentStyleElement = XdmHelper.Element(tableControl, tableStylePath);
			if (currentStyleElement == null) {
				if (fullTableStyle != null) {
					XdmNode imported = newcc.getOwnerDocument().importNode(fullTableStyle, true);
					XdmElement tblPr = XdmHelper.element(tableControl, "tblPr");
					if (tblPr == null) {
						tblPr = new SdContentControl("w", "tblPr",
								"http://schemas.openxmlformats.org/presentationml/2006/main", newcc.getOwnerDocument());
						tableControl.insertBefore(tblPr, tableControl.getFirstChild());
					}
					tblPr.appendChild(imported);
				}
			} else {
				if (fullTableStyle == null) {
					currentStyleElement.getParent().removeChild(currentStyleElement);
				} else {
					String theValue = fullTableStyle.getAttributeValue(SlideDocument.val);
					currentStyleElement.setAttribute(SlideDocument.val, theValue);
				}
			}
			List<XdmElement> paras = XdmHelper.descendants(tableControl, SlideDocument.p);
			// 如果是段落，移除段落引用样式
			for (XdmElement para : paras) {
				XdmElement np = XdmHelper.Element(para, paraStylePath);
				if (np != null)
					np.getParent().removeChild(np);
			}
		}
	}

	/*
	 * 将实例文档的部分设置同步到模板文档实例上
	 */
	private void copyTemplateSettings(SlideDocument document, XmtTemplate sourceTemplate) {
		// Copies company, period and scheme plus the report path, marks the template as a report,
		// and appends _ and the target's current doc type to the source GUID, so g1 and Summary
		// give g1_Summary.
		XmtTemplate template = document.getTemplate();
		template.getInstance().getContexts().company = sourceTemplate.getInstance().getContexts().company;
		template.getInstance().getContexts().reportEndDate = sourceTemplate.getInstance().getContexts().reportEndDate;
		template.getInstance().getContexts().reportStartDate = sourceTemplate.getInstance().getContexts().reportStartDate;
		template.getInstance().getContexts().scheme = sourceTemplate.getInstance().getContexts().scheme;
		template.setReportTemplatePath(sourceTemplate.getReportTemplatePath());
		template.setReportGuid(new StringBuilder().append(sourceTemplate.getReportGuid()).append("_")
				.append(template.getDocType().toString()).toString());
		template.setIsReport(true);
	}

	/**
	 * For a removable item exactly one action runs, chosen by the order of the checks below, so an
	 * item flagged for both empty table and empty row only has its table considered. Non-item
	 * mappings recurse into their children, except annotation regions, whose controls are queued
	 * for removal and not descended into.
	 */
	private void applyCellConvert(IMapInfo mapInfo, List<XdmElement> emptyTableControls,
			List<XdmElement> hideRowCandidate, List<XdmElement> removingContentControls) {
		MapItemType mapItem = null;
		if (mapInfo instanceof MapItemType) {
			mapItem = mapInfo instanceof MapItemType ? (MapItemType) mapInfo : null;
			if (mapItem != null && isEmptyRemovable(mapItem)) {
				if (CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveEmptyTable)) {
					collectTupleElements(mapItem, emptyTableControls);
				} else if (CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveEmptyRow)) {
					collectControls(mapItem, hideRowCandidate);
					removeEmptyColumns(mapItem);
				} else if (CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveEmptyCol)
						|| CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveEmptyRowCol)) {
					removeEmptyColumns(mapItem);
				} else if (CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveEmptyRegion)) {
					collectRegionControl(mapItem, removingContentControls);
				} else if (CellConvertType.contains(mapItem.getCellConvertType(), CellConvertType.RemoveLineEmptyCell)) {
					collectMatchingElements(mapItem, hideRowCandidate, true);
					removeEmptyRow(mapItem);
				}
			}
		} else {
			// 标注移除
			if (mapInfo instanceof MapRegion && ((MapRegion) mapInfo).isAnnotation()) {
				MapRegion mapRegion = (MapRegion) mapInfo;
				SdContentControl control = this.currentFile.getDocument()
						.getContentControlFromName(mapRegion.getName());
				if (control != null && !removingContentControls.contains(control)) {
					removingContentControls.add(control);
				}
				return;
			}

			if (mapInfo.getChildren() != null) {
				for (IMapInfo m : mapInfo.getChildren()) {
					applyCellConvert(m, emptyTableControls, hideRowCandidate, removingContentControls);
				}
			}
		}
	}

	/**
	 * Collects candidates for the whole mapping subtree first and removes them afterwards:
	 * controls and regions, then tables, then rows and paragraphs. Column and row removals
	 * triggered during collection happen at once.
	 */
	private void cleanupEmptyCells(IMapInfo mapInfo) {
		List<XdmElement> emptyTableControls = new ArrayList<XdmElement>();
		List<XdmElement> hideRowCandidate = new ArrayList<XdmElement>();
		HashMap<String, XdmElement> processChList = new HashMap<String, XdmElement>();
		HashMap<String, XdmElement> ptKeyValues = new HashMap<String, XdmElement>();
		List<XdmElement> removingContentControls = new ArrayList<XdmElement>();

		applyCellConvert(mapInfo, emptyTableControls, hideRowCandidate, removingContentControls);

		removeElements(removingContentControls);
		removeElements(emptyTableControls);
		removeElements(hideRowCandidate);
	}

	/**
	 * Removes the nearest tr ancestor of the item's first control, but only when that control is
	 * in a table and empty by isPlaceholderOrEmpty; the name test ignores case, and intern lets ==
	 * match the literal.
	 */
	private void removeEmptyRow(MapItemType item) {
		if (item == null)
			return;
		SdContentControl contentControl = this.currentFile.getDocument().getContentControlFromName(item.getName());
		if (contentControl == null)
			return;

		if (contentControl.getOwnerTable() == null)
			return;

		if (!isPlaceholderOrEmpty(contentControl)) {
			return;
		}

		XdmElement p = contentControl.getParent();

		while (p != null) {
			if (p.getLocalName().toUpperCase().intern() == "TR") {
				p.getParent().removeChild(p);
				return;
			}
			p = p.getParent();
		}
	}

	/**
	 * Works on the normalized logical grid of the item's table. A column counts as empty until a
	 * mapped item control in it shows non-placeholder, non-blank text. A row whose mapped cells
	 * are all empty and in which some cell asks for RemoveEmptyRow is removed at once, directly or
	 * together with a wrapping control that is a child of the table. Afterwards every column that
	 * stayed empty and has a cell asking for RemoveEmptyCol is removed.
	 */
	private void removeEmptyColumns(MapItemType item) {
		if (item == null)
			return;
		SdContentControl contentControl = this.currentFile.getDocument().getContentControlFromName(item.getName());
		if (contentControl == null)
			return;
		SdTable sdTable = contentControl.getOwnerTable();
		if (sdTable == null)
			return;
		HashMap<Integer, SdLogicRow> emptyRowDic = new HashMap<Integer, SdLogicRow>();
		HashMap<Integer, Boolean> emptyColDic = new HashMap<Integer, Boolean>();
		int rindex = -1;
		int cindex = -1;
		sdTable.NormalizeMatrix();
		boolean flagColEmpty = true;
		Boolean emptyDicEntry;
		boolean flagRowEmpty = true;
		String value;
		Object mItem;
		SdContentControl contentControlRow;
		int i;

		List<Integer> removeCollection = new ArrayList<Integer>();

		for (SdLogicRow sdMatrixrow : sdTable.getLogicRows()) {
			rindex++;
			cindex = -1;
			flagRowEmpty = true;
			boolean currentRowFlag = false;
			for (SdLogicCell sdMatrixCell : sdMatrixrow.getCells()) {
				// The empty-column map is sized from the first row's cell count, so a column
				// beyond that width only gets an entry once a cell in it has content and is never
				// removed.
				if (emptyColDic.keySet().size() <= 0) {
					for (i = 0; i < sdMatrixrow.getCells().size(); i++) {
						flagColEmpty = true;
						emptyColDic.put(i, flagColEmpty);
					}
				}
				cindex++;
				contentControlRow = sdMatrixCell.getContentControl();
				if (contentControlRow == null)
					continue;
				String tag = contentControlRow.getTag();

				mItem = mapping.tryGetMapping(tag);
				if (mItem != null) {
					MapItemType mapItemT = (MapItemType) (mItem instanceof MapItemType ? mItem : null);
					if (mapItemT != null) {
						value = contentControlRow.getInnerText();
						if (CellConvertType.contains(mapItemT.getCellConvertType(), CellConvertType.RemoveEmptyRow))
							currentRowFlag = true;
						if (CellConvertType.contains(mapItemT.getCellConvertType(), CellConvertType.RemoveEmptyCol))
							if (!removeCollection.contains(cindex))
								removeCollection.add(cindex);
						if (!contentControlRow.isShowingPlchdr() && !StringUtils.isEmpty(StringUtils.trim(value))) {
							emptyColDic.put(cindex, false);
							flagRowEmpty = false;
						}
					}
				}
			}
			if (flagRowEmpty)
				if (!emptyRowDic.containsKey(rindex))
					emptyRowDic.put(rindex, sdMatrixrow);
			if (emptyRowDic.containsKey(rindex) && (currentRowFlag) && emptyRowDic.get(rindex) != null) {
				SdRow removeRow = sdTable.getRows().get(rindex);
				XdmElement p = removeRow.getParent();
				if (p != null) {
					XdmElement pp = p.getParent();
					SdContentControl ctt = pp instanceof SdContentControl ? (SdContentControl) pp : null;
					if (ctt == null)
						p.removeChild(removeRow);
					else {
						if (ctt.getParent() == sdTable)
							sdTable.removeChild(ctt);
						else {
							LoggingService.warn(String.format("科目%1$s的列未能移除", item.getName()));
						}
					}
				}
			}

		}

		for (int k : emptyColDic.keySet()) {
			emptyDicEntry = emptyColDic.get(k);
			if (!emptyDicEntry || !removeCollection.contains(k))
				continue;
			try {
				sdTable.RemoveColumn(k, 1, mapping);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


  // 数字放大倍数
  private HashMap<MapItemType, BigDecimal> monetarySums = new HashMap<MapItemType, BigDecimal>();

  /**
   * Queues the control of the item's parent region when every mapped item control inside it is
   * empty; a control already queued is not added twice.
   */
  private void collectRegionControl(MapItemType mapping, List<XdmElement> cc)
  {
    if (mapping == null || cc == null)
    {
      return;
    }
    MapRegion region = mapping.getParent() instanceof MapRegion
        ? (MapRegion) mapping.getParent() : null;
    if (region != null)
    {
      SdContentControl cc_1 = currentFile.getDocument()
          .getContentControlFromName(region.getName());
      if (cc.contains(cc_1))
      {
        return;
      }
      if (allControlsEmpty(cc_1))
      {
        cc.add(cc_1);
      }
    }
  }

  /**
   * Detaches each element from its current parent; elements that have no parent are skipped.
   */
  private <T extends XdmElement> void removeElements(Iterable<T> matches)
  {
    for (XdmElement en : matches)
    {
      XdmElement parent = en.getParent();
      if (parent != null)
        parent.removeChild(en);
    }
  }

  private void collectControls(MapItemType mapping, List<XdmElement> list)
  {
    collectMatchingElements(mapping, list, false);
  }

  /**
   * For every control of the item outside tables, looks for the nearest enclosing paragraph it may
   * remove: with controlMode only the control itself must be empty, otherwise every mapped item
   * control in the paragraph. When the first paragraph does not qualify the search continues
   * outward. A control with no paragraph ancestor is queued itself when empty.
   */
  private void collectMatchingElements(MapItemType mapping,
      List<XdmElement> list, boolean controlMode)
  {
    if (mapping == null || list == null)
    {
      return;
    }
    List<SdContentControl> cc = currentFile.getDocument()
        .getContentControlsFromName(mapping.getName());
    for (SdContentControl controlItem : cc)
    {
      if (isInTable(controlItem))
        continue;

      // find the nearest Element(p)
      XdmElement parent = controlItem.getParent();
      boolean paraFlag = false;
      while (parent != null && parent.getNodeNature() != 1)
      {
        if ("p".equals(parent.getLocalName()))
        {
          paraFlag = true;
          // A paragraph already queued ends the scan for all remaining controls of this item, not
          // only this one.
          if (list.contains(parent)) // 已经处理过
          {
            return;
          }
          boolean canRemove =
              controlMode ? isPlaceholderOrEmpty(controlItem) : allControlsEmpty(parent);
          if (canRemove)
          {
            list.add(parent);
            break;
          }
        }
        parent = parent.getParent();
      }
      // not contained by paragraph element(p)
      if (paraFlag == false)
      {
        if (isPlaceholderOrEmpty(controlItem) && !list.contains(controlItem))
          list.add(controlItem);
      }
    }
  }

  private void collectTupleElements(MapItemType mapping, List<XdmElement> list)
  {
    // Queues the table around the item's control when all its mapped item controls are empty. The
    // paragraph before the table goes too when it has no controls or only ones mapped to
    // multiples; any other mapped control stops the method. When that paragraph had controls or
    // blank text, the paragraph before it is also queued if it has no controls.
    if (mapping == null || list == null)
    {
      return;
    }
    XdmElement tuple = null;
    SdContentControl cc = currentFile.getDocument()
        .getContentControlFromName(mapping.getName());

    Map<String, XdmElement> temp = new HashMap<String, XdmElement>();
    // findTableAncestor returns its element through the map under "temp".
    boolean findOk = findTableAncestor(cc, temp);
    tuple = temp.get("temp");

    if (!findOk)
    {
      return;
    }

    if (list.contains(tuple))
    {
      return;
    }
    if (allControlsEmpty(tuple))
    {
      list.add(tuple);

      // 应迭代处理
      XdmElement p = findPrecedingParagraph(tuple);
      if (p != null)
      {
        List<XdmElement> children = XdmHelper.descendants(p, SlideDocument.sdt);
        if (children == null || children.size() == 0)
        {
          list.add(p);
        }
        else
        {
          for (XdmElement e : children)
          {
            if (!(e instanceof SdContentControl))
            {
              continue;
            }
            SdContentControl cc1 = (SdContentControl) e;
            IMapInfo mi = this.mapping.tryGetMapping(cc1.getTag());
            if (mi != null && !(mi instanceof MapMultiple))
            {
              return;
            }
          }
          list.add(p);
        }

        if ((children != null && children.size() > 0)
            || StringUtils.isEmpty(StringUtils.trim(p.getInnerText())))
        {
          p = findPrecedingParagraph(p);
          if (p != null)
          {
            children = XdmHelper.descendants(p, SlideDocument.sdt);
            if (children == null || children.size() == 0)
            {
              list.add(p);
            }
          }
        }
      }
    }
  }

  /**
   * Returns the paragraph directly before tuple. When tuple is the first node of an sdtContent, it
   * looks before the enclosing control instead, but only for controls with a non-section mapping;
   * anything else gives null.
   */
  private XdmElement findPrecedingParagraph(XdmElement tuple)
  {
    XdmNode p1 = tuple.getPreviousSibling();
    if (p1 != null)
    {
      if (p1.getNodeType() == XdmNodeType.Element
          && "p".equals(p1.getLocalName()))
      {
        return (XdmElement) p1;
      }
    }
    else
    {
      XdmElement parent = tuple.getParent();
      if (parent != null && "sdtContent".equals(parent.getLocalName()))
      {
        p1 = parent.getParent();
        if (p1 != null)
        {
          if (!(p1 instanceof SdContentControl))
          {
            return null;
          }

          SdContentControl c1 = (SdContentControl) p1;
          IMapInfo mi = mapping.tryGetMapping(c1.getTag());
          if (mi == null) // 不需要向上迭代
          {
            return null;
          }
          if (mi instanceof MapSection)
          {
            return null;
          }

          p1 = p1.getPreviousSibling();
          if (p1 != null
              && p1.getNodeType() == XdmNodeType.Element
              && "p".equals(p1.getLocalName()))
          {
            return (XdmElement) p1;
          }
        }
      }
    }

    return null;
  }

  /**
   * && binds tighter than ||, so a control is empty when it shows its placeholder, or when its
   * text is blank and it is not a picture control. Text equal to the control's title also counts
   * as empty.
   */
  private boolean isPlaceholderOrEmpty(SdContentControl cc)
  {
    String content = cc.getInnerText();
    boolean empty =
        cc.isShowingPlchdr()
            || StringUtils.isEmpty(StringUtils.trim(content))
            && cc.getControlType() != SdContentControlType.wdContentControlPicture;
    if (!empty && !StringUtils.isEmpty(content))
    {
      if (content.equals(cc.getTitle()))
        empty = true;
    }
    return empty;
  }

  /**
   * Only sdt descendants mapped to item types are checked; unmapped ones are ignored, so an
   * element with none of them counts as empty.
   */
  private boolean allControlsEmpty(XdmElement parent)
  {
    List<XdmElement> children = XdmHelper.descendants(parent, SlideDocument.sdt);
    boolean flag = true;
    for (XdmElement ch : children)
    {
      SdContentControl cc =
          ch instanceof SdContentControl ? (SdContentControl) ch : null;
      if (cc == null)
        continue;
      String id = cc.getTag();
      boolean canRemove = false;
      IMapInfo mi = mapping.tryGetMapping(id);
      if (mi == null)
      {
        continue;
      }
      MapItemType mis =
          mi instanceof MapItemType ? (MapItemType) mi : null;
      if (mis == null)
      {
        continue;
      }
      canRemove = isPlaceholderOrEmpty(cc);
      if (!canRemove)
      {
        flag = false;
        break;
      }
    }
    return flag;
  }

  /**
   * Custom checkboxes and Measure or Scale cells are never removed for being empty; other items
   * need their empty decision set.
   */
  private boolean isEmptyRemovable(MapItemType mis)
  {
    if (mis != null && (mis.getControlType() != ControlType.CustomCheckbox)
        && (mis.getCellType() != ItemCellType.Measure && mis.getCellType() != ItemCellType.Scale)
        && mis.getEmptyDecision())
    {
      return true;
    }
    return false;
  }

  /**
   * Controls failing their applicability test are removed, then every confirm checkbox control is
   * removed regardless of its value.
   */
  private void removeHiddenControls()
  {
    // 未勾唯削除
    for (ContentControlBag bag : applicableBags)
    {
      IControlRegion regionInfo = bag.getMapping() instanceof IControlRegion
          ? (IControlRegion) bag.getMapping() : null;
      if (regionInfo == null)
      {
        continue;
      }

      boolean ret = false;
      Map<String, Boolean> temp1 = new HashMap<String, Boolean>();
      ApplyTo(regionInfo.getApplicableCtrl(), temp1);
      // ApplyTo reports its result through temp1 under the key temp as well as returning it.
      ret = (boolean) temp1.get("temp");

      if (!ret)
      {
        // Applicability 无法匹配，则删掉这个Control
        if (bag.getContentControl().getParent() != null)
        {
          bag.getContentControl().getParent()
              .removeChild(bag.getContentControl());
        }
      }
    }

    // 默认不勾唯削除
    for (ContentControlBag bag : bagsByMapping.values())
    {
      MapItemType mi = bag.getMapping() instanceof MapItemType
          ? (MapItemType) bag.getMapping() : null;
      if (mi != null && ControlType.ConfirmCheckbox.equals(mi.getControlType())
          && bag != null && bag.getContentControl() != null
          && bag.getContentControl().getParent() != null)
      {
        // ConfirmCheckbox处理
        bag.getContentControl().getParent().removeChild(bag.getContentControl());
      }
    }
  }

  /**
   * applicableCtrl holds alternatives split on |, each value@tag or just tag, which means the
   * value "true"; the value null stands for "". The result is true when any alternative's value
   * equals the value recorded in the checkbox bag of the mapping named by tag. "Yes@chk1|chk2" is
   * true when chk1 holds Yes or chk2 holds true. Tags without a checkbox bag never match.
   */
  public final boolean ApplyTo(String applicableCtrl,
      Map<String, Boolean> params)
  {
    params.put("temp", false);

    // 或逻辑
    String[] combination = applicableCtrl.split("[|]", -1);
    boolean bRet = false;
    for (String s : combination)
    {
      String[] factTagValuePair = s.split("[@]", -1);
      String id_or_value = factTagValuePair.length == 1 ? "true" : factTagValuePair[0];
      String tagName = factTagValuePair.length == 1 ? factTagValuePair[0] : factTagValuePair[1];

      ContentControlBag cc = null;
      IMapInfo value = mapping.tryGetMapping(tagName);
      if (value != null)
      {
        cc = bagsByMapping.get(value);
        if (cc != null)
        {
          // null不能对比，应该转为空字符串
          if (id_or_value.equals("null"))
          {
            id_or_value = "";
          }
          if (!id_or_value.equals(cc.getValue()))
          {
            continue;
          }
          else
          {
            bRet = true;
            params.put("temp", true);
            break;
          }
        }
      }
    }

    return bRet;
  }

  /**
   * Scales are cached per item. On a miss the item's control is bound: a bound fact's trimmed text
   * gives the scale, otherwise the control's text does. An item without a concept returns the
   * cache miss, null, which scaleValue treats as no division. A missing control is logged and also
   * returns null.
   */
  private BigDecimal resolveScale(MapItemType mi)
  {
    BigDecimal d = new BigDecimal(1);
    d = monetarySums.get(mi);
    if (d == null)
    {
      String scaleSum = "1";

      IContentControl icc = slide.getContentControl(mi.getName(), "");
      SdContentControl cc =
          icc instanceof SdContentControl ? (SdContentControl) icc : null;
      if (cc != null)
      {
        String factId = mi.getConcept();
        if (StringUtils.isEmpty(factId))
        {
          return d;
        }

        Fact f = bindFact(cc, mi, mi.getOwnerDocument());
        if (f == null)
        {
          // 从ScaleRef对应的Cell里读出Scale
          d = MapMultiple.GetScale(cc.getInnerText());

          monetarySums.put(mi, d);

        }
        else
        {
          // Scale使用财务结果项值而非单位标签
          scaleSum = f.getInnerText().trim();
          d = MapMultiple.GetScale(scaleSum);
          monetarySums.put(mi, d);
        }
      }
      else
      {
        LoggingService.Error("scaleRef not found: " + mi.getName());
      }
    }

    return d;
  }

  // fill mapping values into the slide's controls
  private void fillMappingValues(IMapInfo mi, Slide sf)
  {
    // Only leaf mappings act; containers recurse into their children, so multiples and parameters
    // anywhere in the tree are reached.
    List<IMapInfo> subMaps = mi.getChildren();
    if (subMaps == null || subMaps.size() < 1)
    {
      if (mi.getMapType() == MapType.Multiple)
      {
        MapMultiple maRef =
            mi instanceof MapMultiple ? (MapMultiple) mi : null;
        if (maRef != null)
        {
          // The multiple is reset to 0 first, so a control that yields nothing leaves it at 0,
          // which scaleValue treats as no scaling.
          maRef.setMultiple(0);

          IContentControl icc = sf.getContentControl(maRef.getName(), "");
          SdContentControl cc =
              icc instanceof SdContentControl ? (SdContentControl) icc : null;
          if (cc != null)
          {
            String factId = maRef.getConcept();
            if (!StringUtils.isEmpty(factId)) // 可能为空
            {
              Fact f = bindFact(cc, maRef, mapping);
              if (f != null)
              {
                // 从事实中读取比例尺
                maRef.setMultiple(f.getInnerText().trim());
              }
              else if (cc != null)
              {
                maRef.setMultiple(cc.text());
              }
            }
            else
            {
              maRef.setMultiple(cc.text());
            }
          }
        }
      }
      else if (mi.getMapType() == MapType.Parameter)
      {
        MapParameter mrc =
            mi instanceof MapParameter ? (MapParameter) mi : null;
        if (mrc != null && !StringUtils.isEmpty(mrc.getParamId()))
        {
          IContentControl icc = sf.getContentControl(mi.getName(), "");
          SdContentControl cc =
              icc instanceof SdContentControl ? (SdContentControl) icc : null;
          if (reportSetting != null && cc != null)
          {
            // Parameter ids split on commas and semicolons, full-width ones included, each take a
            // value from the report parameters; with several ids a missing value becomes "". When
            // the control text holds ? or _, the first run of whichever comes first is replaced,
            // so "Year ____ report" with value X gives "Year X report", and each further id fills
            // the next run. Otherwise the text is replaced whole.
            String contentText = cc.text();
            // ,|?|_ 替换
            String template = mrc.getParamId().replace(',', ';')
                .replace('，', ';').replace('；', ';');
            String[] ids = template.split("[;]", -1);
            for (String id : ids)
            {
              Object tmp = reportSetting.getParameters().get(id);
              if(ids.length > 1 && tmp == null){
            	  tmp = "";
              }
              if (tmp != null)
              {
                // replace the first run of '?' or '_' with the parameter value
                if (!StringUtils.isEmpty(contentText)
                    && (contentText.contains("?") || contentText
                        .contains("_")))
                {
                  int pos1 = 0;
                  char symbol = '?';
                  for (int i = 0; i < contentText.length(); i++)
                  {
                    if (contentText.charAt(i) == '?'
                        || contentText.charAt(i) == '_')
                    {
                      symbol = contentText.charAt(i);
                      break;
                    }
                  }
                  pos1 = contentText.indexOf(symbol);

                  StringBuilder sb = new StringBuilder(contentText);
                  sb.deleteCharAt(pos1);

                  // 找到下一个非?的位置
                  int pos2 = pos1;
                  while (pos2 < sb.length()
                      && sb.charAt(pos2) == symbol)
                  {
                    sb.deleteCharAt(pos2);
                  }
                  sb.insert(pos1, tmp.toString());

                  contentText = sb.toString();
                  cc.setText(contentText);
                  continue;
                }
                else
                {
                  if (tmp == null)
                  {
                    tmp = "";
                  }
                  cc.setText(tmp.toString());
                }
              }
            }
          }
        }
      }
      return;
    }

    for (IMapInfo mf : subMaps)
    {
      fillMappingValues(mf, sf);
    }
  }

  private List<MapSection> fillMapping(DocumentMapping maps, Slide slide)
  {
    // Runs fillMappingValues over every non-null top-level mapping for this slide.
    List<MapSection> forwards = new ArrayList<MapSection>();
    for (IMapInfo mf : maps.getMapItems())
    {
      // ignore item that is null
      if (mf == null)
      {
        continue;
      }

      fillMappingValues(mf, slide);

    }
    return null;
  }

  private static void logDebug(Object s)
  {
    LoggingService.debug(s.toString());
  }

  private static void logError(Object s)
  {
    LoggingService.Error(s.toString());
  }

  // return : remaining control count, or -1 when the section has no children
  private int processSection(SdContentControl sectionControl,
      MapSection section, DocumentMapping mapping, XdmElement parentStatementElm)
  {
    // A section with an applicability condition is queued for removeHiddenControls before anything
    // else, even when it has no children.
    if (!StringUtils.isEmpty(section.getApplicableCtrl()))
    {
      // collect section
      ContentControlBag toAdd = new ContentControlBag();
      toAdd.setMapping(section);
      toAdd.setContentControl(sectionControl);
      applicableBags.add(toAdd);
    }

    if (section == null || section.getChildren() == null)
    {
      return -1;
    }

    // Special setting 1 marks sections whose tuples matchesTuple identifies by tag; here it also
    // clears the text of every control nested in each tuple control before the tuple is built.
    int settingType = section.getSpecial();

    // insideTable decides whether an unbound item's cell content is converted by
    // removeContentInTable.
    boolean insideTable = slide.IsTableSection(sectionControl);
    int newCount = section.getChildren().size();
    int mapItemCount = section.getChildren().size();
    for (int rIdx = 0; rIdx < mapItemCount; rIdx++)
    {
      IMapInfo mrc = section.getChildren().get(rIdx);

      SdContentControl msc = null;
      String controlId = mrc.getName();

      IContentControl icc = null;
      try
      {
        icc = slide.getContentControl(controlId, "");
        msc = icc instanceof SdContentControl ? (SdContentControl) icc : null;
        if (msc != null)
        {
          msc.setInstancePath(this.instance.getDocumentURI());
        }
      }
      catch (RuntimeException ex)
      {
        LoggingService.Error(controlId);
        LoggingService.Error(ex);
      }
      if (msc == null)
      {
        newCount--;
        continue;
      }

      switch (mrc.getMapType())
      {
        case Item:
        case Measure:
        case Parameter:
        {
          MapItemType mis =
              mrc instanceof MapItemType ? (MapItemType) mrc : null;
          if (mis != null)
          {
            // try to find fact element
            if (bindFact(msc, mis, mapping) == null)
            {
              // Outside part builds an unbound item is subtracted, and inside a table its cell is
              // converted by the item's cell convert type.
              if (!buildingPart)
              {
                if (insideTable)
                {
                  // 处理表格单元格转换
                  slide.removeContentInTable(
                      msc,
                      mis.getCellConvertType());
                }
                newCount--;
              }
            }
            if (mis instanceof MapMultiple || mis instanceof MapMeasure)
            {
              newCount--;
            }
          }
        }
          break;

        /** for tuple **/
        case Tuple:
        {
          {
            // 元组无数据时清空其下所有控件的文本
            if (settingType == 1)
            {
              for (XdmElement en : XdmHelper.descendants(msc, SlideDocument.sdt))
              {
                SdContentControl last =
                    en instanceof SdContentControl ? (SdContentControl) en : null;
                if (last != null)
                {
                  last.setText("");
                }
              }
            }
          }

          MapTuple tuple =
              mrc instanceof MapTuple ? (MapTuple) mrc : null;
          if (tuple != null)
          {
            newCount--;

            try
            {
              newCount += buildTuple(msc, tuple, mapping,
                  this.instance);
            }
            catch (DataModelException e)
            {
              e.printStackTrace();
            }
          }
        }
          break;
        case Loop:
        {
          ForEach fc = mrc instanceof ForEach ? (ForEach) mrc : null;
          if (fc != null)
          {
            validateForEach(msc, fc, mapping, this.instance);
          }
        }
          break;
        case Region:
        {
          MapRegion regionIn =
              mrc instanceof MapRegion ? (MapRegion) mrc : null;
          // An empty child region outside part builds is removed from the slide under NoConvert or
          // replaced by its defined text; here the NoConvert case keeps the mapping and the loop
          // index.
          int val = processRegion(msc, regionIn, mapping, this.instance);
          if (regionIn != null && val == 0)
          {
            if (!buildingPart)
            {
              ConvertType ct = regionIn.getConvertSummaryRule();
              if (ct == ConvertType.NoConvert)
              {
                slide.removeContentInDocument(msc);
              }
              else if (ct == ConvertType.ConvertDefinedText)
              {
                mapping.removeChild(regionIn);
                slide.replaceContentInDocument(msc, regionIn);
              }
            }
          }
          newCount += val;
        }
          break;
        case Section:
        {
          MapSection sectionIn =
              mrc instanceof MapSection ? (MapSection) mrc : null;
          int val = processSection(msc, sectionIn, mapping, this.instance);
          if (sectionIn != null && val == 0) // 该章节已经无控件
          {
            if (!buildingPart)
            {
              ConvertType ct = sectionIn.getConvertSummaryRule();
              if (ct == ConvertType.NoConvert)
              {
                // no convert
                slide.removeContentInDocument(msc);
              }
              else if (ct == ConvertType.ConvertDefinedText)
              {
                mapping.removeChild(sectionIn);
                // 使用定义的静态文本替换
                slide.replaceContentInDocument(msc, sectionIn);
              }
            }
          }
          newCount += val;
        }
          break;
      }
    }

    return newCount;
  }

  private int processRegion(SdContentControl regionCC,
      MapRegion region, DocumentMapping mapping, XdmElement parentStatementElm)
  {
    // Mirrors processSection except that a child with no control still builds when it is a tuple,
    // unbound items are not converted inside tables, and NoConvert removals also drop the child
    // mapping and step rIdx and mapItemCount back.
    if (!StringUtils.isEmpty(region.getApplicableCtrl()))
    {
      ContentControlBag bag = new ContentControlBag();
      bag.setMapping(region);
      bag.setContentControl(regionCC);
      applicableBags.add(bag);
    }

    if (region == null || region.getChildren() == null)
    {
      return -1;
    }

    slide.IsTableSection(regionCC);
    int newCount = region.getChildren().size();
    int mapItemCount = region.getChildren().size();
    for (int rIdx = 0; rIdx < mapItemCount; rIdx++) // refChild
    {
      IMapInfo mrc = region.getChildren().get(rIdx);

      SdContentControl msc = null;
      String controlId = mrc.getName();

      IContentControl icc = null;
      try
      {
        icc = slide.getContentControl(controlId, "");
        msc = icc instanceof SdContentControl ? (SdContentControl) icc : null;
      }
      catch (RuntimeException ex)
      {
        LoggingService.Error(controlId);
        LoggingService.Error(ex.getMessage());
      }
      if (msc == null)
      {
        MapTuple tuple = mrc instanceof MapTuple ? (MapTuple) mrc : null;
        if (tuple != null)
        {
          try
          {
            newCount += buildTuple(null, tuple, mapping,
                this.instance);
          }
          catch (DataModelException e)
          {
            e.printStackTrace();
          }
        }
        else
        {
          newCount--;
        }
        continue;
      }

      switch (mrc.getMapType())
      {
        case Item:
        case Measure:
        case Parameter:
        {
          MapItemType mis =
              mrc instanceof MapItemType ? (MapItemType) mrc : null;
          if (mis != null)
          {
            // try to find fact element
            if (bindFact(msc, mis, mapping) == null)
            {
              if (!buildingPart)
              {
                newCount--;
              }
            }
            if (mis instanceof MapMultiple || mis instanceof MapMeasure)
            {
              newCount--;
            }
          }
        }
          break;

        /** for tuple **/
        case Tuple:
        {
          MapTuple tuple =
              mrc instanceof MapTuple ? (MapTuple) mrc : null;
          if (tuple != null)
          {
            newCount--;

            try
            {
              newCount += buildTuple(msc, tuple, mapping,
                  this.instance);
            }
            catch (DataModelException e)
            {
              e.printStackTrace();
            }
          }
        }
          break;
        case Loop:
        {
          ForEach fc = mrc instanceof ForEach ? (ForEach) mrc : null;
          if (fc != null)
          {
            validateForEach(msc, fc, mapping, this.instance);
          }
        }
          break;
        case Region:
        {
          MapRegion regionIn =
              mrc instanceof MapRegion ? (MapRegion) mrc : null;
          int val = processRegion(msc, regionIn, mapping, this.instance);

          if (regionIn != null && val == 0)
          {
            if (!buildingPart)
            {
              ConvertType ct = regionIn.getConvertSummaryRule();
              if (ct == ConvertType.NoConvert)
              {
                mapping.removeChild(regionIn);
                slide.removeContentInDocument(msc);
                rIdx--;
                mapItemCount--;
              }
              else if (ct == ConvertType.ConvertDefinedText)
              {
                mapping.removeChild(regionIn);
                slide.replaceContentInDocument(msc, regionIn);
              }
            }
          }
          newCount += val;
        }
          break;
        case Section:
        {
          MapSection sectionIn =
              mrc instanceof MapSection ? (MapSection) mrc : null;
          int val = processSection(msc, sectionIn, mapping, this.instance);
          if (sectionIn != null && val == 0) // 该章节已经无控件
          {
            if (!buildingPart)
            {
              ConvertType ct = sectionIn.getConvertSummaryRule();
              if (ct == ConvertType.NoConvert)
              {
                // no convert
                mapping.removeChild(sectionIn);
                slide.removeContentInDocument(msc);
                rIdx--;
                mapItemCount--;
              }
              else if (ct == ConvertType.ConvertDefinedText)
              {
                mapping.removeChild(sectionIn);
                // 使用定义的静态文本替换
                slide.replaceContentInDocument(msc, sectionIn);
              }
            }
          }
          newCount += val;
        }
          break;
      }
    }
    return newCount;
  }


	/**
	 * Facts already used by buildCustomItem when a tuple concept has a single fact, so a later
	 * tuple mapping with the same extended concept does not use it again.
	 */
	private List<Fact> factList = new ArrayList<>();

	private void validateForEach(SdContentControl control, ForEach loopTag, DocumentMapping mapInfo, XdmElement factSet) {
		if (loopTag != null && loopTag.getChildren() != null)
			return;
	}

	private int buildTuple(SdContentControl control, MapTuple tupleConfig, DocumentMapping mapInfo,
			XdmElement parentFact) throws DataModelException {
		// Builds one tuple mapping: finds its facts, gives each matching fact a control, cloning
		// the template control when needed, and fills nested tuples, member items and the repeated
		// rows after the control.
		if (tupleConfig == null || mapInfo == null) {
			LoggingService.debug("tuple映射为空：" + tupleConfig);
			return 0;
		}

		if (control == null) {
			// 处理扩展项目声明在tuple中
			if (tupleConfig.getXtype().equals("item")) {
				return buildCustomItem(tupleConfig, mapInfo, parentFact);
			}
			return 0;
		}

		// 标签循环
		if (!StringUtils.isEmpty(tupleConfig.getRowGroupKey()))
			return buildRowGroup(control, tupleConfig, mapInfo, parentFact);

		if (tupleConfig.getConcept() == null) {
			LoggingService.debug("tuple Concept为空：" + tupleConfig);
			return 0;
		}

		// 当前echo tag对应的tuple
		XbrlConcept tupleCorncept = findConcept(mapInfo, tupleConfig.getConcept());
		if (tupleConfig.getConcept().equals("clcid-cgi:GongSiQiTaGuPiaoJianKuang")) {

		}
		if (tupleCorncept == null || !tupleCorncept.isTuple()) {
			return 0;
		}

		List<Fact> facts = null;
		// Top-level tuples take their facts from factsByName; nested ones take the children of the
		// parent fact with the tuple's QName.
		if (parentFact == null || (parentFact instanceof XbrlInstance)) {
			// 在Instance下的Tuple
			QName conceptName = tupleCorncept.getQName();
			facts = factsByName.get(conceptName);
		} else if (parentFact instanceof Fact) {
			Fact parent = (Fact) parentFact;

			facts = parent.getFacts(tupleCorncept.getQName());
		}
		if (facts == null || facts.isEmpty())
			return 0;

		// Template controls are the siblings of control, itself included, tagged with the tuple's
		// name.
		List<? extends XdmElement> tupleControls = findControlsByTag(control.getParent(), tupleConfig.getName());
		
		if (tupleControls.isEmpty()) {
			LoggingService.Error(String.format("WordBuilder.BuildTuple：未能找到名称为：%1$s的元素", tupleConfig.getName()));
			return 0;
		}

		SdContentControl tupleControl;
		XdmElement lastControl = null;
		XdmElement lastRow = null;
		XdmNode tmpNode;
		
		int index = -1;
		// 第一个tuple元素的副本，用作复制模板
		SdContentControl firstControl = (SdContentControl) tupleControls.get(0);
		// A deep copy of the first template is taken before anything is filled, so every clone
		// starts from the unfilled template rather than from a filled row.
		tmpNode = firstControl.getOwnerDocument().importNode(firstControl, true);
		SdContentControl pageControl = tmpNode instanceof SdContentControl ? (SdContentControl) tmpNode : null;
		for (int i = 0; i < facts.size(); i++) {

			Fact fact = facts.get(i);
			// Only facts passing matchesTuple take a control; index counts matches, not facts.
			if (matchesTuple(fact,tupleConfig,mapInfo)) {
				index++;
				tupleControl = tupleControls.size() > index ? (SdContentControl)tupleControls.get(index) : null;
				if (tupleControl == null) {
					if (lastControl == null) {
						lastControl = tupleControls.get(tupleControls.size()-1);
					}
					// 复制tuple元素
					tmpNode = lastControl.getOwnerDocument().importNode(pageControl, true);
					tupleControl = tmpNode instanceof SdContentControl ? (SdContentControl) tmpNode : null;
					
					tupleControl.setSlide(this.slide);
					// A clone goes after the rows cloned for the previous fact when there were
					// any, otherwise after the last placed tuple control; its inner ids and
					// content are cleared before filling.
					lastControl.getParent().insertAfter(tupleControl, lastRow != null ? lastRow : lastControl);
					
					lastControl = tupleControl;
					if (tupleControl != null) {
						// 去除掉id
						tupleControl.clearContentControlsIdAndContent(mapInfo);
					}
				}
				
				// 复制tuple中的表格元素(ContentControl)
				lastRow = cloneTupleRows(tupleConfig, fact, tupleControl);

				if (tupleControl == null) {
					LoggingService.Error(String.format("Tuple XdmElement is null, id:%1$s tag:%2$s", fact.getId(),
							fact.getAttribute(XbrlBuilderBase.gbiccTag)));
					return 0;
				}
				// 处理TUPLE下的ECHO TAG
				for (IMapInfo echoTagInfo : tupleConfig.getChildren()) {
					switch (echoTagInfo.getMapType()) {
					case Tuple:
						// A nested tuple uses the first control of its name inside this tuple
						// control and takes its facts from the current tuple fact; extra controls
						// are logged and ignored.
						MapTuple childTuple = echoTagInfo instanceof MapTuple ? (MapTuple) echoTagInfo : null;

						if (childTuple != null) {
							List<? extends XdmElement> childTuples = tupleControl.getContentControls(tupleControl, childTuple.getName());
							if (childTuples.isEmpty()) {
								LoggingService.Error("Tuple.Tuple Control missing:" + tupleConfig.getName() + "."
										+ echoTagInfo.getName() + " " + tupleConfig.getConcept() + "/"
										+ childTuple.getConcept());
							} else {
								if (childTuples.size() > 1) {
									LoggingService.Error("Tuple.Tuple Control count > 1:" + tupleConfig.getName() + "."
											+ echoTagInfo.getName() + " " + tupleConfig.getConcept() + "/"
											+ childTuple.getConcept());
								}
								buildTuple((SdContentControl)(childTuples.get(0)), childTuple, mapInfo, fact);
							}
						}

						break;

					case Item:
					case Measure:
					case Multiple:
						MapItemType mapItem = echoTagInfo instanceof MapItemType ? (MapItemType) echoTagInfo : null;
						if (mapItem == null)
							throw new IllegalArgumentException("mapItem");

						List<? extends XdmElement> ccs = tupleControl.getContentControls(tupleControl, mapItem.getName());
						System.out.println("itemccs===" + ccs.size());
						// Members without a parent concept need exactly one control and fill from
						// the tuple fact; members with one fill their first control from the first
						// child tuple fact through fillRepeatedItem.
						if (StringUtils.isEmpty(mapItem.getParentConcept())) {
							if (ccs.size() == 0) {
								LoggingService.Error("Tuple.Item Control missing:" + tupleConfig.getName() + "."
										+ echoTagInfo.getName() + " " + tupleConfig.getConcept() + "/"
										+ mapItem.getConcept());
							} else if (ccs.size() > 1) {
								LoggingService.Error("Tuple.Item Control count > 1:" + tupleConfig.getName() + "."
										+ echoTagInfo.getName() + " " + tupleConfig.getConcept() + "/"
										+ mapItem.getConcept());
							} else if (ccs.size() == 1) {
								if (StringUtils.isEmpty(mapItem.getParentConcept())) {
									fillItem((SdContentControl)ccs.get(0), mapItem, mapInfo, fact);
								} else {
									fillRepeatedItem(mapItem, fact, (SdContentControl)ccs.get(0), mapInfo,
											0);
								}
							}
						} else {
							if (ccs.size() > 0) {
								fillRepeatedItem(mapItem, fact, (SdContentControl)ccs.get(0), mapInfo, 0);
							}
						}
						break;

					default:
						break;
					}
				}
				// 填充表格
				fillTableRows(tupleConfig, tupleControl, fact, mapInfo);
			}
		}
		// Returns the total fact count of the tuple concept, matched or not, which callers add to
		// their remaining-control counts.
		return facts.size();
	}

	/**
	 * Adds one table row for an extended tuple item that has no concept: it finds the region row
	 * model, picks the fact, locates a template row, copies it with one control per member cell,
	 * fills the cells and inserts the copy after the template row. Returns 0 in every case.
	 */
	private int buildCustomItem(MapTuple tupleConfig, DocumentMapping mapInfo, XdmElement parentFact) {
		if (!StringUtils.isEmpty((tupleConfig).getConcept())
				|| (tupleConfig).getExtendConcept() == null)
			return 0;

		// 取工厂类生成概念
		int itemCount = 0;
		if (getXbrlExtendBuilder() == null)
			return itemCount;

		// 找到父容器 RowModel
		IMapInfo parent = tupleConfig.getParent();
		IExtendRegion regionConfig = null;
		while (parent != null) {
			regionConfig = parent instanceof IExtendRegion ? (IExtendRegion) parent : null;
			if (regionConfig != null && regionConfig.getRowModel() != null)
				break;
			regionConfig = null;
			parent = parent.getParent();
		}

		if (regionConfig == null) {
			LoggingService.Error(String.format("WordBuilder.BuildCustomItem can not found Tuple:%1$s RowModel",
					tupleConfig.getName()));
			return 0;
		}

		// 构建概念
		XbrlConcept tupleCorncept = getXbrlExtendBuilder().BuildConcept((tupleConfig).getExtendConcept(),
				tupleConfig);
		if (tupleCorncept == null || !tupleCorncept.isTuple())
			return itemCount;

		List<Fact> facts = null;
		if (parentFact == null || (parentFact instanceof XbrlInstance)) {
			// 在Instance下的Tuple
			QName conceptName = tupleCorncept.getQName();
			facts = factsByName.get(conceptName);
		} else if (parentFact instanceof Fact) {
			Fact parent2 = (Fact) parentFact;

			facts = parent2.getFacts(tupleCorncept.getQName());
		}
		if (facts == null || facts.isEmpty())
			return itemCount;
		
		// A single fact is used at most once per builder. With several facts, the tuple's position
		// among the sibling item tuples with the same standard label selects the fact, so the
		// third such tuple takes the third fact; a position outside the fact list is logged and
		// skipped.
		Fact fact = null;
		if (facts.size() == 1) {
			//仅一个元素的时候
			fact = facts.get(0);
			if (factList.contains(fact)) {
				return itemCount;
			}
			factList.add(fact);
		}
		else {
			//多个时，无法区分，只能按顺序处理
			List<MapTuple> tuples = new ArrayList<MapTuple>();
			for(IMapInfo m: parent.getChildren())
			{
				MapTuple t = m instanceof MapTuple ? (MapTuple)m: null;
				if (t != null && "item".equals(t.getXtype())) {
					if (t.getExtendConcept().getStandardLabel().equals(tupleConfig.getExtendConcept().getStandardLabel())) {
						tuples.add(t);
					}
				}
			}
			int idx = tuples.indexOf(tupleConfig);
			if (idx<0||idx >= facts.size()) {
				LoggingService.warn(String.format("WordBuilder.BuildCustomItem facts count:%1$s, tuple index:%2$s", facts.size(), new Integer(idx)));
				return itemCount;
			}
			fact = facts.get(idx);
		}
		RowModel rowModel = regionConfig.getRowModel();

		// 获取定位项目
		IMapInfo locationTag = null;
		// The location member is the first item child whose concept equals the row model's
		// location concept; without one nothing is built.
		for (IMapInfo m : tupleConfig.getChildren()) {
			if (!(m instanceof MapItemType))
				continue;

			MapItemType t = m instanceof MapItemType ? (MapItemType) m : null;
			if (!t.getConcept().equals(rowModel.LocationConcept))
				continue;

			locationTag = t;
			break;
		}
		MapItemType liTag = locationTag instanceof MapItemType ? (MapItemType) locationTag : null;
		if (liTag == null)
			return itemCount;

		// 定位Tuple的数据源
		IMapInfo container = tupleConfig.getParent();
		// The location value has the form concept[property]; the regex keeps the text before [, so
		// "a:Cash[x]" gives "a:Cash". A value without [ leaves no match, and the group() calls
		// below then throw IllegalStateException.
		String conceptName = liTag.getValue();
		Matcher matcher = null;
		String conceptPattern = ".*(?=\\[)";
		String propertyPattern = "(?<=\\[).*(?=\\])";
		matcher = Pattern.compile(conceptPattern).matcher(conceptName);
		matcher.find();

		MapItemType locationMapItem = null;
		for (IMapInfo t : container.getChildren()) {
			MapItemType map = t instanceof MapItemType ? (MapItemType) t : null;
			if (map == null || !map.getConcept().equals(matcher.group()))
				continue;

			locationMapItem = map;
			break;
		}

		// 定位表格
		SdContentControl parentControl = slide.getContentControlFromName(container.getName());
		if (parentControl == null) {
			LoggingService.Error(String.format("WordBuilder.BuildCustomItem can not found Tuple:%1$s parentControl:%2$s",
					tupleConfig.getName(), container.getName()));
			return itemCount;
		}
		XdmElement stopCell = null;
		// The anchor cell is a control in the container's control whose source tag is the location
		// item's name, the last such one when several exist. Without a configured location item,
		// the sibling tuples before this one are searched, nearest first, then those after it.
		if (locationMapItem != null) {
			for (XdmElement element : XdmHelper.descendants(parentControl,SlideDocument.sdt)) {
				SdContentControl cc = (SdContentControl) element;
				if (locationMapItem.getName().equals(cc.getSourceTag())) {
					stopCell = element;
				}
			}
		} else {
			// 定位控件未配置
			// 在container中向上依次找定位项concept
			List<? extends IMapInfo> tuples = container.getChildren();
			int ss = tuples.indexOf(tupleConfig);
			for (int k = ss - 1; k >= 0; k--) {
				List<? extends IMapInfo> testItems = tuples.get(k).getChildren();
				for (IMapInfo t : testItems) {
					if (stopCell != null)
						break;

					MapItemType map = t instanceof MapItemType ? (MapItemType) t : null;
					if (map == null || !matcher.group().equals(map.getConcept()))
						continue;

					locationMapItem = map;
					for (XdmElement element : XdmHelper.descendants(parentControl,SlideDocument.sdt)) {
						if (locationMapItem.getName().equals(SdContentControl.getSourceTag(element))) {
							stopCell = element;
						}
					}
				}
			}

			// 若未找到，则在container中向下依次找定位项concept
			if (stopCell == null) {
				for (int k = ss + 1; k < tuples.size(); k++) {
					List<? extends IMapInfo> testItems = tuples.get(k).getChildren();
					for (IMapInfo t : testItems) {
						if (stopCell != null)
							break;

						MapItemType map = t instanceof MapItemType ? (MapItemType) t : null;
						if (map == null || !matcher.group().equals(map.getConcept()))
							continue;

						locationMapItem = map;
						for (XdmElement element : XdmHelper.descendants(parentControl,SlideDocument.sdt)) {
							SdContentControl cc = (SdContentControl) element;
							if (locationMapItem.getName().equals(cc.getSourceTag())) {
								stopCell = element;
							}
						}
					}
				}
			}
		}

		// Without an anchor, the container must hold exactly one table; its first row whose cell
		// count equals the number of non-VIRTUAL item members becomes the anchor.
		if (stopCell == null) {
			List<SdTable> tables = XdmHelper.GetTypedChildren(parentControl, "tbl");
			if (tables.isEmpty() || tables.size() > 1) {
				LoggingService.Error(String.format(
						"WordBuilder.BuildCustomItem can not found locationItem:%1$s, Tuple:%2$s, Parent:%3$s tables count:%4$s",
						matcher.group(), tupleConfig.getName(), container.getName(), tables.size()));
				return itemCount;
			}

			// 在指定表格进行定位
			// TrElement
			List<SdRow> trs = tables.get(0).getRows();
			int trCount = 0;
			for (IMapInfo child : tupleConfig.getChildren()) {
				if (child instanceof MapItemType && !child.getName().startsWith("VIRTUAL")) {
					trCount++;
				}
			}
			for (SdRow tr : trs) {
				if (tr.getCells().size() == trCount) {
					stopCell = tr;
					break;
				}
			}
			if (stopCell == null) {
				LoggingService.Error(String.format(
						"WordBuilder.BuildCustomItem can not found locationItem:%1$s, Tuple:%2$s item count:%3$s, Parent:%4$s tables count:%5$s",
						matcher.group(), tupleConfig.getName(), container.getName(), new Integer(trCount),
						tables.size()));
				return itemCount;
			}
		}

		// 从stopCell向上查找tr（节点类型1为文档节点）
		XdmElement trElement = null;
		XdmElement tmpCell = stopCell;
		while (tmpCell != null && tmpCell.getNodeNature() != 1) {
			if ("tr".equals(tmpCell.getLocalName())) {
				trElement = tmpCell;
				break;
			}
			tmpCell = tmpCell.getParent();
		}
		if (trElement == null)
			return itemCount;

		// 检查TUPLE虚拟ECHO TAG 与TR中的单元格个数是否一致
		List<XdmElement> tds = XdmHelper.GetTypedChildren(trElement, "tc");
		List<MapItemType> trMaps = new ArrayList<MapItemType>();
		for (IMapInfo tmp : tupleConfig.getChildren()) {
			if (tmp instanceof MapItemType && !tmp.getName().startsWith("VIRTUAL"))
				trMaps.add((MapItemType) tmp);
		}

		if (tds.size() != trMaps.size()) {
			LoggingService.Error(String.format("CustomItem %1$s's count is %2$s,  TrElement's count is %3$s",
					tupleConfig.getName(), trMaps.size(), tds.size()));
			return itemCount;
		}

		XdmDocument prevCellRootDoc = trElement.getOwnerDocument();
		// 生成新的TRElement
		XdmNode newNode = null;
		try {
			newNode = slide.importNode(trElement,true);
		} catch (DataModelException e) {
			e.printStackTrace();
		}

		XdmElement newTr = newNode instanceof XdmElement ? (XdmElement) newNode : null;
		if (newTr == null)
			return itemCount;

		// 构建单元格
		tds = XdmHelper.GetTypedChildren(newTr, "tc");
		SdContentControl cc = SdContentControl.create(prevCellRootDoc, tupleConfig.getName(), "", "");

		MapItemType item;
		SdCell oldCell;
		XdmElement sdtContent;
		// Each copied cell is paired with its item by position. A cell already inside an sdt below
		// the row has that sdt retagged; otherwise a new sdt named after the item is put after the
		// cell and the cell moved into it. Each gets the item's label as title, is cleared and
		// filled from the chosen fact.
		for (int i = 0; i < trMaps.size(); i++) {
			oldCell = (SdCell) tds.get(i);
			item = trMaps.get(i);
			XdmElement parentSdt = oldCell.getParent();
			SdContentControl newSdt = null;
			while (parentSdt != null && parentSdt != newTr) {
				if ("sdt".equals(parentSdt.getLocalName())) {
					newSdt = (parentSdt instanceof SdContentControl ? (SdContentControl) parentSdt : null);
					break;
				}
				parentSdt = parentSdt.getParent();
			}
			if (newSdt == null) {
				parentSdt = oldCell.getParent();
				newSdt = SdContentControl.create(prevCellRootDoc, item.getName(), "", "");
				sdtContent = XdmHelper.element(newSdt, "sdtContent");
				parentSdt.insertAfter(newSdt, oldCell);
				sdtContent.appendChild(oldCell);
			} else {
				newSdt.setTag(item.getName());
			}
			newSdt.setTitle(item.getLabel());
			oldCell.ClearControlValue(mapInfo);
			fillItem(newSdt, item, mapInfo, fact);
		}
		// 将newtr添加到cc中
		sdtContent = XdmHelper.element(cc, "sdtContent");
		// The filled row goes into a new sdt tagged with the tuple name, placed after the template
		// row, or after the sdt enclosing it when the row sits in an sdtContent.
		if (sdtContent != null) {
			sdtContent.appendChild(newTr);
			XdmElement tablePrevParent = trElement.getParent();
			if ("sdtContent".equals(tablePrevParent.getLocalName())) {
				XdmElement tc = tablePrevParent.getParent();
				tc.getParent().insertAfter(cc, tc);
			} else {
				trElement.getParent().insertAfter(cc, trElement);
			}
		}
		return itemCount;
	}

	private XbrlInstance refInstance;
	private String currency = "CNY";
	private XbrlStorage storage;
	private Set<Fact> factSet = new HashSet<Fact>();
	
	//匹配Tuple记录
	private boolean matchesTuple(Fact fact, MapTuple tuple, DocumentMapping map)
	{
		// Decides whether a tuple fact belongs to this tuple mapping. Inside a section with
		// special setting 1 only the fact's tag is compared with the tuple name. Otherwise a
		// catalog concept decides when set, and failing that any item member finding its fact.
		if (fact == null || tuple == null)
			return false;
		
		IMapInfo par = tuple.parent;
		while (par != null)
		{
			if (par.getMapType() == MapType.Section)
				break;
			par = par.getParent();
		}
		
		if (par != null && ((MapSection)par).getSpecial()==1)
		{
			return StringUtils.equals((String) fact.getTag(), tuple.name);
		}
		
		//正常情况
		List<Fact> fs = fact.getFacts();
		List<IMapInfo> details = tuple.getChildren();
		List<MapConcept> items = new ArrayList<MapConcept>();
		for (IMapInfo detail : details)
		{
			if (detail instanceof MapConcept)
				items.add((MapConcept) detail);
		}

		boolean valueFound = false;
		MapItemType itemMap = null;
		XbrlConcept concept = null;
		ContextBuilder contextBuilder = this.getContextBuilder(map);
		
		if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
		{
			//分类元素取值匹配
			concept = findConcept(map,tuple.getCatalogConcept());
			// With a catalog concept the fact matches when exactly one child fact has that concept
			// and its text equals the catalog value; no such child or several of them are logged
			// and do not match.
			List<Fact> localFacts = new ArrayList<Fact>();
			for (Fact f : fs)
			{
				if (concept != null && concept.equals(f.getConcept()))
					localFacts.add(f);
			}
			
			if (localFacts.isEmpty())
			{
				LoggingService.Error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s未找到。", tuple.getName(), tuple.getCatalogConcept()));
			}
			else if (localFacts.size() > 1)
			{
				LoggingService.Error(String.format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s存在多个值%3$s", tuple.getName(), tuple.getCatalogConcept(), localFacts));
			}
			else if (localFacts.size() == 1)
			{
				Fact curFact = localFacts.get(0);
				if (StringUtils.equals(curFact.getInnerText(), tuple.getCatalogConceptValue()))
					valueFound = true;
			}

			return valueFound;
		}
		else
		{
			// Without a catalog concept the fact matches once any item member finds exactly one
			// fact in its context among the tuple's children, or among the children of the nested
			// tuple named by its parent concept. Members whose concept is unknown or whose context
			// id is empty are skipped.
			for (MapConcept item : items)
			{
				itemMap = item instanceof MapItemType ? (MapItemType)item : null;
				concept = findConcept(map, item.getConcept());

				if (concept == null)
				{
					logger.error("concept not found: " + item.getConcept());
				}
				else if (itemMap != null)
				{
					QName q = concept.getQName();
					List<Fact> localFacts = fs;
					if (!StringUtils.isEmpty(itemMap.getParentConcept()))
					{
						//查找指定Tuple
						Fact localTuple = null;
						XbrlConcept parentConcept = findConcept(map, itemMap.getParentConcept());
						for (Fact f : fs)
						{
							if (parentConcept != null && parentConcept.equals(f.getConcept()))
							{
								localTuple = f;
								break;
							}
						}
						if (localTuple != null)
							localFacts = localTuple.getFacts();
					}
					
					String ctxId = contextBuilder.build(concept, itemMap);
					
					if (StringUtils.isEmpty(ctxId))
						continue; //匹配维度

					localFacts = filterFacts(localFacts, q, contextBuilder.getContext(ctxId), itemMap);
	
					if (localFacts != null && localFacts.size() == 1)
					{
						valueFound = true;
						break;
					}
				}
			}
			return valueFound;
		}					
	}

	//找到指定重复元素周围的重复行
	private void fillTableRows(MapTuple mapTuple, SdContentControl stopCC,Fact fact, DocumentMapping map)
	{
		// Walks the siblings after stopCC. Nodes outside a table are skipped; a row with mapped
		// member controls is filled from the i-th child tuple fact, starting at 1 because
		// buildTuple fills the control's own row from index 0. The walk ends at the first row
		// without mapped members or at a sibling sdt.
		XdmNode current = stopCC.getNextSibling();
		int i = 1;
		while (current != null)
		{
			XdmElement currentE = current instanceof XdmElement ? (XdmElement)current : null;
			if (!isInTable(currentE))
			{
				current = current.getNextSibling() instanceof XdmNode ? (XdmNode)current.getNextSibling() : null;
				continue;
			}
			
			if (currentE != null && "tr".equals(currentE.getLocalName()))
			{
				boolean found = false;
				for (XdmElement cell : XdmHelper.descendants(currentE, SlideDocument.sdt))
				{
					SdContentControl cc = cell instanceof SdContentControl ? (SdContentControl)cell : null;
					if (cc != null)
					{
						String tag = cc.getTag();
						for (IMapInfo detail : mapTuple.getChildren())
						{
							if (StringUtils.equals(detail.getName(), tag))
							{
								MapItemType item = detail instanceof MapItemType ? (MapItemType)detail : null;
								if (item != null)
								{
									found = true;
									fillRepeatedItem(item, fact, cc, map, i);
								}
							}
						}
					}
				}
				
				//无映射的行则停止
				if (found)
				{
					//继续下一行
					i++;
					current = current.getNextSibling() instanceof XdmNode ? (XdmNode)current.getNextSibling() : null;
					continue;
				}
				else
				{
					break;
				}
			}
			else if (currentE != null && "sdt".equals(currentE.getLocalName()))
			{
				break; //SDT停止
			}
			
			current = current.getNextSibling() instanceof XdmNode ? current.getNextSibling() : null;
		}
	}

	//填充Table直接关联元素的内容
	private void fillRepeatedItem(MapItemType item, Fact tuple,SdContentControl cell,DocumentMapping map,int currentIndex)
	{
		// 父元素不能为空
		if (StringUtils.isEmpty(item.getParentConcept()))
			return;

		List<Fact> facts = new ArrayList<Fact>();
		for (Fact child : tuple.getFacts())
		{
			//过滤属性Fact
			if (child.isTuple())
				facts.add(child);
		}
		
		if (facts.size() >= currentIndex + 1)
		{
			//填充Facts
			fillItem(cell, item, map, facts.get(currentIndex));
		}
	}
		
	//创建此单元格所在列的重复行
	private XdmElement cloneTupleRows(MapTuple mapTuple, Fact fact, SdContentControl stopCC) throws DataModelException
	{
		// Builds extra rows under a table tuple control when its fact has more than one child
		// tuple. The new row copies the controls of members with a parent concept; every other
		// member gets an empty cell that continues a vertical merge started in the original cell,
		// keeping its grid span. Returns the copy placed right after stopCC, or null when nothing
		// is cloned.
		if (mapTuple == null || fact == null || stopCC == null)
			return null;

		List<Fact> facts = new ArrayList<Fact>();
		for (Fact child : fact.getFacts())
		{
			//过滤属性Fact
			if (child.isTuple())
				facts.add(child);
		}
		if (facts.size() <= 1)
		{
			return null;
		}

		if (isInTable(stopCC))
		{
			XdmElement content = XdmHelper.element(stopCC, "sdtContent");
			XdmElement trElement = XdmHelper.element(content, "tr");
			if (trElement != null)
			{
				//创建克隆行
				SdContentControl trCC = (SdContentControl)createElement("w", "tr",stopCC.getOwnerDocument());
				//创建sdt列
				List<XdmElement> trSDTs = XdmHelper.GetTypedChildren(trElement, "sdt");
				for (XdmElement child : trSDTs)
				{
					SdContentControl cc = child instanceof SdContentControl ? (SdContentControl)child : null;
					
					if (cc != null)
					{
						String name = cc.getTag();
						
						for (IMapInfo detail : mapTuple.getChildren())
						{
							MapItemType item = detail instanceof MapItemType ? (MapItemType)detail : null;
							if (item != null && StringUtils.equals(name, item.getName()))
							{
								if (!StringUtils.isEmpty(item.getParentConcept()))
								{
									XdmNode na = cc.getOwnerDocument().importNode(cc, true);
									SdContentControl nc = na instanceof SdContentControl ? (SdContentControl)na : null;
									trCC.appendChild(nc);
								}
								else
								{
									//合并列
									XdmElement vMerge = XdmHelper.descendantAny(cc, SlideDocument.vMerge);
									XdmElement ele = findTaggedElement(trSDTs, detail.getName());
									
									if (vMerge == null)
									{
										vMerge = createElement("vMerge", stopCC.getOwnerDocument());
										//再向TcPr添加
										XdmElement tcPr = XdmHelper.descendantAny(cc, SlideDocument.tcPr);
										if (tcPr != null)
											tcPr.appendChild(vMerge);
									}
									//设置起点
									vMerge.setAttribute(SlideDocument.val, "restart");

									//添加列新元素
									SdContentControl tc = (SdContentControl)createElement("tc", stopCC.getOwnerDocument());
									XdmElement tcPr = createElement("tcPr", stopCC.getOwnerDocument());
									XdmElement tcW = createElement("tcW", stopCC.getOwnerDocument());
									XdmElement vmNew = createElement("vMerge", stopCC.getOwnerDocument());
									XdmElement pNew = createElement("p", stopCC.getOwnerDocument());
									tcPr.appendChild(tcW);
									tcPr.appendChild(vmNew);
									if (ele != null)
									{
										XdmNode na = ele.getOwnerDocument().importNode(ele, true);
										tcPr.appendChild( na);
									}
									tc.appendChild(tcPr);
									tc.appendChild(pNew);
																		
									trCC.appendChild(tc);
								}
							}
						}
					}
				}

				//克隆多行
				XdmElement trClone = null;
				// Each of the facts.size() - 1 copies is inserted directly after stopCC, so three
				// child tuples add two rows and the returned element, the last copy, sits
				// immediately after stopCC; trCC is cleared again before each copy is taken.
				for (int i = 1; i < facts.size(); i++)
				{
					trCC.clearContentControlsIdAndContent(this.mapping);
					XdmNode rowCopy = stopCC.getOwnerDocument().importNode(trCC, true);
					XdmNode newNode = stopCC.getParent().insertAfter((XdmElement) rowCopy, stopCC);
					trClone = newNode instanceof XdmElement ? (XdmElement)newNode : null;
				}

				return trClone;
			}
		}
		
		return null;
	}
	
	private XdmElement findTaggedElement(Iterable<XdmElement> list, String tag)
	{
		// Returns the sdtContent/tc/tcPr/gridSpan element of the first control with the tag, or
		// null; cloneTupleRows copies it so the merged cell spans the same grid columns.
		for (XdmElement child : list)
		{
			SdContentControl cc = child instanceof SdContentControl ? (SdContentControl)child : null;
			if (cc != null)
			{
				if (tag.equals(cc.getTag()))
				{
					return XdmHelper.Element(cc, gridSpanPath);
				}
			}
		}
		
		return null;
	}
	
	//创建XbrlElement
	private XdmElement createElement(String localName,XdmDocument document)
	{
		return this.createElement( "w", localName,document);
	}
	
	//创建XbrlElement
	private XdmElement createElement(String prefix, String localName,XdmDocument document)
	{
		return createElement( prefix, localName, "http://schemas.openxmlformats.org/presentationml/2006/main",document);
	}
	
	/**
	 * All overloads create SdContentControl instances, by default with prefix w and the
	 * presentationml main namespace, which is what lets cloneTupleRows cast the tr and tc it
	 * creates to SdContentControl.
	 */
	private XdmElement createElement(String prefix, String localName, String nsURI,XdmDocument document)
	{
		return new SdContentControl(prefix, localName,  nsURI,document);
	}
	
	private boolean isInTable(XdmElement element)
	{
		// True when a tbl ancestor appears before the walk reaches a node of nature 1, the
		// document node; a null element gives false.
		if (element == null)
			return false;

		XdmElement par = element.getParent();
		while (par != null)
		{
			//节点类型为1时停止查找
			if (par.getNodeNature() == 1)
				return false;

			if ("tbl".equals(par.getLocalName()))
			{
				return true;
			}
			par = par.getParent();
		}

		return false;
	}
	
	private boolean findTableAncestor(XdmElement element, Map<String, XdmElement> table)
	{
		// Same walk as isInTable, but hands the table found back in the map under the key temp.
		if (element == null)
			return false;
		
		XdmElement par = element.getParent();
		while (par != null)
		{
			if (par.getNodeNature() == 1)
				return false;

			if ("tbl".equals(par.getLocalName()))
			{
				table.put("temp", par);
				return true;
			}
			par = par.getParent();
		}


		return false;
	}

	private List<SdContentControl> findControlsByTag(XdmElement node,String tag)
	{
		// Looks only at node's direct children; returns null for a null node or empty tag and an
		// empty list when nothing matches.
		if (node == null || StringUtils.isEmpty(tag))
			return null;

		List<SdContentControl> list = new ArrayList<SdContentControl>();

		for (XdmElement child : node.elements())
		{
			SdContentControl cc = (child instanceof SdContentControl) ? (SdContentControl)child : null;
			if (cc != null && tag.equals(cc.getTag()))
				list.add(cc);
		}
	
		return list;
	}

			
	public final void removeBlank(SlideDocumentFile doc)
	{
		
	}
	
	@Override
	public XbrlStorage getStorage() {
		// Created lazily on first request and kept for the builder's lifetime.
		if (storage == null)
		{
			storage = XbrlStorage.createStorage(0, "http://zip.local/");
		}
		return storage;
	}
	
	@Override
	public IContentControl getRange(IWordDocument doc,String bookmark) {
		return null;
	}
	
	@Override
	public XmtTemplate getActiveTemplate() {
		return this.activeTemplate;
	}
	
	@Override
	public String getLabel(TaxonomySet dts,XbrlConcept concept) {
		// Returns the text of the first label whose language starts with zh and whose role is
		// empty or the standard label role; without one, the concept's prefixed name, or "" for a
		// null concept.
		if(dts == null)
			dts = instance.getOwnerDTS() ;
		if (concept != null && dts != null)
		{
			String lang = "zh";
			for (Label label : concept.getLabels(dts))
			{
				String tag = label.getLang();

				if (StringUtils.isEmpty(tag) || !tag.startsWith(lang))
					continue;

				// 优先返回指定的非评注类标签
				String role = label.getRole();
				if (StringUtils.isEmpty(role) || "http://www.dalvibex.org/2003/role/label".equals(role))
				{
					return label.getInnerText();
				}
			}
		}

		return concept != null ? concept.getPrefixedName() : "";
	}
	@Override
	public DocumentMapping getMapping() {
		return mapping;
	}
	
	@Override
	public Set<Fact> getInapplicableFacts() {
		return factSet;
	}
	
	@Override
	public TaxonomySet getTaxonomySet() {
		// Prefers the instance's DTS and falls back to the taxonomy set captured in the
		// constructor.
		return instance != null ? instance.getOwnerDTS() : taxonomySet;
	}
	
	@Override
	public Map<QName, List<Fact>> getAllFacts() {
		
		// Returns the per-concept map built in setXbrlInstance when present, otherwise computes it
		// from the instance.
		if(this.factsByName != null)
			return this.factsByName;
		
		return instance != null ? instance.getAllFacts(true) : null ;
	}
	
	@Override
	public Object getParameterValue(String key) {
		return null;
	}
	
	@Override
	public final String getCurrentPeriodDurationContextId() {
		return this.durationContextId;
	}
	
	@Override
	public final String getCurrentPeriodInstantContextId() {
		return this.instantContextId;
	}
	
	private DocumentMapping refMapping;
	
	public final DocumentMapping getRefMapping(){
		return this.refMapping;
	}
	
	public final void setRefMapping(DocumentMapping value){
		this.refMapping = value;
	}

	public AttachedFileList getAttachedFiles() {
		return attachedFiles;
	}

	public void setAttachedFiles(AttachedFileList value){
		this.attachedFiles = value;
	}

	/**
	 * On every slide's root, declares the markup-compatibility prefix, reusing an existing one or
	 * else mc, plus the w10, w14 and wp14 prefixes, and lists w14 and wp14 as ignorable so readers
	 * that do not know them may skip their content. A failure on one slide is printed and the next
	 * slide is still processed.
	 */
	private void addNamespaces(SlideDocument slideDocument)
	{
		Map<?, Slide> slides = slideDocument.getSlides();
		if (slides != null && slides.size() > 0)
		{
			for (Slide slide : slides.values())
			{
				try
				{
					XdmElement ele = slide.getDocumentElement();

					String prefix = ele.getPrefixOfNamespace("http://schemas.openxmlformats.org/markup-compatibility/2006");
					if(StringUtils.isEmpty(prefix)){
						prefix = "mc";
						ele.setAttribute("xmlns:" + prefix, "http://schemas.openxmlformats.org/markup-compatibility/2006");
					}
					
					ele.setAttribute("xmlns:w10", "urn:schemas-microsoft-com:office:word");
					ele.setAttribute("xmlns:w14", "http://schemas.microsoft.com/office/word/2010/wordml");
					ele.setAttribute("xmlns:wp14", "http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing");
					ele.setAttribute(prefix+":Ignorable", "w14 wp14");
				}
				catch (Exception e)
				{
					e.printStackTrace();	
				}
			}

		}

	}
	
	public final void dispose() {
		
	}
}
