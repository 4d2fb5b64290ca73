/*
 * Command-line tool that reads an XBRL instance, either from a plain file or from the first XML
 * entry of a zip. It runs a Recognizer over the instance with a config file and writes the outcome
 * as a UTF-8 JSON object to the output path. main creates the object, and parseArgs stores the
 * paths and then calls runRecognition, which does all the work in one pass. Whenever output is
 * written it carries processCode, which is true only when the result matched. When recognition
 * runs, the entity code, every metadata value and any word-template file name are added as well.
 */
package org.dalvibex.word.csharp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.gbicc.recognizer.IRecognizeProcessor;
import net.gbicc.recognizer.RecognitionResult;
import net.gbicc.recognizer.Recognizer;
import net.gbicc.recognizer.ResultFile;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.utils.JSonHelper;

import system.io.IOHelper;
import system.io.Path;
import system.io.compression.ZipStream;
import system.qizx.api.QName;
import system.xml.NameTable;

@SuppressWarnings("restriction")
public class XbrlRecognizeProxy2 implements IRecognizeProcessor
{
    String inFile = null;

    String outFile = null;

    String configFile = null;

    private String sseReportHome;

    /**
     * Flags are matched ignoring case and take the following argument as their value. A flag in
     * last position is ignored, a repeated flag keeps its last value, and unknown arguments are
     * skipped.
     */
    private void parseArgs(String[] args) throws IOException,
            InterruptedException, ValidateException, XMLStreamException
    {
        for (int i = 0; i < args.length; i++)
        {
            if ("-infile".equalsIgnoreCase(args[i]) && i < args.length - 1)
            {
                this.inFile = args[i + 1];
            }
            else if ("-outFile".equalsIgnoreCase(args[i]) && i < args.length - 1)
            {
                this.outFile = args[i + 1];
            }
            else if ("-config".equalsIgnoreCase(args[i]) && i < args.length - 1)
            {
                this.configFile = args[i + 1];
            }
        }
        runRecognition();
    }

    private void runRecognition() throws InterruptedException, IOException,
            ValidateException, XMLStreamException
    {
        this.sseReportHome = System.getProperty("SSE_REPORT_HOME");

        // When no input file is given, fixed local input, output and config paths are used, and
        // the cache and report-home properties are set.
        if (StringUtils.isEmpty(this.inFile))
        {
            this.inFile = "C:\\Users\\user\\Desktop\\下周出差\\CN_50060000_000338_FB030030_20140006.zip";
            this.outFile = "D:\\temp\\rec.json";
            this.configFile = "E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report\\bin\\lib\\config\\recognizer.config.xml";
            System.setProperty("XBRL_CACHE_HOME",
                    "E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report\\cache");
            System.setProperty("SSE_REPORT_HOME",
                    "E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report");
        }
        String normalizedUri = null;
        XbrlDocument doc;
        if (this.inFile.endsWith(".zip"))
        {
            String uri = this.inFile;
            ZipStream tmpzip = null;
            try
            {
                tmpzip = new ZipStream(uri);
            }
            catch (IOException ex)
            {
                throw ex;
            }
            InputStream xmlStream = null;
            String instanceFileName = null;
            for (String entrySpec : (Collection<String>) (Collection) tmpzip.getEntries())// 只支持简单zip，只处理第一个xml文件
            {
                if (entrySpec.contains(".xml"))
                {
                    instanceFileName = entrySpec;
                    xmlStream = tmpzip.getEntry(instanceFileName);
                    break;
                }
            }
            normalizedUri = "http://zip.local/" + instanceFileName;

            doc = new XbrlDocument(normalizedUri,
                    new NameTable());
            doc.load(xmlStream);
        }
        else
        {
            doc = new XbrlDocument(this.inFile, new NameTable());
            doc.load(this.inFile);
            normalizedUri = this.inFile;
        }

        doc.setSchemas(XbrlLoader.getXbrlCore());
        XbrlInstance instance = XbrlHelper.getXbrlInstance(doc);

        // With no -config flag, the config is taken from bin/lib/config under the SSE_REPORT_HOME
        // value read at the start of this method.
        if (StringUtils.isEmpty(this.configFile))
            this.configFile = Path.combine(this.sseReportHome,
                    "bin/lib/config/recognizer.config.xml");
        Map<String, Object> infos = new HashMap<String, Object>();
        // processCode starts as false so that the error output below reports failure; it is
        // overwritten only after recognition.
        infos.put("processCode", "false");
        if (instance == null)
        {
            infos.put("errorMessage", "实例文档未找到.");
            IOHelper.saveAsFile(JSonHelper.fromObject(infos).getBytes("UTF-8"),
                    this.outFile);
            return;
        }
        RecognitionResult result;
        Recognizer recognizer = new Recognizer(this.configFile);
        result = recognizer.process(instance, normalizedUri);

        RecognitionResult results = result;
        infos.put("fundCode", result.getEntityCode());
        System.out.println(results.getClass().getProtectionDomain()
                .getCodeSource().getLocation());

        // Metadata keys are QNames but are stored by local part only, so when two keys share a
        // local part only the later value is kept.
        Set matchProperties = results.getMetaData().keySet();
        for (Object pName : matchProperties)
        {
            QName qName = (QName) pName;
            infos.put(qName.getLocalPart(), result.getMetaData(qName
                    .getLocalPart()));
        }
        // If several result files have type word-template, the file name of the last one is kept.
        if ((result.getResultFiles() != null)
                && (result.getResultFiles().size() > 0))
            for (ResultFile rfile : (List<ResultFile>) (List) result.getResultFiles())
                if ("word-template".equals(rfile.getType()))
                    infos.put("wordTemplate", rfile.getFileName());
        infos.put("processCode", result.isMatched() ? "true" : "false");
        IOHelper
                .saveAsFile(JSonHelper.fromObject(infos).getBytes("UTF-8"),
                        this.outFile);
    }

    public static void main(String[] args) throws Exception
    {
        XbrlRecognizeProxy2 proxy = new XbrlRecognizeProxy2();
        proxy.parseArgs(args);

    }

    /**
     * The IRecognizeProcessor callbacks do nothing here; the result is handled directly in
     * runRecognition.
     */
    @Override
    public void process(RecognitionResult result, Recognizer rec)
    {

    }

    @Override
    public void close() throws IOException
    {
    }

}
