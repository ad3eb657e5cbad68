/*
 * Declares what an item shown on an MksDrawView must offer: a link back to that view, location,
 * pivot and rotation, clipping, color, shape, pen, size and scale, add and remove callbacks,
 * drawing onto a Canvas, a refresh hook, listener registration and an editable flag. The color,
 * shape, pen and listener types come from the doodle core package.
 */
package evbenor.com.mkslaser.views.mksdraw;

import android.graphics.Canvas;
import android.graphics.PointF;

import evbenor.com.mkslaser.views.doodle.core.IDoodleColor;
import evbenor.com.mkslaser.views.doodle.core.IDoodleItemListener;
import evbenor.com.mkslaser.views.doodle.core.IDoodlePen;
import evbenor.com.mkslaser.views.doodle.core.IDoodleShape;

public interface DrawItem {
   /**
    * Each item keeps a reference to its owning MksDrawView, set and read through this pair.
    */
   public void setMksDrawView(MksDrawView mksDrawView);
  public MksDrawView getMksDrawView();
   public float getPivotX();
   public float getPivotY();
    public PointF getLocation();
    public void setLocation(float x, float y);
    public void setPivotX(float pivotX);
    public void setPivotY(float y);
    public boolean isNeedClipOutside() ;

    public void setNeedClipOutside(boolean needClipOutside);
    public float getItemRotate();
    public void setItemRotate(float itemRotate);
    public void onAdd();

    public void onRemove();


    public IDoodleColor getColor();

    public void setColor(IDoodleColor color);


    public IDoodleShape getShape();


    public void setShape(IDoodleShape type);


    public IDoodlePen getPen();

    public void setPen(IDoodlePen pen);


    public void draw(Canvas canvas);


    public void drawAtTheTop(Canvas canvas);
    public void refresh();

    public float getSize();


    public void setSize(float size);


    public float getScale();


    public void setScale(float scale);


    public void addItemListener(IDoodleItemListener listener);


    public void removeItemListener(IDoodleItemListener listener);


    public boolean isEditable();


}
