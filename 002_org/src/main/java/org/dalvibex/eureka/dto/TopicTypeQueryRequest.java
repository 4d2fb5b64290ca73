/*
 * Plain request bean describing a topic-type query: bulletin, report type, template code, company,
 * file id and which file-id key applies. It holds the values only and checks nothing;
 * TopicTypeResultInfo.init reads each of its seven getters to seed a result with the same values.
 */
package org.dalvibex.eureka.dto;

public class TopicTypeQueryRequest {
    
    private String typeName;

    private String fileId; // fileid,路径以\分隔

    private String bulletinID; // 公告id

    private String reportType; // 报告类型

    private String typeCode; // reportType为temp有效，模板的code

    private String companyCode; // 公司代码

    private String fileIdType; // 0为key为fileIdDisclose,1为key为fileIdUbarSubmissions
    
    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getBulletinID() {
        return bulletinID;
    }

    public void setBulletinID(String bulletinID) {
        this.bulletinID = bulletinID;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getFileIdType() {
        return fileIdType;
    }

    public void setFileIdType(String fileIdType) {
        this.fileIdType = fileIdType;
    }

}
