package evbenor.com.mkslaser.Common;

/**
 * Callback fired when a path tool item is clicked, with its list position.
 */
public interface OnPathToolOnClickListener {
    void onItemClick(String s, int position);
}
