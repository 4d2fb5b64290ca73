/*
 * Manual run of the full SlideBridge.fromWord path. An XBRL instance is loaded from a zip through
 * a virtual URL prefix, and its taxonomy set becomes the official taxonomy of a
 * SlideProcessContext. The bridge is given only the presentation's system id. The resulting
 * instance XML is printed and the context's storage is written to a zip file. An outer finally
 * closes the source zip on every exit after it has been opened.
 */
package org.dalvibex.slide.html;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;

import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.dalvibex.slide.SlideBridge;
import org.dalvibex.slide.report.SlideProcessContext;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.common.exception.ValidateException;
import org.xml.sax.InputSource;

import system.io.compression.ZipStream;

public class SlideToXbrl {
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
		try {
		XbrlUrlResolver res = new XbrlUrlResolver();
		res.addZipMapping("http://zip.local/", zip);
		xbrlLoader.getHandlerContext().setXmlResolver(res);

		// 查找XBRL资源入口
		String xbrlEntry = null;
		// The first entry containing "CN_" is taken as the instance entry, as in
		// SlideDocumentTest.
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
		XbrlInstance instance = XbrlHelper.getXbrlInstance(xbrlLoader.getDocument(xbrlEntry));

		//加载word文档
		SlideDocument slideDoc = new SlideDocument();
		String slidePath ="d:\\test\\Tee.pptx";

		try
		{

			// This opened document is not passed to the bridge; fromWord opens its own copy from
			// the system id.
			slideDoc.open(slidePath);

			SlideBridge bridge = new SlideBridge();
			// No byte stream is set, so fromWord resolves the path through its own default
			// resolver.
			InputSource fileInput = new InputSource();
			fileInput.setSystemId(slidePath);

			SlideProcessContext ctx = new SlideProcessContext();
			ctx.setOfficalTaxonomySet(instance.getOwnerDTS());
			SlideProcessContext result = bridge.fromWord(fileInput, ctx);

			String instanceLog = result.getInstance().getStringValue();

			System.out.println(instanceLog);

			//SaveZip
			FileOutputStream zipStream = new FileOutputStream("d:\\test\\test.zip");//生成的xbrl的zip
			// The output stream is closed even when saveZip throws.
			try {
				result.getStorage().saveZip(zipStream);
			} finally {
				zipStream.close();
			}


		}
		catch(ValidateException e)
		{

			e.printStackTrace();
		}  catch (Exception e) {
			e.printStackTrace();
		}
		} finally {
			// A failure while closing the source zip is printed, not rethrown.
			try {
				zip.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
