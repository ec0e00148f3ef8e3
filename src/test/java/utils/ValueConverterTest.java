/*
 * Checks that ValueConverter.convert keeps every digit: 16777217 is 2^24+1, which a float cannot
 * hold, and 123456789 and 2.0000001 lose digits as floats too.
 */
package utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Numeric text converts to the asked type without losing digits. */
public class ValueConverterTest {
    @Test
    public void numericTextConvertsExactly() {
        assertEquals(Long.valueOf(16777217L), ValueConverter.convert("16777217", Long.class));
        assertEquals(Integer.valueOf(123456789), ValueConverter.convert("123456789", Integer.class));
        assertEquals(Double.valueOf(2.0000001), ValueConverter.convert("2.0000001", Double.class));
    }
}
