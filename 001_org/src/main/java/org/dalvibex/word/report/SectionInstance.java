/*
 * Pairs a mapping section with its XBRL instance as plain data.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.XbrlInstance;

import org.dalvibex.word.template.mapping.MapSection;

/**
 * 节点与对应实例
 *
 */
class SectionInstance
{
    MapSection section;
    XbrlInstance instance;
}
