package evbenor.com.mkslaser.Common;

/**
 * Callback fired when a font or filter list item is clicked, with its list position.
 */
public interface OnFitListOnClickListener {
    void onItemClick(String data, int position);
}
