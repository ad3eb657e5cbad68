/*
 * Saves drawing projects in two SharedPreferences files using Gson. One file keys each project's
 * name to a JSON array of its DrawObjects. The other holds a single "project_list" entry: a JSON
 * map from project name to thumbnail path. Every metadata change reads that whole map, changes it
 * and writes it back. saveProject and loadProject handle both parts in one call. Every write uses
 * apply(), so the in-memory preferences change at once and the disk write happens later.
 */
package evbenor.com.mkslaser.views.mksdraw;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DrawStorage {

    /**
     * Preferences file for object lists; each key is a project name and each value a JSON array.
     */
    private static final String PREF_NAME = "MKSLASER_draw_data";
    /**
     * Preferences file for project metadata; only the "project_list" key is used.
     */
    private static final String META_NAME = "MKSLASER_project_meta";


    // 保存图形列表（使用Gson序列化）
    public static void saveObjects(Context context, String projectName, List<DrawObject> objects) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // A null list is written as the JSON text null, which loadObjects then reads back as null
        // rather than as an empty list.
        String json = gson.toJson(objects);
        prefs.edit().putString(projectName, json).apply();
    }

    // 读取图形列表（Gson反序列化）
    public static List<DrawObject> loadObjects(Context context, String projectName) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(projectName, null);

        if (json != null) {
            // 使用TypeToken处理泛型类型
            Type listType = new TypeToken<List<DrawObject>>(){}.getType();
            Gson gson = new Gson();
            return gson.fromJson(json, listType);
        }
        // A project with no saved entry yields a new, modifiable empty list, which
        // deleteObjectById relies on to iterate and save.
        return new ArrayList<>(); // 返回空列表而非null
    }

    // 保存项目信息
    public static void saveProjectInfo(Context context, ProjectInfo info) {
        SharedPreferences prefs = context.getSharedPreferences(META_NAME, Context.MODE_PRIVATE);

        // 读取现有项目名列表
        String namesJson = prefs.getString("project_list", "{}");
        Gson gson = new Gson();
        Map<String, String> projects = gson.fromJson(namesJson, new TypeToken<Map<String, String>>(){}.getType());
        // 添加新项目
        projects.put(info.name, info.thumbnailPath);

        // 保存更新后的列表
        prefs.edit().putString("project_list", gson.toJson(projects)).apply();
    }

    /**
     * Always returns a ProjectInfo; for a name not in the map, the thumbnail path is null.
     */
    public static ProjectInfo loadProjectInfo(Context context, String projectName) {
        SharedPreferences prefs = context.getSharedPreferences(META_NAME, Context.MODE_PRIVATE);
        String namesJson = prefs.getString("project_list", "{}");
        Gson gson = new Gson();
        Map<String, String> projects = gson.fromJson(namesJson, new TypeToken<Map<String, String>>(){}.getType());

        String thumbnailPath = projects.get(projectName);
        // 创建并返回完整对象
        return new ProjectInfo(projectName, thumbnailPath);
    }

    // 保存整个项目
    public static void saveProject(Context context, DrawProject project) {
        // Objects are written first, then the metadata map gets the name and thumbnail.
        saveObjects(context, project.info.name, project.objects);
        saveProjectInfo(context, project.info);
    }

    // 加载整个项目
    public static DrawProject loadProject(Context context, String projectName) {
        // Never returns null; an unknown name yields an empty object list and a ProjectInfo with a
        // null thumbnail.
        List<DrawObject> objects = loadObjects(context, projectName);
        ProjectInfo info = loadProjectInfo(context, projectName);

        return new DrawProject(info, objects);
    }

    // 删除整个项目
    public static void deleteProject(Context context, String projectName) {
        // 删除项目数据
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Only the object list is dropped here; the name stays listed until the metadata map is
        // rewritten below.
        prefs.edit().remove(projectName).apply();

        // 更新项目元数据
        SharedPreferences metaPrefs = context.getSharedPreferences(META_NAME, Context.MODE_PRIVATE);
        String namesJson = metaPrefs.getString("project_list", "{}");
        Gson gson = new Gson();
        Map<String, String> projects = gson.fromJson(namesJson, new TypeToken<Map<String, String>>(){}.getType());

        // 移除项目
        projects.remove(projectName);

        // 保存更新后的列表
        metaPrefs.edit().putString("project_list", gson.toJson(projects)).apply();
    }

    // 获取所有项目名称
    public static Set<String> getAllProjectNames(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(META_NAME, Context.MODE_PRIVATE);
        String namesJson = prefs.getString("project_list", "{}");
        Gson gson = new Gson();
        Map<String, String> projects = gson.fromJson(namesJson, new TypeToken<Map<String, String>>(){}.getType());
        // The key set comes from a map parsed just now, so changing it does not touch the stored
        // list.
        return projects.keySet();
    }

    // 根据ID删除指定的DrawObject
    public static void deleteObjectById(Context context, String projectName, String objectId) {
        // 加载当前项目的所有对象
        List<DrawObject> objects = loadObjects(context, projectName);

        // 查找并移除包含指定ID的对象
        Iterator<DrawObject> iterator = objects.iterator();
        while (iterator.hasNext()) {
            DrawObject obj = iterator.next();
            // Objects with a null id are skipped, and a null objectId never matches.
            if (obj.id != null && obj.id.equals(objectId)) {
                iterator.remove();
                // Stops after the first match, so later objects with the same id remain.
                break; // 找到并移除后退出循环
            }
        }

        // 保存更新后的对象列表
        saveObjects(context, projectName, objects);
    }


}
