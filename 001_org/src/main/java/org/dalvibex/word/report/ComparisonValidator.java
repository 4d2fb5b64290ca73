/*
 * Checks that tuples mapped in different sections report the same data. addSection is called first
 * for each section and its instance. Every tuple with a primary concept is filed into a TupleGroup
 * under its concept and, if set, also under its alias concept. The facts it finds become the
 * group's primaryFacts, keyed by the trimmed text of the primary item. buildMessages then collects
 * the same tuples from the instance it is given into aliasFacts and compares both sides by that
 * key, returning differences and one-sided entries as XbrlMessages keyed by message text.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;

import system.lang.CLRString;
import system.qizx.api.QName;

/**
 * 比较不同章节中同一元组的数据是否一致
 */
class ComparisonValidator
{
    private static final Logger logger = Logger.getLogger(ComparisonValidator.class);

    /**
     * Resolves each tuple and child item concept name to its XbrlConcept when facts are collected.
     */
    private TaxonomySet taxonomy;

    /**
     * Groups are keyed by concept name. A tuple with an alias concept sits in two groups, one
     * under each name, and tuples sharing a key share one group.
     */
    private Map<String, TupleGroup> groups = new HashMap<String, ComparisonValidator.TupleGroup>();

    ComparisonValidator(TaxonomySet taxonomy)
    {
        this.taxonomy = taxonomy;
    }

    void addSection(MapSection section, XbrlInstance instance)
    {
        for (MapTuple tuple : section.getAllTypedInfo(MapTuple.class))
        {
            // Tuples without a primary concept are skipped, since facts are matched across
            // sections by the value of the primary item.
            if (StringUtils.isEmpty(tuple.getPrimaryConcept()))
                continue;
            addTuple(tuple, instance);
        }
    }

    /** 是否存在需要比较的项目 */
    boolean hasGroups()
    {
        // True once any tuple has been added, because addTuple always files a tuple under at least
        // its concept key.
        if (this.groups.size() != 0)
            return true;
        return false;
    }

    Map<String, XbrlMessage> buildMessages(XbrlInstance instance)
    {
        Map<String, XbrlMessage> map = new HashMap<String, XbrlMessage>();
        // Every group reads the comparison instance and reports into one shared map, so a message
        // text produced by several groups appears only once.
        for (Map.Entry<String, TupleGroup> entry : this.groups.entrySet())
        {
            TupleGroup group = entry.getValue();
            group.matchFacts(this.taxonomy, instance);
            group.reportDifferences(map);
        }
        return map;
    }

    private void addTuple(MapTuple tuple, XbrlInstance instance)
    {
        String key = tuple.getConcept();
        if (this.groups.containsKey(key))
        {
            this.groups.get(key).addTupleFacts(tuple, this.taxonomy, instance);
        }
        else
        {
            TupleGroup g = new TupleGroup();
            g.addTupleFacts(tuple, this.taxonomy, instance);
            this.groups.put(key, g);
        }

        if (!StringUtils.isEmpty(tuple.getAliasConcept()))
        {
            String aliasKey = tuple.getAliasConcept();
            if (this.groups.containsKey(aliasKey))
            {
                this.groups.get(aliasKey).addTupleFacts(tuple, this.taxonomy, instance);
            }
            else
            {
                TupleGroup g = new TupleGroup();
                g.addTupleFacts(tuple, this.taxonomy, instance);
                this.groups.put(aliasKey, g);
            }
        }
    }

    class TupleGroup
    {
        /**
         * Every tuple added to this group, kept so that matchFacts can read them again from the
         * second instance.
         */
        List<MapTuple> tuples = new ArrayList<MapTuple>();
        /**
         * Facts from the addSection instances are keyed by trimmed primary value. aliasFacts holds
         * those from the buildMessages instance under the same kind of key.
         */
        Map<String, MappedFact> primaryFacts = new HashMap<String, MappedFact>();
        Map<String, MappedFact> aliasFacts = new HashMap<String, MappedFact>();

        /**
         * 添加元组并收集其数据
         */
        void addTupleFacts(MapTuple tuple, TaxonomySet taxonomy, XbrlInstance instance)
        {
            this.tuples.add(tuple);
            collectFacts(tuple, taxonomy, instance, this.primaryFacts);
        }

        /**
         * 从给定实例中收集已添加元组的数据，用于比较
         */
        void matchFacts(TaxonomySet taxonomy, XbrlInstance instance)
        {
            for (MapTuple tuple : this.tuples)
            {
                collectFacts(tuple, taxonomy, instance, this.aliasFacts);
            }
        }

        private void collectFacts(MapTuple tuple, TaxonomySet taxonomy, XbrlInstance instance,
                Map<String, MappedFact> primaryFacts)
        {
            XbrlConcept concept = taxonomy.getConcept(tuple.getConcept());
            if (concept == null)
                return;

            QName qn = concept.getQName();
            // getAllFacts(true) maps each concept QName to its facts; only the facts of the
            // tuple's own concept are read here.
            Map<QName, List<Fact>> insts = instance.getAllFacts(true);
            if (insts.containsKey(qn))
            {
                List<Fact> facts = insts.get(qn);
                if (facts.size() == 0)
                    return;
                for (Fact fact : facts)
                {
                    MappedFact mf = new MappedFact();
                    // Each child MapItemType contributes the first fact found for its concept
                    // inside this tuple fact; any later ones are ignored.
                    for (IMapInfo info : tuple.getChildren())
                    {
                        MapItemType ft = info instanceof MapItemType ? (MapItemType) info : null;
                        if (ft == null)
                            continue;
                        XbrlConcept concept1 = taxonomy.getConcept(ft.getConcept());
                        if (concept1 == null)
                        {
                            logger.warn("concept not found: " + ft.getConcept());
                            continue;
                        }

                        List<Fact> items = fact.getFacts(concept1.getQName());
                        if (items == null || items.size() == 0)
                            continue;
                        Fact f = items.get(0);

                        // The child whose concept equals the tuple's primary concept supplies the
                        // key value. All other children go to childFacts to be compared.
                        if (StringUtils.equals(ft.getConcept(), tuple.getPrimaryConcept()))
                        {
                            mf.item = ft;
                            mf.fact = f;
                        }
                        else
                            mf.childFacts.put(ft, f);
                    }

                    // A tuple fact without a primary item cannot be keyed, so it is reported to
                    // stderr and left out.
                    if (mf.fact == null)
                    {
                        System.err.println("data.Value is null.." + tuple.getPrimaryConcept());
                        continue;
                    }

                    String key = StringUtils.trim(mf.fact.getInnerText());
                    if (mf.item != null)
                    {
                        // The first fact with a given key wins. A later tuple fact with the same
                        // trimmed primary value, such as a second row numbered "1", is dropped.
                        if (!primaryFacts.containsKey(key))
                            primaryFacts.put(key, mf);
                    }
                }
            }
        }

        /**
         * 报告不匹配的内容
         * 
         * @param map
         */
        void reportDifferences(Map<String, XbrlMessage> map)
        {
            for (Map.Entry<String, MappedFact> entry : this.primaryFacts.entrySet())
            {
                String key = entry.getKey();
                MappedFact mf = entry.getValue();
                String sc = mf.getSectionCaption();
                sc = "对应数据";
                // getCaption also sets mf.serialNo when the caption names a proposal serial
                // number, so it must run before serialNo is read below.
                String caption = mf.getCaption(true);

                // Matched keys are removed from aliasFacts after comparing, so the second loop
                // reports only alias entries that never matched.
                if (this.aliasFacts.containsKey(key))
                {
                    MappedFact acf = this.aliasFacts.get(key);

                    // Only children on the primary side are walked. A child that findMatch cannot
                    // pair with an alias child is not compared.
                    for (Map.Entry<MapItemType, Fact> ce : mf.childFacts.entrySet())
                    {
                        MapItemType cit = ce.getKey();
                        MapItemType cit1 = acf.findMatch(cit);
                        if (cit1 == null)
                            continue;

                        Fact cv = ce.getValue();
                        // cit1 is a key of acf.childFacts, so this lookup finds a fact.
                        Fact cv1 = acf.childFacts.get(cit1);

                        // Both texts are trimmed before comparing: " A" and "A" match, while "A"
                        // and "B" give an ECMP-0001 error that cites key, t1 and t2.
                        String t1 = cv.getInnerText();
                        String t2 = cv1.getInnerText();
                        if (t2 != null)
                            t2 = CLRString.trim(t2);
                        if (t1 != null)
                            t1 = CLRString.trim(t1);

                        if (!StringUtils.equals(t1, t2))
                        {
                            // The flag is read from the primary side; the alias side's serialNo is
                            // not consulted.
                            if (mf.serialNo)
                            {
                                String msg = CLRString.format("授权委托书中序号为“{0}”的议案内容和前文议案表不一致：{1}->{2}", key,
                                        t1, t2);
                                addMessage("ECMP-0001", msg, cit, cv, MsgLevel.Error, map);
                            }
                            else
                            {
                                String msg = CLRString.format("{0}的内容与其他章节的内容不一致：{1}->{2}", caption, t1, t2);
                                addMessage("ECMP-0001", msg, cit, cv, MsgLevel.Error, map);
                            }
                        }
                    }

                    // 剔除已处理的组
                    this.aliasFacts.remove(key);
                }
                else
                {
                    // A primary value with no counterpart in the comparison instance gives
                    // ECMP-0002.
                    if (mf.serialNo)
                    {
                        String msg = CLRString.format("授权委托书中序号为“{0}”的议案，未出现在议案表中",
                                mf.fact.getInnerText());
                        addMessage("ECMP-0002", msg, mf.item, mf.fact, MsgLevel.Error, map);
                    }
                    else
                    {
                        String msg = CLRString.format("{0}中的“{1}”在对应数据中缺失而不一致", caption, mf.fact.getInnerText());
                        addMessage("ECMP-0002", msg, mf.item, mf.fact, MsgLevel.Error, map);
                    }
                }
            }

            // 处理未出现在授权委托书中的情况
            for (Map.Entry<String, MappedFact> entry : this.aliasFacts.entrySet())
            {
                MappedFact mf = entry.getValue();
                // getCaption(false) leaves out the section prefix and sets serialNo for the check
                // that follows; every entry left here yields ECMP-0003.
                String caption = mf.getCaption(false);
                if (mf.serialNo)
                {
                    String msg = CLRString.format("议案表中序号为“{0}”的议案，未出现在授权委托书中", mf.fact.getInnerText());
                    addMessage("ECMP-0003", msg, mf.item, mf.fact, MsgLevel.Error, map);
                }
                else
                {
                    String msg = CLRString.format("{0}中的“{1}”未出现在文中相应章节中，前后不一致", caption, mf.fact.getInnerText());
                    addMessage("ECMP-0003", msg, mf.item, mf.fact, MsgLevel.Error, map);
                }
            }
        }

        private void addMessage(String code, String message, MapItemType item, Fact fact, MsgLevel level,
                Map<String, XbrlMessage> map)
        {
            // Messages carry the source "Formula" and use the code as both id and tag.
            XbrlMessage m = new XbrlMessage("Formula", message, level, null);
            m.setId(code);
            m.setTag(code);
            // Duplicates are found by message text, so only the first message with a given text is
            // kept.
            if (!map.containsKey(message))
            {
                map.put(message, m);
            }
        }
    }

    /**
     * Holds one tuple fact: the primary item with its fact, plus the first fact of each other
     * child item.
     */
    class MappedFact
    {
        MapItemType item;
        boolean serialNo; // 标题是否为议案序号
        Fact fact;

        String getSectionCaption()
        {
            // Falls back to the fixed text when the item has no section or the section caption is
            // empty.
            MapSection section = this.item.getTrueSection();
            if (section != null)
            {
                String text = section.getCaption();
                if (!StringUtils.isEmpty(text))
                    return text;
            }
            return "对应数据";
        }

        String getCaption(boolean includeSection)
        {
            String text = this.item.getCaption();
            // A caption ending in either serial-number suffix is shortened to the bare suffix and
            // flags the fact. For example, "本次议案序号" becomes "议案序号".
            if (text.endsWith("议案序号") || text.endsWith("议案和报告的序号"))
            {
                text = "议案序号";
                this.serialNo = true;
            }

            // With includeSection and a non-empty section caption "S", the result is "(S)"
            // followed by the text.
            if (includeSection)
            {
                MapSection section = this.item.getTrueSection();
                if (section != null)
                {
                    String caption = section.getCaption();
                    if (!StringUtils.isEmpty(caption))
                        return "(" + caption + ")" + text;
                }
            }

            return text;
        }

        /**
         * Keyed by child item definition, holding one fact per child.
         */
        Map<MapItemType, Fact> childFacts = new HashMap<MapItemType, Fact>();

        MapItemType findMatch(MapItemType cit)
        {
            for (MapItemType it : this.childFacts.keySet())
            {
                // A child matches when its concept equals cit's concept or cit's alias concept.
                // The first match in hash order is returned, or null if none matches.
                if (StringUtils.equals(cit.getConcept(), it.getConcept())
                        || StringUtils.equals(cit.getAliasConcept(), it.getConcept()))
                {
                    return it;
                }
            }

            return null;
        }
    }
}
