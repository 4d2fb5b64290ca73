package org.dalvibex.word.template.custom;

/**
 * 反义词容器接口。
 * 
 */
public interface IAntonymContainer {

	/**
	 * 添加反义词配置。
	 * 
	 * @param key
	 *            关键字
	 * @param conf
	 *            配置内容
	 */
	public void addAntonymKey(String key, AntonymConfig conf);
}
