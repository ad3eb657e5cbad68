/*
 * Binds a list of PrinterFiles to rows showing each file's name and size, and forwards row taps to
 * an optional listener together with the tapped item and its position. A touch listener on each
 * row highlights the file icon while the row is pressed.
 */
package evbenor.com.mkslaser.Adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;

// 文件列表
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.MyHolder> {
    /**
     * The caller's list is kept by reference, so the adapter shows whatever that list holds when
     * rows are bound.
     */
    private List<PrinterFiles> mList;
    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;
    class MyHolder extends RecyclerView.ViewHolder {
        TextView fileName, fileSize;
        ImageView fileIcon;

        public MyHolder(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.file_list_fileName);
            fileSize = itemView.findViewById(R.id.file_list_fileSize);
            fileIcon = itemView.findViewById(R.id.file_list_fileIcon);

            // The icon's selected state is set on press and cleared on release or cancel, so its
            // drawable can show a pressed look. Returning false leaves the event unconsumed, so
            // normal click handling still runs and the row's click listener fires.
            itemView.setOnTouchListener((view, event) -> {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: //按下动作
                        fileIcon.setSelected(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: //抬起动作
                        fileIcon.setSelected(false);
                        break;
                }
                return false;
            });
        }
    }

    public FileListAdapter(List<PrinterFiles> mList) {
        this.mList = mList;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_item, parent, false);
        MyHolder holder = new MyHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        holder.fileName.setText(mList.get(position).getFileName());
        holder.fileSize.setText(mList.get(position).getFileSize());
        // A new listener is attached on every bind and captures the position from bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until setOnItemClick supplies a listener.
                if (onRecyclerViewOnClickListener != null) {
                    onRecyclerViewOnClickListener.onItemClick(v,mList.get(position), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    public void setOnItemClick(OnRecyclerViewOnClickListener onRecyclerViewOnClickListener) {
        this.onRecyclerViewOnClickListener = onRecyclerViewOnClickListener;
    }
}
