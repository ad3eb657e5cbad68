/*
 * Binds drawable resource ids, one image per cell, and passes taps to one optional listener, which
 * decides what the id means.
 */
package evbenor.com.mkslaser.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.R;

/**
 * Grid of clip-art drawables. A tap on an image reports the image view, the drawable id as a
 * String and the position.
 */
public class MeterailListAdapter extends RecyclerView.Adapter<MeterailListAdapter.ViewHolder> {

    /**
     * The caller's list, not a copy; changes show only after the caller notifies the adapter.
     */
    private List<Integer> mDrawableIds;
    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.tv_image);
        }
    }

    public MeterailListAdapter(List<Integer> drawableIds) {
        this.mDrawableIds = drawableIds;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meterail_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The same id sets the image and, as decimal text through String.valueOf, goes to the
        // listener.
        final int resId = mDrawableIds.get(position);
        holder.imageView.setImageResource(resId);
        // The listener sits on the image view, so v in the callback is that ImageView.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRecyclerViewOnClickListener != null) {
                    // position was captured at bind time, so it matches the list only while no
                    // rows are inserted or removed without a full rebind.
                    onRecyclerViewOnClickListener.onItemClick(v, String.valueOf(resId), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDrawableIds.size();
    }

    public void setOnItemClick(OnRecyclerViewOnClickListener onRecyclerViewOnClickListener) {
        this.onRecyclerViewOnClickListener = onRecyclerViewOnClickListener;
    }
}
