/*
 * Cell value for a measure unit, copied from another CellValue by name, group id and value;
 * isValid holds only for a non-null, non-empty value.
 */
package org.dalvibex.word.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 度量单位Cell单元值
 */
public class MeasureCellValue extends CellValue {
    public MeasureCellValue(){}

    public MeasureCellValue(CellValue sample){
        this.setName(sample.getName());
        this.setGroupId(sample.getGroupId());
        this.setValue(sample.getValue());
        this.setValue(sample.getValue());
    }

    public boolean isValid(){
        return !StringUtils.isEmpty(this.getValue());
    }
}
