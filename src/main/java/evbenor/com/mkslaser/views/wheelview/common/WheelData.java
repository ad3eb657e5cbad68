package evbenor.com.mkslaser.views.wheelview.common;

/**
 * A wheel row with an image: the drawable id and the name shown beside it.
 */
public class WheelData {
    private int id;
    private String name;

    public WheelData(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
