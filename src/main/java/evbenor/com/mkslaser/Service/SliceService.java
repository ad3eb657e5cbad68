/*
 * Turns images into engraving G-code off the main thread. A bound client gets the shared
 * SliceBinder, registers an OnMessageRecieveListener and then calls horizonSlice or
 * horizonSliceNew. Each of these writes a G-code file to the app's external files directory and
 * passes it to deliver. deliver either uploads the file over HTTP to the Wi-Fi engraver or reports
 * code 10 so the caller can send it another way. Every progress update and outcome reaches the
 * client as a listener code plus a value. The listener is called without a null check, so it must
 * be set before slicing or exceptUpload. The cancel flags are reset when each slice starts and are
 * read by the upload's error callback.
 */
package evbenor.com.mkslaser.Service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import evbenor.com.mkslaser.Activitys.SliceSettingsActivity;
import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.OnMessageRecieveListener;
import evbenor.com.mkslaser.Utils.BeautyUtil;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.doodle.util.Util;
import evbenor.com.mkslaser.views.mksdraw.DrawProject;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 切片服务，耗时操作
 */
public class SliceService extends Service {

    public static final String TAG = "SliceService";

    private SliceBinder mBinder;

    private OnMessageRecieveListener sliceListener;

    /**
     * Each slice start clears these flags. The upload's onError reports 4 if isCancelUpload is
     * set, otherwise 9 if isExceptUpload is set, otherwise 5.
     */
    private boolean isCancelUpload = false;
    private boolean isExceptUpload = false;
    private boolean isMachineCancelUpload = false;
    /**
     * The defaults for horizonSliceNew are one pass and a line spacing of 10, which is 0.1 mm.
     */
    private int paramCounts = 1;
    private int paramLinespace = 10;

    private SliceBinder sliceBinder = new SliceBinder();
    private static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder, so all clients share one listener and one set of
        // flags.
        return sliceBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class SliceBinder extends Binder {

        /**
         * 设置回调函数监听结果
         */
        public void setMsgListener(OnMessageRecieveListener listener) {
            sliceListener = listener;
        }

        /**
         * 取消上传
         */
        public void cancelUpload() {
            isCancelUpload = true;
            // cancelTag stops the in-flight request, which deliver tags with this service. If that
            // request then fails, onError sees the flag and reports 4 instead of 5.
            OkHttpUtils.getInstance().cancelTag(SliceService.this);
        }

        /**
         * 取消上传
         */
        public void machineCancelUpload() {
            isMachineCancelUpload = true;
            OkHttpUtils.getInstance().cancelTag(SliceService.this);
        }

        /**
         * 网络异常
         */
        public void exceptUpload() {
            isExceptUpload = true;
            OkHttpUtils.getInstance().cancelTag(SliceService.this);
            // This reports 9 straight away, without waiting for the upload's own failure callback.
            sliceListener.onRecieve(9, 0);

        }

        /**
         * 横向切片
         */
        public void horizonSlice(final Bitmap mBitmap, final String newfileName, final String speed, final String power, final int newWidth, final int newheight, final boolean isDither) {
            // Each call starts its own worker thread, so the listener calls made while slicing
            // arrive on that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isCancelUpload = false;
                    isExceptUpload = false;
                    isMachineCancelUpload = false;
                    File file = null;
                    BufferedWriter bos = null;
                    try {
                        // FileWriter truncates an existing file, so slicing again under the same
                        // name replaces the earlier G-code.
                        String absolutePath = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null)[0].getAbsolutePath();
                        file = new File(absolutePath, newfileName);
                        bos = new BufferedWriter(new FileWriter(file));
                        final Bitmap mResizedBitmap = ToolUtil.scaleBitmap(mBitmap, newWidth, newheight);
                        ToolUtil.saveImage(AppContext.getInstance(), mResizedBitmap, 100);
                        int[] pixels = new int[mResizedBitmap.getWidth() * mResizedBitmap.getHeight()];
                        int width = mResizedBitmap.getWidth();
                        int height = mResizedBitmap.getHeight();

                        // Each pixel counts as 0.1 mm, and integer division drops the remainder.
                        // For example, a width of 155 px gives X15.
                        bos.write("; MKS Bounds: X0 Y0 to X" + (width / 10) + " Y" + (height / 10) + "" + "\n");
                        // Sets absolute positioning, moves home, then switches the laser on at
                        // power 0 with the LaserMode setting, which is M3 by default.
                        bos.write("G90 " + "\n" + "G0 X0 Y0 " + "\n" + PrefUtil.getInstance().get("LaserMode", "M3") + " S0 " + "\n");
                        boolean cool = PrefUtil.getInstance().get("LaserCool", false);
                        if (cool) {
                            bos.write("M8" + "\n");
                        }
                        bos.write("F" + speed + " " + "\n");
                        //是否抖动
                        if (isDither) {
                            // When dithering, the dithered data replaces the pixel array.
                            // Otherwise the array is filled from the resized bitmap in the else
                            // branch.
                            pixels = BeautyUtil.getDitherData(mResizedBitmap);
                            //抖动处理后保存
                            Bitmap ditheredBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            ditheredBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                            ToolUtil.saveImage(AppContext.getInstance(), ditheredBitmap, 100);
                        } else {
                            mResizedBitmap.getPixels(pixels, 0, mResizedBitmap.getWidth(), 0, 0, mResizedBitmap.getWidth(), mResizedBitmap.getHeight());
                        }

                        // Converts a gray level into laser power. With power 1000, power255 is
                        // about 3.92, so black (0) gives S1000 and white (255) gives S0.
                        final double power255 = (Double.parseDouble(power) / 255);
                        double step = 1d / 10; //刻度间隔
                        // One pixel is 0.1 mm. Rounding to three decimals keeps floating-point
                        // drift out of the coordinates that are written.
                        double distance = Math.round(step * 1000d) / 1000d;
                        // Y moves forward 0.1 before each row, so row 0 is engraved at Y0.1 and
                        // row r at (r+1)×0.1.
                        double pos = 0;
                        for (int row = 0; row < height; row++) {
                            if (row % 100 == 0) {
                                // Progress code 2 is sent every 100 rows as a percentage. For
                                // example, row 200 of 400 gives 50.
                                sliceListener.onRecieve(2, row * 100 / height);
                            }
                            StringBuffer sb = new StringBuffer();
                            //保存相邻 重复颜色信息
                            List<List<Object>> mLists = new ArrayList<>();
                            // Each row becomes a list of runs [gray, end X]. sum is the X just
                            // past the current pixel, so the pixels black, black, white give [0,
                            // 0.2] and [255, 0.3].
                            pos = Math.round((pos + distance) * 1000.0) / 1000.0;
                            //记录前一个像素颜色
                            double sum = 0;
                            double temp = -1;
                            for (int col = 0; col < width; col++) {
                                int pixel = pixels[row * width + col];
                                double mColor = (Color.red(pixel) * .3 + Color.green(pixel) * .59 + Color.blue(pixel) * .11);
                                int alpha = Color.alpha(pixel);
                                // Seen over white: a transparent pixel is white (255), black at
                                // alpha 51 is 204.
                                double realColor = 255 - (255 - mColor) * alpha / 255d;
                                //1 第一个像素 直接保存
                                if (temp == -1) {
                                    temp = realColor;
                                    sum = Math.round((sum + distance) * 1000.0) / 1000.0;
                                    //只有一个像素
                                    if (col == width - 1) {
                                        // A row only one pixel wide adds its run here, because no
                                        // later column will add it.
                                        mLists.add(addItem(temp, sum));
                                    }
                                }
                                //2 后面的像素点 与前面相同，记录后一个位置
                                else if (temp == realColor) {
                                    sum = Math.round((sum + distance) * 1000.0) / 1000.0;
                                    if (col == width - 1) {
                                        mLists.add(addItem(temp, sum));
                                    }
                                }
                                //3. 后面的像素点与前面不同，记录前一个位置  当前像素点代替上一个像素点
                                else {
                                    mLists.add(addItem(temp, sum));
                                    sum = Math.round((sum + distance) * 1000.0) / 1000.0;
                                    temp = realColor;
                                    if (col == width - 1) {
                                        mLists.add(addItem(temp, sum));
                                    }
                                }
                            }
                            //整行只有一段且为白色（功率为0），不写指令
                            if (!(mLists.size() == 1 && temp == 255)) {
                                // In reversed rows, mPower carries the gray of the run being cut.
                                // Starting at 255 means no dark run has started yet.
                                double mPower = 255;
                                // Even rows run left to right, and each run's end X is the move
                                // target. Dark runs get G1 with their power and white runs get G0
                                // at S0. A trailing white run writes nothing, so the head stops at
                                // the last dark pixel.
                                if (row == 0 || row % 2 == 0) {
                                    for (int i = 0; i < mLists.size(); i++) {
                                        List list = mLists.get(i);
                                        if (i == 0 && (Double) list.get(0) == 255) {
                                            sb.append("G0 X" + list.get(1) + " Y" + pos + " S0 \n");
                                        } else if (i == 0 && (Double) list.get(0) != 255) {
                                            // A first run that is dark begins at X0, so the head
                                            // first moves there with the laser off.
                                            sb.append("G0 X0" + " Y" + pos + " S0 \n");
                                            sb.append("G1 X" + list.get(1) + " Y" + pos + " S" + (Math.round(power255 * (255 - (double) list.get(0)))) + "\n");
                                        } else if ((Double) list.get(0) != 255) {
                                            // Power here is rounded to three decimals, while the
                                            // first run's S value above is rounded to a whole
                                            // number.
                                            sb.append("G1 X" + list.get(1) + " S" + Math.round(power255 * (255 - (double) list.get(0)) * 1000) / 1000d + "\n");
                                        } else if ((Double) list.get(0) == 255 && i != mLists.size() - 1) {
                                            sb.append("G0 X" + list.get(1) + " Y" + pos + " S0 \n");
                                        }
                                    }
                                } else {
                                    //翻转
                                    Collections.reverse(mLists);
                                    for (int i = 0; i < mLists.size(); i++) {
                                        List list = mLists.get(i);
                                        if (i == 0 && (Double) list.get(0) == 255) {
                                            // A white run at the right edge is skipped with a
                                            // rapid move to the end X of the first dark run, which
                                            // is where that run starts when moving left.
                                            for (int j = 0; j < mLists.size(); j++) {
                                                List candidate = mLists.get(j);
                                                double pi = (double) candidate.get(0);
                                                if (pi != 255) {
                                                    sb.append("G0 X" + mLists.get(j).get(1) + " Y" + pos + " S0 \n");
                                                    mPower = pi;
                                                    break;
                                                }
                                            }
                                        } else if (i == 0 && (Double) list.get(0) != 255) {
                                            sb.append("G0 X" + list.get(1) + " Y" + pos + " S0 \n");
                                            mPower = (double) list.get(0);
                                        } else if (mPower == 255) {
                                            sb.append("G0 X" + list.get(1) + " Y" + pos + " S0 \n");
                                            mPower = (double) list.get(0);
                                        } else if (i != mLists.size() - 1) {
                                            //反序挨着放
                                            sb.append("G1 X" + list.get(1) + " S" + Math.round((255 - mPower) * power255 * 1000) / 1000d + " \n");
                                            mPower = (double) list.get(0);
                                        }
                                        // The last entry is the leftmost run. The run carried up
                                        // to it is cut to its X first, and then the leftmost run
                                        // itself is cut to X0 if it is dark.
                                        if (i == mLists.size() - 1 && mPower != 255) {
                                            //一行中的最后一个像素
                                            sb.append("G1 X" + list.get(1) + " S" + Math.round((255 - mPower) * power255 * 1000) / 1000d + "\n");
                                            mPower = (double) list.get(0);
                                            //最后一段非白色时，补到行首 X0
                                            if (mPower != 255) {
                                                sb.append("G1 X0" + " S" + Math.round((255 - mPower) * power255) + " \n");
                                            }
                                        }
                                    }
                                }
                            }
                            bos.write(sb.toString());
                        }
                        // Switches the laser off and returns home. M9 turns coolant off only when
                        // M8 was written.
                        bos.write("M5 " + "\n" + "G90 " + "\n" + "G0 X0 Y0");
                        if (cool) {
                            bos.write("\n" + "M9");
                        }
                        bos.flush();
                        bos.close();

                        deliver(file, newfileName);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any failure the writer is closed and code 7 is reported. The file may
                        // be left partly written.
                        Util.closeQuietly(bos);
                        sliceListener.onRecieve(7, 0);
                    }

                }
            }).start();
        }

        /**
         * Hands a sliced file on: uploads it to the Wi-Fi engraver over HTTP, or reports 10 so the
         * screen sends it over Bluetooth.
         */
        private void deliver(final File file, final String newfileName) {
            // Reports that slicing is done (1, 100) before any transfer starts.
            sliceListener.onRecieve(1, 100);

            if (Constants.IS_WIFI) {//WIFI模式
                final String host = NettyClient.getInstance(SliceSettingsActivity.mMainHandler).getHost();
                // With no host known, code 1 is sent again and nothing is uploaded, so no success
                // or error code follows.
                if (host.isEmpty()) {
                    sliceListener.onRecieve(1, 100);
                    return;
                }

                String url = "http://" + host + "/upload";
                // The form field is "/" plus the file name plus "S", and its value is the file
                // size in bytes. It is sent next to the path "/" and the file part "myfile[]".
                String name = "/" + newfileName + "S";
                NettyClient.getInstance(SliceSettingsActivity.mMainHandler).setGetStatus(false);
                OkHttpUtils.getInstance().post()
                        .addFile("myfile[]", newfileName, file)
                        .url(url)
                        .addParams("path", "/")
                        .addParams(name, String.valueOf(file.length()))
                        .tag(SliceService.this)
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void inProgress(float progress, long total, int id) {
                                super.inProgress(progress, total, id);
                                Log.e("inProgress---", progress + "---" + total);
                                // progress is a fraction from 0 to 1, so 0.42 is reported as code
                                // 3 with 42.
                                sliceListener.onRecieve(3, (int) (progress * 100));
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                e.printStackTrace();
                                Log.e("onError---", "" + e.getMessage());
                                // A user cancel takes priority over a network error. Any other
                                // failure reports 5.
                                if (isCancelUpload) {
                                    sliceListener.onRecieve(4, 0);
                                } else {
                                    if (isExceptUpload) {
                                        sliceListener.onRecieve(9, 0);
                                    } else {
                                        sliceListener.onRecieve(5, 0);
                                    }
                                }
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                Log.e("onResponse---", "" + response);
                                try {
                                    JSONObject json = new JSONObject(response);
                                    // Only status "ok" reports 6. Any other status or
                                    // unparsable JSON reports 5.
                                    if (json.getString("status").toLowerCase().equals("ok")) {
                                        sliceListener.onRecieve(6, 0);
                                    } else {
                                        sliceListener.onRecieve(5, 0);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    sliceListener.onRecieve(5, 0);
                                }

                            }
                        });
            } else {//USB模式
                // When not on Wi-Fi, code 10 tells the caller to send the file itself. The file
                // stays in the external files directory.
                sliceListener.onRecieve(10, 100);
            }
        }

        /**
         * Number of passes horizonSliceNew engraves.
         */
        public void set_param_counts(int counts) {
            // Zero or fewer passes write only the header and footer, with no engraving lines.
            paramCounts = counts;
        }

        /**
         * Line spacing of horizonSliceNew, in hundredths of a mm (10 is 0.1 mm).
         */
        public void set_param_linespace(int linespace) {
            paramLinespace = linespace;
        }

        /**
         * Slices a saved design. Its thumbnail is the whole 400 mm canvas at 4 px per mm; the content
         * box (mm, from the canvas's top left) is engraved where framing traces it, with Y upwards
         * from the canvas bottom: 0.1 mm columns, one row per line spacing, rows alternating
         * direction, repeated for each pass. With LaserDirection V the lines run along Y instead:
         * 0.1 mm rows, one column per line spacing. The file is then handed on as horizonSlice
         * does, with the same result codes.
         */
        public void horizonSliceNew(final DrawProject project, final String newfileName, final String speed, final String power,
                                    final int contentWidth, final int contentHeight, final int contentOffsetX, final int contentOffsetY) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isCancelUpload = false;
                    isExceptUpload = false;
                    isMachineCancelUpload = false;
                    try {
                        // The thumbnail path is a content URI. If decoding or opening fails, the
                        // resulting exception reports code 7.
                        Bitmap canvas = BitmapFactory.decodeStream(AppContext.getInstance().getContentResolver()
                                .openInputStream(Uri.parse(project.info.thumbnailPath)));
                        // Crops in thumbnail pixels at 4 px per mm. For example, a 50 mm wide box
                        // at X offset 10 crops from x 40 with width 200. A box reaching past the
                        // canvas throws and reports code 7.
                        Bitmap content = Bitmap.createBitmap(canvas, contentOffsetX * 4, contentOffsetY * 4,
                                contentWidth * 4, contentHeight * 4);
                        double lineStep = paramLinespace / 100d;
                        boolean vertical = "V".equals(PrefUtil.getInstance().get("LaserDirection", "H"));
                        // In horizontal mode there are 10 samples per mm across and one line per
                        // spacing step down. For example, 50×30 mm at 0.2 mm gives 500×150.
                        // Vertical mode swaps the two roles. Math.max keeps at least one line for
                        // a very small box.
                        int width = vertical ? Math.max(1, (int) Math.round(contentWidth / lineStep)) : contentWidth * 10;
                        int height = vertical ? contentHeight * 10 : Math.max(1, (int) Math.round(contentHeight / lineStep));
                        Bitmap raster = ToolUtil.scaleBitmap(content, width, height);
                        int[] pixels = new int[width * height];
                        raster.getPixels(pixels, 0, width, 0, 0, width, height);

                        String absolutePath = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null)[0].getAbsolutePath();
                        File file = new File(absolutePath, newfileName);
                        BufferedWriter bos = new BufferedWriter(new FileWriter(file));
                        // Canvas Y grows downward from a 400 mm top, but machine Y grows upward.
                        // For example, offset 50 and height 30 give a top of 350 and a bottom of
                        // 320.
                        double top = 400 - contentOffsetY;
                        bos.write("; MKS Bounds: X" + contentOffsetX + " Y" + (top - contentHeight) + " to X"
                                + (contentOffsetX + contentWidth) + " Y" + top + "\n");
                        bos.write("G90\n" + PrefUtil.getInstance().get("LaserMode", "M3") + " S0\n");
                        boolean cool = PrefUtil.getInstance().get("LaserCool", false);
                        if (cool) {
                            bos.write("M8\n");
                        }
                        bos.write("F" + speed + "\n");
                        final double power255 = Double.parseDouble(power) / 255;
                        // lines is the number of scan lines, and sRow holds the power samples
                        // along one line. sRow is reused for every line.
                        int lines = vertical ? width : height;
                        int[] sRow = new int[vertical ? height : width];
                        for (int pass = 0; pass < paramCounts; pass++) {
                            for (int row = 0; row < lines; row++) {
                                if (row % 100 == 0) {
                                    sliceListener.onRecieve(2, (pass * lines + row) * 100 / (paramCounts * lines));
                                }
                                for (int col = 0; col < sRow.length; col++) {
                                    // In vertical mode, line "row" is pixel column row, and the
                                    // samples move down the pixel rows.
                                    int pixel = vertical ? pixels[col * width + row] : pixels[row * width + col];
                                    double mColor = Color.red(pixel) * .3 + Color.green(pixel) * .59 + Color.blue(pixel) * .11;
                                    // Power is rounded to whole numbers here, so equal grays
                                    // produce equal values that sliceRow merges into one run.
                                    sRow[col] = (int) Math.round(power255 * (255 - mColor));
                                }
                                bos.write(vertical ? sliceRow(sRow, row % 2 == 1, true, top, round3(contentOffsetX + row * lineStep))
                                        : sliceRow(sRow, row % 2 == 1, false, contentOffsetX, round3(top - row * lineStep)));
                            }
                        }
                        bos.write("M5\nG90\nG0 X0 Y0\n");
                        if (cool) {
                            bos.write("M9\n");
                        }
                        bos.flush();
                        bos.close();
                        deliver(file, newfileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                        sliceListener.onRecieve(7, 0);
                    }
                }
            }).start();
        }

        /**
         * One row: a G1 for each run of equal power, a rapid G0 to where a run starts after white.
         * Column c spans X x0 + c/10 to x0 + (c+1)/10; a reversed row runs from right to left. A
         * vertical line at X y runs down Y from x0 instead, and a reversed one up.
         */
        private String sliceRow(int[] s, boolean reverse, boolean vertical, double x0, double y) {
            StringBuilder sb = new StringBuilder();
            // i and j count in travel order. The array index is i when going forward and n−1−i
            // when reversed.
            int n = s.length;
            double sign = vertical ? -1 : 1;
            double cursor = -1;
            int i = 0;
            while (i < n) {
                int value = s[reverse ? n - 1 - i : i];
                int j = i;
                // Extends the run while the next sample in travel order has the same power. When
                // reversed, travel index j+1 maps to array index n−2−j.
                while (j + 1 < n && s[reverse ? n - 2 - j : j + 1] == value) {
                    j++;
                }
                // Zero-power runs write nothing. The next dark run then differs from the cursor
                // and gets a rapid move.
                if (value > 0) {
                    // Forward, columns i to j span x0+i/10 to x0+(j+1)/10. For example, with x0 10
                    // and columns 2 to 4, the run goes from 10.2 to 10.5. Reversed with n 5,
                    // travel 0 to 1 covers columns 4 and 3, from x0+0.5 to x0+0.3. Vertical mode
                    // negates the offsets, so Y decreases.
                    double from = round3(x0 + sign * (reverse ? n - i : i) / 10d);
                    double to = round3(x0 + sign * (reverse ? n - 1 - j : j + 1) / 10d);
                    // Runs next to each other share an edge, so back-to-back dark runs chain their
                    // G1 moves without a G0. A cursor of −1 means no position yet.
                    if (from != cursor) {
                        sb.append(vertical ? "G0 X" + y + " Y" + from : "G0 X" + from + " Y" + y).append(" S0\n");
                    }
                    // G1 moves only the scan axis. The other coordinate stays at the value set by
                    // the G0 for this line.
                    sb.append(vertical ? "G1 Y" : "G1 X").append(to).append(" S").append(value).append("\n");
                    cursor = to;
                }
                i = j + 1;
            }
            return sb.toString();
        }

        /**
         * Both run edges and the cursor go through this rounding, so edges that meet compare equal
         * and print with at most three decimals.
         */
        private double round3(double value) {
            return Math.round(value * 1000d) / 1000d;
        }


        public void doTask() {

        }
        /**
         * Builds the [gray, end X] pairs for horizonSlice. The callers pass doubles, which the
         * (Double) casts there depend on.
         */
        private List addItem(Object... objs) {
            List list = new ArrayList();
            for (Object obj : objs) {
                list.add(obj);
            }
            return list;
        }
    }


}
