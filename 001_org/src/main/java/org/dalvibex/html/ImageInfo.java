/*
 * Holds one chart image's settings: page id, size, control path, ordered name/value data and extra
 * caption text. Width and height fall back to 500 and 260 whenever the stored value is zero or
 * negative, so the default field value of 0 never becomes a drawing size.
 */
package org.dalvibex.html;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 当前图形的信息
 *
 */
public class ImageInfo {

    private String pageId;
    private int width;
    private int height;
    private String controlPath;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    //未设置时使用默认的宽度和高度
    public int getWidth() {
        // Example: setWidth(-5) or no call at all makes this return 500; setWidth(640) returns
        // 640.
        return width <=0 ? ImageInfo.DEFAULT_CHART_WIDTH : width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height<=0 ? ImageInfo.DEFAULT_CHART_HEIGHT : height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getControlPath() {
        return controlPath;
    }

    public void setControlPath(String controlPath) {
        this.controlPath = controlPath;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public String getPilot() {
        return pilot;
    }

    public void setPilot(String pilot) {
        this.pilot = pilot;
    }

    //名称关联的值
    private Map<String,String> data = new LinkedHashMap<String,String>();
    //追加的说明性文字
    private String pilot;
    //图形内容大小
    public static final int DEFAULT_CHART_WIDTH = 500;
    public static final int DEFAULT_CHART_HEIGHT = 260;

}
