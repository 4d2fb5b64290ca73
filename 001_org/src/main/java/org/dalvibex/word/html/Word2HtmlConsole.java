/*
 * Converts every .docx in one fixed input directory into a small HTML site: for each document it
 * makes a folder named after the file and writes three UTF-8 pages into it. content.html comes
 * from OpenXml2SinglePage.ToHtml, index.html is a fixed frameset, and left.html comes from
 * getOutlineHtml on the same converter instance, called only after ToHtml. The three stream
 * variables are shared across loop passes. Each pass closes its own streams, and the finally block
 * closes whatever is still open if an exception ends the batch.
 */
package org.dalvibex.word.html;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.dalvibex.word.common.util.InputFile;
import org.dalvibex.word.tagging.OpenXml2SinglePage;

/**
 * 控制台操作类：把目录下的word(.docx)转换为单页html，
 * 并生成index.html框架页和left.html大纲页
 *
 */
public class Word2HtmlConsole {

    public static void main(String args[]) {
        // Declared outside the try so the finally block can reach the streams of whichever
        // document was in progress when an exception occurred.
        InputStream in = null;
        BufferedInputStream bin = null;
        OutputStreamWriter out = null;
        try {
            // windows样例：  D:\\test\\
            // linux样例：  /var/www/html/
            String path = "D:\\test\\Word2Html\\";
            File dir = new File(path);
            // The input directory is created only when nothing exists at that path; a freshly
            // created directory has no files, so the loop below then does nothing.
            if (!dir.exists() && !dir.isDirectory()) {
                dir.mkdir();
            }

            //取该目录下的所有文件，判断是否是.docx结尾的文件，然后执行word转换为html的代码
            for (File file : dir.listFiles()) {
                // Lowercasing first means names such as Report.DOCX are accepted; every other
                // file, .doc included, is skipped.
                if (!file.getName().toLowerCase().endsWith(".docx")) {
                    continue;
                }

                in = new FileInputStream(file);
                //取到了需要转换的docx文件
                bin = new BufferedInputStream(in);

                // The converter gets the document only through this wrapper's byte stream.
                InputFile rpt = new InputFile();
                rpt.setByteStream(bin);

                //将docx文件读出来，并且转化为输入流。
                String outputFilePath = file.getName().substring(0, file.getName().toLowerCase().indexOf(".docx"));
                // The base name is cut at the first ".docx" found case-insensitively, so
                // a.docx.docx yields folder a. The input path already ends in a separator, so
                // Report.DOCX maps to <path>Report.
                outputFilePath = path + outputFilePath;
                File outputDir = new File(outputFilePath);
                // An existing folder is reused, so a rerun overwrites the three pages in it.
                if (!outputDir.exists() && !outputDir.isDirectory()) {
                    outputDir.mkdir();
                }
                // A new converter per document, because left.html is later read from this same
                // instance.
                OpenXml2SinglePage openXml2SinglePage = new OpenXml2SinglePage();


                //生成html，返回的是String
                out = new OutputStreamWriter(new FileOutputStream(
                        new File(outputFilePath + "\\content.html")), "UTF-8");
                // ToHtml returns the whole page as one string and is also given the output folder.
                // It runs before getOutlineHtml on this instance. Page file names are joined with
                // a backslash separator.
                out.write(openXml2SinglePage.ToHtml(rpt, outputFilePath));
                out.flush();
                out.close();

                //生成index.html
                out = new OutputStreamWriter(new FileOutputStream(
                        new File(outputFilePath + "\\index.html")), "UTF-8");
                // Fixed frameset: the left 20% column scrolls left.html, and the right 80% frame,
                // named main, loads content.html from the same folder.
                StringBuilder indexContent = new StringBuilder();
                //new一个html页面
                indexContent
                        .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
                indexContent
                        .append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
                indexContent.append("<head>");
                indexContent
                        .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
                indexContent.append("<title></title>");
                indexContent.append("<style>");
                indexContent
                        .append("table p{margin:0px;} a{color:#000;} a:hover{color:#000;}");
                indexContent.append("</style>");

                indexContent.append("</head>");
                indexContent
                        .append("<frameset cols='20%,80%'><frame scrolling='yes' src='left.html' ></frame><frame name='main' src='content.html' ></frame>");

                indexContent.append("</frameset>");
                indexContent.append("</html>");
                out.write(indexContent.toString());
                out.flush();
                out.close();

                //生成left页面的工具栏目
                out = new OutputStreamWriter(new FileOutputStream(
                        new File(outputFilePath + "\\left.html")), "UTF-8");
                // The outline page comes from the converter that has already produced
                // content.html.
                out.write(openXml2SinglePage.getOutlineHtml());
                out.flush();
                out.close();


                // Closes this document's input streams before the next pass reassigns the
                // variables. Closing out again after the explicit close above has no effect.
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
        } catch (Exception e) {
            // Any exception, even from a single document, ends the whole batch, and the files
            // after it are not processed.
            e.printStackTrace();
        } finally {
            // After a normal run these streams are already closed, so this matters only when the
            // loop was cut short.
            closeQuietly(bin);
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Accepts null and only logs an IOException, so one failing close does not stop the others in
     * the finally block.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
