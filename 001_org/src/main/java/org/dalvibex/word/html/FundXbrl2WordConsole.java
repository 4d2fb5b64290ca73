package org.dalvibex.word.html;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.recognizer.RecognitionResult;
import net.gbicc.recognizer.Recognizer;
import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.Pair;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.BuildOptions;
import org.dalvibex.word.report.DocumentFile;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.ScenarioContext;
import org.dalvibex.word.report.WordBuilder;
import org.dalvibex.word.report.WordReport;
import org.dalvibex.word.tagging.WordDocument;

import system.io.compression.ZipStream;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;

@SuppressWarnings("restriction")
public class FundXbrl2WordConsole
{
	private File xbrlDir;

	private File wordDir;

	private File templateDir;

	/**
	 * Folders are relative to the working directory and are created only when missing.
	 */
	private void initDirectories() throws IOException
	{
		File homeDir = new File(".");

		System.out.println("HOME: " + homeDir.getCanonicalPath());

		File cacheDir = new File(homeDir, "cache");
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		this.wordDir = new File(homeDir, "word");
		if (!this.wordDir.exists())
			this.wordDir.mkdirs();

		this.xbrlDir = new File(homeDir, "xbrl");
		if (!this.xbrlDir.exists())
			this.xbrlDir.mkdirs();

		this.templateDir = new File(homeDir, "template");
		if (!this.templateDir.exists())
			this.templateDir.mkdirs();

		System.setProperty("XBRL_CACHE_HOME", cacheDir.getCanonicalPath());
	}

	private void run() throws IOException, InterruptedException,
			ValidateException
	{
		initDirectories();
		watchXbrlDir();
	}

	/**
	 * Any exception thrown while loading or building leaves the loop and ends the method. A zip
	 * that cannot be opened is only reported, and because it stays in the folder it is retried on
	 * the next poll.
	 */
	private void watchXbrlDir() throws InterruptedException, IOException,
			ValidateException
	{
		System.out.println("把分类标准放在：cache目录");
		System.out.println("把实例文档ZIP包放在：xbrl目录");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// 一直监控此文件夹下面所有的实时变化
		String path = xbrlDir.getAbsolutePath();

		System.out.println(path);

		for (;;)
		{
			Thread.sleep(1000L);
			for (File file : xbrlDir.listFiles())
			{
				// Every file not ending in .xml is treated as a zip, whatever its extension.
				if (file.getName().endsWith(".xml"))// 只支持ZIP模式
					continue;
				String zipfile = file.getCanonicalPath();

				XbrlLoader loader = new XbrlLoader();

				ZipStream tmpzip = null;
				try
				{
					tmpzip = new ZipStream(zipfile);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					continue;
				}

				XbrlUrlResolver resolver = new XbrlUrlResolver();
				resolver.addZipMapping("http://zip.local/", tmpzip);
				loader.getHandlerContext().setXmlResolver(resolver);

				String fileName = null;
				for (String en : (Collection<String>) (Collection) tmpzip.getEntries())
				{
					if (en.contains(".xml"))
					{
						fileName = en;
						break;
					}
				}
				if (fileName == null)
				{
					System.out.println("no instance in " + zipfile);
					continue;
				}
				fileName = "http://zip.local/" + fileName;

				loader.getHandlerContext().getOptions().setValidate(false);
				loader.getHandlerContext().setDefaultSilence(true);

				loader.load(fileName);
				IXbrlDocument doc = loader.getDocument(fileName);
				XbrlInstance xbrlInstance = XbrlHelper.getXbrlInstance(doc);

				String wordTemplate = this.templateDir.getCanonicalPath()
						+ File.separator + "Normal.docx";
				System.out.println(wordTemplate);

				WordDocument document = new WordDocument();

				document.open(wordTemplate);

				WordReport report = new WordReport(document.getTemplate());

				ReportSetting setting = report.getReportSetting();
				setting.setScenarioContext(new ScenarioContext());

				String configFile = this.templateDir.getCanonicalPath()
						+ File.separator + "recognizer.config.xml";
				// Recognition is optional: without recognizer.config.xml in the template folder,
				// no parameters are set. Each non-empty metadata value is stored under the local
				// part of its key.
				if (new File(configFile).exists())
				{
					Recognizer recognizer = new Recognizer(configFile);

					RecognitionResult result = recognizer.process(xbrlInstance);

					if ((result != null) && (result.getMetaData() != null))
					{
						Set matchProperties = result.getMetaData().entrySet();
						for (Object p : matchProperties)
						{
							Map.Entry mp = (Map.Entry) p;
							String propvalue = result.getMetaData(((QName) mp
									.getKey()).getLocalPart());

							if (!StringUtils.isEmpty(propvalue))
							{
								setting.getParameters().put(
										((QName) mp.getKey()).getLocalPart(),
										propvalue);
							}

						}
					}
				}

				// A name such as A_B_C_20160630_V01 splits into five parts. The first eight
				// characters of the fourth part, 20160630, give end 2016-06-30 and a default start
				// of 2015-07-01.
				String baseName = FilenameUtils.getBaseName(file.getName());
				String[] arr = StringUtils.split(baseName, "_");
				String start = null;
				String end = null;
				if (arr.length == 5 && arr[3].length() >= 8
						&& StringUtils.isNumeric(arr[3].substring(0, 8)))
				{
					end = arr[3];
					end = end.substring(0, 4) + "-" + end.substring(4, 6) + "-"
							+ end.substring(6, 8);
					// The default start is July 1 of the year before the end year. The condition
					// above ensures the year is numeric.
					Object obj = Integer.valueOf(end.substring(0, 4));
					start = String.valueOf(((Integer) obj).intValue() - 1)
							+ "-07-01";

					// If the date from the name does not parse, end falls back to the value of the
					// first context whose period pair has a non-null value.
					if (!isValidDate(end))
					{
						for (Context c : (List<Context>) (List) xbrlInstance.getContexts())
						{
							Pair duration = c.getPeriodDuration();
							if (duration.getValue() != null)
							{
								end = (String) duration.getValue();
								break;
							}

						}
					}

					// start is replaced by the key of the first context whose period key and value
					// differ, so the July 1 default is kept only when no context has such a pair.
					for (Context c : (List<Context>) (List) xbrlInstance.getContexts())
					{
						Pair duration = c.getPeriodDuration();
						if (!StringUtils.equals((CharSequence) duration.getKey(),
								(CharSequence) duration.getValue()))
						{

							start = (String) duration.getKey();
							break;
						}

					}
				}
				else
				{
					// Without a five-part name carrying a numeric date, both dates come only from the contexts.
					for (Context c : (List<Context>) (List) xbrlInstance.getContexts())
					{
						Pair duration = c.getPeriodDuration();
						if (duration.getValue() != null)
						{
							end = (String) duration.getValue();
							break;
						}

					}
					for (Context c : (List<Context>) (List) xbrlInstance.getContexts())
					{
						Pair duration = c.getPeriodDuration();
						if (!StringUtils.equals((CharSequence) duration.getKey(),
								(CharSequence) duration.getValue()))
						{

							start = (String) duration.getKey();
							break;
						}

					}
				}

				// start can still be null only when no context had a differing key and value. It
				// then becomes January 1 of the end year, for example 2016-01-01 for end
				// 2016-06-30.
				if (start == null)
				{
					start = end.substring(0, 4) + "-01-01";
				}

				System.out.println("报告时期：" + start + " ~ " + end);

				report.getReportSetting().setReportEndDate(end);
				report.getReportSetting().setReportStartDate(start);

				// Only the first context's identifier and scheme are used as defaults; the loop
				// breaks at once.
				for (Context c : (List<Context>) (List) xbrlInstance.getContexts())
				{
					setting.setDefaultIdentifier(c.getIdentifierValue());
					setting.setDefaultScheme(c.getIdentifierScheme());
					break;
				}

				report.setTaxonomySet(xbrlInstance.getOwnerDTS());

				WordBuilder builder = new WordBuilder(report, xbrlInstance);
				builder.setXmlUrlResolver(resolver);

				BuildOptions options = new BuildOptions();
				options.setOption("word_output_empty_placeholder", true);
				options.setOption("word_output_percent_sign", true);
				builder.setBuildOptions(options);

				DocumentFile tempDocFile = new DocumentFile(wordTemplate);
				tempDocFile.setDocument(document);
				tempDocFile.setTemplate(document.getTemplate());
				tempDocFile.setMapping(document.getMapping());
				document.setAutoSaveBeforeClose(false);
				// The output path is the zip's name with .docx, placed in the word folder, and is
				// given to the document as its base URI.
				document.setBaseURI(this.wordDir.getCanonicalPath()
						+ File.separator
						+ FilenameUtils.removeExtension(file.getName())
						+ ".docx");
				builder.Build(null, tempDocFile);

				System.out.println("convert done!!!!!!!!!!!" + file.getName());
				// The zip is closed before the move. Any earlier file of the same name in the word
				// folder is deleted first, because moveFileToDirectory fails when the target
				// already exists.
				tmpzip.close();

				FileUtils.deleteQuietly(new File(this.wordDir, file.getName()));
				FileUtils.moveFileToDirectory(file, this.wordDir, true);
			}
		}

	}

	public static void main(String[] args) throws Exception
	{
		(new FundXbrl2WordConsole()).run();
	}

	/**
	 * Single-shot version of the loop body, with a fixed zip, template, output path, period,
	 * identifier and scheme, and no recognizer step.
	 */
	public static void main2(String[] args) throws Exception
	{

		String zipPath = "d:\\test\\fund\\80000224_0000_JNWT01Y_20160630_V01.zip";

		XbrlLoader loader = new XbrlLoader();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		ZipStream tmpzip = null;
		try
		{
			tmpzip = new ZipStream(zipPath);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			throw ex;
		}

		XbrlUrlResolver resolver = new XbrlUrlResolver();
		resolver.addZipMapping("http://zip.local/", tmpzip);
		loader.getHandlerContext().setXmlResolver(resolver);

		String fileName = null;
		for (String en : (Collection<String>) (Collection) tmpzip.getEntries())
		{
			if (en.contains(".xml"))
			{
				fileName = en;
				break;
			}
		}
		fileName = "http://zip.local/" + fileName;

		loader.getHandlerContext().getOptions().setValidate(false);
		loader.getHandlerContext().setDefaultSilence(true);

		loader.load(fileName);
		IXbrlDocument doc = loader.getDocument(fileName);

		String wordTemplate = "d:\\test\\fund\\Normal.docx";

		WordDocument document = new WordDocument();

		try
		{
			document.open(wordTemplate);
		}
		catch (ValidateException e1)
		{
			e1.printStackTrace();
			throw e1;
		}

		XbrlInstance xbrlInstance = XbrlHelper.getXbrlInstance(doc);

		WordReport report = new WordReport(document.getTemplate());

		// 设定报告期

		report.getReportSetting().setReportEndDate("2016-06-30");
		report.getReportSetting().setReportStartDate("2015-07-01");

		report.getReportSetting().setDefaultIdentifier("80000224");
		report.getReportSetting().setDefaultScheme("http://www.ssf.gov.cn");

		report.setTaxonomySet(xbrlInstance.getOwnerDTS());

		WordBuilder builder = new WordBuilder(report, xbrlInstance);
		builder.setXmlUrlResolver(resolver);

		DocumentFile tempDocFile = new DocumentFile(wordTemplate);
		tempDocFile.setDocument(document);
		tempDocFile.setTemplate(document.getTemplate());
		tempDocFile.setMapping(document.getMapping());

		document.setAutoSaveBeforeClose(false);

		document.setBaseURI("d:\\test\\fund\\xbrl2word2.docx");

		builder.Build(null, tempDocFile);

		System.out.println("convert done!!!!!!!!!!!");
	}

	/**
	 * Validity is decided only by whether Date.parseDate throws; any exception gives false after
	 * the rejected string is printed.
	 */
	private boolean isValidDate(String dateString)
	{
		try
		{
			Date d = Date.parseDate(dateString);
			return true;
		}
		catch (Exception ex)
		{
			System.out.println("无效日期：" + dateString);
		}
		return false;
	}
}
