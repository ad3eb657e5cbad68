/*
 * Lists saved drawing projects in a two-column grid and lets the user select several of them to
 * delete or duplicate. initProject rebuilds the list from DrawStorage on every resume and after
 * each delete or copy, and creates a new adapter each time, so selection exists only in the
 * current adapter. The buttons switch between browse mode, where only select is visible, and
 * selection mode, where delete, copy and cancel are visible. Deleting removes a project's
 * thumbnail and object images, then its stored record. Copying runs on a worker thread, writes
 * every image again as a new file, saves the result under a timestamp name and then refreshes on
 * the UI thread.
 */
package evbenor.com.mkslaser.Activitys;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import evbenor.com.mkslaser.Adapters.HomeRecyclerViewAdapter;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.DrawProjectInfo;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.views.mksdraw.DrawObject;
import evbenor.com.mkslaser.views.mksdraw.DrawProject;
import evbenor.com.mkslaser.views.mksdraw.DrawStorage;
import evbenor.com.mkslaser.views.mksdraw.ProjectInfo;

public class SaveProjectActivity  extends BaseActivity implements View.OnClickListener{
    private RecyclerView recyclerView;
    private View re_back_btn;
    private Boolean isActive;
    /**
     * Replaced on each initProject call and null until the first onResume; the button handlers use
     * whichever instance is current.
     */
    private HomeRecyclerViewAdapter mAdapter;
    private Button del_btn;
    private Button copy_btn;
    private Button select_btn;
    private Button cancel_btn;
    private Button paste_btn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_project);
        isActive = true;
        initWidget();
    }

    @Override
    protected void onResume(){
        super.onResume();
        isActive = true;
        initProject();
    }
    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }
    private void initWidget(){
        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        del_btn = findViewById(R.id.del_btn);
        del_btn.setOnClickListener(this);
        copy_btn = findViewById(R.id.copy_btn);
        copy_btn.setOnClickListener(this);
        paste_btn = findViewById(R.id.paste_btn);
        paste_btn.setOnClickListener(this);
        select_btn = findViewById(R.id.select_btn);
        select_btn.setOnClickListener(this);
        cancel_btn = findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(this);
        del_btn.setVisibility(View.GONE);
        copy_btn.setVisibility(View.GONE);
        select_btn.setVisibility(View.VISIBLE);
        cancel_btn.setVisibility(View.GONE);
        recyclerView = findViewById(R.id.recyclerView);
        // A span count of 2 lays the project cards out in two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.del_btn:
                // The loop also checks getIsSelected(), so only flagged entries are deleted,
                // whatever else the returned list holds.
                List<DrawProjectInfo> delResult = mAdapter.getSelectProjectList();
                for (DrawProjectInfo info : delResult) {
                    if(info.getIsSelected()){
                        String projectName = info.getName();
                        if (projectName != null && !projectName.isEmpty()) {
                            // 加载完整项目数据
                            DrawProject project = DrawStorage.loadProject(this, projectName);
                            if (project != null) {
                                // 删除项目缩略图
                                if (project.info.thumbnailPath != null && !project.info.thumbnailPath.isEmpty()) {
                                    ToolUtil.deleteImageFromPath(project.info.thumbnailPath);
                                }
                                // 删除项目中所有对象的bitmapPath对应的图片
                                for (DrawObject obj : project.objects) {
                                    if (obj.mBitmapPath != null && !obj.mBitmapPath.isEmpty()) {
                                        ToolUtil.deleteImageFromPath(obj.mBitmapPath);
                                    }
                                }
                            }
                            // 从存储中删除项目配置文件
                            DrawStorage.deleteProject(this, projectName);
                        }

                    }
                }
                // The rebuilt list no longer has the deleted projects; the lines after it return
                // the buttons to browse mode.
                initProject();
                mAdapter.SetSelectStatus(false);
                mAdapter.notifyDataSetChanged();
                del_btn.setVisibility(View.GONE);
                copy_btn.setVisibility(View.GONE);
                select_btn.setVisibility(View.VISIBLE);
                cancel_btn.setVisibility(View.GONE);
                break;
            case R.id.copy_btn:


                final List<DrawProjectInfo> result = mAdapter.getSelectProjectList();
                // With nothing selected, a toast appears and no progress dialog or worker is
                // started.
                if(result.size() < 1){
                    Toast.makeText(this,"请先选择",Toast.LENGTH_SHORT).show();
                    break;
                }
                // The dialog cannot be cancelled; it stays up until the worker's UI callback
                // dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("正在复制...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // A new single-thread executor is created per click, so disk I/O and bitmap
                // decoding stay off the main thread.
                Executors.newSingleThreadExecutor().execute(() -> {

                    Log.d("TAG", "onClick: result.size()="+result.size());
                    for (int i = 0; i < result.size(); i++) {
                        Log.d("TAG", "onClick: DrawProjectInfo");
                        DrawProjectInfo info = result.get(i);
                        if(info.getIsSelected()){
                            String projectName = info.getName();
                            if (projectName != null && !projectName.isEmpty()) {
                                // 加载完整项目数据
                                Log.d("TAG", "onClick: DrawProjectInfo name="+projectName);
                                // Image paths are rewritten on the objects of this loaded project,
                                // and those objects are saved only under the new timestamp name.
                                DrawProject newproject = DrawStorage.loadProject(this, projectName);
                                if (newproject != null) {
                                    // 复制所有对象的bitmapPath对应的图片并更新路径
                                    List<DrawObject> objects = newproject.objects;
                                    for (DrawObject obj : objects) {
                                        if (obj.mBitmapPath != null && !obj.mBitmapPath.isEmpty()) {
                                            Uri uri = Uri.parse(obj.mBitmapPath);
                                            // 使用 ContentResolver 获取 InputStream
                                            Bitmap bitmap;
                                            try (InputStream in = getContentResolver().openInputStream(uri)) {
                                                Log.d("TAG", "onClick: DrawProjectInfo obj.mBitmapPath="+obj.mBitmapPath);
                                                bitmap = BitmapFactory.decodeStream(in);
                                            } catch (IOException e) {
                                                // This continue skips to the next object, so an
                                                // object whose main image cannot be opened also
                                                // skips the source-image copy below and keeps both
                                                // old paths.
                                                continue;
                                            }
                                            // 保存为新文件并更新路径
                                            String newBitmapPath = ToolUtil.saveBitmapToFile(this, bitmap);
                                            obj.mBitmapPath = newBitmapPath;
                                        }
                                        // The source image is copied the same way, so the copy
                                        // keeps it when the original is saved again.
                                        if (obj.mSrcBitmapPath != null && !obj.mSrcBitmapPath.isEmpty()) {
                                            try (InputStream in = getContentResolver().openInputStream(Uri.parse(obj.mSrcBitmapPath))) {
                                                obj.mSrcBitmapPath = ToolUtil.saveBitmapToFile(this, BitmapFactory.decodeStream(in));
                                            } catch (IOException e) {
                                                // Unreadable, it keeps its original path.
                                            }
                                        }
                                    }
                                    // A copy is saved only when the project has a thumbnail path.
                                    // Without one, the images copied above are written as files,
                                    // but no project refers to them.
                                    if(newproject.info.thumbnailPath!= null && !newproject.info.thumbnailPath.isEmpty()) {
                                        String thumbnailPath = newproject.info.thumbnailPath;
                                        Uri thumbnailuri = Uri.parse(thumbnailPath);
                                        // 使用 ContentResolver 获取 InputStream
                                        Bitmap thumbnailbitmap;
                                        try (InputStream in = getContentResolver().openInputStream(thumbnailuri)) {
                                            Log.d("TAG", "onClick: DrawProjectInfo thumbnail="+thumbnailPath);
                                            thumbnailbitmap = BitmapFactory.decodeStream(in);
                                        } catch (IOException e) {
                                            // Here continue moves to the next selected project, so
                                            // this copy is never saved, though its object images
                                            // have already been written.
                                            continue;
                                        }
                                        // 保存为新文件并更新路径
                                        String newthumbnailPath = ToolUtil.saveBitmapToFile(this, thumbnailbitmap);
                                        // 生成时间戳（格式：yyyyMMdd_HHmmssSSS）
                                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
                                        Log.d("TAG", "onClick: DrawProjectInfo timeStamp="+timeStamp);
                                        final ProjectInfo newinfo = new ProjectInfo(timeStamp, newthumbnailPath);
                                        final DrawProject newdrawProject =  new DrawProject(newinfo, objects);
                                        // 保存项目
                                        DrawStorage.saveProject(this, newdrawProject);
                                    }
                                }

                            }
                        }
                    }
                    // 所有项目处理完成后返回主线程
                    runOnUiThread(() -> {
                        // A paused screen still closes the dialog; only a destroyed one skips this.
                        if (!isDestroyed()) {
                            // Rebuilds the grid so the new copies show, then returns the buttons
                            // to browse mode.
                            initProject();
                            mAdapter.SetSelectStatus(false);
                            mAdapter.notifyDataSetChanged();
                            del_btn.setVisibility(View.GONE);
                            copy_btn.setVisibility(View.GONE);
                            select_btn.setVisibility(View.VISIBLE);
                            cancel_btn.setVisibility(View.GONE);
                            // The dialog is dismissed only inside the not-destroyed check.
                            progressDialog.dismiss();
                            Toast.makeText(this,"复制成功",Toast.LENGTH_SHORT).show();
                        }
                    });
                });
                break;
            case R.id.select_btn:
                // Turns on selection in the adapter and shows delete, copy and cancel in place of
                // select.
                mAdapter.SetSelectStatus(true);
                mAdapter.notifyDataSetChanged();
                del_btn.setVisibility(View.VISIBLE);
                copy_btn.setVisibility(View.VISIBLE);
                select_btn.setVisibility(View.GONE);
                cancel_btn.setVisibility(View.VISIBLE);
                break;
            case R.id.cancel_btn:
                // Leaves selection mode without changing any project.
                mAdapter.SetSelectStatus(false);
                mAdapter.notifyDataSetChanged();
                del_btn.setVisibility(View.GONE);
                copy_btn.setVisibility(View.GONE);
                select_btn.setVisibility(View.VISIBLE);
                cancel_btn.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }
    /**
     * Projects that fail to load are skipped. A thumbnail that cannot be opened also drops the
     * project from the list, though it stays in storage. A thumbnail that opens but does not
     * decode falls back to the control_home drawable.
     */
    private void initProject() {
        // 获取所有项目文件名称
        Set<String> projectNames = DrawStorage.getAllProjectNames(this);

        List<DrawProjectInfo> drawProjectInfoList = new ArrayList<>();
        // 加载并打印每个项目的内容
        for (String projectName : projectNames) {
            DrawProjectInfo drawProjectInfo;
            DrawProject project = DrawStorage.loadProject(this, projectName);
            if (project == null) {
                continue;
            }
            List<DrawObject> objects = project.objects;
            String thumbnailPath = project.info.thumbnailPath;
            Uri uri = Uri.parse(thumbnailPath);
            Bitmap bitmap = null;
            // 使用 ContentResolver 获取 InputStream
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                continue;
            }
            if(bitmap == null){
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.control_home);
            }
            drawProjectInfo = new DrawProjectInfo(bitmap,project.info.name);
            // 将 drawProjectInfo 插入到列表前面
            drawProjectInfoList.add(0, drawProjectInfo);

            // 打印基本信息
            Log.d("ProjectLoad", "项目名: " + projectName + "，对象数量: " + objects.size()+",thumbnail"+ thumbnailPath);

            // 打印每个对象的类型
            for (DrawObject obj : objects) {
                Log.d("ProjectLoad", "对象类型: " + obj.mDrawObjectType);
            }

        }
        // A new adapter is created on each call, so any selection in the previous adapter is
        // dropped.
        mAdapter = new HomeRecyclerViewAdapter(drawProjectInfoList);
        recyclerView.setAdapter(mAdapter);
        // Only the String callback does anything: a tap on item_image redraws the grid. The
        // FileInfo and PrinterFiles callbacks are empty.
        mAdapter.setOnItemClick(new OnRecyclerViewOnClickListener() {
            @Override
            public void onItemClick(View view, FileInfo data, int position) {
            }
            @Override
            public void onItemClick(View view, PrinterFiles data, int position) {
            }

            @Override
            public void onItemClick(View v, String data, int position) {
                if (v.getId() == R.id.item_image) {
                    mAdapter.notifyDataSetChanged();
                }

            }
        });
    }
}
