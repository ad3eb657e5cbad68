package evbenor.com.mkslaser.views.wheelview.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a WheelView. Besides the data rows it gives wheelSize / 2 blank rows above and below,
 * so that the first and the last row can reach the centre; subclasses only bind data rows.
 */
public abstract class BaseWheelAdapter<T> extends BaseAdapter {
    protected List<T> mList = new ArrayList<>();
    private int mBlankRows;

    /** Replaces the data rows. */
    public void setData(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    /** Visible rows of the wheel; wheelSize / 2 blank rows go above and below the data. */
    public void setWheelSize(int wheelSize) {
        mBlankRows = wheelSize / 2;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.isEmpty() ? 0 : mList.size() + 2 * mBlankRows;
    }

    /** The data row at this index (not a list position), or null outside the data. */
    @Override
    public T getItem(int position) {
        return position >= 0 && position < mList.size() ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isBlank(position) ? 1 : 0;
    }

    /** A blank row is the first data row bound and hidden, so every row has the same height. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean blank = isBlank(position);
        View view = bindView(blank ? 0 : position - mBlankRows, convertView, parent);
        view.setVisibility(blank ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    private boolean isBlank(int position) {
        return position < mBlankRows || position >= mBlankRows + mList.size();
    }

    /** Binds data row position (0 .. mList.size() - 1); convertView is null or a view it made. */
    protected abstract View bindView(int position, View convertView, ViewGroup parent);
}
