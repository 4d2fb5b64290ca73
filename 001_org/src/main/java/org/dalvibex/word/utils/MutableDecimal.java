/*
 * Holder for one BigDecimal that callers read and replace directly.
 */
package org.dalvibex.word.utils;

import java.math.BigDecimal;

/**
 * Mutable Decimal
 */
public class MutableDecimal {

    public BigDecimal value;

    public MutableDecimal() {
    }
}
