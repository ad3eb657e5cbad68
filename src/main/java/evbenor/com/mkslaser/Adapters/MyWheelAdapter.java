/*
 * Supplies the text rows for a wheel view from the string list held by the base adapter, recycling
 * row views through a holder stored in each view's tag.
 */
package evbenor.com.mkslaser.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.views.wheelview.adapter.BaseWheelAdapter;

public class MyWheelAdapter extends BaseWheelAdapter<String> {

    private Context mContext;

    public MyWheelAdapter(Context context){
        this.mContext = context;
    }

    @Override
    protected View bindView(int position, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        // A null view means there is no recycled row. The new row gets its holder stored in its
        // tag, so later binds skip findViewById.
        if(view==null){
            holder = new ViewHolder();
            view= LayoutInflater.from(mContext).inflate(R.layout.wheelview_item_list,null);
            holder.textView = view.findViewById(R.id.item_name);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        // mList is inherited from BaseWheelAdapter and holds the strings shown on the wheel.
        holder.textView.setText( mList.get(position) );
        return view;
    }
    static class ViewHolder{
        TextView textView;
    }




}
