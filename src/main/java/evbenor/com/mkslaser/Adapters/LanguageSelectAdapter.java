/*
 * Each row is the platform's one-line text item, showing a LanInfo's name.
 */
package evbenor.com.mkslaser.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import evbenor.com.mkslaser.Models.LanInfo;

/**
 * List rows of languages, one name per row.
 */
public class LanguageSelectAdapter extends ArrayAdapter<LanInfo> {

    public LanguageSelectAdapter(Context context, List<LanInfo> languages) {
        super(context, android.R.layout.simple_list_item_1, languages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses a TextView row and fills it from toString; the name
        // overwrites that text.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
