/*
 * Exposes a column group key and its GroupRowType, both readable and writable.
 */
package org.dalvibex.word.report;

import org.dalvibex.word.template.mapping.GroupRowType;

public interface IGroupCol {
    public String getColGroupKey();

    public void setColGroupKey(String value);

    public GroupRowType getGroupColType();

    public void setColGroupType(GroupRowType value);
}
