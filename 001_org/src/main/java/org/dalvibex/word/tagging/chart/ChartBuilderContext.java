/*
 * Declares an empty public class in the chart package, with no members.
 */
package org.dalvibex.word.tagging.chart;

public class ChartBuilderContext {

}
