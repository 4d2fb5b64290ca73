/*
 * Holds a list of MapItemType entries and two package-visible flags. mapItemTypes stays null until
 * the first addItemType call creates it.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态表次数
 *
 */
public class SectionDynamicOcc {

    List<MapItemType> mapItemTypes;

    void addItemType(MapItemType itemType){
        if(mapItemTypes==null){
            mapItemTypes = new ArrayList<>();
        }
        mapItemTypes.add(itemType);
    }

    boolean flagOne;

    boolean flagTwo;
}
