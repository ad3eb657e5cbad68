/*
 * Shows saved drawing projects as image tiles and supports a multi-select mode. SetSelectStatus
 * switches the mode on or off. While it is on, each tile shows a marker reflecting the project's
 * selected flag, and a tap toggles that flag before the listener is told the project name and
 * position. getSelectProjectList collects the flagged projects. The selection is stored on the
 * DrawProjectInfo objects themselves, so it survives rebinding and is visible to anyone holding
 * the same list.
 */
package evbenor.com.mkslaser.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.DrawProjectInfo;
import evbenor.com.mkslaser.R;

public class HomeRecyclerViewAdapter extends RecyclerView.Adapter<HomeRecyclerViewAdapter.ViewHolder> {

    private List<DrawProjectInfo> mProjectList;
    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;
    /**
     * Selection-mode flag; it controls whether markers are visible and whether taps toggle a
     * project's flag.
     */
    private Boolean selectStatus = false;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView, selectImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_image);
            selectImageView = itemView.findViewById(R.id.item_select);
        }
    }

    public HomeRecyclerViewAdapter(List<DrawProjectInfo> projectList) {
        this.mProjectList = projectList;
    }

    private List<Integer> imageList;
    private List<String> textList;

    public HomeRecyclerViewAdapter(List<Integer> imageList, List<String> textList) {
        this.imageList = imageList;
        this.textList = textList;
    }

    /**
     * Returns a new list of the flagged projects in display order, or an empty list if none are
     * flagged.
     */
    public List<DrawProjectInfo> getSelectProjectList(){
        List<DrawProjectInfo> list = new ArrayList<>();
        for (DrawProjectInfo d : mProjectList){
            if (d.getIsSelected()){
                list.add(d);
            }
        }
        return list;
    }

    /**
     * Turning the mode off clears every project's flag, so the next selection starts empty;
     * turning it on keeps existing flags. No notify call is made here, so tiles already on screen
     * keep their old marker visibility until they are rebound.
     */
    public void SetSelectStatus(Boolean status){
        selectStatus = status;
        if (!status){
            for (DrawProjectInfo d : mProjectList){
                d.setSelected(false);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item_recycler, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each tile shows the project's stored bitmap.
        holder.imageView.setImageBitmap(mProjectList.get(position).getBitmap());

        if(selectStatus){
            holder.selectImageView.setVisibility(View.VISIBLE);
            if (mProjectList.get(position).getIsSelected()){
                holder.selectImageView.setSelected(true);
            }else{
                holder.selectImageView.setSelected(false);
            }
        }else{
            holder.selectImageView.setVisibility(View.GONE);
        }


        // The listener is attached to the image rather than the whole row, so only taps on the
        // picture count.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRecyclerViewOnClickListener != null){
                    // A tap selects a project only in selection mode.
                    if (selectStatus) {
                        mProjectList.get(position).setSelected(!mProjectList.get(position).getIsSelected());
                    }
                    // The listener is called in both modes, with the project name rather than the
                    // project object.
                    onRecyclerViewOnClickListener.onItemClick(v,mProjectList.get(position).getName(),position);
                }
            }

        });

    }

    @Override
    public int getItemCount() {
        return mProjectList.size();
    }

    public void setOnItemClick(OnRecyclerViewOnClickListener onRecyclerViewOnClickListener) {
        this.onRecyclerViewOnClickListener = onRecyclerViewOnClickListener;
    }
}
