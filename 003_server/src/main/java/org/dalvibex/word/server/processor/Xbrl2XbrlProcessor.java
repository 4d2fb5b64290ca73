/*
 * Converts an incoming XBRL instance with a recognizer-driven TransProcessor, then validates the
 * converted instance as a Word report. processXbrl works in two guarded stages, conversion and
 * validation. A failure in either stage is written into the context's validation result as a Fatal
 * message rather than thrown. The validation stage stores the converted instance, template, report
 * setting, formula linkbase list and core storage in the context before handing it to
 * DocumentFile.validateReport.
 */
package org.dalvibex.word.server.processor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.gbicc.recognizer.ResultFile;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.trans.action.TransProcessor;
import net.gbicc.xbrl.trans.action.TransReport;
import net.gbicc.xbrl.trans.action.TransResult;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.report.DocumentFile;
import org.dalvibex.word.report.IReport;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.ValidateResult;
import org.dalvibex.word.report.WordProcessContext;
import org.dalvibex.word.report.WordReport;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.qizx.util.basic.PathUtil;

/**
 * XBRL实例文档转换及校验处理器.
 */
public class Xbrl2XbrlProcessor {

    /**
     * Converts a source instance using the recognizer config, then validates the converted
     * instance with its formula linkbases; failures are recorded in ctx as Fatal messages, not
     * thrown.
     */
    private Logger logger = LoggerFactory.getLogger(Xbrl2XbrlProcessor.class);

    /**
     * 实例文档校验.
     * 
     * @param instanceFile
     *            源实例文档.
     * @param ctx
     *            实例转换上下文信息.
     * @throws Exception
     *             校验过程出现异常.
     */
    public WordProcessContext processXbrl(InputSource instanceFile, WordProcessContext ctx) throws Exception {
        TransProcessor transProcessor = null;
        TransResult transResult = null;
        TransReport transReport = null;
        try {
            ServerContext serverContext = ctx.getServerContext();
            // Falls back to a default StartupParams when there is no server context or it has no
            // running parameters, so the cache home and property lookups below still have an
            // object to read.
            StartupParams param = null;
            if (serverContext != null)
                param = serverContext.getRunningParams();
            if (param == null)
                param = new StartupParams();
            String tcPath = param.getXbrlCacheHome();
            String recognizerConfig = param.getProperty("ccdc.xbrl2xbrl.config.recognizer");
            if (StringUtils.isBlank(recognizerConfig))
                recognizerConfig = "http://www.ccdc.com.cn/taxonomy/ccdc2sse/ccdc-sse-recognizer.xml";
			if(StringUtils.startsWithIgnoreCase(recognizerConfig, "http://")){
			    recognizerConfig= StringUtils.replaceIgnoreCase(recognizerConfig, "http://", "http/");
			}
            
            String path = PathUtil.makePath(tcPath, recognizerConfig);
            logger.info("Convert recognizer config:{}", path);
            File convertConf = new File(path);
            if (!convertConf.exists()) {
                logger.warn("Convert recognizer config not found:{}", path);
                XbrlMessage msg = new XbrlMessage("LoadTransConfig", "实例文档转换错误，未找到转化配置文件！", MsgLevel.Fatal, null);
                ctx.getValidateResult().addError(msg, null);
                return ctx;
            } else {
                InputSource config = new InputSource(system.io.IOHelper.toInputStream(convertConf));
                
                // Setting the system ID to the file path lets relative references inside the
                // config resolve against its folder.
                config.setSystemId(path);
                transProcessor = new TransProcessor(config);
            }
            transResult = transProcessor.process(instanceFile);
            transReport = transResult.getReport();
            transReport.getTargetInstance().getOwnerDocument().setOutputIndent(true);
            transReport.getTargetInstance().getOwnerDocument().setIndent("  ");
            
        } catch (Throwable e) {
            logger.warn("Convert fail:{}", e.getMessage());
            XbrlMessage msg = new XbrlMessage("ConvertXbrl", "实例文档转换失败！", MsgLevel.Fatal, null);
            ctx.getValidateResult().addError(msg, null);
            return ctx;
        }
        try {
            XbrlInstance freshInstance = transResult.getReport().getTargetInstance();
            //1. 初始化上下文.
            ctx.setInstance(freshInstance);

            //2. 获取公式文件集合.
            String[] formulaLbs = new String[] {};
            // Only result files typed formula with a non-blank name count; three result files of
            // which two are formula give a two-element array, and none leaves the empty array.
            // toArray with a zero-length argument allocates a new array of the right size.
            List<String> formulas = new ArrayList<String>();
            List<ResultFile> fs = transResult.getResultFiles();
            if (fs != null && fs.size() > 0) {
                for (ResultFile item : fs) {
                    if (item == null)
                        continue;
                    if (StringUtils.isBlank(item.getFileName()))
                        continue;
                    if ("formula".equals(item.getType()))
                        formulas.add(item.getFileName());
                }
                if (!formulas.isEmpty())
                    formulaLbs = formulas.toArray(formulaLbs);
            }

            //生成DocumentFile，准备进行报告校验.
            DocumentFile documentFile = new DocumentFile();
            //3. 获取报告模板,
            XmtTemplate template = new XmtTemplate();
            template.setReportType(transReport.getReportType());
            XmtContexts contexts = template.getInstance().getContexts();
            contexts.company = transReport.getSourceIdentifier();
            contexts.reportStartDate = transReport.getReportStartDate();
            contexts.reportEndDate = transReport.getReportEndDate();
            contexts.scheme = "http://www.galnevel.com.cn/";

            ctx.setFormulaLinkbases(formulaLbs);

            //4. 获取文档的映射关系，提供决策信息.
            DocumentMapping dm = new DocumentMapping();

            documentFile.setTemplate(template);
            documentFile.setTaxonomySet(freshInstance.getOwnerDTS());
            documentFile.setMapping(dm);

            //设置公式核心存储对象
            ctx.setCoreStorage(transResult.getStorage());
            
            //5. 设置报告，用于存储验证结果.
            Object r = ctx.getWordReport();
            ValidateResult ret = ctx.getValidateResult();
            // The report is chosen in this order: the context's report, else the validation
            // result's report, else a new WordReport on this template. With no context report but
            // a result report R, R is used and also set on the context.
            if (r == null)
                if (ret != null)
                    r = ret.getReport();
            if (r == null)
                r = new WordReport(template);
            if (ctx.getWordReport() == null)
                ctx.setWordReport((IReport) r);
            // A result without a report takes r. A result that already has one keeps it, but that
            // report gets the same template and taxonomy set.
            if (ret != null) {
                if (ret.getReport() == null)
                    ret.setReport((IReport) r);
                else {
                    ret.getReport().setTemplate(template);
                    ret.getReport().setTaxonomySet(freshInstance.getOwnerDTS());
                }
            }
            ((IReport) r).setTemplate(template);
            ((IReport) r).setTaxonomySet(freshInstance.getOwnerDTS());

            //6. 设置报告类型及截止日期
            ReportSetting rs1 = ctx.getWordReport().getReportSetting();
            contexts.setReportSetting(ctx.getWordReport().getReportSetting());
            rs1.setReportType(transReport.getReportType());
            rs1.setReportEndDate(transReport.getReportEndDate());

            //7. 调用报告处理对象，校验实例文档.
            ctx = documentFile.validateReport(ctx);
        } catch (Throwable e) {
            // Validation failures become a ValidateXbrl Fatal message, added to whichever context
            // ctx holds at that point.
            logger.warn("Validate XBRL fail:{}", e.getMessage());
            XbrlMessage msg = new XbrlMessage("ValidateXbrl", "实例文档校验失败！", MsgLevel.Fatal, null);
            ctx.getValidateResult().addError(msg, null);
        }
        return ctx;
    }

    public void sendMessage(XbrlMessage m) {
        logMessage(m, true);
    }

    private void logMessage(XbrlMessage m, boolean pushOut) {
    }

}
