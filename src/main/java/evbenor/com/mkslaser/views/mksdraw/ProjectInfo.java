/*
 * Plain holder pairing a project's name with the path to its thumbnail; both fields are public.
 */
package evbenor.com.mkslaser.views.mksdraw;

// 项目信息类
public class ProjectInfo {
    public String name;
    public String thumbnailPath;

    public ProjectInfo() {}

    public ProjectInfo(String name, String thumbnailPath) {
        this.name = name;
        this.thumbnailPath = thumbnailPath;
    }
}
