/*
 * Declares an empty package-private class with no members or behavior.
 */
package org.dalvibex.word.report;

class EmptyReportHolder {}
