/*
 * Builds a full-width bottom popup with ten language entries and shows them through
 * LanguageSelectAdapter: nine fixed names with their codes, plus an automatic entry whose label
 * comes from a string resource. A tap on a row passes that LanInfo and its position to the
 * listener set with setOnItemClickListener. The tap does not close the popup, so the caller must
 * dismiss it. The cancel row, a touch outside, or a second showPopupWindow call closes it.
 */
package evbenor.com.mkslaser.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Adapters.LanguageSelectAdapter;
import evbenor.com.mkslaser.Common.OnLanguageViewOnClickListener;
import evbenor.com.mkslaser.Models.LanInfo;
import evbenor.com.mkslaser.R;

/**
 * Language choice: a list of LanInfo, each reported with its list position. The caller dismisses
 * it; the cancel row and a touch outside dismiss it too.
 */
public class LanguagePopupWindowNew extends PopupWindow implements View.OnClickListener {
    /**
     * The order of this list is the contract with the listener. Positions run from 0 for the first
     * entry to 9 for the automatic one, and the adapter reads this same list, so reordering it
     * changes every reported position.
     */
    private final List<LanInfo> mLanguages = new ArrayList<>();
    private OnLanguageViewOnClickListener onLanguageViewOnClickListener;

    public LanguagePopupWindowNew(Activity context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_language_new, null);
        setContentView(contentView);
        // Takes the display width so the panel spans the bottom edge; the height wraps the list.
        setWidth(context.getWindowManager().getDefaultDisplay().getWidth());
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, together with the non-null background set below, let a
        // touch outside the panel dismiss the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.PopupAnimation);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mLanguages.add(new LanInfo("中文", "zh"));
        mLanguages.add(new LanInfo("English", "en"));
        mLanguages.add(new LanInfo("Deutsch", "de"));
        mLanguages.add(new LanInfo("Español", "es"));
        mLanguages.add(new LanInfo("Français", "fr"));
        mLanguages.add(new LanInfo("Italiano", "it"));
        mLanguages.add(new LanInfo("日本語", "jp"));
        mLanguages.add(new LanInfo("한국인", "ko"));
        mLanguages.add(new LanInfo("Русский язык", "ru"));
        // Added last, so the automatic entry is always position 9; its label is localized, unlike
        // the fixed names above.
        mLanguages.add(new LanInfo(context.getString(R.string.language_auto), "auto"));

        ListView listView = contentView.findViewById(R.id.lv_language);
        listView.setAdapter(new LanguageSelectAdapter(context, mLanguages));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stays null until setOnItemClickListener is called, so taps made before that are
                // dropped.
                if (onLanguageViewOnClickListener != null) {
                    onLanguageViewOnClickListener.onItemClick(mLanguages.get(position), position);
                }
            }
        });
        contentView.findViewById(R.id.popup_language_cancel).setOnClickListener(this);
    }

    public void setOnItemClickListener(OnLanguageViewOnClickListener onLanguageViewOnClickListener) {
        this.onLanguageViewOnClickListener = onLanguageViewOnClickListener;
    }

    /** Shows the popup at the bottom, or dismisses it when it is showing. */
    public void showPopupWindow(View parent) {
        if (!isShowing()) {
            showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The cancel row is the only view registered with this listener, so every click that
        // arrives here means cancel.
        dismiss();
    }
}
