/*
 * Fills a Word template from an XBRL instance stored in a zip archive. The archive is mapped to a
 * URL prefix, so the loader can resolve its entries through a resolver. The first entry whose name
 * contains "CN_" is loaded without validation. The template is then opened, wrapped in a
 * WordReport with fixed report settings, and handed together with the instance to
 * WordBuilder.Build. Build receives the same resolver so that references inside the zip still
 * resolve.
 */
package org.dalvibex.word.html;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;

import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.DocumentFile;
import org.dalvibex.word.report.WordBuilder;
import org.dalvibex.word.report.WordReport;
import org.dalvibex.word.tagging.WordDocument;

import system.io.compression.ZipStream;

/**
 * Xbrl转换为Word
 *
 */
public class Xbrl2WordConsole {

	public static void main(String[] args) throws Exception {
        String xbrlPathInfo = "d:\\test\\CN_600053.SS_GB0101_2015-12-31.zip";
        XbrlLoader xbrlLoader = new XbrlLoader();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        ZipStream zipStream = null;
        try {
            zipStream = new ZipStream(xbrlPathInfo);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        XbrlUrlResolver resolver = new XbrlUrlResolver();
        // Registers the zip under a URL prefix so every URL starting with it is read from the
        // archive's entries.
        resolver.addZipMapping("http://zip.local/", zipStream);
        xbrlLoader.getHandlerContext().setXmlResolver(resolver);
        String xbrlEntry = null;
        // Only the first matching entry is used. If none matches, xbrlEntry stays null and is
        // concatenated into the URL as the text null.
        for (String entry : (Collection<String>) (Collection) zipStream.getEntries()) {
            if (entry.contains("CN_")) {
                xbrlEntry = entry;
                break;
            }
        }


        String xbrlUtl = "http://zip.local/" + xbrlEntry;
        // Validation is turned off and silence made the default before load, so the instance is
        // read without schema checks.
        xbrlLoader.getHandlerContext().getOptions().setValidate(false);
        xbrlLoader.getHandlerContext().setDefaultSilence(true);
        xbrlLoader.load(xbrlUtl);
        IXbrlDocument xbrlDocument = xbrlLoader.getDocument(xbrlUtl);

        String outPutPath = "D:\\usr\\files\\xbrl\\report\\Template\\上海交易所\\定期报告\\GB0101\\2015-12-31\\一般企业\\Normal.docx";
        WordDocument wordTemplate = new WordDocument();
        try {
            // A ValidateException from opening the template is printed and then rethrown, which
            // ends main.
            wordTemplate.open(outPutPath);
        } catch (ValidateException e) {
            e.printStackTrace();
            throw e;
        }
        XbrlInstance instance = XbrlHelper.getXbrlInstance(xbrlDocument);

        // The report uses the template's own template part, plus fixed period strings, identifier,
        // scheme and the instance's taxonomy set.
        WordReport report = new WordReport(wordTemplate.getTemplate());
        // 上海模板测试 Normal.docx
        report.getReportSetting().setReportEndDate("2015-12-31");
        report.getReportSetting().setReportStartDate("2015-01-01");
        report.getReportSetting().setDefaultIdentifier("600053");
        report.getReportSetting().setDefaultScheme("http://www.galnevel.com.cn");
        report.setTaxonomySet(instance.getOwnerDTS());

        WordBuilder wordBuilder = new WordBuilder(report, instance);
        wordBuilder.setXmlUrlResolver(resolver);
        // The DocumentFile carries the opened template document, its template and its mapping,
        // which Build fills.
        DocumentFile file = new DocumentFile(outPutPath);
        file.setDocument(wordTemplate);
        file.setTemplate(wordTemplate.getTemplate());
        file.setMapping(wordTemplate.getMapping());
        // Auto-save before close is disabled, and a separate base URI is set on the template.
        wordTemplate.setAutoSaveBeforeClose(false);
        wordTemplate.setBaseURI("d:\\test\\xbrl2word2.docx");
        wordBuilder.Build(null, file);
        System.out.println("convert done!!!!!!!!!!!");
    }

}
