package evbenor.com.mkslaser.Activitys;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import evbenor.com.mkslaser.AppContext;

/**
 * Base of the app's screens: keeps AppContext.Activitylist up to date and asks for the runtime
 * permissions. Each request method returns true when the permission is already granted; otherwise
 * it starts the request and returns false, and the user taps again after granting.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.Activitylist.add(this);
    }

    @Override
    protected void onDestroy() {
        AppContext.Activitylist.remove(this);
        super.onDestroy();
    }

    /**
     * Camera, for taking photos (the gallery pick needs no more than this).
     */
    protected boolean requestCameraPermiss() {
        return requestPermiss(1, Manifest.permission.CAMERA);
    }

    /**
     * Location, which Bluetooth scanning needs.
     */
    protected boolean requestLocalPermiss() {
        return requestPermiss(2, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Bluetooth scan, a runtime permission from Android 12 (API 31) on.
     */
    protected boolean requestBleScanPermiss() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || requestPermiss(3, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Bluetooth connect, a runtime permission from Android 12 (API 31) on.
     */
    protected boolean requestBleConnectPermiss() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || requestPermiss(4, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** True when the first permission is granted; otherwise requests them all. */
    private boolean requestPermiss(int requestCode, String... permissions) {
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, permissions, requestCode);
        return false;
    }
}
