package evbenor.com.mkslaser.views.mksdraw;

/**
 * An item the MksDraw gesture listener can select, move and scale. Selection, hit testing and the
 * selection frame come from DoodleItemBase.
 */
public abstract class MksDrawSelectableItemBase extends MksDrawItem {
    public MksDrawSelectableItemBase(MksDrawView mksDrawView, float rotate, float x, float y) {
        super(mksDrawView, rotate, x, y);
    }
}
