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

/**
 * Fills the content controls of a slide document from the facts of an XBRL instance, and builds
 * the contexts and units that new facts need.
 */
public class SlideBuilder implements IBuilder {

	private static final Logger logger = LoggerFactory.getLogger(SlideBuilder.class);

	private XbrlInstance instance;
	private XbrlInstance secondaryInstance;

	private ContextBuilder contextBuilder;
	private UnitBuilder unitBuilder;
	private ReportSetting reportSetting;
	private String currReportFullFileName;
	private String instanceFullFileName;
	private XbrlUrlResolver urlResolver;

	private SlideDocument partDocument;
	private DocumentMapping documentMapping;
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
	private Slide slide;
	private SlideDocument slideDocument;
	private SlideDocumentFile currentFile;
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

	public final String getInstanceDirName() {
		if (!StringUtils.isEmpty(getInstanceFullFileName())) {
			// A bare file name has no parent, so this can return null rather than "".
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

	private Map<QName, List<Fact>> factsByName;
	private Collection<String> excludedNames;

	private boolean overrideWordValue = true;


	protected Map<String, Object> supportInfo = new HashMap<>();

	private ProcessContext processContext;

	@Override
	public final ProcessContext getProcessContext() {
		// Created on first use with the current taxonomy set.
		if (processContext == null)
			processContext = new ProcessContext(taxonomySet);
		return processContext;
	}

	public final void setReportSetting(ReportSetting value) {
		reportSetting = value;
		// A null setting clears the excluded names but keeps the last override flag.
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

	private UnitBuilder getUnitBuilder() {
		// Created on first use, so the secondary instance and report must already be set.
		if (unitBuilder == null)
			unitBuilder = new UnitBuilder(this, secondaryInstance, report);
		return unitBuilder;
	}

	@Override
	public final XbrlInstance getXbrlInstance() {
		return instance;
	}

	/**
	 * The secondary instance is the same object as the primary one. A null instance gives an empty
	 * fact index instead of null.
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


	public SlideBuilder(SlideReport report, XbrlInstance instance) {
		// A null instance is replaced by an empty one. If that cannot be created, the taxonomy
		// comes from the report.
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
	 * Builds an instance under a placeholder URI whose only content is a schemaRef to the XBRL
	 * core entry file. It returns null if the document cannot create an instance.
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
	 * The template and its instance contexts must be non-null. Dates are calculated before the
	 * contexts are read.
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

	@Override
	public final String getPeriodStartDate() {
		// An empty start date defaults to January 1 of the end date's year, taken from its first
		// four characters.
		if (StringUtils.isEmpty(periodStartDate) && !StringUtils.isEmpty(periodEndDate)) {
			periodStartDate = periodEndDate.substring(0, 4) + "-01-01";
		}
		return periodStartDate;
	}

	public final void setPeriodEndDate(String value) {
		periodEndDate = value;
		// A start date set later still overrides this default. The constructors set the start
		// before the end, so an explicit start wins.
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
	 * Must be set before createStdUnits, which turns it into an "iso4217:" unit.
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

	private void createStdUnits() {
		sharesUnit = getUnitBuilder().createStdUnit("shares");
		pureUnit = getUnitBuilder().createStdUnit("pure");
		currencyUnit = getUnitBuilder().createStdUnit("iso4217:" + currencyCode);
	}

	private void buildContexts(DocumentMapping mapping) {
		ContextBuilder contextBuilder = getContextBuilder(mapping);
		// The duration context spans start to end, and the instant context sits at the end date.
		durationContextId = contextBuilder.build(getPeriodStartDate(), getPeriodEndDate());
		this.instantContextId = contextBuilder.build(null, getPeriodEndDate());
	}

	/**
	 * Every concept kind reads the plain control text. A runtime failure is logged and gives "".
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
	 * Path.startsWith compares whole name elements, so "/a/bc" does not count as inside "/a/b".
	 */
	private static boolean isInsideFolder(String baseDir, String path) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}

	private String getImageMimeType(String fileName) {
		String fmt = "image/jpeg";
		int p = fileName.lastIndexOf(".");
		// A name with no dot, with only a leading dot, or ending in a dot defaults to JPEG.
		if (p <= 0 || p == (fileName.length() - 1))
			return fmt;
		// The extension is interned so that the == checks against the literals compare equal. An
		// unknown extension such as "jpg" gives "image/jpg".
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

	private void fillContentControl(SdContentControl control, XbrlConcept concept, String value, MapItemType item,
			List<Fact> facts) {

		if (ControlType.Picture.equals(item.getControlType())) {

			try {
				// URLDecoder turns '+' into a space, so a file name that contains '+' is looked up
				// with a space.
				String docUri = URLDecoder.decode(instance.getDocumentURI(), "UTF-8");
				String UnurlValue = URLDecoder.decode(value, "UTF-8");


				// If the document URI has no '/', this throws, and the outer catch skips the
				// picture.
				String baseDir = docUri.substring(0, docUri.lastIndexOf("/")).replace("file:/", "");
				String fileName = PathUtil.makePath(baseDir, UnurlValue);
				// Both paths are made canonical before the check, so ".." segments and links
				// cannot resolve to a file outside the instance folder.
				if (!isInsideFolder(baseDir, fileName)) {
					throw new IOException("Picture file is outside the instance folder: " + UnurlValue);
				}


				// The relationship id is the decoded file name with its dots removed, so
				// "logo.png" gives "rIDlogopng". Every control that uses the same file points at
				// the same id.
				String rid = "rID" + UnurlValue.replace(".", "");

				List temp = XdmHelper.GetTypedChildren(control, "blip");
				if (temp != null && temp.size() > 0) {
					((XdmElement) temp.get(0)).setAttribute("r:embed", rid);

					List temp2 = XdmHelper.GetTypedChildren(control, "showingPlcHdr");
					if (temp2 != null && temp2.size() > 0) {
						((XdmElement) temp2.get(0)).getParent().removeChild((XdmNode) temp2.get(0));
					}
				}

				InputStream is = null;

				if (this.urlResolver != null) {
					InputSource k = this.urlResolver.resolveEntity(null, null, fileName);
					is = k.getByteStream();
				} else {
					File imagefile = new File(fileName);
					is = new FileInputStream(imagefile);
				}

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {

					IOUtils.copy(is, bos);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The stream is closed even if the copy fails. A failed copy only prints the
					// error, and the part may then get empty or partial bytes.
					is.close();
				}

				PackagePartName partName = PackagingURIHelper
						.createPartName(new URI("/word/media/" + UnurlValue));

				// A media part is created only the first time a file name is seen. Later controls
				// reuse it, and only the first image's bytes are stored.
				if (slide.getPackage().getPart(partName) == null) {
					String contentType = getImageMimeType(UnurlValue);
					slide.getPackage().createPart(partName, contentType, bos);
				}

				XdmElement xfrm = XdmHelper.descendantAny(control, SlideDocument.xfrm);

				if (xfrm != null) {

					XdmElement ext = XdmHelper.childrenAny(xfrm, SlideDocument.ext);

					if (ext != null)
						try {
							// Worked numbers: if cx is 6200000 and the image is 400 by 300 pixels,
							// then j is 4000000 and k is 3000000, so the frame shrinks to 4000000
							// by 3000000. Only images narrower than 620 pixels make j smaller than
							// cx. Wider ones keep cx and only get cy = cx * height / width. Any
							// failure here, such as a missing attribute or an image that ImageIO
							// cannot read, leaves the sizes as they were.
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

							XdmElement extent = XdmHelper.descendantAny(control, SlideDocument.extent);
							if (extent != null) {
								// The same scaling is applied to the extent element, so that it
								// stays consistent with xfrm/ext.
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

				if (!StringUtils.isEmpty(item.getSelectOptions())) {
					XmtSelect select = currentFile.getTemplate().getOptions().getSelectById(item.getSelectOptions());
					if (select != null) {
						String text = select.getText(value);
						// If the select has no text for the value and the cell is a Measure, the
						// value is resolved against the control instead.
						if (value.equals(text) && item.getCellType().equals(ItemCellType.Measure)) {
							text = resolveValue(value, control);
						}
						value = text;
					}
				}

				if (item.getControlType().equals(ControlType.CustomCheckbox)
						|| item.getControlType().equals(ControlType.ConfirmCheckbox)) {
					markCheckboxes(control, item, value);
				} else if (item.getControlType().equals(ControlType.DatePicker)) {
					Date Date = new Date(0);
					boolean k = false;
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						Date = fmt.parse(value);
						k = true;
					} catch (ParseException e) {
					}

					// The fixed label replaces the value only when no date format is applied. A
					// value that parses still gets formatted by the control's date format.
					if (StringUtils.startsWith(value, "9999")) {
						value = "永续";
					}

					boolean m = false;

					if (k) {
						XdmElement temp = XdmHelper.Element(control, datePickerFormatPath);
						if (temp != null) {
							String dateFormat = temp.getAttributeValue(SlideDocument.val);
							if (!StringUtils.isEmpty(dateFormat)) {
								try {
									String dateValue = new SimpleDateFormat(dateFormat).format(Date);
									// A format that uses only slashes gets its dashes swapped for
									// slashes in the output.
									if (dateFormat.contains("/") && !dateFormat.contains("-")) {
										dateValue = dateValue.replace('-', '/');
									}
									control.setText(dateValue);


									m = true;
								} catch (RuntimeException e) {
									LoggingService.Error(e);
								}
							}

						}

					}

					if (!m) {
						control.setText(value);
					}
				} else {

					boolean a = false;
					if (concept.isMonetaryItem()) {

						StringBuilder sb = new StringBuilder();
						String ref = item.getUnitRef();
						String keyValue = "";

						MapItemType k = null;
						IMapInfo iinfo = mapping.tryGetMapping(ref);
						if (iinfo != null) {
							k = (MapItemType) ((iinfo instanceof MapItemType) ? iinfo : null);

							if (k != null) {
								XmtSelect select = currentFile.getTemplate().getOptions().getSelectById(k.getSelectOptions());
								if (select != null) {

									if (!StringUtils.isEmpty(k.getConcept())) {
										XbrlConcept aconcept = findConcept(mapping, k.getConcept());
										IContentControl content = slide.getContentControl(k.getName(), "");
										SdContentControl cc = (SdContentControl) ((content instanceof SdContentControl) ? content : null);
										keyValue = select.getValue(getControlText(cc, aconcept));

									}

									for (Fact fact : facts) {
										String k3 = fact.getUnitRef();

										QName numerator = getNumeratorMeasure(k3);

										// A fact is listed only when its unit ref differs from the
										// selected key and it has a numerator measure whose local
										// name also differs.
										if (!keyValue.equals(k3)
												&& (numerator != null && !numerator.getLocalPart().equals(keyValue))) {
											a = true;
											String valueK = scaleValue(item, mapping, fact.getInnerText());
											String seltext = select.getText(fact.getUnitRef());
											sb.append(String.format("%1$s %2$s;", seltext, valueK));

										}
									}
									if (a) {
										// This drops the trailing ';', so two facts give "A 1;B
										// 2".
										value = sb.deleteCharAt(sb.length() - 1).toString();
									}
								}
							}

						}
					}

					if (!a && value != null) {
						if (concept.isSimpleNumeric()) {
							control.setText(GbiccStringUtils.MapItemFormat(value, item));
						} else if (concept.isNonNumeric()) {
							control.setText(value, this.urlResolver);
						} else
							control.setText(value);
					} else {
						// The paragraph count is taken before and after setText, so that the
						// paragraphs added by the multi-unit text can be trimmed with delSpace.
						int i = control.getParaLength();
						control.setText(value);
						if (i != 0) {
							int p = control.getParaLength();
							control.delSpace(p - i);
						}
					}

					// The blank flag follows the final text, including the combined multi-unit
					// value.
					control.setBlank(StringUtils.isEmpty(value));
				}


				if (!StringUtils.isEmpty(getCurrReportFullFileName())) {
					if (documentMapping != null) {

						List listsb = XdmHelper.GetTypedChildren(control, "tbl");
						if (listsb.size() > 0) {
							// The tables' source document is opened only once, from a copy named
							// "<report>.tmp.docx", and reused for every later control.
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

								// Table styles are copied only when exactly one mapping equals
								// this item. Otherwise a warning is logged and the tables are left
								// as filled.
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

				// Removing dataBinding detaches the control from its bound custom XML, so the text
				// filled here is what the document shows.
				if (item.isBinding()) {
					XdmElement dataBinding = XdmHelper.descendantAny(control, SlideDocument.dataBinding);
					if (dataBinding != null)
						dataBinding.getParent().removeChild(dataBinding);
				}

				// The placeholder is applied after the content is set, because it depends on the
				// filled state.
				applyPlaceholder(control, currentFile.getTemplate());

			} catch (RuntimeException e) {
				e.printStackTrace();
				LoggingService.Error(e.getMessage());
			}

		}

	}

}
