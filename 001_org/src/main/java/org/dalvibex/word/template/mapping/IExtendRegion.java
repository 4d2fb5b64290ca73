/*
 * Describes an extensible row region that holds a row template, a matrix flag and tuple
 * references.
 */
package org.dalvibex.word.template.mapping;

import java.util.List;

/**
 *  扩展多行区或多行扩展区的模板行接口。
 *  
*/
public interface IExtendRegion extends IMapInfo
{
	/**
	 行模板对象。
	*/
	RowModel getRowModel();
	void setRowModel(RowModel value);
	boolean isMatrix();
	void setMatrix(boolean value);
	List<VirtualTuple> getTupleRef();
}
