/*
 * Runs conformance test entries and records where each report was written. testEntryFile handles
 * one file. testDir handles the files directly inside a directory, plus the .xml entries one level
 * down in each subdirectory. For each entry a ConformanceReportWriter is given an output directory
 * and an executor, and the path returned by generateReport is stored on a TestCaseInfo. In
 * parallel mode each call creates a fixed thread pool and shuts it down in a finally block, so a
 * failing report still releases the pool.
 */
package org.dalvibex.word.conformance;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.gbicc.xbrl.core.XbrlEnviroment;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class ConformanceApplication {

	/**
	 * Accepts names ending in .xml whose content passes the test-entry check. A failure to get the
	 * canonical path is printed and the file is rejected.
	 */
	private static class XmlEntryFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			if (name != null && name.endsWith(".xml")) {
				File f = new File(dir, name);
				try {
					return net.gbicc.xbrl.core.conformance.TestSession
							.isTestEntry(f.getCanonicalPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}
			return false;
		}

	}

	/**
	 * Same as the full overload, with raiseDefaultAssertionMesssage set to false.
	 */
	public static TestCaseInfo testEntryFile(TestServerContext ctx, File file,
			String outputDir, String language, TestProgressListener listener)
			throws IOException, InvalidFormatException {
		return testEntryFile(ctx, file, outputDir, language, listener, false);
	}

	public static TestCaseInfo testEntryFile(TestServerContext ctx, File file,
			String outputDir, String language, TestProgressListener listener,
			boolean raiseDefaultAssertionMesssage) throws IOException,
			InvalidFormatException {
		// Missing paths, directories and files that are not test entries give null instead of an
		// exception.
		if (file == null || !file.isFile() || !file.exists())
			return null;
		if (!net.gbicc.xbrl.core.conformance.TestSession.isTestEntry(file
				.getCanonicalPath()))
			return null;

		TestCaseInfo info = new TestCaseInfo(file.getCanonicalPath());
		ConformanceReportWriter gen = new ConformanceReportWriter(ctx,
				file.getCanonicalPath(), language, listener,
				raiseDefaultAssertionMesssage);
		// The pool size comes from XbrlEnviroment.parallelCount. With parallel mode off, the
		// writer gets a null executor.
		gen.executor = (XbrlEnviroment.ParallelEnabled ? Executors
				.newFixedThreadPool(XbrlEnviroment.parallelCount()) : null);

		try {
			gen.setOutputDir(outputDir);
			String out = gen.generateReport(ctx);
			info.setOutputFile(out);
			return info;
		} finally {
			if (gen.executor != null)
				gen.executor.shutdown();
		}
	}

	public static List<TestCaseInfo> testDir(TestServerContext ctx, File dir,
			String outputDir, String language, TestProgressListener listener)
			throws InvalidFormatException, IOException {
		return testDir(ctx, dir, outputDir, language, listener, false);
	}

	public static List<TestCaseInfo> testDir(TestServerContext ctx, File dir,
			String outputDir, String language, TestProgressListener listener,
			boolean raiseDefaultAssertionMesssage)
			throws InvalidFormatException, IOException {
		// One executor is shared by every writer created in this call and is shut down only after
		// the last report has been generated.
		ExecutorService executor = (XbrlEnviroment.ParallelEnabled ? Executors
				.newFixedThreadPool(XbrlEnviroment.parallelCount()) : null);

		// Stays null when no entry is found, so the caller gets null rather than an empty list.
		List<TestCaseInfo> set = null;
		try {
			XmlEntryFilter ef = new XmlEntryFilter();
			for (File f : dir.listFiles()) {
				if (f.isFile()) {
					if (!net.gbicc.xbrl.core.conformance.TestSession
							.isTestEntry(f.getCanonicalPath()))
						continue;

					if (set == null)
						set = new ArrayList<TestCaseInfo>();
					TestCaseInfo info = new TestCaseInfo(f.getCanonicalPath());
					set.add(info);
					ConformanceReportWriter gen = new ConformanceReportWriter(
							ctx, f.getCanonicalPath(), language, listener,
							raiseDefaultAssertionMesssage);
					gen.executor = executor;

					gen.setOutputDir(outputDir);

					String out = gen.generateReport(ctx);
					info.setOutputFile(out);
				}
				// 测试caseSet
				else if (f.isDirectory()) {
					// Inside a subdirectory only .xml files accepted by XmlEntryFilter are run,
					// and deeper directories are not visited.
					File[] xmls = f.listFiles(ef);
					if (xmls != null) {
						for (File x : xmls) {
							if (set == null)
								set = new ArrayList<TestCaseInfo>();
							TestCaseInfo info = new TestCaseInfo(
									x.getCanonicalPath());
							set.add(info);
							ConformanceReportWriter gen = new ConformanceReportWriter(
									ctx, x.getCanonicalPath(), language,
									listener, raiseDefaultAssertionMesssage);
							gen.setOutputDir(outputDir);
							gen.executor = executor;
							String out = gen.generateReport(ctx);
							info.setOutputFile(out);
						}
					}
				}
			}
			return set;
		} finally {
			if (executor != null)
				executor.shutdown();
		}
	}
}
