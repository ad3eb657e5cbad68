/*
 * Binds WheelData entries to WheelItem rows, reusing a recycled row when one is given. Each
 * entry's id goes to setImage and its name to setText. mList comes from the base adapter, and a
 * recycled view must be a WheelItem for the cast.
 */
package evbenor.com.mkslaser.views.wheelview.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import evbenor.com.mkslaser.views.wheelview.common.WheelData;
import evbenor.com.mkslaser.views.wheelview.widget.WheelItem;

public class SimpleWheelAdapter extends BaseWheelAdapter<WheelData>{

    private Context mContext;

    public SimpleWheelAdapter(Context context){
        mContext=context;
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = new WheelItem(mContext);
        }
        WheelItem item = (WheelItem) convertView;
        item.setImage(mList.get(position).getId());
        item.setText(mList.get(position).getName());
        return convertView;
    }
}
