/*
 * Chooses a wheel's background drawable by skin. The Common and Holo skins get drawables that also
 * take the initial and selected positions. Any other skin gets a WheelDrawable built from size and
 * style only.
 */
package evbenor.com.mkslaser.views.wheelview.graphics;

import android.graphics.drawable.Drawable;

import evbenor.com.mkslaser.views.wheelview.widget.WheelView;

public class DrawableFactory {
    public static Drawable createDrawable(WheelView.Skin skin, int w, int h, WheelView.WheelViewStyle style ,int initialPosition, int mSelectItem) {
        if(skin.equals(WheelView.Skin.Common)){
            return new CommonDrawable(w,h, style ,initialPosition, mSelectItem);
        }else if(skin.equals(WheelView.Skin.Holo)) {
            return new HoloDrawable(w,h, style, initialPosition, mSelectItem);
        }
        return new WheelDrawable(w,h, style);
    }
}
