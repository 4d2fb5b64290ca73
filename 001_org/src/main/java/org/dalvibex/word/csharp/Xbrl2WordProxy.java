/*
 * Command-line entry that fills a Word template from an XBRL instance and saves the result as a
 * .docx. The instance is loaded from a file or from the first .xml entry of a zip, and fund
 * classes are labelled. A recognizer is then run to obtain metadata such as the report end date
 * and entity code. That metadata becomes report settings and template parameters, and WordBuilder
 * writes the facts into the opened template, which is then saved to the output path.
 */
package org.dalvibex.word.csharp;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.gbicc.recognizer.RecognitionResult;
import net.gbicc.recognizer.Recognizer;
import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.BuildOptions;
import org.dalvibex.word.report.DocumentFile;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.ScenarioContext;
import org.dalvibex.word.report.WordBuilder;
import org.dalvibex.word.report.WordReport;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtTemplate;

import system.io.FastByteArrayOutputStream;
import system.io.Path;
import system.io.compression.ZipStream;
import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleDecimal;
import system.qizx.xquery.dt.SingleDouble;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;

public class Xbrl2WordProxy {
	String inputFile = null;
	String outputFile = null;
	String normalFile = null;
	String configFile = null;
	private String reportHome;

	/**
	 * Reads -infile, -outFile, -normalFile and -config, then builds the report.
	 */
	private void parseArgs(String[] args) throws IOException,
			InterruptedException, ValidateException, DateTimeException {
		for (int i = 0; i < args.length; i++) {
			if ("-infile".equalsIgnoreCase(args[i]) && i < args.length - 1) {
				inputFile = args[i + 1];
			} else if ("-outFile".equalsIgnoreCase(args[i])
					&& i < args.length - 1) {
				outputFile = args[i + 1];
			} else if ("-normalFile".equalsIgnoreCase(args[i])
					&& i < args.length - 1) {
				normalFile = args[i + 1];
			} else if ("-config".equalsIgnoreCase(args[i])
					&& i < args.length - 1) {
				configFile = args[i + 1];
			}
		}
		buildWordReport();
	}

	/**
	 * The template path is resolved against SSE_REPORT_HOME, so that property must be set when
	 * real arguments are given.
	 */
	private void buildWordReport() throws InterruptedException, IOException,
			ValidateException, DateTimeException {
		reportHome = System.getProperty("SSE_REPORT_HOME");
		if (StringUtils.isEmpty(inputFile)) {
			inputFile = "C:\\Users\\user\\Desktop\\下周出差\\CN_50300000_000012_FB030010_20100001.zip";// xbrl实例文档保存路径
			outputFile = "D:\\temp\\newDoc.docx";// xbrl转word生成的word文件保存路径
			configFile = "E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report\\bin\\lib\\config\\recognizer.config.xml";
			System.setProperty("XBRL_CACHE_HOME",
					"E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report\\cache");
			System.setProperty("SSE_REPORT_HOME",
					"E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report");
			normalFile = "Template\\中国证监会\\定期报告\\FB030010\\2018-03-31\\公募基金\\Template.docx";// 所选模板路径
			reportHome = System.getProperty("SSE_REPORT_HOME");
		}

		String source = inputFile;

		XbrlLoader xbrlLoader = new XbrlLoader();
		XbrlUrlResolver resolver = new XbrlUrlResolver();
		xbrlLoader.getHandlerContext().setXmlResolver(resolver);

		// Zip entries are exposed through a pseudo URL prefix so that the loader and later builder
		// can resolve them; the first entry whose name contains ".xml" is taken as the instance.
		if (source.endsWith(".zip")) {
			ZipStream zs = null;
			try {
				zs = new ZipStream(source);
			} catch (IOException e) {
				throw e;
			}

			resolver.addZipMapping("http://zip.local/", zs);
			String firstEntry = null;
			for (String entry : (Collection<String>) (Collection) zs.getEntries()) {
				if (entry.contains(".xml")) {
					firstEntry = entry;
					break;
				}
			}
			source = "http://zip.local/" + firstEntry;
		}
		// Schema validation is off and loader messages are silenced, so malformed input surfaces
		// only as later failures.
		xbrlLoader.getHandlerContext().getOptions().setValidate(false);
		xbrlLoader.getHandlerContext().setDefaultSilence(true);
		xbrlLoader.load(source);

		IXbrlDocument xbrlDoc = xbrlLoader.getDocument(source);
		String normalTemplate = Path.combine(reportHome, normalFile);
		System.out.println(normalTemplate + "---normalFile");
		WordDocument doc = new WordDocument();
		doc.open(normalTemplate);

		XbrlInstance xbrlInstance = XbrlHelper.getXbrlInstance(xbrlDoc);
		new FundClassLabeler(xbrlInstance).labelFundClasses();

		WordReport report = new WordReport(doc.getTemplate());
		ReportSetting setting = report.getReportSetting();
		ScenarioContext scenarioContext = new ScenarioContext();
		setting.setScenarioContext(scenarioContext);

		RecognitionResult result = new Recognizer(configFile).process(
				xbrlInstance, source);
		String endDate = result.getMetaData("REPORT_END_DATE");
		setting.setReportEndDate(endDate);
		Date d = Date.parseDate(endDate);
		// With months counted from 1, the start is the first day of the month two months before
		// the end month: end 2018-03-31 gives (3+9)%12+1 = 1, so 2018-01-01. End 2019-02-28 gives
		// month 12 with the year reduced by one, so 2018-12-01.
		setting.setReportStartDate(new StringBuilder().append(d.getYear() - (d.getMonth() <= 2 ? 1 : 0))
				.append("-")
				.append(StringUtils.leftPad(String.valueOf((d.getMonth() + 9) % 12 + 1), 2, '0'))
				.append("-01").toString());
		setting.setDefaultIdentifier(result.getEntityCode());

		WordBuilder builder = new WordBuilder(report, xbrlInstance);
		builder.setXmlUrlResolver(resolver);
		BuildOptions opts = new BuildOptions();
		opts.setOption("word_output_empty_placeholder", true);
		opts.setOption("word_output_percent_sign", true);
		opts.setOption("word_keep_content_control", true);
		builder.setBuildOptions(opts);

		try {
			// Metadata values are flattened for the template. An empty sequence becomes null and a
			// one-item sequence becomes its string. Longer sequences and other item types are
			// stored unchanged, while single string, date, decimal and double items become their
			// lexical form. Keys use only the local part, so names that differ only by namespace
			// overwrite each other.
			for (Map.Entry<QName, Item> kv : (Set<Map.Entry<QName, Item>>) (Set) result.getMetaData().entrySet()) {
				Object obj = kv.getValue();
				if (kv.getValue() instanceof ResultSequence)
				{
					ResultSequence seq = (ResultSequence) kv.getValue();
					long len = seq.countItems();
					if (len == 0)
						obj = null;
					else if (len == 1)
					{
						obj = seq.toString();				
					}
				}
				else if (kv.getValue() instanceof SingleString)
					obj = ((SingleString) kv.getValue()).getString();
				else if (kv.getValue() instanceof SingleMoment)
					obj = ((SingleMoment) kv.getValue())
							.getString();
				else if (kv.getValue() instanceof SingleDecimal)
					obj = ((SingleDecimal) kv.getValue())
							.getString();
				else if (kv.getValue() instanceof SingleDouble)
					obj = ((SingleDouble) kv.getValue())
							.getString();

				kv.getValue().toString();
				setting.getParameters().put(kv.getKey().getLocalPart(), obj);
			}
		} catch (EvaluationException e) {
			e.printStackTrace();
		}

		DocumentFile document = new DocumentFile(normalTemplate);
		document.setDocument(doc);
		document.setTemplate(doc.getTemplate());
		document.setMapping(doc.getMapping());

		XmtTemplate xmtTemplate = doc.getTemplate();
		// Company identifier comes from recognition, while the identifier scheme is copied from
		// the instance's first context, if any.
		xmtTemplate.getInstance().getContexts().company = result.getEntityCode();
		if (xbrlInstance.getContexts().size() > 0) {
			xmtTemplate.getInstance().getContexts().scheme = ((Context) xbrlInstance
					.getContexts().get(0)).getIdentifierScheme();
			setting.setDefaultScheme(((Context) xbrlInstance.getContexts().get(0))
					.getIdentifierScheme());
		}
		doc.setAutoSaveBeforeClose(false);
		doc.setBaseURI(outputFile);
		// Builder output goes to an in-memory stream; the file on disk comes only from savePackage
		// below.
		builder.setResultStream(new FastByteArrayOutputStream());
		builder.build(null, document);
		doc.savePackage(outputFile);

		System.out.println("转换完毕" + outputFile);
	}

	public static void main(String[] args) throws Exception {
		Xbrl2WordProxy app = new Xbrl2WordProxy();
		app.parseArgs(args);
	}
}
