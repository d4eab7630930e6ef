// Stand-in for the sephiroth tooltip library (it.sephiroth.android.library.tooltip.Tooltip, target-tooltip-library,
// not served). Written from this project's calls: make(Context, Builder).show(); Builder(id).anchor(view, Gravity)
// .closePolicy(ClosePolicy, timeout).text(..).typeface(..).fitToScreen(..).maxWidth(..).withArrow(..)
// .withStyleId(..).floatingAnimation(..).build(); ClosePolicy.insidePolicy/outsidePolicy. The tooltip is a
// PopupWindow holding a TextView with the text, placed by the anchor, closed by touch or after the timeout.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    /** Whether a touch inside / outside the tooltip closes it, and whether that touch is consumed. */
    public static class ClosePolicy {
        boolean closeInside;
        boolean consumeInside;
        boolean closeOutside;
        boolean consumeOutside;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            this.closeInside = close;
            this.consumeInside = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            this.closeOutside = close;
            this.consumeOutside = consume;
            return this;
        }
    }

    /** Floating animation settings; this stand-in shows the tooltip still. */
    public static class AnimationBuilder {
    }

    public static class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy();
        long showDuration;
        CharSequence text;
        Typeface typeface;
        boolean fitToScreen;
        int maxWidth = -1;
        boolean withArrow;
        int styleId;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long milliseconds) {
            this.closePolicy = policy;
            this.showDuration = milliseconds;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder fitToScreen(boolean value) {
            this.fitToScreen = value;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /**
         * The value is only stored and no arrow is drawn here, while the library draws an arrow
         * pointing at the anchor when this is true.
         */
        public Builder withArrow(boolean value) {
            this.withArrow = value;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static class TooltipView {
        private final Context context;
        private final Builder builder;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private PopupWindow popup;

        TooltipView(Context context, Builder builder) {
            this.context = context;
            this.builder = builder;
        }

        public void show() {
            final View anchor = builder.anchor;
            if (anchor == null) {
                return;
            }
            if (anchor.getWindowToken() == null) {
                // not attached yet: show once it is laid out in a window
                anchor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (anchor.getWindowToken() != null) {
                            show();
                        }
                    }
                });
                return;
            }
            TextView textView = builder.styleId != 0
                    ? new TextView(context, null, 0, builder.styleId)
                    : new TextView(context);
            if (builder.styleId == 0) {
                float density = context.getResources().getDisplayMetrics().density;
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.parseColor("#E6333333"));
                background.setCornerRadius(4 * density);
                textView.setBackground(background);
                textView.setTextColor(Color.WHITE);
                int pad = (int) (8 * density);
                textView.setPadding(pad, pad, pad, pad);
            }
            textView.setText(builder.text);
            if (builder.typeface != null) {
                textView.setTypeface(builder.typeface);
            }
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The library moves the tooltip so it fits the screen; here the flag only sets
            // PopupWindow clipping, and false lets the window reach past the screen edges.
            popup.setClippingEnabled(builder.fitToScreen);
            final ClosePolicy policy = builder.closePolicy;
            popup.setOutsideTouchable(policy.closeOutside);
            popup.setFocusable(false);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        if (policy.closeOutside) {
                            hide();
                        }
                        return policy.consumeOutside;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (policy.closeInside) {
                            hide();
                        }
                        return policy.consumeInside;
                    }
                    return false;
                }
            });

            textView.measure(View.MeasureSpec.makeMeasureSpec(builder.maxWidth > 0 ? builder.maxWidth : anchor.getRootView().getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int w = textView.getMeasuredWidth();
            int h = textView.getMeasuredHeight();
            int xCenter = (anchor.getWidth() - w) / 2;
            switch (builder.gravity) {
                case TOP:
                    popup.showAsDropDown(anchor, xCenter, -anchor.getHeight() - h, android.view.Gravity.NO_GRAVITY);
                    break;
                case LEFT:
                    popup.showAsDropDown(anchor, -w, -(anchor.getHeight() + h) / 2, android.view.Gravity.NO_GRAVITY);
                    break;
                case RIGHT:
                    popup.showAsDropDown(anchor, anchor.getWidth(), -(anchor.getHeight() + h) / 2, android.view.Gravity.NO_GRAVITY);
                    break;
                case CENTER:
                    popup.showAsDropDown(anchor, xCenter, -(anchor.getHeight() + h) / 2, android.view.Gravity.NO_GRAVITY);
                    break;
                case BOTTOM:
                default:
                    popup.showAsDropDown(anchor, xCenter, 0, android.view.Gravity.NO_GRAVITY);
                    break;
            }
            if (builder.showDuration > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, builder.showDuration);
            }
        }

        /**
         * This is package-private here, so app code cannot close the tooltip, while the library's
         * TooltipView offers public hide and remove.
         */
        void hide() {
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
            popup = null;
        }
    }
}
