package evbenor.com.mkslaser.views.mksdraw;

import java.util.List;

import evbenor.com.mkslaser.views.doodle.ItemTouchGestureListener;
import evbenor.com.mkslaser.views.doodle.core.IDoodle;

/**
 * Touch gestures of an MksDrawView: select, move and (when on) scale its items. The view hands the
 * events on already in canvas units.
 */
public class MksDrawOnTouchGestureListener extends ItemTouchGestureListener<MksDrawSelectableItemBase> {
    public interface ISelectionListener {
        void onSelectedItem(MksDrawView mksDrawView, MksDrawSelectableItemBase selectableItem, boolean selected);

        /** Declared for the callers; this canvas has no IDoodle and never sends it. */
        void onCreateSelectableItem(IDoodle doodle, float x, float y);
    }

    private final MksDrawView mMksDrawView;
    private final ISelectionListener mSelectionListener;

    public MksDrawOnTouchGestureListener(MksDrawView mksDrawView, ISelectionListener listener) {
        super(MksDrawSelectableItemBase.class);
        mMksDrawView = mksDrawView;
        mSelectionListener = listener;
    }

    @Override
    protected List<?> getItems() {
        return mMksDrawView.getAllItem();
    }

    @Override
    protected void onSelectedItem(MksDrawSelectableItemBase item, boolean selected) {
        mSelectionListener.onSelectedItem(mMksDrawView, item, selected);
    }

    @Override
    protected void refresh() {
        mMksDrawView.refresh();
    }
}
