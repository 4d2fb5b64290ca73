/*
 * Models one cell of a Word table: its position, text, alias, column span, indent, its mapping
 * configuration (mapInfo) and the CellBinding links to cells of knowledge-base tables. mapInfo
 * holds null, one IMapInfo or an IMapInfo array, and each query method below handles those three
 * shapes. The link methods keep both sides in step by pushing every map info onto a binding
 * (addMapping, addMatch) when it is linked and pulling it off (removeMapping) when it is unlinked.
 * Only setLinks and addLinkWithMatch push map infos, so a map info added after the links exist
 * does not reach the bindings already present.
 */
package org.dalvibex.word.tagging.core;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.dalvibex.word.tagging.MapLogicCell;
import org.dalvibex.word.template.mapping.IAnchorControl;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;

import system.xmlmind.util.ArrayUtil;

/**
 * 内部使用类，描述表格的一个单元格。<br/>
 * 主要功能：管理与知识库表格之间的对应关系，对应关系由一个CellBinding的数组描述，显示一个单元格可以对应多个知识库
 * 中表格的多个单元格（比如同一个内容的在不同科目下）。
 */
class TableCell
{	
	int rowIndex	;		// 在表格中的行索引，基于0开始的索引值
	int colIndex	;		// 在表格中的列索引，基于0开始的索引值
	String text     ; 		// 单元格中的文本内容
	String alias	; 		// 单元格的别名，显示的内容为单元格的别名
	/**
	 * 0 means not yet computed; getColspan fills it on first use.
	 */
	private int colspan;	// 跨列的列数，默认值为1，也可能为多列
	MapLogicCell logicCell; // 逻辑单元格，提供跨列信息
	/**
	 * -1 means not yet computed; getIndent fills it, and setIndent can override it.
	 */
	private int indentCache = -1;	// 单元格的缩进内容
	/**
	 * Moves from null to a single object to an array as addMapInfo is called, so readers must
	 * check the runtime type.
	 */
	Object mapInfo; 		// 单元格对应的映射信息，配置XBRL映射时产生，实例类型为 IMapInfo，或者IMapInfo数组
	CellBinding[] links;	// 单元格关联的知识库表格的单元格
	
	/**
	 * Lazily resolves the span: it takes logicCell's colspan if there is a logic cell, otherwise
	 * 1, then keeps the result, so later changes to logicCell are not seen once a non-zero value
	 * is stored.
	 */
	public int getColspan() {
		if (colspan==0){
			if (logicCell!=null){
				colspan = logicCell.getColspan();
			}else{
				colspan = 1;
			}
		}
		return colspan;
	}
	// 显示的内容：别名优先，没有别名显示文本内容
	public String getDisplayText(){
		return alias!=null ? alias : text;
	}
	// 清除所有关联的单元格
	public void clearLinks()
	{
		// 删除配置的内容
		if (links==null) return;
		// The for-each reads the array reference once, so removeLink replacing this.links during
		// the loop does not disturb the walk; after the last removal links is null.
		for (CellBinding cb : links)
		{
			this.removeLink(cb);
		}
	}
	/**
	 * 设置单元格关联的目标行列索引矩阵，如果已存在配置，会先清除关联，再设置新的关联信息。<p>
	 * 如果只是增加关联项，请用{@link #addLink(CellBinding)}
	 * @param links 配置的目标行列索引矩阵
	 */
	void setLinks(CellBinding[] links){
		// Old bindings are detached from every map info before the new ones are attached, so a
		// binding kept in both arrays ends up with its mappings re-added; setLinks(null) only
		// detaches.
		if (this.links!=null){
			if ( this.mapInfo instanceof IMapInfo){
				IMapInfo m = (IMapInfo)this.mapInfo;
				for(CellBinding cb : this.links){
					cb.removeMapping(m);
				}
			}
			else if (this.mapInfo instanceof IMapInfo[])
			{	// 清理关联单元格的另一端
				for (IMapInfo mi : (IMapInfo[])this.mapInfo){
					for(CellBinding cb : this.links){
						cb.removeMapping(mi);
					}
				}
			}
		}
		if (links!=null){
			if ( this.mapInfo instanceof IMapInfo){
				IMapInfo m = (IMapInfo)this.mapInfo;
				for (CellBinding cb : links)
				{	// 设置关联信息
					cb.addMapping(m);
				}
			}
			else if (this.mapInfo instanceof IMapInfo[])
			{	// 处理关联单元格的另一端
				for (IMapInfo mi : (IMapInfo[])this.mapInfo){
					for (CellBinding cb : links)
					{	// 设置关联信息
						cb.addMapping(mi);
					}
				}
			}
		}
		this.links = links;
	}
	/**
	 * 获得是否为表题区域
	 * @param hasKeyHeader 可选，输出参数，是否有表头行（HeaderRow）的配置
	 * @return 如果有一个xbrl报文映射配置是在表题区域的，即为true
	 */
	boolean isCaptionCell(MutableBoolean hasKeyHeader)
	{
		// A lone MapPlaceholder always counts as caption, while a lone MapItemType counts only
		// when its caption flag is set and its HeaderRow action is not checked. In the array case
		// every entry is scanned, so hasKeyHeader can still be set after the result is already
		// true.
		if (mapInfo == null ) 
			return false;
		if (mapInfo instanceof IMapInfo)
		{	// 单个配置，从这个配置项取值即可
			if (mapInfo instanceof MapPlaceholder){
				if (hasKeyHeader!=null && ((MapPlaceholder) mapInfo).hasKeyAction(KeyActionType.HeaderRow))
					hasKeyHeader.setValue(true);
				return true;
			}
			else if (mapInfo instanceof MapItemType && ((MapItemType)mapInfo).getIsCaption()){
				return true;
			}
		}
		else if (mapInfo instanceof IMapInfo[])
		{	// 按映射配置的数组处理
			boolean rslt = false;
			for (IMapInfo info : (IMapInfo[])mapInfo)
			{
				if (info instanceof MapPlaceholder){
					if (hasKeyHeader!=null && ((MapPlaceholder)info).hasKeyAction(KeyActionType.HeaderRow))
						hasKeyHeader.setValue(true);
					rslt = true;
				}
				else if (info instanceof MapItemType){
					MapItemType mi = (MapItemType)info;
					if (hasKeyHeader!=null && mi.hasKeyAction(KeyActionType.HeaderRow))
						hasKeyHeader.setValue(true);
					if (mi.getIsCaption()) rslt = true;
				}
			}
			return rslt;
		}
		// 其他类型，返回false
		return false;
	}

	// 添加一个项目映射配置到单元格上
	void addMapInfo(IMapInfo info)
	{
		// Duplicates are found by identity: adding A then B gives [A, B], and adding A again
		// leaves it unchanged.
		if (this.mapInfo==null)
		{	// 不存在配置，直接加入
			mapInfo = info;
		}
		else if (mapInfo instanceof IMapInfo)
		{	// 当前有单个配置信息
			if (mapInfo==info) return;
			mapInfo = new IMapInfo[]{ (IMapInfo)mapInfo, info};
		}
		else if (mapInfo instanceof IMapInfo[])
		{	// 当前有多个配置信息
			IMapInfo[] ia = (IMapInfo[])mapInfo;
			if (ArrayUtil.indexOf(ia,info)==-1)
			{
				mapInfo = ArrayUtil.append(ia, info, IMapInfo.class);
			}
		}
	}
	// 判断当前是否配置了该项目
	boolean containsMapInfo(IMapInfo info)
	{
		// Compares by reference, not equals, matching the identity checks in addMapInfo.
		if (info == null || mapInfo == null) 
			return false;
		if (mapInfo == info) 
			return true;
		if (mapInfo instanceof IMapInfo[])
		{
			for (IMapInfo mi : (IMapInfo[])mapInfo){
				if (mi == info) 
					return true;
			}
		}
		return false;
	}
	// 添加一个单元格的对应关系到配置上
	void addLinkWithMatch(CellBinding link, MatchType targetMatch)
	{
		// A link already present is not appended again but still receives addMatch for each map
		// info. After an append the array is re-sorted by CellBinding's natural order, which
		// Arrays.sort requires to be Comparable.
		if (link == null)
			return ;
		if (this.links == null)
		{
			this.links = new CellBinding[]{link};
		}
		else if (ArrayUtil.indexOf(this.links, link) == -1 )
		{
			links = (CellBinding[]) ArrayUtil.append(links, link);
			Arrays.sort(this.links);
		}
		// 在目标单元格上反映这个配置
		if (mapInfo instanceof IMapInfo)
		{
			link.addMatch((IMapInfo)mapInfo, targetMatch);
		}
		else if (mapInfo instanceof IMapInfo[])
		{
			for (IMapInfo mi : (IMapInfo[])mapInfo){
				link.addMatch(mi, targetMatch);
			}
		}
	}
	
	void addLink(CellBinding link)
	{
		addLinkWithMatch(link, null);
	}
	// 移除一个关联矩阵
	void removeLink(CellBinding cb)
	{
		// removeMapping is sent to cb even when cb was not among this cell's links.
		if (cb==null) return;
		if (this.links!=null)
		{
			if (ArrayUtil.indexOf(links, cb)!=-1){
				this.links = (CellBinding[]) ArrayUtil.remove(links, cb);
				// An emptied array is turned back into null so that null checks elsewhere mean "no
				// links".
				if (links.length == 0){
					this.links = null;
				}
			}
		}

		// 删除目标单元格对应的配置引用
		if ( mapInfo instanceof IMapInfo)
		{
			cb.removeMapping((IMapInfo)mapInfo);
		}
		else if (mapInfo instanceof IMapInfo[])
			{	// 清理关联单元格的另一端
				for (IMapInfo mi : (IMapInfo[])mapInfo){
					cb.removeMapping(mi);
			}
		}
	}
	/**
	 * 是否有配置项
	 * @return 如果配置了项目映射，则返回true，否则为false
	 */
	boolean hasMapInfo(){
		if (mapInfo!=null)
		{
			return true;
		}
		return false;
	}
	/**
	 * 单元格是否有数据类型项
	 * @return 存在数据类型配置为true，否则为false
	 */
	boolean hasItemType()
	{
		if (mapInfo instanceof MapItemType){
			return true;
		}else if (mapInfo==null){
			return false;
		}
		if (mapInfo instanceof IMapInfo[]){
			for (IMapInfo mi : (IMapInfo[])mapInfo){
				if (mi instanceof MapItemType) return true;
			}
		}
		return false;
	}
	/**
	 * 是否含有非空的文本
	 * @return 包含非空文本为true，否则为false
	 */
	boolean hasText()
	{
		if (text!=null && text.length()>0){
			return true;
		}
		return false;
	}
	/**
	 * 是否为可用的知识库设置了目标
	 * @return 有目标配置或者不需要配置为true，否则为false
	 */
	boolean isPlaceable()
	{
		// 有文本的，目标不为空才行
		boolean canHave = this.hasText();
		// Equivalent to "no text, or has links": a blank cell is always placeable, and a cell with
		// text needs at least one link.
		if (links!=null && canHave || !canHave){
			return true;
		}
		return false;
	}
	// 单元格的文本表示，优先返回文本，没有文本采用索引值
	public String toString(){
		if (!StringUtils.isEmpty(text)){
			return text;
		}
		// Example: an empty cell at row 2, column 3 prints as "2:3".
		return new StringBuilder().append(rowIndex).append(":").append(colIndex).toString();
	}
	// 获得单元格映射的项目编码
	String getMapName()
	{
		if (mapInfo instanceof IMapInfo){
			return ((IMapInfo)mapInfo).getName();
		}
		else if (mapInfo instanceof IMapInfo[])
		{
			// Item types win over placeholders; an array holding neither yields the empty string
			// below.
			for (Object o : (IMapInfo[])mapInfo){
				if (o instanceof MapItemType){
					return ((IMapInfo)o).getName();
				}
			}
			for (Object o : (IMapInfo[])mapInfo){
				if (o instanceof MapPlaceholder){
					return ((IMapInfo)o).getName();
				}
			}			
		}
		return "";
	}
	// 获得配置的数目
	int countMapInfos()
	{
		if (mapInfo instanceof IMapInfo){
			return 1;
		}
		else if (mapInfo instanceof IMapInfo[]){
			return ((IMapInfo[])mapInfo).length;
		}
		return 0;
	}
	// 获得单元格的主要项目，数据项优先
	IMapInfo getPrimaryMapInfo()
	{
		if (mapInfo instanceof IMapInfo){
			return ((IMapInfo)mapInfo);
		}
		else if (mapInfo instanceof IMapInfo[])
		{
			for (Object o : (IMapInfo[])mapInfo){
				if (o instanceof MapItemType){
					return ((IMapInfo)o);
				}
			}
			// Since every array element is an IMapInfo, this loop returns the first non-null
			// element when no item type exists.
			for (Object o : (IMapInfo[])mapInfo){
				if (o instanceof IMapInfo){
					return ((IMapInfo)o);
				}
			}			
		}
		return null;
	}
	// 是否含任意的需要对照的对象
	boolean containsAnyMapInfo(Object o)
	{
		if (o instanceof IMapInfo){
			return containsMapInfo((IMapInfo)o);
		}
		else if (o instanceof IMapInfo[])
		{
			// True as soon as any element of the given array is configured on this cell.
			for (IMapInfo oo : (IMapInfo[])o)
			{
				if (oo instanceof IMapInfo && containsMapInfo(oo)){
					return true;
				}
			}
		}
		return false;
	}
	// 获得缩进级别
	int getIndent()
	{
		if (indentCache == -1){
			indentCache = 0;
			// For an array, the first IAnchorControl entry decides; with none the indent stays 0.
			// A getIndent result of -1 would leave the cache unset and be recomputed on every
			// call.
			if (mapInfo instanceof IAnchorControl){
				indentCache = ((IAnchorControl)mapInfo).getIndent();
			}
			else if (mapInfo instanceof IMapInfo[])
			{
				for (IMapInfo oo : (IMapInfo[])mapInfo)
				{
					if (oo instanceof IAnchorControl){
						indentCache = ((IAnchorControl)oo).getIndent();
						break;
					}
				}
			}
		}
		return indentCache;
	}
	// 设置缩进
	void setIndent(int indent){
		indentCache = indent;
	}
	/**
	 * 是否有指定的映射关系之外的关系
	 * @param csSource 映射关系
	 * @return 有则为true,否则为false
	 */
	public boolean hasOtherLink(CellBinding csSource)
	{
		if (links==null || links.length==0)
			return false;
		if (csSource==null)
			return false;
		// 除了指定的映射关系之外，还有其他的映射关系
		for (CellBinding cs : links)
		{
			// Bindings are compared by row and column rather than identity, so a different binding
			// object at the same position does not count as another link.
			if (cs.row!=csSource.row || cs.column!= csSource.column){
				return true;
			}
		}
		return false;
	}
	

}
