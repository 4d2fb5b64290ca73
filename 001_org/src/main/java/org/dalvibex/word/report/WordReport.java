/*
 * Builds an XBRL instance from a template, a taxonomy set and a list of Word documents, and
 * validates the first document. saveAsXbrl creates an instance if none is passed and resolves its
 * taxonomy set. It then declares the namespace prefixes the template's contexts need and decides
 * whether xbrldi dimensions are used. Next it configures an XbrlInstanceBuilder with the context
 * defaults and feeds every document to it. validateReportAsync guards against re-entry and runs
 * mapping preparation and then validation on the first document, reporting every failure through
 * the context's validate result.
 */
package org.dalvibex.word.report;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.exception.ValidateException;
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

public class WordReport implements IReport {

  public WordReport() {
  }

  public WordReport(XmtTemplate template) {
    this.template = template;
  }

  String findDtsFilePath() {
    // Active DTS entries are searched first, then all of them in order. Within each file an
    // official path wins at once, while a local path is returned only if it exists on disk; the
    // result is an empty string when nothing qualifies or no template is set.
    if (template != null) {
      // 优先查找激活的DTS
      for (XmtDts xmtDts : template.getInstance().getAllDts()) {
        if (xmtDts.active) {
          for (XmtFile f : xmtDts.getFiles()) {
            if (!StringUtils.isEmpty(f.officialFile)) {
              return f.officialFile;
            }
            if (!StringUtils.isEmpty(f.localFile)) {
              if ((new File(f.localFile)).exists()) {
                return f.localFile;
              }
            }
          }
        }
      }
      for (XmtDts xmtDts : template.getInstance().getAllDts()) {
        for (XmtFile f : xmtDts.getFiles()) {
          if (!StringUtils.isEmpty(f.officialFile)) {
            return f.officialFile;
          }
          if (!StringUtils.isEmpty(f.localFile)) {
            if ((new File(f.localFile)).exists()) {
              return f.localFile;
            }
          }
        }
      }
    }

    return "";
  }

  private List<DocumentFile> documents;
  private XmtTemplate template;
  private TaxonomySet taxonomySet;
  private ReportSetting reportSetting;

  public void save() {
  }

  @Override
  public XmtTemplate getTemplate() {
    return template;
  }

  @Override
  public void setTemplate(XmtTemplate value) {
    template = value;
  }

  void initTemplate() {
  }

  @Override
  public TaxonomySet getTaxonomySet() {
    return taxonomySet;
  }

  @Override
  public void setTaxonomySet(TaxonomySet value) {
    taxonomySet = value;
  }

  public List<DocumentFile> getDocuments() {
    if (documents == null) {
      documents = new ArrayList<DocumentFile>();
    }
    return documents;
  }

  @Override
  public void setReportSetting(ReportSetting setting) {
    this.reportSetting = setting;
  }

  @Override
  public ReportSetting getReportSetting() {
    if (reportSetting == null) {
      reportSetting = new ReportSetting();
    }

    return reportSetting;
  }
  
  private void registerNamespacePrefix(TaxonomySet dts, XbrlInstance instance, String qname, Map<String, String> nsPrefixes) {
    // The map is keyed by namespace with prefixes as values, so a prefix already present is
    // skipped; for "p:Dim" the prefix is "p", and names without a colon are ignored.
    int idx = qname.indexOf(':');
    if (idx != -1) {
      String prefix = qname.substring(0, idx);
      if (!nsPrefixes.containsValue(prefix)) {
        String ns = instance.getNamespaceOfPrefix(prefix);
        // The instance's own binding is used first; only a binding found in the DTS is also
        // declared on the instance as an xmlns attribute.
        if (ns == null) {
          ns = dts.getNamespaceOfPrefix(prefix);
          if (ns != null) {
            nsPrefixes.put(ns, prefix);
            instance.setAttribute("xmlns:" + prefix, ns);
          }
        } else {
          nsPrefixes.put(ns, prefix);
        }
      }
    }
  }

  public IBuilder saveAsXbrl(boolean includingAllDefaultMembers, XbrlInstance xmlInstance) throws ValidateException {
    if (template == null) {
      initTemplate();
    }

    // Without a given instance a new document is made with a schemaRef to findDtsFilePath and the
    // current taxonomy set attached.
    if (xmlInstance == null) {
      XbrlDocument ownerDocument = new XbrlDocument("http://excel.xbrl-apps.org/excel.xbrl", new NameTable());
      ownerDocument.appendChild(ownerDocument.createComment("XBRL created by WordReport."));
      xmlInstance = ownerDocument.createXbrlInstance();
      ownerDocument.appendChild(xmlInstance);

      xmlInstance.appendChild(xmlInstance.createSchemaRef(findDtsFilePath()));
      xmlInstance.setOwnerDTS(this.getTaxonomySet());
      // If no owner DTS is attached, the document is saved to memory and read back through
      // XbrlLoader, and work goes on with the loaded instance.
      if (xmlInstance.getOwnerDTS() == null) {
        String docId = "http://excel.xbrl-apps.org/excel.xbrl";
        InputSource input = new InputSource(docId);
        FastByteArrayOutputStream buf = new FastByteArrayOutputStream();
        try {
          ownerDocument.save(buf);
          input.setByteStream(buf.getInputStream());
        } catch (IOException e) {
          e.printStackTrace();
        }
        
        XbrlLoader loader = new XbrlLoader();
        loader.load(input, null, null);
        xmlInstance = (XbrlInstance) ((XbrlDocument) loader.getDocument(docId)).getDocumentElement();
      }
    }

    this.taxonomySet = xmlInstance.getOwnerDTS();
    // Callers get null instead of a builder when no taxonomy set can be resolved.
    if (this.getTaxonomySet() == null) {
      return null;
    }

    XbrlInstanceBuilder builder = null;
    XbrlInstance r = xmlInstance;
    // Starts from the template's flag and becomes true when any context item is an explicit or
    // typed dimension.
    boolean isDimension = template.isDimensional();
    
    Map<String, String> prefixes = new HashMap<String, String>();
    // 判断是否需要xbrldi名称空间
    for (XmtOcc oc : template.getInstance().getContexts().getOccs()) {
      if (oc.getOccType() == OccType.ExplictDimension) {
        isDimension = true;
        if (!StringUtils.isEmpty(oc.dimension)) {
          this.registerNamespacePrefix(taxonomySet, r, oc.dimension, prefixes);
        }
        if (!StringUtils.isEmpty(oc.member)) {
          this.registerNamespacePrefix(taxonomySet, r, oc.member, prefixes);
        }
      } else if (oc.getOccType() == OccType.TypedDimension) {
        isDimension = true;
        // Copies the prefix declarations of the owner element's children whose node nature is 2;
        // the first prefix seen for a namespace is kept.
        if (oc.getOwnerElement() != null) {
          XdmNode child = oc.getOwnerElement().getFirstChild();
          while (child != null) {
            if (child.getNodeNature() == 2) {
              if (!StringUtils.isEmpty(child.getPrefix())) {
                if (!prefixes.containsKey(child.getNamespaceURI())) {
                  prefixes.put(child.getNamespaceURI(), child.getPrefix());
                  r.setAttribute("xmlns:" + child.getPrefix(), child.getNamespaceURI());
                }
              }
            }
            child = child.getNextSibling();
          }
        }
      } else {
        // All other item types copy prefix declarations the same way.
        XdmNode child = oc.getOwnerElement().getFirstChild();
        while (child != null) {
          if (child.getNodeNature() == 2) {
            if (!StringUtils.isEmpty(child.getPrefix())) {
              if (!prefixes.containsKey(child.getNamespaceURI())) {
                prefixes.put(child.getNamespaceURI(), child.getPrefix());
                r.setAttribute("xmlns:" + child.getPrefix(), child.getNamespaceURI());
              }
            }
          }
          child = child.getNextSibling();
        }
      }
    }

    // Fallback check of the non-XDT files for the xbrldi namespace; a hit also marks the template
    // dimensional for later calls.
    if (!isDimension) {
      for (XmtDts dts : template.getInstance().getAllDts()) {
        for (XmtFile f : dts.getNonXdtFiles()) {
          if ("http://dalvibex.org/2006/xbrldi".equals(f.namespaceURI)) {
            isDimension = true;
            template.setDimensional(true);
            break;
          }
        }
        if (isDimension)
          break;
      }
    }
    if (isDimension) {
      r.setAttribute("xmlns:xbrldi", "http://dalvibex.org/2006/xbrldi");
    }

    builder = new XbrlInstanceBuilder(this, xmlInstance);
    builder.setReportSetting(this.reportSetting);
    XmtContexts contexts = template.getInstance().getContexts();
    // The report setting reaches the contexts before calculateDates, and the dates and defaults
    // are read from the contexts only after it.
    if (this.reportSetting != null) {
      contexts.setReportSetting(this.reportSetting);
    }
    template.calculateDates();
    builder.setDefaultIdentifier(contexts.getEntityIdentifier());
    builder.setDefaultScheme(contexts.scheme);
    builder.setPeriodEndDate(contexts.reportEndDate);
    builder.setPeriodStartDate(contexts.reportStartDate);
    builder.setDefaultCurrencyCode(contexts.getCurrencyCode());
    // The resolved defaults are written back into the setting so later users of it see the same
    // identifier, scheme, dates and currency.
    if (this.reportSetting != null) {
      this.reportSetting.setDefaultIdentifier(contexts.getEntityIdentifier());
      this.reportSetting.setDefaultScheme(contexts.scheme);
      this.reportSetting.setReportEndDate(contexts.reportEndDate);
      this.reportSetting.setReportStartDate(contexts.reportStartDate);
      this.reportSetting.setDefaultCurrencyCode(contexts.getCurrencyCode());
    }

    // Each document gets a fresh context with ExportSilence usage, so getXbrlUsage returns that
    // value instead of deriving one.
    for (DocumentFile doc : this.getDocuments()) {
      WordProcessContext context = new WordProcessContext();
      context.setXbrlUsage(XbrlUsage.ExportSilence);
      builder.processDocument(doc, context);
    }

    return builder;
  }
  
  public void saveAsXbrl() throws ValidateException {
    this.saveAsXbrl(false, null);
  }
  
  /**
   * Re-entry guard: a nested call while a validation is running returns the given context
   * unchanged.
   */
  private boolean validating;
  
  public WordProcessContext validateReportAsync(WordProcessContext wctx) {
    if (this.validating) {
      return wctx;
    }
    try {
      this.validating = true;
            
      // An empty document list adds a warning and returns without validating.
      if (this.getDocuments().size() <= 0) {
        XbrlMessage err = new XbrlMessage();
        err.setLevel(MsgLevel.Warning);
        err.setMessage("未发现需要验证的Word文档！");
        wctx.getValidateResult().addError(err, null);
        return wctx;
      }
      
      DocumentFile mainFile = null;
      // Only the first document is validated; its validateReport result becomes the return value.
      for (DocumentFile file : this.getDocuments()) {
        mainFile = file;
        break;
      }
      if (mainFile == null) {
        return wctx;
      }
      wctx.getValidateResult().setReport(this);
      this.validateDocument(mainFile, wctx);
      return mainFile.validateReport(wctx);
    }
    catch (Throwable e) {
      e.printStackTrace();
      XbrlMessage err = new XbrlMessage();
      err.setLevel(MsgLevel.Fatal);
      err.setMessage("验证异常：" + e.getMessage());
      wctx.getValidateResult().addError(err, null);
      return wctx;
    }
    finally {
      this.validating = false;
    }
  }
  
  private void validateDocument(DocumentFile file, WordProcessContext context) {
    file.prepareMapping(context.getServerContext(), context);
  }
}
