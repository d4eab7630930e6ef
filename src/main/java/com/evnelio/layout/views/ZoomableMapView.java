/*
 * Pans and zooms a RelativeLayout's children by drawing them through one Matrix that holds a
 * uniform scale and a translation. onInterceptTouchEvent feeds the scale and gesture detectors
 * screen coordinates, then rewrites the event into content coordinates for the children;
 * onTouchEvent maps a down back before using its detectors. Pinches change the matrix directly,
 * while flings, pans and animated zooms run through the OverScroller and Zoomer, stepped by
 * scrollRunnable on the handler. After each change constrainToBounds keeps content within 200 px
 * of the edges or centres it, followed by a redraw and a child relayout.
 */
package com.evnelio.layout.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.layout.builder.LayoutListener;
import app.layout.builder.LayoutManager;
import app.layout.builder.TouchListener;
import zoom.Zoomer;

public class ZoomableMapView extends RelativeLayout implements TouchListener {

    /**
     * onScaleStart is called from onScaleBegin when a pinch starts while interaction is enabled.
     */
    public interface MapCallbacks {
        void onScaleStart();
    }

    /**
     * Scratch copy of the matrix, refreshed by matrix.getValues before most reads; indices 0 and 4
     * are the X and Y scale, 2 and 5 the X and Y translation. GestureHandler and getMatrixValues
     * share this same array.
     */
    float[] matrixValues = new float[9];
    /**
     * Maps content coordinates to screen pixels; every scale in this code uses one factor for X
     * and Y, so index 0 serves as the scale for both axes.
     */
    Matrix matrix;
    private float maxZoom = 15;
    OverScroller scroller;
    private PointF pivot = new PointF();
    private Set<Long> inverterIds = new HashSet<Long>();
    private Set<Long> logicalInverterIds = new HashSet<Long>();
    private Set<Long> groupIds = new HashSet<Long>();
    private Set<Long> logicalGroupIds = new HashSet<Long>();
    /**
     * Zoomer value already applied by scrollRunnable, so each step post-scales by the ratio; e.g.
     * zoom 2.0 after 1.5 scales by 1.333.
     */
    private float lastScale = 1.0f;
    private int originalMapHeight = 0;
    private Set<Long> productionMeterIds = new HashSet<Long>();
    ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat gestureDetector;
    private float focusX;
    private float focusY;
    private MapCallbacks mapCallbacks;
    LayoutListener additionalInfoHandler;
    private Handler handler = new Handler();
    private boolean pointerDown;
    /**
     * One animation step, reposted without delay while the scroller or the zoom animator is still
     * running.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            boolean doNextFlag = false;
            if (ZoomableMapView.this.scroller.computeScrollOffset()) {
                doNextFlag = true;
                final float newX = ZoomableMapView.this.scroller.getCurrX();
                final float newY = ZoomableMapView.this.scroller.getCurrY();
                ZoomableMapView.this.matrix.getValues(ZoomableMapView.this.matrixValues);
                // The scroll position is the negated translation, so translating by old minus new
                // position leaves the translation at -newX; e.g. translation -100 and newX 130
                // give postTranslate(-30) and translation -130.
                final float yTrack = -1.0f * ZoomableMapView.this.matrixValues[5];
                final float xTrack = -1.0f * ZoomableMapView.this.matrixValues[2];
                ZoomableMapView.this.matrix.postTranslate(xTrack - newX, yTrack - newY);
                ZoomableMapView.this.constrainToBounds();
            }
            if (ZoomableMapView.this.zoomAnimator.isAnimating()) {
                doNextFlag = true;
                ZoomableMapView.this.zoomAnimator.computeZoom();
                ZoomableMapView.this.matrix.postScale(ZoomableMapView.this.zoomAnimator.getCurrentZoom() / ZoomableMapView.this.lastScale, ZoomableMapView.this.zoomAnimator.getCurrentZoom() / ZoomableMapView.this.lastScale, ZoomableMapView.this.pivot.x, ZoomableMapView.this.pivot.y);
                ZoomableMapView.this.constrainToBounds();
                ZoomableMapView.this.lastScale = ZoomableMapView.this.zoomAnimator.getCurrentZoom();
            }
            if (doNextFlag) {
                ZoomableMapView.this.scheduleScroll();
                ViewCompat.postInvalidateOnAnimation(ZoomableMapView.this);
                ZoomableMapView.this.layoutChildren();
            }
        }
    };
    private Zoomer zoomAnimator;
    /**
     * Screen area of this view with origin (0,0), set in onSizeChanged; contentRect below holds
     * the content extent in unscaled units.
     */
    private RectF viewBounds = new RectF(0, 0, 1, 1);
    private Rect contentRect = new Rect();
    /**
     * Previous pinch focus, used for the focus shift in onScale and as the pivot in clampZoom.
     */
    private float lastFocusX;
    private float lastFocusY;
    /**
     * Package-private flags read by GestureHandler; interactionEnabled gates panning, flinging,
     * pinching and the double-tap claim.
     */
    boolean interactionEnabled = true;
    boolean scaleInProgress = false;
    private TouchListener gestureCallbacks;
    boolean doubleTapZoomEnabled = false;
    boolean selectionLocked = false;

    public ZoomableMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Enforces a floor and a ceiling on scale around lastFocus. The floor is raised only when both
     * scaled sides are under half the view, to the smaller scale that makes one side fill half;
     * e.g. view 1000x800, content 400x300, scale 1 give factors 1.25 and 1.333 and a post-scale by
     * 1.25. If only one side is short the minimum is the current scale, so nothing moves, true is
     * still returned and the maxZoom check is skipped.
     */
    private boolean clampZoom() {
        this.matrix.getValues(this.matrixValues);
        final float scaleFactor = this.matrixValues[0];
        float widthFactor = scaleFactor;
        float heightFactor = scaleFactor;
        if (this.viewBounds.width() > this.contentRect.width() * 2.0f * scaleFactor) {
            widthFactor = this.viewBounds.width() / (this.contentRect.width() * 2.0f);
        }
        if (this.viewBounds.height() > this.contentRect.height() * 2.0f * scaleFactor) {
            heightFactor = this.viewBounds.height() / (this.contentRect.height() * 2.0f);
        }
        if (widthFactor > scaleFactor || heightFactor > scaleFactor) {
            final float clampedFactor = Math.min(widthFactor, heightFactor);
            this.matrix.postScale(clampedFactor / scaleFactor, clampedFactor / scaleFactor, this.lastFocusX, this.lastFocusY);
            return true;
        }
        if (this.maxZoom < scaleFactor) {
            this.matrix.postScale(this.maxZoom / scaleFactor, this.maxZoom / scaleFactor, this.lastFocusX, this.lastFocusY);
            return true;
        }
        return false;
    }

    /**
     * Flings the scroll position at half the given velocity within -200 to scaled content minus
     * view plus 200, the same 200 px slack constrainToBounds allows; e.g. 2000 px of content in an
     * 800 px view gives maxX 1400. Content smaller than the view collapses the range to -200.
     */
    void startFling(final int velocityX, final int velocityY) {
        this.scroller.forceFinished(true);
        this.matrix.getValues(this.matrixValues);
        final float yTrack = this.matrixValues[5];
        final float xTrack = this.matrixValues[2];
        final float scaleFactor = this.matrixValues[0];
        final float scaledContentHeight = this.contentRect.height() * scaleFactor;
        final float scaledContentWidth = this.contentRect.width() * scaleFactor;
        final int halfVelocityX = velocityX / 2;
        final int halfVelocityY = velocityY / 2;
        final int maxX = (int)Math.max(scaledContentWidth - this.viewBounds.width() + 200, -200);
        final int maxY = (int)Math.max(scaledContentHeight - this.viewBounds.height() + 200, -200);
        this.scroller.fling((int)(-1.0f * xTrack), (int)(-1.0f * yTrack), halfVelocityX, halfVelocityY, -200, maxX, -200, maxY);
        this.scheduleScroll();
    }

    private void scheduleScroll() {
        // Removing first keeps at most one pending copy of scrollRunnable, so repeated calls don't
        // add extra steps.
        this.handler.removeCallbacks(this.scrollRunnable);
        this.handler.post(this.scrollRunnable);
    }

    /**
     * Lets content edges sit at most 200 px inside the view on each side, and centres any axis
     * where the scaled content is smaller than the view.
     */
    protected void constrainToBounds() {
        this.matrix.getValues(this.matrixValues);
        final float yTrack = this.matrixValues[5];
        final float xTrack = this.matrixValues[2];
        final float scaleFactor = this.matrixValues[0];
        final float clampPadding = 200.0f;
        final float scaledContentHeight = this.contentRect.height() * scaleFactor;
        final float scaledContentWidth = this.contentRect.width() * scaleFactor;
        final RectF pixelBounds = new RectF(xTrack, yTrack, xTrack + scaledContentWidth, yTrack + scaledContentHeight);
        float adjY = 0.0f;
        float adjX = 0.0f;
        // leftDiff above 200 means the content's right edge lies more than 200 px left of the
        // view's right edge, so it is shifted right; e.g. view 0..800 and content 2000 wide at
        // -1500 give diffs 1500 and 300, so adjX is 100. rightDiff mirrors this for the left edge.
        final float leftDiff = Math.min(this.viewBounds.left - pixelBounds.left, this.viewBounds.right - pixelBounds.right);
        final float rightDiff = Math.max(this.viewBounds.left - pixelBounds.left, this.viewBounds.right - pixelBounds.right);
        final float topDiff = Math.min(this.viewBounds.bottom - pixelBounds.bottom, this.viewBounds.top - pixelBounds.top);
        final float bottomDiff = Math.max(this.viewBounds.bottom - pixelBounds.bottom, this.viewBounds.top - pixelBounds.top);
        if (leftDiff > clampPadding) {
            adjX += leftDiff - clampPadding;
        }
        if (rightDiff < -clampPadding) {
            adjX += rightDiff + clampPadding;
        }
        if (topDiff > clampPadding) {
            adjY += topDiff - clampPadding;
        }
        if (bottomDiff < -clampPadding) {
            adjY += bottomDiff + clampPadding;
        }
        // content smaller than the view is centred instead of clamped
        if (scaledContentWidth < this.viewBounds.width()) {
            // E.g. an 800 px view with 500 px of scaled content sets the translation to 150
            // whatever it was.
            adjX = -xTrack + (this.viewBounds.width() - scaledContentWidth) / 2.0f;
        }
        if (scaledContentHeight < this.viewBounds.height()) {
            adjY = -yTrack + (this.viewBounds.height() - scaledContentHeight) / 2.0f;
        }
        this.matrix.postTranslate(adjX, adjY);
    }

    /**
     * Scrolls so the unscaled content point (panX, panY) lands at the view centre: it finds the
     * content point now at the centre, converts the gap to screen pixels and starts a 1-unit
     * scroll that scrollRunnable applies on its next step. E.g. translation -200, scale 2, view
     * width 800: centre point 300, panX 100, move -400, final translation 200, still subject to
     * constrainToBounds.
     */
    public void panToPoint(final int panX, final int panY) {
        this.scroller.forceFinished(true);
        this.matrix.getValues(this.matrixValues);
        final float yTrack = this.matrixValues[5];
        final float xTrack = this.matrixValues[2];
        final float scaleFactor = this.matrixValues[0];
        final float translateXBy = xTrack * -1.0f + this.viewBounds.centerX();
        final float translateYBy = yTrack * -1.0f + this.viewBounds.centerY();
        final float startX = translateXBy / scaleFactor;
        final float startY = translateYBy / scaleFactor;
        final float moveX = (startX - panX) * -1.0f * scaleFactor;
        final float moveY = (startY - panY) * -1.0f * scaleFactor;
        this.scroller.startScroll((int)(-1.0f * xTrack), (int)(-1.0f * yTrack), (int)moveX, (int)moveY, 1);
        this.scheduleScroll();
    }

    /**
     * Each set counts distinct ids, so a repeated id leaves its count unchanged; adds are
     * synchronized on this view.
     */
    public synchronized void addGroupId(final long id) {
        this.groupIds.add(id);
    }

    public synchronized void addInverterId(final long id) {
        this.inverterIds.add(id);
    }

    public synchronized void addLogicalGroupId(final long id) {
        this.logicalGroupIds.add(id);
    }

    public synchronized void addLogicalInverterId(final long id) {
        this.logicalInverterIds.add(id);
    }

    public synchronized void addProductionMeterId(final long id) {
        this.productionMeterIds.add(id);
    }

    /**
     * Tests overlap of the given rectangle with the visible area, both in content units, counting
     * edges that only touch as visible; the visible area starts at the negated translation divided
     * by scale.
     */
    public boolean isRectVisible(final float offsetX, final float offsetY, final int width, final int height) {
        this.matrix.getValues(this.matrixValues);
        final float yTrack = this.matrixValues[5];
        final float xTrack = this.matrixValues[2];
        final float scaleFactor = this.matrixValues[0];
        final float padding = -1.0f * yTrack;
        final float padding2 = -1.0f * xTrack;
        final float leftScaled = (padding2 + this.viewBounds.right) / scaleFactor;
        final float bottomScaled = (padding + this.viewBounds.bottom) / scaleFactor;
        final RectF visibleRect = new RectF(padding2 / scaleFactor, padding / scaleFactor, leftScaled, bottomScaled);
        final RectF targetRect = new RectF(offsetX, offsetY, width + offsetX, height + offsetY);
        return visibleRect.right >= targetRect.left && visibleRect.left <= targetRect.right && visibleRect.bottom >= targetRect.top && visibleRect.top <= targetRect.bottom;
    }

    public boolean isSelectionLocked() {
        return this.selectionLocked;
    }

    /**
     * Animates the scale so that LayoutManager's padding and spacing, used as content width and
     * height, take 1/1.2 of the view on the tighter axis, pivoting at the negated translation,
     * then pans the content origin to the centre; the pan's scheduleScroll also drives the zoom
     * steps.
     */
    public void fitContent() {
        this.zoomAnimator.forceFinished(true);
        this.matrix.getValues(this.matrixValues);
        this.pivot.set(this.matrixValues[2] * -1.0f, this.matrixValues[5] * -1.0f);
        this.lastScale = this.matrixValues[0];
        final float newScale = Math.min(this.viewBounds.width() / (LayoutManager.getInstance().getPadding() * 1.2f), this.viewBounds.height() / (LayoutManager.getInstance().getSpacing() * 1.2f));
        this.zoomAnimator.startZoom(this.lastScale, newScale, 1000);
        this.panToPoint(0, 0);
    }

    public void setContentBounds(final int left, final int top, final int right, final int bottom) {
        this.contentRect.set(left, top, right, bottom);
        this.requestLayout();
        ViewCompat.postInvalidateOnAnimation(this);
        this.layoutChildren();
    }

    public void lockSelection() {
        this.selectionLocked = true;
    }

    public void layoutChildren() {
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            this.getChildAt(i).requestLayout();
        }
    }

    /**
     * Uses the Y scale from the last matrixValues snapshot without refreshing it and adds 500
     * screen px, in content units, to the height; e.g. height 1000 at scale 2 becomes 1250, stored
     * as LayoutManager's spacing and the content height. Nothing happens while the snapshot's
     * scale is not positive.
     */
    public void updateMapHeight(final int height) {
        final float invs = this.matrixValues[4];
        if (invs > 0.0f) {
            final float padding = 500.0f;
            final int viewHeight = (int) (height + padding / invs);
            if (height > 0 && viewHeight != height) {
                LayoutManager.getInstance().setSpacing(viewHeight);
                this.setContentBounds(0, 0, LayoutManager.getInstance().getPadding(), viewHeight);
            }
        }
    }

    /**
     * Like fitContent but aims for half the view on the tighter axis with a duration of 350, and
     * redraws and relays the children at once.
     */
    public void zoomToDetail() {
        this.zoomAnimator.forceFinished(true);
        this.matrix.getValues(this.matrixValues);
        this.pivot.set(this.matrixValues[2] * -1.0f, this.matrixValues[5] * -1.0f);
        this.lastScale = this.matrixValues[0];
        final float newScale = Math.min(this.viewBounds.width() / (LayoutManager.getInstance().getPadding() * 2.0f), this.viewBounds.height() / (LayoutManager.getInstance().getSpacing() * 2.0f));
        this.zoomAnimator.startZoom(this.lastScale, newScale, 350);
        this.panToPoint(0, 0);
        this.scheduleScroll();
        ViewCompat.postInvalidateOnAnimation(this);
        this.layoutChildren();
    }

    /**
     * Zooms only when the scaled content is under half the view on both axes; e.g. a 1000x800 view
     * with 400x300 content at scale 1 qualifies.
     */
    public void zoomInIfRoomy() {
        this.matrix.getValues(this.matrixValues);
        final float scaleFactor = this.matrixValues[0];
        if (this.viewBounds.width() > this.contentRect.width() * scaleFactor * 2.0f && this.viewBounds.height() > this.contentRect.height() * scaleFactor * 2.0f) {
            this.zoomToDetail();
        }
    }

    /**
     * Child touch events go on to gestureCallbacks when one is set and are dropped otherwise.
     */
    @Override
    public void onItemClick(final View view, final int action) {
        if (this.gestureCallbacks != null) {
            this.gestureCallbacks.onItemClick(view, action);
        }
    }

    @Override
    public void onItemTouch(final View view, final int action, final MotionEvent event) {
        if (this.gestureCallbacks != null) {
            this.gestureCallbacks.onItemTouch(view, action, event);
        }
    }

    @Override
    public void onItemsSelected(final List<View> selectedViews, final int action) {
        if (this.gestureCallbacks != null) {
            this.gestureCallbacks.onItemsSelected(selectedViews, action);
        }
    }

    public LayoutListener getAdditionalInfoHandler() {
        return this.additionalInfoHandler;
    }

    public Rect getContentRect() {
        return this.contentRect;
    }

    /**
     * Content-unit rectangle shown on screen; scale 0 is read as 0.01 to avoid division by zero,
     * and a positive translation, as when centred, counts as offset 0; e.g. translation (-300, 50)
     * at scale 2 starts at (150, 0).
     */
    public RectF getCurrentlyVisibleRect() {
        this.matrix.getValues(this.matrixValues);
        final float yTrack = this.matrixValues[5];
        final float xTrack = this.matrixValues[2];
        float scaleFactor = this.matrixValues[0];
        if (scaleFactor == 0.0f) {
            scaleFactor = 0.01f;
        }
        final float visibleHeight = this.viewBounds.height() / scaleFactor;
        final float visibleWidth = this.viewBounds.width() / scaleFactor;
        final float offsetX = Math.abs(Math.min(xTrack, 0.0f) / scaleFactor);
        final float offsetY = Math.abs(Math.min(yTrack, 0.0f) / scaleFactor);
        return new RectF(offsetX, offsetY, offsetX + visibleWidth, offsetY + visibleHeight);
    }

    public TouchListener getGestureCallbacks() {
        return this.gestureCallbacks;
    }

    public int getGroupsDrawn() {
        return this.groupIds.size();
    }

    public int getInvertersDrawn() {
        return this.inverterIds.size();
    }

    public int getLogicalGroupsDrawn() {
        return this.logicalGroupIds.size();
    }

    public int getLogicalInvertersDrawn() {
        return this.logicalInverterIds.size();
    }

    public MapCallbacks getMapCallbacks() {
        return this.mapCallbacks;
    }

    /**
     * Returns the shared scratch array itself, holding the values of the last getValues call.
     */
    public float[] getMatrixValues() {
        return this.matrixValues;
    }

    public float getMaxZoom() {
        return this.maxZoom;
    }

    public int getOriginalMapHeight() {
        return this.originalMapHeight;
    }

    public int getProductionMetersDrawn() {
        return this.productionMeterIds.size();
    }

    public float getScale() {
        this.matrix.getValues(this.matrixValues);
        return this.matrixValues[0];
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Concatenating after super.onDraw leaves the view's own drawing untransformed and applies
        // the matrix to what this canvas draws next, including the children.
        canvas.concat(this.matrix);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        this.scaleDetector.onTouchEvent(event);
        // Both detectors see screen positions here; returning the gesture detector's result means
        // a detected scroll or fling makes this view take the gesture from its children.
        final boolean onTouchEvent = this.gestureDetector.onTouchEvent(event);
        // map the event from screen into content coordinates for the children
        this.matrix.getValues(this.matrixValues);
        event.offsetLocation(this.matrixValues[2] * -1.0f, this.matrixValues[5] * -1.0f);
        // Subtracts the translation, then divides by scale; e.g. translation (-100, -50), scale 2
        // and a touch at (300, 150) reach children as (200, 100).
        event.offsetLocation(event.getX() / this.matrixValues[0] - event.getX(), event.getY() / this.matrixValues[4] - event.getY());
        return onTouchEvent;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        final Rect rect = new Rect();
        this.getLocalVisibleRect(rect);
        // Every clamp and fit calculation measures against this size with origin (0,0).
        this.viewBounds.set(0.0f, 0.0f, rect.width(), rect.height());
        ViewCompat.postInvalidateOnAnimation(this);
        this.layoutChildren();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        this.awakenScrollBars();
        this.matrix.getValues(this.matrixValues);
        // Only the down is converted back, because later events of a gesture this view handles
        // itself arrive here without passing through onInterceptTouchEvent.
        if (event.getActionMasked() == 0) {
            this.pointerDown = true;
            // map the intercepted event back into screen coordinates
            event.offsetLocation(event.getX() * this.matrixValues[0] - event.getX(), event.getY() * this.matrixValues[4] - event.getY());
            event.offsetLocation(this.matrixValues[2], this.matrixValues[5]);
        }
        final boolean onScaleResult = this.scaleDetector.onTouchEvent(event);
        boolean onGestureResult = false;
        // The down already reached the gesture detector in onInterceptTouchEvent, so skipping it
        // here keeps the detector from seeing it twice.
        if (event.getActionMasked() != 0) {
            onGestureResult = this.gestureDetector.onTouchEvent(event);
        }
        final boolean result = onScaleResult || onGestureResult;
        if (this.pointerDown && event.getActionMasked() == 1) {
            this.pointerDown = false;
        }
        final boolean superResult = super.onTouchEvent(event);
        return result || superResult;
    }

    public void setAdditionalInfoHandler(final LayoutListener additionalInfoHandler) {
        this.additionalInfoHandler = additionalInfoHandler;
    }

    public void setGestureCallbacks(final TouchListener gestureCallbacks) {
        this.gestureCallbacks = gestureCallbacks;
    }

    public void setMapCallbacks(final MapCallbacks mapCallbacks) {
        this.mapCallbacks = mapCallbacks;
    }

    public void setMaxZoom(final float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setOriginalMapHeight(final int originalMapHeight) {
        // Zero, negative and unchanged heights are ignored; otherwise the content becomes
        // LayoutManager's padding wide and this high.
        if (originalMapHeight > 0 && originalMapHeight != this.originalMapHeight) {
            this.originalMapHeight = originalMapHeight;
            this.setContentBounds(0, 0, LayoutManager.getInstance().getPadding(), this.originalMapHeight);
        }
    }

    public ZoomableMapView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.setClipChildren(false);
        this.setStaticTransformationsEnabled(true);
        // Field initializers, including scaleListener and gestureListener declared below, run
        // before this body, so the listeners already exist here.
        this.scaleDetector = new ScaleGestureDetector(context, this.scaleListener);
        if (Build.VERSION.SDK_INT >= 19) {
            this.scaleDetector.setQuickScaleEnabled(false);
        }
        this.gestureDetector = new GestureDetectorCompat(context, this.gestureListener);
        this.scroller = new OverScroller(context);
        this.zoomAnimator = new Zoomer(context);
        this.matrix = new Matrix();
        this.groupIds = new HashSet<Long>();
        this.logicalGroupIds = new HashSet<Long>();
    }

    final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            if (!ZoomableMapView.this.interactionEnabled) {
                return false;
            }
            // Scales about the current focus and adds the focus movement since the last event, so
            // a two-finger drag also pans; e.g. factor 1 with the focus moving from (100,100) to
            // (110,100) shifts content 10 px right. Scale limits and bounds are enforced
            // afterwards.
            final Matrix scaleMatrix = new Matrix();
            ZoomableMapView.this.focusX = detector.getFocusX();
            ZoomableMapView.this.focusY = detector.getFocusY();
            scaleMatrix.postTranslate(-ZoomableMapView.this.focusX, -ZoomableMapView.this.focusY);
            scaleMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor());
            final float focusShiftX = ZoomableMapView.this.focusX - ZoomableMapView.this.lastFocusX;
            final float focusShiftY = ZoomableMapView.this.focusY - ZoomableMapView.this.lastFocusY;
            scaleMatrix.postTranslate(ZoomableMapView.this.focusX + focusShiftX, ZoomableMapView.this.focusY + focusShiftY);
            ZoomableMapView.this.matrix.postConcat(scaleMatrix);
            ZoomableMapView.this.lastFocusX = ZoomableMapView.this.focusX;
            ZoomableMapView.this.lastFocusY = ZoomableMapView.this.focusY;
            ZoomableMapView.this.clampZoom();
            ZoomableMapView.this.constrainToBounds();
            ViewCompat.postInvalidateOnAnimation(ZoomableMapView.this);
            ZoomableMapView.this.layoutChildren();
            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            if (!ZoomableMapView.this.interactionEnabled) {
                return false;
            }
            if (ZoomableMapView.this.mapCallbacks != null) {
                ZoomableMapView.this.mapCallbacks.onScaleStart();
            }
            // scaleInProgress is cleared only by the next onDown, so it blocks the double-tap
            // claim until then; seeding lastFocus makes the first onScale shift zero.
            ZoomableMapView.this.scaleInProgress = true;
            ZoomableMapView.this.lastFocusX = detector.getFocusX();
            ZoomableMapView.this.lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureHandler(this);
}
