/*
 * Checks Utils on both sides of the kilometre boundary, and checks that signs of one maneuver,
 * such as the two U-turns or using and leaving a roundabout, share its name or icon. It also
 * checks that UNKNOWN falls to the continue icon.
 */
package com.lanredor.ramani.routing.utils;

import static org.junit.Assert.assertEquals;

import com.graphhopper.util.Instruction;
import com.lanredor.ramani.routing.R;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void distancesReadInMetresBelowAKilometre() {
        assertEquals("850 m", Utils.distanceConverter(850.4));
        // Exactly 1000 m is no longer below a kilometre, so it reads "1.0 km".
        assertEquals("1.0 km", Utils.distanceConverter(1000));
        assertEquals("1.2 km", Utils.distanceConverter(1234));
    }

    @Test
    public void signsOfOneManeuverShareItsNameAndIcon() {
        assertEquals("Sharp right", Utils.getManuverName(Instruction.TURN_SHARP_RIGHT));
        assertEquals(R.drawable.ic_keep_left, Utils.getIconManuver(Instruction.KEEP_LEFT));
        assertEquals(Utils.getManuverName(Instruction.U_TURN_LEFT), Utils.getManuverName(Instruction.U_TURN_RIGHT));
        assertEquals(R.drawable.ic_roundabout, Utils.getIconManuver(Instruction.LEAVE_ROUNDABOUT));
        assertEquals(R.drawable.ic_continue, Utils.getIconManuver(Instruction.UNKNOWN));
    }
}
