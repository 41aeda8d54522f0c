/*
 * Pins isPhoneNumberValid: the eleven-digit samples starting 13 and 19 pass. Ten or twelve digits,
 * a 12 or 2 prefix, a trailing letter and the empty string all fail.
 */
package com.app.devlib.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void phoneNumberIsValidOnlyFor11DigitMobileNumbers() {
        assertTrue(Utils.isPhoneNumberValid("13800138000"));
        assertTrue(Utils.isPhoneNumberValid("19912345678"));
        assertFalse(Utils.isPhoneNumberValid("1380013800"));
        assertFalse(Utils.isPhoneNumberValid("138001380001"));
        assertFalse(Utils.isPhoneNumberValid("12800138000"));
        assertFalse(Utils.isPhoneNumberValid("23800138000"));
        assertFalse(Utils.isPhoneNumberValid("1380013800a"));
        assertFalse(Utils.isPhoneNumberValid(""));
    }
}
