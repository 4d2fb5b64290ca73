/*
 * Converts a Word DOCX package into XBRL by combining the document with a template and a mapping
 * that the document carries. wordToXbrl opens the package and reads its customXml parts, keeping
 * those whose root element is "mapping" or "template". It then parses the main document part,
 * calls the listeners and passes a single DocumentFile to WordReport.saveAsXbrl. fromWord instead
 * lets WordDocument.open supply the template and mapping. It optionally runs semi-structured
 * tagging, then returns the context produced by asynchronous validation. Both entry points clear
 * template and mapping first, so the fields only describe the latest call; the report setting and
 * the resolver are created on first access.
 */
package org.dalvibex.word;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;

import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.common.util.InputFile;
import org.dalvibex.word.report.DocumentFile;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.WordProcessContext;
import org.dalvibex.word.report.WordReport;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.WordProcessListener;
import org.dalvibex.word.tagging.core.SemiTaggingMock;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.xml.sax.InputSource;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;

/**
 * Word转换桥接类。用于进行XBRL与Word互转。
 *
 */
public class WordBridge {
	/**
	 * Word映射。
	 */
	private DocumentMapping mapping;

	/**
	 * Word模板。
	 */
	private XmtTemplate template;

	/**
	 * 生成报告设置。
	 */
	private ReportSetting reportSetting;

	/**
	 * XBRL外部资源定位器。
	 */
	private XbrlUrlResolver xmlResolver;

	/**
	 * 获取Word映射。
	 *
	 * @return 返回Word映射。
	 */
	public DocumentMapping getMapping() {
		return this.mapping;
	}

	/**
	 * 获取Word模板。
	 *
	 * @return 返回Word模板。
	 */
	public XmtTemplate getTemplate() {
		return this.template;
	}

	/**
	 * 生成报告设置。
	 *
	 * @param value 生成报告设置。
	 */
	public void setReportSetting(ReportSetting value) {
		this.reportSetting = value;
	}

	/**
	 * 获取生成报告设置。
	 *
	 * @return 返回生成报告设置。
	 */
	public ReportSetting getReportSetting() {
		// Creates a default ReportSetting on first access and keeps it, so later calls and the
		// conversion methods share that same object.
		if (this.reportSetting == null) {
			this.reportSetting = new ReportSetting();
		}
		return this.reportSetting;
	}

	/**
	 * Word转换XBRL方法。
	 *
	 * @param instance   XBRL实例文档。
	 * @param xlFileName 原始Word文档路径。
	 * @return 返回转换后的XBRL实例文档。
	 * @throws FileNotFoundException 文件不存在。
	 * @throws IOException 输入输出异常。
	 * @throws DataModelException 数据模块异常
	 * @throws XMLStreamException XML数据转换异常
	 * @throws InvalidFormatException 文档格式错误。
	 * @throws ValidateException 校验错误信息。
	 */
	public XbrlInstance wordToXbrl(XbrlInstance instance, String xlFileName)
			throws FileNotFoundException, IOException, DataModelException, XMLStreamException, InvalidFormatException,
			ValidateException {
		// The path becomes only the system id of an InputSource with no byte stream, so the
		// overload below resolves it through the XBRL resolver.
		return this.wordToXbrl(instance, new InputSource(xlFileName));
	}

	/**
	 * 获取外部XBRL资源定位器。
	 *
	 * @return 返回XBRL资源定位器。
	 */
	public XbrlUrlResolver getXmlResolver() {
		// Created on first use and kept; it is consulted whenever an InputSource arrives without a
		// byte stream.
		if (this.xmlResolver == null) {
			this.xmlResolver = new XbrlUrlResolver();
		}
		return this.xmlResolver;
	}

	/**
	 * 设置外部XBRL资源定位器。
	 *
	 * @param value XBRL资源定位器
	 */
	public void setXmlResolver(XbrlUrlResolver value) {
		this.xmlResolver = value;
	}

	/**
	 * 加载CustomXmlParts（OOXML）
	 *
	 * @param opcp OPC包
	 * @return 如果成功加载，则返回true；否则返回false。
	 * @throws InvalidFormatException 文档格式错误。
	 * @throws IOException 输入输出异常。
	 * @throws XMLStreamException XML数据转换异常
	 * @throws DataModelException 数据模块异常
	 */
	@SuppressWarnings("rawtypes")
	private boolean loadCustomXmlParts(OPCPackage opcp)
			throws InvalidFormatException, IOException, XMLStreamException, DataModelException {
		// Takes the first officeDocument relationship at the package root, which targets the main
		// document part; if no part exists for it the method returns false.
		PackageRelationship rel = opcp
				.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument")
				.getRelationship(0);
		PackagePart part = opcp.getPart(rel);
		if (part == null) {
			return false;
		}
		// Only customXml parts linked from the main document part are examined; parts with any
		// other root element name are parsed but then ignored.
		PackageRelationshipCollection cRelationships = part
				.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
		XdmDocument templateDoc = null;
		XdmDocument mappingDoc = null;
		for (Iterator it = cRelationships.iterator(); it.hasNext();) {
			rel = (PackageRelationship) it.next();
			PackageRelationship finalRel1 = rel;
			// The relationship's target URI is turned into a part name for lookup; a relationship
			// with no matching part aborts the whole load, naming its r:id.
			PackagePart cPart = opcp
					.getPart(PackagingURIHelper.createPartName(rel.getTargetURI()));
			if (cPart == null) {
				throw new IllegalArgumentException(
						"No data found for customXml with r:id " + finalRel1.getId());
			}
			InputStream inputStream = cPart.getInputStream();

			XdmDocument xml = new XdmDocument();
			// The part stream is closed even when parsing throws.
			try {
				xml.load(inputStream);
			} finally {
				inputStream.close();
			}
			// Parts are classified by the local name of the root element only, so prefixes don't
			// matter; if several parts share a root name, the last one iterated wins.
			String rootElement = xml.getDocumentElement().getLocalName();

			if (rootElement.equals("mapping")) {
				mappingDoc = xml;
			} else if ("template".equals(rootElement)) {
				templateDoc = xml;
			}
		}

		// Fields are replaced only when a matching part was found; because wordToXbrl clears them
		// beforehand, a missing mapping part leaves mapping null.
		if (mappingDoc != null) {
			this.mapping = new DocumentMapping();
			this.mapping.load(mappingDoc);
		}

		if (templateDoc != null) {
			this.template = new XmtTemplate();
			this.template.load(templateDoc.getDocumentElement());
		}

		// Success depends on the template alone, so a document with a template but no mapping part
		// still returns true.
		return this.template != null;
	}

	/**
	 * Word转换XBRL方法。
	 *
	 * @param instance XBRL实例文档。
	 * @param xlFile   原始Word文档。
	 * @return 返回转换后的XBRL实例文档。
	 * @throws IOException 输入输出异常。
	 * @throws XMLStreamException XML数据转换异常
	 * @throws DataModelException 数据模块异常
	 * @throws InvalidFormatException 文档格式错误。
	 * @throws ValidateException 校验错误信息。
	 */
	public XbrlInstance wordToXbrl(XbrlInstance instance, InputSource xlFile)
			throws IOException, XMLStreamException, DataModelException, InvalidFormatException, ValidateException {
		// Clears results of any previous call so a document lacking the custom parts cannot
		// inherit an earlier template or mapping.
		this.template = null;
		this.mapping = null;
		InputSource file = xlFile;
		if (file.getByteStream() == null) {
			file = this.getXmlResolver().resolveEntity(xlFile.getSystemId(), "", xlFile.getSystemId());
		}

		OPCPackage opcp = OPCPackage.open(file.getByteStream());

		// Without a template the caller's instance is returned unchanged and the main document is
		// never parsed.
		if (!this.loadCustomXmlParts(opcp)) {
			return instance;
		}

		PackageRelationship officeDocument = opcp
				.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument")
				.getRelationship(0);
		PackagePart wordDocument = opcp.getPart(officeDocument);

		WordDocument document = new WordDocument();
		document.load(wordDocument.getInputStream());

		// Listeners see the parsed document before any XBRL is built and may change it.
		if (this.getReportSetting().getWordProcessListener() != null) {
			for (WordProcessListener listener : this.getReportSetting().getWordProcessListener()) {
				listener.beforeFromWord(document);
			}
		}

		file.getByteStream().reset();
		// The report wraps exactly one DocumentFile carrying the file name, mapping and parsed
		// document.
		WordReport report = new WordReport(this.template);
		DocumentFile docFile = new DocumentFile();
		docFile.setFileName(file.getSystemId());
		docFile.setMapping(this.mapping);
		docFile.setDocument(document);
		report.getDocuments().add(docFile);
		report.setReportSetting(this.reportSetting);
		// When saveAsXbrl yields no builder the caller's instance is returned; otherwise the
		// builder's instance replaces it.
		IBuilder builder = report.saveAsXbrl(false, instance);
		if (builder != null) {
			instance = builder.getXbrlInstance();
		}
		return instance;
	}

	/**
	 * 将Word中的数据转换到XBRL中——返回XBRL实例文档。
	 *
	 * @param wordFile Word文档。
	 * @param ctx      进度上下文
	 * @return 返回XBRL转换结果。
	 * @throws Exception 如果转换Word时发生错误，则抛出异常。
	 */
	public WordProcessContext fromWord(InputSource wordFile, WordProcessContext ctx) throws Exception {
		return this.fromWord(null, wordFile, ctx);
	}

	/**
	 * 将Word中的数据转换到XBRL中——返回XBRL实例文档。
	 *
	 * @param instance 指定XBRL实例。
	 * @param wordFile Word文档。
	 * @param ctx      进度上下文
	 * @return 返回XBRL转换结果。
	 * @throws Exception 如果转换Word时发生错误，则抛出异常。
	 */
	public WordProcessContext fromWord(XbrlInstance instance, InputSource wordFile, WordProcessContext ctx)
			throws Exception {
		this.template = null;
		this.mapping = null;
		InputSource file = wordFile;
		if (file.getByteStream() == null) {
			file = this.getXmlResolver().resolveEntity(wordFile.getSystemId(), "", wordFile.getSystemId());
		}
		// If resolution still yields no byte stream, the input is reported as not found using its
		// file name.
		if (file.getByteStream() == null) {
			throw new ValidateException(ValidateResultType.FILE_NOT_FOUND,
					InputFile.getFileName(file) + "文件未找到！");
		}

		OPCPackage opcp = null;
		try {
			opcp = OPCPackage.open(file.getByteStream());
		} catch (Exception e1) {
			System.err.println(file.getSystemId());
			System.err.println(e1.getMessage());
			// Open failures are written to stderr. The one POI message about a missing content
			// type part becomes a "not DOCX" format error, and any other failure is wrapped as a
			// format error with its cause.
			if ("Package should contain a content type part [M1.13]".equals(e1.getMessage())) {
				throw new ValidateException(ValidateResultType.FILE_FORMAT_ERROR, "无效的文档格式（非DOCX格式）");
			}
			throw new ValidateException(ValidateResultType.FILE_FORMAT_ERROR, e1);
		}
		// Opening with WdOpenOption.All makes WordDocument itself supply the template and mapping,
		// instead of the customXml scan that wordToXbrl uses.
		WordDocument document = new WordDocument(opcp).open(file.getSystemId(), opcp, WdOpenOption.All);
		this.template = document.getTemplate();
		this.mapping = document.getMapping();

		// 测试是否有半结构化标注信息
		if (ctx != null && ctx.getActions() != null) {
			new SemiTaggingMock().mock(document, ctx);
		}

		if (this.getReportSetting().getWordProcessListener() != null) {
			for (WordProcessListener listener : this.getReportSetting().getWordProcessListener()) {
				listener.beforeFromWord(document);
			}
		}

		// Both template and mapping are required; if either is missing the document is rejected as
		// an invalid format.
		if (this.template != null && this.mapping != null) {
			WordReport report = new WordReport(this.template);
			// Links the mapping to the template and copies the template's report type into the
			// shared report setting before validation starts.
			this.mapping.setTemplate(this.template);
			this.reportSetting.setReportType(this.template.getReportType());

			DocumentFile docFile = new DocumentFile();
			docFile.setFileName(file.getSystemId());
			docFile.setMapping(this.mapping);
			docFile.setTemplate(this.template);
			docFile.setDocument(document);
			// Kept so callers can reach the parsed document through getActiveDocument; it is set
			// only on this path.
			this.activeDocument = document;

			report.getDocuments().add(docFile);
			report.setReportSetting(this.reportSetting);
			// The returned context exposes the instance, validation result and storage, which
			// callers such as WordExtractor read.
			return report.validateReportAsync(ctx);
		} else
			throw new ValidateException(ValidateResultType.FILE_FORMAT_ERROR,
					InputFile.getFileName(file) + "无效的文档格式！");
	}

	/**
	 * Document of the latest fromWord call that reached validation; wordToXbrl does not touch it,
	 * and a later failing call leaves it unchanged.
	 */
	private WordDocument activeDocument;

	public WordDocument getActiveDocument() {
		return this.activeDocument;
	}
}
