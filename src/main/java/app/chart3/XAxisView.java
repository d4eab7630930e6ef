package app.chart3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.evnelio.common.utils.UiUtils;

import core.AppContextHolder;

/**
 * A view that draws the chart's x and y axis lines.
 */
public class XAxisView extends View {
    /**
     * the cornerstone values that help render the axis at the correct position
     */
    private float originX, originY, yLength, xLength;

    /**
     * extra length by which the axis lines reach past their end
     */
    private final float lineOffset = UiUtils.dpToPx(0, AppContextHolder.getInstance().getContext());
    /**
     * The y axis is drawn upward, in the negative direction, so reaching past its end means
     * subtracting the offset. With a 0dp offset both values are zero.
     */
    private final float lineOverhang = -lineOffset;
    private boolean highlighted;
    /**
     * the paint for drawing axis line
     */
    private final Paint linePaint = new Paint();
    /**
     * Both default to false, so nothing is drawn until a setter enables an axis.
     */
    private boolean drawXAxis, drawYAxis;

    public XAxisView(Context context) {
        super(context);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(UiUtils.dpToPx(2, getContext()));
        // highlighted is still false here, so the starting color is always the plain one. update()
        // sets the real color.
        linePaint.setColor(Color.parseColor(highlighted ? "#7386B6" : "#CCCCCC"));
    }

    /**
     * render configuration for the XAxisView
     *
     * @param yLength     length of the y axis
     * @param xLength     length of the x axis
     * @param highlighted whether the axis lines are drawn in the highlight color
     */
    public void update(float xEnd, float translateY, float yLength, float xLength, boolean highlighted) {
        originX = xEnd;
        // Requires a ViewGroup parent. The origin is measured up from the parent's bottom edge.
        originY = ((ViewGroup) getParent()).getHeight() - translateY;

        // translate and reverse the y-axis
        this.yLength = -yLength;
        // update values to display
        this.xLength = xLength;
        this.highlighted = highlighted;
        // The paint color is not derived again in onDraw, so it has to be reset whenever
        // highlighted changes.
        linePaint.setColor(Color.parseColor(highlighted ? "#7386B6" : "#CCCCCC"));
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        if (drawXAxis) {
            canvas.drawLine(originX, originY, originX + xLength + lineOffset, originY, linePaint);
        }

        if (drawYAxis) {
            canvas.drawLine(originX, originY, originX, originY + yLength + lineOverhang, linePaint);
        }
    }

    public void setDrawXAxis(boolean drawXAxis) {
        this.drawXAxis = drawXAxis;
    }

    public void setDrawYAxis(boolean drawYAxis) {
        this.drawYAxis = drawYAxis;
    }
}
