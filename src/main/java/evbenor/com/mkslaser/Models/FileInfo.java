package evbenor.com.mkslaser.Models;

/**
 * A file entry: name, size text, path and whether it is selected.
 */
public class FileInfo {
    private String fileName;
    private String fileSize;
    private String filePath;
    private boolean isSelected;

    public FileInfo(String fileName, String fileSize, String filePath, boolean isSelected) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.filePath = filePath;
        this.isSelected = isSelected;
    }

    public String getFileName() {
        return fileName;
    }
}
