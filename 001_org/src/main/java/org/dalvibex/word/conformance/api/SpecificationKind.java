/*
 * Five specification categories, one of them None, as plain enum constants.
 */
package org.dalvibex.word.conformance.api;

/**
 * 规范类别。
 */
public enum SpecificationKind {
  None, Xbrl21, Dimension, Formula, Version
}
