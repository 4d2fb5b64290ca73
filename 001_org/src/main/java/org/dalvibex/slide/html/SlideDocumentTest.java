/*
 * Manual run that loads an XBRL instance out of a zip archive and builds the slide report against
 * it. A resolver maps a virtual URL prefix onto the zip, so entries load by URL. The presentation
 * is opened, its template and mapping feed a SlideReport whose period, identifier and scheme are
 * set by hand, and SlideBuilder runs on the file. Only ValidateException is caught; a marker line
 * is printed at the end.
 */
package org.dalvibex.slide.html;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;

import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.dalvibex.slide.report.SlideBuilder;
import org.dalvibex.slide.report.SlideDocumentFile;
import org.dalvibex.slide.report.SlideReport;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.common.exception.ValidateException;

import system.io.compression.ZipStream;

public class SlideDocumentTest {
	public static void main(String... args) {
		String zipPath = "d:\\test\\CN_600053.SS_GB0101_2015-12-31.zip";// 国内上市
		XbrlLoader xbrlLoader = new XbrlLoader();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ZipStream zip = null;
		try {
			zip = new ZipStream(zipPath);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		XbrlUrlResolver res = new XbrlUrlResolver();
		// Any URL starting with this prefix is served from the zip, so an entry name becomes
		// loadable by prepending the prefix.
		res.addZipMapping("http://zip.local/", zip);
		xbrlLoader.getHandlerContext().setXmlResolver(res);

		// 查找XBRL资源入口
		String xbrlEntry = null;
		// The first entry whose name contains "CN_" is taken as the instance; if none matches,
		// xbrlEntry stays null and the concatenation below yields the prefix followed by "null".
		for (String name : (Collection<String>) (Collection) zip.getEntries()) {
			if (name.contains("CN_")) {// 查找XBRL资源入口
				xbrlEntry = name;
				break;
			}
		}
		xbrlEntry = "http://zip.local/" + xbrlEntry;
		// 加载XBRL
		xbrlLoader.getHandlerContext().getOptions().setValidate(false);
		xbrlLoader.getHandlerContext().setDefaultSilence(true);
		xbrlLoader.load(xbrlEntry);
		IXbrlDocument xdoc = xbrlLoader.getDocument(xbrlEntry);

		//加载word文档
		SlideDocument slideDoc = new SlideDocument();
		try
		{


			String slidePath ="d:\\test\\Tee.pptx";
			slideDoc.open(slidePath);
			XbrlInstance instance = XbrlHelper.getXbrlInstance(xdoc);
			SlideReport slideReport = new SlideReport(slideDoc.getTemplate());
			// The period covers one calendar year, with start and end given as yyyy-MM-dd strings.
			slideReport.getReportSetting().setReportEndDate("2015-12-31");
			slideReport.getReportSetting().setReportStartDate("2015-01-01");
			slideReport.getReportSetting().setDefaultIdentifier("600053");
			slideReport.getReportSetting().setDefaultScheme("http://www.galnevel.com.cn");
			// The report uses the taxonomy set the loaded instance was built on.
			slideReport.setTaxonomySet(instance.getOwnerDTS());
			SlideBuilder builder = new SlideBuilder(slideReport, instance);
			builder.setXmlUrlResolver(res);
			SlideDocumentFile fileItem = new SlideDocumentFile(slidePath);
			fileItem.setDocument(slideDoc);
			fileItem.setTemplate(slideDoc.getTemplate());
			fileItem.setMapping(slideDoc.getMapping());
			// The document is not saved on close, and its base URI points to a different file name
			// from the one opened.
			slideDoc.setAutoSaveBeforeClose(false);
			slideDoc.setBaseURI("d:\\test\\Tee2.pptx");
			// Build is called with null as its first argument and this single file.
			builder.Build(null, fileItem);
		}
		catch(ValidateException e)
		{

			e.printStackTrace();
		}

		System.out.println("test..........");
	}
}
