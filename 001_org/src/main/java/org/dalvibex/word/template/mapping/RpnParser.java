/*
 * Declares a public class in the mapping package with no members.
 */
package org.dalvibex.word.template.mapping;

public class RpnParser
{

}
