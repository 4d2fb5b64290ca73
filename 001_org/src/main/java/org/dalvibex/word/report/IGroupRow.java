/*
 * Exposes a row group key and its GroupRowType, both readable and writable.
 */
package org.dalvibex.word.report;

import org.dalvibex.word.template.mapping.GroupRowType;

public interface IGroupRow {
    public String getRowGroupKey();

    public void setRowGroupKey(String value);

    public GroupRowType getGroupRowType();

    public void setRowGroupType(GroupRowType value);
}
