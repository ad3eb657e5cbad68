package evbenor.com.mkslaser.Utils;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;

/**
 * Helpers shared by the screens and the links.
 */
public class ToolUtil {

    /** The last work coordinate offset reported (WCO), used to turn MPos into work positions. */
    private static float[] workOffset = {0, 0};

    /**
     * Reads every complete "<State|MPos:x,y,z|...>" report in the text into
     * Constants.currentLaserInfo. The state maps idle, jog, run and hold to IDLE, JOG, PRINTING and
     * PAUSE; any other state is kept in capitals. Positions are work coordinates: WPos as given, or
     * MPos less the last WCO. A report without a position leaves the position alone, and text that
     * is not a complete report changes nothing.
     */
    public static void getLaserInfoFromString(String s) {
        if (s == null) {
            return;
        }
        LaserInfo info = Constants.currentLaserInfo;
        int start = s.indexOf('<');
        while (start >= 0) {
            int end = s.indexOf('>', start);
            if (end < 0) {
                return;
            }
            String[] fields = s.substring(start + 1, end).split("\\|");
            String state = fields[0].split(":")[0].trim().toLowerCase();
            if (!state.isEmpty()) {
                if (state.contains("idle")) {
                    info.setStatus("IDLE");
                } else if (state.contains("jog")) {
                    info.setStatus("JOG");
                } else if (state.contains("run")) {
                    info.setStatus("PRINTING");
                } else if (state.contains("hold")) {
                    info.setStatus("PAUSE");
                } else {
                    info.setStatus(state.toUpperCase());
                }
            }
            float[] mPos = null;
            float[] wPos = null;
            for (int i = 1; i < fields.length; i++) {
                float[] xy = parseXY(fields[i]);
                if (xy == null) {
                    continue;
                }
                if (fields[i].startsWith("WCO:")) {
                    workOffset = xy;
                } else if (fields[i].startsWith("MPos:")) {
                    mPos = xy;
                } else if (fields[i].startsWith("WPos:")) {
                    wPos = xy;
                }
            }
            if (wPos == null && mPos != null) {
                wPos = new float[]{mPos[0] - workOffset[0], mPos[1] - workOffset[1]};
            }
            if (wPos != null) {
                info.setxPos(String.valueOf(wPos[0]));
                info.setyPos(String.valueOf(wPos[1]));
            }
            start = s.indexOf('<', end);
        }
    }

    /** The first two numbers of a "Name:x,y,..." field, or null when they do not parse. */
    private static float[] parseXY(String field) {
        int colon = field.indexOf(':');
        String[] values = field.substring(colon + 1).split(",");
        if (colon < 0 || values.length < 2) {
            return null;
        }
        try {
            return new float[]{Float.parseFloat(values[0].trim()), Float.parseFloat(values[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
