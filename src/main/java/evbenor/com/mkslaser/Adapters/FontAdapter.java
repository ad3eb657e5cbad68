/*
 * Lists four fixed font names and marks one row as chosen through the text view's selected state.
 * A tap moves the mark, redraws the previous and new rows, and reports the tapped position to an
 * optional listener along with an empty string. setSelectedPosition lets the caller preset which
 * row is marked.
 */
package evbenor.com.mkslaser.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Common.OnFitListOnClickListener;
import evbenor.com.mkslaser.Models.FitInfo;
import evbenor.com.mkslaser.R;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.ViewHolder> {
    private List<FitInfo> itemList;
    /**
     * Index of the marked row; it starts at 0, which is "Default".
     */
    private int selectedPosition = 0;

    private OnFitListOnClickListener onFitListOnClickListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.item_text);
        }
    }

    /**
     * The order matters: the positions 0 to 3 reported by clicks correspond to these entries in
     * this order.
     */
    public FontAdapter() {
        List<FitInfo> list = new ArrayList<>();
        list.add(new FitInfo("Default"));
        list.add(new FitInfo("Default Bold"));
        list.add(new FitInfo("Monospace"));
        list.add(new FitInfo("serif"));
        itemList = list;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.font_list_item, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FitInfo item = itemList.get(position);
        holder.textView.setText(item.getText());
        // The selected state lets the item's drawable or text colour show which font is current.
        if (selectedPosition == position){
            holder.textView.setSelected(true);
        }else{
            holder.textView.setSelected(false);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old index is kept so that both rows are rebound: the old one loses its mark
                // and the new one gains it.
                int previousPosition = selectedPosition;
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(previousPosition);
                notifyItemChanged(selectedPosition);
                // selectedPosition ends up as the position captured at bind time, which is also
                // the value passed to the listener.
                selectedPosition = position;
                if (onFitListOnClickListener != null) {
                    onFitListOnClickListener.onItemClick("",position);
                }
            }
        });
    }
    public void setOnItemClick(OnFitListOnClickListener onFitListOnClickListener) {
        this.onFitListOnClickListener = onFitListOnClickListener;
    }
    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * No notify call is made here, so the new mark appears only when rows are next bound.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
