/*
 * Checks PIDAlgo as the valves use it: output held between 10 and 90, with the direction chosen by
 * the mode's main family. execute takes the target first and the reading second. In cooling
 * (DEHUMIDITY, REFRIGERATION) with a target of 7, a reading of 30 saturates at 90 and a reading of
 * 3 gives 10. Heating with a target of 45 does the reverse for readings of 20 and 50.
 */
package com.jalnedex.edgehvac.hvac.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The valve PID HexPolicy runs per area, its condition being the mode family. */
public class PIDAlgoTest {

    private static PIDAlgo pid(ModeType mode) {
        PIDAlgo algo = new PIDAlgo();
        algo.setMin(10);
        algo.setMax(90);
        algo.setCondition(mode.getMain());
        return algo;
    }

    @Test
    public void coolingOpensAboveTheTargetAndHeatingBelowItWithinTheLimits() {
        PIDAlgo cooling = pid(ModeType.DEHUMIDITY);
        double small = cooling.execute(7, 9);
        assertTrue(small > 10 && small < 90);
        assertEquals(90, cooling.execute(7, 30), 0);
        assertEquals(10, pid(ModeType.REFRIGERATION).execute(7, 3), 0);

        PIDAlgo heating = pid(ModeType.HEATING);
        small = heating.execute(45, 43);
        assertTrue(small > 10 && small < 90);
        assertEquals(90, heating.execute(45, 20), 0);
        assertEquals(10, pid(ModeType.HEATING).execute(45, 50), 0);
    }
}
