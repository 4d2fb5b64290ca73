/*
 * Plain bean for the metadata of an uploaded file, with one getter and setter per field and no
 * checks or defaults beyond Java's own. The primitive fields rowstate, size and virusStatus start
 * at zero, while the dates and strings start null until set. Only toString does any work, and it
 * reports every field.
 */
package org.dalvibex.eureka.dto;

import java.util.Date;

public class ResponseUploadFile {
    private Date createTime;
    private String id;
    private Date lastUpdateTime;
    private String md5;
    private String name;
    private String path;
    private int rowstate;
    private long size;
    private String username;
    private int virusStatus;

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getRowstate() {
        return rowstate;
    }

    public void setRowstate(int rowstate) {
        this.rowstate = rowstate;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getVirusStatus() {
        return virusStatus;
    }

    public void setVirusStatus(int virusStatus) {
        this.virusStatus = virusStatus;
    }

    /**
     * Lists all ten fields in declaration order; null dates and strings print as null, and set
     * dates use Date's own toString format.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ResponseUploadFile [");
        sb.append("createTime=").append(this.createTime).append(", ");
        sb.append("id=").append(this.id).append(", ");
        sb.append("lastUpdateTime=").append(this.lastUpdateTime).append(", ");
        sb.append("md5=").append(this.md5).append(", ");
        sb.append("name=").append(this.name).append(", ");
        sb.append("path=").append(this.path).append(", ");
        sb.append("rowstate=").append(this.rowstate).append(", ");
        sb.append("size=").append(this.size).append(", ");
        sb.append("username=").append(this.username).append(", ");
        sb.append("virusStatus=").append(this.virusStatus);
        sb.append("]");
        return sb.toString();
    }
}
