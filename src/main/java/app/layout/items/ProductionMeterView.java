/*
 * Draws one production meter as a custom Android view: a rounded-top tab filled with the meter's
 * energy color, an icon, the energy value and unit, the display name, and connector lines above
 * and below. The meter data is not held here; each draw and tap looks it up by the stored id
 * through the LayoutManager singleton, so setProductionMeter must be called before anything is
 * drawn. Paints and colors are static and shared by every instance. Taps pass through a gesture
 * detector that updates the LayoutManager selection and reports to the TouchListener given to
 * setGestureCallback.
 */
package app.layout.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import com.evnelio.common.models.layout.BaseComponent;
import com.evnelio.common.models.layout.ComponentEnergy;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.layout.views.ZoomableMapView;

import app.layout.MeterComponent;
import app.layout.base.BaseLayoutView;
import app.layout.base.LayoutItem;
import app.layout.builder.LayoutManager;
import app.layout.builder.TouchListener;
import res.ColorRes;
import res.DrawableRes;
import app.webview.StyleableIds;

import optimizer.OptimizerStore;

import core.AppContextHolder;
import core.FontRes;

import compat.ContextColors;

import app.fonts.FontLoader;

public class ProductionMeterView extends BaseLayoutView implements LayoutItem {
    private TouchListener gestureCallback;
    private GestureDetectorCompat gestureDetector;
    private boolean itemSelected = false;
    private Drawable iconDrawable;
    /**
     * Set through setLineGeometry or setLogicalStringWidth; half the width of the horizontal bar
     * drawn below the view when it has visible children.
     */
    private float logicalStringWidth = 0;
    private int numOfVisibleChildren;
    /**
     * Length of the vertical connector drawn below the view's bottom edge; the horizontal bar sits
     * at its end.
     */
    private float lineExtension = 0;
    private float topLineLength = 0;
    /**
     * Recomputed on every draw from the view width; it is the inset between the background circle
     * and the energy circle and the thickness of the selection halo.
     */
    private float unitRadius;
    /**
     * Zero means the size has not been fitted yet; drawLabels fits it on first use and keeps it
     * for the rest of this instance's life.
     */
    private int mainTextSize = 0;
    private Rect mainTextBounds = null;
    private int subTextSize = 0;
    private Rect subTextBounds = null;
    private float selectedStrokeWidth;
    private long productionMeterId;

    /**
     * Shared by all instances, so any color or size one view sets on them is seen by the next view
     * that draws.
     */
    private static Paint transparentPaint;
    private static Paint energyPaint;
    private static Paint backgroundPaint;
    private static Paint selectedPaint;
    private static Paint strokePaint;
    private static Paint blackPaint;
    private static Paint textPaint;

    private static int defaultEnergyColor;
    private static int backgroundColor;
    private static int selectedColor;
    private static int blackColor;
    private static int strokeColor;

    /**
     * Guards the style read so that only the first constructed view's attributes decide the shared
     * colors; later views reuse them.
     */
    private static boolean stylesLoaded = false;
    private ZoomableMapView meterHandler;

    static {
        // Runs before any style attributes are read, so the paints start with the color fields
        // still zero; updatePaints applies the real colors later.
        createPaints();
    }

    /**
     * Draws the value with the unit on the line below, both centered, starting 20 pixels below
     * offsetY, and the label near the bottom edge. Value and unit are drawn only when both are
     * non-empty. Example: offsetY 50 and a fitted text height of 24 put the value baseline at 70
     * and the unit baseline at 70 + 4 + 24 = 98.
     */
    private void drawLabels(Canvas canvas, String label1, String unit, String value, int offsetY) {
        Paint tempPaint = textPaint;
        tempPaint.setTypeface(FontLoader.getFont(AppContextHolder.getInstance().getContext(), FontRes.labelFont));
        if (mainTextSize == 0) {
            mainTextSize = 27;
            mainTextBounds = new Rect();
            // Sample of a long energy value, used once to fit the text size
            String maxValidString = "36,457.89";
            // Starts from size 27 and fits the sample within 90% of the width and a third of the
            // height; mainTextBounds is later used for line spacing, so it must be filled here.
            mainTextSize = OptimizerStore.fitTextSize(tempPaint, maxValidString, mainTextSize, mainTextBounds, getWidth() * 0.9, (getHeight() / 3));
        }
        // The size is set on the shared text paint on every call, because other instances may have
        // changed it.
        tempPaint.setTextSize(mainTextSize);
        int xVal;
        int yVal = 0;
        yVal += offsetY + 20;
        int valueY = yVal;
        yVal += (mainTextBounds.height() / 6);
        xVal = canvas.getWidth() / 2;
        if (!TextUtils.isEmpty(value)) {
            if (!TextUtils.isEmpty(unit)) {
                canvas.drawText(value, xVal, valueY, tempPaint);
                yVal += mainTextBounds.height();
                canvas.drawText(unit, xVal, yVal, tempPaint);
            }
        }
        if (!TextUtils.isEmpty(label1)) {
            if (subTextSize == 0) {
                subTextSize = 27;
                subTextBounds = new Rect();
                subTextSize = OptimizerStore.fitTextSize(tempPaint, label1, subTextSize, subTextBounds, getWidth() * 0.9, (getHeight() / 4));
            }
            // A copy is used so the label size does not change the shared text paint, which still
            // holds the value size.
            Paint temp2Paint = new Paint(textPaint);
            temp2Paint.setTypeface(FontLoader.getFont(AppContextHolder.getInstance().getContext(), FontRes.labelFont));
            temp2Paint.setTextSize(subTextSize);
            // The label's baseline is placed 5 pixels above the bottom edge, independent of where
            // the value and unit ended.
            yVal = canvas.getHeight() - 5;
            canvas.drawText(label1, canvas.getWidth() / 2, yVal, temp2Paint);
        }
    }

    private void refreshSelectedIcon() {
        setSelectedIcon(itemSelected);
    }

    /**
     * Delegates to the three-argument constructor, which leaves meterHandler null; only this path
     * sets it, and onDraw calls it on every draw.
     */
    public ProductionMeterView(final Context context, ZoomableMapView meterHandler) {
        this(context, null, 0);
        refreshSelectedIcon();
        this.meterHandler = meterHandler;
        meterHandler.getAdditionalInfoHandler();
    }

    public ProductionMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshSelectedIcon();
        setWillNotDraw(false);
        // Reads the colors and pushes them into the shared paints once; updatePaints must follow
        // readStyleAttributes because the paints were created before the colors were known.
        if (!stylesLoaded) {
            readStyleAttributes(context, attrs);
            updatePaints();
            stylesLoaded = true;
        }

        this.unitRadius = 4.0f;
        this.selectedStrokeWidth = 4.0f;
        // The listener field is already initialized at this point because field initializers run
        // before the constructor body.
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(true);

    }

    private void readStyleAttributes(Context context, AttributeSet attrs) {
        // The array is recycled in the finally block so it is released even if reading a color
        // throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.attributes);
        try {
            backgroundColor = typedArray.getColor(StyleableIds.indexEnd, Color.BLACK);
            defaultEnergyColor = typedArray.getColor(StyleableIds.indexStart, ContextColors.getColor(context, ColorRes.meterEnergy));
            selectedColor = Color.parseColor("#fca71e");
            blackColor = Color.parseColor("#000000");
            strokeColor = typedArray.getColor(StyleableIds.indexEnd, ContextColors.getColor(context, ColorRes.connectorLine));
        } finally {
            typedArray.recycle();
        }
    }

    private static void createPaints() {
        energyPaint = new Paint();
        energyPaint.setColor(defaultEnergyColor);
        energyPaint.setAntiAlias(true);
        energyPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        selectedPaint = new Paint();
        selectedPaint.setColor(selectedColor);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setAntiAlias(true);


        transparentPaint = new Paint();
        transparentPaint.setColor(Color.parseColor("#00FFFFFF"));
        transparentPaint.setStyle(Paint.Style.FILL);

        blackPaint = new Paint();
        blackPaint.setColor(blackColor);
        blackPaint.setStyle(Paint.Style.FILL);


        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setStrokeWidth(0);

        strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.FILL);

    }

    /**
     * Copies the static color fields into the paints created by createPaints; the text paint is
     * always set to white here.
     */
    private static void updatePaints() {
        transparentPaint.setColor(Color.parseColor("#00FFFFFF"));
        energyPaint.setColor(defaultEnergyColor);
        backgroundPaint.setColor(backgroundColor);
        selectedPaint.setColor(selectedColor);
        blackPaint.setColor(blackColor);
        textPaint.setColor(Color.WHITE);
        strokePaint.setColor(strokeColor);
    }

    private void setSelectedIcon(boolean selected) {
        int res = DrawableRes.productionMeterIcon;
        iconDrawable = ContextColors.getDrawable(getContext(), res);
    }

    /**
     * Looks the meter up by id on each call rather than holding a reference, so the result can be
     * null if no item with that id is registered.
     */
    public MeterComponent getProductionMeter() {
        return LayoutManager.getInstance().getLayoutItem(productionMeterId);
    }

    public void setLineGeometry(float stringLogicalWidth, int numOfVisibleChildren, int numOfChildren, float lineExtension, float topLineLength, int height) {
        this.logicalStringWidth = stringLogicalWidth;
        this.numOfVisibleChildren = numOfVisibleChildren;
        this.lineExtension = lineExtension;
        this.topLineLength = topLineLength;
    }

    final private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Clears any existing selection unless it is this same meter, compared by component id, in
        // which case nothing else happens. It then selects this view and notifies the callback, so
        // setGestureCallback must have been called before the first tap.
        private void handleTap(MotionEvent e) {
            View currentSelection = LayoutManager.getInstance().getSelectedView();
            if (currentSelection != null) {
                if (currentSelection instanceof ProductionMeterView) {
                    BaseComponent meter = ((ProductionMeterView) currentSelection).getProductionMeter();
                    BaseComponent myMeter = getProductionMeter();
                    if (!(meter != null && myMeter != null && meter.getId() == myMeter.getId())) {
                        currentSelection.setSelected(false);
                        LayoutManager.getInstance().selectView(null, -1);
                    } else {
                        // This meter is already the selected one
                        return;
                    }
                } else {
                    currentSelection.setSelected(false);
                    LayoutManager.getInstance().selectView(null, -1);
                }
            }
            LayoutManager.getInstance().selectView(ProductionMeterView.this, ProductionMeterView.this.getViewType());
            ProductionMeterView.this.gestureCallback.onItemClick(ProductionMeterView.this, ProductionMeterView.this.getViewType());

        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap is forwarded as a touch with the event, not as a selection, and only
            // when a callback is set.
            if (gestureCallback != null) {
                gestureCallback.onItemTouch(ProductionMeterView.this, ProductionMeterView.this.getViewType(), e);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleTap(e);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press is handled exactly like a confirmed single tap.
            handleTap(e);
        }
    };

    @Override
    public int getViewType() {
        // Type code passed to LayoutManager.selectView and to the TouchListener callbacks.
        return 4;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Example: a width of 150 gives 150 / 18.75 = 8.
        this.unitRadius = Math.round(getWidth() / 18.75f);
        final MeterComponent productionMeter = getProductionMeter();
        if (productionMeter == null)  {
            return;
        }
        // The shared paint is reset to the default before each draw, because a previous meter may
        // have left its own color on it.
        energyPaint.setColor(defaultEnergyColor);
        ComponentEnergy energy = productionMeter.getComponentEnergy();
        if (energy != null) {
            String energyColor = energy.getColor();
            if (!(TextUtils.isEmpty(energyColor))) {
                energyPaint.setColor(Color.parseColor(energyColor));
            }
        }

        // A 2-pixel-wide line at the horizontal center, drawn above the view's top edge, from
        // -topLineLength up to 0.
        canvas.drawRect((int) ((getWidth() / 2)), -topLineLength, ((int) ((getWidth() / 2))+2), 0, strokePaint);
        if (numOfVisibleChildren > 0) {
            canvas.drawRect((int) ((getWidth() / 2)), getHeight(), ((int) ((getWidth() / 2))+2), getHeight() + lineExtension, strokePaint);

            // Horizontal bar at the end of the lower connector, spanning logicalStringWidth to
            // each side of the center.
            canvas.drawRect(-logicalStringWidth + (getWidth() / 2), getHeight()+lineExtension, (getWidth() / 2) + logicalStringWidth, getHeight() + lineExtension + 2, strokePaint);

        }

        float outerRadius = getWidth() / 2;
        float innerRadius = getWidth() / 2;
        if (itemSelected) {
            // The halo is the circle and lower rectangle of the shape below, enlarged by
            // unitRadius on every side, so it shows as a ring once the background is drawn over
            // it.
            canvas.drawCircle((int) ((getWidth() / 2)), (outerRadius), unitRadius + outerRadius, selectedPaint);
            canvas.drawRect(-unitRadius, outerRadius, getWidth() + unitRadius, getHeight() + unitRadius, selectedPaint);
        } else {
            canvas.drawRect(-selectedStrokeWidth, -selectedStrokeWidth, getWidth() + selectedStrokeWidth, getHeight() + selectedStrokeWidth, transparentPaint);
        }

        String value = "";
        String unit = "";
        if (productionMeter.getComponentEnergy() != null) {
            ComponentEnergy producedEnergyBuffer = productionMeter.getComponentEnergy();
            value = UiUtils.formatDecimal(producedEnergyBuffer.getEnergy(), false);
            unit = producedEnergyBuffer.getUnits();
        }

        // The circle's radius is half the width and it is centered half a width down, so with the
        // rectangle from that center to the bottom it forms a tab with a round top.
        canvas.drawCircle((int) ((getWidth() / 2)), (int) outerRadius, innerRadius, backgroundPaint);
        canvas.drawRect(0, outerRadius, getWidth(), getHeight(), backgroundPaint);
        // The energy circle is inset by unitRadius, leaving a ring of background color around it.
        canvas.drawCircle((int) ((getWidth() / 2)), (int) outerRadius, innerRadius - unitRadius, energyPaint);

        // The icon takes the middle half of the canvas width and the second eighth of its height.
        // Example: a 150 by 200 canvas gives left 37, right 113, top 25, bottom 50.
        int left = canvas.getWidth() / 4;
        int top = canvas.getHeight() / 8;
        int right = canvas.getWidth() - left;
        int bottom = top + canvas.getHeight() / 8;
        iconDrawable.setBounds(left, top, right, bottom);
        iconDrawable.draw(canvas);
        // The labels start below the icon's bottom edge.
        drawLabels(canvas, productionMeter.getDisplayName(), unit, value, bottom);
        meterHandler.addProductionMeterId(productionMeterId);
    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The result is true whether or not the detector handled the event, so this view claims
        // every touch sequence and the detector sees every event of it.
        boolean retVal = gestureDetector.onTouchEvent(event);
        if(retVal)
            return true;

        return !retVal;
    }

    public void setGestureCallback(TouchListener gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    @Override
    public void setItemSelected(boolean selected) {
        itemSelected = selected;
        // Schedules a redraw on the next animation frame so onDraw can draw or drop the selection
        // halo.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setNumOfVisibleChildren(int numOfVisibleChildren) {
        this.numOfVisibleChildren = numOfVisibleChildren;
    }

    public void setLogicalStringWidth(int logicalStringWidth) {
        this.logicalStringWidth = logicalStringWidth;
    }

    public void setNumOfChildren(int numOfChildren) {
    }

    /**
     * Only the id is stored; getProductionMeter resolves it through LayoutManager on each use.
     */
    public void setProductionMeter(long productionMeter) {
        this.productionMeterId = productionMeter;
    }
}
