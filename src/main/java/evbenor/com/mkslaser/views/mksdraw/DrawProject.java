/*
 * Bundles a project's ProjectInfo with its object list, the unit DrawStorage.saveProject splits up
 * and loadProject rebuilds.
 */
package evbenor.com.mkslaser.views.mksdraw;

import java.util.List;

// 项目完整数据结构
public class DrawProject {
    public ProjectInfo info;          // 项目元数据
    public List<DrawObject> objects;   // 图形数据列表

    // 无参构造
    public DrawProject() {}

    // 全参构造便于创建实例
    public DrawProject(ProjectInfo info, List<DrawObject> objects) {
        this.info = info;
        this.objects = objects;
    }
}
