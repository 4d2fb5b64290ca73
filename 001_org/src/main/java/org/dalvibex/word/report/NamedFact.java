/*
 * Pairs a fact with a name; it has no behavior of its own.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.Fact;

/** 命名实例 */
class NamedFact
{
    String name;
    Fact fact;
}
