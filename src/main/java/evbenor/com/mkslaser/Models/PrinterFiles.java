package evbenor.com.mkslaser.Models;

/**
 * A file on the engraver's SD card: the bare name (no leading "/") and its size as listed.
 */
public class PrinterFiles {
    private String fileName;
    private String fileSize;

    public PrinterFiles(String fileName, String fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSize() {
        return fileSize;
    }
}
