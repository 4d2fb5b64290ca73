/*
 * Bundles an XBRL report template, a taxonomy set, report settings and a list of slide documents,
 * and drives two jobs over them. saveAsXbrl creates or reuses an XBRL instance and declares the
 * namespace prefixes the template's contexts use. It then decides whether the report is
 * dimensional, seeds a SlideReportBuilder2 with entity, period and currency defaults, and runs
 * every document through it. validateReportAsync runs each document's mapping against a shared
 * SlideProcessContext and collects warnings and fatal errors in its validate result. The
 * taxonomySet field is replaced by the instance's owner DTS on every export, and the validating
 * flag blocks re-entry into validation.
 */
package org.dalvibex.slide.report;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.IReport;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.XbrlUsage;
import org.dalvibex.word.template.OccType;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtDts;
import org.dalvibex.word.template.XmtFile;
import org.dalvibex.word.template.XmtOcc;
import org.dalvibex.word.template.XmtTemplate;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.qizx.xdm.XdmNode;
import system.xml.NameTable;

/**
 * 表示一个幻灯片报告。
 * 
 */
public class SlideReport implements IReport {
	/**
	 * Created lazily by getDocuments, so callers add documents through the returned list.
	 */
	private List<SlideDocumentFile> documents;
	private XmtTemplate template;
	private TaxonomySet taxonomySet;
	private ReportSetting reportSetting;

	/** 记录验证在异步进行中 */
	private boolean validating;

	public SlideReport() {
	}

	public SlideReport(XmtTemplate template) {
		this.template = template;
	}

	/**
	 * 返回DTS入口文件路径，优先从启用的DTS中查找。
	 */
	String getDtsFilePath() {
		// Makes two passes: first over active DTS entries, then over all of them. Within a file,
		// officialFile wins over localFile, and localFile counts only if it exists on disk. For
		// example, an active DTS whose first file has only a missing local path and whose second
		// file has an official path yields the second file's official path. Returns an empty
		// string when nothing qualifies or no template is set.
		if (this.template != null) {
			for (XmtDts dts : this.template.getInstance().getAllDts()) {
				if (dts.active) {
					for (XmtFile file : dts.getFiles()) {
						if (!StringUtils.isEmpty(file.officialFile)) {
							return file.officialFile;
						}
						if (!StringUtils.isEmpty(file.localFile)) {
							if (new File(file.localFile).exists()) {
								return file.localFile;
							}
						}
					}
				}
			}
			// Reached only when no active DTS gave a path; active entries are scanned again here
			// along with the rest.
			for (XmtDts dts : this.template.getInstance().getAllDts()) {
				for (XmtFile file : dts.getFiles()) {
					if (!StringUtils.isEmpty(file.officialFile)) {
						return file.officialFile;
					}
					if (!StringUtils.isEmpty(file.localFile)) {
						if (new File(file.localFile).exists()) {
							return file.localFile;
						}
					}
				}
			}
			return "";
		}
		return "";
	}

	public void save() {
	}

	/**
	 * 返回模板对象。
	 */
	@Override
	public XmtTemplate getTemplate() {
		return template;
	}

	void ensureTemplate() {
	}

	/**
	 * 返回报告编译时使用和关联的分类标准集合。
	 */
	@Override
	public TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	@Override
	public void setTaxonomySet(TaxonomySet value) {
		taxonomySet = value;
	}

	/**
	 * 返回报告包含的幻灯片文档列表。
	 */
	public List<SlideDocumentFile> getDocuments() {
		if (documents == null) {
			documents = new ArrayList<SlideDocumentFile>();
		}
		return documents;
	}

	@Override
	public void setReportSetting(ReportSetting value) {
		reportSetting = value;
	}

	@Override
	public ReportSetting getReportSetting() {
		// Lazily creates a default setting, unlike saveAsXbrl, which reads the field directly and
		// may see null.
		if (reportSetting == null) {
			reportSetting = new ReportSetting();
		}
		return reportSetting;
	}

	/**
	 * Keeps namespacePrefixers as namespace URI to prefix. A prefix already present as a value is
	 * skipped, so each prefix is resolved once. If the instance already binds the prefix, it is
	 * only recorded. Otherwise it is looked up in the DTS and also declared as xmlns on the
	 * instance. A QName without a colon, or with a prefix unknown to both, records nothing, so a
	 * later call retries it.
	 */
	private void registerNamespacePrefix(TaxonomySet dts, XbrlInstance targetInstance, String qname,
			Map<String, String> namespacePrefixers) {
		int index = qname.indexOf(':');
		if (index != -1) {
			String prefix = qname.substring(0, index);
			if (!namespacePrefixers.containsValue(prefix)) {
				String ns = targetInstance.getNamespaceOfPrefix(prefix);
				if (ns == null) {
					ns = dts.getNamespaceOfPrefix(prefix);
					if (ns != null) {
						namespacePrefixers.put(ns, prefix);
						targetInstance.setAttribute("xmlns:" + prefix, ns);
					}
				} else {
					namespacePrefixers.put(ns, prefix);
				}
			}
		}
	}

	/**
	 * 将当前报告方案的输入，导出为符合XBRL规范的XML实例文档。
	 */
	public IBuilder saveAsXbrl(boolean preview, XbrlInstance targetInstance) {
		if (template == null) {
			ensureTemplate();
		}
		TaxonomySet dts;
		// With no instance supplied, a new document is built whose schemaRef points at the path
		// chosen by getDtsFilePath.
		if (targetInstance == null) {
			InputSource src;
			String xbrl = "http://instance.example/excel.xbrl";
			XbrlDocument xdoc = new XbrlDocument(xbrl, new NameTable());
			xdoc.appendChild(xdoc.createComment("XBRL created by WordReport."));
			targetInstance = xdoc.createXbrlInstance();
			xdoc.appendChild(targetInstance);
			targetInstance.appendChild(targetInstance.createSchemaRef(getDtsFilePath()));

			targetInstance.setOwnerDTS(getTaxonomySet());
			// With no taxonomy set attached, the document is serialized in memory and loaded
			// through XbrlLoader so the schemaRef is resolved. The loaded root element then
			// replaces targetInstance.
			if (targetInstance.getOwnerDTS() == null) {
				src = new InputSource(xbrl);
				FastByteArrayOutputStream out = new FastByteArrayOutputStream();
				try {
					xdoc.save(out);
					src.setByteStream(out.getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 加载到DTS装入。
				XbrlLoader loader = new XbrlLoader();
				loader.load(src, null, null);
				XbrlDocument doc = (XbrlDocument) loader.getDocument(xbrl);
				targetInstance = (XbrlInstance) doc.getDocumentElement();
			}
		}
		// Overwrites the stored taxonomy set with the instance's own; without one, no builder is
		// returned.
		dts = targetInstance.getOwnerDTS();
		setTaxonomySet(dts);
		if (getTaxonomySet() == null) {
			return null;
		}

		XbrlInstance instance = targetInstance;
		XmtOcc occ;
		// Starts from the template's flag and can only be switched on below.
		boolean dimensional = template.isDimensional();

		Map<String, String> namespacePrefixers = new HashMap<String, String>();
		// 附加命名空间前缀
		for (Iterator<XmtOcc> occIterator = template.getInstance().getContexts().getOccs().iterator(); occIterator
				.hasNext();) {
			occ = occIterator.next();
			// 显式维度
			if (occ.getOccType() == OccType.ExplictDimension) {
				// For explicit dimensions, both the axis and member QNames need their prefixes
				// declared.
				dimensional = true;
				// 外显数据需要处理轴和成员的QName
				if (!StringUtils.isEmpty(occ.dimension)) {
					registerNamespacePrefix(dts, instance, occ.dimension, namespacePrefixers);
				}
				if (!StringUtils.isEmpty(occ.member)) {
					registerNamespacePrefix(dts, instance, occ.member, namespacePrefixers);
				}
			}
			// 类型维度
			else if (occ.getOccType() == OccType.TypedDimension) {
				// For typed dimensions, each prefixed namespace on the owner element that is not
				// yet in the map is declared on the instance.
				dimensional = true;
				if (occ.getOwnerElement() != null) {
					XdmNode attr = occ.getOwnerElement().getFirstChild();
					while (attr != null) {
						// 2 表示属性节点
						if (attr.getNodeNature() == 2
								&& !StringUtils.isEmpty(attr.getPrefix())
								&& !namespacePrefixers.containsKey(attr.getNamespaceURI())) {
							namespacePrefixers.put(attr.getNamespaceURI(), attr.getPrefix());
							instance.setAttribute("xmlns:" + attr.getPrefix(), attr.getNamespaceURI());
						}
						attr = attr.getNextSibling();
					}
				}
			}
			// 普通OCC，需要注册命名空间。
			else {
				// Same declaration scan as for typed dimensions, but it leaves the dimensional
				// flag alone.
				XdmNode attr = occ.getOwnerElement().getFirstChild();
				while (attr != null) {
					// 2 表示属性节点
					if (attr.getNodeNature() == 2 && !StringUtils.isEmpty(attr.getPrefix())
							&& !namespacePrefixers.containsKey(attr.getNamespaceURI())) {
						namespacePrefixers.put(attr.getNamespaceURI(), attr.getPrefix());
						instance.setAttribute("xmlns:" + attr.getPrefix(), attr.getNamespaceURI());
					}
					attr = attr.getNextSibling();
				}
			}
		}

		// 模板引用了xbrldi命名空间的文件时，也按维度报告处理
		if (!dimensional) {
			// Stops both loops at the first non-XDT file in the xbrldi namespace and stores the
			// result on the template.
			for (XmtDts dts2 : template.getInstance().getAllDts()) {
				for (XmtFile file : dts2.getNonXdtFiles()) {
					if ("http://dalvibex.org/2006/xbrldi".equals(file.namespaceURI)) {
						dimensional = true;
						template.setDimensional(dimensional);
						break;
					}
				}
				if (dimensional) {
					break;
				}
			}
		}
		if (dimensional) {
			// Declares the xbrldi prefix once for any dimensional report, however it was detected.
			instance.setAttribute("xmlns:xbrldi", "http://dalvibex.org/2006/xbrldi");
		}
		SlideReportBuilder2 result = new SlideReportBuilder2(this, targetInstance);
		result.setReportSetting(reportSetting);
		XmtContexts ctx = template.getInstance().getContexts();
		// Settings are pushed into the contexts before calculateDates, so the report dates read
		// afterwards reflect them.
		if (reportSetting != null) {
			ctx.setReportSetting(reportSetting);
		}
		// 强制计算日期
		template.calculateDates();
		result.setDefaultIdentifier(ctx.getEntityIdentifier());
		result.setDefaultScheme(ctx.scheme);
		result.setPeriodEndDate(ctx.reportEndDate);
		result.setPeriodStartDate(ctx.reportStartDate);
		result.setDefaultCurrencyCode(ctx.getCurrencyCode());

		if (reportSetting != null) {
			// Copies the computed defaults back, so the settings match what the builder was given.
			reportSetting.setDefaultIdentifier(ctx.getEntityIdentifier());
			reportSetting.setDefaultScheme(ctx.scheme);
			reportSetting.setReportEndDate(ctx.reportEndDate);
			reportSetting.setReportStartDate(ctx.reportStartDate);
			reportSetting.setDefaultCurrencyCode(ctx.getCurrencyCode());
		}

		for (SlideDocumentFile f : getDocuments()) {
			// Each document gets a fresh context in silent export mode, so no state carries
			// between documents.
			SlideProcessContext ctx2 = new SlideProcessContext();
			ctx2.setXbrlUsage(XbrlUsage.ExportSilence);
			result.processDocument(f, ctx2);
		}
		return result;
	}

	public void saveAsXbrl() {
		saveAsXbrl(false, null);
	}

	/**
	 * 异步的进行Word文档数据提取，并对表达式进行验证，返回验证结果。
	 */
	public SlideProcessContext validateReportAsync(SlideProcessContext wctx) {
		// A call made while validation is running returns the given context untouched.
		if (validating) {
			return wctx;
		}
		try {
			validating = true;
			// With no documents, a warning is added and the context returned without processing.
			if (getDocuments().size() <= 0) {
				XbrlMessage msg = new XbrlMessage();
				msg.setLevel(MsgLevel.Warning);
				msg.setMessage("未发现需要验证的Word文档！");
				wctx.getValidateResult().addError(msg, null);
				return wctx;
			}

			// The context returned by prepareContext is the one used for the next document.
			for (SlideDocumentFile doc : getDocuments()) {
				wctx.getValidateResult().setReport(this);
				processDocument(doc, wctx);
				wctx = doc.prepareContext(wctx);
			}
			return wctx;
		} catch (Throwable e) {
			e.printStackTrace();
			XbrlMessage msg = new XbrlMessage();
			msg.setLevel(MsgLevel.Fatal);
			msg.setMessage("验证异常：" + e.getMessage());
			wctx.getValidateResult().addError(msg, null);
			return wctx;
		} finally {
			validating = false;
		}
	}

	private void processDocument(SlideDocumentFile doc, SlideProcessContext wctx) {
		// Mapping uses the server context carried by the same SlideProcessContext.
		doc.completeMapping(wctx.getServerContext(), wctx);
	}

	@Override
	public void setTemplate(XmtTemplate template) {
		this.template = template;
	}
}
