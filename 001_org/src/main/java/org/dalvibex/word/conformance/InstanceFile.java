package org.dalvibex.word.conformance;

import net.gbicc.xbrl.core.conformance.XmpElement;

/**
 * 
 * 测试通常会指定哪个XBRL实例应被加载，这些工具可加载指定的实例
 * 
 */
@XmpElement(localName = "instance")
public class InstanceFile extends XbrlFile {

}
