package org.dalvibex.word.mg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.merge.ChildReport;
import org.dalvibex.word.merge.MergeSetting;
import org.dalvibex.word.merge.ReportMergeProcessor;
import org.dalvibex.word.tagging.WordDocument;

/**
 * 合并两份 Word 报告：交给 ReportMergeProcessor 做整份文件的合并，合并结果写入临时文件后打开返回。
 */
public class WordMerge {
	private static final Logger logger = LoggerFactory.getLogger(WordMerge.class);

	/**
	 * The base report keeps its body and the other one is appended to it; modelAsBase chooses the
	 * model file as the base, otherwise the compared file. Returns null when the merge fails.
	 */
	public WordDocument mergeWordFile(String modelPath, String compPath, boolean modelAsBase) {
		try {
			File merged = File.createTempFile("merge", ".docx");
			merged.delete();
			merged.deleteOnExit();

			List<ChildReport> reports = new ArrayList<ChildReport>();
			reports.add(new ChildReport(modelAsBase ? modelPath : compPath));
			reports.add(new ChildReport(modelAsBase ? compPath : modelPath));
			MergeSetting setting = new MergeSetting();
			setting.setTemplateDocxs(reports);
			setting.setMergedFile(merged.getAbsolutePath());

			if (!new ReportMergeProcessor().mergeReports(setting)) {
				logger.error("merge failed: " + modelPath + " + " + compPath);
				return null;
			}
			WordDocument result = new WordDocument();
			result.open(merged.getAbsolutePath());
			return result;
		} catch (Exception ex) {
			logger.error("merge failed: " + modelPath + " + " + compPath, ex);
			return null;
		}
	}
}
