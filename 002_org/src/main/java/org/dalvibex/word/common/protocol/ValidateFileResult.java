/*
 * Holds the validation outcome for one attachment. This covers its identifiers, size and hash, a
 * result status and message, HTML and JSON detail in full and short forms, the generated XBRL
 * output, word items, HTML fragments and a data response. ValidateResponse.loadFileTable fills one
 * instance per file row and attaches it to the bulletin whose id matches getBulletinID. The status
 * starts at WAITING and its getter never returns null, and the title falls back to the file id.
 * The XBRL bytes are copied on set, and word items can be appended without duplicates.
 */
package org.dalvibex.word.common.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 单个附件的验证返回结果.
 * 
 * 一个公告，包括1个或多个附件，每个附件都有单独的验证结果，可通过{@link #getBulletinID()}
 * 和所包含的文件对应上。
 * </p>
 * 
 */
public class ValidateFileResult {

    private String bulletinId;

    private String fileTitle;

    private String fileId;
    
    private String fileIdType;

    private String fileHash;

    private int fileSize;

    /**
     * Starting at WAITING means a result that was never set reads as not started.
     */
    private ValidateResultType validateResult = ValidateResultType.WAITING;

    private String validateMessage;

    private String validateHtml;
    
    private String shortValidateHtml;

    private String validateJson;
    
    private String shortValidateJson;

    /**
     * The setter keeps its own copy, but the getter hands out the stored array itself.
     */
    private byte[] xbrlStream;
    
    private String xbrlZipFile;
    
    private String xbrlZipFileId;
    
    private String xbrlZipFileAuth;
    
    /**
     * Stays null until set, or until the first non-empty addWordItems or mergeWordItems call.
     */
    private List<WordItem> wordItems;
    
    private List<HtmlFragment> htmlFragments;
    
    private WdDataResponse dataResponse;
    
    public WdDataResponse getDataResponse() {
		return dataResponse;
	}
	public void setDataResponse(WdDataResponse dataResponse) {
		this.dataResponse = dataResponse;
	}
	public List<HtmlFragment> getHtmlFragments() {
		return htmlFragments;
	}
	public void setHtmlFragments(List<HtmlFragment> htmlFragments) {
		this.htmlFragments = htmlFragments;
	}
	
	public List<WordItem> getWordItems() {
		return wordItems;
	}
	public void setWordItems(List<WordItem> wordItems) {
		this.wordItems = wordItems;
	}
	/**
	 * Null or empty input is ignored. The list is created lazily, sized to the input, and each
	 * item is appended only if contains (WordItem equality) does not find it. For example, adding
	 * [a, b] to [b] gives [b, a]. Repeats inside value are dropped too, because the list grows
	 * during the loop.
	 */
	public void addWordItems(List<WordItem> value){
    	if(null == value || value.size() == 0) return ;
    	if(wordItems == null) wordItems = new ArrayList<WordItem>(value.size());
    	for(WordItem one : value){
    		if(!wordItems.contains(one)) wordItems.add(one);
    	}    
    }
    
    /**
     * Runs the same steps as addWordItems, so the same input gives the same result.
     */
    public void mergeWordItems(List<WordItem> value){
    	if(null == value || value.size() == 0) return ;
    	if(wordItems == null) wordItems = new ArrayList<WordItem>(value.size());
    	for(WordItem one : value){
    		if(!wordItems.contains(one)) wordItems.add(one);
    	}
    }
    
    /**
     * 附件id.
     * @return
     */
    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * 文件md5.
     * @return
     */
    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    /**
     * 文件大小
     * @return
     */
    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
    
    /**
     * 验证结果，比如 ok等.
     * @return
     */
    public ValidateResultType getValidateResult() {
    	// The setter accepts null, so this guard maps a stored null back to WAITING.
    	if(this.validateResult == null) return ValidateResultType.WAITING;
        return validateResult;
    }

    public void setValidateResult(ValidateResultType validateResult) {
        this.validateResult = validateResult;
    }

    /**
     * 验证消息.
     * @return
     */
    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    /**
     * 验证结果html.
     * @return
     */
    public String getValidateHtml() {
        return validateHtml;
    }

    public void setValidateHtml(String validateHtml) {
        this.validateHtml = validateHtml;
    }
    
    public String getShortValidateHtml() {
		return shortValidateHtml;
	}
    
    public void setShortValidateHtml(String html) {
		this.shortValidateHtml = html;
	}

    /**
     * 生成的XBRL文件.
     * @return
     */
    public byte[] getXbrlStream() {
        return xbrlStream;
    }

    public void setXbrlStream(byte[] xbrlStream) {
        // A null argument stores null. Otherwise an independent copy of equal length is kept, so
        // later changes to the caller's array do not reach this result.
        this.xbrlStream = xbrlStream == null ? null : Arrays.copyOf(xbrlStream,xbrlStream.length);
    }

    /**
     * 转换为XBRL后的zip文件.
     * @return
     */
    public String getXbrlZipFile() {
        return xbrlZipFile;
    }

    public void setXbrlZipFile(String xbrlZipFile) {
        this.xbrlZipFile = xbrlZipFile;
    }
    
    /**
     * 验证结果json.
     * @return
     */
	public String getValidateJson() {
		return validateJson;
	}
	
	public void setValidateJson(String validateJson) {
		this.validateJson = validateJson;
	}
	
	public String getShortValidateJson() {
		return shortValidateJson;
	}
	
	public void setShortValidateJson(String shortValidateJson) {
		this.shortValidateJson = shortValidateJson;
	}
	
	/**
	 * 公告id.
	 * @return
	 */
	@JsonIgnore
	public String getBulletinID() {
		// JsonIgnore leaves the bulletin id out of the Jackson JSON mapping. The XML loader still
		// sets it and uses it to place the result under its bulletin.
		return bulletinId;
	}
	public void setBulletinID(String bulletinID) {
		this.bulletinId = bulletinID;
	}
	public String getFileTitle() {
		// A null or empty title falls back to fileId. Because loadFileTable trims titles, a row
		// with FILE_ID "f1" and a blank FILE_TITLE reports the title "f1".
		if(StringUtils.isEmpty(this.fileTitle)) return this.fileId;
		return fileTitle;
	}
	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}
	
	/**
	 * 生成的XBRL文件附件标识类型.
	 * @return
	 */
	public String getFileIdType() {
		return fileIdType;
	}
	
	public void setFileIdType(String fileIdType) {
		this.fileIdType = fileIdType;
	}
	/**
	 * 生成的XBRL附件的标识.
	 * @return
	 */
	public String getXbrlZipFileId() {
		return xbrlZipFileId;
	}
	public void setXbrlZipFileId(String xbrlZipFileId) {
		this.xbrlZipFileId = xbrlZipFileId;
	}
	/**
	 * 生成的XBRL附件的权限.
	 * @return
	 */
	public String getXbrlZipFileAuth() {
		return xbrlZipFileAuth;
	}
	public void setXbrlZipFileAuth(String xbrlZipFileAuth) {
		this.xbrlZipFileAuth = xbrlZipFileAuth;
	}	
}
