/*
 * Checks how ToolUtil.getLaserInfoFromString turns the engraver's angle-bracket status reports
 * into fields of the shared Constants.currentLaserInfo, and how GcodeHelper.decodeFileListForESP
 * turns an SD listing into PrinterFiles. Each test puts a fresh LaserInfo into that static field,
 * and the parser writes into it. The test keeps the same object as info to read the results.
 * Reports are fed in order because a work offset given by one report is applied to later ones.
 */
package evbenor.com.mkslaser.Common;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.Utils.ToolUtil;

/** The engraver's status reports and SD listing as the links hand them on. */
public class DeviceReplyTest {
    /**
     * The same object the parser fills through Constants.currentLaserInfo, so reads see each parse
     * at once.
     */
    private LaserInfo info;

    @Before
    public void reset() {
        Constants.currentLaserInfo = new LaserInfo();
        info = Constants.currentLaserInfo;
        // Feeds a zero WCO so an offset kept from an earlier test cannot shift this test's
        // positions.
        ToolUtil.getLaserInfoFromString("<Idle|WCO:0.000,0.000,0.000>");
    }

    @Test
    public void statesMapToTheScreensWords() {
        // Hold:0 still maps to PAUSE, so a suffix after the state name does not stop the match.
        String[][] cases = {{"Idle", "IDLE"}, {"Jog", "JOG"}, {"Run", "PRINTING"}, {"Hold:0", "PAUSE"},
                {"Alarm", "ALARM"}};
        for (String[] c : cases) {
            ToolUtil.getLaserInfoFromString("<" + c[0] + "|MPos:1.000,2.000,0.000|FS:0,0>\r\n");
            assertEquals(c[1], info.getStatus());
        }
    }

    @Test
    public void positionsAreWorkCoordinates() {
        ToolUtil.getLaserInfoFromString("<Idle|MPos:10.000,20.000,0.000|FS:0,0|WCO:2.000,5.000,0.000>");
        // The MPos values minus the WCO offset give the work position: 10 - 2 = 8 and 20 - 5 = 15.
        assertEquals(8f, Float.parseFloat(info.getxPos()), 1e-4);
        assertEquals(15f, Float.parseFloat(info.getyPos()), 1e-4);
        // Later reports without WCO keep the last offset.
        ToolUtil.getLaserInfoFromString("<Run|MPos:12.000,25.000,0.000|FS:1000,500|SD:45.20,/name.nc>");
        // The kept offset of 2 and 5 turns MPos 12 and 25 into 10 and 20.
        assertEquals(10f, Float.parseFloat(info.getxPos()), 1e-4);
        assertEquals(20f, Float.parseFloat(info.getyPos()), 1e-4);
        ToolUtil.getLaserInfoFromString("<Jog|WPos:3.500,4.000,0.000|FS:500,0>");
        // WPos values are used as they come, with no offset subtracted.
        assertEquals(3.5f, Float.parseFloat(info.getxPos()), 1e-4);
        assertEquals(4f, Float.parseFloat(info.getyPos()), 1e-4);
    }

    @Test
    public void partialTextAndReportsWithoutPositionKeepWhatIsKnown() {
        ToolUtil.getLaserInfoFromString("<Idle|WPos:1.000,2.000,0.000|FS:0,0>");
        ToolUtil.getLaserInfoFromString("ok\r\n<Ru");
        ToolUtil.getLaserInfoFromString("n|MPos:9");
        // Neither fragment forms a whole report, so the Run state split across the two calls never
        // reaches the status.
        assertEquals("IDLE", info.getStatus());
        ToolUtil.getLaserInfoFromString("<Hold:0|FS:0,0>");
        assertEquals("PAUSE", info.getStatus());
        // A report with no position changes only the status, and the coordinates keep their exact
        // earlier text.
        assertEquals("1.000", info.getxPos());
        assertEquals("2.000", info.getyPos());
    }

    @Test
    public void sdListingDecodesCompleteEntries() {
        String reply = "<Idle|MPos:0.000,0.000,0.000|FS:0,0>\n[FILE:/DLC32001.nc|SIZE:1.2 KB]\nok\n"
                + "[FILE:/notes.txt|SIZE:300 B]\n[SD Free:3.5 GB]\n";
        // The status line, the ok and the SD Free line are mixed in, yet only the two FILE entries
        // come back.
        List<PrinterFiles> files = GcodeHelper.decodeFileListForESP(reply);
        assertEquals(2, files.size());
        // The leading slash is dropped from the name, and the size text is kept with its unit.
        assertEquals("DLC32001.nc", files.get(0).getFileName());
        assertEquals("1.2 KB", files.get(0).getFileSize());
        assertEquals("notes.txt", files.get(1).getFileName());
        // A chunk cut inside an entry yields only the entries already complete.
        assertEquals(1, GcodeHelper.decodeFileListForESP("[FILE:/a.nc|SIZE:1 KB]\n[FILE:/b.n").size());
    }
}
