package evbenor.com.mkslaser.Models;

import android.graphics.Bitmap;

/**
 * A row of the saved-project grid: the decoded thumbnail, the project name and the selection flag.
 */
public class DrawProjectInfo {
    private Bitmap bitmap;
    private String name;
    private boolean isSelected = false;

    public DrawProjectInfo(Bitmap bitmap, String name) {
        this.bitmap = bitmap;
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getName() {
        return name;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
