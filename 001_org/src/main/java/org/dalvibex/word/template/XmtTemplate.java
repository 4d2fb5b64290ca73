/*
 * Holds one report template: its template-wide attributes plus child parts (app info, XBRL
 * instance, parameter groups, options, data source). A template is loaded from JSON or XML; an XML
 * template may carry its whole body encrypted in an sse or sm4 child. It is written back as XML
 * through a StAX writer. Loading reads the root attributes first, then the namespaced child
 * elements, and every XML load path ends by stripping the REPORT_END_DATE period date from report
 * templates. The child parts, the template paths and the alias table are created lazily and cached
 * in fields, so the values they depend on should be set before they are first used.
 */
package org.dalvibex.word.template;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.CryptoHelper;
import net.gbicc.xbrl.core.MsgLevel;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.report.StoreMeta;
import org.dalvibex.word.template.custom.ItemAlias;
import org.dalvibex.word.template.custom.StdDocument;
import org.dalvibex.word.template.mapping.AxisType;
import org.dalvibex.word.template.mapping.BooleanEnum;
import org.dalvibex.word.template.mapping.PickType;
import org.dalvibex.word.utils.XdmHelper;

import system.io.IOHelper;
import system.io.Path;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.CoreDataModel;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.XQItemType;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import system.security.Sm4Utils;
import system.xml.XmlBoolean;

/**
 * A template to be use to generate report.
 * <p>
 * A template is known as a single XBRL report in XML format.A template contains
 * all info to present a report, including parameters, data sources, instance
 * definitions.
 * </p>
 * <p>
 * A report processing is usually get started from template node.
 * </p>
 */
public class XmtTemplate extends XmtNode {

	private static final Logger logger = Logger.getLogger(XmtTemplate.class);
	private StdDocument stdDocument;
	/**
	 * Null means not yet determined; isDimensional fills it in from the DTS files.
	 */
	private Boolean dimensional;
	private String fileName;
	private String title;
	private List<XmtParameters> parameters;
	private XmtOptions options;
	private String reportTemplatePath;

	// 注意有全路径
	private String templateFullPath;
	/**
	 * Set from the isReport attribute; when true, every XML load removes the REPORT_END_DATE
	 * period date.
	 */
	private boolean report;
	private DocType docType = DocType.Full;
	private boolean enableNegatedLabel;
	/**
	 * Defaults to true and is always written back as isOtherYears.
	 */
	private boolean otherYears = true;
	/**
	 * Null and BooleanEnum.None both mean unset; only True or False are written on save.
	 */
	private BooleanEnum degradeCheck;
	private BooleanEnum patchMapping;
	/**
	 * Null means unset, and the attribute is then omitted on save.
	 */
	private Boolean checkSingleTaggedItem;
	/**
	 * Only a false value is persisted, as autoEnableNegatedLabel="false".
	 */
	private boolean autoEnableNegatedLabel = true;
	private AxisType axisType = AxisType.Inherited;
	private String detailCodeTitle;
	private boolean underlineText;
	private boolean outputCalcDetailAllFacts;
	/**
	 * 0 decides by report type, 1 forces the balance test on, and any other value turns it off;
	 * see isBalanceTest.
	 */
	private int balanceTest;

	/**
	 * Shared Jackson mapper used only by fromFile for JSON templates, configured once in the
	 * static block.
	 */
	private static ObjectMapper jsonMapper;
	static {
		synchronized (XmtTemplate.class) {

			// Dates in JSON are read and written as year-month-day text.
			SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
			jsonMapper = new ObjectMapper();
			jsonMapper.setDateFormat(ft);
			// 忽略空值、null值
			try {
				jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
				jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			} catch (Throwable e) {
			}
			try {
				// Unknown JSON fields and unresolved object ids do not fail deserialization, so
				// JSON with extra properties still loads; a failure to apply these settings is
				// ignored.
				jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				jsonMapper.configure(DeserializationFeature.FAIL_ON_UNRESOLVED_OBJECT_IDS, false);
			} catch (Throwable e1) {
			}

		}
	}

	/**
	 * Load a template from a json or xml file.
	 * <p>
	 * 文件不存在时返回新的空模板。
	 * </p>
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static XmtTemplate fromFile(String file) throws IOException {
		// A missing file is not an error: the caller gets a fresh template with a new guid and the
		// title New Template.
		if (!new File(file).exists())
			return new XmtTemplate();

		// The trimmed content picks the format: a leading brace means JSON, and anything else is
		// parsed as XML.
		String content = IOHelper.readAllUtf8(file).trim();
		if (content.startsWith("{")) {
			try {
				// The JSON path bypasses the XML loader, so fileName stays unset and no
				// REPORT_END_DATE removal runs.
				return jsonMapper.readValue(content, XmtTemplate.class);
			} catch (Exception e) {
				logger.error("parse template json error", e);
				throw new IOException(e);
			}
		}

		XmtTemplate template = new XmtTemplate();
		try {
			XdmDocument doc = new XdmDocument(new CoreDataModel(""));
			doc.loadXml(content);
			// load returns quietly for a root not named template, so such a file yields a template
			// holding only constructor defaults.
			template.load(doc.getDocumentElement());
			// fileName is recorded only after the element has been read without error.
			template.fileName = file;
		} catch (Exception e) {
			// XML parse or load failures surface as an IOException wrapping the cause, after the
			// finally step has run.
			throw new IOException(e);
		} finally {
			// 移除dei字段
			template.removeReportEndDatePeriodDate();
		}
		return template;
	}

	public BooleanEnum getPatchMapping() {
		// Null is reported as BooleanEnum.None, so callers never see null.
		return patchMapping == null ? BooleanEnum.None : patchMapping;
	}

	public void setPatchMapping(BooleanEnum patchMapping) {
		this.patchMapping = patchMapping;
	}

	/**
	 * 完整输出计算公式明细，包括空项。
	 * <p>
	 * 计算公式类型规则校验， 会检测未上报的事实项
	 * </p>
	 */
	public boolean isOutputCalcDetailAllFacts() {
		return outputCalcDetailAllFacts;
	}

	public void setOutputCalcDetailAllFacts(boolean value) {
		this.outputCalcDetailAllFacts = value;
	}

	public boolean isUnderlineText() {
		return underlineText;
	}

	public void setUnderlineText(boolean underlineText) {
		this.underlineText = underlineText;
	}

	public String getDetailCodeTitle() {
		return detailCodeTitle;
	}

	public void setDetailCodeTitle(String detailCodeTitle) {
		this.detailCodeTitle = detailCodeTitle;
	}

	public StdDocument getStdDocument() {
		return stdDocument;
	}

	public void setStdDocument(StdDocument doc) {
		this.stdDocument = doc;
	}

	/**
	 * 值降级机制，该属性指示是否检查照上一期值降级
	 * <p>
	 * Get if current document check degrade value from last period.
	 * </p>
	 * <p>
	 * 有本期期初值的，有数据时使用为降级。无数据时，降级未True且同类型报告能找到上期时，降级到上期。
	 * </p>
	 */
	public BooleanEnum getDegradeCheck() {
		return degradeCheck == null ? BooleanEnum.None : degradeCheck;
	}

	public void setDegradeCheck(BooleanEnum degradeCheck) {
		this.degradeCheck = degradeCheck;
	}

	public boolean isOtherYears() {
		return otherYears;
	}

	public void setOtherYears(boolean isOtherYears) {
		this.otherYears = isOtherYears;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public boolean isDimensional() {
		// A cached true or false skips the DTS scan.
		if (this.dimensional != null)
			return this.dimensional;
		// Scans the non-XDT files of every DTS for the xbrldi namespace; a match caches true.
		for (XmtDts dts : this.getInstance().getAllDts()) {
			for (XmtFile file : dts.getNonXdtFiles()) {
				if ("http://dalvibex.org/2006/xbrldi".equals(file.namespaceURI)) {
					this.dimensional = true;
					break;
				}
			}
		}

		// When no DTS references the namespace, the field stays null, so false is returned and the
		// scan repeats on later calls.
		return this.dimensional != null ? this.dimensional : false;
	}

	public void setDimensional(boolean value) {

		// Comparing against the computed value turns a call that changes nothing into a no-op, so
		// no file entry is added twice.
		if (this.isDimensional() == value)
			return;

		this.dimensional = value;

		// Switching on makes sure every DTS references the xbrldi schema; switching off only
		// changes the flag and leaves existing file entries in place.
		if (this.dimensional) {
			for (XmtDts dts : this.getInstance().getAllDts()) {
				boolean find = false;

				for (XmtFile file : dts.getNonXdtFiles()) {
					if ("http://dalvibex.org/2006/xbrldi".equals(file.namespaceURI)) {
						find = true;
						break;
					}
				}

				if (!find)
					// if file not found, add it.
				{
					// Appended to the same list isDimensional scans, so later checks find the
					// namespace on this DTS.
					XmtFile file = new XmtFile(dts);
					file.setXdtFile(true);
					file.prefix = "xbrldi";
					file.namespaceURI = "http://dalvibex.org/2006/xbrldi";
					file.officialFile = "http://www.dalvibex.org/2006/xbrldi-2006.xsd";
					dts.getNonXdtFiles().add(file);
				}
			}
		}

	}

	private String reportName;
	private String guid;
	/**
	 * Stored under the lowercase attribute name reportguid in load and save.
	 */
	private String reportGuid;

	private String regulator;

	private String reportClass;
	private String reportType;

	private String industry;

	private String reportFiles;

	private String guidelineDate;
	private String xdbVersionDate;

	private String version;

	/**
	 * Read from and written as the reportMonthDay attribute, and exposed to bindings as
	 * $REPORT_MONTH_DAY.
	 */
	private String reportMonthDay;

	public String getReportName() {
		return reportName;
	}

	public String getGuid() {
		return guid;
	}

	public String getReportGuid() {
		return reportGuid;
	}

	public String getRegulator() {
		return regulator;
	}

	public void setRegulator(String value) {
		this.regulator = value;
	}

	public String getReportClass() {
		return reportClass;
	}

	public void setReportClass(String value) {
		this.reportClass = value;
	}

	public String getReportType() {
		// Null comes back as an empty string so callers can use string methods directly; save
		// still reads the raw field and omits a null type.
		return null == reportType ? "" : reportType;
	}

	public void setReportType(String _reportType) {
		reportType = _reportType;
	}

	public void setReportName(String value) {
		this.reportName = value;
	}

	public String getReportFiles() {
		return reportFiles;
	}

	public String getGuidelineDate() {
		return guidelineDate;
	}

	public String getXdbVersionDate() {
		return xdbVersionDate;
	}

	public String getVersion() {
		return version;
	}

	public String getReportMonthDay() {
		return reportMonthDay;
	}

	private XmtAppInfo appInfo;

	/**
	 * Get template global setting information.
	 * <p>
	 * 获取报告的全局配置信息。
	 * </p>
	 */
	public XmtAppInfo getAppInfo() {
		// Created on first access; because save writes every part that is non-null, calling this
		// getter alone makes an appInfo element appear in the next save.
		if (null == appInfo)
			this.appInfo = new XmtAppInfo(this);
		return appInfo;
	}

	private XmtInstance instance;

	/**
	 * Get XBRL Instance information.
	 * 
	 * @return
	 */
	public XmtInstance getInstance() {
		// Same lazy creation as getAppInfo; once created, the instance is written on save.
		if (instance == null)
			this.instance = new XmtInstance(this);
		return instance;
	}

	public void setInstance(XmtInstance value) {
		this.instance = value;
	}

	private XmtDataSource dataSource;

	public XmtDataSource getDataSource() {
		// Created on demand like the other parts, so a later save emits a connection element.
		if (dataSource == null)
			dataSource = new XmtDataSource(this);
		return dataSource;
	}

	public void setDataSource(XmtDataSource xmtDataSource) {
		this.dataSource = xmtDataSource;
	}

	public void setReportGuid(String value) {
		this.reportGuid = value;
	}

	public List<XmtParameters> getParameters() {
		// An empty list created here adds nothing on save, because the write loop has no groups to
		// visit.
		if (this.parameters == null)
			this.parameters = new ArrayList<XmtParameters>();
		return this.parameters;
	}

	public final void setIsReport(boolean value) {
		this.report = value;
	}

	public XmtOptions getOptions() {
		// Creating options here means a later save writes an options element.
		if (this.options == null)
			this.options = new XmtOptions(this);
		return this.options;
	}

	/**
	 * Leaves title and guid unset, unlike the no-argument constructor.
	 */
	public XmtTemplate(XmtNode parent) {
		super(parent);
	}

	public XmtTemplate() {
		super(null);
		this.title = "New Template";
		// A random UUID with its dashes removed gives a 32-character hex guid.
		this.guid = UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Groups keep insertion order; parameter lookups search them in that order and stop at the
	 * first match.
	 */
	public void addParameters(XmtParameters ps) {
		if (this.getParameters() == null)
			this.parameters = new ArrayList<XmtParameters>();

		this.getParameters().add(ps);
	}

	/**
	 * Load from xml file.
	 * 
	 * @param fileName
	 * @throws IOException
	 */
	public void load(String fileName) throws IOException {
		// Loader errors propagate to the caller, and the finally block runs the REPORT_END_DATE
		// removal whether or not the load succeeded.
		try {
			XdmDocument doc = new XdmDocument(new CoreDataModel(""));
			doc.load(fileName);

			XdmElement ele = doc.getDocumentElement();
			this.load(ele);
			// fileName changes only after the element has been read.
			this.fileName = fileName;
		} finally {
			// 移除dei字段
			this.removeReportEndDatePeriodDate();
		}
	}

	/**
	 * Load from xml string.
	 * 
	 * @param xmlString
	 */
	public void loadXml(String xmlString) {
		// XML syntax errors are logged and rethrown as IllegalArgumentException; fileName is left
		// as it was.
		try {
			XdmDocument doc = new XdmDocument(new CoreDataModel(""));
			try {
				doc.loadXml(xmlString);
				XdmElement ele = doc.getDocumentElement();
				this.load(ele);
			} catch (XMLStreamException e) {
				logger.error("parse template xml error", e);
				throw new IllegalArgumentException(e);
			}
		} finally {
			// 移除dei字段
			this.removeReportEndDatePeriodDate();
		}
	}

	/**
	 * Load from xdm element.
	 * 
	 * @param ele
	 */
	public void load(XdmElement ele) {
		// undo dei.
		try {
			// A null root or a root not named template leaves the object unchanged; the finally
			// step still runs.
			if (ele == null || !ele.getLocalName().equals("template")) {
				return;
			}

			XdmElement template = ele;

			// 判断是否为加密文件
			XdmElement encrypted_SSE = XdmHelper.element(template, "sse");
			// An sse child holds the whole template encrypted with DES; its decrypted text is
			// parsed, and that document's root replaces ele for every later step.
			if (encrypted_SSE != null) {
				// 直接解密取值
				XdmDocument innerDoc = new XdmDocument();
				try {
					innerDoc.loadXml(CryptoHelper.decryptDES(encrypted_SSE.getInnerText(), "REPLACE_WITH_DES_KEY"));
					ele = innerDoc.getDocumentElement();
				} catch (XMLStreamException e) {
					// Decryption or parse failures are only printed, so loading continues with the
					// outer element.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Without sse, an sm4 child is tried the same way, decrypted with SM4 in ECB mode.
				encrypted_SSE = XdmHelper.element(template, "sm4");
				if (encrypted_SSE != null) {
					// 直接解密取值
					XdmDocument innerDoc = new XdmDocument();
					try {
						innerDoc.loadXml(Sm4Utils.decryptEcb(encrypted_SSE.getInnerText()));
						ele = innerDoc.getDocumentElement();
					} catch (XMLStreamException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			try {
				// process attributes.
				for (Node att : ele.getAttributes()) {
					// Interning makes the == comparisons below against string literals valid,
					// since Java interns literals.
					String attName = att.getLocalName().intern(); // 属性名称
					String attVal = att.getStringValue(); // 属性值
					if ("docType" == attName) {
						// 报告类型
						if (!StringUtils.isEmpty(attVal)) {
							// valueOf throws for a name that is not a DocType constant; only
							// DataModelException is caught, so that exception ends the load after
							// the finally step.
							docType = DocType.valueOf(attVal);
						}
					} else if ("enableNegatedLabel" == attName) {
						// 是否启用负标签
						this.setEnableNegatedLabel(XmlBoolean.valueOf(attVal));
					} else if ("title" == attName) {
						// 标题
						this.title = attVal;
					}

					else if ("guidelineDate" == attName) {
						// 指引日期
						this.guidelineDate = attVal;
					} else if ("xdbVersionDate" == attName) {
						// 模板编排日期
						this.xdbVersionDate = attVal;
					} else if ("guid" == attName) {
						this.guid = attVal;
					} else if ("regulator" == attName) {
						this.regulator = attVal;
					} else if ("reportClass" == attName) {
						// 父标签
						this.reportClass = attVal;
					} else if ("reportType" == attName) {
						// 子标签
						this.reportType = attVal;

					} else if ("reportName" == attName) {
						this.reportName = attVal;
					} else if ("version" == attName) {
						this.version = attVal;
					} else if ("industry" == attName) {
						this.industry = attVal;
					} else if ("isReport" == attName) {
						report = XmlBoolean.valueOf(attVal);
					} else if ("reportMonthDay" == attName) {
						// 月度天数
						this.reportMonthDay = attVal;
					} else if ("reportguid" == attName) {
						this.reportGuid = attVal;
					} else if ("reportFiles" == attName) {
						this.reportFiles = attVal;
					} else if ("reportTemplatePath" == attName) {
						this.setReportTemplatePath(attVal);
					} else if ("isOtherYears" == attName) {
						otherYears = XmlBoolean.valueOf(attVal);
					} else if ("degradeCheck" == attName) {
						// Only true or 1 count as True; any other non-empty text, such as yes,
						// becomes False, and an empty value leaves the field unset. patchMapping
						// below follows the same rule.
						String degradeCheckVal = ele.getAttributeValue("degradeCheck");
						if (!StringUtils.isEmpty(degradeCheckVal)) {
							degradeCheck = ("true".equals(degradeCheckVal) || "1".equals(degradeCheckVal))
									? BooleanEnum.True
									: BooleanEnum.False;
						}
					} else if ("patchMapping" == attName) {

						if (!StringUtils.isEmpty(attVal)) {
							patchMapping = ("true".equals(attVal) || "1".equals(attVal)) ? BooleanEnum.True
									: BooleanEnum.False;
						}
					} else if ("discloureDate" == attName) {
						this.discloureDate = attVal;
					} else if ("reportNo" == attName) {
						this.reportNo = attVal;
					} else if ("reportVersion" == attName) {
						this.reportVersion = attVal;
					} else if ("appVersion" == attName) {
						this.appVersion = attVal;
					} else if ("pickType" == attName) {
						// The value is used only if it parses as an integer other than -1: 2 goes
						// to PickType.parse, while abc or -1 keep the current pick type.
						if (Int32.parse(attVal, -1) != -1) {
							pickType = PickType.parse(attVal);
						}
					} else if ("entityRole" == attName) {
						this.entityRole = attVal;
					} else if ("conceptAsPickName" == attName) {
						this.conceptAsPickName = XmlBoolean.valueOf(attVal);
					} else if ("cryptoType" == attName) {
						this.cryptoType = attVal;
					} else if ("checkSingleTaggedItem".equals(attName)) {
						// The text is lower-cased before parsing, so TRUE and true are treated
						// alike.
						checkSingleTaggedItem = XmlBoolean.valueOf(attVal.toLowerCase());
					} else if ("autoEnableNegatedLabel".equals(attName)) {
						autoEnableNegatedLabel = XmlBoolean.valueOf(attVal.toLowerCase());
					} else if ("axisType".equals(attName)) {
						// setAxisType turns a null result into Inherited.
						setAxisType(AxisType.tryParse(attVal));
					} else if ("detailCodeTitle".equals(attName)) {
						setDetailCodeTitle(attVal);
					} else if ("underlineText".equals(attName)) {
						this.underlineText = XmlBoolean.valueOf(attVal);
					} else if ("outputCalcDetailAllFacts".equals(attName)) {
						this.outputCalcDetailAllFacts = XmlBoolean.valueOf(attVal);
					} else if ("balanceTest".equals(attName)) {
						// Non-numeric text falls back to 0, the automatic mode.
						this.balanceTest = Int32.parse(attVal, 0);
					} else if (att instanceof XdmAttribute) {
						// 保留未处理的属性。
						this.addUnhandledAttribute((XdmAttribute) att);
					}

				}
			} catch (DataModelException e) {
				// A data model error stops attribute processing at that point, but the child
				// elements are still read.
				e.printStackTrace();
			}

			// load elements.
			XdmNode nextChild = ele.getFirstChild();
			while (nextChild != null) {
				// Process only element nodes (node nature 2).
				if (nextChild.getNodeNature() == 2) {
					XdmElement child = (XdmElement) nextChild;
					// Elements in either template namespace are accepted; all other namespaces and
					// unrecognised names are skipped.
					if ("http://mapping.word.org/2012/template".equals(nextChild.getNamespaceURI())
							|| "http://mapping.presentation.org/2012/template".equals(nextChild.getNamespaceURI())) {
						String ename = nextChild.getLocalName().intern();
						if ("appInfo" == ename) {
							// Each recognised element replaces the part held so far, so a repeated
							// element keeps only its last occurrence; parameters elements instead
							// accumulate as groups.
							this.appInfo = new XmtAppInfo(this);
							this.appInfo.readAppInfo(child);
						} else if ("instance" == ename) {
							this.instance = new XmtInstance(this);
							this.instance.readXml(child);
						} else if ("parameters" == ename) {
							XmtParameters parameters = new XmtParameters(this);
							parameters.loadXml(child);
							this.addParameters(parameters);
						} else if ("options" == ename) {
							this.options = new XmtOptions(this);
							this.options.loadXml(child);
						} else if ("connection" == ename) {
							this.dataSource = new XmtDataSource(this);
							this.dataSource.readXml(child);
						}

					}
				}
				nextChild = nextChild.getNextSibling();
			}
		} finally {
			// 移除dei字段
			this.removeReportEndDatePeriodDate();
		}
	}

	private String reportNo;

	/**
	 * 报告编号
	 * 
	 * @return
	 */
	public String getReportNo() {
		return reportNo;
	}

	public void setReportNo(String reportNo) {
		this.reportNo = reportNo;
	}

	/**
	 * Save to xml file.
	 * 
	 * @param fileName
	 */
	public void save(String fileName) throws IOException {
		try {

			// A Woodstox writer over a buffered UTF-8 writer; the XML writer is closed before the
			// file stream, and both close even if writing fails.
			WstxOutputFactory f = new WstxOutputFactory();
			FileOutputStream out = new FileOutputStream(fileName);
			XMLStreamWriter writer = f
					.createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")));

			try {
				this.save(writer);
				writer.flush();
			} finally {
				writer.close();
				out.close();
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
			// Stream errors become an IOException that carries only the message.
			throw new IOException(e.getMessage());
		}
	}

	public int getBalanceTest() {
		return balanceTest;
	}

	public boolean isBalanceTest(boolean fixType) {
		// 0 decides by report type, so GB0101 gives true, while an empty type or CN01 gives false;
		// 1 always gives true, and any other value, such as 2, gives false.
		switch (balanceTest) {
		case 0: {
			String report = this.getReportType();
			if (StringUtils.isEmpty(report) || !report.startsWith("GB"))
				return false;
			return true;
		}
		case 1:
			return true;
		default:
			return false;
		}
	}

	public void setBalanceTest(int balanceTest) {
		this.balanceTest = balanceTest;
	}

	private void writeTemplateElement(XMLStreamWriter writer) throws XMLStreamException {
		// The root is written in the template namespace with prefix t, and the prefix is declared
		// explicitly on it.
		writer.writeStartElement("t", "template", "http://mapping.word.org/2012/template");
		writer.writeAttribute("xmlns", "http://www.w3.org/2000/xmlns/", "t", "http://mapping.word.org/2012/template");

		// All attributes must come before the first child element, because StAX accepts attributes
		// only while the start tag is open. Optional values are written only when set, and
		// defaults are left out, so load keeps the field at its initial value.
		if (this.docType != null)
			writer.writeAttribute("docType", this.docType.toString());

		if (this.title != null)
			writer.writeAttribute("title", this.title);

		if (this.guid != null)
			writer.writeAttribute("guid", this.guid);

		if (this.regulator != null)
			writer.writeAttribute("regulator", this.regulator);

		if (this.reportName != null)
			writer.writeAttribute("reportName", this.reportName);

		if (this.reportClass != null)
			writer.writeAttribute("reportClass", this.reportClass);

		if (this.reportType != null)
			writer.writeAttribute("reportType", this.reportType);

		if (this.guidelineDate != null)
			writer.writeAttribute("guidelineDate", this.guidelineDate);

		if (this.xdbVersionDate != null)
			writer.writeAttribute("xdbVersionDate", this.xdbVersionDate);

		if (this.version != null)
			writer.writeAttribute("version", this.version);

		if (this.reportMonthDay != null)
			writer.writeAttribute("reportMonthDay", this.reportMonthDay);

		if (this.reportGuid != null)
			writer.writeAttribute("reportguid", this.reportGuid);

		if (this.reportFiles != null)
			writer.writeAttribute("reportFiles", this.reportFiles);

		if (this.industry != null)
			writer.writeAttribute("industry", this.industry);

		// isReport and isOtherYears are always written, even at their defaults.
		writer.writeAttribute("isReport", this.isReport() ? "true" : "false");
		
		if (!StringUtils.isEmpty(reportTemplatePath)) {
			writer.writeAttribute("reportTemplatePath", this.getReportTemplatePath());
		}
		if (degradeCheck != null && degradeCheck != BooleanEnum.None)
			writer.writeAttribute("degradeCheck", (degradeCheck == BooleanEnum.True) ? "true" : "false");
		if (patchMapping != null && patchMapping != BooleanEnum.None)
			writer.writeAttribute("patchMapping", (patchMapping == BooleanEnum.True) ? "true" : "false");

		writer.writeAttribute("isOtherYears", (this.otherYears) ? "true" : "false");

		if (!StringUtils.isEmpty(this.discloureDate))
			writer.writeAttribute("discloureDate", this.discloureDate);

		if (!StringUtils.isEmpty(this.reportNo)) {
			writer.writeAttribute("reportNo", this.reportNo);
		}
		if (!StringUtils.isEmpty(this.reportVersion)) {
			writer.writeAttribute("reportVersion", this.reportVersion);
		}
		if (!StringUtils.isEmpty(this.appVersion)) {
			writer.writeAttribute("appVersion", this.appVersion);
		}

		// PickType is stored as its numeric value, which matches the integer check in load.
		if (getPickType() != PickType.Default) {
			writer.writeAttribute("pickType", Integer.toString(getPickType().value()));
		}
		if (!StringUtils.isEmpty(this.cryptoType)) {
			writer.writeAttribute("cryptoType", this.cryptoType);
		}

		if (checkSingleTaggedItem != null) {
			writer.writeAttribute("checkSingleTaggedItem", checkSingleTaggedItem.toString());
		}
		if (!isAutoEnableNegatedLabel()) {
			writer.writeAttribute("autoEnableNegatedLabel", "false");
		}

		// Inherited and XYAxis are both left out, so either one reloads as Inherited.
		if (getAxisType() != AxisType.Inherited && getAxisType() != AxisType.XYAxis) {
			writer.writeAttribute("axisType", getAxisType().toString());
		}
		if (!StringUtils.isEmpty(this.getDetailCodeTitle())) {
			writer.writeAttribute("detailCodeTitle", this.getDetailCodeTitle());
		}
		if (this.isUnderlineText()) {
			writer.writeAttribute("underlineText", "true");
		}

		if (this.isOutputCalcDetailAllFacts()) {
			writer.writeAttribute("outputCalcDetailAllFacts", "true");
		}

		// Only non-zero modes are saved, since 0 is the field's default.
		if (this.balanceTest != 0)
			writer.writeAttribute("balanceTest", Integer.toString(this.balanceTest));

		// write unhandled attributes
		if (this._unhandleredAttributes != null) {
			this.writeUnhandlerAttributes(writer);
		}

		// Children go out in a fixed order: app info, instance, each parameter group, options,
		// then data source; only parts that already exist are written.
		if (this.appInfo != null)
			this.appInfo.writeAppInfo(writer);

		if (this.instance != null)
			this.instance.writeXml(writer);

		if (this.parameters != null) {
			for (XmtParameters p : this.parameters)
				p.writeXml(writer);
		}

		if (this.options != null)
			this.options.writeXml(writer);

		if (this.dataSource != null)
			this.dataSource.writeXml(writer);

		writer.writeEndElement();
	}

	@Override
	void writeUnhandlerAttributes(XMLStreamWriter writer) {
		if (this._unhandleredAttributes != null) {
			Iterator<Map.Entry<String, String>> it = this._unhandleredAttributes.entrySet().iterator();
			int bound = 0;
			while (it.hasNext()) {
				Map.Entry<String, String> node = it.next();
				String pair = node.getKey();
				// ccId entries are never written back.
				if("ccId".equals(pair))
				{
					continue;
				}
				String prefix = "";
				// A key of the form uri:localName carries a namespace and is split at the last
				// colon, so colons inside the URI stay with it: urn:a:flag gives URI urn:a and
				// local name flag.
				int pos = pair.lastIndexOf(":");
				try {
					if (pos != -1) {
						String uri = pair.substring(0, pos);
						prefix = writer.getPrefix(uri);
						// When the writer has no prefix bound for the URI, ns0, ns1 and so on are
						// declared on this element; the counter restarts at each call.
						if (prefix == null) {
							prefix = "ns" + bound++;
							writer.writeNamespace(prefix, uri);
						}
						writer.writeAttribute(prefix, uri, pair.substring(pos + 1), node.getValue());
					} else {
						// Keys without a colon are written as plain unqualified attributes.
						writer.writeAttribute(pair, node.getValue());
					}
				} catch (Exception e) {
					// A failure writing one attribute is printed, and the remaining attributes are
					// still attempted.
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Save to a stream.
	 */
	public void save(OutputStream out) throws IOException {
		try {
			WstxOutputFactory f = new WstxOutputFactory();
			// XMLStreamWriter.close does not close the underlying stream, so the caller still owns
			// out and must close it.
			XMLStreamWriter writer = f.createXMLStreamWriter(out, "UTF-8");
			try {
				this.save(writer);
			} finally {
				writer.close();
			}

		} catch (XMLStreamException e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Save to xml writer.
	 * 
	 * @param writer
	 * @throws XMLStreamException
	 */
	public void save(XMLStreamWriter writer) throws XMLStreamException {
		// Wraps the template element in a start and end document, then flushes; the writer itself
		// is left open.
		writer.writeStartDocument();
		this.writeTemplateElement(writer);
		writer.writeEndDocument();
		writer.flush();
	}

	@Override
	XdmDocument getDummyDocument() {
		// Built lazily as a one-element document and cached for the template's lifetime; if
		// parsing fails, the empty document is still cached.
		if (this.dummyDocument == null) {
			dummyDocument = new XdmDocument(new CoreDataModel(""));
			try {
				dummyDocument.loadXml("<dummy />");
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}
		return this.dummyDocument;
	}

	private XdmDocument dummyDocument;

	public XmtPeriod getPeriod(String periodRef) {

		// Linear search by period name in which the first match wins; an unknown or null reference
		// gives null.
		XmtPeriod curPeriod = null;
		for (XmtPeriod p : this.getInstance().getContexts().getPeriods()) {
			if (p.name != null && p.name.equals(periodRef)) {
				curPeriod = p;
				break;
			}
		}
		return curPeriod;
	}

	/**
	 * Get period end date by period.
	 * <p>
	 * 通过期间ref获取期末日期。在filingIndicator标签中使用了原始的xbrli:period
	 * parent标签，我们对应引用标签未简化 ，此处使用period标签中的“name”属性获取结束日期。
	 * </p>
	 * <p>
	 * 注意：默认需要运行calculateDates后才可能获取到内容。
	 * </p>
	 * 
	 * @param periodRef
	 * @return
	 */
	public String getPeriodEndDate(String periodRef) {

		// 获取期间对象
		XmtPeriod curPeriod = this.getPeriod(periodRef);
		// An unknown reference falls back to the report end date, so a null periodRef yields that
		// date rather than null.
		if (curPeriod == null)
			return this.getInstance().getContexts().getReportEndDate();

		// A period's endDate is preferred, and its instant is tried next; each names a period date
		// that is looked up in turn, and the result is null when neither resolves.
		if (!StringUtils.isEmpty(curPeriod.endDate)) {
			// 获取期末日期对象
			XmtPeriodDate pd = this.getPeriodDate(curPeriod.endDate);
			if (pd != null)
				return pd.getValue();
		}
		if (!StringUtils.isEmpty(curPeriod.instant)) {
			// 获取期末日期对象
			XmtPeriodDate pd = this.getPeriodDate(curPeriod.instant);
			if (pd != null)
				return pd.getValue();
		}

		return null;
	}

	public String getPeriodEndDate(String periodRef, XmtDateCache cache) {

		// 获取期间对象
		XmtPeriod curPeriod = this.getPeriod(periodRef);
		// Same resolution as the one-argument form, but a missing period gives the cache's report
		// end date and a found period date is read through cache.getDate.
		if (curPeriod == null)
			return cache.getReportEndDate();

		if (!StringUtils.isEmpty(curPeriod.endDate)) {
			// 获取期末日期对象
			XmtPeriodDate pd = this.getPeriodDate(curPeriod.endDate);
			if (pd != null)
				return cache.getDate(pd);
		}
		if (!StringUtils.isEmpty(curPeriod.instant)) {
			// 获取期末日期对象
			XmtPeriodDate pd = this.getPeriodDate(curPeriod.instant);
			if (pd != null)
				return cache.getDate(pd);
		}

		return null;
	}

	/**
	 * Get period start date by period ref.
	 * <p>
	 * 通过期间ref获取期末初日期。在filingIndicator标签中使用了原始的xbrli:period
	 * parent标签，我们对应引用标签未简化 ，此处使用period标签中的“name”属性获取开始日期。
	 * </p>
	 * 
	 * @param periodRef
	 * @return
	 */
	public String getPeriodStartDate(String periodRef) {

		// 获取期间对象
		XmtPeriod curPeriod = this.getPeriod(periodRef);
		// Only startDate is consulted, so an instant-only period gives null.
		if (curPeriod == null)
			return this.getInstance().getContexts().getReportStartDate();

		if (!StringUtils.isEmpty(curPeriod.startDate)) {
			// 获取期初日期对象
			XmtPeriodDate pd = this.getPeriodDate(curPeriod.startDate);
			if (pd != null)
				return pd.getValue();
		}
		return null;
	}

	public String getPeriodStartDate(String periodRef, XmtDateCache cache) {

		// 获取期间对象
		XmtPeriod curPeriod = this.getPeriod(periodRef);
		// Same steps as the one-argument form, with the fallback and the date values taken from
		// the cache.
		if (curPeriod == null)
			return cache.getReportStartDate();

		if (!StringUtils.isEmpty(curPeriod.startDate)) {
			// 获取期初日期对象
			XmtPeriodDate pd = this.getPeriodDate(curPeriod.startDate);
			if (pd != null)
				return cache.getDate(pd);
		}
		return null;
	}

	/**
	 * Get an occ by occ ref.
	 * 
	 * @param occRef
	 * @return
	 */
	public XmtOcc getOcc(String occRef) {

		for (XmtOcc o : this.getInstance().getContexts().getOccs()) {
			// Returns the first occ whose name equals the reference, or null.
			if (o.name != null && o.name.equals(occRef))
				return o;
		}
		return null;
	}

	/**
	 * Get period date by period date name.
	 * 
	 * @param periodDate
	 * @return
	 */
	public XmtPeriodDate getPeriodDate(String periodDate) {
		// Reads the instance field directly instead of calling getInstance, so an instance must
		// already have been loaded or set.
		for (XmtPeriodDate pd : this.instance.getContexts().getPeriodDates()) {
			if (pd.name != null && pd.name.equals(periodDate))
				return pd;
		}
		return null;
	}

	/**
	 * Get period date by extension.
	 * 
	 * @param periodDate
	 * @return
	 */
	public XmtPeriodDate getPeriodDate(String[] periodDate) {
		return this.instance.getContexts().getConfigDate(periodDate);
	}

	public void calculateDates() {
		// Computes the period date values in the contexts; the cache-free getPeriodEndDate and
		// getPeriodStartDate read those values.
		this.instance.getContexts().calculateDates();
	}

	public void calculateDates(XmtDateCache cache) {
		// Applies the values held in the cache to the contexts instead of computing them.
		this.instance.getContexts().applyDateCache(cache);
	}

	public String getUserDefinedBindValue(String dataSource) {
		// Only values starting with $ are bindings; anything else, including null or empty, is
		// returned unchanged. $REPORT_TITLE gives the title, plain text gives itself, and $UNKNOWN
		// gives null.
		if (StringUtils.isEmpty(dataSource) || dataSource.charAt(0) != '$')
			return dataSource;

		// Interned so the == comparisons against literals below match.
		String name = dataSource.substring(1).intern();
		if ("REPORT_TITLE" == name)
			return this.getTitle();
		else if ("REPORT_REGULATOR" == name) {
			return this.getRegulator();
		} else if ("REPORT_CLASS" == name) {
			return getReportClass();
		} else if ("REPORT_INDUSTRY" == name) {
			return this.getIndustry();
		} else if ("REPORT_TYPE" == name) {
			return this.getReportType();
		} else if ("REPORT_NAME" == name) {
			return this.getReportName();
		} else if ("REPORT_GUIDELINE_DATE" == name) {
			return this.getGuidelineDate();
		} else if ("REPORT_VERSION" == name) {
			return this.getVersion();
		} else if ("REPORT_MONTH_DAY" == name) {
			return this.getReportMonthDay();
		} else if ("REPORT_NO" == name) {
			return this.reportNo;
		} else if ("REPORT_DISC_DATE" == name) {
			return this.discloureDate;
		} else if ("REPORT_END_DATE" == name) {
			return this.getInstance().getContexts().getReportEndDate();
		}
		else if ("COMPANY_CODE" == name) {
			return this.getInstance().getContexts().company;
		}

		return null;
	}

	/**
	 * Get report industry.
	 * 
	 * @return
	 */
	public String getIndustry() {
		return this.industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public boolean isReport() {
		return report;
	}

	/**
	 * 获取模板文件夹名称
	 * 
	 * @return
	 */
	public String getReportTemplatePath() {

		// 如果自定义了目录 ，返回自定义目录
		StringBuilder sb;
		// With no custom path, one is built under Template from regulator, class, type and
		// guideline date, so R, C, T and G give Template/R/C/T/G. Periodic reports (定期报告) that
		// have an industry add it as a last level, and a null part other than the type appears as
		// the text null.
		if (StringUtils.isEmpty(reportTemplatePath)) {
			sb = new StringBuilder("Template");
			sb.append(File.separator).append(getRegulator());
			sb.append(File.separator).append(getReportClass());
			sb.append(File.separator).append(getReportType());
			sb.append(File.separator).append(getGuidelineDate());
			if ("定期报告".equals(getReportClass()) && !StringUtils.isEmpty(this.getIndustry())) {
				sb.append(File.separator).append(getIndustry());
			}

			// The built path is stored in the field, so later changes to regulator or type no
			// longer affect it, and save then writes it as reportTemplatePath.
			reportTemplatePath = sb.toString();
		}

		// 替换文件分割符
		 reportTemplatePath= reportTemplatePath.replace("/", File.separator).replace("\\", File.separator);
		 return reportTemplatePath;
	}

	/**
	 * 获取或设置报告模板存放路径
	 * <p>
	 * 如果未配置报告模板存放路径，默认为系统管理模板存放路径。
	 * </p>
	 * <p>
	 * Gets or sets the full path to find report template.
	 * </p>
	 */
	public void setReportTemplatePath(String value) {
		// Normalised on the way in as well; null clears the custom path, so the default is rebuilt
		// on the next read.
		if (value != null)
			value = value.replace("/", File.separator).replace("\\", File.separator);
		this.reportTemplatePath = value;
	}

	/**
	 * Get template full path（include agents）
	 * 
	 * @return
	 */
	public String getTemplateFullPath() {
		return templateFullPath;
	}

	public void setTemplateFullPath(String fullPath) {
		this.templateFullPath = fullPath;
	}

	/**
	 * Get template full path（include agents）
	 * 
	 * @param ctx
	 * @return
	 */
	public String getTemplateFullPath(ServerContext ctx) {
		// Without a context, only the stored path is returned, which may be null.
		if (ctx == null)
			return this.getTemplateFullPath();
		// process autoranged path.
		if (StringUtils.isEmpty(this.templateFullPath)) {
			// A missing full path is derived once from the relative template path and cached; a
			// step that cannot produce one returns the stored empty value without caching
			// anything.
			String templatePath = this.getReportTemplatePath();
			if (ctx == null || ctx.getRunningParams() == null)
				return this.getTemplateFullPath();

			// The repository may rewrite the relative path when path translation is enabled.
			if (ctx.getRunningParams() != null && ctx.getRunningParams().isPathTranslateEnabled())
				templatePath = ctx.getRepository().translatePath(templatePath);
			// The relative path is joined under the server's report home.
			if (!StringUtils.isEmpty(templatePath))
				templatePath = StorageGate.makePath(ctx.getReportHome(), templatePath);
			if (StringUtils.isEmpty(templatePath))
				return this.getTemplateFullPath();
			// On Linux, backslashes become forward slashes before caching.
			if (ctx.isLinux())
				templatePath = StringUtils.replaceChars(templatePath, '\\', '/');
			this.templateFullPath = templatePath;
		}
		return this.templateFullPath;
	}

	public DocType getDocType() {
		return docType;
	}
	
	public void setDocType(DocType type)
	{
		docType=type;
	}
	
	public boolean isEnableNegatedLabel() {
		return enableNegatedLabel;
	}
	
	public boolean isAutoEnableNegatedLabel() {
		return this.autoEnableNegatedLabel;
	}
	
	public void setAutoEnableNegatedLabel(boolean value) {
		this.autoEnableNegatedLabel=value;
	}
	
	public void setEnableNegatedLabel(boolean enableNegatedLabel) {
		this.enableNegatedLabel = enableNegatedLabel;
	}

	// 移除dei字段
	private void removeReportEndDatePeriodDate() {
		// Only report templates whose instance exists are changed.
		if (!this.isReport() || this.instance == null)
			return;

		List<XmtPeriodDate> pds = this.instance.getContexts().getPeriodDates();
		// Scans from the end and removes only the last period date named REPORT_END_DATE; earlier
		// entries with that name stay.
		for (int i = pds.size() - 1; i > -1; i--) {
			XmtPeriodDate pd = pds.get(i);
			if ("REPORT_END_DATE".equals(pd.name)) {
				pds.remove(i);
				break;
			}

		}

	}

	/**
	 * Get if current template container dynamic occ.
	 * 
	 * @return
	 */
	public boolean containDynamicOcc() {
		// True as soon as any occ reports itself dynamic; false when there are no occs.
		for (XmtOcc occ : this.getInstance().getContexts().getOccs()) {
			if (occ.isDynamic())
				return true;
		}
		return false;
	}

	/**
	 * 模板公告日期
	 */
	private String discloureDate;

	public String getDiscloureDate() {
		return discloureDate;
	}

	public void setDiscloureDate(String value) {
		discloureDate = value;
	}

	/**
	 * Get report disclosure date.
	 * 
	 * @return
	 */
	public String getReportDiscDate() {

		// The template's own disclosure date wins; otherwise the report end date is used.
		if (!StringUtils.isEmpty(this.getDiscloureDate()))
			return this.getDiscloureDate();
		return this.getInstance().getContexts().getReportEndDate();
	}

	/**
	 * 选框是否按OCC顺序输出。
	 * <p>
	 * 在选框类填报项中，是否同Occ顺序输出填报项。
	 * </p>
	 */
	private PickType pickType = PickType.Default;

	public PickType getPickType() {
		return pickType;
	}

	public void setPickType(PickType value) {
		// Null resets to Default, which save leaves out.
		pickType = value == null ? PickType.Default : value;
	}

	/**
	 * 默认角色(框选控件在内部值中使用的字符串)
	 * <p>
	 * 选项框控件输出填列名称时使用的标识，如果未配置，默认使用自动添加的角色名。
	 * </p>
	 */
	private String entityRole;

	public String getEntityRole() {
		return entityRole;
	}

	public void setEntityRole(String value) {
		entityRole = value;
	}

	/**
	 * 是否使用概念名称为选框控件名称。 不建议使用。
	 * <p>
	 * 是否使用科目名称为选框控件名称，如果设置了该属性，在生成控件名称时，优先使用科目名称加坐标编号做为控件名称，
	 * 否则生成控件名称默认为科目编号加行列标题编号。
	 * </p>
	 * <p>
	 * 注意：该属性可能导致可能名称重复，导致无法自动打标 ，另为了保证部分打标工具问题，该属性慎用。
	 * </p>
	 */
	private boolean conceptAsPickName;

	public boolean isConceptAsPickName() {
		return conceptAsPickName;
	}

	public void setConceptAsPickName(boolean value) {
		conceptAsPickName = value;
	}

	/**
	 * 模板应用程序版本
	 */
	private String appVersion;

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String value) {
		appVersion = value;
	}

	private String cryptoType;

	public String getCryptoType() {
		return cryptoType;
	}

	public Boolean isCheckSingleTaggedItem() {
		return this.checkSingleTaggedItem;
	}

	public void setCheckSingleTaggedItem(Boolean _checkSingletaggedItem) {
		this.checkSingleTaggedItem = _checkSingletaggedItem;
	}

	public StoreMeta getStoreMeta() {
		// Built once from configInfo.xml under the stored full path, which
		// getTemplateFullPath(ServerContext) fills; a missing file gives an empty StoreMeta, load
		// errors are logged, and either result is cached.
		if (_storeMeta == null) {
			String xmlInfoPath = StorageGate.makePath(this.getTemplateFullPath(), "configInfo.xml");
			this._storeMeta = new StoreMeta();
			if (new java.io.File(xmlInfoPath).exists()) {
				try {
					this._storeMeta.loadXmlFile(xmlInfoPath);
				} catch (IOException e) {
					logger.error("load xdb info error:", e);
				}
			}
		}
		return this._storeMeta;
	}

	private StoreMeta _storeMeta;

	/**
	 * 自定义报告版本信息
	 */
	private String reportVersion;

	public String getReportVersion() {
		return reportVersion;
	}

	public void setReportVersion(String value) {
		reportVersion = value;
	}

	/**
	 * Get key value as boolean.
	 * 
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public boolean getKeyValueAsBoolean(String name, boolean defaultValue) {
		// getParameters never returns null, so the answer comes from the first group holding the
		// name, in load order, or else the default.
		if (this.getParameters() == null) {
			return defaultValue;
		}

		for (XmtParameters parameters : this.getParameters()) {
			XmtParameter parameter = parameters.getParameter(name);

			if (parameter != null) {

				// The first match is returned even if a later group defines the same name with
				// another value.
				return parameter.valueAsBoolean();
			}
		}

		return defaultValue;
	}

	/**
	 * 报告项目值是否存在多坐标轴。
	 * <p>
	 * Gets axis type the template is using.
	 * </p>
	 * <p>
	 * Normally, a template (exclude multiAxis Types) is only y axis. A table axis
	 * contains all set as z axis. A table can has only one x axis, x/y axis or
	 * z/x/y axis.
	 * </p>
	 */
	public AxisType getAxisType() {
		return this.axisType != null ? this.axisType : AxisType.Inherited;
	}

	public void setAxisType(AxisType axisType) {
		this.axisType = axisType == null ? AxisType.Inherited : axisType;
	}

	private ItemAlias alias;

	/**
	 * Set alias object from others.
	 * 
	 * @param val
	 */
	public void setAlias(ItemAlias val) {
		this.alias = val;
	}

	public ItemAlias getAlias(ServerContext sc) {
		// The alias table is built once and cached; it is stored before any file loads, so even a
		// failed load leaves a table for later calls.
		if (this.alias != null)
			return this.alias;

		ItemAlias alias = new ItemAlias();
		this.alias = alias;
		// Files are merged in collectAliasFiles order, template folder first and parent folder
		// last; a file that fails to load is logged and skipped.
		List<String> files = this.collectAliasFiles(sc);
		for (String f : files) {
			try {
				loadAliasFile(f, alias, sc);
			} catch (IOException ex) {
				logger.error("load alias info " + f, ex);
			}
		}
		//加载内嵌的默认项目别名定义
		try {
			// Built-in default aliases are merged only if no XML alias file has already marked
			// them processed; with a null sc, null is passed as the cache home.
			if(!alias.isDefaultProcessed())
			{
				alias.mergeAlias(ItemAlias.loadDefault(sc!=null?sc.getRunningParams().getXbrlCacheHome():null),false);
				alias.setDefaultProcessed(true);
			}
		} catch (Exception ex) {
			logger.error("load alias info default ", ex);
		}
		// 设置修补属性，只修补一次
		if(!alias.isCodePatch())
		{
			// The report-type patch runs once per table: for GB0101 and GB0301, when 本年增加 has no
			// alias yet, it and 本年减少 are mapped to the current-period increase and decrease
			// labels.
			alias.setCodePatch(true);
			
			// GB0101、GB0301报告补充本年增加、本年减少的别名
			if(("GB0101".equals(this.getReportType()) || "GB0301".equals(this.getReportType()))
					&& !alias.containsKey("本年增加"))
			{
				alias.put("本年增加", "本期增加金额");  
				alias.put("本年减少", "本期减少金额"); 
			}
		}
				
		return alias;
	}

	private ItemAlias loadAliasFile(String f, ItemAlias alias, ServerContext sc) throws IOException {
		// For .ini files, every key in the alias section maps both itself and each |-separated
		// item to the key; with 其它收益=其它类收益|其它收益, both 其它类收益 and 其它收益 map to 其它收益.
		if (f != null && f.endsWith(".ini")) {
			// 加载template.ini、alias.ini文件
			//
			// 示例
			// [alias]
			// 其它收益=其它类收益|其它收益
			try {
				IniReader cfg = new IniReader(f);
				for (String key0 : (List<String>) (List) cfg.getKeys("alias")) {
					String key = key0.intern();
					String v = cfg.getValue("alias", key);
					String[] records = StringUtils.split(v, '|');
					for (String item : records) {
						String item0 = item.intern();
						alias.put(item0, key);
					}
					alias.put(key, key);
				}
			} catch (IOException e) {
				// An unreadable ini file is printed, and the table comes back unchanged.
				e.printStackTrace();
			}

			return alias;
		}
		// Files that are neither .ini nor .xml are ignored.
		if (f == null || f.length() == 0 || !f.endsWith(".xml"))
			return alias;

		XdmDocument doc = new XdmDocument();
		try {
			// The document is loaded only as a readability check; an IOException skips the file.
			doc.load(f);
		} catch (IOException se) {
			se.printStackTrace();
			return alias;
		}

		ItemAlias fileAlias = new ItemAlias();
		fileAlias.loadFile(f, this);
		
		// The file decides whether built-in defaults are merged into it; either way the shared
		// table is marked default-processed, so getAlias does not merge the defaults again.
		if (fileAlias.isLoadDefault())
		//	加载内置的通用别名
		{
			fileAlias.mergeAlias(
					ItemAlias.loadDefault(sc != null ? sc.getRunningParams().getXbrlCacheHome() : null)
					,true);
			alias.setDefaultProcessed(true);
		}
		else
		{
			alias.setDefaultProcessed(true);
		}
		
		alias.mergeAlias(fileAlias,false);
		
		if(f.endsWith("alias.xml"))
		{// 加载同目录下的上下文别名
			// An alias.xml file also pulls in context-alias.xml from the same folder when it
			// exists; replace substitutes every occurrence of alias.xml in the path.
			String contextPath = StringUtils.replace(f, "alias.xml", "context-alias.xml");
			if(new File(contextPath).exists())
			{
				alias.loadContext(contextPath, this);
			}
		}

		return alias;
	}

	private List<String> collectAliasFiles(ServerContext sc) {
		List<String> files = new ArrayList<String>();

		// Needs a resolvable full template path; without one, no files are collected.
		String templatePath = this.getTemplateFullPath(sc);
		if (StringUtils.isEmpty(templatePath))
			return files;

		// Order within the template folder is alias.xml, then alias.ini, then template.ini.
		String alisaXml = Path.combine(templatePath, "alias.xml");
		if (new File(alisaXml).exists()) {
			files.add(alisaXml);
		}

		String alisaIni = Path.combine(templatePath, "alias.ini");
		if (new File(alisaIni).exists()) {
			files.add(alisaIni);
		}
		
		String templateIni=Path.combine(templatePath, "template.ini");
		if (new File(templateIni).exists()) {
			files.add(templateIni);
		}

		// 加入父级模板别名
		if (new File(templatePath).exists()) {
			String tmpPath = new File(templatePath).getParent();
			alisaXml = Path.combine(tmpPath, "alias.xml");
			if (new File(alisaXml).exists()) {
				files.add(alisaXml);
			}

			alisaIni = Path.combine(tmpPath, "alias.ini");
			if (new File(alisaIni).exists()) {
				files.add(alisaIni);
			}

		}
		return files;
	}

	/**
	 * Get key value as string.
	 * 
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public String getKeyValue(String name, String defaultValue) {
		if (this.getParameters() == null) {
			return defaultValue;
		}

		// As in getKeyValueAsBoolean, the first group holding the name supplies the raw value.
		for (XmtParameters parameters : this.getParameters()) {
			XmtParameter parameter = parameters.getParameter(name);

			if (parameter != null) {
				return parameter.getValue();
			}
		}

		return defaultValue;
	}

	/**
	 * Get parameter by parameter name.
	 * 
	 * @param name
	 * @return
	 */
	public XmtParameter getParameter(String name) {
		// Reads the field directly, so with no groups loaded it returns null without creating the
		// list.
		if (this.parameters == null)
			return null;
		for (XmtParameters parameters : this.parameters) {
			XmtParameter parameter = parameters.getParameter(name);
			if (parameter != null) {
				return parameter;
			}
		}
		return null;
	}

	public ResultSequence getPropertyXPathValue(String propName) {
		if (StringUtils.isEmpty(propName))
			return null;
		// Interned so the == comparisons against literals below work.
		propName = propName.intern();

		// 计算期末日期
		ResultSequence value = new ResultSequence();

		// Built-in names are resolved first, and any other name falls through to a parameter with
		// that name.
		if ("REPORT_END_DATE" == propName) {

			String date = this.getInstance().getContexts().getReportEndDate();
			if (!StringUtils.isEmpty(date)) {
				try {
					// The date is parsed into a date-typed item; an empty date or one that fails
					// to parse gives null rather than an empty sequence.
					value.addItem(new SingleMoment(Date.parseDate(date), XQItemType.DATE));
				} catch (Exception e) {
					return null;
				}
				return value;
			} else {
				return null;
			}

		}
		// 公司代码
		else if ("ENTITY_CODE" == propName || "GONGSI_DAIMA" == propName) {
			value.addItem(new SingleString(this.getInstance().getContexts().company));
			return value;
		} else

		// 报告披露日期
		if ("REPORT_DISC_DATE" == propName || "PILU_RIQI" == propName) {
			String date = this.getReportDiscDate();
			if (!StringUtils.isEmpty(date)) {
				try {
					value.addItem(new SingleMoment(Date.parseDate(date), XQItemType.DATE));
				} catch (Exception e) {
					return null;
				}
				return value;
			} else {
				return null;
			}

		} else if ("REPORT_NO" == propName) {
			value.addItem(new SingleString(this.getReportNo()));
			return value;
		} else if ("DETAIL_CODE" == propName) {
			value.addItem(new SingleString(this.getInstance().getContexts().getDetailCode()));
			return value;
		} else if ("REPORT_TYPE" == propName) {
			value.addItem(new SingleString(this.getReportType()));
			return value;
		} else if ("REPORT_START_DATE" == propName) {
			String date = this.getInstance().getContexts().getReportStartDate();
			if (!StringUtils.isEmpty(date)) {
				try {
					value.addItem(new SingleMoment(Date.parseDate(date), XQItemType.DATE));
				} catch (Exception e) {
					return null;
				}
				return value;
			} else {
				return null;
			}

		}

		// Names that are not built in yield the parameter's own XPath value, and unknown names
		// give null.
		XmtParameter param = this.getParameter(propName);
		if (param != null) {
			return param.getXPathValue();
		}
		return null;

	}

	/**
	 * 获取预定义的属性
	 * 
	 * @param property
	 * @return
	 */
	public String getProperty(String property) {
		if (StringUtils.isEmpty(property))
			return null;
		property = property.intern();
		// Uses the same built-in names as getPropertyXPathValue, returned as raw strings without
		// date parsing.
		if ("REPORT_END_DATE" == property) {
			return this.getInstance().getContexts().getReportEndDate();
		} else
		// 公司代码
		if ("ENTITY_CODE" == property || "GONGSI_DAIMA" == property) {
			return this.getInstance().getContexts().company;
		} else

		// 报告披露日期
		if ("REPORT_DISC_DATE" == property || "PILU_RIQI" == property) {
			return this.getReportDiscDate();
		} else if ("REPORT_NO" == property) {
			return this.getReportNo();
		} else if ("DETAIL_CODE" == property) {
			return this.getInstance().getContexts().getDetailCode();
		} else if ("REPORT_TYPE" == property) {
			return this.getReportType();
		} else if ("REPORT_START_DATE" == property) {
			return this.getInstance().getContexts().getReportStartDate();
		}

		XmtParameter param = this.getParameter(property);
		if (param != null) {
			return param.getValue();
		}
		return null;
	}

	/**
	 * 获取预定义的属性标题
	 * 
	 * @param property
	 * @return
	 */
	public String getPropertyTitle(String property) {
		if (StringUtils.isEmpty(property))
			return "";

		// Built-ins get fixed Chinese titles; a parameter gives its title or, when that is empty,
		// its name; anything else gives an empty string.
		if ("REPORT_END_DATE".equals(property)) {
			return "报告截止日期";
		} else
		// 公司代码
		if ("ENTITY_CODE".equals(property) || "GONGSI_DAIMA".equals(property)) {
			return "报告主体";
		} else

		// 报告披露日期
		if ("REPORT_DISC_DATE".equals(property) || "PILU_RIQI".equals(property)) {
			return "公告日期";
		} else if ("REPORT_NO".equals(property)) {
			return "报告编号";
		} else if ("DETAIL_CODE".equals(property)) {
			return "二级编码";
		} else if ("REPORT_TYPE".equals(property)) {
			return "报告类型";
		} else if ("REPORT_START_DATE".equals(property)) {
			return "报告起始日期";
		}

		XmtParameter param = this.getParameter(property);
		if (param != null) {
			return StringUtils.isEmpty(param.getTitle()) ? param.getName() : param.getTitle();
		}
		return "";
	}

	/**
	 * @see #getDbType()
	 * @param val
	 */
	public void setDbType(String val) {
		// dbType has no field; it goes through the base class's unhandled-attribute accessors.
		this.setUnhandlerAttribute("dbType", val);
	}

	/**
	 * 数据库类型
	 * 
	 * @return
	 */
	public String getDbType() {
		String dbType = this.getUnhandlerAttribute("dbType");
		// A missing or empty value falls back to MYSQL.
		if (StringUtils.isEmpty(dbType))
			return "MYSQL";
		return dbType;
	}

	public MsgLevel getScaleErrorLevel() {
		String attVal = this.getUnhandlerAttribute("scaleErrorLevel");
		// Matching ignores case: Fatal gives Fatal, Warn or Warning give Warning, and anything
		// else, including absence, gives Error.
		if ("Fatal".equalsIgnoreCase(attVal))
			return MsgLevel.Fatal;
		else if ("Warn".equalsIgnoreCase(attVal) || "Warning".equalsIgnoreCase(attVal))
			return MsgLevel.Warning;
		return MsgLevel.Error;
	}

	public void setScaleErrorLevel(MsgLevel level) {
		// Error, any other level and null all store an empty string, which getScaleErrorLevel
		// reads back as Error.
		String attVal = "";
		if (level != null) {
			switch (level) {
			case Fatal:
				attVal = "Fatal";
				break;
			case Warning:
				attVal = "Warn";
				break;
			default:
				break;
			}
		}
		this.setUnhandlerAttribute("scaleErrorLevel", attVal);
	}

}
