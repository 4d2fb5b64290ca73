/*
 * Mutable record of one page: id, weight, type, chart-built and changed flags, and scenario name,
 * key and value. It can be filled field by field or seeded from a MapPlaceholder, which supplies
 * only weight, name and page type. The flags start false and the scenario fields null under both
 * constructors.
 */
package org.dalvibex.html;

import org.dalvibex.word.template.mapping.MapPlaceholder;

/**
 * 网页页面的信息
 */
public class PageInfo {

	//网页名称
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
    
    //网页权重
    public int getPageWeight() {
        return pageWeight;
    }

    public void setPageWeight(int pageWeight) {
        this.pageWeight = pageWeight;
    }
    //网页类型
    public int getPageType() {
        return pageType;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    //判断当前是否已经绘制了图形。
    public boolean isBuildImage() {
        return buildImage;
    }

    public void setBuildImage(boolean buildImage) {
        this.buildImage = buildImage;
    }
 
    //当前页面是否已经发生了变化
    public boolean isPageChanged() {
        return pageChanged;
    }

    public void setPageChanged(boolean pageChanged) {
        this.pageChanged = pageChanged;
    }

    private String pageId;
    /**
     * Starts at 1, so a page made with the no-argument constructor or a null placeholder has
     * weight 1, not 0.
     */
    private int pageWeight=1;
    private int pageType;
    private boolean buildImage;
    private boolean pageChanged;
    private String scenarioName;
    private String scenarioKey ;
    private String scenarioValue; 
    
    public PageInfo(){
    }
    
    public PageInfo(MapPlaceholder pld){
    	// A null placeholder is tolerated and leaves every default in place.
    	if(pld!=null){
    		this.pageWeight=pld.getWeight();
    		this.pageId=pld.getName();
    		this.pageType=pld.getPageType();
    	}
    }

	public String getScenarioName() {
		return scenarioName;
	}

	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	
	public String getScenarioKey() {
		return scenarioKey;
	}

	public void setScenarioKey(String scenarioKey) {
		this.scenarioKey = scenarioKey;
	}

	public String getScenarioValue() {
		return scenarioValue;
	}

	public void setScenarioValue(String scenarioValue) {
		this.scenarioValue = scenarioValue;
	}

	
}
