package evbenor.com.mkslaser.views.doodle.core;

/**
 * Told when an item property changes: 2 rotation, 3 pivot x, 4 pivot y, 5 size, 7 location.
 */
public interface IDoodleItemListener {
    void onPropertyChanged(int property);
}
