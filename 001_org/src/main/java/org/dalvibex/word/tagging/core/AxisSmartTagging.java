/*
 * Tags Word (.docx) reports against a reference template document. It opens the report package,
 * finds or creates the customXml template and mapping parts, and loads the XBRL taxonomy, from the
 * cache manager when one is set. It then hands the work to AxisTagger, or, for semi-automatic
 * tagging, to one AxisTableTagging per table. The object holds state: smartTag, semiTagging and
 * doTagging each replace the shared result, document, template and mapping fields, so calls on one
 * instance overwrite each other's state. The template document is opened from Normal.docx in the
 * template directory and reused while that canonical path is unchanged.
 */
package org.dalvibex.word.tagging.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.gbicc.xbrl.core.AccelerateType;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlLoader;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.openxml4j.opc.internal.MemoryPackagePart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.cache.CacheManager;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.TemplateHelper;
import org.dalvibex.word.report.WordProcessContext;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdNumbering;
import org.dalvibex.word.tagging.NumberingDocument;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtDts;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.utils.WordColorProcessor;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.Path;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.web.HttpUtility;

/**
 * 智能标记程序.
 */
public class AxisSmartTagging {
	private static final Logger logger = LoggerFactory
			.getLogger(AxisSmartTagging.class);

	/**
	 * When set, both semiTagging variants print elapsed time and miss/find counts, and save a copy
	 * named after those counts into D:/temp if that folder exists.
	 */
	private boolean testing;

	/** 映射配置信息 */
	private DocumentMapping mapping;
	/** 配置模板信息 */
	private XmtTemplate template;

	/**
	 * The customXml parts of the package being tagged, filled by loadPackage or created by
	 * ensureMappingAndTemplate; writeParts saves template and mapping back into them.
	 */
	private PackagePart templatePart;
	private PackagePart mappingPart;
	/**
	 * Main document part found through the package's officeDocument relationship;
	 * ensureMappingAndTemplate hangs new customXml relationships on it.
	 */
	private PackagePart documentPart;

	/**
	 * Package of the report opened in tagDocxStream; smartTag saves it into result.docxInputStream
	 * after tagging.
	 */
	private OPCPackage opcPackage;

	/**
	 * Only used to reach a cache manager for taxonomies; when null, loadTaxonomy loads from the
	 * entry point every time.
	 */
	private WordProcessContext contex;

	public TaggingOptions getTaggingOptions() {
		return taggingOptions;
	}

	public void setTaggingOptions(TaggingOptions taggingOptions) {
		this.taggingOptions = taggingOptions;
	}

	public WordProcessContext getContex() {
		return contex;
	}

	public void setContex(WordProcessContext contex) {
		this.contex = contex;
	}

	private ServerContext serverContext;
	private WordDocument document;
	private TaggingOptions taggingOptions;

	/**
	 * Uses a default SmartTagOption, so whether the tagged docx is written back follows that
	 * object's defaults.
	 */
	public AxisSmartTagging(ServerContext serverContext) {
		this(new SmartTagOption(), serverContext);
	}

	public AxisSmartTagging(SmartTagOption options, ServerContext serverContext) {
		this.tagOption = options;
		this.serverContext = serverContext;
	}

	/**
	 * Its isSaveTaggedDocx flag decides whether tagged content is written back into the package.
	 */
	private SmartTagOption tagOption;
	/** 标记结果信息 */
	private TagResult result;
	/** 系统配置信息 */
	private ReportSetting reportSetting;
	/**
	 * Copied into every new TagResult that smartTag and semiTagging create.
	 */
	private String typeCode;

	/**
	 * Taken from the result's report setting when present, otherwise loaded once by loadTaxonomy
	 * and stored back into that setting.
	 */
	private TaxonomySet taxonomySet;

	/**
	 * Makes sure mapping and template objects exist, creating empty customXml parts for any that
	 * are missing. It needs opcPackage and documentPart, so loadPackage must run first. If a part
	 * exists but its object is null, the part is overwritten with an empty root element and its
	 * earlier content is lost.
	 */
	void ensureMappingAndTemplate() throws URISyntaxException,
			OpenXML4JException, IOException {
		if (mapping != null && template != null) {
			return;
		}
		if (mapping == null) {
			if (mappingPart != null) {
				String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><m:mapping xmlns:m=\"http://mapping.word.org/2012/mapping\" />";
				OutputStream s = mappingPart.getOutputStream();
				s.write(content.getBytes("UTF-8"));
				s.close();
				mapping = new DocumentMapping();
			} else {
				// A new part needs a customXml relationship from the main document plus a
				// customXmlProps part declaring its schema, so Word keeps it as a custom XML data
				// store.
				PackagePartName partName = PackagingURIHelper.createPartName(
						new URI("/customXml/mapping.xml"));
				documentPart.addRelationship(
						partName,
						TargetMode.INTERNAL,
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
				mappingPart = opcPackage.createPart(partName, "application/xml");
				String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><m:mapping xmlns:m=\"http://mapping.word.org/2012/mapping\" />";
				OutputStream s = mappingPart.getOutputStream();
				s.write(content.getBytes("UTF-8"));
				s.close();

				partName = PackagingURIHelper.createPartName(new URI(
						"/customXml/mappingProps.xml"));
				mappingPart
						.addRelationship(
								partName,
								TargetMode.INTERNAL,
								"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
				PackagePart prop = opcPackage
						.createPart(
								partName,
								"application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
				StringBuilder sb = new StringBuilder();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ds:datastoreItem ds:itemID=\"{5108520E-A666-4294-99DC-B0B92D0D8397}\" xmlns:ds=\"http://schemas.openxmlformats.org/officeDocument/2006/customXml\">");
				sb.append("<ds:schemaRefs><ds:schemaRef ds:uri=\"http://mapping.word.org/2012/mapping\"/></ds:schemaRefs></ds:datastoreItem>");
				s = prop.getOutputStream();
				s.write(sb.toString().getBytes("UTF-8"));
				s.close();

				mapping = new DocumentMapping();
			}

		}
		// Same two cases as for the mapping: reuse and empty the existing part, or create the
		// part, its relationship and its properties part.
		if (template == null) {
			if (templatePart != null) {
				String content = "<t:template xmlns:t=\"http://mapping.word.org/2012/template\" />";
				OutputStream s = templatePart.getOutputStream();
				s.write(content.getBytes("UTF-8"));
				s.close();
				template = new XmtTemplate();
			} else {
				PackagePartName partName = PackagingURIHelper.createPartName(
						new URI("/customXml/template.xml"));
				documentPart.addRelationship(
						partName,
						TargetMode.INTERNAL,
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
				templatePart = opcPackage.createPart(partName,
						"application/xml");
				String content = "<t:template xmlns:t=\"http://mapping.word.org/2012/template\" />";
				OutputStream s = templatePart.getOutputStream();
				s.write(content.getBytes("UTF-8"));
				s.close();

				partName = PackagingURIHelper.createPartName(new URI(
						"/customXml/templateProps.xml"));
				templatePart
						.addRelationship(
								partName,
								TargetMode.INTERNAL,
								"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps");
				PackagePart prop = opcPackage
						.createPart(
								partName,
								"application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
				StringBuilder sb = new StringBuilder();
				sb.append("<ds:datastoreItem ds:itemID=\"{88C0ED0B-D1B1-4ADB-AA7F-50BE1454A527}\" xmlns:ds=\"http://schemas.openxmlformats.org/officeDocument/2006/customXml\">");
				sb.append("<ds:schemaRefs><ds:schemaRef ds:uri=\"http://mapping.word.org/2012/template\"/></ds:schemaRefs></ds:datastoreItem>");
				s = prop.getOutputStream();
				s.write(sb.toString().getBytes("UTF-8"));
				s.close();

				template = new XmtTemplate();
			}
		}
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	/**
	 * Prefers a taxonomy already held by the report setting; only when none is there and the
	 * template document has a template does it load one.
	 */
	private void loadTaxonomySet() {
		this.taxonomySet = result.getReportSetting().getTaxonomySet();
		if (this.taxonomySet == null) {
			if (this.templateDocument != null
					&& this.templateDocument.getTemplate() != null) {
				loadTaxonomy();
			}
		}
	}

	/**
	 * Keeps the field and the report setting pointing at the same taxonomy, so a later
	 * loadTaxonomySet finds it in the setting without loading again.
	 */
	private void applyTaxonomySet(TaxonomySet taxonomy) {
		this.taxonomySet = taxonomy;
		result.getReportSetting().setTaxonomySet(taxonomy);
	}

	/**
	 * Resolves the entry point from the template's active DTS office schema, looks it up in the
	 * cache, and otherwise loads it with XbrlLoader. The loaded taxonomy is applied and cached
	 * under the entry point string.
	 */
	private void loadTaxonomy() {
		XmtDts dts = templateDocument.getTemplate().getInstance()
				.getActiveDts();
		CacheManager cacheMgr = null;
		if (this.contex != null)
			cacheMgr = this.contex.getCacheManager();

		String entrypoint = dts.getOfficeSchema();
		// With no entry point nothing is loaded and taxonomySet stays null; tagging then runs
		// without a taxonomy.
		if (StringUtils.isEmpty(entrypoint)) {
			return;
		}

		TaxonomySet taxonomy = null;

		if (cacheMgr != null) {
			taxonomy = cacheMgr.getTaxonomySet(entrypoint);
			if (taxonomy != null) {
				applyTaxonomySet(taxonomy);
			}
		}

		if (taxonomy == null) {
			logger.info("loading " + entrypoint + " ...");
			XbrlLoader loader = new XbrlLoader();
			loader.getHandlerContext().getOptions().setTraceLoading(false);
			loader.getHandlerContext().setDefaultLang("zh-CN");

			// Skips presentation and reference linkbases and keeps fewer attribute nodes, which
			// cuts load time and memory.
			EnumSet<AccelerateType> ats = loader.getHandlerContext()
					.getOptions().getAccelerateType();
			ats.add(AccelerateType.NoPresentationLinkLoading);
			ats.add(AccelerateType.NoReferenceLinkeLoading);
			ats.add(AccelerateType.MiniAttributeNodes);

			loader.getHandlerContext().getOptions().setAccelerateType(ats);

			loader.load(entrypoint);
			taxonomy = loader.getActiveDTS();

			applyTaxonomySet(taxonomy);
			if (cacheMgr != null) {
				cacheMgr.cacheTaxonomySet(entrypoint, taxonomy);
			}
			
			// Documents are shrunk after being cached; any failure here is only printed, so the
			// loaded taxonomy is still used.
			try {
				for (IXbrlDocument doc : taxonomy.getDocuments()) {
					doc.shrink();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

	}

	/**
	 * 智能标记.
	 * 
	 * @param setting
	 *            模板配置信息.
	 * @param is
	 *            输入文档流.
	 * @return 标记结果
	 */
	public TagResult smartTag(ReportSetting setting, InputStream is) {
		// hasTemplate reads this field, so it must be set before tagDocxStream runs.
		this.reportSetting = setting;

		result = new TagResult();
		result.setTypeCode(typeCode);
		result.setReportSetting(setting);
		loadTaxonomySet();

		try {
			boolean tagged = tagDocxStream(is);

			// The package is serialized only when tagging actually ran and the option asks for it;
			// callers read the bytes from result.docxInputStream.
			if (tagged && tagOption.isSaveTaggedDocx()) {
				FastByteArrayOutputStream mos = new FastByteArrayOutputStream();
				opcPackage.save(mos);
				mos.close();
				result.docxInputStream = mos.getInputStream();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			result.setTagException(new TagException(ex.getMessage(), ex));
		} finally {
			// Package-level references are dropped from the result whether or not tagging
			// succeeded; the active document stays set.
			result.documentPart = null;
			result.pkg = null;
			result.docxDocument = null;
			result.numbering = null;
			// On Windows, whenever an active document exists, a copy is written to a fixed path
			// and any IO failure is ignored.
			if (SystemUtils.IS_OS_WINDOWS && result.getActiveDocument() != null) {
				try {
					result.getActiveDocument().savePackage(
							"D:\\temp\\tagged.docx");
				} catch (IOException e) {
				}
			}
		}

		return result;
	}

	/**
	 * Needs template to be set; both semiTagging variants assign it from the document just before
	 * calling this.
	 */
	private Map<String, String> loadAliases() {
		return template.getAlias(this.serverContext);
	}

	public TagResult semiTagging(WordDocument doc) {
		return semiTagging(doc, false);
	}

	/**
	 * Tags every table of a document that already carries template and mapping, with a fresh
	 * ReportSetting built from the template's contexts. When assistMode is true, anchor controls
	 * are kept.
	 */
	public TagResult semiTagging(WordDocument doc, boolean assistMode) {
		ReportSetting reportSetting2 = new ReportSetting();

		result = new TagResult();
		result.setTypeCode(typeCode);
		result.setReportSetting(reportSetting2);

		this.document = doc;
		this.template = doc.getTemplate();
		this.mapping = doc.getMapping();

		result.setActiveDocument(doc);
		result.setTesting(testing);

		template.calculateDates();

		XmtContexts contexts = template.getInstance().getContexts();
		// Only non-empty context values are copied, so empty ones leave the ReportSetting defaults
		// in place.
		if (!StringUtils.isEmpty(contexts.getScheme())) {
			reportSetting2.setDefaultScheme(contexts.getScheme());
		}
		if (!StringUtils.isEmpty(contexts.company)) {
			reportSetting2.setDefaultIdentifier(contexts.company);
		}
		if (!StringUtils.isEmpty(contexts.getReportStartDate())) {
			reportSetting2.setReportStartDate(contexts.getReportStartDate());
		}
		if (!StringUtils.isEmpty(contexts.getReportEndDate())) {
			reportSetting2.setReportEndDate(contexts.getReportEndDate());
		}
		result.setReportSetting(reportSetting2);

		AxisTagger axisTagger = new AxisTagger(result);
		AxisTagContext tagContext = new AxisTagContext(axisTagger);
		tagContext.setServerContext(this.serverContext);

		Map<String, String> alias = loadAliases();

		long startTime = System.currentTimeMillis();

		WdTable prevTab = null;
		// Each table gets its own AxisTableTagging, but all of them share one tag context and one
		// result, so counts add up across tables.
		for (WdTable tab : doc.getTables()) {
			AxisTableTagging tableTagger = new AxisTableTagging(doc, tagContext);
			tableTagger.setKeepAnchorControl(assistMode);
			if (alias != null && !alias.isEmpty()) {
				tableTagger.stringCache.setAlias(alias);
			}
			// After a table changes, its control/cell links are rebuilt and cached together with
			// the previous table, so the previous table is reset again afterwards.
			if (tableTagger.semiTagging(tab, result)) {
				tab.reset(); // 重新计算 控件 和 单元格 的关系
				doc.cacheCellControls(tab, prevTab, true);
			}
			if (prevTab != null)
				prevTab.reset();// 重新计算 控件 和 单元格 的关系
			prevTab = tab;
		}
		// Removed controls are cleared once after all tables, then the last table is reset,
		// because no later iteration resets it.
		doc.clearRemovedControls(false);
		if (prevTab != null)
			prevTab.reset();// 重新计算 控件 和 单元格 的关系

		if (testing) {
			System.out.println("==============" + IOHelper.getFileName(doc.getBaseURI()));
			System.out.println("Elapse(ms): "
					+ (System.currentTimeMillis() - startTime));
			System.out.println("Item:" + result.getMissCount() + " / "
					+ result.findCount);
			System.out.println("Tuple:" + result.missTupleCount + " / "
					+ result.findTupleCount);

			try {
				if (new File("D:/temp").exists()) {
					String path = "D:/temp/tagged-A" + result.getMissCount()
							+ "-T" + result.missTupleCount + "-"
							+ IOHelper.getFileName(doc.getBaseURI());
					doc.savePackage(path);
					System.out.println("Tagged: " + path);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 半自动标注.
	 * 
	 * @param tableOfInsterest
	 *            标注目标表格
	 * @param doc
	 *            所属文档
	 * @param assistMode
	 *            是否保留锚点控件
	 * @return 标记结果
	 */
	public TagResult semiTagging(WdTable tableOfInsterest, WordDocument doc,
			boolean assistMode) {
		return semiTagging(tableOfInsterest, doc, assistMode, false);
	}

	/**
	 * One run of consecutive rows of a table, used to tag a table piece by piece.
	 */
	public static class TableBody extends ArrayList<WdRow> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Tags a single table. If its rows carry different tab ids, it splits the rows into bodies and
	 * tags each body on its own, then puts the original rows back.
	 */
	public TagResult semiTagging(WdTable tableOfInsterest, WordDocument doc,
			boolean assistMode, boolean patachTagging) {
		ReportSetting reportSetting2 = new ReportSetting();

		result = new TagResult();
		result.setTypeCode(typeCode);
		result.setReportSetting(reportSetting2);

		this.document = doc;
		this.template = doc.getTemplate();
		this.mapping = doc.getMapping();

		result.setActiveDocument(doc);
		result.setTesting(testing);

		template.calculateDates();

		XmtContexts contexts = template.getInstance().getContexts();
		if (!StringUtils.isEmpty(contexts.getScheme())) {
			reportSetting2.setDefaultScheme(contexts.getScheme());
		}
		if (!StringUtils.isEmpty(contexts.company)) {
			reportSetting2.setDefaultIdentifier(contexts.company);
		}
		if (!StringUtils.isEmpty(contexts.getReportStartDate())) {
			reportSetting2.setReportStartDate(contexts.getReportStartDate());
		}
		if (!StringUtils.isEmpty(contexts.getReportEndDate())) {
			reportSetting2.setReportEndDate(contexts.getReportEndDate());
		}
		result.setReportSetting(reportSetting2);

		AxisTagger axisTagger = new AxisTagger(result);
		AxisTagContext tagContext = new AxisTagContext(axisTagger);
		tagContext.setServerContext(this.serverContext);

		Map<String, String> alias = loadAliases();

		long startTime = System.currentTimeMillis();

		AxisTableTagging tableTagger = new AxisTableTagging(doc, tagContext);
		tableTagger.setKeepAnchorControl(assistMode);
		if (alias != null && !alias.isEmpty()) {
			tableTagger.stringCache.setAlias(alias);
		}
		//尝试分表，拆表打标。
		List<TableBody> tableBodyList = null;
		// Example: the table's id is A and only row 3 of six rows has id B. The loop cuts rows 0
		// to 2 into a body, and rows 3 to 5 become the tail body.
		String lastTabId = tableOfInsterest.getTabId(this.mapping);
		if (!org.apache.commons.lang3.StringUtils.isEmpty(lastTabId)) {
			int rowIdx = 0;
			int rowCount = tableOfInsterest.getRows().size();
			// Starts at row 1 because row 0 always opens the first body.
			for (int i = 1; i < rowCount; i++) {
				WdRow row = tableOfInsterest.getRow(i);
				String tabId = row.getTabId(mapping);
				if (!StringUtils.isEmpty(tabId) && !StringUtils.equals(tabId, lastTabId)) {
					if (tableBodyList == null)
						tableBodyList = new ArrayList<>();
					TableBody tb = new TableBody();
					for (int j = rowIdx; j < i; j++) {
						tb.add(tableOfInsterest.getRow(j));
					}
					tableBodyList.add(tb);
					rowIdx = i;
					lastTabId = tabId;
				}
			}
			// rowIdx is non-zero only after at least one cut, which also means tableBodyList was
			// created; without any cut the whole table is tagged in one pass.
			if (rowIdx != 0 && rowIdx < tableOfInsterest.getRows().size()) {
				TableBody tb = new TableBody();
				for (int j = rowIdx; j < tableOfInsterest.getRows().size(); j++) {
					tb.add(tableOfInsterest.getRow(j));
				}
				tableBodyList.add(tb);
			}
		}
		if (tableBodyList != null) {
			// Copies the original rows first, since each body temporarily replaces the table's
			// rows.
			List<WdRow> rows = new ArrayList<>(tableOfInsterest.getRows());
			boolean changed = false;
			for (TableBody body : tableBodyList) {
				tableOfInsterest.removeRows();
				tableOfInsterest.addRows(body);
				tableOfInsterest.reset();
				// The tagger is called before changed is tested, so every body gets tagged; once a
				// body changes, changed stays true.
				if (tableTagger.semiTagging(tableOfInsterest, result) || changed) {
					changed = true;
				} else {
					changed = false;
				}
			}
			// Puts the original rows back before the control/cell links are rebuilt, so the cache
			// covers the whole table.
			tableOfInsterest.removeRows();
			tableOfInsterest.addRows(rows);

			if (changed) {
				tableOfInsterest.reset(true); // 重新计算 控件 和 单元格 的关系
				doc.cacheCellControls(tableOfInsterest, null, true);
			}
		} else {
			if (tableTagger.semiTagging(tableOfInsterest, result)) {
				tableOfInsterest.reset(true); // 重新计算 控件 和 单元格 的关系
				doc.cacheCellControls(tableOfInsterest, null, true);
			}
		}

		if (testing) {
			System.out.println("==============" + IOHelper.getFileName(doc.getBaseURI()));
			System.out.println("Elapse(ms): "
					+ (System.currentTimeMillis() - startTime));
			System.out.println("Item:" + result.getMissCount() + " / "
					+ result.findCount);
			System.out.println("Tuple:" + result.missTupleCount + " / "
					+ result.findTupleCount);

			try {
				if (new File("D:/temp").exists()) {
					String path = "D:/temp/tagged-A" + result.getMissCount()
							+ "-T" + result.missTupleCount + "-"
							+ IOHelper.getFileName(doc.getBaseURI());
					doc.savePackage(path);
					System.out.println("Tagged: " + path);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 导入Word文档进行自动标记
	 * 
	 * @throws IOException
	 * @throws DataModelException
	 * @throws XMLStreamException
	 * @throws OpenXML4JException
	 * @throws URISyntaxException
	 */
	private boolean tagDocxStream(InputStream is) throws IOException,
			DataModelException, XMLStreamException, OpenXML4JException,
			URISyntaxException {
		// Returns true only when the report was opened, its customXml parts are present, the
		// report types match and tagging ran. Open failures are put on result as a TagException,
		// not thrown.
		if (!hasTemplate()) {
			return false;
		}
		if (this.taxonomySet == null) {
			loadTaxonomySet();
		}
		WordDocument doc = new WordDocument();
		try {
			InputSource xmlSrc = new InputSource("upload.docx");
			xmlSrc.setByteStream(is);

			doc.open(xmlSrc, WdOpenOption.All);
			result.setActiveDocument(doc);

			opcPackage = doc.getPackage();
			this.loadPackage(opcPackage);
			// A document without content controls has its own template and mapping ignored, so the
			// reference template document's ones take their place.
			if (doc.getContentControls().size() == 0) {
				template = null;
				mapping = null;
			}
			// After the empty parts are ensured, the template field and the document both take the
			// reference template document's template. The mapping field and the document also take
			// its mapping.
			if (template == null || mapping == null) {
				// create template and mapping
				ensureMappingAndTemplate();
				// document mapping
				template = this.templateDocument.getTemplate();
				mapping = this.templateDocument.getMapping();
				doc.setTemplate(this.templateDocument.getTemplate());
				doc.setMapping(this.templateDocument.getMapping());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			result.setTagException(new TagException(ex.getMessage(), ex));
			return false;
		}

		// Tagging needs both customXml parts; without them the method returns false and leaves no
		// exception on the result.
		if (this.templatePart != null && this.mappingPart != null) {
			if (!org.apache.commons.lang3.StringUtils.equals(
					templateDocument.getTemplate().getReportType(),
					template.getReportType())) {
				StringBuilder sb = new StringBuilder();
				sb.append("模板报告类型和当前Word报告类型不同！");
				sb.append(templateDocument.getTemplate().getReportType())
						.append(" 不同于 ");
				sb.append(template.getReportType());
				result.setTagException(new TagException(sb.toString()));
				// Clearing the reference document means a later hasTemplate call must open it
				// again from disk.
				this.templateDocument = null;
				return false;
			}
			result.setTemplateDocument(this.templateDocument);
			// 实质性工作开始
			AxisTagger axisTagger = new AxisTagger(result);
			axisTagger.runTagging();
			// 实质性工作结束
			if (tagOption.isSaveTaggedDocx()) {
				// Writes the tagged body into the main part first, then the template and mapping
				// parts through writeParts.
				OutputStream s = documentPart.getOutputStream();
				doc.save(s);
				s.close();
				writeParts();
			}
			return true;
		}
		return false;
	}

	private boolean colorControls;

	/** 标记或未标记内容显示不同颜色的差别 */
	public void setColorControls(boolean value) {
		this.colorControls = value;
	}

	/**
	 * The string is used as the system id, so it is read as a file path and is also where the
	 * tagged file is saved.
	 */
	public boolean doTagging(ReportSetting reportSetting, String file) {
		return doTagging(reportSetting, new InputSource(file));
	}

	public WordDocument getWordDocument() {
		return this.document;
	}

	public boolean doTagging(ReportSetting setting, InputSource dataSource) {
		return doTagging(setting, dataSource, true);
	}

	/**
	 * Tags a report, given as a byte stream or as a file path, against the template loaded from
	 * the setting's template path. It returns false on any failure it logs; only when
	 * saveUntaggedDocument is true is the result written back to the source path and the document
	 * closed.
	 */
	public boolean doTagging(ReportSetting setting, InputSource dataSource,
			boolean saveUntaggedDocument) {
		if (!this.loadTemplate(setting.getTemplatePath())) {
			return false;
		}
		boolean allNewControls = false;
		// 通过文档创建模板 && 导入Word文档进行自动标记
		WordDocument doc = new WordDocument();
		try {
			// A byte stream is read as given; otherwise the system id must name an existing file,
			// which is then opened as the byte stream.
			if (dataSource.getByteStream() != null) {
				doc.open(dataSource, WdOpenOption.All);
			} else {
				if (!new File(dataSource.getSystemId()).exists()) {
					logger.error("普通Word内容不存在：" + dataSource.getSystemId());
					return false;
				}
				dataSource.setByteStream(IOHelper.toInputStream(new File(
						dataSource.getSystemId())));
				doc.open(dataSource, WdOpenOption.All);
			}
			this.document = doc;

			if (doc.getTemplate() != null) {
				template = doc.getTemplate();
				mapping = doc.getMapping();
			}
			// With no content controls, every control in the document is created by tagging, which
			// later triggers renumbering of all control ids.
			if (doc.getContentControls().isEmpty()) {
				template = null;
				mapping = null;
				allNewControls = true;
			}

			// The document gets a new template, then adopts the reference document's template and
			// mapping, and the report dates from the setting are written into that template's
			// contexts.
			if (template == null && this.templateDocument != null) {
				doc.createTemplate();
				template = this.templateDocument.getTemplate();
				mapping = this.templateDocument.getMapping();
				doc.setTemplate(this.templateDocument.getTemplate());
				doc.setMapping(this.templateDocument.getMapping());
				template.getInstance().getContexts()
						.setReportStartDate(setting.getReportStartDate());
				template.getInstance().getContexts()
						.setReportEndDate(setting.getReportEndDate());
			}

		} catch (Exception ex) {
			logger.error("create template error", ex);
			return false;
		}

		// This check also returns false when the document has no template and no reference
		// document was loaded.
		if (this.templateDocument == null
				|| this.templateDocument.getTemplate() == null) {
			logger.error("模板文件信息不完整，无法参考标记");
			return false;
		}
		if (!org.apache.commons.lang3.StringUtils.equals(templateDocument.getTemplate().getReportType(),
				template.getReportType())) {
			StringBuilder sb = new StringBuilder();
			sb.append("模板报告类型和当前Word报告类型不同！");
			sb.append(templateDocument.getTemplate().getReportType())
					.append(" 不同于 ");
			sb.append(template.getReportType());
			logger.error(sb.toString());
			return false;
		}

		// Sibling tables are merged only when the options ask for it, so tables that are split
		// across pages are tagged as one.
		if (getTaggingOptions() != null
				&& getTaggingOptions().isAutoMergeTable4PDF()) {
			doc.mergeSiblingTable();
		}

		TagResult tagResult = new TagResult();
		tagResult.setActiveDocument(doc);
		tagResult.setTemplateDocument(this.templateDocument);
		tagResult.setReportSetting(setting);
		AxisTagger axisTagger = new AxisTagger(tagResult);
		axisTagger.setServerContext(this.serverContext);
		axisTagger.setTaggingOptions(this.getTaggingOptions());

		// 完善模板及映射相关信息
		TemplateHelper tempHelper = new TemplateHelper(this.serverContext, this.templateDocument);
		// Fills missing template and mapping information from the reference document before
		// tagging reads it.
		tempHelper.completeMapping(mapping, template);

		// 实质性工作开始
		axisTagger.runTagging();
		// 实质性工作结束

		if (tagOption != null && tagOption.isSaveTaggedDocx()) {
			// A save failure is only logged; the method carries on and can still return true.
			try {
				OutputStream s = doc.getDocumentPart().getOutputStream();
				doc.save(s);
				s.close();
			} catch (Exception e) {
				logger.error("save doc", e);
			}
		}
		// Ids count up from 100001, since the counter is incremented before use: the first control
		// gets 100001, the second 100002. Without all-new controls only controls with an empty id
		// get one.
		if (allNewControls) {
			int uri = 100000;
			for (WdContentControl ctrl : doc.getContentControls()) {
				ctrl.setId(Integer.toString(++uri));
			}
		}else{
			int uri = 100000;
			for (WdContentControl ctrl : doc.getContentControls()) {
				if (StringUtils.isEmpty(ctrl.getId())) {
					ctrl.setId(Integer.toString(++uri));
				}
			}
		}
		if (colorControls) {
			WordColorProcessor p = new WordColorProcessor(doc,
					this.serverContext);
			p.colorControls();
		}
		try {
			// When saveUntaggedDocument is false, the document stays open and reachable through
			// getWordDocument.
			if (saveUntaggedDocument) {
				doc.savePackage(dataSource.getSystemId());
				logger.info("Tagged File saved: " + dataSource.getSystemId());
				doc.close();
			}
		} catch (IOException e) {
			logger.error("Tagged File not saved: " + dataSource.getSystemId(), e);
			doc.close();
			return false;
		}
		return true;
	}

	private WordDocument templateDocument;

	public WordDocument getTemplateDocument() {
		return templateDocument;
	}

	public void setTemplateDocument(WordDocument templateDocument) {
		this.templateDocument = templateDocument;
	}

	/**
	 * Needs reportSetting to be set. With no template path, the answer depends only on whether a
	 * reference document is already held.
	 */
	private boolean hasTemplate() {
		String src = reportSetting.getTemplatePath();
		if (StringUtils.isEmpty(src)) {
			if (this.templateDocument != null)
				return true;
			return false;
		}
		return loadTemplate(src);
	}

	/**
	 * Loads the reference template from the Normal.docx inside the template directory; src takes
	 * priority over the report setting's path. When the file is missing, a reference document that
	 * is already held is used instead.
	 */
	private boolean loadTemplate(String src) {
		String path = StringUtils.isEmpty(src) ? reportSetting
				.getTemplatePath() : src;
		if (StringUtils.isEmpty(path)) {
			if (this.templateDocument != null)
				return true;
			return false;
		}
		String filePath = path + File.separator + "Normal.docx";
		File tempFile = new File(filePath);
		if (!tempFile.exists()) {
			if (this.templateDocument != null) {
				logger.info("template not found:" + filePath
						+ " using templateDocument.");
				return true;
			}
			logger.info("template not found:" + filePath);
			return false;
		}

		try {
			filePath = tempFile.getCanonicalPath();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Same canonical file as the held document: it is reused, not opened again.
		if (this.templateDocument != null
				&& StringUtils.equals(filePath, HttpUtility
						.toLocalPath(this.templateDocument.getBaseURI()))) {
			return true;
		}

		WordDocument templateDoc = new WordDocument();
		try {
			// The field is cleared before opening, so if opening throws it stays null and
			// hasTemplate cannot report a stale template.
			this.templateDocument = null;
			templateDoc.open(filePath, WdOpenOption.All);
			this.templateDocument = templateDoc;

			if (!new File(path).exists()) {
				path = Path.combine(serverContext.getReportHome(),
						path);
			}
			// 完善模板及映射相关信息
			TemplateHelper tempHelper = new TemplateHelper(this.serverContext, templateDoc);
			tempHelper.completeMapping(templateDoc.getMapping(),
					templateDoc.getTemplate());
		} catch (ValidateException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Writes the in-memory template and mapping objects back into their parts. Memory parts are
	 * cleared first so the new XML fully replaces the old bytes.
	 */
	private void writeParts() throws IOException, OpenXML4JException,
			URISyntaxException {
		if (templatePart != null) {
			if (templatePart instanceof MemoryPackagePart)
				((MemoryPackagePart) templatePart).clear();

			OutputStream s = templatePart.getOutputStream();
			template.save(s);
			s.close();
		}
		if (mappingPart != null) {
			if (mappingPart instanceof MemoryPackagePart) {
				((MemoryPackagePart) mappingPart).clear();
			}

			OutputStream s = mappingPart.getOutputStream();
			mappingPart.flush();
			mapping.save(s);
			s.close();
		}
	}

	/**
	 * Reads the main part of the package, the customXml parts whose roots are mapping or template,
	 * the styles part and the numbering part. Their parsed forms go into the fields and the
	 * result.
	 */
	void loadPackage(OPCPackage aPkg) throws InvalidFormatException,
			IOException, XMLStreamException, DataModelException {
		PackagePart mainPart = null;
		XdmDocument mapDoc = null;
		XdmDocument templateDoc = null;

		opcPackage = aPkg;
		String entryPoint = "http://schemas.openxmlformats.org/"
				+ "officeDocument/2006/relationships/officeDocument";
		PackageRelationshipCollection rels = opcPackage
				.getRelationshipsByType(entryPoint);

		// xml doc is the root part of word, excel or powerpoint files
		PackageRelationship pRel = rels.getRelationship(0);
		mainPart = opcPackage.getPart(pRel);
		this.documentPart = mainPart;
		result.documentPart = mainPart;
		result.pkg = opcPackage;

		if (mainPart == null) {
			return;
		}

		String relType = "http://schemas.openxmlformats.org/"
				+ "officeDocument/2006/relationships/customXml";
		PackageRelationshipCollection rels2 = mainPart
				.getRelationshipsByType(relType);
		for (Iterator iterator = rels2.iterator(); iterator.hasNext();) {
			PackageRelationship rel = (PackageRelationship) iterator.next();
			PackagePartName pname = PackagingURIHelper.createPartName(rel
					.getTargetURI());
			PackagePart part = opcPackage.getPart(pname);
			if (part == null) {
				throw new IllegalArgumentException(
						"No data found for customXml with r:id "
								+ rel.getId());
			}
			InputStream in = part.getInputStream();
			XdmDocument xmlDoc = new XdmDocument();
			xmlDoc.load(in);

			// Parts are told apart by the local name of their root element; when two parts share a
			// root name, the later one wins.
			String rootTag = xmlDoc.getDocumentElement().getLocalName();
			if (rootTag.equals("mapping")) {
				mapDoc = xmlDoc;
				mappingPart = part;
			} else if ("template".equals(rootTag)) {
				templateDoc = xmlDoc;
				templatePart = part;
			}
		}

		if (mapDoc != null) {
			mapping = new DocumentMapping();
			mapping.load(mapDoc);
		}
		if (templateDoc != null) {
			template = new XmtTemplate();
			template.load(templateDoc.getDocumentElement());
		}
		// 解析 Styles
		entryPoint = "http://schemas.openxmlformats.org/"
				+ "officeDocument/2006/relationships/styles";
		// Each styles part is parsed as a WordDocument; with several, the last one stays on the
		// result.
		rels = mainPart.getRelationshipsByType(entryPoint);
		for (Iterator iterator = rels.iterator(); iterator.hasNext();) {
			PackageRelationship rel = (PackageRelationship) iterator.next();
			PackagePartName pname = PackagingURIHelper.createPartName(rel
					.getTargetURI());
			PackagePart part = opcPackage.getPart(pname);
			InputStream in = part.getInputStream();

			WordDocument docx = new WordDocument();
			docx.load(in);

			result.docxDocument = docx;
		}
		// 解析 numbering
		entryPoint = "http://schemas.openxmlformats.org/"
				+ "officeDocument/2006/relationships/numbering";
		rels = mainPart.getRelationshipsByType(entryPoint);
		for (Iterator iterator = rels.iterator(); iterator.hasNext();) {
			PackageRelationship rel = (PackageRelationship) iterator.next();
			PackagePartName pname = PackagingURIHelper.createPartName(rel
					.getTargetURI());
			PackagePart part = opcPackage.getPart(pname);
			InputStream in = part.getInputStream();

			NumberingDocument num = new NumberingDocument();
			num.load(in);

			// Numbering is stored only when the parsed root element is a WdNumbering.
			if (num.getDocumentElement() instanceof WdNumbering) {
				result.numbering = (WdNumbering) num.getDocumentElement();
			}
		}
	}

	public void setTesting(boolean value) {
		this.testing = value;
	}

	/**
	 * 将变更原因的段落标记出来。
	 */
	public void tagParagraphChangeReason(WdTable table, WordDocument doc) {
		// Delegates to a fresh FinaItemChangeReasonTagging; no state of this object is used.
		FinaItemChangeReasonTagging t = new FinaItemChangeReasonTagging();
		t.tagParagraphChangeReason(table, doc);
	}

}
