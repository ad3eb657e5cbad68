/*
 * Lets the user build a QR code or a linear barcode from typed input, preview it, and hand the
 * resulting image back to the calling screen. The "code" extra in onCreate picks which of the two
 * panels is visible. Groups of check boxes act as single-choice selectors: each click stores a
 * string tag ("0".."3") and calls CheckBoxUtil with the box list and that tag. The create buttons
 * read the tag, build the content string and pass it to DrawActivity.createQRCode. Every
 * generation first resets the shared mBitmap, and the export button writes mBitmap to a PNG file
 * and returns its path with RESULT_OK.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.CheckBoxUtil;

public class CodeActivity extends BaseActivity implements  View.OnClickListener {
    private LinearLayout code_layout;
    private LinearLayout line_layout;
    private LinearLayout code_text_layout;
    private LinearLayout code_wifi_layout;
    private LinearLayout code_card_layout;
    private CheckBox code_type0;
    private CheckBox code_type1;
    private CheckBox code_type2;
    private CheckBox code_type3;
    /**
     * The four QR type boxes, kept in the order code_type0..3 so the list lines up with the values
     * of typeTag.
     */
    private List<CheckBox> codeTypeRadios = new ArrayList<>();
    /**
     * QR content kind chosen in onClick: "0" and "1" both build plain text, "2" builds a Wi-Fi
     * string and "3" builds a contact card.
     */
    private String typeTag = "0";
    private Button btn_export;
    private Button create_code;
    private ImageView code_pic;
    private EditText code_EditText;
    private CheckBox encryption_type0;
    private CheckBox encryption_type1;
    private CheckBox encryption_type2;
    private List<CheckBox> encryptionTypeRadios = new ArrayList<>();
    /**
     * Chooses the T: field of the Wi-Fi string: "0" gives WPA/WPA2, "1" WEP and "2" nopass.
     */
    private String encryptionTag = "0";
    private EditText code_ssid;
    private EditText code_pass;
    private CheckBox code_hidden;
    private EditText code_name;
    private EditText code_phone;
    private EditText code_email;
    private EditText code_wechat;
    private EditText code_qq;
    private EditText code_website;
    private CheckBox linecode_type0;
    private CheckBox linecode_type1;
    private CheckBox linecode_type2;
    private CheckBox linecode_type3;
    private List<CheckBox> linecodeTypeRadios = new ArrayList<>();
    /**
     * Chooses the barcode format in createLineCodeText: "0" CODE_128, "1" EAN_13, "2" UPC_A and
     * "3" ITF.
     */
    private String linecodeTag = "0";
    private Button linecreate_code;
    private ImageView linecode_pic;
    private EditText linecode_EditText;
    /**
     * Last image made by either panel. Every create method sets it to null before it tries again,
     * so it is null after an empty or rejected input, and export does nothing while it is null.
     */
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        initView();

        Intent intent = getIntent();
        String code = intent.getStringExtra("code");
        // initView hides both panels first, so a "code" value other than "1" or "2" leaves both of
        // them hidden.
        if (!code.isEmpty()) {
            if (code.equals("1")) {
                code_layout.setVisibility(View.VISIBLE);
            } else if (code.equals("2")) {
                line_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up every view, wires click handlers and puts each selector into its default state. The
     * defaults must match the initial tags: the text sub-panel is visible for typeTag "0", and the
     * linear input gets the CODE_128 filters for linecodeTag "0".
     */
    private void initView() {
        // QR code layout
        code_layout = findViewById(R.id.code_layout);
        code_layout.setVisibility(View.GONE);
        // Linear code layout
        line_layout = findViewById(R.id.line_layout);
        line_layout.setVisibility(View.GONE);

        code_text_layout = findViewById(R.id.code_text_layout);
        code_text_layout.setVisibility(View.VISIBLE);
        code_wifi_layout = findViewById(R.id.code_wifi_layout);
        code_wifi_layout.setVisibility(View.GONE);
        code_card_layout = findViewById(R.id.code_card_layout);
        code_card_layout.setVisibility(View.GONE);

        code_type0 = findViewById(R.id.code_type0);
        code_type0.setOnClickListener(this);
        code_type1 = findViewById(R.id.code_type1);
        code_type1.setOnClickListener(this);
        code_type2 = findViewById(R.id.code_type2);
        code_type2.setOnClickListener(this);
        code_type3 = findViewById(R.id.code_type3);
        code_type3.setOnClickListener(this);
        codeTypeRadios.add(code_type0);
        codeTypeRadios.add(code_type1);
        codeTypeRadios.add(code_type2);
        codeTypeRadios.add(code_type3);
        // Runs only after all four boxes are in the list, so the helper can see the whole group
        // when it applies typeTag.
        CheckBoxUtil.checkOne(codeTypeRadios, typeTag);

        btn_export = findViewById(R.id.btn_export);
        btn_export.setOnClickListener(this);
        create_code = findViewById(R.id.create_code);
        create_code.setOnClickListener(this);
        code_pic = findViewById(R.id.code_pic);
        code_EditText = findViewById(R.id.code_EditText);

        encryption_type0 = findViewById(R.id.encryption_type0);
        encryption_type0.setOnClickListener(this);
        encryption_type1 = findViewById(R.id.encryption_type1);
        encryption_type1.setOnClickListener(this);
        encryption_type2 = findViewById(R.id.encryption_type2);
        encryption_type2.setOnClickListener(this);
        encryptionTypeRadios.add(encryption_type0);
        encryptionTypeRadios.add(encryption_type1);
        encryptionTypeRadios.add(encryption_type2);
        CheckBoxUtil.checkOne(encryptionTypeRadios, encryptionTag);
        code_ssid = findViewById(R.id.code_ssid);
        code_pass = findViewById(R.id.code_pass);
        code_hidden = findViewById(R.id.code_hidden);
        code_hidden.setChecked(false);

        code_name = findViewById(R.id.code_name);
        code_phone = findViewById(R.id.code_phone);
        code_email = findViewById(R.id.code_email);
        code_wechat = findViewById(R.id.code_wechat);
        code_qq = findViewById(R.id.code_qq);
        code_website = findViewById(R.id.code_website);

        linecode_type0 = findViewById(R.id.linecode_type0);
        linecode_type0.setOnClickListener(this);
        linecode_type1 = findViewById(R.id.linecode_type1);
        linecode_type1.setOnClickListener(this);
        linecode_type2 = findViewById(R.id.linecode_type2);
        linecode_type2.setOnClickListener(this);
        linecode_type3 = findViewById(R.id.linecode_type3);
        linecode_type3.setOnClickListener(this);
        linecodeTypeRadios.add(linecode_type0);
        linecodeTypeRadios.add(linecode_type1);
        linecodeTypeRadios.add(linecode_type2);
        linecodeTypeRadios.add(linecode_type3);
        CheckBoxUtil.checkOne(linecodeTypeRadios, linecodeTag);
        linecreate_code = findViewById(R.id.linecreate_code);
        linecreate_code.setOnClickListener(this);
        linecode_pic = findViewById(R.id.linecode_pic);
        linecode_EditText = findViewById(R.id.linecode_EditText);

        // These are the same filters that the linecode_type0 branch of onClick installs: letters
        // and digits only, at most 100 characters.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
                String enCond = "[a-zA-Z0-9]+";
                // By InputFilter rules, returning null accepts the inserted text and returning ""
                // replaces it with nothing. The whole inserted chunk is therefore dropped if any
                // character in it is not alphanumeric, so pasting "ab-1" inserts nothing. A
                // deletion passes an empty source, which fails the "+" pattern, but returning ""
                // still deletes the text.
                if (charSequence == null || charSequence.toString().matches(enCond)) {
                    return null;
                }
                return "";
            }
        };
        filters[1] = new InputFilter.LengthFilter(100);  // Set maximum number of characters to 100
        linecode_EditText.setFilters(filters);
    }

    /**
     * Encodes the text field as a 600x600 QR code. The placeholder drawable and a null mBitmap are
     * set first, so an empty field leaves nothing to export.
     */
    private void createCodeText() {
        mBitmap = null;
        code_pic.setImageDrawable(getResources().getDrawable(R.drawable.draw_photo));
        String content = code_EditText.getText().toString();
        if (content.isEmpty()) {
            return;
        }
        Bitmap bitmap = DrawActivity.createQRCode(content, 600, 600, BarcodeFormat.QR_CODE);
        if (bitmap != null) {
            mBitmap = bitmap;
            code_pic.setImageBitmap(bitmap);
        }
    }

    private void createCodeWifi() {
        mBitmap = null;
        code_pic.setImageDrawable(getResources().getDrawable(R.drawable.draw_photo));
        String ssid = code_ssid.getText().toString();
        if (ssid.isEmpty()) {
            return;
        }
        String pass = code_pass.getText().toString();
        // An empty password stops generation for every encryption tag, including "2" (nopass).
        if (pass.isEmpty()) {
            return;
        }
        // If encryptionTag ever holds a value outside "0".."2", the switch matches no case and
        // this default stays in place.
        String type = "WPA/WPA2";
        switch (encryptionTag) {
            case "0":
                type = "WPA/WPA2";
                break;
            case "1":
                type = "WEP";
                break;
            case "2":
                type = "nopass";
                break;
        }
        // For SSID "Home", password "abc123", tag "0" and not hidden, this gives
        // "WIFI:T:WPA/WPA2;S:Home;P:abc123;H:false;". A backslash, semicolon, comma, colon or
        // double quote in SSID or password is escaped with a backslash.
        ssid = ssid.replaceAll("([\\\\;,:\"])", "\\\\$1");
        pass = pass.replaceAll("([\\\\;,:\"])", "\\\\$1");
        String content = "WIFI:T:" + type + ";S:" + ssid + ";P:" + pass + ";H:" + (code_hidden.isChecked() ? "true" : "false") + ";";
        Bitmap bitmap = DrawActivity.createQRCode(content, 600, 600, BarcodeFormat.QR_CODE);
        if (bitmap != null) {
            mBitmap = bitmap;
            code_pic.setImageBitmap(bitmap);
        }
    }

    /**
     * Builds a plain-text card with one "Label: value" line per field. Name is required, and empty
     * optional fields are left out.
     */
    private void createCodeCard() {
        mBitmap = null;
        code_pic.setImageDrawable(getResources().getDrawable(R.drawable.draw_photo));
        String name = code_name.getText().toString();
        if (name.isEmpty()) {
            return;
        }
        // For name "Ann", phone "123" and every other field empty, the final content is "Name:
        // Ann\nPhone: 123\n".
        String content = "Name: " + name + "\n";
        String phone = code_phone.getText().toString();
        if (!phone.isEmpty()) {
            content += "Phone: " + phone + "\n";
        }
        String email = code_email.getText().toString();
        if (!email.isEmpty()) {
            content += "Email: " + email + "\n";
        }
        String wechat = code_wechat.getText().toString();
        if (!wechat.isEmpty()) {
            content += "Wechat: " + wechat + "\n";
        }
        String qq = code_qq.getText().toString();
        if (!qq.isEmpty()) {
            content += "QQ: " + qq + "\n";
        }
        String website = code_website.getText().toString();
        if (!website.isEmpty()) {
            content += "Website: " + website + "\n";
        }
        Bitmap bitmap = DrawActivity.createQRCode(content, 600, 600, BarcodeFormat.QR_CODE);
        if (bitmap != null) {
            mBitmap = bitmap;
            code_pic.setImageBitmap(bitmap);
        }
    }

    /**
     * Called whenever the QR type changes, so no image or input from the previous type is kept. It
     * leaves the linear barcode field, the encryption choice and the hidden flag as they are.
     */
    private void clearText() {
        mBitmap = null;
        code_pic.setImageDrawable(getResources().getDrawable(R.drawable.draw_photo));
        code_EditText.setText("");
        code_ssid.setText("");
        code_pass.setText("");
        code_name.setText("");
        code_phone.setText("");
        code_email.setText("");
        code_wechat.setText("");
        code_qq.setText("");
        code_website.setText("");
    }

    /**
     * Encodes the linear field with the format chosen by linecodeTag and draws it at 600x300,
     * which is wider than it is tall.
     */
    private void createLineCodeText() {
        mBitmap = null;
        linecode_pic.setImageDrawable(getResources().getDrawable(R.drawable.draw_photo));
        String content = linecode_EditText.getText().toString();
        if (content.isEmpty()) {
            return;
        }
        BarcodeFormat format = BarcodeFormat.CODE_128;
        switch (linecodeTag) {
            case "0":
                format = BarcodeFormat.CODE_128;
                break;
            case "1":
                format = BarcodeFormat.EAN_13;
                // The length filter only caps the length at 13, so a shorter entry is caught here.
                // It returns with mBitmap still null and the placeholder still shown.
                if (content.length()!=13) return;
                break;
            case "2":
                format = BarcodeFormat.UPC_A;
                if (content.length()!=12) return;
                break;
            case "3":
                format = BarcodeFormat.ITF;
                break;
        }
        Bitmap bitmap = DrawActivity.createQRCode(content, 600, 300, format);
        if (bitmap != null) {
            mBitmap = bitmap;
            linecode_pic.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        // Selector branches update their tag and the visible UI. The create and export branches
        // read those tags and mBitmap.
        switch (v.getId()) {
            case R.id.code_type0:
                // First every box in the group is cleared, then the tag is stored and the clicked
                // box is checked, and finally the helper is called with the new tag.
                CheckBoxUtil.unCheck(codeTypeRadios);
                typeTag = "0";
                code_type0.setChecked(true);
                CheckBoxUtil.checkOne(codeTypeRadios, typeTag);
                code_text_layout.setVisibility(View.VISIBLE);
                code_wifi_layout.setVisibility(View.GONE);
                code_card_layout.setVisibility(View.GONE);
                // Switching type discards any generated image, so export cannot send a code that
                // belongs to the previous type.
                clearText();
                break;
            case R.id.code_type1:
                CheckBoxUtil.unCheck(codeTypeRadios);
                typeTag = "1";
                code_type1.setChecked(true);
                CheckBoxUtil.checkOne(codeTypeRadios, typeTag);
                code_text_layout.setVisibility(View.VISIBLE);
                code_wifi_layout.setVisibility(View.GONE);
                code_card_layout.setVisibility(View.GONE);
                clearText();
                break;
            case R.id.code_type2:
                CheckBoxUtil.unCheck(codeTypeRadios);
                code_type2.setChecked(true);
                typeTag = "2";
                CheckBoxUtil.checkOne(codeTypeRadios, typeTag);
                code_text_layout.setVisibility(View.GONE);
                code_wifi_layout.setVisibility(View.VISIBLE);
                code_card_layout.setVisibility(View.GONE);
                clearText();
                break;
            case R.id.code_type3:
                CheckBoxUtil.unCheck(codeTypeRadios);
                code_type3.setChecked(true);
                typeTag = "3";
                CheckBoxUtil.checkOne(codeTypeRadios, typeTag);
                code_text_layout.setVisibility(View.GONE);
                code_wifi_layout.setVisibility(View.GONE);
                code_card_layout.setVisibility(View.VISIBLE);
                clearText();
                break;
            // Only the tag changes here. An existing Wi-Fi code is not rebuilt, so the new
            // encryption appears only after create is pressed again.
            case R.id.encryption_type0:
                CheckBoxUtil.unCheck(encryptionTypeRadios);
                encryption_type0.setChecked(true);
                encryptionTag = "0";
                CheckBoxUtil.checkOne(encryptionTypeRadios, encryptionTag);
                break;
            case R.id.encryption_type1:
                CheckBoxUtil.unCheck(encryptionTypeRadios);
                encryption_type1.setChecked(true);
                encryptionTag = "1";
                CheckBoxUtil.checkOne(encryptionTypeRadios, encryptionTag);
                break;
            case R.id.encryption_type2:
                CheckBoxUtil.unCheck(encryptionTypeRadios);
                encryption_type2.setChecked(true);
                encryptionTag = "2";
                CheckBoxUtil.checkOne(encryptionTypeRadios, encryptionTag);
                break;
            case R.id.linecode_type0:
                CheckBoxUtil.unCheck(linecodeTypeRadios);
                linecodeTag = "0";
                CheckBoxUtil.checkOne(linecodeTypeRadios, linecodeTag);
                // The text is cleared before the filters are swapped. Filters act only on new
                // edits, so text typed under the old rules would otherwise stay in the field
                // unchecked.
                linecode_EditText.setText("");
                InputFilter[] filters0 = new InputFilter[2];
                filters0[0] = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
                        String enCond = "[a-zA-Z0-9]+";
                        if (charSequence == null || charSequence.toString().matches(enCond)) {
                            return null;
                        }
                        return "";
                    }
                };
                filters0[1] = new InputFilter.LengthFilter(100);  // Set maximum number of characters to 100
                linecode_EditText.setFilters(filters0);
                break;
            case R.id.linecode_type1:
                CheckBoxUtil.unCheck(linecodeTypeRadios);
                linecode_type1.setChecked(true);
                linecodeTag = "1";
                CheckBoxUtil.checkOne(linecodeTypeRadios, linecodeTag);
                linecode_EditText.setText("");
                // Digits only, with the length capped at 13 to match the exact-length check for
                // EAN_13 in createLineCodeText.
                InputFilter[] filters1 = new InputFilter[2];
                filters1[0] = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
                        String enCond = "[0-9]+";
                        if (charSequence == null || charSequence.toString().matches(enCond)) {
                            return null;
                        }
                        return "";
                    }
                };
                filters1[1] = new InputFilter.LengthFilter(13);  // Set maximum number of characters to 13
                linecode_EditText.setFilters(filters1);
                break;
            case R.id.linecode_type2:
                CheckBoxUtil.unCheck(linecodeTypeRadios);
                linecode_type2.setChecked(true);
                linecodeTag = "2";
                CheckBoxUtil.checkOne(linecodeTypeRadios, linecodeTag);
                linecode_EditText.setText("");
                InputFilter[] filters2 = new InputFilter[2];
                filters2[0] = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
                        String enCond = "[0-9]+";
                        if (charSequence == null || charSequence.toString().matches(enCond)) {
                            return null;
                        }
                        return "";
                    }
                };
                // Capped at 12 digits, which matches the exact-length check for UPC_A.
                filters2[1] = new InputFilter.LengthFilter(12);  // Set maximum number of characters to 12
                linecode_EditText.setFilters(filters2);
                break;
            case R.id.linecode_type3:
                CheckBoxUtil.unCheck(linecodeTypeRadios);
                linecode_type3.setChecked(true);
                linecodeTag = "3";
                CheckBoxUtil.checkOne(linecodeTypeRadios, linecodeTag);
                linecode_EditText.setText("");
                InputFilter[] filters3 = new InputFilter[2];
                filters3[0] = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
                        String enCond = "[0-9]+";
                        if (charSequence == null || charSequence.toString().matches(enCond)) {
                            return null;
                        }
                        return "";
                    }
                };
                // Only digits are allowed, up to 16 of them. createLineCodeText has no
                // exact-length check for this format.
                filters3[1] = new InputFilter.LengthFilter(16);  // Set maximum number of characters to 16
                linecode_EditText.setFilters(filters3);
                break;
            case R.id.create_code:
                // Tags "0" and "1" go to the same text builder. An unknown tag matches no case and
                // nothing is generated.
                switch (typeTag) {
                    case "0":
                    case "1":
                        createCodeText();
                        break;
                    case "2":
                        createCodeWifi();
                        break;
                    case "3":
                        createCodeCard();
                        break;
                }
                break;
            case R.id.linecreate_code:
                createLineCodeText();
                break;
            case R.id.btn_export:
                // mBitmap holds whichever panel generated last, so the image exported is the most
                // recent successful result from either panel.
                if (mBitmap == null) {
                    return;
                }
                File savedFile = saveBitmapToFile(mBitmap);

                Intent intent = new Intent();
                // The caller gets a file path rather than the Bitmap itself in the Intent.
                intent.putExtra("bitmap_file_path", savedFile.getAbsolutePath());

                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Writes the bitmap as a PNG into the app's external files directory under one fixed name, so
     * each export overwrites the previous one. On an IOException the stack trace is printed and
     * the same File object is still returned.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        File file = new File(getExternalFilesDir(null), "bitmap_image.png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
