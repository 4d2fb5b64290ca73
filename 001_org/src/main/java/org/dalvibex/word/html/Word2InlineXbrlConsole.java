/*
 * Batch-converts .docx files into Inline XBRL HTML. One console server and processing context are
 * built from the test properties before the loop. For each document, WordBridge.fromWord turns it
 * into a context holding a Word report and an XBRL instance. OpenXml2Inline then receives that
 * instance and the first document of the report, and writes pages into a per-file folder via
 * toHtmlPages. The class itself adds a frameset index.html that opens page0.xhtml, and a left.html
 * taken from the same converter. The stream variables are shared across passes and closed again in
 * finally if an exception ends the batch.
 */
package org.dalvibex.word.html;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.dalvibex.word.WordBridge;
import org.dalvibex.word.common.ConfigProperties;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.common.util.InputFile;
import org.dalvibex.word.report.WordProcessContext;
import org.dalvibex.word.tagging.OpenXml2Inline;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.core.SemiTaggingTest;
import org.dalvibex.word.utils.WordInputSource;

public class Word2InlineXbrlConsole {

    /**
     * Minimal concrete server for console runs: every request is assigned channel 0, and the rest
     * comes from WordServerBase with the given startup parameters.
     */
    static class InlineConsoleServer extends WordServerBase {

        public InlineConsoleServer(StartupParams runningParams) {
            super(runningParams);
        }

        @Override
        protected int getRequestChannel(WordRequest webRequest) {
            return 0;
        }

    }

    /**
     * Reads /config-test.properties from the classpath, located through SemiTaggingTest's class,
     * decodes it as UTF8 and wraps it in StartupParams. The stream is closed in finally whether
     * loading succeeds or throws.
     */
    public static StartupParams loadDefaultStartupParams() throws IOException {
        InputStream is = null;
        try {
            is = SemiTaggingTest.class.getResourceAsStream("/config-test.properties");
            ConfigProperties prop = new ConfigProperties();
            prop.load(is, "UTF8");
            return new StartupParams(prop);
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Streams and writer live outside the try so the finally block can close whichever ones an
     * interrupted pass left open.
     */
    public static void main(String args[]) {
        InputStream in = null;
        BufferedInputStream bin = null;

        OutputStreamWriter out = null;
        try {
            // windows样例：  D:\\test\\
            // linux样例：  /var/www/html/
            String path = "D:\\test\\Word2InlieXbrl\\";

            File dir = new File(path);
            // Creates the input directory only if the path is absent; a new directory is empty, so
            // nothing is converted.
            if (!dir.exists() && !dir.isDirectory()) {
                dir.mkdir();
            }

            // Server and context are built once and reused for every file. The report and cache
            // homes are set on the server's running parameters before any conversion.
            InlineConsoleServer consoleServer = new InlineConsoleServer(loadDefaultStartupParams());
            WordProcessContext context = new WordProcessContext();
            context.setServerContext(consoleServer);
            consoleServer.getRunningParams().setReportHome("D:/SSEReport");
            consoleServer.getRunningParams().setXbrlCacheHome("D:/SSEReport/cache");

            //取该目录下的所有文件，判断是否是.docx结尾的文件，然后执行word转化为html的代码
            for (File file : dir.listFiles()) {
                // Lowercase suffix test, so .DOCX files are included and everything else is
                // skipped.
                if (!file.getName().toLowerCase().endsWith(".docx")) {
                    continue;
                }
                in = new FileInputStream(file);
                bin = new BufferedInputStream(in);

                InputFile rpt = new InputFile();
                rpt.setByteStream(bin);
                // The current context goes in and the returned one replaces it, so each later file
                // starts from the context the previous file produced.
                context = new WordBridge().fromWord(rpt, context);
                // Only the first document of the converted report is turned into pages.
                WordDocument document = context.getWordReport().getDocuments().get(0).getDocument();

                // Unlike the other consoles, the last five characters are removed by length, so
                // a.docx.docx yields folder a.docx.
                String outputFilePath = file.getName().substring(0, file.getName().length() - ".docx".length());
                outputFilePath = path + outputFilePath;
                File outputDir = new File(outputFilePath);
                if (!outputDir.exists() && !outputDir.isDirectory()) {
                    outputDir.mkdir();
                }
                OpenXml2Inline openXml2Inline = new OpenXml2Inline();
                // The XBRL instance comes from the context just returned by fromWord, so the
                // converter sees the facts of this file.
                openXml2Inline.setXbrlInstance(context.getInstance());
                out = new OutputStreamWriter(new FileOutputStream(new File(outputFilePath + "\\content.html")), "UTF-8");

                WordInputSource pkgInput = new WordInputSource();
                // The parsed document is passed to the converter through this input source instead
                // of the raw stream.
                pkgInput.setWordDocument(document);

                // Writes the pages into outputFilePath using the console server; getOutlineHtml
                // below is called on this same instance afterwards.
                openXml2Inline.toHtmlPages(consoleServer, pkgInput, outputFilePath);
                out.flush();
                out.close();
                //生成index.html
                out = new OutputStreamWriter(new FileOutputStream(new File(outputFilePath + "\\index.html")), "UTF-8");
                StringBuilder content = new StringBuilder();
                //new 一个html页面
                content
                        .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
                content.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
                content.append("<head>");
                content.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
                content.append("<title></title>");
                content.append("<style>");
                // Styles limit images to 620px wide, and strip list bullets and wrapping for the
                // outline links.
                content.append("table p{margin:0px;} a{color:#000;} a:hover{color:#000;} img{max-width:620px} a{color:#000;text-decoration: none;} a:hover{color:#000;} ul {list-style-type: none;  margin-left: -28px;} ul li{  white-space: nowrap;} ");
                content.append("</style>");
                //jquery.js
                content.append("<script type=\"text/javascript\" src=\"js/jquery.js\"></script>");
                // The right frame, named main, starts on page0.xhtml in the same folder, and the
                // left column shows left.html.
                content.append("<frameset cols='20%,80%'><frame scrolling='yes' src='left.html' ></frame><frame name='main' style='background:#6c90c0;' src='page0.xhtml' ></frame>");
                content.append("</frameset>");
                content.append("</html>");
                out.write(content.toString());
                out.flush();
                out.close();

                //left.html工具栏
                out = new OutputStreamWriter(new FileOutputStream(new File(outputFilePath + "\\left.html")), "UTF-8");
                // The outline is read only after toHtmlPages has run on this converter.
                out.write(openXml2Inline.getOutlineHtml());
                out.flush();
                out.close();


                // Per-document cleanup before the variables are reused by the next pass; closing
                // the already closed writer again has no effect.
                if (bin != null) {
                    try {
                        bin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Printed only when every file has been processed without an exception.
            System.out.println("operation is end.");
        } catch (Exception e) {
            // Any exception ends the batch and skips the completion message.
            e.printStackTrace();
        } finally {
            // Closes only what an interrupted pass left open; on a normal run these are already
            // closed.
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
