package com.app.devlib.util;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void fileSizeText() {
        assertEquals("0B", Utils.formetFileSize(0));
        assertEquals("1023B", Utils.formetFileSize(1023));
        assertEquals("1.50KB", Utils.formetFileSize(1536));
        assertEquals("5.25MB", Utils.formetFileSize(5 * 1024 * 1024 + 256 * 1024));
        assertEquals("3.00GB", Utils.formetFileSize(3L * 1024 * 1024 * 1024));
    }
}
