/*
 * Base node of a semantic tree. Each node knows its parent and lazily holds a child list.
 * AppendChild and RemoveChild keep the child's parent link in step with that list. Load and
 * WriteContent are empty here, and SemCol overrides Load.
 */
package org.dalvibex.word.report.semantic;

import com.ctc.wstx.sw.XmlWriter;

import java.util.ArrayList;
import java.util.List;

import system.qizx.xdm.XdmElement;

public class SemBase {
	private SemBase parent;
	/**
	 * 父级对象
	 * @return
	 */
	public SemBase getParent() {
		return parent;
	}
    
    /**
     *  加载XML
     */
    public void Load(XdmElement node) {

    }
    
    public void WriteContent(XmlWriter writer) {

    }
    
    public void AppendChild(SemBase child){
    	if(children == null)
    		children = new ArrayList<SemBase>();
    	children.add(child);
    	child.parent = this;
    }
    
    public void RemoveChild(SemBase child){
    	if(child != null && children != null) {
    		children.remove(child);
    		child.parent = null;
    	}
    }
	
	/**
	 * Stays null until the first AppendChild, so getChildren can return null.
	 */
	protected List<SemBase> children;
	/**
	 * 子节点
	 * @return
	 */
	public List<SemBase> getChildren() {
		return children;
	}
	

}
