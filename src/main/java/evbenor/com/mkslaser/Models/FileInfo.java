package evbenor.com.mkslaser.Models;

/**
 * A file entry. Only its name is read; size text, path and selection are given but not kept.
 */
public class FileInfo {
    private String fileName;

    public FileInfo(String fileName, String fileSize, String filePath, boolean isSelected) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
