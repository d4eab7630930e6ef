/*
 * Draws a group of modules as a grid on its own canvas and routes taps on the group or its module
 * children to the LayoutManager singleton and a TouchListener callback. A group is either
 * physical, with rows, columns, spacing and cell size from a PhysicalGroup, or logical, with its
 * children stacked in one fixed-size column; the logical flag decides which lookup by groupId
 * onMeasure, onDraw and GridMetrics use. Paints and colours are static and shared by all
 * instances, and the first constructor call reads the colours. Each touch passes isTouchAllowed
 * first, then a gesture detector whose listener repeats the same target choice and performs the
 * selection. Expanded groups draw cell lines, a label strip and text for each placed module, while
 * collapsed groups draw plain filled cells.
 */
package app.layout.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;

import com.evnelio.common.models.layout.BaseComponent;
import com.evnelio.common.models.layout.ComponentEnergy;
import com.evnelio.common.models.layout.PhysicalGroupResponse.ModuleOrientation;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.layout.views.ZoomableMapView;

import app.layout.LogicalGroup;
import app.layout.LogicalGroupComponent;
import app.layout.PhysicalGroup;
import app.layout.PhysicalModule;
import app.layout.builder.LayoutListener;
import app.layout.builder.LayoutManager;
import app.layout.builder.Selectable;
import app.layout.builder.TouchListener;

import optimizer.OptimizerStore;

import app.layout.base.LayoutItem;

import compat.ContextColors;

import core.AppContextHolder;
import core.ColorIds;
import core.FontRes;
import app.core.PanelStyleable;

import app.fonts.FontLoader;

import java.util.ArrayList;
import java.util.List;

public class PanelGroupLayout
        extends GridLayout
        implements LayoutItem, Selectable {
    /**
     * Guards the one-time colour read in the constructor; being static, it makes the colours come
     * from the first instance's context and attributes, and later instances reuse them.
     */
    private static boolean initialized = false;

    /**
     * Colour values shared by every instance, filled in by readAttributes and copied into the
     * paints by applyColors; they are 0 until the first instance is built.
     */
    private static int accentColor;
    private static int moduleColor;
    private static int outlineColor;
    private static int dividerColor;
    private static int logicalColor;
    private static int gridColor;
    private static int strokeWidth;
    /**
     * Shared static paints created by initPaints from the class initializer; because they are
     * shared, a change to one, such as the text size set on textPaint, shows in every instance.
     */
    private static Paint selectionPaint;
    private static Paint backgroundPaint;
    private static Paint markerPaint;
    private static Paint modulePaint;
    private static Paint logicalPaint;
    private static Paint outlinePaint;
    private static Paint highlightPaint;
    private static Paint gridPaint;
    private static Paint dividerPaint;
    private static Paint borderPaint;
    private static Paint textPaint;
    /**
     * Cleared in onTouchEvent, where it changes how the gesture result is reported.
     */
    private boolean measuring;
    /**
     * Reusable nine-value buffer for isVisibleOnScreen, so each draw avoids a new array.
     */
    private float[] matrixValues;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private GestureDetectorCompat gestureDetector;
    private boolean layoutDirty;
    private boolean itemSelected;
    private boolean logical;
    /**
     * Set together with stringIndex by setLogicalGroup and read through the getters.
     */
    private int connectedInverterIndex;
    private long groupId;
    private long stringIndex;
    private boolean showHidden;
    private boolean expanded;
    /**
     * Also set by setLocked and setLockedExpanding; while true, double taps are swallowed and
     * setExpand skips the count updates and relayout.
     */
    public boolean locked;
    private ZoomableMapView layoutHost;
    private app.layout.builder.LayoutListener additionalInfoHandler;
    private boolean allModulesInitialized;
    private TouchListener gestureCallback;
    /**
     * When true, label text is rotated 180 degrees and anchored from the opposite corner of each
     * cell; set by setAutoExpand.
     */
    private boolean reversed;
    /**
     * 0 means not yet computed; drawModuleLabels fits it once from a sample string and keeps it,
     * with strokeTextBounds, for the life of the instance.
     */
    private int strokeTextSize;
    private Rect strokeTextBounds;
    /**
     * Same caching rule as strokeTextSize, for the name line in the label strip.
     */
    private int labelTextSize;
    private Rect labelTextBounds;

    static {
        // Runs before any colour has been read, so the paints hold colour 0 until the first
        // constructor calls applyColors.
        initPaints();
    }

    /**
     * Code-built constructor: attributes are null, so readAttributes falls back to the default
     * colours for the styled attributes.
     */
    public PanelGroupLayout(Context context, ZoomableMapView host) {
        this(context, null, 0);
        layoutHost = host;
        // The host is needed for the visibility check, group id registration in onDraw and
        // deselection; it is assigned after the delegated constructor, so that constructor must
        // not use it.
        additionalInfoHandler = layoutHost.getAdditionalInfoHandler();
    }

    public PanelGroupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        measuring = false;
        matrixValues = new float[9];
        layoutDirty = false;
        itemSelected = false;
        logical = false;
        connectedInverterIndex = 0;
        stringIndex = 0;
        expanded = false;
        locked = false;
        allModulesInitialized = false;
        reversed = false;
        strokeTextSize = 0;
        strokeTextBounds = null;
        labelTextSize = 0;
        labelTextBounds = null;
        // The listener shares the view's expanded, locked and gestureCallback state; it sees only
        // events that isTouchAllowed let through onTouchEvent, except when triggerDoubleTap calls
        // it directly.
        gestureListener = new GestureDetector.SimpleOnGestureListener() {
            ////////////////////////////////////////////////////////////////////////////////
            // GestureDetector.SimpleOnGestureListener
            ////////////////////////////////////////////////////////////////////////////////

            @Override
            public void onLongPress(MotionEvent e) {
            }

            // Returns the inverse of handleTap's result, so a tap that handleTap acted on reports
            // false to the detector.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return !handleTap(e);
            }

            // Locked groups swallow double taps. A collapsed group forwards the event to
            // onItemTouch; an expanded one consumes it without action.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (locked) {
                    return true;
                }
                if (!expanded) {
                    if (gestureCallback != null) {
                        gestureCallback.onItemTouch(PanelGroupLayout.this, getViewType(), e);
                    }
                }
                return true;
            }

            // Picks the target view, then in order: ignores a repeat tap on the selected view,
            // deselects a selected module when the new target is not a placed module, selects a
            // whole multi-module set, or selects the single target. Returns true when it acted.
            private boolean handleTap(MotionEvent e) {
                View view;

                // Touch coordinates are local to this view, which is the frame the children's hit
                // rectangles use.
                if (expanded) {
                    view = findChildAt(PanelGroupLayout.this, e.getX(), e.getY());
                } else {
                    view = PanelGroupLayout.this;
                }

                // if we can't handle the event, bail
                if (view == null || gestureCallback == null) {
                    return false;
                }

                if (expanded) {
                    // if an item is already selected handle "deselects" or early return
                    View selectedView = LayoutManager.getInstance().getSelectedView();
                    if (selectedView != null) {
                        if (selectedView == view) {
                            // ignore click on already selected item
                            return true;
                        } else if ((!(view instanceof ModuleView) || !((ModuleView) view).getModule().isPlaced())
                                && selectedView instanceof ModuleView) {
                            // selected view is a module, but they're not selecting a placed module so short circuit
                            // and deselect selected module

                            selectedView.setSelected(false);
                            // A null view clears the selection; onActivated is then called on the
                            // host's info handler.
                            LayoutManager.getInstance().selectView(null, -1);
                            additionalInfoHandler.onActivated();
                            return true;
                        }
                    }

                    // if this is a ModuleView which belongs to a placed group then add all in the group to the selection
                    if (view instanceof ModuleView) {
                        PhysicalModule module = ((ModuleView) view).getModule();
                        if (module.isPlaced()) {
                            Long groupId = (module).getId();
                            // The module's own id is the key; every ModuleView child whose module
                            // has that id is collected, in child order.
                            List<View> childrenInGroup = getChildrenInGroupStatic(PanelGroupLayout.this, groupId);
                            // if we have more than one module in the group then select them all
                            if (childrenInGroup.size() > 1) {
                                // The first child's type stands for the whole set passed to
                                // setSelectedViews and onItemsSelected.
                                int viewType = ((LayoutItem) childrenInGroup.get(0)).getViewType();
                                LayoutManager.getInstance().setSelectedViews(childrenInGroup, viewType);
                                gestureCallback.onItemsSelected(childrenInGroup, viewType);
                                return true;
                            }
                        }
                    }
                }

                // if not a module we can handle it here
                if (!(view instanceof ModuleView)) {
                    LayoutManager.getInstance().selectView(view, ((LayoutItem) view).getViewType());
                    gestureCallback.onItemClick(view, ((LayoutItem) view).getViewType());
                    return true;
                }
                // for modules, handle the event only if the module is placed or faulty
                PhysicalModule module = ((ModuleView) view).getModule();
                // A module is selectable if placed or faulty; an unplaced, non-faulty module
                // leaves the tap unhandled.
                if (module != null && module.isPlaced()
                        || module.isFaulty()) {
                    LayoutManager.getInstance().selectView(view, ((LayoutItem) view).getViewType());
                    gestureCallback.onItemClick(view, ((LayoutItem) view).getViewType());
                    return true;
                }
                return false;
            }
        };

        // Without this, a ViewGroup skips onDraw and the grid would never be painted.
        setWillNotDraw(false);
        // Children may draw outside their own bounds.
        setClipChildren(false);

        // Colour setup runs once per process, since the flag is static.
        if (!initialized) {
            readAttributes(context, attrs);
            applyColors();
            initialized = true;
        }

        // Long-press detection is turned on, though the listener's onLongPress does nothing.
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(true);
    }

    /**
     * Copies the static colour values into the shared paints; readAttributes must have run first,
     * and initPaints must already have created the paints.
     */
    private static void applyColors() {
        backgroundPaint.setColor(Color.parseColor("#00FFFFFF"));
        modulePaint.setColor(moduleColor);
        outlinePaint.setColor(outlineColor);
        selectionPaint.setColor(accentColor);
        highlightPaint.setColor(accentColor);
        dividerPaint.setColor(dividerColor);
        logicalPaint.setColor(logicalColor);
        gridPaint.setColor(gridColor);
        borderPaint.setColor(logicalColor);
        textPaint.setColor(Color.WHITE);
        markerPaint.setColor(outlineColor);
    }

    /**
     * Raw-typed static access to getChildrenInGroup, used by the tap listener.
     */
    static List getChildrenInGroupStatic(PanelGroupLayout view, Long groupId) {
        return view.getChildrenInGroup(groupId);
    }

    /**
     * Creates every shared paint with its style, stroke and anti-alias settings. Colours set here
     * are the static fields' class-load values and are replaced by applyColors; textPaint gets no
     * colour here, and applyColors makes it white.
     */
    private static void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#00FFFFFF"));
        backgroundPaint.setStyle(Paint.Style.FILL);

        modulePaint = new Paint();
        modulePaint.setColor(moduleColor);
        modulePaint.setAntiAlias(true);
        modulePaint.setStyle(Paint.Style.FILL);

        outlinePaint = new Paint();
        outlinePaint.setColor(outlineColor);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);

        selectionPaint = new Paint();
        selectionPaint.setColor(accentColor);
        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setStrokeWidth(6);
        highlightPaint.setColor(accentColor);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(true);

        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);

        logicalPaint = new Paint();
        logicalPaint.setColor(logicalColor);
        logicalPaint.setStyle(Paint.Style.FILL);

        gridPaint = new Paint();
        gridPaint.setColor(gridColor);
        gridPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(logicalColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setStrokeWidth(0);
        textPaint.setAntiAlias(true);

        markerPaint = new Paint();
        markerPaint.setColor(outlineColor);
        markerPaint.setAntiAlias(true);
        markerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws one cell at grid position (row, column): faulty markers, a fill coloured from the
     * component, inverter or logical group, and, when drawLabels is set and the module is placed,
     * cell lines, label strip, border, highlight and text via drawModuleLabels. module must not be
     * null.
     */
    private void drawModule(Canvas canvas,
                            PhysicalModule module,
                            boolean drawLabels,
                            int row,
                            int column,
                            int verticalSpacing,
                            int horizontalSpacing,
                            int moduleWidth,
                            int moduleHeight,
                            ModuleOrientation orientation) {


        // Logs the module id and inverter id for every module on every draw.
        Log.d("PanelGroupLayout", "module.getId() = " + module.getId() + "    module.getInverterId() = " + module.getInverterId());

        // Unplaced modules are drawn only when showHidden is set; otherwise the cell is left
        // empty.
        if (module.isPlaced() || showHidden) {
            // coreFill is a copy of the static modulePaint shared by every instance, so the alpha
            // and color set below apply to this module only. A module with no color source is
            // drawn in the module color.
            Paint coreFill = new Paint(modulePaint);
            // Cell lines use the shared outline paint directly, since they don't change it.
            Paint coreBorder = outlinePaint;

            // Unplaced modules, shown only under showHidden, get alpha 80 of 255.
            if (!module.isPlaced()) {
                coreFill.setAlpha(80);
            } else {
                coreFill.setAlpha(255);
            }

            // Cell origin is one cell plus one gap per column or row: column 2 with width 100 and
            // spacing 5 gives x = 2*5 + 2*100 = 210.
            int xFactor = horizontalSpacing * column + moduleWidth * column;
            int yFactor = verticalSpacing * row + moduleHeight * row;

            // Two L-shaped lines, 2 px thick, offset 6 px and 3 px up and left of the cell, mark a
            // faulty module.
            if (module.isFaulty()) {
                //top-horizontal marker line
                canvas.drawRect(xFactor - 6, yFactor - 6, xFactor + moduleWidth - 6, yFactor - 4, markerPaint);
                //top-vertical marker line
                canvas.drawRect(xFactor - 6, yFactor - 6, xFactor - 4, yFactor + moduleHeight - 6, markerPaint);
                //bottom-horizontal marker line
                canvas.drawRect(xFactor - 3, yFactor - 3, xFactor + moduleWidth - 3, yFactor - 1, markerPaint);
                //bottom-vertical marker line
                canvas.drawRect(xFactor - 3, yFactor - 3, xFactor - 1, yFactor + moduleHeight - 3, markerPaint);
            }
            canvas.drawRect(xFactor + 0,
                    yFactor + 0,
                    xFactor + moduleWidth,
                    yFactor + moduleHeight,
                    backgroundPaint);

            BaseComponent component = null;

            // Outside edit mode, and always for logical groups, colour comes from energy data: the
            // module component's colour, or, for a collapsed physical group with no module
            // component, the inverter's group colour. While editing a physical group, the logical
            // group found by the module's inverter id supplies the colour.
            if (logical || !LayoutManager.getInstance().isEditing()) {
                component = module.getComponent();
                if (component != null) {
                    applyEnergyColor(coreFill, component, false);
                } else {
                    if (!logical && !expanded) {
                        BaseComponent inverter = LayoutManager.getInstance().getComponent(module.getInverterId());
                        if (inverter != null) {
                            applyEnergyColor(coreFill, inverter, true);
                        }
                    }
                }
            } else {
                // While editing, the component found by inverter id must be a
                // LogicalGroupComponent, or this cast throws.
                LogicalGroupComponent logicalGroup = (LogicalGroupComponent) LayoutManager.getInstance().getComponent(module.getInverterId());
                String color = logicalGroup.getColor();
                if (!TextUtils.isEmpty(color)) {
                    coreFill.setColor(Color.parseColor(color));
                }
            }

            // If no source supplied a colour, the fill keeps modulePaint's colour.
            canvas.drawRect(xFactor + 0,
                    yFactor + 0,
                    xFactor + moduleWidth,
                    yFactor + moduleHeight,
                    coreFill);

            if (drawLabels && module.isPlaced()) {
                // The bottom label strip takes a quarter of a horizontal cell and a fifth of a
                // vertical one: height 60 gives 15 or 12.
                int labelHeight = orientation == ModuleOrientation.HORIZONTAL
                        ? moduleHeight / 4
                        : moduleHeight / 5;

                if (orientation == ModuleOrientation.HORIZONTAL) {
                    // Horizontal cells get 3 rows by 5 columns above the strip. With height 60 and
                    // strip 15, row lines fall (60-15)/3 = 15 apart at y+15 and y+30; with width
                    // 100, column lines sit at x+20, 40, 60 and 80, stopping at the strip.
                    for (int r = 0; r < 2; r++) {
                        canvas.drawLine(xFactor + 0,
                                yFactor + (r + 1) * ((moduleHeight - (labelHeight)) / 3),
                                xFactor + moduleWidth,
                                yFactor + (r + 1) * ((moduleHeight - (labelHeight)) / 3),
                                coreBorder);
                    }
                    for (int c = 0; c < 4; c++) {
                        canvas.drawLine(xFactor + (c + 1) * (moduleWidth / 5),
                                yFactor + 0,
                                xFactor + (c + 1) * (moduleWidth / 5),
                                yFactor + moduleHeight - labelHeight,
                                coreBorder);
                    }
                    // The strip is filled with gridPaint, which readAttributes sets to black.
                    canvas.drawRect(xFactor + 0,
                            yFactor + moduleHeight - (labelHeight),
                            xFactor + moduleWidth,
                            yFactor + moduleHeight,
                            gridPaint);
                } else {
                    // Vertical cells get 4 rows by 4 columns. With height 100 the strip is 20,
                    // preCaption 80 and quart 20, so row lines sit at y+20, 40 and 60; with width
                    // 80, column lines sit at x+20, 40 and 60.
                    int bottomLabelYOffset = yFactor + (moduleHeight - labelHeight);
                    int preCaption = moduleHeight - labelHeight;
                    int quart = preCaption / 4;
                    for (int i = 0; i < 3; i++) {
                        int lineYPosition = yFactor + (i+1)*quart;

                        canvas.drawLine(xFactor + 0,
                                lineYPosition,
                                xFactor + moduleWidth,
                                lineYPosition,
                                coreBorder);
                    }
                    for (int c = 0; c < 3; c++) {
                        int lineXPosition = xFactor + (c+1)*(moduleWidth/4);
                        canvas.drawLine(lineXPosition,
                                yFactor + 0,
                                lineXPosition,
                                bottomLabelYOffset,
                                coreBorder);
                    }
                    canvas.drawRect(xFactor + 0,
                            bottomLabelYOffset,
                            xFactor + moduleWidth,
                            yFactor + moduleHeight,
                            gridPaint);
                }

                // Only non-faulty modules get the border stroke.
                if (!module.isFaulty()) {
                    canvas.drawRect(xFactor + 0,
                            yFactor + 0,
                            xFactor + moduleWidth,
                            yFactor + moduleHeight,
                            borderPaint);
                }

                // Highlighted modules get a 6 px accent stroke inset 4 px from the cell edge.
                if (module.isHighlighted()) {
                    canvas.drawRect(xFactor + 4 * 1.f,
                            yFactor + 4 * 1.f,
                            xFactor + moduleWidth - 4 * 1.f,
                            yFactor + moduleHeight - 4 * 1.f,
                            highlightPaint);
                }

                String strPower = "";
                String strPowerName = "";
                String strName = "";
                String displayName = "";

                // component is set only in the non-editing branch and only from the module itself,
                // so while editing a physical group, or when the colour came from the inverter, no
                // name or energy text is drawn.
                if (component != null) {
                    strName = component.getDisplayName();
                    ComponentEnergy energy = component.getComponentEnergy();
                    if (energy != null) {
                        // Physical groups prefer the per-module energy when present; logical
                        // groups always use the component's overall energy.
                        float energyToUse = !logical && energy.getModuleEnergy() != null
                                ? energy.getModuleEnergy().floatValue()
                                : energy.getEnergy();
                        strPower = UiUtils.formatDecimal(energyToUse, false);
                        strPowerName = energy.getUnits();
                    }
                }

                // displayName is the module component's serial number, or empty; it is not drawn,
                // only matched against OptimizerStore's serial numbers.
                if (module.getComponent() != null) {
                    if (module.getComponent().getSerialNumber() != null) {
                        displayName = module.getComponent().getSerialNumber();
                    }
                }

                drawModuleLabels(canvas,
                        orientation,
                        displayName,
                        strPower,
                        strPowerName,
                        strName,
                        moduleWidth,
                        moduleHeight,
                        horizontalSpacing,
                        verticalSpacing,
                        column,
                        row,
                        labelHeight);
            }
        }
    }

    /**
     * Draws the text for one placed module: an optional marker letter in the store's colour, two
     * lines of energy value and units centred above the strip, and the component name inside the
     * strip; all of it is rotated 180 degrees when reversed.
     */
    private void drawModuleLabels(Canvas canvas,
                                  ModuleOrientation orientation,
                                  String displayName,
                                  String strPower,
                                  String strPowerName,
                                  String strName,
                                  int moduleWidth,
                                  int moduleHeight,
                                  int horizontalSpacing,
                                  int verticalSpacing,
                                  int column,
                                  int row,
                                  int labelHeight) {

        final int moduleRadius = moduleHeight / 20;
        // Either +1 or -1; it flips the vertical offsets so rotated text lands where unrotated
        // text would.
        final float layoutDirectionFactor = reversed ? -1.0f : 1.0f;

        // This is the shared static textPaint, not a copy, so its typeface and text size change
        // for every instance; textLabelPaint and groupTextPaint below are copies.
        Paint textStrokePaint = textPaint;
        textStrokePaint.setTypeface(FontLoader.loadTypeface(AppContextHolder.getInstance().getContext(), FontRes.fontResId));

        // Computed once, from the first module drawn, by fitting the sample to 90% of its width
        // and a third of its height starting from 27; later modules reuse the result.
        if (strokeTextSize == 0) {
            strokeTextSize = 27;
            strokeTextBounds = new Rect();
            String sampleText = "5555.55";
            strokeTextSize = OptimizerStore.fitTextSize(textStrokePaint, sampleText, strokeTextSize, strokeTextBounds, moduleWidth * 0.9, moduleHeight / 3);
        }

        textStrokePaint.setTextSize(strokeTextSize);

        Paint textLabelPaint = new Paint(textPaint);
        textLabelPaint.setTypeface(FontLoader.loadTypeface(AppContextHolder.getInstance().getContext(), FontRes.fontResId));

        if (labelTextSize == 0) {
            labelTextSize = 18;
            labelTextBounds = new Rect();
            String sampleText = "14.15.31";
            // Fits to 70% of the width and to the strip height less 6, never below 5, starting
            // from 18.
            labelTextSize = OptimizerStore.fitTextSize(textLabelPaint, sampleText, labelTextSize, labelTextBounds, moduleWidth * 0.7, Math.max((labelHeight - 6), 5));
        }

        textLabelPaint.setTextSize(labelTextSize);

        // The marker letter is drawn only when the module's serial number is in OptimizerStore's
        // list.
        if (OptimizerStore.getSerialNumbers() != null) {
            if (OptimizerStore.getSerialNumbers().contains(displayName)) {
                Paint groupTextPaint = new Paint(textPaint);
                groupTextPaint.setTypeface(FontLoader.loadTypeface(AppContextHolder.getInstance().getContext(), FontRes.fontResId));
                // Color.parseColor throws IllegalArgumentException if the store's hex string is
                // not a valid colour.
                int highlightColor = Color.parseColor("#" + OptimizerStore.getColorHex());
                groupTextPaint.setColor(highlightColor);

                float offset = UiUtils.dpToPx(1, AppContextHolder.getInstance().getContext());
                Rect bounds = new Rect();
                groupTextPaint.getTextBounds("A", 0, 1, bounds);

                // Normally anchored at the cell's top-right corner, half a glyph in from the right
                // edge and one glyph height down; reversed, at the bottom-left, half a glyph in
                // and two glyph heights up, then rotated.
                int xFactor = (column + 1) * moduleWidth + horizontalSpacing * column - bounds.width() / 2;
                int yFactor = row * moduleHeight + verticalSpacing * row + bounds.height();

                if (reversed) {
                    xFactor = column * moduleWidth + horizontalSpacing * column + bounds.width() / 2;
                    yFactor = (row + 1) * moduleHeight + verticalSpacing * row - bounds.height() * 2;
                }

                canvas.save();
                // The 1 dp offset moves the marker toward the cell interior in both modes, since
                // its sign flips with the direction factor.
                canvas.translate(xFactor - offset * layoutDirectionFactor, yFactor + offset * layoutDirectionFactor);
                int degreesDelta = (reversed ? 180 : 0);
                canvas.rotate(degreesDelta);
                canvas.drawText("A", 0, 0, groupTextPaint);
                canvas.restore();
            }
        }

        // xFactor is the cell's horizontal centre, matching the centre-aligned text paint; yFactor
        // is the cell's top.
        int xFactor = column * moduleWidth + horizontalSpacing * column + moduleWidth / 2;
        int yFactor = row * moduleHeight + verticalSpacing * row;

        // Midpoint of the area above the label strip; the two energy lines straddle it.
        int yPowerFac = yFactor + (moduleHeight - labelHeight) / 2;

        // Value and units must both be non-empty, or neither line is drawn.
        if (!TextUtils.isEmpty(strPower) && !TextUtils.isEmpty(strPowerName)) {
            canvas.save();
            // With a text height of 12 the baselines land at yPowerFac - 2 and + 14 normally, and
            // at - 14 and + 2 reversed: 12/2 and 12/6 truncate to 6 and 2, and the direction term
            // adds or subtracts 6.
            canvas.translate(xFactor,
                    yPowerFac - strokeTextBounds.height() / 2 - strokeTextBounds.height() / 6 + layoutDirectionFactor * strokeTextBounds.height() / 2);
            canvas.rotate((reversed ? 180 : 0));
            // Reversed, the units take the first slot and the value the second, so after the 180
            // degree turn the value still reads above the units.
            canvas.drawText(reversed ? strPowerName : strPower, 0, 0, textStrokePaint);
            canvas.restore();

            canvas.save();
            canvas.translate(xFactor,
                    yPowerFac + strokeTextBounds.height() / 2 + strokeTextBounds.height() / 6 + layoutDirectionFactor * strokeTextBounds.height() / 2);
            canvas.rotate((reversed ? 180 : 0));
            canvas.drawText(reversed ? strPower : strPowerName, 0, 0, textStrokePaint);
            canvas.restore();
        }

        if (!TextUtils.isEmpty(strName)) {
            canvas.save();
            // For a 60-high cell with a 15 px strip and name text height 9, the baseline is at
            // y+56 normally (60 - 3 - 1) and y+49 reversed (60 - 12 + 1), where the rotated text
            // hangs down into the strip.
            canvas.translate(xFactor,
                    yFactor + moduleHeight - (labelHeight - layoutDirectionFactor * labelTextBounds.height()) / 2f - layoutDirectionFactor * 2f / 2f);
            canvas.rotate((reversed ? 180 : 0));
            canvas.drawText(strName, 0, 0, textLabelPaint);
            canvas.restore();
        }
    }

    /**
     * Fills the static colours and stroke width (1 dp in pixels). Module and outline colours come
     * only from the app colour ids; divider and logical colours prefer the styled attributes; grid
     * and accent colours are fixed.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        strokeWidth = (int) UiUtils.dpToPx(1, getContext());
        TypedArray a = context.obtainStyledAttributes(attrs, PanelStyleable.ATTRS);
        moduleColor = ContextColors.resolveColor(context, ColorIds.MODULE);
        outlineColor = ContextColors.resolveColor(context, ColorIds.OUTLINE);
        // getColor returns the ColorIds fallback when the attribute is absent, as with the null
        // attrs from the host constructor.
        dividerColor = a.getColor(PanelStyleable.DIVIDER_COLOR, ContextColors.resolveColor(context, ColorIds.DIVIDER));
        logicalColor = a.getColor(PanelStyleable.LOGICAL_COLOR, ContextColors.resolveColor(context, ColorIds.LOGICAL));
        gridColor = Color.parseColor("#000000");
        accentColor = Color.parseColor("#fca71e");
    }

    /**
     * Returns an empty list when no child matches.
     */
    private List<View> getChildrenInGroup(Long groupId) {
        List<View> views = new ArrayList<>();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof ModuleView) {
                PhysicalModule module = ((ModuleView) child).getModule();
                if (module != null && module.getId() == groupId) {
                    views.add(child);
                }
            }
        }
        return views;
    }

    /**
     * A view with no host counts as visible. Otherwise the drawing rectangle is mapped through
     * this view's transform and the host decides.
     */
    private boolean isVisibleOnScreen() {

        if (layoutHost == null)
            return true;

        Matrix matrix = getMatrix();
        matrix.getValues(matrixValues);

        // Get the drawing coordinates of the view
        Rect rect = new Rect();
        getDrawingRect(rect);
        // Convert it to an RectF
        RectF mappedRect = new RectF(rect);

        // Apply matrix transformation to the rect
        matrix.mapRect(mappedRect);

        // The host receives the mapped left and top and the width and height truncated to int.
        boolean viewVisibleOnScreen = layoutHost
                .isRectVisible(mappedRect.left, mappedRect.top, (int) (mappedRect.width()), (int) (mappedRect.height()));
        return viewVisibleOnScreen;
    }

    /**
     * Returns the first child of the container whose hit rectangle contains
     * the given point, or null if no child contains it.
     *
     * @param x X coordinate of the touch.
     * @param y Y coordinate of the touch.
     */
    public static View findChildAt(ViewGroup container, float x, float y) {
        // Children are tested in index order and the first hit wins, so overlapping children
        // resolve to the lower index; coordinates are truncated to int first.
        View result = null;
        final int childCount = container.getChildCount();
        Rect drawRect = new Rect();
        for (int i = 0; i < childCount; i++) {
            final View currentChild = container.getChildAt(i);
            currentChild.getHitRect(drawRect);
            if (drawRect.contains((int) x, (int) y)) {
                result = currentChild;
                break;
            }
        }
        return result;
    }

    /**
     * Side-effect-free gate for onTouchEvent that mirrors handleTap's choice of target. It rejects
     * where handleTap would ignore a repeat tap or deselect, so those events never reach the
     * gesture detector.
     */
    private boolean isTouchAllowed(MotionEvent event) {
        View view;

        if (expanded) {
            // if we're expanded look for the touched child
            view = findChildAt(this, event.getX(), event.getY());
        } else {
            view = this;
        }

        // if we can't handle the event, bail
        if (view == null
                || gestureCallback == null) {
            return false;
        }

        // if an item is already selected handle "deselects" or early return
        if (expanded) {
            View selectedView = LayoutManager.getInstance().getSelectedView();
            if (selectedView != null) {
                if (selectedView == view) {
                    // ignore click on already selected item
                    return false;
                } else if ((!(view instanceof ModuleView) || !((ModuleView) view).getModule().isPlaced())
                        && selectedView instanceof ModuleView) {
                    // selected view is a module, but they're not selecting a placed module so
                    // reject the touch
                    return false;
                }
            }

            // if this is a ModuleView which belongs to a placed group then add all in the group to the selection
            if (view instanceof ModuleView) {
                ModuleView moduleView = (ModuleView) view;
                PhysicalModule module = moduleView.getModule();
                if (module.isPlaced()) {
                    List childrenInGroup = getChildrenInGroup(module.getId());
                    // if we have more than one module in the group then select them all
                    if (childrenInGroup.size() > 1) {
                        return true;
                    }
                }
            }
        }

        // if not a module we can handle it here
        if (!(view instanceof ModuleView)) {
            // A collapsed group always passes here, since view is then this group.
            return true;
        }
        // for modules, check if the module is placed or faulty. If we can't
        // handle the event, bail again
        PhysicalModule module = ((ModuleView) view).getModule();
        // Same placed-or-faulty rule as handleTap.
        if ((module != null && module.isPlaced()) || module.isFaulty()) {
            return true;
        }
        return false;
    }

    /**
     * Leaves paint unchanged when the component, its energy or the chosen colour string is
     * missing; useGroupColor picks the group colour over the component's own.
     */
    private void applyEnergyColor(Paint paint, BaseComponent component, boolean useGroupColor) {
        if (component != null) {
            ComponentEnergy energy = component.getComponentEnergy();
            if (energy != null) {
                String color = useGroupColor ? energy.getGroupColor() : energy.getColor();
                if (!TextUtils.isEmpty(color)) {
                    paint.setColor(Color.parseColor(color));
                }
            }
        }
    }

    public int getConnectedInverterIndex() {
        return connectedInverterIndex;
    }

    /**
     * Returns the view's four corners clockwise from upper-left, by mapping each local corner
     * through getViewMatrix and adding getX and getY.
     */
    public PointF[] getCorners() {
        Matrix matrix = getViewMatrix();
        PointF[] corners = new PointF[4];
        float[] coord = new float[2];
        coord[0] = 0;
        coord[1] = 0;

        // mapPoints overwrites coord in place, so each corner is reloaded before mapping.
        matrix.mapPoints(coord);
        PointF upperLeft = new PointF(getX() + coord[0], getY() + coord[1]);
        corners[0] = upperLeft;
        coord[0] = getWidth();
        coord[1] = 0;

        matrix.mapPoints(coord);
        PointF upperRight = new PointF(getX() + coord[0], getY() + coord[1]);
        corners[1] = upperRight;
        coord[0] = getWidth();
        coord[1] = getHeight();

        matrix.mapPoints(coord);
        PointF bottomRight = new PointF(getX() + coord[0], getY() + coord[1]);
        corners[2] = bottomRight;
        coord[0] = 0;
        coord[1] = getHeight();

        matrix.mapPoints(coord);
        PointF bottomLeft = new PointF(getX() + coord[0], getY() + coord[1]);
        corners[3] = bottomLeft;
        return corners;
    }

    /**
     * Looked up by groupId on every call; a null result makes onMeasure size the view 0 by 0 and
     * onDraw skip the grid.
     */
    public PhysicalGroup getGroup() {
        return LayoutManager.getInstance().getGroupById(groupId);
    }

    public void setGroup(Long groupId) {
        this.groupId = groupId;
    }

    public long getGroupId() {
        return groupId;
    }

    /**
     * The component found for groupId must be a LogicalGroup, or the cast throws.
     */
    public LogicalGroup getLogicalGroup() {
        return (LogicalGroup) LayoutManager.getInstance().getComponent(groupId);
    }

    public long getStringIndex() {
        return stringIndex;
    }

    /**
     * Rebuilds this view's transform from its own properties: camera rotation about the pivot,
     * then scale held at the pivot, then translation.
     */
    public Matrix getViewMatrix() {
        final Matrix matrix = new Matrix();

        final Camera camera = new Camera();

        final int w = getWidth();
        final int h = getHeight();
        final float pivotX = getPivotX();
        final float pivotY = getPivotY();
        final float rotateX = getRotationX();
        final float rotateY = getRotationY();
        final float rotation = getRotation();
        if (rotateX != 0 || rotateY != 0 || rotation != 0) {
            camera.save();

            camera.rotateX(rotateX);
            camera.rotateY(rotateY);
            camera.rotateZ(-rotation);

            camera.getMatrix(matrix);

            camera.restore();

            // Moves the pivot to the origin before the rotation and back after it.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }

        final float scaleX = getScaleX();
        final float scaleY = getScaleY();
        // Shifting by the pivot's fraction of the growth keeps the pivot fixed: w 100, pivotX 50
        // and scaleX 2 give -(50/100)*(200-100) = -50.
        if (scaleX != 1.0f || scaleY != 1.0f) {
            matrix.postScale(scaleX, scaleY);

            // keep the scaling anchored at the pivot point
            matrix.postTranslate(-(pivotX / w) * (w * scaleX - w),
                    -(pivotY / h) * (h * scaleY - h));
        }
        matrix.postTranslate(getTranslationX(), getTranslationY());
        return matrix;
    }

    public boolean isAllModulesInitialized() {
        return allModulesInitialized;
    }

    public void setAllModulesInitialized(boolean flag) {
        allModulesInitialized = flag;
    }

    public boolean isLogical() {
        return logical;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * <p>Sets the layout as locked. A locked layout is also expanded and has all
     * its modules marked as initialized.</p>
     * @param locked true if the layout should be locked open.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        if (locked) {
            expanded = true;
            allModulesInitialized = true;
        }
    }

    /**
     * The flag drives the accent fill that onDraw paints behind physical groups.
     */
    @Override
    public void setItemSelected(boolean selected) {
        itemSelected = selected;
        requestLayout();
    }

    /**
     * <p>De-selects the module in this layout if it is collapsed and selected.</p>
     */
    public void clearSelection() {
        // Acts only while collapsed, and only when the selected view is a ModuleView whose parent
        // layout is this one; it then clears the selection and calls onActivated on the info
        // handler.
        if (!expanded) {
            View selectedView = LayoutManager.getInstance().getSelectedView();
            if (selectedView != null && selectedView instanceof ModuleView
                    && ((ModuleView)selectedView).getParentPanelGroupLayout() == this) {
                LayoutManager.getInstance().selectView(null, -1);
                additionalInfoHandler.onActivated();
            }
        }
    }

    /**
     * Switches the view to logical mode, so groupId is then looked up as a LogicalGroup by
     * measuring and drawing.
     */
    public void setLogicalGroup(int connectedInverterIndex, long housePosition, long stringIndex) {
        logical = true;
        this.connectedInverterIndex = connectedInverterIndex;
        this.stringIndex = stringIndex;
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    /**
     * Unlike setExpand, changes the flag without touching LayoutManager counts or requesting
     * layout.
     */
    public void setPositionAndExpand(int x, boolean expand) {
        setX(x);
        expanded = expand;
    }

    /**
     * Locking forces expansion and marks all modules initialized, ignoring expand; unlocking
     * applies expand directly, which setLocked does not.
     */
    public void setLockedExpanding(boolean locked, boolean expand) {
        this.locked = locked;
        if (locked) {
            expanded = true;
            allModulesInitialized = true;
        } else {
            expanded = expand;
        }
    }

    /**
     * Always returns null for a group.
     */
    public String getSerialNumber() {
        return null;
    }

    /**
     * Sets the reversed flag, which rotates label text 180 degrees in drawModuleLabels.
     */
    public void setAutoExpand(boolean expand) {
        reversed = expand;
    }

    /**
     * The parent replaces this in onAttachedToWindow, so a callback set before attachment does not
     * survive it.
     */
    public void setGestureCallback(TouchListener gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    @Override
    public void expand() {
        setExpand(true);
    }

    @Override
    public void collapse() {
        setExpand(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The parent must implement TouchListener, or this cast throws ClassCastException.
        gestureCallback = (TouchListener) getParent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PhysicalGroup group = null;
        LogicalGroup logicalGroup = null;

        // && binds tighter than ||, so only the lookup for the current mode runs and assigns its
        // local; a missing group skips all drawing and id registration.
        if (logical && (logicalGroup = getLogicalGroup()) == null
                || !logical && (group = getGroup()) == null) {
            super.onDraw(canvas);
            return;
        }

        layoutDirty = false;

        // draw the group but only if it has a valid groupid
        // and when visible
        if (groupId != 0 && isVisibleOnScreen()) {
            // load the values for quicker access
            GridMetrics gridMetrics = new GridMetrics();
            // GridMetrics reads logicalGroup or group according to the logical flag; the other
            // argument is null here.
            gridMetrics.load(group, logicalGroup);
            int rows = gridMetrics.rows;
            int columns = gridMetrics.columns;
            int horizontalSpacing = gridMetrics.horizontalSpacing;
            int verticalSpacing = gridMetrics.verticalSpacing;
            ModuleOrientation orientation = gridMetrics.orientation;

            int moduleLength = gridMetrics.moduleWidth;
            int moduleHeight = gridMetrics.moduleHeight;

            // Covers the whole view plus one stroke width on every side.
            canvas.drawRect(-strokeWidth, -strokeWidth,
                    getWidth() + strokeWidth, getHeight() + strokeWidth,
                    backgroundPaint);

            // Cell lines and text appear only when expanded; collapsed groups show plain filled
            // cells, and a collapsed logical group draws nothing beyond the background.
            boolean fullDisplay =  expanded;
            if (logical) {
                // expanded logical groups draw a vertical connector line and one module per row
                if (expanded) {
                    List<PhysicalModule> modules = logicalGroup.getChildren();
                    int itemCount = modules == null ? 0 : modules.size();

                    if (itemCount > 0) {
                        // The 2 px connector runs from the centre of the first module down to the
                        // view's bottom and is drawn first, so the modules cover it.
                        canvas.drawRect(moduleLength / 2,
                                moduleHeight / 2,
                                moduleLength / 2 + 2,
                                getHeight(),
                                logicalPaint);

                        // Each child goes in column 0 at row r; with GridMetrics' height 60 and
                        // spacing 10, module r starts at y = 70 * r.
                        for (int r = 0; r < itemCount; r++) {
                            PhysicalModule module = modules.get(r);
                            drawModule(canvas,
                                    module,
                                    fullDisplay,
                                    r,
                                    0,
                                    verticalSpacing,
                                    horizontalSpacing,
                                    moduleLength,
                                    moduleHeight,
                                    orientation);
                        }
                    }
                }
            } else {
                // The accent fill spans the whole view; the cells drawn over it leave it showing
                // in the gaps and margin.
                if (itemSelected) {
                    canvas.drawRect(-strokeWidth,
                            -strokeWidth,
                            getWidth() + strokeWidth,
                            getHeight() + strokeWidth,
                            selectionPaint);
                }

                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < columns; c++) {
                        // group.getModule must return a module for every cell in the rows by
                        // columns range, since drawModule dereferences it.
                        PhysicalModule module = group.getModule(r, c);
                        drawModule(canvas,
                                module,
                                fullDisplay,
                                r,
                                c,
                                verticalSpacing,
                                horizontalSpacing,
                                moduleLength,
                                moduleHeight,
                                orientation);
                    }
                }
            }
        }

        // Registers the id with the host on every draw that found its group, whether or not it was
        // visible.
        if (isLogical()) {
            layoutHost.addLogicalGroupId(groupId);
        } else {
            layoutHost.addGroupId(groupId);
        }

        // call the base class drawing method
        super.onDraw(canvas);
    }

    /**
     * Sizes the view from the group data alone, ignoring the parent's constraints; a missing group
     * gives 0 by 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w;
        int h;
        if (logical) {
            LogicalGroup logicalGroup = getLogicalGroup();
            if (logicalGroup == null) {
                setMeasuredDimension(0, 0);
                return;
            }

            int itemCount = logicalGroup.getChildren().size();
            w = 90;
            // Matches GridMetrics' 60-high cells and spacing of 10: 3 modules give 3*60 + 2*10 =
            // 200.
            h = itemCount * 60 + (itemCount - 1) * 10;
        } else {
            PhysicalGroup group = getGroup();
            if (group == null) {
                setMeasuredDimension(0, 0);
                return;
            }

            // For example, 4 columns with span 100 and spacing 5 give 4*100 + 3*5 = 415; height
            // uses rows, module length and vertical spacing the same way.
            w = (int) (group.getColumns() * group.getModuleSpan() + (group.getColumns() - 1) * group.getHorizontalSpacing());
            h = (int) (group.getRows() * group.getModuleLength() + (group.getRows() - 1) * group.getVerticalSpacing());
        }


        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Children are measured with the incoming specs unchanged.
        measureChildren(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec(heightSize, heightMode));
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only events isTouchAllowed accepts reach the gesture detector; all others return false.
        if (isTouchAllowed(event)) {

            boolean handled = gestureDetector.onTouchEvent(event);
            // While measuring, ACTION_UP clears the flag and reports false, and a handled event
            // reports true; otherwise the detector's result is inverted before returning.
            if (measuring && MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
                measuring = false;
                handled = false;
            } else if (handled && measuring) {
                handled = true;
            } else {
                handled = !handled;
            }

            return handled;
        } else {
            return false;
        }
    }

    /**
     * The flag is always updated, but while locked the LayoutManager counts and relayout are
     * skipped. Each unlocked call increments or decrements the counts for the group's whole module
     * list, whatever the previous state.
     */
    public void setExpand(boolean expanded) {
        this.expanded = expanded;
        if (!locked) {
            PhysicalGroup group = getGroup();
            if (group != null) {
                if (expanded) {
                    LayoutManager.getInstance().incrementCounts(group.getModuleList());
                } else {
                    LayoutManager.getInstance().decrementCounts(group.getModuleList());
                }
            }
            requestLayout();
        }
    }

    /**
     * Applies the orientation through LayoutManager at its currently selected position.
     */
    public void setOrientation(ModuleOrientation orientation) {
        LayoutManager.getInstance().applyOrientation(this, LayoutManager.getInstance().getSelectedPosition(), orientation);
    }

    /**
     * This constant is the type passed to selectView and the gesture callbacks when the group
     * itself is tapped.
     */
    @Override
    public int getViewType() {
        return 2;
    }

    /**
     * Runs the double-tap logic with a null event: nothing happens if locked or expanded,
     * otherwise onItemTouch receives null as its event.
     */
    public void triggerDoubleTap() {
        gestureListener.onDoubleTap(null);
    }

    /**
     * Inner class, so load reads the enclosing view's logical flag. Logical groups use fixed
     * values matching onMeasure: one column of 90 by 60 horizontal cells, spacing 4 across and 10
     * down.
     */
    private class GridMetrics {
        public int rows;
        public int columns;
        public int horizontalSpacing;
        public int verticalSpacing;
        public ModuleOrientation orientation;
        public int moduleWidth;
        public int moduleHeight;

        public void load(PhysicalGroup group, LogicalGroup logicalGroup) {
            if (logical) {
                rows = logicalGroup.getChildren().size();
                columns = 1;
                horizontalSpacing = 4;
                verticalSpacing = 10;
                orientation = ModuleOrientation.HORIZONTAL;
                moduleWidth = 90;
                moduleHeight = 60;
            } else {
                rows = group.getRows();
                columns = group.getColumns();
                // The group's spacing and sizes are cast to int here, dropping any fraction.
                horizontalSpacing = (int) group.getHorizontalSpacing();
                verticalSpacing = (int) group.getVerticalSpacing();
                orientation = group.getModuleOrientation();
                moduleWidth = (int) group.getModuleSpan();
                moduleHeight = (int) group.getModuleLength();
            }
        }
    }
}
