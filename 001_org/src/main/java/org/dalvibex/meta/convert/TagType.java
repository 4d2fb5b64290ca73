/*
 * Kind of a TagCode. None is its default until it is set to Item or Tuple.
 */
package org.dalvibex.meta.convert;

enum TagType {
    None,
    Item,
    Tuple
}
