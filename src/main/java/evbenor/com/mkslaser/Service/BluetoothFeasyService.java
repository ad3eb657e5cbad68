/*
 * Keeps a Bluetooth SPP (or optionally BLE) link to a laser controller alive from a foreground
 * service, sends text commands through two queues and streams files to the device. connect
 * installs library callbacks: on connection they reset the queues and start a status-poll thread
 * and a command-sender thread, and every received packet goes to preDealESPMassage. That method
 * either advances the file-transfer state held in write_file_current or parses status lines,
 * version lines and SD file listings. Results go to the static Handler as Message codes.
 * cleanConnect, which connect calls, must run before writeDataFast or clearing sendingList, and
 * getInstance(Handler) must have stored a handler before any callback fires.
 */
package evbenor.com.mkslaser.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cn.wandersnail.ble.Connection;

import com.feasycom.ble.controler.FscBleCentralApi;
import com.feasycom.ble.controler.FscBleCentralApiImp;
import com.feasycom.common.bean.ConnectType;
import com.feasycom.common.bean.FscDevice;
import com.feasycom.spp.controler.FscSppCentralApi;
import com.feasycom.spp.controler.FscSppCentralApiImp;
import com.feasycom.spp.controler.FscSppCentralCallbacksImp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.GcodeHelper;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;

/**
 * Most transfer and parsing state is static, and so is the Handler, so every caller of getInstance
 * shares one queue set and one message target.
 */
public class BluetoothFeasyService extends Service {

    /**
     * These two library singletons are shared. Text commands and the connection callbacks always
     * use the SPP one, while file bytes and connect go to SPP or BLE according to isSpp.
     */
    public  static FscBleCentralApi sFscBleCentralApi = FscBleCentralApiImp.getInstance();
    public static FscSppCentralApi sFscSppCentralApi = FscSppCentralApiImp.getInstance();
    public Connection connection;
    /**
     * Both worker loops run only while this is true. It is set in sppPeripheralConnected after the
     * queues are reset, and cleared by either disconnect callback.
     */
    public Boolean isConnect = false;
    private static BluetoothFeasyService bleService;
    private static boolean mIsBackground;
    /**
     * Set by an error reply, by the upload watchdog, or by setStopSendFile when the stop is not a
     * cancel; cleared when a new file transfer starts.
     */
    private static boolean mIsError;
    /**
     * Set only by setStopSendFile. It picks code 23 over 21 when a transfer ends in error, and it
     * stops progress messages in packetSend.
     */
    private static boolean misStopping;
    /**
     * Received text piles up here across packets until a "\r\n" arrives; an unfinished last line
     * is kept for the next packet.
     */
    private static String bleString = "";
    /**
     * Gathers reply text while the "isgettingFiles" preference is true, until "[SD Free:" shows
     * the listing is complete.
     */
    private static String espFileString = "";
    private static List<PrinterFiles> datas;
    /**
     * Controls the "?" polling loop; clearing it makes a running loop exit at its next one-second
     * check.
     */
    private boolean getStatus = true;
    private boolean isPrinting = false;
    private static Handler handler;
    private static boolean isJob;
    private static boolean misCancel;
    public FscDevice lastConnectDevice;
    private ParcelUuid writeCharacteristic;
    private ParcelUuid writeService;
    /**
     * The text queue behind writeData. cleanConnect replaces it, and sendCommandThead reads the
     * static field on each pass, so it picks up the new list.
     */
    private static List<String> commandList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stays null until cleanConnect creates it, so writeDataFast and sendCommandThead need a
     * connect first.
     */
    private static List<String> fastCommandList;
    private static List<byte[]> sendingList;
    private static boolean isConnecting;
    /**
     * Counts commands sent that expect a reply; any received packet sets it back to 0, and
     * sendData disconnects once it passes 10.
     */
    private static int hasSendCount;
    private final String requestId = UUID.randomUUID().toString();
    private String requestId_file_data = "single_write_file_data";
    private String requestId_file_start = "single_write_file_start";
    private String requestId_file_end = "single_write_file_end";
    private boolean sending;
    private long totalLength;
    private long sentLength;
    private long lastUpdateUiTime;
    private Thread myThread;
    StringBuilder fileContent = new StringBuilder();
    /**
     * Holds the file cut into chunks of at most 4096 bytes for the V3 transfer; each "ok" from the
     * device releases one chunk.
     */
    private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();
    private int packageSize = 0;
    private int sendingListCounts = 0;
    private int sendCounts = 0;
    private String currentFileName = "";
    private boolean isReConnectCurrentDevice = false;
    private int reConnectCounts = 0;
    public void setReConnectCounts(int counts) {
        Log.e("EasyBLE", "setReConnectCounts：counts="+counts);
        reConnectCounts = counts;
        Log.e("EasyBLE", "setReConnectCounts：reConnectCounts="+reConnectCounts);
    }
    /**
     * Sets three attempts and calls reconnect on the connection field, which has to be assigned
     * first or this throws.
     */
    public void reConnectCurrentDevice() {
        reConnectCounts = 3;
        isReConnectCurrentDevice = true;
        connection.reconnect();
    }

    /**
     * Defaults to SPP; false sends file bytes and the connect request through the BLE API instead.
     */
    private boolean isSpp = true;

    /**
     * Joins an "ok" that arrives split as "o" then "k\r\n" into "ok\r\n", so the ok check in
     * preDealESPMassage still matches.
     */
    private String sendingReceived = "";
    private int okCounts = 0;
    /**
     * Time of the last header or chunk send, used to keep V3 chunks at least 70 ms apart.
     */
    private long previousTimestamp = 0;
    //写命令
    public static final int write_file_start = 0;
    /**
     * Values of write_file_current; see below for the order they take.
     */
    public static final int write_file_data = 1;
    public static final int write_file_end = 2;
    public static final int pre_write_file_start = 3;
    public static final int pre_write_file_end = 4;
    /**
     * Transfer state: -1 when idle, pre_write_file_start once the header is sent, write_file_start
     * on the header's "ok", write_file_data while chunks go out, pre_write_file_end after the end
     * marker, and -1 again on the final "ok".
     */
    public static int write_file_current = -1;
    private int closingLightCounts = 0;
    /**
     * Set true when sendData sends a command starting with "[ESP486]"; nothing here clears it.
     */
    public boolean blePreStart486 = false;
    private final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID CHARACTERISTIC_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID CHARACTERISTIC_UUID_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");


    /**
     * The static handler is replaced on every call, even when the instance already exists, so all
     * messages go to the handler given most recently.
     */
    public static BluetoothFeasyService getInstance(Handler handler) {
        BluetoothFeasyService.handler = handler;
        if (bleService == null) {
            bleService = new BluetoothFeasyService();
        }
        return bleService;
    }

    public static BluetoothFeasyService getInstance() {
        if (bleService == null) {
            bleService = new BluetoothFeasyService();
        }
        return bleService;
    }

    /**
     * Reports only the SPP API's state, whatever isSpp is set to.
     */
    public boolean getConnectStatus() {
        return sFscSppCentralApi.isConnected();
    }
    public void setGetStatus(boolean isGetStatus) {
        this.getStatus = isGetStatus;
    }

    public boolean getGetStatus() {
        return getStatus;
    }

    //开始后台请求 ?
    public void startStatusThead() {
        // Clearing getStatus makes any running poll loop exit at its next check. The new loop
        // starts 1500 ms later, longer than the loop's 1000 ms sleep, so the old loop has ended
        // (and cleared the flag) before taskStatusThead sets it true again. Removing the pending
        // task first means repeated calls within 1.5 s start only one new loop.
        Log.d("TAG", "startStatusThead: -------");
        getStatus = false;
        handlerStatusThead.removeCallbacks(taskStatusThead);
        handlerStatusThead.postDelayed(taskStatusThead, 1500);
    }

    /**
     * Bound to the looper of the thread that constructs the service.
     */
    Handler handlerStatusThead = new Handler();

    Runnable taskStatusThead = new Runnable() {
        public void run() {
            getStatus = true;
            getStatusThead();
        }
    };

    /**
     * Queues "?" once a second while connected and polling; the queued command is sent later by
     * sendCommandThead. In the background no "?" is queued, but the loop keeps ticking.
     */
    public void getStatusThead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isConnect && getStatus) {
                        if (!mIsBackground) {
                            writeData("?");
                        }
                        Thread.sleep(1000);
                    }
                    // Reached when the loop ends, so getGetStatus reads false until polling is
                    // restarted.
                    setGetStatus(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends at most one queued command per 100 ms, taking fastCommandList before commandList.
     * Nothing is sent while in the background, so commands wait in the lists. The lists are
     * synchronized, since other threads add to them while this one takes from the head.
     */
    public void sendCommandThead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isConnect) {
                        if (!mIsBackground) {
                            if (!fastCommandList.isEmpty()) {
                                sendData(fastCommandList.remove(0));
                            } else if (!commandList.isEmpty()) {
                                sendData(commandList.remove(0));
                            }
                        }
                        // The 100 ms pause caps output at about ten commands per second, whichever
                        // list they come from.
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Polls "?" every 500 ms up to counts times, and stops early once a file transfer starts. With
     * counts=6 that is up to six polls over about 3 s. Afterwards it queues "M5\n" if the
     * "isclosingLight" preference is still set and no file is sending. clearClosingLightCounts
     * lowers the limit to 0 so the loop ends at its next check.
     */
    public void getStatusTheadIsclosingLight(int counts) {
        closingLightCounts = counts;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int count = 0;
                    while (count < closingLightCounts) {
                        if (sending) {
                            break;
                        }
                        Log.i("getStatuclosingLight", "run: " + count);
                        if (!sending) {
                            writeData("?");
                        }
                        Thread.sleep(500);
                        count++;
                    }

                    if (PrefUtil.getInstance().get("isclosingLight", false) && !sending) {
                        writeData("M5\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 发送文件 ！！！！！！ V2 ！！！！！！
    public void sendFile_new_v2_start(String name) {
        // The name is kept in currentFileName because sendFile_new_v2_data opens the file again by
        // that name.
        currentFileName = name;
        Log.d("sendFile_new_v2", "fileName==" + name);
        new Thread(() -> {
            String filePath = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null)[0].getAbsolutePath();
            File file = new File(filePath, name);
            fileContent = new StringBuilder();
            FileInputStream fis = null;
            // The stream is only opened and closed here; nothing is read from it.
            try {
                fis = new FileInputStream(file);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // File.length() returns 0 for a missing file, so the header would then announce zero
            // bytes.
            totalLength = file.length();
            Log.d("sendFile_new_v2", "发送数据头==totalLength=" + totalLength);
            sentLength = 0;
            sending = true;
            misStopping = false;
            sendCounts = 0;
            mIsError = false;
            misCancel = false;
            write_file_current = -1;

            // Header is 0x0A 0xA0 followed by the low 32 bits of the length, high byte first. For
            // 70000 bytes (0x00011170) it is 0A A0 00 01 11 70.
            byte[] MOTION_LENGTH = new byte[6];
            MOTION_LENGTH[0] = (byte) (0x0a);
            MOTION_LENGTH[1] = (byte) (0xa0);
            MOTION_LENGTH[2] = (byte) ((totalLength & 0xFF000000L) >> 24);
            MOTION_LENGTH[3] = (byte) ((totalLength & 0x00FF0000L) >> 16);
            MOTION_LENGTH[4] = (byte) ((totalLength & 0x0000FF00L) >> 8);
            MOTION_LENGTH[5] = (byte) ((totalLength & 0x000000FFL));
            Log.d("sendFile_new_v2", "发送数据头--------");
            // Set before the header goes out so the device's "ok" reply moves the transfer to
            // write_file_start.
            write_file_current = pre_write_file_start;
            if (isSpp) {
                sFscSppCentralApi.send(MOTION_LENGTH);
            } else {
                sFscBleCentralApi.send(MOTION_LENGTH);
            }
        }).start();
    }

    /**
     * Hands the whole file stream to the library's sendFile on a nested thread instead of cutting
     * it into chunks. Progress is then counted from packetSend callbacks.
     */
    public void sendFile_new_v2_data() {
        Log.d("sendFile_new_v2_data", "sendFile_new_v2_data==");
        new Thread(() -> {
            write_file_current = write_file_data;
            new Thread(() -> {
                String filePath = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null)[0].getAbsolutePath();
                File file = new File(filePath, currentFileName);
                FileInputStream fis;
                try {
                    fis = new FileInputStream(file);
                    if (isSpp) {
                        sFscSppCentralApi.sendFile(fis);
                    } else {
                        sFscBleCentralApi.sendFile(fis);
                    }
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }).start();

            Log.d("sendFile_new_v2_data", "发送文件数据==");
        }).start();
    }

    // 发送文件 ！！！！！！ V3 ！！！！！！
    public void sendFile_new_v3_start(String name) {
        // Resets the reply and chunk counters before the worker starts; sendingList must already
        // exist, which cleanConnect ensures.
        currentFileName = name;
        sendingReceived = "";
        okCounts = 0;
        packageSize = 0;
        sendingList.clear();
        Log.d("sendFile_new_v,3", "fileName==" + name);
        new Thread(() -> {
            String filePath = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null)[0].getAbsolutePath();
            File file = new File(filePath, name);
            fileContent = new StringBuilder();
            totalLength = file.length();
            Log.d("sendFile_new_v3", "发送数据头==totalLength=" + totalLength);
            sentLength = 0;
            sending = true;
            misStopping = false;
            sendCounts = 0;
            sendingListCounts = 0;
            mIsError = false;
            misCancel = false;
            write_file_current = -1;

            byte[] MOTION_LENGTH = new byte[6];
            MOTION_LENGTH[0] = (byte) (0x0a);
            MOTION_LENGTH[1] = (byte) (0xa0);
            MOTION_LENGTH[2] = (byte) ((totalLength & 0xFF000000L) >> 24);
            MOTION_LENGTH[3] = (byte) ((totalLength & 0x00FF0000L) >> 16);
            MOTION_LENGTH[4] = (byte) ((totalLength & 0x0000FF00L) >> 8);
            MOTION_LENGTH[5] = (byte) ((totalLength & 0x000000FFL));
            // Stamped at the header send so the first chunk waits at least 70 ms after it.
            previousTimestamp = System.currentTimeMillis();
            Log.d("sendFile_new_v3", "发送数据头--------");
            write_file_current = pre_write_file_start;
            if (isSpp) {
                sFscSppCentralApi.send(MOTION_LENGTH);
            } else {
                sFscBleCentralApi.send(MOTION_LENGTH);
            }
            // The file is split into chunks only after the header is sent; the first chunk is
            // taken when the header's "ok" arrives.
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                queue.clear();
                byte[] buffer = new byte[4096];
                int len = fis.read(buffer);
                while (len != -1) {
                    if (len != -1) {
                        byte[] tmp = null;
                        // Both branches copy just the bytes read, so each chunk has its exact
                        // length. A 10000-byte file read in full blocks gives chunks of 4096, 4096
                        // and 1808.
                        if (len < 4096) {
                            Log.d("sendFile_new_v3_start", "len=" + len + ",queue.len=" + queue.size());
                            tmp = new byte[len];
                            System.arraycopy(buffer, 0, tmp, 0, len);
                        } else {
                            tmp = new byte[len];
                            System.arraycopy(buffer, 0, tmp, 0, len);
                        }
                        queue.add(tmp);
                    }
                    buffer = new byte[4096];
                    len = fis.read(buffer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Bound to the looper of the constructing thread, so taskUpload runs there.
     */
    Handler handlerUpload = new Handler();

    /**
     * Watchdog posted 5 s after each chunk and cancelled when the next chunk is sent. If it fires
     * while sending, it ends the transfer and reports code 23 when stopping or code 21 with
     * "error:No Receive OK" otherwise.
     */
    Runnable taskUpload = new Runnable() {
        public void run() {
            if (sending && sentLength <= totalLength) {
                mIsError = true;
                sending = false;
                queue.clear();
                if (misStopping) {
                    Message message = new Message();
                    message.what = 23;
                    handler.sendMessage(message);
                    Log.d("taskUpload", "mIsError---取消成功");
                } else {
                    Message message = new Message();
                    message.what = 21;
                    message.obj = "error:No Receive OK";
                    handler.sendMessage(message);
                    Log.d("taskUpload", "mIsError---发送出错No Receive OK");
                }
            }
        }
    };

    /**
     * Each call sends one chunk, or the end marker once the queue is empty and no stop is pending.
     * Sends are spaced at least 70 ms apart: last send at t=0 and now t=30 means a 40 ms sleep.
     */
    public void sendFile_new_v3_data() {
        new Thread(() -> {
            sendingReceived = "";
            write_file_current = write_file_data;
            new Thread(() -> {
                try {
                    long timeDifference = System.currentTimeMillis() - previousTimestamp;
                    if (timeDifference < 70) {
                        try {
                            Log.e("sendFile_new_v3_data", "timeDifference=" + timeDifference);
                            Thread.sleep(70 - timeDifference);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    previousTimestamp = System.currentTimeMillis();
                    // Cancelling before the send and re-arming after it gives each chunk a fresh 5
                    // s window for its "ok".
                    handlerUpload.removeCallbacks(taskUpload);
                    if (queue.isEmpty() && !misStopping) {
                        queue.clear();
                        sendFile_new_v2_end();
                    } else {
                        byte[] bytes = queue.remove();
                        Log.d("sendFile_new_v3_data", "bytes.length=" + bytes.length + ",okCounts=" + okCounts + ",queue.size=" + queue.size());
                        if (isSpp) {
                            sFscSppCentralApi.send(bytes);
                        } else {
                            sFscBleCentralApi.send(bytes);
                        }
                    }
                    // Also armed after the end marker; once the final "ok" clears sending, the
                    // watchdog does nothing.
                    handlerUpload.postDelayed(taskUpload, 5000);
                } catch (Exception e) {
                    Log.d("sendFile_new_v3_data", "发送文件数据==Exception");
                }
            }).start();
        }).start();
    }

    /**
     * Sends the two-byte end marker A0 0A. preDealESPMassage reaches it either from an empty chunk
     * queue in V3 or when sentLength reaches totalLength.
     */
    public void sendFile_new_v2_end() {
        new Thread(() -> {
            Log.d("sendFile_new_v2_end", "发送包尾==");
            write_file_current = pre_write_file_end;
            byte[] MOTION_MESSAGE_ENG = new byte[2];
            MOTION_MESSAGE_ENG[0] = (byte) (0xa0);
            MOTION_MESSAGE_ENG[1] = (byte) (0x0a);
            if (isSpp) {
                sFscSppCentralApi.send(MOTION_MESSAGE_ENG);
            } else {
                sFscBleCentralApi.send(MOTION_MESSAGE_ENG);
            }
            Log.d("sendFile_new_v2_end", "发送包尾===");
        }).start();
    }

    /**
     * Asks the active library (SPP or BLE, per isSpp) to stop its own ongoing send, such as a
     * sendFile stream.
     */
    public void stopSendFile() {
        if (isSpp) {
            sFscSppCentralApi.stopSend();
        } else {
            sFscBleCentralApi.stopSend();
        }
    }

    /**
     * Marks the transfer as stopping and drops the remaining chunks and the watchdog, so no
     * further chunk is queued. mIsError stays false only for a cancel.
     */
    public void setStopSendFile(boolean iscancel) {
        misStopping = true;
        misCancel = iscancel;
        if (iscancel) {
            mIsError = false;
        } else {
            mIsError = true;
        }
        queue.clear();
        handlerUpload.removeCallbacks(taskUpload);
    }

    /**
     * Sends at most one progress message per 200 ms. For 35000 of 70000 bytes, obj is "50.00" and
     * arg1 is 50; the ratio is capped at 1 and is 0 when totalLength is 0.
     */
    private void updateProgress() {
        //200ms更新一次
        if (System.currentTimeMillis() - lastUpdateUiTime < 200) {
            return;
        }
        lastUpdateUiTime = System.currentTimeMillis();
        Log.d("updateProgress===", "==" + sentLength + "/" + totalLength);
        float progress = totalLength == 0 ? 0 : (1.0f * sentLength / totalLength);
        if (progress > 1) {
            progress = 1;
        }
        Message message = new Message();
        message.what = 20;
        DecimalFormat df = new DecimalFormat("#0.00");
        message.obj = df.format(progress * 100);
        message.arg1 = (int) (progress * 100);
        handler.sendMessage(message);
    }

    public void clearEspFileString() {
        espFileString = "";
    }

    private void preDealESPMassage(String value) {
        // Every packet is appended, even during a transfer. Lines gathered then are parsed only
        // when a later packet reaches the text branch.
        bleString += value;
        // Only the exact pieces "o" and "k\r\n" are kept, so "o" followed by "k\r\n" builds
        // "ok\r\n".
        if (sending && (value.equals("o") || value.equals("k\r\n"))) {
            sendingReceived += value;
            Log.d("preDealESPMassage1", "value=" + value + ",sendingReceived=" + sendingReceived);
        }
        // During a transfer, any packet containing "error" in any case aborts it: the chunks are
        // dropped, the library send is stopped, and code 23 (stopping) or code 21 (with the reply)
        // is sent.
        if (sending && (value.toLowerCase().contains("error"))) {
            mIsError = true;
            sending = false;
            queue.clear();
            if (isSpp) {
                sFscSppCentralApi.stopSend();
            } else {
                sFscBleCentralApi.stopSend();
            }
            if (misStopping) {
                Message message = new Message();
                message.what = 23;
                handler.sendMessage(message);
                Log.d("preDealESPMassage", "mIsError---取消成功");
            } else {
                Message message = new Message();
                message.what = 21;
                message.obj = value;
                handler.sendMessage(message);
                Log.d("preDealESPMassage", "mIsError---发送出错");
            }
        } else if (sending && (value.toLowerCase().contains("ok") || sendingReceived.contains("ok"))) {
            sendingReceived = "";
            okCounts++;
            if (write_file_current == pre_write_file_start) {
                Log.e("EasyBLE", "解析收到数据=write_file_current = write_file_start");
                write_file_current = write_file_start;
                // The six header bytes are not file data.
                sentLength = 0;
            }
            if (write_file_current == write_file_start) {
                sendFile_new_v3_data();
            } else if (write_file_current == write_file_data) {
                // Once the counted bytes cover the announced length, the end marker is sent
                // instead of another chunk.
                if (sentLength >= totalLength) {
                    sendFile_new_v2_end();
                } else {
                    sendFile_new_v3_data();
                }
            } else if (write_file_current == pre_write_file_end) {
                // sendFile_new_v2_end sets pre_write_file_end on its own thread, so only an "ok"
                // that arrives after the end marker went out completes the transfer.
                sending = false;
                write_file_current = -1;
                Log.d("preDealESPMassage", "---发送完成");
                Message message = new Message();
                message.what = 22;
                handler.sendMessage(message);
            }
        } else {
            // Complete lines are taken from the buffer. With "<Idle|...>\r\nok" the lines are
            // "<Idle|...>" and "ok", and "ok" stays in the buffer because the text does not end in
            // "\r\n"; split drops trailing empty strings, which is why a buffer ending in "\r\n"
            // is simply cleared.
            if (bleString.contains("\r\n")) {
                String[] lines = bleString.split("\r\n");
                if (bleString.endsWith("\r\n")) {
                    bleString = "";
                } else {
                    bleString = lines[lines.length - 1];
                }
                for (String line : lines) {
                    // Status reports arrive wrapped in angle brackets and are parsed by
                    // dealESPMassage.
                    if (line.startsWith("<") && line.endsWith(">")) {
                        dealESPMassage(line);
                    } else if (line.startsWith("[VER:") && line.endsWith("]")) {
                        line.replace("[", "").replace("]", "");
                    }else if(line.startsWith("[BT_VER:") && line.endsWith("]")){
                        // Only the brackets are removed, so "[BT_VER:x]" is stored as "BT_VER:x".
                        String ble_ver = line.replace("[","").replace("]","");
                        Constants.currentLaserInfo.setBleVersion(ble_ver);
                    } else if (line.toLowerCase().contains("bounds")) {
                        Log.d("dealESPMassage", "str2==" + line);
                        Message message = new Message();
                        message.what = 5;
                        message.obj = line;
                        handler.sendMessage(message);
                    }
                }
                // The raw packet is forwarded as code 5 as well when it carries "ok" or "error".
                if (value.toLowerCase().contains("ok") || value.toLowerCase().contains("error")) {
                    Message message = new Message();
                    message.what = 5;
                    message.obj = value;
                    handler.sendMessage(message);
                }
            } else {
                // With no line break yet, the whole buffer is parsed and forwarded. The buffer is
                // not cleared here, so the same text is forwarded again as more of it arrives.
                Log.i("bleString---------1", bleString);
                ToolUtil.getLaserInfoFromString(bleString);
                Message message = new Message();
                message.what = 5;
                message.obj = bleString;
                handler.sendMessage(message);
            }
            // Any packet containing "error:67" additionally gets code 8, whatever branch parsed
            // it.
            if (value.toLowerCase().contains("error:67")) {
                Message message = new Message();
                message.what = 8;
                message.obj = value;
                handler.sendMessage(message);
            }

            if (PrefUtil.getInstance().get("isgettingFiles", false)) {
                // These texts end the listing mode. The check looks at text gathered from earlier
                // packets, before this packet is added.
                if (espFileString.contains("error 120") || espFileString.contains("error:60") || espFileString.contains("No SD Card")) {
                    PrefUtil.getInstance().put("isgettingFiles", false);
                }
                espFileString += value;
                // The listing is complete once "[SD Free:" appears. It is parsed, the preference
                // is cleared and the buffer is emptied for the next request.
                if (espFileString.contains("[SD Free:")) {
                    PrefUtil.getInstance().put("isgettingFiles", false);
                    dealespFileString(espFileString);
                    espFileString = "";
                }

                // Every packet received while listing is also forwarded raw as code 4.
                Message message = new Message();
                message.what = 4;
                message.obj = value;
                handler.sendMessage(message);
            }
            if (value.toLowerCase().contains("ok")) {
                // Keeps the latest packet containing "ok" in the "ReturnValue" preference.
                PrefUtil.getInstance().put("ReturnValue", value);
            }
        }
    }

    /**
     * Splits the hex text into 8-character groups and right-pads the last group with zeros ("ABC"
     * becomes "ABC00000"). Each group is XORed with 0xAA55AA55 and written back as eight uppercase
     * hex digits, so a 20-character input yields 24 characters. Non-hex input makes Long.parseLong
     * throw.
     */
    private void dealUUIDStr(String str) {
        List<String> hexStringList = new ArrayList<>();
        for (int i = 0; i < str.length(); i += 8) {
            hexStringList.add(str.substring(i, Math.min(i + 8, str.length())));
        }

        StringBuilder decryptedHexBuilder = new StringBuilder();
        for (String hexStr : hexStringList) {
            // 如果长度不足8位，则在右侧补0
            if (hexStr.length() < 8) {
                hexStr = String.format("%-8s", hexStr).replace(' ', '0');
            }

            long decimalValue = Long.parseLong(hexStr, 16) ^ 0xAA55AA55L;
            String xoredHex = String.format("%08X", decimalValue);
            decryptedHexBuilder.append(xoredHex);
        }

        String decryptedHex14 = decryptedHexBuilder.toString();
        Log.d("dealUUIDStr", "dealUUIDStr: " + decryptedHex14);
        Constants.currentLaserInfo.setUUID(decryptedHex14);

        // The result is stored for every device but is sent to the handler, as code 20, only for
        // device IDs "414" and "423".
        String deviceID = Constants.currentLaserInfo.getDeviceID();
        if(!deviceID.isEmpty()){
            if(deviceID.equals("414") || deviceID.equals("423")){
                Log.d("dealUUIDStr", "deviceID: " + deviceID);

                Message message = new Message();
                message.what = 20;
                message.obj = decryptedHex14;
                handler.sendMessage(message);
            }
        }

    }
    private void dealESPMassage(String str) {
        try {
            String[] statusArr;
            // A jog seen while "isclosingLight" is set is remembered; the next idle report then
            // queues "M5\n" and clears the preference.
            if (str.toLowerCase().contains("jog") && PrefUtil.getInstance().get("isclosingLight", false)) {
                Log.i("isJob---------", "");
                isJob = true;
            } else if (str.toLowerCase().contains("idle") && PrefUtil.getInstance().get("isclosingLight", false) && isJob) {
                Log.i("no isJob---------", "");
                writeData("M5\n");
                PrefUtil.getInstance().put("isclosingLight", false);
                isJob = false;
            }
            // The whole status line is forwarded as code 5 before its fields are examined.
            ToolUtil.getLaserInfoFromString(str);
            Message message = new Message();
            message.what = 5;
            message.obj = str;
            handler.sendMessage(message);
            statusArr = str.split("\n");
            for (int i = 0; i < statusArr.length; i++) {
                String statusString = statusArr[i];
                if (statusString.contains("<") && statusString.contains(">")) {
                    // Only the first "|" field holds the machine state. "<Run|...>" stores
                    // PRINTING, "Hold" stores PAUSE, "Idle" and "Jog" clear isPrinting, and
                    // "Alarm" queues "$X\n".
                    String[] statusStringArr = statusString.split("\\|");
                    for (int j = 0; j < statusStringArr.length; j++) {
                        String statusReturn = statusStringArr[j];
                        if (j == 0) {
                            if (statusReturn.toLowerCase().contains("idle")) {
                                PrefUtil.getInstance().put("currentStatus", "IDLE");
                                if (isJob) {
                                    PrefUtil.getInstance().put("isclosingLight", false);
                                    isJob = false;
                                }
                                isPrinting = false;
                            } else if (statusReturn.toLowerCase().contains("jog")) {
                                PrefUtil.getInstance().put("currentStatus", "JOG");
                                isPrinting = false;
                            } else if (statusReturn.toLowerCase().contains("run")) {
                                PrefUtil.getInstance().put("currentStatus", "PRINTING");
                                isPrinting = true;
                            } else if (statusReturn.toLowerCase().contains("hold")) {
                                PrefUtil.getInstance().put("currentStatus", "PAUSE");
                                isPrinting = true;
                            } else if (statusReturn.toLowerCase().contains("alarm")) {
                                writeData("$X\n");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dealespFileString(String msg) {
        // The decoded list is kept in the static datas field as well as passed on.
        datas = GcodeHelper.decodeFileListForESP(msg);
        dealFliesList(datas);
    }

    /**
     * Keeps names ending in ".nc" in any case, each followed by "#$", for example "a.nc#$b.NC#$";
     * an empty or filtered-out list stores "".
     */
    private void dealFliesList(List<PrinterFiles> files) {
        String fileNames = "";
        String name;
        for (int a = 0; a < files.size(); a++) {
            name = files.get(a).getFileName();
            if (name.toLowerCase().endsWith(".nc")) {
                fileNames += name + "#$";
            }
        }
        Log.i("dealFliesList--", fileNames);
        PrefUtil.getInstance().put("currentFiles", fileNames);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made per bind, but each returns this same service instance.
        return new BluetoothFeasyBinder();
    }

    public class BluetoothFeasyBinder extends Binder {
        public BluetoothFeasyService getService() {
            return BluetoothFeasyService.this;
        }
    }
    /**
     * A static flag shared by all instances. While set, the status loop queues no "?" and the
     * command thread sends nothing, so queued commands wait.
     */
    public void setIsBackground( Boolean isbackground) {
        mIsBackground = isbackground;
    }

    private static final String CHANNEL_ID = "BluetoothServiceChannel";
    @Override
    public void onCreate() {
        // The channel must exist before a notification naming it is posted on Android 8.0 and
        // later; startForeground then keeps the service running with notification id 1.
        super.onCreate();

        // 创建通知渠道（Android 8.0+）
        createNotificationChannel();

        // 创建通知并启动前台服务
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Bluetooth Service")
                .setContentText("Running in foreground to maintain Bluetooth connection")
                .setSmallIcon(R.mipmap.ic_launcher_b)
                .build();
        startForeground(1, notification);
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8.0; on older versions the builder ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Bluetooth Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY; // 表示服务在系统杀死后重新启动
    }

    /**
     * Takes effect on the next connect and on the next file send.
     */
    public void setIsSpp(boolean isSpp) {
        this.isSpp = isSpp;
    }

    private FscDevice currentDevice;

    public void connect(FscDevice device) {
        // Returns without doing anything when SPP is already connected or a connect is still
        // pending.
        if(getConnectStatus())
        {
            Log.e("BluetoothFeasyService", "BluetoothFeasyService is connected return" );
            return;
        }
        if(isConnecting)
        {
            Log.e("BluetoothFeasyService", "BluetoothFeasyService is isConnecting return" );
            return;
        }
        // Recreates the command lists before the callbacks can use them, and drops the previous
        // device.
        cleanConnect();
        currentDevice = device;
        lastConnectDevice = device;
        isConnecting = true;
        // The callbacks are set on the SPP API only, so the BLE connect below reports nothing
        // through them.
        sFscSppCentralApi.setCallbacks(new FscSppCentralCallbacksImp() {
            @Override
            public void sppPeripheralDisconnected(String deviceAddress) {
                super.sppPeripheralDisconnected(deviceAddress);
                Log.d("sppPeripheralDisconnected", "---"+deviceAddress);
                isConnecting = false;
                isConnect = false;
                Message message = new Message();
                message.what = 7;
                handler.sendMessage(message);
            }

            @Override
            public void sppPeripheralConnected(BluetoothDevice device, ConnectType connectType) {
                super.sppPeripheralConnected(device, connectType);
                Log.d("sppPeripheralConnected", "---");
                // The queues are cleared and "$I\n" is queued before the loops start, so it is the
                // first command sent. isConnect must be true before startStatusThead and
                // sendCommandThead, or both loops would exit at once.
                isConnecting = false;
                commandList.clear();
                fastCommandList.clear();
                sendingList.clear();
                // Each successful connect uses up one reconnect attempt.
                reConnectCounts--;
                hasSendCount = 0;
                PrefUtil.getInstance().put("isclosingLight", false);
                writeData("$I\n");
                setGetStatus(true);
                isConnect = true;
                startStatusThead();
                sendCommandThead();
                Message message = new Message();
                message.what = 6;
                handler.sendMessage(message);
            }

            @Override
            public void packetSend(String address, String text, String hex, byte[] data) {
                super.packetSend(address, text, hex, data);
                // Every packet the library reports while a file is sending counts toward
                // sentLength, which restarts at 0 after the header. That total drives progress
                // and the end-of-data check.
                if(sending) {
                    sentLength += data.length;
                    Log.d("packetSend", "sentLength="+sentLength+",totalLength="+totalLength+",packageSize="+packageSize);
                    if(!misStopping){
                        updateProgress();
                    }
                }
            }

            @Override
            public void packetReceived(String address, String text, String hex, byte[] data) {
                super.packetReceived(address, text, hex, data);
                Log.d("packetReceived", "sFscSppCentralApi---"+text+",packageSize="+packageSize
                        +",sendingList.len="+sendingList.size());
                // Any reply counts as an answer, so the unanswered-command counter starts again at
                // 0.
                hasSendCount = 0;
                preDealESPMassage(text);
            }
        });
        sFscSppCentralApi.isShowLog(true);
        if(isSpp) {
            sFscSppCentralApi.connect(device.getAddress());
        }else{
            sFscBleCentralApi.connect(device.getAddress(), true);
        }
    }

    /**
     * Does nothing without a current device. The new callbacks handle only the disconnect, so
     * packets after this point are no longer parsed.
     */
    public void disConnect() {
        if(currentDevice!=null) {
            Log.e("disConnect", "disConnect---------Address------"+ currentDevice.getAddress());
            sFscSppCentralApi.setCallbacks(new FscSppCentralCallbacksImp() {
                    @Override
                    public void sppPeripheralDisconnected(String deviceAddress) {
                        super.sppPeripheralDisconnected(deviceAddress);
                        Log.d("sppPeripheralDisconnected disConnect", "---"+deviceAddress);
                        isConnect = false;
                        isConnecting = false;
                        Message message = new Message();
                        message.what = 7;
                        handler.sendMessage(message);
                    }
            });
            sFscSppCentralApi.disconnect(currentDevice.getAddress());
            // cleanConnect also decrements reConnectCounts and clears currentDevice.
            cleanConnect();

            isConnecting = false;
        }
    }

    /**
     * Must run before writeDataFast, which adds to a list created here; writeData's list is
     * renewed here too. It also decrements reConnectCounts and clears the current device.
     */
    public void cleanConnect() {
        commandList = Collections.synchronizedList(new ArrayList<>());
        commandList.clear();
        fastCommandList = Collections.synchronizedList(new ArrayList<>());
        fastCommandList.clear();
        sendingList = new ArrayList<>();
        sendingList.clear();
        reConnectCounts--;
        hasSendCount = 0;
        getStatus = true;
        currentDevice = null;
        PrefUtil.getInstance().put("isclosingLight", false);
    }

    /**
     * Null checks are needed because the lists exist only after cleanConnect has run.
     */
    public void clearCommandList() {
        if(commandList!=null){
            commandList.clear();
        }
        if(fastCommandList!=null){
            fastCommandList.clear();
        }
    }

    public void clearClosingLightCounts() {
        closingLightCounts = 0;
    }

    // 加入指令队列
    public void writeData(String str) {
        // Added to the tail; sendCommandThead sends it only after fastCommandList is empty.
        commandList.add(str);
    }

    /**
     * Commands added here go out before anything in the normal commandList.
     */
    public void writeDataFast(String str) {
        fastCommandList.add(str);
    }

    // 刷新状态 ？， 写指令
    public void sendData(String str) {
        // Text always goes through the SPP API. Null or empty commands are skipped, as is the "?"
        // poll while a file is sending.
        Log.d("sendData", ""+ str );
        if(str == null || str.equals("") || (sending && str == "?"))
        {
            return;
        }
        try {
            sFscSppCentralApi.send(str);
            if(str.startsWith("[ESP486]")){
                blePreStart486 = true;
            }
            // Commands that engraveUtils marks as expecting no reply do not count. Eleven counted
            // sends with no packet received in between take hasSendCount from 10 to 11, which
            // triggers disConnect.
            if(!engraveUtils.CMDWithoutOK(str.getBytes())){
                hasSendCount++;
            }
            if(hasSendCount>10){
                disConnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true before cleanConnect has created the list.
     */
    public boolean isFastCommandListEmpty()
    {
        if(fastCommandList!=null){
            return fastCommandList.isEmpty();
        }
        return true;
    }
}
