/*
 * Declares an empty subclass of ConformanceFile that adds no fields or methods.
 */
package org.dalvibex.word.conformance;

class ConformanceSuiteFile extends ConformanceFile{

}
