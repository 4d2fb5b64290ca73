/*
 * Converts every .docx file in a fixed folder into a set of HTML pages. For each file,
 * OpenXml2Page writes its pages into a subfolder named after the file. The console then adds
 * index.html, a two-frame page showing left.html beside content.html, plus left.html holding the
 * outline HTML and outline.html holding the outline JSON, all in UTF-8. Any exception stops the
 * whole run, and streams still open are closed in the finally block.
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

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.util.InputFile;
import org.dalvibex.word.tagging.OpenXml2Page;

public class Word2FormPageConsole
{
	public static void main(String[] args)
	{
		InputStream bis = null;
		FileInputStream fis = null;
		OpenXml2Page worker = null;
		OutputStreamWriter wos = null;
		try
		{
			String rootpath = "G:\\temp\\Word2Html\\";

			File root = new File(rootpath);
			if (!root.exists() && !root.isDirectory())
				root.mkdir();
			for (File file : root.listFiles())
			{
				// The extension test ignores case, so FILE.DOCX is also converted.
				if (!file.getName().toLowerCase().endsWith(".docx"))
					continue;
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);

				InputFile _OpenedFile = new InputFile();
				_OpenedFile.setByteStream(bis);

				// The filter above guarantees the name ends in ".docx" in any case, so the
				// extension is removed by its length.
				String savePath = file.getName().substring(0, file.getName().length() - ".docx".length());
				savePath = rootpath + savePath;

				File filepath = new File(savePath);
				// The per-file output folder is created only when missing; the three pages written
				// below replace any earlier ones of the same name.
				if (!filepath.exists() && !filepath.isDirectory())
					filepath.mkdir();

				String etlClass = null;
				if (StringUtils.isEmpty(etlClass))
				{
					worker = new OpenXml2Page();
				}
				else
				{
					try
					{
						// A configured class name is loaded by reflection; any failure there is
						// printed and the default OpenXml2Page is used instead.
						worker = (OpenXml2Page) (Class.forName(etlClass)
								.newInstance());
					}
					catch (Throwable ex)
					{
						ex.printStackTrace();
						worker = new OpenXml2Page();
					}
				}

				worker.toHtmlPages(_OpenedFile, savePath);
				wos = new OutputStreamWriter(new FileOutputStream(new File(
						savePath + "\\index.html")), "UTF-8");

				StringBuilder sb = new StringBuilder();
				sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
				sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
				sb.append("<head>");
				sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
				sb.append("<title></title>");
				sb.append("<style>table p{margin:0px;} a{color:#000;} a:hover{color:#000;}</style>");
				sb.append("</head>");
				sb.append("<frameset cols='20%,80%'><frame scrolling='yes' src='left.html' ></frame><frame name='main' src='content.html' ></frame>");
				sb.append("</frameset></html>");

				wos.write(sb.toString());
				wos.flush();
				wos.close();
				
				wos = new OutputStreamWriter(new FileOutputStream(new File(
						savePath + "\\left.html")), "UTF-8");

				wos.write(worker.getOutlineHtml());
				wos.flush();
				wos.close();
				
				wos = new OutputStreamWriter(new FileOutputStream(new File(
						savePath + "\\outline.html")), "UTF-8");

				wos.write(worker.getOutlineJson());
				wos.flush();
				wos.close();
				
				
				// Streams are closed at the end of each file so the next iteration can reuse the
				// variables; closing them again in finally has no effect on streams that are
				// already closed.
				if (bis != null)
				{
					try
					{
						bis.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				if (wos != null)
				{
					try
					{
						wos.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeQuietly(bis);
			closeQuietly(fis);
			closeQuietly(wos);
		}
	}

	/**
	 * Null is ignored and an IOException on close is only printed, so one failed close does not
	 * stop the others.
	 */
	private static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
