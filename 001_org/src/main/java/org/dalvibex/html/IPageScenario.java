/*
 * Getter and setter contract for a page scenario's name, dimension key, value and key title, one
 * pair per property.
 */
package org.dalvibex.html;

/**
 * 页面场景的键，值
 *
 */
public interface IPageScenario {
	
	//场景名称
    public String getScenarioName();
    public void setScenarioName(String name);
    //场景DIM QNAME
    public String getScenarioKey();
    public void setScenarioKey(String v);
    //场景值
    public String getScenarioValue();
    public void setScenarioValue(String v);
    //场景名称显示
    public String getScenarioKeyTitle();
    public void setScenarioKeyTitle(String v);

    
    
}
