/*
 * Loads a version lookup table from an ini file into VersionSections keyed by section name. In
 * each section, the "versions" key lists pipe-separated decimal versions. Every other key has the
 * form label@version and holds a pipe-separated list of target versions; it is parsed into a
 * VersionRule and grouped under its label. hasRule answers whether a label allows going from one
 * version to another. An IOException while reading is printed and leaves only the sections loaded
 * so far.
 */
package org.dalvibex.word.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.utils.Decimal;

import system.xmlmind.util.ArrayUtil;

/**
 * 从ini文件读取的版本对照表
 *
 */
class VersionTable
{
    private final Map<String, VersionSection> sections = new ConcurrentHashMap<String, VersionSection>();

    VersionTable(String fileName)
    {
        try
        {
            IniReader ini = new IniReader(fileName);
            for (String sec : (Iterable<String>) (Iterable) ini.getSections())
            {
                // A section without a "versions" key gets an empty version array, because
                // parseVersions turns null into no entries.
                String vv = ini.getValue(sec, "versions");
                VersionSection vst = new VersionSection(sec, parseVersions(vv));
                sections.put(sec, vst);
                for (String k : (List<String>) (List) ini.getKeys(sec))
                {
                    if ("versions".equals(k))
                        continue;
                    // Keys not of the form label@version, or with an empty value, give null and
                    // are skipped.
                    VersionRule rule = VersionRule.parse(k, ini.getValue(sec, k));
                    if (rule != null)
                        vst.addRule(rule);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    VersionSection getSection(String textVersion)
    {
        return this.sections.get(textVersion);
    }

    /**
     * Returns null only for an unknown section; a known section yields its sorted, possibly empty
     * array.
     */
    BigDecimal[] getVersions(String sec)
    {
        VersionSection vst = this.sections.get(sec);
        if (vst != null)
        {
            return vst.versions;
        }
        else
            return null;
    }

    static class VersionSection
    {
        private final String name;
        private final BigDecimal[] versions;
        /**
         * Rules are grouped by label, in the order they appear in the file.
         */
        private final Map<String, VersionRule[]> rulesByKey = new ConcurrentHashMap<String, VersionTable.VersionRule[]>();

        Map<String, VersionRule[]> getRules()
        {
            return this.rulesByKey;
        }

        boolean hasRule(String key, BigDecimal from, BigDecimal to)
        {
            VersionRule[] rules = this.rulesByKey.get(key);
            if (rules != null)
            {
                for (VersionRule r : rules)
                {
                    // Only the first rule whose version equals from by compareTo is consulted, so
                    // 1.0 matches 1.00 here.
                    if (r.value != null && r.value.compareTo(from) == 0)
                    {
                        // This membership test uses BigDecimal.equals, so scale counts here: 2.0
                        // does not match 2.00.
                        return ArrayUtils.contains(r.values, to);
                    }
                }

                return false;
            }

            return false;
        }

        VersionSection(String name, BigDecimal[] versions)
        {
            this.versions = versions != null ? Arrays.copyOf(versions, versions.length) : null;
            this.name = name;
        }

        void addRule(VersionRule rule)
        {
            VersionRule[] rules = this.rulesByKey.get(rule.label);
            if (rules != null)
            {
                // Appends to a new array and stores it again, keeping earlier rules first.
                rules = ArrayUtil.append(rules, rule);
                this.rulesByKey.put(rule.label, rules);
            }
            else
                this.rulesByKey.put(rule.label, new VersionRule[] { rule });
        }
    }

    static class VersionRule
    {
        final String label;
        final BigDecimal value;
        final BigDecimal[] values;

        final String getText()
        {
            // When value is null, the text "X" is used.
            return value != null ? value.toPlainString() : "X";
        }

        /**
         * True when text contains the rule's own version or any target version as plain strings.
         * For example, the text "v2.0" matches a rule whose targets include 2.0.
         */
        final boolean matches(String text)
        {
            if (StringUtils.isEmpty(text))
                return false;

            if (text.contains(getText()))
                return true;

            if (this.values != null)
            {
                for (BigDecimal item : this.values)
                {
                    if (text.contains(item.toPlainString()))
                        return true;
                }
            }
            else
                return false;

            return false;
        }

        VersionRule(String label, BigDecimal value, BigDecimal[] values)
        {
            this.label = label;
            this.value = value;
            this.values = values != null ? Arrays.copyOf(values, values.length) : null;
        }

        static VersionRule parse(String key, String value)
        {
            if (StringUtils.isEmpty(value))
                return null;
            String[] vs = StringUtils.split(key, '@');
            if (vs.length != 2)
                return null;
            return new VersionRule(vs[0], Decimal.parse(vs[1]), parseVersions(value));
        }
    }

    /**
     * Splits on '|', drops empty parts and parts that Decimal.parse returns null for, and sorts
     * the rest ascending, so "2.0|1.0" gives [1.0, 2.0].
     */
    private static BigDecimal[] parseVersions(String text)
    {
        String[] vs = ArrayUtils.nullToEmpty(StringUtils.split(text, '|'));
        ArrayList<BigDecimal> list = new ArrayList<BigDecimal>();
        for (String s : vs)
        {
            if (!StringUtils.isEmpty(s))
            {
                BigDecimal b = Decimal.parse(s);
                if (b != null)
                    list.add(b);
            }
        }

        BigDecimal[] arr = list.toArray(new BigDecimal[list.size()]);
        Arrays.sort(arr);
        return arr;
    }
}
