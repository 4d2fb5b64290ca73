/*
 * Command-line harness that converts Word documents to XBRL through WordBridge.fromWord and prints
 * selected facts. main takes an optional file after --docx, otherwise cycles over a fixed list,
 * and runs 100 conversions. Each run prints the validation report as HTML, looks up four facts by
 * XPath and saves the result storage as a zip next to the input. The taxonomy set from the first
 * non-null result is passed on to every later run, and elapsed times are printed per document and
 * in total.
 */
package org.dalvibex.word;

import java.io.File;
import java.io.FileOutputStream;

import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.dalvibex.word.report.WordProcessContext;
import org.xml.sax.InputSource;

import system.qizx.api.Item;
import system.qizx.api.Node;
import system.qizx.util.NamespaceContext;
import system.qizx.xdm.XdmElement;

public class WordExtractor {

	/**
	 * Returns null without converting when no path is available; otherwise returns the context
	 * produced by fromWord.
	 */
	private static WordProcessContext processDocument(String f, TaxonomySet taxonomySet) throws Exception {

		StopWatch watch = new StopWatch();
		watch.start();

		String docFile = f;
		// A null argument falls back to a fixed sample path, used only if that file exists.
		if (docFile == null) {
			docFile = "D:\\WordSample\\600000_2014年_股东大会通知.docx";
			if (!new File(docFile).exists()) {
				docFile = null;
			}
		}

		if (StringUtils.isEmpty(docFile)) {
			System.out.println("--docx /word/fullName.docx");
			return null;
		}

		WordBridge bridge = new WordBridge();
		// Only the system id is set, so WordBridge resolves the file through its XBRL resolver.
		InputSource input = new InputSource();
		input.setSystemId(docFile);

		WordProcessContext ctx = new WordProcessContext();
		// Reuses the taxonomy set from an earlier run when one is given.
		if (taxonomySet != null)
			ctx.setOfficalTaxonomySet(taxonomySet);

		// 执行转换。
		WordProcessContext result = bridge.fromWord(input, ctx);
		XbrlInstance instance = result.getInstance();

		System.out.println(result.getValidateResult().toHtml());

		// Binds the prefixes used by the queries below; a query whose namespace differs from the
		// one used in the instance finds no item and prints nothing.
		NamespaceContext nc = new NamespaceContext();
		nc.addMapping("clcid-cgi", "http://www.xbrl-cn.org/cn/lcid/rpt/cgi/2006-12-31");
		nc.addMapping("xbrli", "http://www.dalvibex.org/2003/instance");
		nc.addMapping("clcta-gie", "http://www.xbrl-cn.org/cn/lcta/gie/2007-12-31");
		nc.addMapping("clcta-be", "http://www.xbrl-cn.org/cn/lcta/be/2007-12-31");

		String value = null;

		Item item = null;
		// A line is printed only when a matching item exists; a match that is not an element
		// prints null.
		item = instance.selectSingleItem("/xbrli:xbrl/clcta-gie:GongSiFaDingZhongWenMingCheng", nc);
		if (item != null) {
			Node node = item.getNode();
			XdmElement element = node instanceof XdmElement ? (XdmElement) node : null;
			if (element != null)
				value = element.getInnerText();
			else
				value = null;
			System.out.println("公司法定中文名称： " + value);
		}

		item = instance.selectSingleItem("/xbrli:xbrl/clcta-be:GuDongDaHuiGuQuanDengJiRi", nc);
		if (item != null) {
			Node node = item.getNode();
			XdmElement element = node instanceof XdmElement ? (XdmElement) node : null;
			if (element != null)
				value = element.getInnerText();
			else
				value = null;
			System.out.println("股东大会股权登记日： " + value);
		}

		item = instance.selectSingleItem("/xbrli:xbrl/clcta-be:GuDongDaHuiZhaoKaiShiJian", nc);
		if (item != null) {
			Node node = item.getNode();
			XdmElement element = node instanceof XdmElement ? (XdmElement) node : null;
			if (element != null)
				value = element.getInnerText();
			else
				value = null;
			System.out.println("股东大会召开日期： " + value);
		}

		item = instance.selectSingleItem("/xbrli:xbrl/clcta-be:TouPiaoDaiMa", nc);
		if (item != null) {
			Node node = item.getNode();
			XdmElement element = node instanceof XdmElement ? (XdmElement) node : null;
			if (element != null)
				value = element.getInnerText();
			else
				value = null;
			System.out.println("投票代码： " + value);
		}

		// The result storage is written as a zip named after the input path with ".zip" appended.
		FileOutputStream fs = new FileOutputStream(docFile + ".zip");
		result.getStorage().saveZip(fs);
		fs.close();

		// The split covers this single document, from start to saved zip.
		watch.split();
		System.out.println(watch.toSplitString() + "--------------------");
		return result;
	}

	/**
	 * 程序入口方法。
	 *
	 * @param args 包含了WORD文件和其他相关参数。
	 * @throws Exception 如果程序运行出错，则抛出异常。
	 */
	public static void main(String[] args) throws Exception {
		StopWatch watch = new StopWatch();
		watch.start();
		String docFile = null;
		// i tracks the position of arg so the value after --docx can be read; a trailing --docx is
		// ignored, and a later --docx overrides an earlier one.
		int i = -1;
		for (String arg : args) {

			i++;
			if (arg.equals("--docx") && i + 1 < args.length) {
				docFile = args[i + 1];
			}
		}

		TaxonomySet taxonomySet = null;
		String[] files = new String[] { "D:\\WordSample\\600970_2014年_半年度报告_合并报告(最终）.docx",
				"D:\\WordSample\\600261_2014年_半年度报告.docx", "D:\\WordSample\\600000_2014年_股东大会通知.docx" };
		if (docFile != null)
			files = new String[] { docFile };
		// Runs cycle through the list by index modulo its length; with three files, run 4 gives 4
		// % 3 = 1, the second file.
		for (int ii = 0; ii < 100; ii++) {
			WordProcessContext result = processDocument(files[ii % files.length], taxonomySet);
			// Captured once, from the first non-null result, and passed to all later runs.
			if (result != null && taxonomySet == null)
				taxonomySet = result.getOfficalTaxonomySet();
		}

		watch.split();

		System.out.println(watch.toSplitString());
		// Blocks on standard input before returning, after the total time is printed.
		System.in.read();
	}

}
