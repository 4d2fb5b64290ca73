package org.dalvibex.slide.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.gbicc.xbrl.core.XbrlInstance;

import org.dalvibex.slide.SlideBridge;
import org.dalvibex.slide.TinyPptx;
import org.dalvibex.slide.html.SlideDocumentTest;
import org.dalvibex.slide.html.SlideTest;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.report.IXbrlBuilder;
import org.dalvibex.word.report.XbrlError;
import org.dalvibex.word.tagging.IWordDocument;
import org.dalvibex.word.tagging.JobRunner;
import org.dalvibex.word.tagging.WordProcessListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * The builder fills the shapes of a presentation from an XBRL instance and saves it under its
 * base URI.
 */
class SlideBuilderTest {
	@TempDir
	Path dir;

	private String slide(Path pptx) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(pptx))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (e.getName().equals("ppt/slides/slide1.xml"))
					return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** Builds the presentation whose template, kept in dir, holds the given user-defined head items. */
	private SlideProcessContext build(String items) throws Exception {
		Path pptx = TinyPptx.write(dir.resolve("plain.pptx"), "示例股份有限公司", "1", true), head = dir.resolve("head.pptx");
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(pptx));
				ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(head))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				String part = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(part.replace("</t:instance>", "</t:instance><t:appInfo><t:userDefined>" + items
						+ "</t:userDefined></t:appInfo>").getBytes(StandardCharsets.UTF_8));
			}
		}
		InputSource source = new InputSource(Files.newInputStream(head));
		source.setSystemId(head.toString());
		SlideBridge bridge = new SlideBridge();
		bridge.getReportSetting().addWordProcessListener(new WordProcessListener() {
			public boolean beforeFromWord(IWordDocument doc) {
				((SlideDocument) doc).getTemplate().setTemplateFullPath(dir.toString());
				return true;
			}
			public boolean afterToWord(IWordDocument doc) { return true; }
			public boolean afterTo2003Word(IWordDocument doc) { return true; }
			public boolean beforeBuildInstance(IWordDocument doc, IXbrlBuilder builder, XbrlInstance xbrl) { return true; }
			public boolean afterFromWord(IWordDocument doc, XbrlInstance xbrl) { return true; }
		});
		System.setProperty("XBRL_CACHE_HOME", Paths.get("..", "samples", "cache").toAbsolutePath().normalize().toString());
		try {
			return bridge.fromWord(source, new SlideProcessContext());
		} finally {
			System.clearProperty("XBRL_CACHE_HOME");
		}
	}

	@Test
	void userDefinedHeadItemsBecomeFactsAndTheirCodeIsChecked() throws Exception {
		// The template's config.ini names the concepts that hold the company code; the first has no fact.
		Files.write(dir.resolve("config.ini"), "[common]\nidentifier=smp:ApprovalDate|smp:StockCode\n".getBytes(StandardCharsets.UTF_8));
		// A name the taxonomy lacks is passed over; the items after it are still built.
		SlideProcessContext ctx = build("<t:a xpath=\"smp:NoSuchItem\">x</t:a><t:b xpath=\"smp:StockCode\">600053</t:b>"
				+ "<t:c xpath=\"smp:NetProfit\">增加1.5个百分点</t:c>");
		String instance = ctx.getInstance().getOuterXml();
		assertTrue(instance.contains(">600053</smp:StockCode>"), instance);
		// Percentage points, with no mapping to scale them, become a ratio.
		assertTrue(instance.contains(">0.015</smp:NetProfit>"), instance);
		StringBuilder errors = new StringBuilder();
		for (XbrlError e : ctx.getValidateResult().getErrors(false))
			errors.append(e.getDescription()).append('\n');
		assertTrue(errors.toString().contains("公司代码（000001）和Word中所填写公司代码（600053）不一致"), errors.toString());
	}

	@Test
	void slideDocumentTestFillsTheShapesFromTheInstance() throws Exception {
		// On Linux the main's Windows paths name files of the working directory.
		TinyPptx.write(dir.resolve("d:\\test\\Tee.pptx"), "", "", true);
		// The main's own report period, company and scheme.
		String zip = "d:\\test\\CN_600053.SS_GB0101_2015-12-31.zip";
		String xml = new String(Files.readAllBytes(Paths.get("..", "samples", "instance.xml")), StandardCharsets.UTF_8)
				.replace(">000001</xbrli:identifier>", ">600053</xbrli:identifier>").replace("2024-07-01", "2015-01-01")
				.replace("2024-09-30", "2015-12-31").replace("http://www.sample.example/entity", "http://www.galnevel.com.cn");
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(dir.resolve(zip)))) {
			out.putNextEntry(new ZipEntry("CN_600053_2015-12-31.xml"));
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}

		String log = JobRunner.run(dir, SlideDocumentTest.class,
				"-DXBRL_CACHE_HOME=" + Paths.get("..", "samples", "cache").toAbsolutePath().normalize());
		assertTrue(log.contains("test.........."), log);
		String slide = slide(dir.resolve("d:\\test\\Tee2.pptx"));
		assertTrue(slide.contains("<a:t>示例股份有限公司</a:t>"), slide);
		assertTrue(slide.contains("<a:t>1234567.89</a:t>"), slide);
	}

	@Test
	void slideTestWithoutInstanceKeepsTheTextAndSaves() throws Exception {
		TinyPptx.write(dir.resolve("d:\\test\\Tee.pptx"), "示例股份有限公司", "1,234,567.89", true);

		String log = JobRunner.run(dir, SlideTest.class);
		assertTrue(log.contains("test.........."), log);
		String slide = slide(dir.resolve("d:\\test\\Tee2.pptx"));
		assertTrue(slide.contains("<a:t>示例股份有限公司</a:t>") && slide.contains("<a:t>1,234,567.89</a:t>"), slide);
		// The template and mapping parts are taken out of the built presentation.
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(dir.resolve("d:\\test\\Tee2.pptx")))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
				assertFalse(e.getName().startsWith("customXml/"), e.getName());
		}
	}
}
