/*
 * Shows two laser options whose values persist in preferences: a cooling switch and a mode label.
 * initUI loads "LaserCool" (default false) and "LaserMode" (default "M4") into the views, and
 * writes each switch change straight back. Tapping the mode row opens a popup anchored to the root
 * layout. The popup reports the chosen row through onItemClick(View, String, int), which calls
 * setMode to store the mode, refresh the label and close the popup.
 */
package evbenor.com.mkslaser.Activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.views.LaserModePopupWindow;

public class SliceSettingsOptionActivity extends BaseActivity  implements View.OnClickListener , OnRecyclerViewOnClickListener {

    private View re_back_btn, laser_mode_btn;
    private Switch laser_cool_btn;
    private TextView laser_mode_View;
    private LaserModePopupWindow laserModeWindow;
    private View activityView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slice_settings_option);

        // initUI must run after setContentView, because every findViewById lookup depends on the
        // inflated layout.
        initUI();
    }

    public void initUI() {
        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);

        laser_mode_btn = findViewById(R.id.option_laser_mode_line);
        laser_mode_btn.setOnClickListener(this);

        laser_cool_btn = findViewById(R.id.option_laser_cool_line);
        boolean cool = PrefUtil.getInstance().get("LaserCool", false);
        // The stored value is applied before the listener is attached, so loading it does not
        // trigger a write back to preferences.
        laser_cool_btn.setChecked(cool);
        laser_cool_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtil.getInstance().put("LaserCool", isChecked);
            }
        });

        laser_mode_View = findViewById(R.id.option_laser_mode_text);
        String mode = PrefUtil.getInstance().get("LaserMode", "M4");
        laser_mode_View.setText(mode);

        laserModeWindow = new LaserModePopupWindow(this);
        // The popup reports selections to this activity, which implements the shared item-click
        // interface.
        laserModeWindow.setOnItemClickListener(this);

        // This root layout is the anchor the popup is shown against in onClick.
        activityView = findViewById(R.id.sliceSettingsOption_layout);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.re_back_btn:
                finish();
                break;

            case R.id.option_laser_mode_line:
                if (laserModeWindow != null) {
                    laserModeWindow.showPopupWindow(activityView);
                }
                break;
        }

    }

    /**
     * Position 1 stores "M3" and position 2 stores "M4". Any other position leaves the stored mode
     * as it is, but the label is still re-read (for example, position 0 with nothing stored shows
     * "M4") and the popup is still dismissed.
     */
    public void setMode(int position) {
        if (position == 1) {
            PrefUtil.getInstance().put("LaserMode", "M3");
        } else if (position == 2) {
            PrefUtil.getInstance().put("LaserMode", "M4");
        }
        String mode = PrefUtil.getInstance().get("LaserMode", "M4");
        laser_mode_View.setText(mode);
        laserModeWindow.dismiss();
    }

    /**
     * The file and printer-file callbacks belong to the shared click interface and do nothing on
     * this screen.
     */
    @Override
    public void onItemClick(View view, FileInfo fileInfo, int position) {

    }

    @Override
    public void onItemClick(View view, String s, int position) {
        setMode(position);
    }

    @Override
    public void onItemClick(View view, PrinterFiles printerFiles, int position) {

    }
}
