/*
 * Turns an Office Open XML presentation package that carries an embedded XBRL template and mapping
 * into XBRL output. wordToXbrl finds the template and mapping itself, reading the customXml parts
 * through loadMappingAndTemplate, and writes facts into a caller's XbrlInstance. fromWord instead
 * lets SlideDocument.open pull out template and mapping, then runs asynchronous validation into a
 * SlideProcessContext. Both paths first clear the template and mapping fields, so the getters
 * reflect only the last call, and two conversions should not share one bridge at the same time.
 * Registered WordProcessListeners see the loaded document through beforeFromWord before any report
 * is built.
 */
package org.dalvibex.slide;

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
import org.dalvibex.slide.report.SlideDocumentFile;
import org.dalvibex.slide.report.SlideProcessContext;
import org.dalvibex.slide.report.SlideReport;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.common.util.InputFile;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WordProcessListener;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.xml.sax.InputSource;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;

/**
 * 说明：Word文档解析为Xbrl实例
 */
public class SlideBridge {
	/**
	 * Set by the last wordToXbrl or fromWord call; null before any call or when that document held
	 * no mapping.
	 */
	private DocumentMapping mapping;
	/**
	 * In wordToXbrl, a non-null template is what decides whether conversion happens at all.
	 */
	private XmtTemplate template;
	private ReportSetting reportSetting;
	/**
	 * Created lazily by getXmlResolver and used to open the input when an InputSource carries only
	 * a system id.
	 */
	private XbrlUrlResolver xmlResolver;// 用于外部XBRL、模板文件读取

	public SlideBridge() {
	}

	/**
	 * Word文档映射对象
	 */
	public DocumentMapping getMapping() {
		return mapping;
	}

	/**
	 * Word文档模板对象
	 */
	public XmtTemplate getTemplate() {
		return template;
	}

	/**
	 * 报告设置参数
	 */
	public void setReportSetting(ReportSetting value) {
		reportSetting = value;
	}

	/**
	 * Creates a default ReportSetting on first use and keeps it, so the conversion methods never
	 * read a null setting.
	 */
	public ReportSetting getReportSetting() {
		if (reportSetting == null)
			reportSetting = new ReportSetting();
		return reportSetting;
	}

	/**
	 * Wraps the name as the system id of an InputSource with no byte stream, so the overload below
	 * opens it through the resolver.
	 */
	public XbrlInstance wordToXbrl(XbrlInstance instance, String xlFileName) throws FileNotFoundException, IOException, DataModelException,
			XMLStreamException, InvalidFormatException {
		return wordToXbrl(instance, new InputSource(xlFileName));
	}

	public XbrlUrlResolver getXmlResolver() {
		if (xmlResolver == null) {
			xmlResolver = new XbrlUrlResolver();
		}
		return xmlResolver;
	}

	public void setXmlResolver(XbrlUrlResolver value) {
		xmlResolver = value;
	}

	/**
	 * @param opcp
	 * @throws InvalidFormatException
	 * @throws IOException
	 * @throws XMLStreamException
	 * @throws DataModelException
	 * @return true:文档已加载Xbrl模板与映射, false: 未找到Xbrl模板与映射
	 */
	private boolean loadMappingAndTemplate(OPCPackage opcp) throws InvalidFormatException, IOException, XMLStreamException, DataModelException {
		// Finds the main document part through the package-level officeDocument relationship; only
		// the first such relationship is used.
		PackageRelationshipCollection rc = opcp.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
		PackagePart pp = opcp.getPart(rc.getRelationship(0));
		if (pp == null)
			return false;
		// Each customXml part related to the main part is parsed and sorted by the local name of
		// its root element; roots other than "mapping" or "template" are ignored, and if two parts
		// share a root name the later one wins.
		rc = pp.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
		XdmDocument mappingDoc = null, templateDoc = null;
		for (Iterator<PackageRelationship> it = rc.iterator(); it.hasNext();) {
			PackageRelationship rp = it.next();
			// A relationship whose target part is absent throws instead of being skipped.
			pp = opcp.getPart(PackagingURIHelper.createPartName(rp.getTargetURI()));
			if (pp == null) {
				throw new IllegalArgumentException("No data found for customXml with r:id " + rp.getId());
			}
			InputStream is = pp.getInputStream();
			XdmDocument doc = new XdmDocument();
			doc.load(is);
			String ln = doc.getDocumentElement().getLocalName();
			if (ln.equals("mapping")) {
				mappingDoc = doc;
			} else if ("template".equals(ln)) {
				templateDoc = doc;
			}
		}
		// The fields are only assigned when a part was found, so callers must clear them first, as
		// both public methods do.
		if (mappingDoc != null) {
			mapping = new DocumentMapping();
			mapping.load(mappingDoc);
		}
		if (templateDoc != null) {
			template = new XmtTemplate();
			template.load(templateDoc.getDocumentElement());
		}
		// Success depends on the template alone: a template with no mapping still returns true
		// with mapping left null.
		return (template != null);
	}

	/**
	 * 解析Word文档至Xbrl实例上下文
	 * 
	 * @param instance
	 *            已加载的Xbrl实例
	 * @param xlFile
	 *            Word文档
	 * @throws InvalidFormatException
	 * @throws DataModelException
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	public XbrlInstance wordToXbrl(XbrlInstance instance, InputSource xlFile) throws IOException, XMLStreamException, DataModelException,
			InvalidFormatException {
		// Clearing both fields stops a previous document's template or mapping from surviving into
		// this one.
		template = null;
		mapping = null;
		if (xlFile.getByteStream() == null) {
			xlFile = getXmlResolver().resolveEntity(xlFile.getSystemId(), "", xlFile.getSystemId());
		}
		OPCPackage opcp = OPCPackage.open(xlFile.getByteStream());
		if (loadMappingAndTemplate(opcp)) {
			// Same main-part lookup as in loadMappingAndTemplate, this time parsed as the slide
			// document itself.
			PackagePart pp = opcp.getPart(opcp.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").getRelationship(0));
			SlideDocument doc = new SlideDocument();
			doc.load(pp.getInputStream());
			// Listeners may alter the loaded document before the report reads it.
			if (getReportSetting().getWordProcessListener() != null) {// 处理文档数据
				for (WordProcessListener wordProcessListener : getReportSetting().getWordProcessListener()) {
					wordProcessListener.beforeFromWord(doc);
				}
			}
			// Rewinds the input stream that opening the package consumed; the stream must support
			// reset for this to succeed.
			xlFile.getByteStream().reset(); // 重置输入流
			SlideReport report = new SlideReport(template);
			SlideDocumentFile slideFile = new SlideDocumentFile();
			slideFile.setFileName(xlFile.getSystemId());
			slideFile.setMapping(mapping);
			slideFile.setDocument(doc);
			report.getDocuments().add(slideFile);
			report.setReportSetting(reportSetting);
			// When the builder comes back null, the caller's instance is returned unchanged.
			IBuilder builder = report.saveAsXbrl(false, instance);
			return (builder != null) ? builder.getXbrlInstance() : instance;
		} else {
			// 未找到Xbrl模板与映射
			return instance;
		}
	}

	/**
	 * Convenience overload that passes no existing XBRL instance.
	 */
	public SlideProcessContext fromWord(InputSource xlFile, SlideProcessContext ctx) throws Exception {
		return fromWord(null, xlFile, ctx);
	}

	/**
	 * 解析Word文档至Xbrl实例上下文
	 * 
	 * @param instance
	 *            已加载的Xbrl实例
	 * @param xlFile
	 *            Word文档
	 * @param ctx
	 *            上下文
	 * @return SlideProcessContext
	 * @throws Exception
	 */
	public SlideProcessContext fromWord(XbrlInstance instance, InputSource xlFile, SlideProcessContext ctx) throws Exception {
		template = null;
		mapping = null;
		if (xlFile.getByteStream() == null) {
			xlFile = getXmlResolver().resolveEntity(xlFile.getSystemId(), "", xlFile.getSystemId());
		}
		// Three failures end in ValidateException here: FILE_NOT_FOUND when no stream could be
		// resolved, FILE_FORMAT_ERROR when the package will not open, and FILE_FORMAT_ERROR when
		// template or mapping is missing.
		if (xlFile.getByteStream() == null) {// 文件未找到
			throw new ValidateException(ValidateResultType.FILE_NOT_FOUND, InputFile.getFileName(xlFile) + "文件未找到！");
		}
		OPCPackage opcp;
		// The system id and message go to standard error before the cause is wrapped and rethrown.
		try {
			opcp = OPCPackage.open(xlFile.getByteStream());
		} catch (Exception e) {
			System.err.println(xlFile.getSystemId());
			System.err.println(e.getMessage());
			throw new ValidateException(ValidateResultType.FILE_FORMAT_ERROR, e);
		}

		WdOpenOption option = WdOpenOption.All;
		// Opening with all options makes the document extract its own template and mapping,
		// replacing the customXml scan used by wordToXbrl.
		SlideDocument doc = new SlideDocument(opcp).open(xlFile.getSystemId(), opcp, option);
		template = doc.getTemplate();
		mapping = doc.getMapping();
		if (getReportSetting().getWordProcessListener() != null) {// 处理文档数据
			for (WordProcessListener wordProcessListener : getReportSetting().getWordProcessListener()) {
				wordProcessListener.beforeFromWord(doc);
			}
		}
		// Unlike wordToXbrl, both template and mapping are required here.
		if (template != null && mapping != null) {
			SlideReport report = new SlideReport(template);
			// The mapping is linked to the template and the template's report type is copied into
			// the settings; reportSetting is non-null because getReportSetting above created it if
			// needed.
			mapping.setTemplate(template);
			reportSetting.setReportType(template.getReportType());
			SlideDocumentFile slideFile = new SlideDocumentFile();
			slideFile.setFileName(xlFile.getSystemId());
			slideFile.setMapping(mapping);
			slideFile.setTemplate(template);
			slideFile.setDocument(doc);
			report.getDocuments().add(slideFile);
			report.setReportSetting(reportSetting);
			// The result is whatever validateReportAsync returns for the given context.
			return report.validateReportAsync(ctx);
		}
		// 未找到模板或映射
		throw new ValidateException(ValidateResultType.FILE_FORMAT_ERROR, InputFile.getFileName(xlFile) + "文件未找到！");

	}

}
