/*
 * Empty placeholder class with no fields or methods.
 */
package org.dalvibex.word.report;

public class ValueChangeInfo {
}
