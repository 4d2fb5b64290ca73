/*
 * Marker type for server responses; it declares no methods.
 */
package org.dalvibex.word.common;

public interface Response  {


}
