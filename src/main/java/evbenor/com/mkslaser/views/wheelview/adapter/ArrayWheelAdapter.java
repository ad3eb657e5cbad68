/*
 * Adapts a list of any type to wheel rows. bindView reuses the recycled row or creates a
 * WheelItem, then shows the item at position: CharSequence items are used as they are, and other
 * items through toString.
 */
package evbenor.com.mkslaser.views.wheelview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import evbenor.com.mkslaser.views.wheelview.widget.WheelItem;

/**
 * 默认情况下，该适配器使用WheelItem显示，用户可以继承此类重写bindView方法来自定义项显示。
 * 具体实现参考{@link SimpleWheelAdapter}
 */

public class ArrayWheelAdapter<T> extends BaseWheelAdapter<T> {

    private Context mContext;

    public ArrayWheelAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new WheelItem(mContext);
        }
        WheelItem itemView = (WheelItem) convertView;
        T item = getItem(position);
        // A null item sets no text, so a recycled row keeps its earlier text.
        if (item != null) {
            if (item instanceof CharSequence) {
                itemView.setText((CharSequence) item);
            } else {
                itemView.setText(item.toString());
            }
        }
        return convertView;
    }
}
