/*
 * Checks that MathUtil.isNumeric accepts signed, decimal and zero text and rejects empty,
 * alphabetic, trailing-letter, lone-sign and two-point text, then checks that MathUtil.round
 * returns the value as a string with the requested decimals.
 */
package com.norratec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void numericTextAndHalfUpRounding() {
        for (String text : new String[] { "-3", "20.5", "0" }) {
            assertTrue(text, MathUtil.isNumeric(text));
        }
        for (String text : new String[] { "", "abc", "12a", "-", "1.2.3" }) {
            assertFalse(text, MathUtil.isNumeric(text));
        }
        // 2.675 is stored as a double just under 2.675, so this expects 2.68 rather than the 2.67
        // that rounding the exact binary value would give.
        assertEquals("2.68", MathUtil.round(2.675, 2));
        // A tie on a negative value is expected to round away from zero.
        assertEquals("-3", MathUtil.round(-2.5, 0));
        // The result is expected to keep trailing zeros up to the requested scale.
        assertEquals("20.00", MathUtil.round(20, 2));
    }
}
