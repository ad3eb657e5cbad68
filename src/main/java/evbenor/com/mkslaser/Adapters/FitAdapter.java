/*
 * Keeps the caller's list and one selected index. Binding marks the row at that index. A tap moves
 * the index, rebinds the old and new rows so their marks are redrawn, then tells the listener if
 * one is set.
 */
package evbenor.com.mkslaser.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import evbenor.com.mkslaser.Common.OnFitListOnClickListener;
import evbenor.com.mkslaser.Models.FitInfo;
import evbenor.com.mkslaser.R;

/**
 * Horizontal list of image filters: icon and label. The tapped cell becomes the selected one and
 * is reported with its label and position.
 */
public class FitAdapter extends RecyclerView.Adapter<FitAdapter.ViewHolder> {
    private List<FitInfo> itemList;
    /**
     * Starts at 0, so the first entry shows as selected before any tap.
     */
    private int selectedPosition = 0;

    private OnFitListOnClickListener onFitListOnClickListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.fit_image);
            textView = itemView.findViewById(R.id.fit_text);
        }
    }

    public FitAdapter(List<FitInfo> itemList) {
        this.itemList = itemList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fit_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        FitInfo item = itemList.get(position);
        holder.imageView.setImageResource(item.getImage());
        holder.textView.setText(item.getText());
        // Rows are recycled, so the selected state is set on every bind, true or false.
        holder.itemView.setSelected(selectedPosition == position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int old = selectedPosition;
                // Read from the holder at tap time, as a position captured at bind can be stale
                // after the list shifts.
                selectedPosition = holder.getAdapterPosition();
                // Example: with 0 selected, a tap on row 3 rebinds rows 0 and 3 and reports (label
                // of 3, 3). Tapping the selected row rebinds it twice and reports it again.
                notifyItemChanged(old);
                notifyItemChanged(selectedPosition);
                if (onFitListOnClickListener != null) {
                    onFitListOnClickListener.onItemClick(itemList.get(selectedPosition).getText(), selectedPosition);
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
}
