/*
 * Extends the mapping context with grouping state; only the flag is set at construction.
 */
package org.dalvibex.word.report;

import java.util.List;

import net.gbicc.xbrl.core.Fact;

class GroupContext extends MappingContext
{
    boolean flag;
    int count;
    IGroupRow groupRow;
    List<Fact> facts;
    boolean merged;

    GroupContext(boolean flag)
    {
        this.flag = flag;
    }
}
