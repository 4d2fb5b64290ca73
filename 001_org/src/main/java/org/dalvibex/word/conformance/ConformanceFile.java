/*
 * Declares an empty subclass of XbrlFile that adds no fields or methods.
 */
package org.dalvibex.word.conformance;

class ConformanceFile extends XbrlFile {
}
