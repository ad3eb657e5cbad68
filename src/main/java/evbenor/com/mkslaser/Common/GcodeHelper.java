package evbenor.com.mkslaser.Common;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Models.PrinterFiles;

/**
 * Reads the engraver's replies about its SD card.
 */
public class GcodeHelper {

    /**
     * Decodes the reply to "[ESP210]": one "[FILE:/name|SIZE:size]" entry per file, ending with
     * "[SD Free:...]". The text may be partial or mixed with other replies; only complete entries
     * are returned, with the leading "/" of the name removed.
     */
    public static List<PrinterFiles> decodeFileListForESP(String text) {
        List<PrinterFiles> files = new ArrayList<>();
        if (text == null) {
            return files;
        }
        int start = text.indexOf("[FILE:");
        while (start >= 0) {
            int end = text.indexOf(']', start);
            if (end < 0) {
                break;
            }
            String entry = text.substring(start + "[FILE:".length(), end);
            int bar = entry.indexOf("|SIZE:");
            String name = bar < 0 ? entry : entry.substring(0, bar);
            String size = bar < 0 ? "" : entry.substring(bar + "|SIZE:".length());
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
            if (!name.isEmpty()) {
                files.add(new PrinterFiles(name, size));
            }
            start = text.indexOf("[FILE:", end);
        }
        return files;
    }
}
