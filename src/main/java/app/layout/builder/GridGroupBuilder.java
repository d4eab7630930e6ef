/*
 * Builds the on-screen grid panel for one physical group of modules and adds it to the zoomable
 * map view at a fixed position. build makes one invisible cell for every row and column slot, then
 * binds each positioned module to its cell, shows the placed ones and updates counters in the
 * shared LayoutManager. It also grows the manager's spacing and padding to cover the panel's
 * bottom and right edges. An optional grow-and-fade animation starts on the first draw, and
 * rotation is applied once the first layout has given the panel a size. setAnimated only has an
 * effect if it is called before build.
 */
package app.layout.builder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;

import androidx.core.view.ViewCompat;

import app.layout.PhysicalGroup;
import app.layout.PhysicalModule;
import app.layout.items.ModuleView;
import app.layout.items.PanelGroupLayout;

import com.evnelio.common.utils.UiUtils;
import com.evnelio.layout.views.ZoomableMapView;

public class GridGroupBuilder {

    /**
     * Position in container coordinates; build writes it both to the panel and to the group's
     * rectangle.
     */
    private float x, y;
    /**
     * flipped adds 180 degrees to the group's rotation; enabled is passed unchanged to the panel's
     * setLocked.
     */
    private boolean flipped = false, animated = false, enabled = true;
    /**
     * Unique view id from UiUtils, given to the panel so it can be found among the container's
     * children.
     */
    private int id;
    private PhysicalGroup group;
    private ZoomableMapView parent;
    private Context context;

    public GridGroupBuilder(Context context, double x, double y, ZoomableMapView parent, PhysicalGroup group, boolean flipped, int text, boolean enabled) {
        this.context = context;
        this.x = (float) x;
        this.y = (float) y;
        this.parent = parent;
        this.flipped = flipped;
        id = UiUtils.nextUniqueId();
        this.group = group;
        this.enabled = enabled;
    }

    /**
     * Every step reads the fields set in the constructor and setAnimated, so the builder must be
     * fully configured first.
     */
    public void build() {
        final PanelGroupLayout panel = new PanelGroupLayout(context, parent);
        panel.setRowCount(group.getRows());
        panel.setColumnCount(group.getColumns());
        panel.setGroup(group.getId());
        panel.setId(id);
        panel.setLocked(enabled);
        panel.setGestureCallback(parent);
        // Links the group back to its panel, so code holding only the group can reach the view.
        group.panelLayout = panel;
        // The casts truncate, so a spacing of 4.7 becomes a 4-pixel margin.
        int offsetRight = (int) group.getHorizontalSpacing();
        int offsetDown = (int) group.getVerticalSpacing();
        // Cells are added row by row, so a cell's child index is row * columns + column; the
        // lookup below depends on this order.
        for (int j = 0; j < group.getRows(); j++) {
            for (int i = 0; i < group.getColumns(); i++) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.height = (int) group.getModuleLength();
                params.width = (int) group.getModuleSpan();
                // Only right and bottom margins are set, and the last column and row get none, so
                // 3 columns of span 40 with spacing 5 give 3*40 + 2*5 = 130 pixels.
                params.setMargins(0, 0, i == group.getColumns() - 1 ? 0 : offsetRight, j == group.getRows() - 1 ? 0 : offsetDown);
                ModuleView moduleView = new ModuleView(context);
                moduleView.setModuleGroup(group.getId());
                // Empty slots stay invisible but still take up their grid space; only slots with a
                // placed module are shown below.
                moduleView.setVisibility(View.INVISIBLE);
                moduleView.setRow(j);
                moduleView.setColumn(i);
                moduleView.setPanelGroupLayout(panel);
                panel.addView(moduleView, params);
            }
        }

        for (PhysicalModule module : group.getModuleList()) {
            // A module with a negative row or column has no slot and gets no view; a positioned
            // but unplaced module is still bound to its cell and stays hidden.
            if (module.getRow() < 0 || module.getColumn() < 0) continue;
            // With the row-major order above, row 2 and column 1 in a 4-column group is child 2*4
            // + 1 = 9.
            ModuleView moduleView = (ModuleView) panel.getChildAt(module.getRow() * group.getColumns() + module.getColumn());
            if (module.isPlaced()) {
                moduleView.setVisibility(View.VISIBLE);
                // One pending count per module made visible here.
                LayoutManager.getInstance().incrementPendingCount();
            }
            moduleView.setModule(module);
            if (module.getComponent() != null && !TextUtils.isEmpty(module.getComponent().getSerialNumber())) {
                // The fail count and the serial flag are both driven by a non-empty serial number
                // on the module's component.
                LayoutManager.getInstance().incrementFailCount();
                moduleView.setHasSerial(true);
            }
            // Schedules a redraw of the cell on the next animation frame, so its new module state
            // shows.
            ViewCompat.postInvalidateOnAnimation(moduleView);
        }

        // Panel and group rectangle get the same coordinates, so the model and the view start out
        // in agreement.
        panel.setX(x);
        panel.setY(y);
        group.getRectangle().setX(x);
        group.getRectangle().setY(y);
        parent.addView(panel);

        // A pre-draw listener is used so the animation starts once the panel has been measured and
        // is about to appear, not while it is still unlaid.
        if (animated) {
            panel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first so the animation runs only on the first draw, not on every
                    // later frame.
                    panel.getViewTreeObserver().removeOnPreDrawListener(this);
                    ViewCompat.postInvalidateOnAnimation(parent);
                    AnimatorSet set = new AnimatorSet();
                    // The panel starts fully transparent at three times its size and shrinks to
                    // normal size while fading in, using the AnimatorSet's default duration.
                    set.playTogether(
                            ObjectAnimator.ofFloat(panel, "alpha", 0f, 1f),
                            ObjectAnimator.ofFloat(panel, "scaleX", 3f, 1f),
                            ObjectAnimator.ofFloat(panel, "scaleY", 3f, 1f)
                    );
                    set.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The map is invalidated when the animation ends, so it redraws the
                            // panel's final state.
                            ViewCompat.postInvalidateOnAnimation(parent);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // A cancelled animation also invalidates the map, so a half-scaled
                            // frame is not left on screen.
                            ViewCompat.postInvalidateOnAnimation(parent);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    set.start();
                    // Returning true lets the current draw pass continue.
                    return true;
                }
            });

        }

        // Spacing keeps the lowest bottom edge of all built items and only grows; y 100 with
        // height 250 raises it to at least 350.
        if (LayoutManager.getInstance().getSpacing() < y + group.getRectangle().getHeight()) {
            LayoutManager.getInstance().setSpacing((int) (y + group.getRectangle().getHeight()));
        }
        // Padding likewise keeps the rightmost edge seen so far.
        if (LayoutManager.getInstance().getPadding() < x + group.getRectangle().getWidth()) {
            LayoutManager.getInstance().setPadding((int) (x + group.getRectangle().getWidth()));
        }

        // Rotation waits for global layout because the pivot needs the panel's measured width and
        // height.
        panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    panel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    panel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Integer division puts the pivot at the centre, rounded down: a width of 131
                // gives 65.
                panel.setPivotX(panel.getWidth() / 2);
                panel.setPivotY(panel.getHeight() / 2);
                // A flipped group with rectangle rotation 30 is turned to 210 degrees.
                float rotation = (float) ((flipped ? 180 : 0) + group.getRectangle().getRotation());
                panel.setRotation(rotation);
                // Auto-expand is on only when rotation mod 360 is strictly between 90 and 270, so
                // 210 turns it on and 90 does not; Java's % keeps the sign, so -200 stays -200 and
                // leaves it off.
                panel.setAutoExpand((rotation % 360f) > 90 && (rotation % 360f) < 270);
            }
        });
    }

    /**
     * Read only inside build, so it must be set before build is called.
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

}
