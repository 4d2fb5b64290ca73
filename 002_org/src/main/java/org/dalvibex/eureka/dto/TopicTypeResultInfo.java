/*
 * Result object that is itself a HashMap, so it can be serialized or returned as a plain key-value
 * map while also offering typed getters. Each setter writes the value both into a field and into
 * the map under the field's name, which keeps the two views in step. init copies the seven query
 * fields from a TopicTypeQueryRequest, leaving success and message to be set afterwards.
 */
package org.dalvibex.eureka.dto;

import java.util.HashMap;

public class TopicTypeResultInfo extends HashMap<String, Object> {

    private static final long serialVersionUID = -12343245356467578L;

    /**
     * The typed getters read these fields, not the map, so a value put into the map directly is
     * not seen by them, and a field changed other than through its setter is not seen in the map.
     */
    private boolean isSuccess;

    private String message;

    private String bulletinID; // 公告id

    private String reportType; // 报告类型

    private String typeCode; // reportType为temp有效，模板的code

    private String fileId; // fileid,路径以\分隔

    private String companyCode; // 公司代码

    private String fileIdType; // 0为key为fileIdDisclose,1为key为fileIdUbarSubmissions

    private String typeName;

    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Every setter follows this pattern: the map key equals the field name, so setSuccess(true)
     * leaves isSuccess mapped to Boolean.TRUE.
     */
    public void setSuccess(boolean isSuccess) {
        this.put("isSuccess", isSuccess);
        this.isSuccess = isSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.put("message", message);
        this.message = message;
    }

    public String getBulletinID() {
        return bulletinID;
    }

    public void setBulletinID(String bulletinID) {
        this.put("bulletinID", bulletinID);
        this.bulletinID = bulletinID;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.put("reportType", reportType);
        this.reportType = reportType;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.put("typeCode", typeCode);
        this.typeCode = typeCode;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.put("fileId", fileId);
        this.fileId = fileId;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.put("companyCode", companyCode);
        this.companyCode = companyCode;
    }

    public String getFileIdType() {
        return fileIdType;
    }

    public void setFileIdType(String fileIdType) {
        this.put("fileIdType", fileIdType);
        this.fileIdType = fileIdType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.put("typeName", typeName);
        this.typeName = typeName;
    }
    
    /**
     * Copies through the setters, so all seven keys appear in the map even when the request value
     * is null, since HashMap accepts null values; isSuccess and message are not touched here.
     */
    public void init(TopicTypeQueryRequest req){
        this.setBulletinID(req.getBulletinID());
        this.setCompanyCode(req.getCompanyCode());
        this.setFileId(req.getFileId());
        this.setFileIdType(req.getFileIdType());
        this.setReportType(req.getReportType());
        this.setTypeCode(req.getTypeCode());
        this.setTypeName(req.getTypeName());
    }
}
