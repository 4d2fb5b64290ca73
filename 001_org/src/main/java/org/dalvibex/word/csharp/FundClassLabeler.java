/*
 * Collects every segment element named FenJiJiJinJiBie from the instance's contexts and builds a
 * sorted, duplicate-free list of their trimmed values. Each single-character value gets a letter,
 * from A onward in sorted order. The text of each collected element is then replaced in place by
 * the letter for its value, so the instance itself is changed. labelFundClasses returns this for
 * chaining.
 */
package org.dalvibex.word.csharp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Segment;
import net.gbicc.xbrl.core.XbrlInstance;

import system.qizx.xdm.XdmElement;

class FundClassLabeler
{

    private XbrlInstance instance;

    FundClassLabeler(XbrlInstance instance)
    {
        this.instance = instance;
    }

    private List<String> classNames = new ArrayList<String>();

    /**
     * classNames and classLetters are parallel lists: the letter for classNames[i] is
     * classLetters[i], or null if that name has no letter.
     */
    private List<String> classLetters = new ArrayList<String>();

    private List<XdmElement> classElements = new ArrayList<XdmElement>();

    FundClassLabeler labelFundClasses()
    {
        for (Context context : (List<Context>) (List) instance.getContexts())
        {
            Segment seg = context.getSegment();
            if (seg == null)
                continue;
            for (XdmElement ele : seg.elements())
            {
                if (ele.getLocalName().equals("FenJiJiJinJiBie"))
                {
                    this.classElements.add(ele);
                    String value = ele.getInnerText().trim();
                    if (!this.classNames.contains(value))
                        this.classNames.add(value);
                }

            }
        }
        Collections.sort(this.classNames);
        // index counts only single-character names, so their letters stay consecutive: sorted
        // names X, Y, long give A, B, null.
        int index = -1;
        // 生成分级基金AB代码列表
        for (String item : this.classNames)
        {
            if (item.length() == 1)
            {
                index++;
                // 65 is the character code of 'A', so index 0 gives A and index 1 gives B.
                int aid = 65;
                String cs = new String(new char[]
                { (char) (aid + index) });
                classLetters.add(cs);
            }
            else
            {
                classLetters.add(null);
            }
        }
        for (XdmElement ele : this.classElements)
        {
            String value = ele.getInnerText().trim();
            // An element whose value has no letter in the list keeps its text.
            int ix = this.classNames.indexOf(value);
            if (ix != -1 && this.classLetters.get(ix) != null)
            {
                ele.setInnerText(this.classLetters.get(ix));
            }
        }
        return this;
    }

}
