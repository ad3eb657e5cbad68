package evbenor.com.mkslaser.Models;

/**
 * An entry of the font and filter lists: a label and, for filters, an icon drawable.
 */
public class FitInfo {
    private int image;
    private String text;

    public FitInfo(String text) {
        this.text = text;
    }

    public FitInfo(int image, String text) {
        this.image = image;
        this.text = text;
    }

    public int getImage() {
        return image;
    }

    public String getText() {
        return text;
    }
}
