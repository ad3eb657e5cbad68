/*
 * Drives CodeActivity like a user, typing into its fields, ticking its type boxes and pressing
 * create or export, then decodes the bitmap shown or exported with the ZXing reader to check
 * format and payload. The code extra picks the QR screen or the barcode screen; the helpers read
 * the image view's drawable and treat anything but a bitmap as no code. Tests cover QR text, Wi-Fi
 * and contact payloads, four barcode types with their input filters, and the export result.
 */
package evbenor.com.mkslaser.Activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import evbenor.com.mkslaser.R;

/** The code maker's jobs through CodeActivity, read back with a barcode reader. */
@RunWith(RobolectricTestRunner.class)
public class CodeJobsTest {

    /**
     * Starts the activity through its full lifecycle with the code extra, "1" opening the QR
     * layout and "2" the barcode layout.
     */
    private static CodeActivity open(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeActivity.class).putExtra("code", code);
        return Robolectric.buildActivity(CodeActivity.class, intent).setup().get();
    }

    /**
     * Replaces the field's text as setText does, so the field's input filters apply to it.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** The code shown in the image view, or null while the placeholder shows. */
    private static Result shown(Activity a, int imageId) throws Exception {
        // Returns null only for a non-bitmap drawable; a bitmap holding no readable code makes
        // decode throw instead.
        Drawable d = ((ImageView) a.findViewById(imageId)).getDrawable();
        return d instanceof BitmapDrawable ? decode(((BitmapDrawable) d).getBitmap()) : null;
    }

    /** Reads the code with transparent pixels taken as white paper. */
    private static Result decode(Bitmap b) throws Exception {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] p = new int[w * h];
        b.getPixels(p, 0, w, 0, 0, w, h);
        for (int i = 0; i < p.length; i++) {
            // RGBLuminanceSource ignores alpha, so an alpha-zero pixel with black colour bits
            // would read as dark; it becomes opaque white.
            if (p[i] >>> 24 == 0) {
                p[i] = 0xFFFFFFFF;
            }
        }
        // TRY_HARDER makes the reader spend more effort on the rendered image.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, p))),
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    @Test
    public void qrCodeForTextWifiAndContact() throws Exception {
        CodeActivity a = open("1");
        assertEquals(View.VISIBLE, a.findViewById(R.id.code_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.line_layout).getVisibility());

        // A non-ASCII letter checks that the QR payload round-trips the text unchanged.
        type(a, R.id.code_EditText, "https://example.org/ä");
        a.findViewById(R.id.create_code).performClick();
        Result text = shown(a, R.id.code_pic);
        assertEquals(BarcodeFormat.QR_CODE, text.getBarcodeFormat());
        assertEquals("https://example.org/ä", text.getText());

        // Wi-Fi: the type switch clears the fields; both SSID and password are needed.
        a.findViewById(R.id.code_type2).performClick();
        // The type boxes act as one choice: ticking Wi-Fi unticks plain text.
        assertTrue(((CheckBox) a.findViewById(R.id.code_type2)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.code_type0)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.code_wifi_layout).getVisibility());
        assertEquals("", text(a, R.id.code_EditText));
        type(a, R.id.code_ssid, "Home");
        a.findViewById(R.id.create_code).performClick();
        // With only the SSID filled, create leaves the placeholder, so shown returns null.
        assertNull(shown(a, R.id.code_pic));
        type(a, R.id.code_pass, "abc123");
        // encryption_type1 gives T:WEP and, below, encryption_type2 gives T:nopass; the hidden box
        // adds H:true.
        a.findViewById(R.id.encryption_type1).performClick();
        ((CheckBox) a.findViewById(R.id.code_hidden)).setChecked(true);
        a.findViewById(R.id.create_code).performClick();
        assertEquals("WIFI:T:WEP;S:Home;P:abc123;H:true;", shown(a, R.id.code_pic).getText());
        a.findViewById(R.id.encryption_type2).performClick();
        a.findViewById(R.id.create_code).performClick();
        // The password stays in the payload even with nopass.
        assertEquals("WIFI:T:nopass;S:Home;P:abc123;H:true;", shown(a, R.id.code_pic).getText());

        a.findViewById(R.id.code_type3).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.code_card_layout).getVisibility());
        // Switching to the contact type clears the Wi-Fi fields.
        assertEquals("", text(a, R.id.code_ssid));
        type(a, R.id.code_name, "Ann");
        type(a, R.id.code_email, "ann@example.org");
        a.findViewById(R.id.create_code).performClick();
        // Each contact field becomes a labelled line ending in a newline.
        assertEquals("Name: Ann\nEmail: ann@example.org\n", shown(a, R.id.code_pic).getText());
    }

    @Test
    public void barcodeTypesAndTheirInputRules() throws Exception {
        CodeActivity a = open("2");
        assertEquals(View.VISIBLE, a.findViewById(R.id.line_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.code_layout).getVisibility());

        type(a, R.id.linecode_EditText, "MKS-7");
        // The hyphenated text is refused whole, leaving the field empty, while MKS7 is kept and
        // encoded as Code 128.
        assertEquals("", text(a, R.id.linecode_EditText));
        type(a, R.id.linecode_EditText, "MKS7");
        a.findViewById(R.id.linecreate_code).performClick();
        Result code128 = shown(a, R.id.linecode_pic);
        assertEquals(BarcodeFormat.CODE_128, code128.getBarcodeFormat());
        assertEquals("MKS7", code128.getText());

        a.findViewById(R.id.linecode_type1).performClick();
        // Changing barcode type clears the input.
        assertEquals("", text(a, R.id.linecode_EditText));
        type(a, R.id.linecode_EditText, "40063813339310");
        // The EAN-13 field keeps only the first 13 digits of a longer entry.
        assertEquals("4006381333931", text(a, R.id.linecode_EditText));
        a.findViewById(R.id.linecreate_code).performClick();
        Result ean = shown(a, R.id.linecode_pic);
        assertEquals(BarcodeFormat.EAN_13, ean.getBarcodeFormat());
        assertEquals("4006381333931", ean.getText());
        type(a, R.id.linecode_EditText, "400638133393");
        a.findViewById(R.id.linecreate_code).performClick();
        // Twelve digits give no code, and so does a changed last digit, which breaks the EAN-13
        // check digit.
        assertNull(shown(a, R.id.linecode_pic));
        type(a, R.id.linecode_EditText, "4006381333932");
        a.findViewById(R.id.linecreate_code).performClick();
        assertNull(shown(a, R.id.linecode_pic));

        a.findViewById(R.id.linecode_type2).performClick();
        // Twelve digits encode as UPC-A.
        type(a, R.id.linecode_EditText, "036000291452");
        a.findViewById(R.id.linecreate_code).performClick();
        Result upc = shown(a, R.id.linecode_pic);
        assertEquals(BarcodeFormat.UPC_A, upc.getBarcodeFormat());
        assertEquals("036000291452", upc.getText());

        a.findViewById(R.id.linecode_type3).performClick();
        assertTrue(((CheckBox) a.findViewById(R.id.linecode_type3)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.linecode_type2)).isChecked());
        type(a, R.id.linecode_EditText, "12345678");
        a.findViewById(R.id.linecreate_code).performClick();
        Result itf = shown(a, R.id.linecode_pic);
        // Eight digits encode as ITF and read back unchanged.
        assertEquals(BarcodeFormat.ITF, itf.getBarcodeFormat());
        assertEquals("12345678", itf.getText());
    }

    @Test
    public void exportReturnsTheLastCodeAsPngPath() throws Exception {
        CodeActivity a = open("1");
        // With no code made yet, export does nothing visible and the activity stays open.
        a.findViewById(R.id.btn_export).performClick();
        assertFalse(a.isFinishing());

        type(a, R.id.code_EditText, "laser");
        a.findViewById(R.id.create_code).performClick();
        a.findViewById(R.id.btn_export).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Export finishes with RESULT_OK and the saved PNG's path in the bitmap_file_path extra.
        String path = shadowOf(a).getResultIntent().getStringExtra("bitmap_file_path");
        Bitmap exported = BitmapFactory.decodeFile(path);
        // The exported image is 600 pixels wide and still decodes to the same text.
        assertEquals(600, exported.getWidth());
        assertEquals("laser", decode(exported).getText());
    }
}
