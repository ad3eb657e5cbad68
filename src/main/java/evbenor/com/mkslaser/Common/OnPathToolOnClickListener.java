package evbenor.com.mkslaser.Common;

/**
 * Callback fired when a path tool item is clicked, with its key and value.
 */
public interface OnPathToolOnClickListener {
    void onItemClick(String key, int value);
}
