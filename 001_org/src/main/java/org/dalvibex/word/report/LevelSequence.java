/*
 * Holds the settings of one numbered sequence level: its level number, name, step text, the
 * mappings it covers and a number format taken from a sample string. The step value and the format
 * are built lazily. getStepValue parses the step text on its first call and caches the result.
 * getDecimalFormat falls back to a default DecimalFormat when no valid sample has been set.
 */
package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;

import system.lang.CLRString;

public class LevelSequence{
    private final static Logger logger = LoggerFactory.getLogger(LevelSequence.class);

    private int level;
    public int getLevel() {
        return level;
    }
    public void setLevel(int value) {
        level = value;
    }

    private String sequenceName;
    public String getSequenceName() {
        return sequenceName;
    }
    public void setSequenceName(String value) {
        sequenceName = value;
    }

    private String step;
    public String getStep() {
        return step;
    }
    public void setStep(String value) {
        step = value;
    }

    /**
     * Once computed this value is cached, and setStep does not clear it, so the step must be set
     * before the first getStepValue call.
     */
    private BigDecimal stepValue;
    public BigDecimal getStepValue() {
        if (stepValue == null) {
            // A null or empty step means an increment of 1.
            stepValue = (StringUtils.isEmpty(step)) ? BigDecimal.ONE : Decimal.parse(step);
        }
        return stepValue;
    }


    private HashSet<IMapInfo> mapNames = new HashSet<IMapInfo>();
    public HashSet<IMapInfo> getMapNames() {
        return mapNames;
    }
    public void setMapNames(HashSet<IMapInfo> value) {
        mapNames = value;
    }
    
    
    private DecimalFormat decimalFormat;
    private String sampleFormat;
    private String formatString;

    public String getFormatString() {
        return formatString;
    }
    
    public void setSampleFormat(String sample) {
        // Blank samples, including ones that are all whitespace according to CLRString.trimAll,
        // are ignored and leave the previous format in place.
        if (StringUtils.isEmpty(sample) || CLRString.trimAll(sample).length() == 0) return;
        String pattern = null;
        try {
            pattern = StringHelper.getDecimalFormatFromSample(sample);
            // The three fields are assigned only after the pattern has been derived and accepted
            // by DecimalFormat. A failing sample therefore leaves them unchanged and is only
            // logged.
            DecimalFormat format = new DecimalFormat(pattern);
            sampleFormat = sample;
            formatString = pattern;
            decimalFormat = format;
        } catch (Throwable ex) {
            logger.error("Invalid sample format: " + pattern + " from sample " + sample, ex);
        }
    }

    public DecimalFormat getDecimalFormat() {
        if (decimalFormat == null) {
            decimalFormat = new DecimalFormat();
        }
        return decimalFormat;
    }
}
