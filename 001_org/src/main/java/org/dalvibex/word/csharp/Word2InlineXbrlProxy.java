/*
 * Command-line entry that converts a Word .docx report into inline XBRL XHTML through WordBridge,
 * then optionally zips the output. It reads -infile and -outFile, then prepares an "inline" folder
 * beside the output file and configures a WordProcessContext for single-page validated inline
 * export. After conversion it renames the generated static page after the output file and
 * compresses every file of that folder.
 */
package org.dalvibex.word.csharp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.WordBridge;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.report.WordProcessContext;
import org.dalvibex.word.report.XbrlUsage;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.io.Path;
import system.io.compression.ZipCompressor;

public class Word2InlineXbrlProxy {
	/**
	 * Minimal server context for local runs; every request goes to channel 0.
	 */
	static class LocalWordServer extends WordServerBase
	{
		public LocalWordServer(StartupParams options) {
			super(options);
		}

		@Override
		protected int getRequestChannel(WordRequest request) {
			return 0;
		}
	}

	public static void main(String[] args) {
		try {
			String inFile = null;
			String outFile = null;
			// Options match case-insensitively and take the following argument; a flag given as
			// the last argument is ignored.
			for (int i = 0; i < args.length; i++) {
				if ("-infile".equalsIgnoreCase(args[i]) && i < args.length - 1)
					inFile = args[i + 1];
				else if ("-outFile".equalsIgnoreCase(args[i]) && i < args.length - 1)
					outFile = args[i + 1];
			}

			// With no input given, fixed sample paths are used and the cache and report-home
			// system properties are set before they are read below.
			if (StringUtils.isEmpty(inFile)) {
				inFile = "E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report\\data\\000338_2014-09-30\\000338_2014-09-30.docx";
				outFile = "E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report\\data\\000338_2014-09-30\\000338_2014-09-30.zip";
				System.setProperty("XBRL_CACHE_HOME",
						"E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report\\cache");
				System.setProperty("SSE_REPORT_HOME",
						"E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report");
			}

			if (StringUtils.isEmpty(outFile)) {
				System.out.println("missing -outFile argument.");
				return;
			}

			System.out.println("word: " + inFile);
			System.out.println("inline: " + outFile);

			// 输出目录如果不存在，则创建并保存所以输出文件
			{
				File file = new File(outFile);
				if (file.exists() == false
						&& file.getParentFile().isDirectory() == false)
					file.getParentFile().mkdir();
			}

			if (inFile != null && inFile.endsWith(".docx")) {
				String outDir = new File(outFile).getParent();

				{
					File file = new File(outDir);
					if (file.exists() == false && file.isDirectory() == false)
						file.mkdir();
				}

				String inline_outDir = Path.combine(outDir, "inline");
				// The folder is wiped first, so stale pages from an earlier run are not packed
				// into the zip.
				FileUtils.deleteDirectory(new File(inline_outDir));
				{
					if (new File(inline_outDir).exists() == false)
						new File(inline_outDir).mkdirs();
				}

				WordProcessContext ctx = new WordProcessContext();
				StartupParams options = new StartupParams();
				LocalWordServer server = new LocalWordServer(options);
				// The cache base is read after the XBRL_CACHE_HOME property may have been set
				// above.
				options.setXbrlCacheHome(new XbrlUrlResolver().getCacheBase());
				options.setReportHome(System.getProperty("SSE_REPORT_HOME"));
				ctx.setServerContext(server);
				ctx.setXbrlUsage(XbrlUsage.ExportIXBRLValidate);// 标记为输出XBRL内嵌的XHTML
				ctx.setInlinePath(inline_outDir);
				ctx.setSinglePageInline(true);
				ctx.setOutputLeftTOC(true);
				
				WordBridge conv = new WordBridge();
				InputSource in = new InputSource(inFile);
				conv.fromWord(in, ctx);

				// A non-.zip output name leaves the converted files only in the inline folder.
				if (outFile != null && outFile.endsWith(".zip")) {
					String target = IOHelper.getFileNameNoExtension(outFile);
					target = target + ".html";
					// For output "a/report.zip" the page static.html becomes "report.html",
					// replacing any existing file of that name.
					File source = new File(Path.combine(inline_outDir,
							"static.html"));
					File target1 = new File(Path.combine(inline_outDir, target));
					if (source.exists()) {
						if (target1.exists())
							target1.delete();
						FileUtils.moveFile(source, target1);
					}

					ZipCompressor compressor = new ZipCompressor(outFile);
					List<String> files = new ArrayList<String>();
					// Only the direct entries of the inline folder are listed for compression.
					for (File item : new File(inline_outDir).listFiles())
						files.add(item.getAbsolutePath());
					compressor.compress(files.toArray(new String[files.size()]));
				}
			}

			System.out.println("operation is end.");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(ex.getMessage());
		}
	}
}
