/*
 * An ItemTouchHelper.Callback with long-press dragging and swiping both off, so a drag begins only
 * when code calls startDrag. During a drag, ItemTouchHelper calls onMove for each row the dragged
 * row passes over. The move is accepted and passed to the listener only between rows of the same
 * view type. When the row settles, clearView resets it and then calls the listener and the fade
 * listener, in that order.
 */
package touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-to-reorder for a list whose drags are started by the adapter (from a drag handle, through
 * ItemTouchHelper.startDrag): rows move up and down among rows of their own view type, the adapter
 * moves its data in onRowMoved and tidies the row in onRowClear, and the FadeListener is told when
 * the row is let go.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    public interface ItemMoveListener {
        void onRowMoved(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to);

        void onRowClear(RecyclerView.ViewHolder viewHolder);
    }

    private final ItemMoveListener listener;
    private final FadeListener fadeListener;

    public ItemMoveCallback(ItemMoveListener listener, FadeListener fadeListener) {
        this.listener = listener;
        this.fadeListener = fadeListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so onSwiped is never called.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false leaves the dragged row where it is, so a row can't be dropped among rows
        // of another view type.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The listener must move the adapter's data and notify the adapter; returning true only
        // tells ItemTouchHelper that the move happened.
        listener.onRowMoved(viewHolder, target);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super first undoes the translation and elevation the drag applied, then the listener
        // tidies the row.
        super.clearView(recyclerView, viewHolder);
        listener.onRowClear(viewHolder);
        if (fadeListener != null) {
            fadeListener.onFade(viewHolder.getAdapterPosition());
        }
    }
}
