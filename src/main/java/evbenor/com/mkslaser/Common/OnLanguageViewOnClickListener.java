package evbenor.com.mkslaser.Common;

import evbenor.com.mkslaser.Models.LanInfo;

/**
 * Callback fired when a language is chosen in the language list.
 */
public interface OnLanguageViewOnClickListener {
    void onItemClick(LanInfo laInfo, int position);
}
