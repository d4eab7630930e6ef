/*
 * Draws one inverter tile on a zoomable layout map and handles its selection and expansion. Paints
 * are static and shared by every instance; the first instance built through the main constructor
 * reads the colours and applies them, and onDraw re-sets the per-inverter energy colour each
 * frame. onDraw looks the component up through LayoutManager by inverterId, draws the body, icon,
 * connector lines and text, and registers the id with the map view. Taps and long presses select
 * the tile through LayoutManager and the touch listener, while double taps are forwarded only when
 * the tile may be toggled; setChildLayout turns a tile into an expandable group and supplies its
 * connector geometry.
 */
package app.layout.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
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

import app.layout.LogicalGroupComponent;
import app.layout.base.BaseLayoutView;
import app.layout.base.LayoutItem;
import app.layout.builder.LayoutListener;
import app.layout.builder.LayoutManager;
import app.layout.builder.Selectable;
import app.layout.builder.TouchListener;
import optimizer.OptimizerStore;
import res.ColorRes;
import res.DrawableRes;
import app.webview.StyleableIds;
import core.AppContextHolder;
import core.FontRes;
import app.fonts.FontLoader;
import compat.ContextColors;

public class InverterView extends BaseLayoutView implements LayoutItem, Selectable {
    /**
     * Paints are static, so a colour or text size set while one tile draws stays in effect for the
     * next; the energy colour and text sizes are therefore set before each use.
     */
    private static Paint barPaint;

    private static Paint energyPaint;
    private static Paint alertPaint;

    private static Paint transparentPaint;
    private static Paint lineColorPaint;
    private static Paint blackPaint;
    private static Paint textPaint;
    /**
     * Filled by readAttributes in the first constructor call; they are still zero when the static
     * initializer builds the paints, which is why resetPaints applies them afterwards.
     */
    private static int barColor, energyColor, lineColor, alertColor, blackColor;
    private static boolean stylesInitialized = false;

    private TouchListener gestureCallback;

    /**
     * Key into LayoutManager's sections; getInverter resolves it on every call rather than holding
     * the component.
     */
    private long inverterId;

    /**
     * Start at 4, 16 and 4 in the constructor; padding and row height are recomputed from the view
     * size at the top of each onDraw, while strokeExtent stays 4 and pads the selection rectangle
     * beyond the view edges.
     */
    private float horizontalPadding, rowHeight, strokeExtent;

    private Drawable defaultIcon, alternateIcon;

    private RectF ovalRect;

    /**
     * fixedExpand starts true and is overwritten by setChildLayout; while it holds, double taps
     * are not forwarded and expanding leaves LayoutManager's section counts alone.
     */
    private boolean expandable, selected = false, compact = false, expanded = false, fixedExpand = true;
    /**
     * Connector geometry from setChildLayout: logicalStringWidth is the half-width of the bar
     * below the tile, connectorLength the length of each vertical drop, connectorOffset the length
     * of the line above the tile.
     */
    private float logicalStringWidth = 0, connectorLength = 0, connectorOffset = 0;
    private ZoomableMapView layoutView;
    private int numOfVisibleChildren, numOfChildren;
    private LayoutListener additionalInfoHandler;
    /**
     * Zero means not yet fitted; drawLargeLabels fits each size once per instance and keeps the
     * measured bounds for later frames.
     */
    private int mainTextSize = 0;
    private Rect mainTextBounds = null;
    private int subTextSize = 0;
    private Rect subTextBounds = null;

    static {
        initPaints();
    }

    /**
     * Chains to the main constructor with no attributes, then takes the info handler from the map
     * view, so layoutView must not be null.
     */
    public InverterView(Context context, ZoomableMapView layoutView, boolean expandable, boolean compact) {
        this(context, null, 0, expandable, compact);
        loadIcons(context);
        this.layoutView = layoutView;
        additionalInfoHandler = layoutView.getAdditionalInfoHandler();
    }

    @Override
    public void expand() {
        setExpand(true);
    }

    @Override
    public void collapse() {
        setExpand(false);
    }

    /**
     * Returns null until setInverter has been given an id that LayoutManager knows.
     */
    public LogicalGroupComponent getInverter() {
        return LayoutManager.getInstance().getSection(inverterId);
    }

    @Override
    public String getSerialNumber() {
        if (getInverter() != null) {
            return getInverter().getSerialNumber();
        }

        return null;
    }

    /**
     * Type code passed with this view to LayoutManager.selectView and to the touch listener.
     */
    @Override
    public int getViewType() {
        return 0;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public boolean isCompact() {
        return compact;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {


        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Only a non-compact expandable tile whose expansion is not fixed forwards the tap;
            // true is returned either way so the detector treats it as handled.
            if (expandable && !fixedExpand && !compact && gestureCallback != null) {
                gestureCallback.onItemTouch(InverterView.this, getViewType(), e);
            }
            return true;
        }

        // A long press selects the tile just like a confirmed single tap; this relies on
        // long-press detection being enabled in the constructor.
        @Override
        public void onLongPress(MotionEvent e) {
           handleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleTap(e);
            return true;
        }

        // Clears any other selection before selecting this tile and notifying the touch listener,
        // which must already be set by then.
        private void handleTap(final MotionEvent event) {

            final View v = LayoutManager.getInstance().getSelectedView();
            if (v != null) {
                // Only a non-compact tile compares its id with an already selected inverter tile;
                // a compact tile always goes through deselection.
                if (v instanceof InverterView && !isCompact()) {
                    BaseComponent selected = ((InverterView) v).getInverter();
                    BaseComponent inverter = getInverter();
                    // The same inverter is already selected: leave the selection as it is
                    if (selected != null && inverter != null && selected.getId() == inverter.getId()) {
                        return;
                    }
                }
                // The previous view is deselected and the manager's selection cleared with type -1
                // before the new one is set; a compact tile notifies the additional-info handler
                // only when something was selected before.
                v.setSelected(false);
                LayoutManager.getInstance().selectView(null, -1);
                if (isCompact()) {
                    additionalInfoHandler.onActivated();
                }
            }
            LayoutManager.getInstance().selectView(InverterView.this, getViewType());
            gestureCallback.onItemClick(InverterView.this, getViewType());
        }
    };

    private GestureDetectorCompat gestureDetector;

    /**
     * Runs the double-tap logic without a touch, so the touch listener receives a null
     * MotionEvent.
     */
    public void triggerDoubleTap() {
        gestureListener.onDoubleTap(null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Proportions follow the current size: a 150 by 138 view gives horizontalPadding 8 and
        // rowHeight 32.
        horizontalPadding = Math.round(getWidth() / 18.75f);
        rowHeight = Math.round(getHeight() / 4.3125f);

        BaseComponent inverter = getInverter();
        // While the section is missing nothing is drawn and the id is not registered with the map
        // view.
        if (inverter == null) return;

        // energyPaint is shared, so it is reset to the default energy colour before this
        // component's own colour string is applied; otherwise the previous tile's colour would
        // carry over.
        energyPaint.setColor(energyColor);
        ComponentEnergy compEnergy = inverter.getComponentEnergy();
        if (compEnergy != null) {
            String color = compEnergy.getColor();
            if (!TextUtils.isEmpty(color)) {
                energyPaint.setColor(Color.parseColor(color));
            }
        }

        // The rectangle reaches strokeExtent past each edge; it uses the alert paint only for a
        // selected non-compact tile, otherwise a fully transparent paint.
        if (selected && !compact) {
            canvas.drawRect(-strokeExtent, -strokeExtent, getWidth() + strokeExtent, getHeight() + strokeExtent, alertPaint);
        } else {
            canvas.drawRect(-strokeExtent, -strokeExtent, getWidth() + strokeExtent, getHeight() + strokeExtent, transparentPaint);
        }
        if (expandable) {
            if (compact) {
                // Compact icon insets: on a 100 px wide view the icon spans 5 to 95 horizontally
                // and from 5 down to 14 px above the bottom.
                int left = getWidth() / 20;
                int top = left;
                int bottom = getWidth() / 7;
                int right = left;
                canvas.drawRect(0, 0, getWidth(), getHeight(), blackPaint);

                alternateIcon.setBounds(left, top, getWidth() - right, getHeight() - bottom);
                alternateIcon.draw(canvas);
            } else {
                // The oval is 0.7 of a row tall and the body rectangle starts at its middle,
                // giving the bar a rounded top.
                ovalRect.set(0, 0, getWidth(), rowHeight * 0.7f);

                canvas.drawRect(0, rowHeight * 0.7f / 2, getWidth(), getHeight(), barPaint);
                canvas.drawOval(ovalRect, barPaint);

                // The energy fill is inset by horizontalPadding at the sides, starts half of it
                // below the oval's centre and stops one row above the bottom.
                canvas.drawRect(horizontalPadding, rowHeight * 0.7f / 2 + horizontalPadding / 2, getWidth() - horizontalPadding, getHeight() - rowHeight, energyPaint);

                // Icon bounds use the canvas size: a 150 by 138 canvas gives left 37, top 17,
                // right 113 and bottom 34, the band from one eighth to one quarter of the height.
                int left = canvas.getWidth() / 4;
                int top = canvas.getHeight() / 8;
                int bottom = canvas.getHeight() / 8;
                int right = left;

                defaultIcon.setBounds(left, top * 1, canvas.getWidth() - right, top + bottom);
                defaultIcon.draw(canvas);
            }
        } else {
            // Same body, energy fill and icon as the non-compact expandable case.
            ovalRect.set(0, 0, getWidth(), rowHeight * 0.7f);

            canvas.drawRect(0, rowHeight * 0.7f / 2, getWidth(), getHeight(), barPaint);
            canvas.drawOval(ovalRect, barPaint);

            canvas.drawRect(horizontalPadding, rowHeight * 0.7f / 2 + horizontalPadding / 2, getWidth() - horizontalPadding, getHeight() - rowHeight, energyPaint);

            int left = canvas.getWidth() / 4;
            int top = canvas.getHeight() / 8;
            int bottom = canvas.getHeight() / 8;
            int right = left;

            defaultIcon.setBounds(left, top * 1, canvas.getWidth() - right, top + bottom);
            defaultIcon.draw(canvas);
        }

        // Empty strings make both label methods skip the energy and units lines when the component
        // has no energy data.
        String energy = "";
        String units = "";
        if (inverter.getComponentEnergy() != null) {
            energy = UiUtils.formatDecimal(inverter.getComponentEnergy().getEnergy(), false);
            units = inverter.getComponentEnergy().getUnits();
        }


        if (expandable) {
            if (compact) {
                if (numOfChildren > 0) {
                    // A compact tile with children gets a 2 px drop of connectorLength from its
                    // bottom centre and a bar 2 × logicalStringWidth wide centred under it.
                    canvas.drawRect(getWidth() / 2, getHeight(), getWidth() / 2 + 2, getHeight() + connectorLength, lineColorPaint);
                    canvas.drawRect(-logicalStringWidth + getWidth() / 2.0f, getHeight() + connectorLength, getWidth() / 2.0f + logicalStringWidth, getHeight() + connectorLength + 2, lineColorPaint);
                }
                drawSmallLabels(canvas, inverter.getDisplayName(), units, energy);
            } else {
                // Line from connectorOffset above the tile down to its top edge at the horizontal
                // centre.
                canvas.drawRect(getWidth() / 2, -connectorOffset, getWidth() / 2 + 2, 0, lineColorPaint);
                if (numOfVisibleChildren > 0) {
                    if (expanded) {
                        canvas.drawRect(getWidth() / 2, getHeight(), getWidth() / 2 + 2, getHeight() + connectorLength, lineColorPaint);
                        canvas.drawRect(-logicalStringWidth + getWidth() / 2, getHeight() + connectorLength, getWidth() / 2.0f + logicalStringWidth, getHeight() + connectorLength + 2, lineColorPaint);
                        // One drop per visible child, from the left end of the bar, every 170 px;
                        // logicalStringWidth 255 on a 150 px view puts drops at -180, -10 and 160.
                        int position = (int) (-logicalStringWidth + (getWidth() / 2));
                        for (int i = 0; i < numOfVisibleChildren; i++) {
                            canvas.drawRect(position, getHeight() + connectorLength, position + 2, getHeight() + connectorLength * 2, lineColorPaint);
                            position += 170;
                        }
                    }
                }
                drawLargeLabels(canvas, inverter.getDisplayName(), units, energy);
            }

            // Each draw registers the id with the map view, as a logical inverter for expandable
            // tiles and a plain inverter otherwise.
            layoutView.addLogicalInverterId(inverterId);
        } else {
            layoutView.addInverterId(inverterId);
            drawLargeLabels(canvas, inverter.getDisplayName(), units, energy);
        }
    }

    private void drawLargeLabels(Canvas canvas, String displayName, String units, String energy) {
        // textPaint is shared with drawSmallLabels, so typeface and text size are set on every
        // call.
        textPaint.setTypeface(FontLoader.loadFont(AppContextHolder.getInstance().getContext(), FontRes.mainFont));
        // Text sizes are measured once and reused afterwards
        if (mainTextSize == 0) {
            mainTextSize = 27;
            mainTextBounds = new Rect();
            // Fitted to a sample value, starting from 27, to 90 % of the width and a third of the
            // height; the size and bounds are kept for all later frames.
            mainTextSize = OptimizerStore.fitTextSize(textPaint, "36,457.89", mainTextSize, mainTextBounds, 0.9 * getWidth(), getHeight() / 3);
        }
        textPaint.setTextSize(mainTextSize);

        // A copy so the name gets its own size without changing textPaint.
        Paint paint = new Paint(textPaint);
        paint.setTypeface(FontLoader.loadFont(AppContextHolder.getInstance().getContext(), FontRes.mainFont));

        if (subTextSize == 0) {
            subTextSize = 18;
            subTextBounds = new Rect();
            subTextSize = OptimizerStore.fitTextSize(paint, "888", subTextSize, subTextBounds, getWidth() * 0.8, rowHeight - 7.0f);
        }
        paint.setTextSize(subTextSize);

        // Energy sits on the vertical centre and units one main-text height below y, itself a
        // sixth of that height below centre; both need non-empty energy and units.
        float y = getHeight() / 2 + mainTextBounds.height() / 6;
        float x = canvas.getWidth() / 2;
        if (!TextUtils.isEmpty(energy) && !TextUtils.isEmpty(units)) {
            canvas.drawText(energy, x, getHeight() / 2, textPaint);
            canvas.drawText(units, x, y + mainTextBounds.height(), textPaint);
        }

        if (!TextUtils.isEmpty(displayName)) {
            // The name's baseline is 3 px above the bottom edge.
            canvas.drawText(displayName, x, canvas.getHeight() - 3, paint);
        }
    }

    private void drawSmallLabels(Canvas canvas, String displayName, String units, String energy) {
        textPaint.setTypeface(FontLoader.loadFont(AppContextHolder.getInstance().getContext(), FontRes.mainFont));
        // Compact labels use fixed sizes: 18 for energy and units, 14 for the name.
        textPaint.setTextSize(18);
        Paint paint = new Paint(textPaint);
        textPaint.setTypeface(FontLoader.loadFont(AppContextHolder.getInstance().getContext(), FontRes.mainFont));
        paint.setTextSize(14);

        // Energy baseline at a third of the height, units 20 px lower.
        float y = canvas.getHeight() / 3;
        float y2 = y + 20;
        float x = canvas.getWidth() / 2;
        if (!TextUtils.isEmpty(energy) && !TextUtils.isEmpty(units)) {
            canvas.drawText(energy, x, y, textPaint);
            canvas.drawText(units, x, y2, textPaint);
        }

        if (!TextUtils.isEmpty(displayName)) {
            Rect bounds = new Rect();
            // Width is measured with textPaint at size 18, not the 14 used to draw the name.
            textPaint.getTextBounds(displayName, 0, displayName.length(), bounds);

            int letterCount = 14;
            // Names at least 115 px wide and longer than 14 characters are cut to 14 plus an
            // ellipsis, so "Inverter North Roof" becomes "Inverter North...".
            if (bounds.width() >= 115 && displayName.length() > letterCount) {
                displayName = displayName.substring(0, letterCount) + "...";
            }
            canvas.drawText(displayName, x, canvas.getHeight() - 3, paint);
        }
    }

    /**
     * Only compact tiles draw the alternate icon, so it is loaded only for them.
     */
    private void loadIcons(Context context) {
        defaultIcon = ContextColors.getDrawable(context, DrawableRes.iconDefault);
        if (compact) {
            alternateIcon = ContextColors.getDrawable(context, DrawableRes.iconAlternate);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both branches return true, so the view consumes every event and the detector sees the
        // whole sequence it needs for taps, double taps and long presses.
        boolean singleTapResult = gestureDetector.onTouchEvent(event);
        if (singleTapResult) {
            return true;
        }
        return !singleTapResult;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Runs only for the first instance; the colours go into static fields shared by all tiles,
        // and the TypedArray is recycled in finally even if reading fails.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, StyleableIds.attributes);
        try {
            barColor = styledAttributes.getColor(StyleableIds.indexEnd, Color.BLACK);
            energyColor = ContextColors.getColor(context, ColorRes.colorEnergy);
            alertColor = Color.parseColor("#fca71e");
            blackColor = Color.parseColor("#000000");
            lineColor = styledAttributes.getColor(StyleableIds.indexEnd, ContextColors.getColor(context, ColorRes.colorLine));
        } finally {
            styledAttributes.recycle();
        }
    }

    /**
     * Makes the tile expandable and stores connector geometry; autoExpand becomes fixedExpand, and
     * a fixed tile is expanded at once without touching section counts.
     */
    public void setChildLayout(float logicalStringWidth, int numOfVisibleChildren, int numOfChildren, float connectorLength, float connectorOffset, int row, boolean autoExpand) {
        expandable = true;
        this.logicalStringWidth = logicalStringWidth;
        this.numOfVisibleChildren = numOfVisibleChildren;
        this.numOfChildren = numOfChildren;
        this.connectorLength = connectorLength;
        this.connectorOffset = connectorOffset;
        this.fixedExpand = autoExpand;

        if (this.fixedExpand) {
            setExpand(true);
        }
    }

    /**
     * Pushes the state to the group component and, only when expansion is not fixed, raises or
     * lowers LayoutManager's section counts; requestLayout lets the view be measured again for the
     * new state.
     */
    public void setExpand(boolean expanded) {
        this.expanded = expanded;
        LogicalGroupComponent group = getInverter();
        if (group != null) {
            group.setExpanded(expanded);

            if (!fixedExpand) {
                if (expanded) {
                    LayoutManager.getInstance().incrementSectionCounts(group);
                } else {
                    LayoutManager.getInstance().decrementSectionCounts(group);
                }
            }
        }
        requestLayout();
    }

    public void setGestureCallback(TouchListener gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    public void setInverter(long inverterId) {
        this.inverterId = inverterId;
    }

    @Override
    public void setItemSelected(boolean selected) {
        // Only changes the selection outline; postInvalidateOnAnimation schedules a redraw on the
        // next frame and may be called off the UI thread.
        this.selected = selected;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setLogicalStringWidth(float logicalStringWidth) {
        this.logicalStringWidth = logicalStringWidth;
    }

    public void setNumOfChildren(int numOfChildren) {
        this.numOfChildren = numOfChildren;
    }

    public void setNumOfVisibleChildren(int numOfVisibleChildren) {
        this.numOfVisibleChildren = numOfVisibleChildren;
    }

    /**
     * Runs from the static initializer before any colour is read, so colour-bearing paints hold 0
     * until resetPaints; text is centred on the x passed to drawText.
     */
    private static void initPaints() {
        energyPaint = new Paint();
        energyPaint.setColor(energyColor);
        energyPaint.setAntiAlias(true);
        energyPaint.setStyle(Paint.Style.FILL);

        barPaint = new Paint();
        barPaint.setColor(barColor);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setAntiAlias(true);

        alertPaint = new Paint();
        alertPaint.setColor(alertColor);
        alertPaint.setStyle(Paint.Style.FILL);
        alertPaint.setAntiAlias(true);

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

        lineColorPaint = new Paint();
        lineColorPaint.setColor(lineColor);
        lineColorPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Applies the colours read by readAttributes to the shared paints and gives text white, which
     * initPaints leaves at the Paint default.
     */
    private static void resetPaints() {
        transparentPaint.setColor(Color.parseColor("#00FFFFFF"));
        energyPaint.setColor(energyColor);
        barPaint.setColor(barColor);
        lineColorPaint.setColor(lineColor);
        alertPaint.setColor(alertColor);
        blackPaint.setColor(blackColor);
        textPaint.setColor(Color.WHITE);
    }

    public InverterView(Context context, AttributeSet attrs, int defStyleAttr, boolean expand, boolean compact) {
        super(context, attrs, defStyleAttr);
        expandable = expand;
        this.compact = compact;
        loadIcons(context);
        // Clears the will-not-draw flag so onDraw is called even if the base class set it.
        setWillNotDraw(false);

        // Colors are read once and shared by all instances through the static paints
        if (!stylesInitialized) {
            readAttributes(context, attrs);
            resetPaints();
            stylesInitialized = true;
        }

        ovalRect = new RectF();

        // Placeholders until the first onDraw recomputes padding and row height from the view
        // size.
        horizontalPadding = 4;
        rowHeight = 16;
        strokeExtent = 4;

        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(true);
    }
}
