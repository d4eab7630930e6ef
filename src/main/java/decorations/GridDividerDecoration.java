/*
 * Reserves space in getItemOffsets and paints into it in onDraw, both sized by dividerSize, so the
 * drawn lines fill the gaps laid out. Every item gets a bottom gap, and items outside the last
 * column also get a right gap. A null drawable turns the decoration off entirely.
 */
package decorations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the divider drawable under each row of a grid of {@code spanCount} columns, and between
 * columns. The horizontal divider starts {@code leftInset} px from the left edge of the item (past
 * its image) and stops {@code rightInset} px before its right edge.
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final Drawable divider;
    private final int leftInset;
    private final int rightInset;

    public GridDividerDecoration(Context context, int spanCount, Drawable divider, int leftInset, int rightInset) {
        // At least one column, so position % spanCount below never divides by zero.
        this.spanCount = Math.max(1, spanCount);
        this.divider = divider;
        this.leftInset = leftInset;
        this.rightInset = rightInset;
    }

    private int dividerSize() {
        // A drawable without an intrinsic height reports -1; the floor of 1 keeps the line
        // visible.
        return divider != null ? Math.max(1, divider.getIntrinsicHeight()) : 0;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int position = parent.getChildAdapterPosition(view);
        outRect.bottom = dividerSize();
        // With 3 columns, positions 0 and 1 get a right gap (0 % 3 and 1 % 3 are below 2) while
        // position 2 does not; a view not yet bound to a position gets none.
        if (spanCount > 1 && position != RecyclerView.NO_POSITION && (position % spanCount) < spanCount - 1) {
            outRect.right = dividerSize();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int size = dividerSize();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Drawn just below the child's bottom margin, inside the gap getItemOffsets reserved.
            int top = child.getBottom() + params.bottomMargin;
            // Clamped so an inset wider than the item cannot push the start past its right edge,
            // and right is never left of left, so the bounds never have negative width.
            int left = Math.min(child.getLeft() + leftInset, child.getRight());
            int right = Math.max(left, child.getRight() - rightInset);
            divider.setBounds(left, top, right, top + size);
            divider.draw(c);
            if (spanCount > 1) {
                int x = child.getRight() + params.rightMargin;
                divider.setBounds(x, child.getTop(), x + size, child.getBottom());
                divider.draw(c);
            }
        }
    }
}
