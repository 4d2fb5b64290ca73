/*
 * Runs the same batch loop over .docx files as the single-page console, but hands the page
 * generation to OpenXml2Page.toHtmlPages. That method receives the output folder and returns
 * nothing. This class itself writes only three files per document: a fixed frameset index.html,
 * left.html from getOutlineHtml, and outline.html holding the getOutlineJson text. Both outline
 * calls run on the same OpenXml2Page instance after toHtmlPages. Streams are shared across passes,
 * closed at the end of each pass, and closed again in finally if an exception ends the batch.
 */
package org.dalvibex.word.html;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.dalvibex.word.common.util.InputFile;
import org.dalvibex.word.tagging.OpenXml2Page;

/**
 * 定期报告分解为多个页面显示
 *
 */
public class Word2HtmlPageConsole {

    /**
     * Declared before the try so the finally block can close the streams of the document that was
     * being processed when a failure hit.
     */
    public static void main(String args[]) {
        InputStream in = null;
        BufferedInputStream bin = null;
        OutputStreamWriter out = null;
        try {
            // windows样例：  D:\\test\\
            // linux样例：  /var/www/html/
            String path = "D:\\test\\Word2Html\\";
            File dir = new File(path);
            // Creates the input directory only when the path does not exist; a new, empty
            // directory makes the loop a no-op.
            if (!dir.exists() && !dir.isDirectory()) {
                dir.mkdir();
            }

            //取该目录下的所有文件，判断是否是.docx结尾的文件，然后执行word转换为html的代码
            for (File file : dir.listFiles()) {
                // Case-insensitive suffix test: x.DOCX is taken, and .doc and other files are
                // skipped.
                if (!file.getName().toLowerCase().endsWith(".docx")) {
                    continue;
                }

                in = new FileInputStream(file);
                bin = new BufferedInputStream(in);

                InputFile rpt = new InputFile();
                // The page converter reads the document from this wrapper's byte stream.
                rpt.setByteStream(bin);

                //将docx文件读出来，并且转化为输入流。
                String outputFilePath = file.getName().substring(0, file.getName().toLowerCase().indexOf(".docx"));
                // The folder name is the file name up to the first ".docx" in any case, joined to
                // the input path; for Q3.docx that gives <path>Q3.
                outputFilePath = path + outputFilePath;
                File outputDir = new File(outputFilePath);
                // An existing folder is reused, so earlier output in it is overwritten.
                if (!outputDir.exists() && !outputDir.isDirectory()) {
                    outputDir.mkdir();
                }

                // A fresh converter per document; the outline calls below read from this instance.
                OpenXml2Page page = new OpenXml2Page();
                // Writes its pages into outputFilePath itself. The calls after it depend on this
                // having run first on the same instance.
                page.toHtmlPages(rpt, outputFilePath);

                //index.html
                out = new OutputStreamWriter(new FileOutputStream(
                        new File(outputFilePath + "\\index.html")), "UTF-8");
                // Fixed frameset: left.html in a scrolling 20% column, and a frame named main at
                // 80% pointing at content.html.
                StringBuilder content = new StringBuilder();
                content
                        .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
                content
                        .append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
                content.append("<head>");
                content
                        .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
                content.append("<title></title>");
                content.append("<style>");
                content.append("table p{margin:0px;} a{color:#000;} a:hover{color:#000;}");
                content.append("</style>");

                content.append("</head>");
                content.append("<frameset cols='20%,80%'><frame scrolling='yes' src='left.html' ></frame><frame name='main' src='content.html' ></frame>");

                content.append("</frameset>");
                content.append("</html>");
                out.write(content.toString());
                out.flush();
                out.close();

                //left.html工具栏
                out = new OutputStreamWriter(new FileOutputStream(
                        new File(outputFilePath + "\\left.html")), "UTF-8");
                // The outline markup is taken from the converter only after toHtmlPages has run.
                out.write(page.getOutlineHtml());
                out.flush();
                out.close();


                //outline.html写入大纲json
                out = new OutputStreamWriter(new FileOutputStream(
                        new File(outputFilePath + "\\outline.html")), "UTF-8");
                // Despite the .html extension, this file receives the JSON text returned by
                // getOutlineJson.
                out.write(page.getOutlineJson());
                out.flush();
                out.close();


                // Per-document cleanup so the next pass does not leave this file's input streams
                // open. Re-closing the writer has no effect.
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
            // One failing document stops the loop, so the files after it are not converted.
            e.printStackTrace();
        } finally {
            // Reaches only streams left open by an interrupted pass; after a normal finish they
            // are already closed.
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
