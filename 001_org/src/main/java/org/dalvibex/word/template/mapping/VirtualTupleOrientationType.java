/*
 * Two-value enum for a virtual tuple's vertical or horizontal orientation.
 */
package org.dalvibex.word.template.mapping;

/**
 * 虚拟元组横向竖向枚举
 *
 */
public enum VirtualTupleOrientationType {
	Vertical, Horizontal
}
