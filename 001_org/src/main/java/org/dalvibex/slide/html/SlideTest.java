/*
 * Manual run of SlideBuilder on a presentation with no XBRL instance or taxonomy set, so only the
 * template and mapping embedded in the document drive the build. The report settings give a
 * quarter period, identifier, parent code and scheme.
 */
package org.dalvibex.slide.html;

import org.dalvibex.slide.report.SlideBuilder;
import org.dalvibex.slide.report.SlideDocumentFile;
import org.dalvibex.slide.report.SlideReport;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.common.exception.ValidateException;

public class SlideTest {
	public static void main(String... args) {
		SlideDocument slideDoc = new SlideDocument();
		try
		{


			String slidePath ="d:\\test\\Tee.pptx";
			slideDoc.open(slidePath);
			SlideReport slideReport = new SlideReport(slideDoc.getTemplate());
			slideReport.getReportSetting().setReportEndDate("2016-06-30");
			slideReport.getReportSetting().setReportStartDate("2016-04-01");
			slideReport.getReportSetting().setDefaultIdentifier("A40017");
			slideReport.getReportSetting().setParentCode("SK3194");

			slideReport.getReportSetting().setDefaultScheme("http://www.galnevel.com.cn");
			// No taxonomy set is supplied, and the builder below also gets a null instance.
			slideReport.setTaxonomySet(null);
			SlideBuilder builder = new SlideBuilder(slideReport, null);
			SlideDocumentFile fileItem = new SlideDocumentFile(slidePath);
			fileItem.setDocument(slideDoc);
			fileItem.setTemplate(slideDoc.getTemplate());
			fileItem.setMapping(slideDoc.getMapping());
			slideDoc.setAutoSaveBeforeClose(false);
			slideDoc.setBaseURI("d:\\test\\Tee2.pptx");
			builder.Build(null, fileItem);
		}
		catch(ValidateException e)
		{

			e.printStackTrace();
		}

		System.out.println("test..........");
	}
}
