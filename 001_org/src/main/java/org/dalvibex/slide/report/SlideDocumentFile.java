/*
 * Binds a slide document to its template, mapping and taxonomy set, and turns it into an XBRL
 * instance. prepareContext is the entry point: it takes the validate result and report from the
 * process context, defaults the usage to Validate, runs buildXbrl, and copies the builder's
 * storage and instance back into the context. buildXbrl resolves a taxonomy set, names the
 * instance from entity, report type and end date, and configures a SlideReportBuilder2. It then
 * declares dimension namespaces, processes the document, saves, and validates when asked.
 * completeMapping fills the mapping from server-side configuration and wires key-content rules
 * into the context.
 */
package org.dalvibex.slide.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;

import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.cache.CacheManager;
import org.dalvibex.word.report.ExtendBuilder;
import org.dalvibex.word.report.SlideTemplateHelper;
import org.dalvibex.word.report.ValidateResult;
import org.dalvibex.word.report.XbrlUsage;
import org.dalvibex.word.template.OccType;
import org.dalvibex.word.template.XmtBidirectional;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtDts;
import org.dalvibex.word.template.XmtFile;
import org.dalvibex.word.template.XmtOcc;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;

import system.qizx.xdm.XdmElement;

public class SlideDocumentFile
{
    
    public SlideDocumentFile()
    {
        
    }
    
    /**
     * Stores the name only; the document, template and mapping are set afterwards.
     */
    public SlideDocumentFile(String fileName)
    {
        this.fileName=fileName;
    }
    
    SlideDocument document;
    public SlideDocument getDocument()
    {
        return this.document;
    }
    
    private String fileName;
    public String getFileName()
    {
        // Returns the stored name whether or not a document is attached.
        return (document == null) ? this.fileName : this.fileName;
    }
    public void setFileName(String value)
    {
        this.fileName =value;
    }
 
    public void setDocument(SlideDocument value)
    {
        // Once a document is attached, passing a different non-null one throws
        // IllegalArgumentException. Passing the same instance or null is allowed, and null
        // detaches it so another can be set later.
        if (document != null && (value != null && document != value))
            throw new IllegalArgumentException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u036c\ufffd\ufffdWorkbook\ufffd\ufffd\ufffd\ufffd");
        this.document = value;
    }
    
     /**
      * Must be set before buildXbrl gets past taxonomy resolution, since that code writes the
      * taxonomy set into it. completeMapping returns false without it.
      */
     DocumentMapping mapping;
    public DocumentMapping getMapping()
    {
        return mapping;
    }
    
    public void setMapping(DocumentMapping value)
    {
        mapping = value;
    }
    
    
    private boolean checkContext(SlideProcessContext context)
    {
    	return true;
    }
    
    /**
     * validateResult is taken from the context by prepareContext. currencyCode becomes the
     * builder's default currency, autoCalculate becomes builder.disclosure, and keepSource becomes
     * builder.internal.
     */
    ValidateResult validateResult;
    String currencyCode = "CNY";
    boolean autoCalculate = true;
    boolean keepSource = true;

    
    private XmtTemplate template;
    public XmtTemplate getTemplate()
    {
        // Loaded lazily from the document. An explicitly set template takes precedence, and once
        // cached it is not refreshed if the document changes.
        if(this.template == null && this.document != null)
            template = document.getTemplate();
        return template;
    }
    
    public void setTemplate(XmtTemplate value)
    {
        this.template =value;
    }  
    
    private TaxonomySet taxonomySet;
    public TaxonomySet getTaxonomySet()
    {
        return taxonomySet;
    }
    
    public void setTaxonomySet(TaxonomySet value)
    {
        this.taxonomySet =value;
    }  
    
    /**
     * Reads the template field directly, so it relies on getTemplate having filled it, as
     * buildXbrl does first. Items need a non-empty tag and the value STOCK_CODE. The trimmed text
     * of the content control with that tag becomes context.company when the entity identifier is
     * empty or equals "999999". Items whose control is missing or blank are skipped.
     */
    private void applyBidiStockCode()
    {
    	if(template != null && this.document != null)
    	{
    		if(template.getAppInfo()==null || template.getAppInfo().isEmptyBidi())
    		{
    			return;
    		}
    		List<XmtBidirectional> items = template.getAppInfo().getBidirectionalItems().getItems();
    		if(items == null)
    			return;
    		
    		 XmtContexts context = template.getInstance().getContexts();
    		 for(XmtBidirectional b: items)
    		 {
    			 if(StringUtils.isEmpty(b.Tag) || !"STOCK_CODE".equals(b.Value))
    			 {
    				 continue;
    			 }
    			 
    			 SdContentControl cc =document.getContentControlFromName(b.Tag);
    			 if(cc == null)
    				 continue;
    			 String stock =cc.getInnerText();
    			 if(stock!=null)
    				 stock =stock.trim();
    			 if(StringUtils.isEmpty(stock))
    			 {
    				 continue;
    			 }
    			 if(StringUtils.isEmpty( context.getEntityIdentifier()) || "999999".equals( context.getEntityIdentifier())){
    				 context.company = stock;
    			 }
    		 }
    	}
    }
    
     /**
      * Returns null when there is no template or taxonomy set, or when creating the ExtendBuilder
      * or processing the document fails. In the missing-taxonomy and extend-builder cases a stop
      * message is recorded first. Otherwise it returns the configured builder after saving.
      */
     XbrlBuilderBase buildXbrl(SlideProcessContext processContext)
    {
         XbrlUsage usage = processContext.getXbrlUsage();
         XbrlInstance instance = processContext.getInstance();
         if(getTemplate() == null)
       	  return null;
         checkContext(processContext);

        // Taxonomy resolution order: the cache manager keyed by office schema, then the context's
        // official set, which overrides a cache hit because it is checked after it, then a fresh
        // load. An empty schema skips all three.
        if (getTaxonomySet() == null)
        {
             String schema = this.findOfficeSchema();
             if (!StringUtils.isEmpty(schema))
             {
                  CacheManager cacheManager = processContext.getCacheManager();
                 if (cacheManager != null)
                 {
                 	 cacheManager =processContext.getCacheManager();
                     TaxonomySet tx = cacheManager.getTaxonomySet(schema);
                     if (tx != null)
                     {
                         setTaxonomySet(tx);
                     }
                 }
                 
                 if (processContext.getOfficalTaxonomySet() != null)
                 {
                     setTaxonomySet(processContext.getOfficalTaxonomySet());
                 }

                 if (getTaxonomySet() == null)
                 {
                     TaxonomySet taxonomy =null;
                     // The interned schema string serves as the lock, so concurrent loads of the
                     // same schema are serialized. The loaded set goes to the cache manager, or
                     // becomes the context's official set when there is no cache manager.
                     String schemaKey =schema.intern();
                     synchronized (schemaKey)
                     {
                     XbrlLoader sp = new XbrlLoader();
                     sp.getHandlerContext().getOptions().setTraceLoading(false);
                     sp.load(schemaKey);
                     taxonomy = sp.getActiveDTS();
                     setTaxonomySet(taxonomy);

                     if (cacheManager != null)
                     {
                         cacheManager.cacheTaxonomySet(schemaKey, taxonomy);
                     }
                     else
                     {
                         processContext.setOfficalTaxonomySet(taxonomy);
                     }
                     }
                 }
             }
         }

         if (getTaxonomySet() == null && processContext.getOfficalTaxonomySet() != null)
             setTaxonomySet(processContext.getOfficalTaxonomySet());

         // Reaching here without a taxonomy stops processing with a user-facing message.
         if (getTaxonomySet() == null)
         {
             processContext.getValidateResult().setStopMessage("请先加载分类标准，然后提取XBRL实例文档！");
             return null;
         }

         //首次加载器使用的分类标准文件。
         this.mapping.setTaxonomySet(this.getTaxonomySet());
         XmtContexts contexts = template.getInstance().getContexts();
         // Dates are calculated before the report start and end dates are read into the file name
         // and the builder.
         template.calculateDates();

         processContext.getSlideReport().setTaxonomySet(this.getTaxonomySet());
         XbrlBuilderBase builder = new SlideReportBuilder2(processContext.getSlideReport(), instance);
         String instanceFolder = "http://zip.local/instance";

      	// Runs before the name is built and the default identifier is set, so a stock code taken
      	// from the slide can become the entity identifier used below.
      	applyBidiStockCode();

         
          //基础名。
          StringBuilder  nameBuilder = new StringBuilder("CN").append("_").append(contexts.getEntityIdentifier());

         if (StringUtils.equals(contexts.scheme, "http://www.galnevel.com.cn"))
         {
             nameBuilder.append(".SS");
         }

         nameBuilder.append("_").append(template.getReportType()).append("_").append(contexts.reportEndDate);

         if ((keepSource && this.autoCalculate) || !keepSource)
         {
         }

         //扩展名。
         nameBuilder.append(".xml");
         
         String instanceName = nameBuilder.toString();

          builder.slideContext = processContext;
          builder.disclosure = autoCalculate;
          builder.internal = keepSource;

          builder.setDefaultIdentifier(contexts.company);
          builder.setDefaultScheme(contexts.scheme);
          builder.setPeriodStartDate(contexts.reportStartDate);
          builder.setPeriodEndDate(contexts.reportEndDate);
          builder.setDefaultCurrencyCode(this.currencyCode);

          builder.documentMapping = this.mapping;
          builder._template = this.template;
          builder.validateResult = this.validateResult;

          String reportType = this.template.getReportType();
          String industry = this.template.getIndustry();
         // Without an instance from the context, the ExtendBuilder creates one for the office
         // schema. Global rules come from the server repository and stay null when there is no
         // server context. IO and URI errors become stop messages and return null.
         if (instance == null)
         {
             String instanceUri = instanceFolder + "/" + instanceName;
             ExtendBuilder ex = null;
             try
             {
             	String[] globalRules = null;
             	if(processContext.getServerContext() != null)
             		globalRules =processContext.getServerContext().getRepository().getGlobalRules(reportType, contexts.reportEndDate, industry);
				ex = new ExtendBuilder(this.getTaxonomySet(),builder, new String[] { this.findOfficeSchema() }, instanceUri,globalRules);
			} catch (IOException e) {
				e.printStackTrace();
				processContext.getValidateResult().setStopMessage(e.toString());
				return null;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				processContext.getValidateResult().setStopMessage(e.toString());
				return null;
			}
             builder.setExtendBuilder(ex);
             if(ex != null)
            	 instance = ex.getInstance();
         }

         // The instance counts as dimensional if the template says so, if any occ is an explicit
         // or typed dimension, or if a non-XDT DTS file uses the xbrldi namespace. In that last
         // case the template is also marked dimensional.
         boolean threeD = this.template.isDimensional();
         HashSet<String> nss = new HashSet<String>();
         for (XmtOcc occ : template.getInstance().getContexts().getOccs())
         {
             if (occ.getOccType()== OccType.ExplictDimension)
             {
                 threeD =  true;
             }
             else if (occ.getOccType() == OccType.TypedDimension)
             {
                 threeD = true;
                 if (occ.getOwnerElement() != null)
                 {
                     //获取附件的名字空间。
                     for (XdmElement e : occ.getOwnerElement().elements())
                     {
                         // Each prefixed namespace of an occ's child elements is declared on the
                         // instance root once; nss suppresses repeats.
                         if (!StringUtils.isEmpty(e.getPrefix()) && !nss.contains(e.getNamespaceURI()))
                         {
                             nss.add(e.getNamespaceURI());
                             instance.setAttribute("xmlns:" + e.getPrefix(), e.getNamespaceURI());
                         }
                     }
                 }
             }
             else
             {
                 for (XdmElement e : occ.getOwnerElement().elements())
                 {
                     if (!StringUtils.isEmpty(e.getPrefix()) && !nss.contains(e.getNamespaceURI()))
                     {
                         nss.add(e.getNamespaceURI());
                         instance.setAttribute("xmlns:" + e.getPrefix(), e.getNamespaceURI());
                     }
                 }
             }
         }

        if (!threeD)
         {
             for (XmtDts dts : this.template.getInstance().getAllDts())
             {
                 String ns = "http://dalvibex.org/2006/xbrldi";
                 boolean hasDimension = false;
                 for (XmtFile file : dts.getNonXdtFiles())
                 {
                     if (StringUtils.equals(file.namespaceURI, ns))
                     {
                         hasDimension = true;
                         break;
                     }
                 }
                 if (hasDimension)
                 {
                     threeD = true;
                     this.template.setDimensional(true);
                     break;
                 }
             }
         }
         // The xbrldi prefix is declared only for dimensional instances.
         if(threeD)
             instance.setAttribute("xmlns:xbrldi", "http://dalvibex.org/2006/xbrldi");

         builder.setInstancePath(instanceFolder,instanceName);
         // A failed processDocument returns null before anything is saved.
         if(!builder.processDocument(this, processContext))
         {
             return null;
         }

        if (instanceFolder != null)
        {
            if (validateResult == null)
            {
                validateResult = new ValidateResult();
            }

            // Id attributes are stripped before the first save, so both saved copies lack them.
            builder.removeIdAttributes();

            // The first save (flag true) precedes validation for Validate and ExportValidate. The
            // finally block still strips tracking attributes, unless control info is kept, and
            // saves again if validation throws. Key content is recalculated only after that second
            // save.
            if (builder.saveInstance(instanceFolder, instanceName, true))
            {
                try
                {
                    if(usage == XbrlUsage.Export)
                    {
                    	
                    }
                    else if (usage == XbrlUsage.Validate)
                    {
                        builder.validateResult = this.validateResult;
                        builder.validate(processContext);
                    }
                    else if (usage == XbrlUsage.ExportValidate)
                    {
                        builder.validateResult = this.validateResult;
                        builder.validate(processContext);
                    }
                } 
                finally
                {
                    if (!processContext.isSaveControlInfo())
                        builder.removeTrackingAttributes();

                    builder.saveInstance(instanceFolder, instanceName, false);

                    //处理关键附件计算。必须保存后立即执行。
                    if (processContext.getKeyContent() != null)
                    {
                        processContext.getKeyContent().calculateNewValues();
                    }
                }
            }
        }

    	return builder;
    }

    
     /**
      * The first active DTS wins even if its schema is empty; otherwise the first inactive DTS
      * with a non-empty schema is used. For example, [inactive "a.xsd", active ""] returns ""
      * because the active one is found first. "" is also returned when there is no template.
      */
     String findOfficeSchema()
   {
       if(this.template != null)
       {
           for (XmtDts dts : this.template.getInstance().getAllDts())
               if (dts.active)
                   return dts.getOfficeSchema();

           for (XmtDts dts : this.template.getInstance().getAllDts())
           {
               if (!dts.active)
               {
                   String schema = dts.getOfficeSchema();
                   if (!StringUtils.isEmpty(schema))
                       return schema;
               }
           }
       }
       return "";
   }

   /**
    * A null context is replaced by a new one. The context's validate result must be non-null,
    * because its report is read right away. The instance path, storage and instance are copied
    * back only when buildXbrl returns a builder.
    */
   SlideProcessContext prepareContext(SlideProcessContext processContext)
  {
      if (processContext == null)
          processContext = new SlideProcessContext();

      this.validateResult = processContext.getValidateResult();
      processContext.setSlideReport(this.validateResult.getReport());
      
      if (processContext.getXbrlUsage() == null)
      {
          processContext.setXbrlUsage(XbrlUsage.Validate);
      }

      XbrlBuilderBase builder = this.buildXbrl(processContext);
      if (this.validateResult != null && builder != null)
      {
          this.validateResult.InstanceFile = (builder.instancePath);
      }
      if (builder != null)
      {
          processContext.setStorage(builder.getStorage());
          processContext.setInstance(builder.getXbrlInstance());
      }

       return processContext;
  }
   
    /**
     * Null until completeMapping copies it from the template helper.
     */
    private BigDecimal normalVersion;
    public BigDecimal getNormalVersion()
   {
       return this.normalVersion;
   }

    /**
     * Returns false when the template or mapping is missing; otherwise the helper updates the
     * mapping in place. When the helper reports a key rule file, the context gets a
     * SlideKeyContent, created if absent, bound to this document and that file.
     */
    boolean completeMapping(ServerContext serverContext,SlideProcessContext processContext)
   {
       if (this.template == null || this.mapping == null)
           return false;

       //通过服务器端的文件更新配置。
      SlideTemplateHelper serviceHelper = new SlideTemplateHelper(serverContext,this.document);
       serviceHelper.completeMapping(this.mapping, this.template);

       this.normalVersion = serviceHelper.getNormalVersion();

       if (!StringUtils.isEmpty(serviceHelper.getKeyRuleFile()))
       {
           if (processContext.getKeyContent() == null)
           {
        	   processContext.setKeyContent(new SlideKeyContent());
           }
           processContext.getKeyContent().setActiveDocument(this.document);
           processContext.getKeyContent().setKeyRuleFile(serviceHelper.getKeyRuleFile());
       }

       return true;
   }
   
   
}
