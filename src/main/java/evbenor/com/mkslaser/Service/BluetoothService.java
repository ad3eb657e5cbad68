/*
 * Keeps one Bluetooth LE link to a laser controller through EasyBLE: connecting and reconnecting
 * against a countdown, polling status with "?", writing text commands, and streaming files in two
 * framings. Replies arrive in onCharacteristicChanged, and preDealESPMassage either moves a
 * running file transfer forward on "ok" or "error", or splits the text into lines and turns
 * bracketed status lines into preferences and handler messages. The transfer state is shared by
 * the sender threads, the write callbacks and the reply parser: sending, the queue, sentLength and
 * totalLength, the stop flags and write_file_current. After connect, SERVICE_DISCOVERED turns on
 * notifications and asks for MTU 503, and a successful notification starts status polling.
 */
package evbenor.com.mkslaser.Service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.ConnectionConfiguration;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.EventObserver;
import cn.wandersnail.ble.Request;
import cn.wandersnail.ble.RequestBuilderFactory;
import cn.wandersnail.ble.WriteCharacteristicBuilder;
import cn.wandersnail.ble.WriteOptions;
import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.commons.observer.Observe;
import cn.wandersnail.commons.poster.RunOn;
import cn.wandersnail.commons.poster.Tag;
import cn.wandersnail.commons.poster.ThreadMode;
import cn.wandersnail.commons.util.ToastUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.GcodeHelper;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;

/**
 * Registered as an EasyBLE observer once, in getInstance, so connection, notification and write
 * events for every device reach this single object.
 */
public class BluetoothService implements EventObserver {

    /**
     * Lazily created singleton; getInstance never replaces it once set.
     */
    private static BluetoothService bleService;

    /**
     * Replaced on every connect call and used by all writes; it stays null until the first
     * connect, and writeData is the only sender that catches the resulting exception.
     */
    public Connection connection;
    /**
     * Set true on SERVICE_DISCOVERED and false on DISCONNECTED; the polling loop in getStatusThead
     * stops when this turns false.
     */
    public Boolean isConnect = false;
    private Device currentDevice;

    /**
     * Static and overwritten on every getInstance call, so all messages go to the handler passed
     * most recently.
     */
    private static Handler handler;

    /**
     * Holds notification text that has not yet ended in "\r\n"; an unfinished tail is carried into
     * the next reply.
     */
    private static String bleString = "";
    /**
     * Collects file-listing replies while the "isgettingFiles" preference is true, until "[SD
     * Free:" shows up.
     */
    private static String espFileString = "";

    private static List<PrinterFiles> datas;

    private ParcelUuid writeService;
    private ParcelUuid writeCharacteristic;
    /**
     * Gates the one-second polling loop; connect sets it back to true.
     */
    private boolean getStatus = true;
    /**
     * True for the run and hold states and false for idle and jog, as set in dealESPMassage.
     */
    private boolean isPrinting = false;



    /**
     * Service that holds both characteristics used below.
     */
    private final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Notify characteristic; setNotification subscribes to it and its values arrive in
     * onCharacteristicChanged.
     */
    private final UUID CHARACTERISTIC_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Write characteristic; every command, header, chunk and trailer goes here.
     */
    private final UUID CHARACTERISTIC_UUID_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    private final String requestId = UUID.randomUUID().toString();
    /**
     * These three tags are matched in onCharacteristicWrite to move write_file_current to the
     * start, data or end stage.
     */
    private String requestId_file_data = "single_write_file_data";
    private String requestId_file_start = "single_write_file_start";
    private String requestId_file_end = "single_write_file_end";



    /**
     * Whole file text for the version-1 transfer: built in sendFile_new_v2_start, sent and then
     * replaced in sendFile_new_v2_data.
     */
    StringBuilder fileContent = new StringBuilder();

    /**
     * Version-0 outgoing chunks; sendFile_new fills it on its own thread while sendFile_new_data
     * takes one entry per "ok", which is why a concurrent queue is used.
     */
    private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();
    /**
     * Counts sendFile_new_data calls; a requested stop is carried out only when this count is a
     * multiple of 12.
     */
    private int sendCounts = 0;
    /**
     * Progress is sentLength / totalLength, clamped to 1 in updateProgress.
     */
    private long totalLength;
    private long sentLength;
    /**
     * True while a transfer runs; reply handling picks the transfer branch only while it is set,
     * and the sender loops quit when it turns false.
     */
    private boolean sending;
    /**
     * Marks that a jog state was seen while the "isclosingLight" preference is on, so the next
     * idle state sends "M5\n".
     */
    private static boolean isJob =false;
    /**
     * Saved by sendFile_new_v2_start so that sendFile_new_v2_data_new opens the same file.
     */
    private String currentFileName = "";


    /**
     * Version-1 transfer stage: -1 means none yet, then 0, 1 and 2 once the start, data and end
     * writes complete; ok replies, tagged write completions and the raw GATT callback move it.
     */
    public static int write_file_current = -1;
    public static final int write_file_start = 0;
    public static final int write_file_data = 1;
    public static final int write_file_end = 2;




    /**
     * Each call swaps in the new handler even when the instance already exists, so only the latest
     * caller receives messages.
     */
    public static BluetoothService getInstance(Handler newHandler){
        handler = newHandler;
        if (null == bleService){
            bleService = new BluetoothService();
            EasyBLE.getInstance().registerObserver(bleService);
        }
        return bleService;
    }

    /**
     * Set by reConnectCurrentDevice so that the next successful notification sends handler message
     * 25 once.
     */
    private boolean isReConnectCurrentDevice = false;
    /**
     * Budget of connect attempts; connect checks it before decrementing it.
     */
    private int reConnectCounts = 0;
    public void setReConnectCounts(int Counts) {
        reConnectCounts = Counts;
    }
    // 连接
    public void connect(Device device){
        if (reConnectCounts < 0){
            return;
        }
        reConnectCounts--;
        currentDevice = device;
        getStatus = true;
        // Clears the light-closing mode so that an older jog state cannot later trigger "M5\n".
        PrefUtil.getInstance().put("isclosingLight",false);
        ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
        connectionConfiguration.setConnectTimeoutMillis(10 * 1000);
        connectionConfiguration.setRequestTimeoutMillis(1 * 1000);
        // Library reconnects are turned off; reconnection is done here, by the DISCONNECTED branch
        // calling connect.
        connectionConfiguration.setAutoReconnect(false);
        connectionConfiguration.setUseAutoConnect(false);
        connection = EasyBLE.getInstance().connect(device,connectionConfiguration);
        // Raw GATT callback used only in the version-1 transfer: it adds each written packet's
        // length to sentLength and, when it sees a write starting with 0x0a, 0xa0 while no stage
        // is set, moves the stage to start.
        connection.setBluetoothGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if(sending && transformFileVersion == 1) { //升级新流程中，进度统计依据分别是：返回值、数据写入情况
                    sentLength+=characteristic.getValue().length;
                    // While a stop is pending the progress message is skipped, but sentLength
                    // still grows.
                    if (!misStopping){
                        updateProgress();
                    }
                    byte[] value = characteristic.getValue();
                    if(value.length >= 2 && value[0] == 0x0a && value[1] == (byte)0xa0 && write_file_current == -1)
                    {
                        write_file_current = 0;
                    }
                }
            }
        });;
    }
    // 重连
    public void reConnectCurrentDevice(){
        // Three more connect attempts are allowed; the flag makes the restored link report message
        // 25 after notifications are back on.
        reConnectCounts = 3;
        isReConnectCurrentDevice = true;
        if (connection != null){
            connection.reconnect();
        }
    }
    // 断开连接
    public void disConnect(){
        // The DISCONNECTED event that follows still calls connect again as long as reConnectCounts
        // allows it.
        if (currentDevice != null){
            EasyBLE.getInstance().disconnectConnection(currentDevice);
        }
    }
    // 连接状态
    public boolean getConnectStatus(){
        return isConnect;
    }
    public void setGetStatus(boolean value){
        getStatus = value;
    }
    public boolean getGetStatus(){
        return getStatus;
    }
    // 保持获取设备信息
    public void getStatusThead(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isConnect && getStatus) {
                        writeData("?");
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    // 按指定次数向设备获取值
    public void getStatusTheadIsclosingLight(int count){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < count; i++) {
                        writeData("?");
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
    // 向设备发送数据
    public void writeData(String data){
        // Encodes the text in the platform default charset and writes it in 20-byte packets with a
        // 5 ms gap, waiting for each write result; any exception, including one from a null
        // connection, is printed and ignored.
        try {
            WriteCharacteristicBuilder characteristicBuilder = new RequestBuilderFactory().getWriteCharacteristicBuilder(SERVICE_UUID,CHARACTERISTIC_UUID_WRITE,data.getBytes());
            characteristicBuilder.setWriteOptions(new WriteOptions.Builder()
                    .setPackageSize(20).setPackageWriteDelayMillis(5)
                    .setRequestWriteDelayMillis(10).setWaitWriteResult(true)
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).build());
            connection.execute(characteristicBuilder.build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Version-0 framing: the file is read in 5000-byte blocks, each with a 4-byte header of marker
     * plus 16-bit length, then 500-byte slices, then a trailer 0xa0, 0x0a. Example, a 12000-byte
     * file: header 0x0a,0xa0,0x13,0x88 is written at once; 10 slices and a trailer are queued; a
     * second 5000-byte block queues the same header, 10 slices and a trailer; the last 2000 bytes
     * get 0x1a,0xa2,0x07,0xd0, 4 slices and a trailer. The queued chunks go out later, one per
     * "ok", through sendFile_new_data.
     */
    public void sendFile_new(String currentFileName){

        transformFileVersion = 0;
        new Thread(() -> {
            // The file is looked up in the first app-specific external files directory returned
            // for the app context.
            File[] storageVolume = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null);
            String filePath = storageVolume[0].getAbsolutePath();
            File file = new File(filePath,currentFileName);
            InputStream inputStream = null;

            try{
                inputStream = new FileInputStream(file); //读取文件流
            }catch (IOException e){
                e.printStackTrace();
            }

            if (inputStream == null){
                ToastUtils.showShort("文件打开失败");
                return;
            }

            // totalLength counts file bytes only, while sentLength also counts header and trailer
            // bytes, so the ratio can pass 1 and is clamped in updateProgress.
            totalLength = file.length();
            sentLength = 0;

            sending = true;
            queue.clear();
            byte[] byte_addInfo = new byte[4];
            byte[] block = new byte[5000];    //每次读取 5000 字节
            try {
                // Stop, cancel and error flags and the call counter are reset before the first
                // byte goes out, so an earlier stop request does not affect this transfer.
                misStopping = false;
                sendCounts = 0;
                mIsError = false;
                misCancel = false;
                int count = inputStream.read(block);
                boolean isFirst = true;
                // An empty file returns -1 at once, so no header is written and nothing is queued.
                if(count != -1)
                {
                    if(count >= 5000)
                    {
                        byte_addInfo[0] = 0xa;
                        // 0xa0 - 256 is -96, the signed byte with bit pattern 0xa0; writing 0xa0
                        // directly would need a cast.
                        byte_addInfo[1] = 0xa0 - 256;
                    }
                    else
                    {
                        byte_addInfo[0] = 0x1a;
                        byte_addInfo[1] = 0xa2 - 256;
                    }
                    // Big-endian 16-bit length; a block holds at most 5000 bytes, so two bytes are
                    // enough.
                    byte_addInfo[2] = (byte)((count&0xFF00)>>8);
                    byte_addInfo[3] = (byte) (count & 0xFF);
                    sentLength+=4;
                    WriteCharacteristicBuilder characteristicBuilder = new RequestBuilderFactory().getWriteCharacteristicBuilder(SERVICE_UUID,CHARACTERISTIC_UUID_WRITE, byte_addInfo);
                    characteristicBuilder.setWriteOptions(new WriteOptions.Builder()
                            .setPackageSize(4).setPackageWriteDelayMillis(5)
                            .setRequestWriteDelayMillis(10).setWaitWriteResult(true)
                            .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).build());
                    characteristicBuilder.setTag(requestId_file_start);
                    connection.execute(characteristicBuilder.build());
                }

                while (sending && count!=-1) {
                    // Back-pressure: the reader sleeps 100 ms at a time while more than 500 chunks
                    // wait to be sent.
                    if(queue.size() > 500)  //缓存队列满了，休眠等待
                    {
                        Thread.sleep(100);
                        continue;
                    }
                    //一次性发送头信息
                    if(count < 5000 && isFirst == false)
                    {
                        byte[] addInfo = new byte[4];
                        addInfo[0] = 0x1a;
                        addInfo[1] = 0xa2 - 256;
                        addInfo[2] = (byte)((count&0xFF00)>>8);
                        addInfo[3] = (byte) (count & 0xFF);
                        queue.add(addInfo);
                    }
                    else if(isFirst == false)  //加入头
                    {
                        byte[] addInfo = new byte[4];
                        addInfo[0] = 0xa;
                        addInfo[1] = 0xa0 - 256;
                        addInfo[2] = (byte)((count&0xFF00)>>8);
                        addInfo[3] = (byte) (count & 0xFF);
                        queue.add(addInfo);
                    }
                    //拆分
                    int initSize = 500;
                    int fullSlices = count/initSize;
                    int lastSliceSize = count%initSize;
                    for (int a = 0; a < fullSlices; a++) {
                        byte[] slice = new byte[initSize];
                        System.arraycopy(block, a*initSize, slice, 0, initSize);
                        queue.add(slice);
                    }
                    if(lastSliceSize > 0)
                    {
                        byte[] slice = new byte[lastSliceSize];
                        System.arraycopy(block, fullSlices*initSize, slice, 0, lastSliceSize);
                        queue.add(slice);
                    }
                    // {-96, 10} is the bytes 0xa0, 0x0a, which close every block.
                    byte[] trailer = {-96, 10};
                    queue.add(trailer);

                    block = new byte[5000];    //每次读取 5000 字节
                    count = inputStream.read(block);
                    isFirst = false;
                }
                inputStream.close();
            }catch (IOException | InterruptedException e){
                e.printStackTrace();
            }

        }).start();
    }


    private static boolean misStopping;
    private static boolean misCancel;
    private static boolean mIsError;
    /**
     * Called once for each "ok" received during a version-0 transfer and sends one queued chunk
     * per call; an empty queue ends the transfer with handler message 22. A pending stop is
     * carried out only when sendCounts is a multiple of 12, and until then chunks keep flowing.
     */
    public void sendFile_new_data(){
        sendCounts++;
        if(misStopping && sendCounts % 12 == 0)   //停止发送，回到回调中发送消息提示
        {
            stopSendFile(misCancel);
        }
        else {
            if(queue.isEmpty()) {
                sending = false;
                queue.clear();
                //发送完成弹窗
                Message message = new Message();
                message.what = 22;
                handler.sendMessage(message);
                return;
            }

            byte[] sendText = queue.remove();
            sentLength+=sendText.length;

            WriteCharacteristicBuilder characteristicBuilder = new RequestBuilderFactory().getWriteCharacteristicBuilder(SERVICE_UUID,CHARACTERISTIC_UUID_WRITE,sendText);
            // Writes without response when the characteristic supports them, otherwise with
            // response.
            int writeType = connection.hasProperty(SERVICE_UUID, CHARACTERISTIC_UUID_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            // Three bytes of each ATT packet are protocol header; if the requested MTU of 503 is
            // granted this gives 500, the same as the slice size, so each slice fits in one
            // packet.
            int spcMtu = connection.getMtu() - 3;
            characteristicBuilder.setWriteOptions(new WriteOptions.Builder()
                    .setPackageSize(spcMtu).setPackageWriteDelayMillis(5)
                    .setRequestWriteDelayMillis(10).setWaitWriteResult(true)
                    .setWriteType(writeType).build());
            characteristicBuilder.build().execute(connection);

            if(!misStopping)
            updateProgress();
        }
    }

    /**
     * 0 selects the queue-and-ok flow of sendFile_new; 1 selects the staged flow, both in
     * preDealESPMassage and in the raw write callback.
     */
    private int transformFileVersion = 0;
    //新版传输文件：先发送 [0x0a][0xa0] 和文件长度，收到设备返回后再发送数据和结束符 [0xa0][0x0a]
    public void sendFile_new_v2_start(String currentFileName){

        transformFileVersion = 1;
        this.currentFileName=currentFileName;
        new Thread(() -> {

            File[] storageVolume = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null);
            String filePath = storageVolume[0].getAbsolutePath();
            File file = new File(filePath,currentFileName);
            fileContent = new StringBuilder();
            FileInputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader reader = null;
            try
            {
                // 获取文件
                inputStream = new FileInputStream(file);
                inputStreamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);

                //获取文件内容（字符串）
                String line;
                while ((line = reader.readLine()) != null) {
                    fileContent.append(line + "\n"); // 追加每一行内容
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    if (reader != null) reader.close();
                    if(inputStreamReader != null) inputStreamReader.close();
                    if(inputStream != null) inputStream.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Length in bytes, not characters, so multi-byte characters are counted the way they
            // will be sent.
            long lengthLong = fileContent.toString().getBytes().length;

            totalLength = lengthLong;
            sentLength = 0;
            sending = true;

            misStopping = false;
            sendCounts = 0;
            mIsError = false;
            misCancel = false;
            // The stage starts from "none" so the first "ok" or the written header moves it to
            // start.
            write_file_current = -1;

            //发长度
            byte[] byte_addInfo = new byte[6];
            byte_addInfo[0] = 0xa;
            byte_addInfo[1] = (byte)0xa0;
            // The long mask keeps the top byte correct; an int mask 0xff000000 would be negative
            // and sign-extend.
            byte_addInfo[2] = (byte)((lengthLong&0xff000000L)>>24);
            byte_addInfo[3] = (byte)((lengthLong&0xff0000)>>16);
            byte_addInfo[4] = (byte) ((lengthLong&0xff00)>>8);
            byte_addInfo[5] = (byte)(lengthLong&0xff);
            WriteCharacteristicBuilder characteristicBuilder = new RequestBuilderFactory().getWriteCharacteristicBuilder(SERVICE_UUID,CHARACTERISTIC_UUID_WRITE, byte_addInfo);
            characteristicBuilder.setWriteOptions(new WriteOptions.Builder()
                    .setPackageSize(6).setPackageWriteDelayMillis(5)
                    .setRequestWriteDelayMillis(10).setWaitWriteResult(true)
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).build());
            // When this write completes, onCharacteristicWrite sets the stage to start.
            characteristicBuilder.setTag(requestId_file_start);
            connection.execute(characteristicBuilder.build());
        }).start();
    }

    public int get_transformFileVersion(){
        return  transformFileVersion;
    }

    /**
     * Sends the whole text as one request, which the library splits into MTU-3 packets 5 ms apart;
     * its tag sets the stage to data once the write completes. The byte array is made before
     * fileContent is replaced, so the replacement does not change what was queued.
     */
    public void sendFile_new_v2_data(){                 //一次性写入！
         new Thread(() -> {                 //一次性写入！
             WriteCharacteristicBuilder characteristicBuilder = new RequestBuilderFactory().getWriteCharacteristicBuilder(SERVICE_UUID, CHARACTERISTIC_UUID_WRITE, fileContent.toString().getBytes());  //fileContent是StringBuilder，记录读取的文件内容
             characteristicBuilder.setTag(requestId_file_data);
             int writeType = connection.hasProperty(SERVICE_UUID, CHARACTERISTIC_UUID_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
             characteristicBuilder.setWriteOptions(new WriteOptions.Builder()
                     .setPackageSize(connection.getMtu() - 3).setPackageWriteDelayMillis(5)
                     .setRequestWriteDelayMillis(1).setWaitWriteResult(true)
                     .setWriteType(writeType).build());
             characteristicBuilder.build().execute(connection);
             fileContent = new StringBuilder();
         }).start();
    }

    /**
     * Sends the raw file bytes as many separate requests of one packet each, all tagged as data,
     * and stops early if sending turns false; an IOException is rethrown as a RuntimeException,
     * which ends this thread.
     */
    public void sendFile_new_v2_data_new(){               //分批写入
        new Thread(() -> {
            File[] storageVolume = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null);
            String filePath = storageVolume[0].getAbsolutePath();
            File file = new File(filePath,currentFileName);
            InputStream inputStream = null;

            try{
                inputStream = new FileInputStream(file); //读取文件流
            }catch (IOException e){
                e.printStackTrace();
            }

            if (inputStream == null){
                ToastUtils.showShort("文件打开失败");
                return;
            }
            // One buffer is reused for every read, sized to a single packet, for example 500 bytes
            // at MTU 503.
            byte[] packet = new byte[connection.getMtu()-3];    //每次读取一个包的大小
            int count = 0;
            try {
                count = inputStream.read(packet);
                while (sending && count!=-1) {
                    // Arrays.copyOf trims the last, shorter read and gives each request its own
                    // array, so the next read into packet cannot change bytes already queued.
                    WriteCharacteristicBuilder characteristicBuilder = new RequestBuilderFactory().getWriteCharacteristicBuilder(SERVICE_UUID, CHARACTERISTIC_UUID_WRITE, Arrays.copyOf(packet, count));
                    characteristicBuilder.setTag(requestId_file_data);
                    int writeType = connection.hasProperty(SERVICE_UUID, CHARACTERISTIC_UUID_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                    characteristicBuilder.setWriteOptions(new WriteOptions.Builder()
                            .setPackageSize(connection.getMtu() - 3).setPackageWriteDelayMillis(5)
                            .setRequestWriteDelayMillis(10).setWaitWriteResult(true)
                            .setWriteType(writeType).build());
                    characteristicBuilder.build().execute(connection);
                    count = inputStream.read(packet);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Writes the 0xa0, 0x0a trailer tagged as end; once it completes the stage becomes end, and
     * the next "ok" finishes the transfer.
     */
    public void sendFile_new_v2_end(){
        new Thread(() -> {
            byte[] trailer = {-96, 10};
            WriteCharacteristicBuilder characteristicBuilder= new RequestBuilderFactory().getWriteCharacteristicBuilder(SERVICE_UUID,CHARACTERISTIC_UUID_WRITE,trailer);
            characteristicBuilder.setWriteOptions(new WriteOptions.Builder()
                    .setPackageSize(2).setPackageWriteDelayMillis(5)
                    .setRequestWriteDelayMillis(10).setWaitWriteResult(true)
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).build());
            characteristicBuilder.setTag(requestId_file_end);
            connection.execute(characteristicBuilder.build());
        }).start();
    }

    //停止发送文件
    public void stopSendFile(boolean isCancel){
        if(sending) {
            sending = false;
            queue.clear();
            byte[] stopSend = {0x1a, (byte)0xA1, 0x00, (byte)0xA0, 0x0a};
            WriteCharacteristicBuilder characteristicBuilder = new RequestBuilderFactory().getWriteCharacteristicBuilder(SERVICE_UUID,CHARACTERISTIC_UUID_WRITE,stopSend);
            characteristicBuilder.setWriteOptions(new WriteOptions.Builder()
                    .setPackageSize(5).setPackageWriteDelayMillis(5)
                    .setRequestWriteDelayMillis(10).setWaitWriteResult(true)
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).build());
            characteristicBuilder.setTag(requestId_file_data + String.valueOf(sendCounts) + "_stop");
            connection.execute(characteristicBuilder.build());
            if(isCancel)
            {
                Message message = new Message();
                message.what = 23;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Only sets flags: in version 0 the stop happens in sendFile_new_data on a multiple-of-12
     * call; in version 1 the flag stops progress updates and makes an error reply report message
     * 23 instead of 21.
     */
    public void setStopSendFile(boolean isCancel)
    {
        misStopping = true;
        misCancel = isCancel;
        mIsError = !isCancel;
    }

    private long lastUpdateUiTime = 0;
    /**
     * Throttled to one message every 200 ms. Example: 1234 of 5000 bytes gives 0.2468, so obj is
     * "24.68" and arg1 is 24 after truncation. A zero total gives 0 rather than dividing by zero.
     */
    private void updateProgress(){
        //每隔200毫秒刷新一次ui
        if (System.currentTimeMillis() - lastUpdateUiTime < 200){
            return;
        }
        lastUpdateUiTime = System.currentTimeMillis();
        float progress = totalLength == 0? 0 : sentLength * 1.0f / totalLength;
        if(progress>1)
        {
            progress = 1f;
        }
        Message message = new Message();
        message.what = 20;
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        message.obj = decimalFormat.format( progress * 100);// 格式化小数
        message.arg1 = (int)(progress * 100);
        handler.sendMessage(message);
    }


    /**
     * Drops a partly collected file listing so the next request starts from empty text.
     */
    public void clearEspFileString(){
        espFileString = "";
    }

    @Override
    public void onRequestFailed(Request request, int failType, int status, Object value) {
        if (status != -1 && status == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED) {
            ToastUtils.showShort("请求不支持");
        }
    }



    /**
     * ble连接状态改变
     * 与连接状态相关的所有操作和状态改变都通过这个方法告知
     */
    @Observe
    @RunOn(ThreadMode.MAIN)
    @Tag("onConnectionStateChanged")
    @Override
    public void onConnectionStateChanged(Device device) {
        switch (device.getConnectionState()){
            case SERVICE_DISCOVERED:
                isConnect = true;
                Message message = new Message();
                message.what = 6;
                handler.sendMessage(message);
                // Notifications must be on before the device's replies can reach
                // onCharacteristicChanged, which the ok-driven transfers depend on.
                setNotification();
                Connection connection = EasyBLE.getInstance().getConnection(device);
                // The MTU result is ignored; the senders read connection.getMtu() each time they
                // write, so they use whatever size was negotiated.
                connection.execute(new RequestBuilderFactory().getChangeMtuBuilder(503).setCallback(new MtuChangeCallback() {
                    @Override
                    public void onMtuChanged(Request request, int mtu) {
                    }

                    @Override
                    public void onRequestFailed(Request request, int failType, int status, Object device) {

                    }
                }).build());
            break;
            // Reports message 7 and then tries the same device again, limited by reConnectCounts.
            case DISCONNECTED:
                isConnect = false;
                Message disconnectedMessage = new Message();
                disconnectedMessage.what = 7;
                handler.sendMessage(disconnectedMessage);
                // 断开进行重连
                connect(currentDevice);
            break;
            default:
            break;
        }
    }

    // 开启通知
    private void setNotification(){
        try {
            new RequestBuilderFactory().getSetNotificationBuilder(SERVICE_UUID,CHARACTERISTIC_UUID,true).build().execute(connection);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 通知改变
    @Observe
    @Override
    public void onNotificationChanged(Request request, boolean isSuccess) {
        if (isSuccess){
            getStatusThead();
            if(isReConnectCurrentDevice)
            {
                isReConnectCurrentDevice = false;
                Message message = new Message();
                message.what = 25;
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void onIndicationChanged(Request request, boolean isSuccess) {

    }

    @Override
    public void onCharacteristicWrite(Request request, byte[] value) {
        int successLength = value.length;

        //tag是发送请求实体类中传入过来的
        if (request.getTag() == null) return;
        if (request.getTag().equals(requestId_file_start)) {
            write_file_current = write_file_start;
        }
        if (request.getTag().equals(requestId_file_data)) {
            write_file_current = write_file_data;
        }
        if (request.getTag().equals(requestId_file_end)) {
            write_file_current = write_file_end;
        }

    }

    /**
     * 收到设备返回数据
     */
    @Override
    public void onCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value) {
        // The bytes are decoded with the default charset; a reply may hold only part of a line,
        // which preDealESPMassage buffers.
        preDealESPMassage(new String(value));
    }

    /**
     * Three branches in turn: an error during a transfer ends it, an ok during a transfer advances
     * it, and anything else is parsed as status text. Every reply is also appended to bleString
     * first, including transfer replies.
     */
    private void preDealESPMassage(String reply) {
        bleString += reply;
        // An error stops the transfer: the queue is cleared, the stage is reset, and the handler
        // gets 23 if a stop was requested, otherwise 21 with the reply text.
        if (sending && reply.toLowerCase().contains("error"))
        {
            mIsError = true;
            write_file_current = -1;
            sending = false;
            queue.clear();
            if (misStopping)
            {
                Message message = new Message();
                message.what = 23;
                handler.sendMessage(message);
            }
            else
            {
                Message message = new Message();
                message.what = 21;
                message.obj = reply;
                handler.sendMessage(message);
            }
        }
        else if (sending && reply.toLowerCase().contains("ok")) {
            // The three checks are separate ifs, not else-if, so one "ok" at stage -1 moves to
            // start and sends the data in the same call; at the data stage nothing happens until
            // sentLength reaches totalLength.
            if(transformFileVersion==1)
            {
                if(write_file_current == -1)
                {
                    write_file_current = write_file_start;
                }
                if(write_file_current == write_file_start)   //发文件数据
                {
                    sendFile_new_v2_data();
                }
                if(write_file_current == write_file_data)   //结束
                {
                    // 平台以发送的字节数为标准 统计完成进度
                    if(sentLength >= totalLength)
                    {
                        sendFile_new_v2_end();
                    }
                }
                if(write_file_current == write_file_end)
                {
                    sending = false;
                    write_file_current = -1;
                    Message message = new Message();
                    message.what = 22;    //传输成功，弹出窗口
                    handler.sendMessage(message);
                }
            }
            else
                this.sendFile_new_data();
        }
        else  {
            // Example: "<Idle|MPos:0,0,0>\r\nok\r\n<Ru" splits into three parts; as the text does
            // not end in "\r\n", "<Ru" is kept for the next reply, and only the bracketed first
            // part is handled.
            if (bleString.contains("\r\n")) {
                String[] arr = bleString.split("\r\n");
                //记录新来的数据
                if (bleString.endsWith("\r\n")) {
                    // split drops trailing empty strings, so when the buffer ends in "\r\n" its
                    // last element is a complete line and the buffer is cleared instead of kept.
                    bleString = "";
                } else {
                    bleString = arr[arr.length - 1];
                }
                for (String s : arr) {
                    if (s.startsWith("<") && s.endsWith(">")) {
                        dealESPMassage(s);   //数据处理
                    }
                }

                if (reply.toLowerCase().contains("ok") ||
                    reply.toLowerCase().contains("error") ||
                    reply.toLowerCase().contains("bounds")) {
                    Message message = new Message();
                    message.what = 5;
                    message.obj = reply;
                    handler.sendMessage(message);
                }
            } else {
                ToolUtil.getLaserInfoFromString(bleString);
                Message message = new Message();
                message.what = 5;
                message.obj = bleString;
                handler.sendMessage(message);
            }
            // This error text gets its own handler message 8 besides the general reply message.
            if (reply.toLowerCase().contains("error:67")) {
                Message message = new Message();
                message.what = 8;
                message.obj = reply;
                handler.sendMessage(message);
            }
            // Collects listing replies only while the preference is set; the error-string check
            // looks at the text gathered before this reply is added, and every reply also goes out
            // as message 4.
            if (PrefUtil.getInstance().get("isgettingFiles", false)) {
                if (espFileString.contains("error 120") || espFileString.contains("error:60") || espFileString.contains("No SD Card")) {
                    PrefUtil.getInstance().put("isgettingFiles", false);
                }
                espFileString = espFileString + reply;
                // "[SD Free:" marks the end of a listing: collection stops, the text is decoded
                // into the file list, and the buffer is cleared.
                if (espFileString.contains("[SD Free:")) {
                    PrefUtil.getInstance().put("isgettingFiles", false);
                    dealespFileString(espFileString);
                    espFileString = "";
                }
                Message message = new Message();
                message.what = 4;
                message.obj = reply;
                handler.sendMessage(message);
            }
            // The latest reply containing "ok" is saved under "ReturnValue", whatever command it
            // answers.
            if (reply.toLowerCase().contains("ok")) {
                PrefUtil.getInstance().put("ReturnValue", reply);
            }

        }
    }

    /**
     * 处理esp32返回值
     *
     * @param result gcode 指令返回值
     */
    private void dealESPMassage(String result) {
        // A jog state while closing the light arms isJob; the first idle state after it sends
        // "M5\n" once and ends the mode.
        if(result.toLowerCase().contains("jog") &&
                PrefUtil.getInstance().get("isclosingLight",false))
        {
            isJob = true;
        }else if(result.toLowerCase().contains("idle") &&
                 PrefUtil.getInstance().get("isclosingLight",false) &&
                 isJob) {
            writeData("M5\n");
            PrefUtil.getInstance().put("isclosingLight",false);
            isJob = false;
        }
        ToolUtil.getLaserInfoFromString(result);
        Message message = new Message();
        message.what = 5;
        message.obj = result;
        handler.sendMessage(message);
        String[] statusArr = result.split("\n");
        for (int i = 0; i < statusArr.length; i++) {
            String statusString = statusArr[i];
            if (statusString.contains("<") && statusString.contains(">")) {
                String[] statusStringArr = statusString.split("\\|");
                for (int k = 0; k < statusStringArr.length; k++) {
                    String statusReturn = statusStringArr[k];
                    // 机器当前状态
                    if (k == 0) {
                        // Example: "<Run|MPos:1,2,0|SD:45.2,/a.nc>" has first field "<Run", so the
                        // status becomes PRINTING; the checks use contains on lowercase text, in
                        // order idle, jog, run, hold, alarm.
                        if (statusReturn.toLowerCase().contains("idle")) {
                            PrefUtil.getInstance().put("currentStatus", "IDLE");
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
                            //控制gcode $X
                            writeData("$X\n");
                        }
                    }
                    // 当前进度
                    if (k == statusStringArr.length - 1) {
                        // The last field may look like "SD:45.2,/name>". The number after "SD:" is
                        // saved as progress ("45.2"). The name after the first "/" is saved without
                        // the closing ">".
                        if (statusReturn.contains("SD:") && statusReturn.contains(",")) {
                            String[] SD = statusReturn.split(",");
                            String progress = SD[0].split(":")[1];
                            PrefUtil.getInstance().put("currentProgress", progress);
                            String names = SD[1].split("/")[1];
                            names = names.substring(0, names.length() - 1);
                            PrefUtil.getInstance().put("engravingName", names);
                        }
                    }
                }
            }
        }

    }

    /**
     * 处理esp32返回的写入文件
     *
     * @param EspFileString 文件字符串
     */
    private void dealespFileString(String EspFileString) {
        datas = GcodeHelper.decodeFileListForESP(EspFileString);
        dealFliesList(datas);
    }

    /**
     * 文件列表
     */
    private void dealFliesList(List<PrinterFiles> printerFiles) {
        String espFiles = "";
        for (int i = 0; i < printerFiles.size(); i++) {
            PrinterFiles file = printerFiles.get(i);
            String fileName = file.getFileName();
            if (fileName.toLowerCase().endsWith(".nc")) {
                espFiles += fileName + "#$";
            }
        }
        PrefUtil.getInstance().put("currentFiles", espFiles);
    }

    @Override
    public void onConnectFailed(Device device, int errorCode) {

    }
}
