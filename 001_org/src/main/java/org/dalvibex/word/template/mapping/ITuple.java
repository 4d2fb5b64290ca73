/*
 * Describes a tuple mapping that has a primary concept, a catalog concept and its value, default
 * row count, check type and a primary tag.
 */
package org.dalvibex.word.template.mapping;

import java.util.List;

public interface ITuple extends IMapInfo
{
	String getPrimaryConcept();
	@Override
	List<IMapInfo> getChildren();
	/**
	 在元组内递归查找概念节点，以确定是否具有列目录。
	*/
	String getCatalogConcept();
	@Override
	String getConcept();
	void setConcept(String value);
	@Override
	String getName();
	String getCatalogConceptValue();
	int getDefaultRows();
	TupleCheckType getCheckType();
	String getPrimaryTag(boolean needCatalogValue);
}
