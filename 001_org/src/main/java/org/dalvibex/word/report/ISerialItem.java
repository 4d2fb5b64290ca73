/*
 * Pairs a mapping item with an integer position; IExtendBuilder.BuildConcept takes it.
 */
package org.dalvibex.word.report;

import org.dalvibex.word.template.mapping.MapItemType;

public interface ISerialItem {
    MapItemType getItem();

    int getPosition();
}
