/*
 * Holds the state of one serially extended mapping item for ISerialItem callers: its mapped item
 * type, a position, the target cell, the XBRL concept and the content control.
 */
package org.dalvibex.slide.report;

import net.gbicc.xbrl.core.XbrlConcept;

import org.dalvibex.slide.tagging.SdCell;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.word.report.ISerialItem;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.MapItemType;

public class SerialItem implements ISerialItem  {
		 private MapItemType itemType;
         private int position;
         private boolean extend;
         private SdCell cell;
         private XbrlConcept targetConcept;
         private SdContentControl control;
         
	public MapItemType getItem()
	{
	    return itemType;
	}
	 
	public void setItem(MapItemType item)
	{
	    this.itemType =item;
	}

	/**
	 * False when no item type is set; both IsDown and IsRight are false when the direction is
	 * neither Down nor Right.
	 */
	public boolean IsDown()
	{
	    return getItem() != null? getItem().getSerialDirection() == ExtendDirection.Down : false;
	}

	public boolean IsRight()
	{
	    return getItem() != null? getItem().getSerialDirection() == ExtendDirection.Right : false;
	}
	 
	/**
	 * The position is stored as given, with no range check.
	 */
	public int getPosition()
	{
	    return position;
	}
	 
	 public void setPosition(int value)
	 {
	     this.position =value;
	 }
	 
	public boolean IsExtend()
	{
	    return this.extend;
	}
	 
	public SdCell getCell()
	{
	    return this.cell;
	}
	 
	 public void setCell(SdCell value)
	 {
	     this.cell = value;
	 }
	 
	/**
	 * The concept that facts for this item are reported against.
	 */
	public XbrlConcept getTargetConcept()
	{
	    return targetConcept;
	}
	 
	public void setTargetConcept(XbrlConcept value)
	{
	    this.targetConcept = value;
	}
	 
	public SdContentControl getControl()
	{
	    return control;
	}
	 
	 public void setControl(SdContentControl value)
	 {
	     this.control = value;
	 }
	
	}
