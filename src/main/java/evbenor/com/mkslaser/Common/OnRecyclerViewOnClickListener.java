package evbenor.com.mkslaser.Common;

import android.view.View;

import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;

/**
 * Click callback of the lists and popups; the overload tells what kind of item was clicked.
 */
public interface OnRecyclerViewOnClickListener {
    void onItemClick(View v, String data, int position);

    void onItemClick(View v, FileInfo data, int position);

    void onItemClick(View v, PrinterFiles data, int position);
}
