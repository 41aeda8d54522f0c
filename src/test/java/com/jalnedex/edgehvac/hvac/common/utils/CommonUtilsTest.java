package com.jalnedex.edgehvac.hvac.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The dew point the fresh-air and smart-home policies compute. */
public class CommonUtilsTest {

    @Test
    public void dewPointMatchesKnownValues() {
        assertEquals(16.7, CommonUtils.getDewpoint(25.0, 60.0), 0.1);
        assertEquals(9.3f, CommonUtils.getDewpoint(20f, 50f), 0.1f);
        // At 100 % humidity the dew point is the air temperature itself.
        assertEquals(30.0, CommonUtils.getDewpoint(30.0, 100.0), 0.01);
    }
}
