/*
 * Holds the settings for a Word export run: Word file list, config path, build-setting file and
 * its parsed IniReader, XBRL export folder, taxonomy set, bond-mode flag, Word home and output
 * file path. Apart from addWordFile every member is a plain getter or setter, and the configPath
 * accessors are visible only within the package.
 */
package org.dalvibex.meta.concept;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.TaxonomySet;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.util.IniReader;

/**
 * 导出word的配置文件
 *
 */
public class ExportSetting {

	public String getWordHome() {
		return wordHome;
	}


	public void setWordHome(String wordHome) {
		this.wordHome = wordHome;
	}



	public boolean isBondMode() {
		return bondMode;
	}




	public void setBondMode(boolean bondMode) {
		this.bondMode = bondMode;
	}




	public TaxonomySet getDts() {
		return dts;
	}

	public void setDts(TaxonomySet dts) {
		this.dts = dts;
	}

	public String getExportXbrlHome() {
		return exportXbrlHome;
	}

	public void setExportXbrlHome(String exportXbrlHome) {
		this.exportXbrlHome = exportXbrlHome;
	}

	public IniReader getBuildSetting() {
		return buildSetting;
	}

	public void setBuildSetting(IniReader buildSetting) {
		this.buildSetting = buildSetting;
	}

	public String getBuildSettingFile() {
		return buildSettingFile;
	}

	public void setBuildSettingFile(String buildSettingFile) {
		this.buildSettingFile = buildSettingFile;
	}

	String getConfigPath() {
		return configPath;
	}

	void setConfigPath(String configPath) {
		this.configPath = configPath;
	}

	public List<String> getWordFiles() {
		return wordFiles;
	}

	public void setWordFiles(List<String> wordFiles) {
		this.wordFiles = wordFiles;
	}
	public void addWordFile(String wordFile){
		// Null or empty paths are skipped silently, while a path missing on disk throws
		// IllegalArgumentException before anything is stored.
		if(StringUtils.isEmpty(wordFile)) return;
		if(!new File(wordFile).exists()){
			throw new IllegalArgumentException("文件不存在:" + wordFile);
		}
		// The list is created on first use; duplicates are detected by exact string, so "a.doc"
		// and "./a.doc" are both kept.
		if(this.wordFiles==null){
			this.wordFiles = new ArrayList<>();
		}
		if(!this.wordFiles.contains(wordFile)){
			this.wordFiles.add(wordFile);
		}
		
	}
	/**
	 * Starts null, so getWordFiles returns null until addWordFile or setWordFiles is called.
	 */
	private List<String> wordFiles;
	private String configPath;
	private String buildSettingFile;
	//编译配置信息内容
	private IniReader buildSetting;
	//Html导出的XBRL目录
	private String exportXbrlHome;
	//文件与标签管理器	
	private TaxonomySet dts;
	//债券模式
	private boolean bondMode;
	

	private String wordHome;
	
	private String outputXLFile;




	public String getOutputXLFile() {
		return outputXLFile;
	}




	public void setOutputXLFile(String outputXLFile) {
		this.outputXLFile = outputXLFile;
	}
	
}
