/*
 * Empty class with no fields, methods or behaviour.
 */
package org.dalvibex.word.common.db;

public class LocalFileSystem {
}
