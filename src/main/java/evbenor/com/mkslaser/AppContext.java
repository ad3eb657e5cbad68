package evbenor.com.mkslaser;

import android.app.Activity;
import android.app.Application;

import com.feasycom.spp.controler.FscSppCentralApiImp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.wandersnail.ble.EasyBLE;

/**
 * The application: the process-wide Context, the list of open screens and the single worker that
 * runs connect and disconnect in order.
 */
public class AppContext extends Application {
    private static AppContext instance;

    /**
     * Open screens; BaseActivity adds itself on create and removes itself on destroy.
     */
    public static List<Activity> Activitylist = new ArrayList<>();

    private static final ExecutorService printTask = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        EasyBLE.getInstance().initialize(this);
        FscSppCentralApiImp.initialize(this);
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static ExecutorService getPrintTask() {
        return printTask;
    }

    /**
     * Finishes every open screen, so that each is inflated again under a new configuration.
     */
    public static void clearBindPhone() {
        for (Activity activity : new ArrayList<>(Activitylist)) {
            activity.finish();
        }
        Activitylist.clear();
    }
}
