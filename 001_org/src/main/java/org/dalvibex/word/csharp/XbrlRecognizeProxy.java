/*
 * Command-line entry that recognizes an XBRL instance and writes the outcome as a JSON map of
 * strings. The instance comes from a file, or from the first .xml entry of a zip read directly
 * from its stream. A Recognizer built from the config file produces the entity code, metadata and
 * result files. These are flattened into the map with a processCode flag that is "true" only when
 * recognition matched.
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

/**
 * The IRecognizeProcessor callbacks are empty, so implementing the interface adds no behaviour to
 * recognition.
 */
public class XbrlRecognizeProxy implements IRecognizeProcessor {
	String inputFile = null;
	String outputFile = null;
	String configFile = null;
	private String reportHome;

	private void parseArgs(String[] args) throws IOException,
			InterruptedException, ValidateException, XMLStreamException {
		for (int i = 0; i < args.length; i++) {
			if ("-infile".equalsIgnoreCase(args[i]) && i < args.length - 1) {
				inputFile = args[i + 1];
			} else if ("-outFile".equalsIgnoreCase(args[i])
					&& i < args.length - 1) {
				outputFile = args[i + 1];
			} else if ("-config".equalsIgnoreCase(args[i])
					&& i < args.length - 1) {
				configFile = args[i + 1];
			}
		}
		recognizeAndSave();
	}

	private void recognizeAndSave() throws InterruptedException, IOException,
			ValidateException, XMLStreamException {
		reportHome = System.getProperty("SSE_REPORT_HOME");
		// Without -infile, fixed sample input, output and config paths are used and the cache and
		// report-home properties are set.
		if (StringUtils.isEmpty(inputFile)) {
			inputFile = "C:\\Users\\user\\Desktop\\下周出差\\CN_50060000_000338_FB030030_20140006.zip";// xbrl实例文档保存路径
			outputFile = "D:\\temp\\rec.json";// 识别结果保存位置
			configFile = "E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report\\bin\\lib\\config\\recognizer.config.xml";
			System.setProperty("XBRL_CACHE_HOME",
					"E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report\\cache");
			System.setProperty("SSE_REPORT_HOME",
					"E:\\CoFiles\\Works\\CSharp\\Sample.Word.Report");
		}

		String source = inputFile;
		XbrlDocument doc = null;
		InputStream sourceStream = null;// 压缩包的入口流
		if (source.endsWith(".zip")) {
			ZipStream zs = null;
			try {
				zs = new ZipStream(source);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}

			String firstEntry = null;
			for (String entry : (Collection<String>) (Collection) zs.getEntries()) {
				if (entry.contains(".xml")) {
					firstEntry = entry;
					sourceStream = zs.getEntry(entry);
					break;
				}
			}
			// The pseudo URL only names the document and is passed to the recognizer as its
			// source; content comes from the zip entry stream loaded below.
			source = "http://zip.local/" + firstEntry;
			doc = new XbrlDocument(source, new NameTable());
			doc.load(sourceStream);
		} else {
			doc = new XbrlDocument(source, new NameTable());
			doc.load(source);
		}
		doc.setSchemas(XbrlLoader.getXbrlCore());
		XbrlInstance xbrlInstance = XbrlHelper.getXbrlInstance(doc);

		// A missing -config falls back to a path under SSE_REPORT_HOME.
		if (StringUtils.isEmpty(configFile))
			configFile = Path.combine(reportHome,
					"bin/lib/config/recognizer.config.xml");

		Map<String, String> toJson = new HashMap<String, String>();
		// Starts as "false" so any early exit below still reports failure.
		toJson.put("processCode", "false");

		if (xbrlInstance == null) {
			toJson.put("errorMessage", "实例文档未找到.");
			IOHelper.saveAsFile(
					JSonHelper.fromObject(toJson).getBytes("UTF-8"), outputFile);
			return;
		}
		RecognitionResult result = new Recognizer(configFile).process(
				xbrlInstance, source);
		toJson.put("fundCode", result.getEntityCode());

		System.out.println(result.getClass().getProtectionDomain()
				.getCodeSource().getLocation());
		// Each metadata value is looked up again by local part, so names sharing a local part
		// produce a single key.
		for (QName name : (Set<QName>) (Set) result.getMetaData().keySet()) {
			toJson.put(name.getLocalPart(),
					result.getMetaData(name.getLocalPart()));
		}

		if (result.getResultFiles() != null
				&& result.getResultFiles().size() > 0) {
			// Only "word-template" files are reported; if several exist, the last one wins.
			for (ResultFile file : (List<ResultFile>) (List) result.getResultFiles()) {
				if ("word-template".equals(file.getType())) {
					toJson.put("wordTemplate", file.getFileName());
				}
			}
		}

		toJson.put("processCode", result.isMatched() ? "true" : "false");

		IOHelper.saveAsFile(JSonHelper.fromObject(toJson).getBytes("UTF-8"),
				outputFile);

	}

	public static void main(String[] args) throws Exception {
		XbrlRecognizeProxy app = new XbrlRecognizeProxy();
		app.parseArgs(args);
	}

	/**
	 * No-op; this class does no per-result processing.
	 */
	@Override
	public void process(RecognitionResult result, Recognizer recognizer) {
	}

	@Override
	public void close() throws IOException {
	}
}
