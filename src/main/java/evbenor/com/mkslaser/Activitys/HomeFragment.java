/*
 * Home screen fragment that shows a one-image banner pager with a dot indicator, a connect button
 * pair and a two-column grid of saved drawing projects that opens them for editing. Connection
 * state arrives as status codes from an activity-scoped view model; those codes set isConnect, and
 * isConnect decides which of the two connect buttons is visible. onResume reapplies that toggle
 * from the last stored value, re-reads the BLE mode preference and rebuilds the project grid from
 * DrawStorage. initWidget must run before the observer or onResume touch the button and layout
 * fields, or those fields are null.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import evbenor.com.mkslaser.Adapters.HomeRecyclerViewAdapter;
import evbenor.com.mkslaser.Adapters.HomeViewPagerAdapter;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Common.SharedViewModel;
import evbenor.com.mkslaser.Models.DrawProjectInfo;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.views.mksdraw.DrawObject;
import evbenor.com.mkslaser.views.mksdraw.DrawProject;
import evbenor.com.mkslaser.views.mksdraw.DrawStorage;

public class HomeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "HomeFragment";
    private View mview;
    private Thread statusThead;
    /**
     * True only between onResume and onPause.
     */
    private boolean isActive=false;
    private View connect_btn;
    private View hasconnect_btn;
    /**
     * Starts false, so the plain connect button shows until a status code 6 arrives; it is kept
     * across view recreation because it lives on the fragment, not the view.
     */
    private boolean isConnect;
    private LaserInfo laserInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mview=view;
        Log.d(TAG, "onCreateView: ---");

        // Must precede the observer below, which uses connect_btn and hasconnect_btn that
        // initWidget looks up from mview.
        initWidget();
        ViewPager2 viewPager2 = view.findViewById(R.id.viewPager);
        // The list holds one drawable, so the pager and indicator have a single page.
        HomeViewPagerAdapter homeViewPagerAdapter = new HomeViewPagerAdapter(requireContext(), Arrays.asList(R.drawable.banner));
        viewPager2.setAdapter(homeViewPagerAdapter);
        SpringDotsIndicator dotsIndicator = view.findViewById(R.id.dotsIndicator);

        recyclerView = view.findViewById(R.id.recyclerView);
        // Two columns with vertical scrolling turned off, so the grid never scrolls by itself.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), 2) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(gridLayoutManager);

        dotsIndicator.setViewPager2(viewPager2);
        setImmersiveStatusBar(true);

        // Scoped to the activity so the data is shared with other users of that activity; the
        // observer is bound to the view lifecycle and stops when the view is destroyed.
        SharedViewModel viewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
        viewModel.getData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                int number = data.getNumber();
                String text = data.getText();
                Log.d(TAG, "onCreateView: Number: " + number + ", Text: " + text);
                // Only codes 0, 6 and 7 change isConnect; any other code leaves it as it was and
                // the buttons are simply re-shown for that value. For example, 6 hides connect_btn
                // and shows hasconnect_btn, then 7 reverses that.
                switch (number) {
                    case 0:
                        isConnect=false;
                        break;
                    case 6:
                        isConnect=true;
                        break;
                    case 7:
                        isConnect=false;
                        break;
                }
                if (isConnect) {
                    connect_btn.setVisibility(View.GONE);
                    hasconnect_btn.setVisibility(View.VISIBLE);
                } else {
                    connect_btn.setVisibility(View.VISIBLE);
                    hasconnect_btn.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }

    private void setImmersiveStatusBar(boolean isImmersive) {
        if (getActivity() == null) {
            return;
        }
        Window window = getActivity().getWindow();
        if (isImmersive) {
            // Stable plus fullscreen layout lets content draw under the status bar, which is then
            // made transparent.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            // Restores the normal status bar with a black colour; this fragment only calls the
            // method with true.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            window.setStatusBarColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TAG", "onResume: HomeFragment isConnect=" + isConnect);
        isActive=true;
        // Preference "BLEMode" defaults to "Feasycom", which maps to mode 2; any other stored
        // value maps to 1. Reading it on every resume picks up a change made on another screen.
        if (PrefUtil.getInstance().get("BLEMode","Feasycom").equals("Feasycom")){
            Constants.BLE_MODE=2;
        }else {
            Constants.BLE_MODE=1;
        }

        if (isConnect) {
            connect_btn.setVisibility(View.GONE);
            hasconnect_btn.setVisibility(View.VISIBLE);
        } else {
            connect_btn.setVisibility(View.VISIBLE);
            hasconnect_btn.setVisibility(View.GONE);
        }

        // The grid is rebuilt from storage on every resume, so projects saved or deleted elsewhere
        // show up on return.
        Set<String> projectNames = DrawStorage.getAllProjectNames(getContext());
        List<DrawProjectInfo> infos = new ArrayList<>();
        for (String name : projectNames) {
            DrawProject project = DrawStorage.loadProject(getContext(), name);
            List<DrawObject> objectList = project.objects;
            String thumbnailPath = project.info.thumbnailPath;
            // The thumbnail path is read as a URI through the ContentResolver, so content and file
            // URIs go through the same code.
            Uri uri = Uri.parse(thumbnailPath);
            Bitmap thumbnail = null;
            try {
                ContentResolver resolver = getContext().getContentResolver();
                InputStream inputStream = resolver.openInputStream(uri);
                thumbnail = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (IOException e) {
                // Projects whose thumbnail is missing are skipped
                continue;
            }

            // A stream that opens but does not decode still keeps the project, shown with the
            // draw_add image.
            if (thumbnail == null) {
                thumbnail = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.draw_add);
            }
            // Inserting at index 0 puts each project before the ones already added, reversing the
            // iteration order of the name set.
            infos.add(0, new DrawProjectInfo(thumbnail, project.info.name));

            Log.d("ProjectLoad", "项目名: " + name + "，对象数量: " + objectList.size() + ",thumbnail" + thumbnailPath);
            for (DrawObject object : objectList) {
                int type = object.mDrawObjectType;
                Log.d("ProjectLoad", "对象类型: " + type);
            }
        }

        // The "projects" title appears only when at least one project loaded.
        if (infos.size()>0){
            titleView_layout.setVisibility(View.VISIBLE);
        }else {
            titleView_layout.setVisibility(View.GONE);
        }

        // A fresh adapter replaces the previous one each resume, with its click listener set
        // again.
        HomeRecyclerViewAdapter adapter = new HomeRecyclerViewAdapter(infos);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClick(new OnRecyclerViewOnClickListener() {
            @Override
            public void onItemClick(View v, String name, int position) {
                // Only a tap on the item image with a name opens the editor; the name is passed as
                // the "name" extra so NewDrawActivity can load that project.
                if (v.getId() == R.id.item_image) {
                    if (name != null) {
                        Intent intent = new Intent(HomeFragment.this.getActivity(), NewDrawActivity.class);
                        intent.putExtra("name", name);
                        startActivity(intent);
                    }
                }
            }

            // The FileInfo and PrinterFiles overloads do nothing on this screen.
            @Override
            public void onItemClick(View v, FileInfo model, int position) {

            }

            @Override
            public void onItemClick(View v, PrinterFiles model, int position) {

            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the fragment inactive; onResume sets it back to true.
        isActive = false;
    }

    private View control_btn;
    private RecyclerView recyclerView;
    private View create_btn;
    private View titleView_layout;
    private View manage_project_btn;

    private void initWidget() {
        control_btn = mview.findViewById(R.id.control_btn);
        control_btn.setOnClickListener(this);
        create_btn = mview.findViewById(R.id.create_btn);
        create_btn.setOnClickListener(this);

        connect_btn = mview.findViewById(R.id.connect_btn);
        connect_btn.setOnClickListener(this);
        hasconnect_btn = mview.findViewById(R.id.hasconnect_btn);
        hasconnect_btn.setOnClickListener(this);

        titleView_layout = mview.findViewById(R.id.titleView_layout);
        // Hidden until onResume finds at least one project.
        titleView_layout.setVisibility(View.GONE);
        manage_project_btn = mview.findViewById(R.id.manage_project_btn);
        manage_project_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each button opens its own screen; connect_btn and hasconnect_btn both open the connect
        // screen, so the connected state still allows reconnecting.
        switch (v.getId()) {
            case R.id.control_btn:
                startActivity(new Intent(HomeFragment.this.getActivity(), NewControlActivity.class));
                break;
            case R.id.create_btn:
                startActivity(new Intent(HomeFragment.this.getActivity(), NewDrawActivity.class));
                break;
            case R.id.manage_project_btn:
                startActivity(new Intent(HomeFragment.this.getActivity(), SaveProjectActivity.class));
                break;
            case R.id.connect_btn:
            case R.id.hasconnect_btn:
                startActivity(new Intent(HomeFragment.this.getActivity(), NewConnectActivity.class));
                break;
        }
    }
}
