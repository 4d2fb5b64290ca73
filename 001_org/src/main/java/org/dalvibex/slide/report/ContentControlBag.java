/*
 * Holds one content control together with the XBRL fact, text value and mapping entry tied to it,
 * as plain get and set pairs.
 */
package org.dalvibex.slide.report;

import net.gbicc.xbrl.core.Fact;

import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.word.template.mapping.MapInfo;

public class ContentControlBag
{
    private SdContentControl contentControl;

    public final SdContentControl getContentControl()
    {
        return contentControl;
    }

    public final void setContentControl(SdContentControl value)
    {
        contentControl = value;
    }
    
    private Fact fact;
    public final Fact getFact(){ return fact; }
    public final  void setFact(Fact value){ fact = value; }

    private String value;
    /**
     * A value that was never set, or was set to null, reads back as an empty string, so callers
     * never get null from this getter.
     */
    public final String getValue(){ if(value == null) return ""; return value; }
    public final void setValue(String value){ this.value = value; }

    private MapInfo mapping;
    public final MapInfo getMapping() {return mapping;}
    public final void setMapping(MapInfo value) { mapping = value; }
}
