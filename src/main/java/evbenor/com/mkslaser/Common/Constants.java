/*
 * Holds the app-wide intent keys, request codes, socket event codes and link state that screens
 * and services share. Most entries are fixed constants. currentLaserInfo, IS_WIFI, CONNECT_MODE
 * and BLE_MODE are mutable statics that any class can reassign, so their value at a given moment
 * is whatever was written last.
 */
package evbenor.com.mkslaser.Common;

import java.util.Locale;

import evbenor.com.mkslaser.Models.LaserInfo;

/**
 * 常量
 */
public class Constants {

    /**
     * These are action and extra key names for a Bluetooth link. The names ending in 1 form a
     * second, separate set of keys.
     */
    public static final String BLUETOOTH_UNBIND = "BLUETOOTH_UNBIND";
    public static final String BLUETOOTH_SEND = "BLUETOOTH_SEND";
    public static final String BLUETOOTH_EXTRA = "BLUETOOTH_EXTRA";
    public static final String BLUETOOTH_UNBIND1 = "BLUETOOTH_UNBIND1";
    public static final String BLUETOOTH_SEND1 = "BLUETOOTH_SEND1";
    public static final String BLUETOOTH_EXTRA1 = "BLUETOOTH_EXTRA1";

    public static final String PHOTO_PATH_KEY = "PHOTO_PATH_KEY";
    public static final String FILE_PROVIDER_AUTHORITY = "evbenor.com.mkslaser.fileprovider";

    /**
     * These request codes must differ from each other, so that camera results can be told apart
     * from album results.
     */
    public static final int REQUEST_TAKE_PHOTO_CODE = 101;

    public static final int REQUEST_ALBUM_CODE = 102;

    public static final String APP_DOWNLOAD_PATH = "/mkslaser/download";

    /**
     * These are the socket event codes. The values 4 and 5 are not used, so any handler that
     * switches on them must match these exact numbers.
     */
    public static final int SOCKET_CONNECT = 0;
    public static final int SOCKET_DISCONNECT = 1;
    public static final int SOCKET_RECEIVE = 2;
    public static final int SOCKET_ERROR = 3;
    public static final int SOCKET_CONNECT_SUCCESS= 6;
    public static final int SOCKET_CONNECT_FAIL= 7;

    /**
     * One shared LaserInfo, created when the class loads.
     */
    public static LaserInfo currentLaserInfo = new LaserInfo();

    public static final String DRAW_CODE = "0";
    public static final String PHOTO_CODE = "1";
    public static final String ALBUM_CODE = "2";

    public static final java.util.Locale Locale_RUSSIA = new Locale("RU", "ru", "");
    public static final java.util.Locale Locale_Es = new Locale("ES", "es", "");

    /**
     * SliceService reads this flag to choose between an HTTP upload and reporting code 10.
     */
    public static boolean IS_WIFI = false;

    /**
     * The link in use: 0 Wi-Fi (NettyClient), 1 ESP32 BLE (BluetoothService), 2 Feasycom serial
     * Bluetooth (BluetoothFeasyService). Starts as the Bluetooth module kind, since IS_WIFI is false.
     */
    public static int CONNECT_MODE = 2;

    /**
     * The Bluetooth module kind from the "BLEMode" setting: 2 Feasycom (the default), 1 ESP32.
     */
    public static int BLE_MODE = 2;
}
