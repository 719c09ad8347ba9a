/*
 * Turns GraphHopper instruction signs into a readable maneuver name and a drawable id, and metres
 * into a short distance text, for showing the steps of a route.
 */
package com.lanredor.ramani.routing.utils;

import com.graphhopper.util.Instruction;
import com.lanredor.ramani.routing.R;

import java.util.Locale;

public class Utils {

    /**
     * @return a readable name of a GraphHopper instruction sign
     */
    public static String getManuverName(int sign) {
        // Both switches group signs the same way: the three U-turn signs share one entry, and
        // using and leaving a roundabout share another. Names and icons therefore stay paired.
        switch (sign) {
            case Instruction.CONTINUE_ON_STREET:
                return "Continue";
            case Instruction.TURN_SLIGHT_LEFT:
                return "Slight left";
            case Instruction.TURN_LEFT:
                return "Turn left";
            case Instruction.TURN_SHARP_LEFT:
                return "Sharp left";
            case Instruction.TURN_SLIGHT_RIGHT:
                return "Slight right";
            case Instruction.TURN_RIGHT:
                return "Turn right";
            case Instruction.TURN_SHARP_RIGHT:
                return "Sharp right";
            case Instruction.KEEP_LEFT:
                return "Keep left";
            case Instruction.KEEP_RIGHT:
                return "Keep right";
            case Instruction.U_TURN_LEFT:
            case Instruction.U_TURN_RIGHT:
            case Instruction.U_TURN_UNKNOWN:
                return "U-turn";
            case Instruction.USE_ROUNDABOUT:
            case Instruction.LEAVE_ROUNDABOUT:
                return "Roundabout";
            case Instruction.REACHED_VIA:
                return "Via point reached";
            case Instruction.FINISH:
                return "Finish";
            // Any sign not listed, such as GraphHopper's UNKNOWN, gives "Unknown" rather than
            // null.
            default:
                return "Unknown";
        }
    }

    /**
     * @return the drawable of a GraphHopper instruction sign
     */
    public static int getIconManuver(int sign) {
        switch (sign) {
            case Instruction.TURN_SLIGHT_LEFT:
                return R.drawable.ic_slight_left;
            case Instruction.TURN_LEFT:
                return R.drawable.ic_turn_left;
            case Instruction.TURN_SHARP_LEFT:
                return R.drawable.ic_sharp_left;
            case Instruction.TURN_SLIGHT_RIGHT:
                return R.drawable.ic_slight_right;
            case Instruction.TURN_RIGHT:
                return R.drawable.ic_turn_right;
            case Instruction.TURN_SHARP_RIGHT:
                return R.drawable.ic_sharp_right;
            case Instruction.KEEP_LEFT:
                return R.drawable.ic_keep_left;
            case Instruction.KEEP_RIGHT:
                return R.drawable.ic_keep_right;
            case Instruction.U_TURN_LEFT:
            case Instruction.U_TURN_RIGHT:
            case Instruction.U_TURN_UNKNOWN:
                return R.drawable.ic_u_turn;
            case Instruction.USE_ROUNDABOUT:
            case Instruction.LEAVE_ROUNDABOUT:
                return R.drawable.ic_roundabout;
            case Instruction.REACHED_VIA:
                return R.drawable.ic_via;
            case Instruction.FINISH:
                return R.drawable.ic_finish;
            // CONTINUE_ON_STREET has no case of its own here and lands in the default with every
            // unlisted sign. Every sign therefore gets an icon, where getManuverName answers
            // "Unknown" for unlisted signs.
            default:
                return R.drawable.ic_continue;
        }
    }

    /**
     * @return metres as "850 m" below a kilometre, else as "1.2 km"
     */
    public static String distanceConverter(double metres) {
        // The check uses the unrounded value. 850.4 gives "850 m", while 999.6 still takes this
        // branch and gives "1000 m".
        if (metres < 1000) {
            return Math.round(metres) + " m";
        }
        // Locale.US keeps the decimal separator a dot on any device. 1000 gives "1.0 km", and 1234
        // gives "1.2 km".
        return String.format(Locale.US, "%.1f km", metres / 1000);
    }
}
