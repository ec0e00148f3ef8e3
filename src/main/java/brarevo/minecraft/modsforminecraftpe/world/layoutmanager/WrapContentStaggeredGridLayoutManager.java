/*
 * A StaggeredGridLayoutManager with the same change: a failed layout pass is logged instead of
 * ending the app.
 */
package brarevo.minecraft.modsforminecraftpe.world.layoutmanager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * A staggered grid that survives the "Inconsistency detected" IndexOutOfBoundsException
 * RecyclerView throws when its items change during a layout pass.
 */
public class WrapContentStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    /**
     * spanCount is columns or rows depending on orientation, and both values go straight to the
     * parent.
     */
    public WrapContentStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only IndexOutOfBoundsException is caught; other exceptions still reach the caller.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
