/*
 * A custom LinearLayout that shows a load's switching state as a narrow pill and, when widened,
 * reveals ON, AUTO and OFF choices. Init inflates the layout, caches the child views and routes
 * taps from the head and the three choice wrappers to onClick. onClick hands head taps to the
 * expand listener and choice taps to the state listener, and the owner then calls expand, collapse
 * or setSelectedButton to animate the width and restyle the pill. Every width change goes through
 * slideAnimator, and isAnimating gates taps while one runs. The timer fields feed
 * calculateRemainingTimer and the donut progress for ON_TIMER, and a runnable posted by expand
 * collapses the pill five seconds later unless the spinner is showing.
 */
package com.evnelio.homeautomation.models;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;

import java.util.Calendar;

import app.adapters.LoadControlAdapter;
import app.dashboard.charts3.TranslationManager;
import app.selrero.LoadControlFragment;

import core.AppContextHolder;

import resources.R;

/**
 * Implements OnClickListener itself, so one handler serves the head container and all three choice
 * wrappers and tells them apart by view id.
 */
public class LoadControlExpandingButton extends LinearLayout implements View.OnClickListener {
    /**
     * Static, so every instance shares one pair of widths. Each Init resets both fields, and each
     * expand overwrites the final width, so the last instance to act decides what isExpanded and
     * isFullyExpanded compare against.
     */
    public static int initialExpandingButtonWidth;
    public static int finalExpandingButtonWidth;
    private View layout;
    private LinearLayout expandingLinearLayout;
    private ImageView loadArrow;
    private ImageView loadingSpinnerImage;
    private ImageView headImage;
    private TextView headText;
    private LinearLayout headContainer;
    private ImageView onImage;
    private TextView onText;
    private LinearLayout onWrapper;
    private ImageView autoImage;
    private TextView autoText;
    private LinearLayout autoWrapper;
    private ImageView offImage;
    private TextView offText;
    private LinearLayout offWrapper;
    private DonutProgress donutProgress;
    private View.OnClickListener onExpand;
    /**
     * Key under which the IN_PROGRESS branch of collapse records this row in
     * LoadControlFragment.inProgressPositions; it must be set through setmPosition before that
     * branch runs.
     */
    private int mPosition;
    /**
     * When true, onClick ignores every tap and setSelectedButton picks the "_view" background
     * drawables.
     */
    private boolean viewOnlyMode = false;
    private OnStateChangedListener onActionPressed;
    /**
     * Stored and returned only through their setters; calculateRemainingTimer computes its own
     * local hours and minutes and does not read these.
     */
    private int hoursLeft;
    private int minutesLeft;
    /**
     * Total timer length in milliseconds, used as the donut maximum; progress is this total minus
     * the time still remaining.
     */
    private long totalTimer;
    /**
     * End of the timer in epoch milliseconds, the same scale as getCurrentTime. It may be null for
     * calculateRemainingTimer, which then returns an empty string, but calculateProgressOfDonut
     * unboxes it, so it must be set before the donut listener runs.
     */
    private Long whenTimerEnds;
    private Long whenTimerStart;
    private onDonutProgressListener donutProgressListener;
    /**
     * Created in Init on the constructing thread's looper; expand posts autoCloseRunnable here and
     * every collapse removes it.
     */
    private Handler autoCloseButtonHandler;
    private Runnable autoCloseRunnable;
    /**
     * True while a width animation runs; onClick returns early while it is set, so taps cannot
     * start a second transition mid-animation.
     */
    private boolean isAnimating = false;
    /**
     * Assigned only by the IN_PROGRESS branch of collapse; the other collapse branches cancel it
     * first so two animators never write the width at once.
     */
    private ValueAnimator mAnimator;
    /**
     * Starts as UNKNOWN, which onClick treats as not interactive until a real state is applied.
     */
    private State mSelectedState = State.UNKNOWN;
    /**
     * Default head icon size in pixels; setSelectedButton restores it first because ON_TIMER
     * shrinks the icon to 15 dp and UNKNOWN enlarges it to 30 dp.
     */
    private int headImageDimensions;

    /**
     * Each constructor calls Init, so a widget built in code or inflated from XML gets the same
     * children and listeners.
     */
    public LoadControlExpandingButton(Context context) {
        super(context);
        Init();
    }

    public LoadControlExpandingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public LoadControlExpandingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init();
    }

    private void Init() {
        // Read before inflation so setSelectedButton can restore the icon size after a state has
        // changed it.
        headImageDimensions = getResources().getDimensionPixelOffset(R.dimen.mdtp_button_height);

        // Inflating with this view as the root attaches the layout's children to this
        // LinearLayout, and the call returns this view, so later lookups search its own children.
        layout = LayoutInflater.from(getContext()).inflate(R.layout.loadcontrol_expanding_button, this);
        expandingLinearLayout = (LinearLayout) layout.findViewById(R.id.expanding_linear_button);
        // setElevation exists only from API 21, hence the version check; on large tablets the
        // shadow is removed.
        if (UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            expandingLinearLayout.setElevation(0);
        }
        // Taken from the layout params as declared in XML, before any measure pass, so it is the
        // fixed collapsed width that collapse animates back to.
        initialExpandingButtonWidth = expandingLinearLayout.getLayoutParams().width;
        // Default fully open width: the screen width minus 30 dp. For example, a 1080 px screen at
        // density 3 gives 1080 − 90 = 990 px. expand later replaces it with its own argument minus
        // the same margin.
        finalExpandingButtonWidth = UiUtils.getScreenWidth(getContext()) - (int) UiUtils.dpToPx(30, getContext());

        headContainer = (LinearLayout) layout.findViewById(R.id.head_container);

        headImage = (ImageView) layout.findViewById(R.id.head_expand_image);
        headText = (TextView) layout.findViewById(R.id.expand_head_text);

        onWrapper = (LinearLayout) layout.findViewById(R.id.expand_onWrapper);
        onImage = (ImageView) layout.findViewById(R.id.expand_onImage);
        onText = (TextView) layout.findViewById(R.id.expand_onText);
        // Labels are translated once at construction; the ON, OFF and AUTO branches of collapse
        // copy these texts into the head.
        onText.setText(TranslationManager.getInstance().translate("API_LoadControl_Status_ON"));

        autoWrapper = (LinearLayout) layout.findViewById(R.id.expand_autoWrapper);
        autoImage = (ImageView) layout.findViewById(R.id.expand_autoImage);
        autoText = (TextView) layout.findViewById(R.id.expand_autoText);
        autoText.setText(TranslationManager.getInstance().translate("API_LoadControl_Status_AUTO"));

        offWrapper = (LinearLayout) layout.findViewById(R.id.expand_offWrapper);
        offImage = (ImageView) layout.findViewById(R.id.expand_offImage);
        offText = (TextView) layout.findViewById(R.id.expand_offText);
        offText.setText(TranslationManager.getInstance().translate("API_LoadControl_Status_OFF"));

        loadingSpinnerImage = (ImageView) layout.findViewById(R.id.loading_spinner_image);
        loadingSpinnerImage.setLayerType(View.LAYER_TYPE_HARDWARE, null); // enable hardware acceleration for this rotatable item
        loadArrow = (ImageView) layout.findViewById(R.id.load_expanding_arrow);

        donutProgress = (DonutProgress) layout.findViewById(R.id.loadControlDonutProgress);

        // All four listeners point at onClick, which dispatches on the view id.
        headContainer.setOnClickListener(this);
        onWrapper.setOnClickListener(this);
        autoWrapper.setOnClickListener(this);
        offWrapper.setOnClickListener(this);

        autoCloseButtonHandler = new Handler();
        autoCloseRunnable = new Runnable() {
            @Override
            public void run() {
                // While the spinner is visible a command is pending (IN_PROGRESS), so the auto
                // close does nothing rather than replace the spinner with the old state.
                if (getLoadingSpinnerImage().getVisibility() != VISIBLE) {
                    // Collapsing with NONE rebuilds the head from mSelectedState and animates back
                    // to the initial width.
                    collapse(State.NONE);
                }
            }
        };
    }

    /**
     * Compares this view's measured width with the shared collapsed width, so any partly open
     * width counts as expanded.
     */
    public boolean isExpanded() {
        return getWidth() > initialExpandingButtonWidth;
    }

    /**
     * Exact equality, so it holds only once the expand animation has reached its end value.
     */
    public boolean isFullyExpanded() {
        return getWidth() == finalExpandingButtonWidth;
    }

    /**
     * Both times are in milliseconds, and an empty string comes back if either is null. Example:
     * 5,430,000 ms left gives 1 hour, and the remainder 1,830,000 gives 30 minutes. Because 1 h 30
     * m (5,400,000) is less than 5,430,000, minutes round up to 31, giving "1h 31m" in short
     * format.
     */
    public static String calculateRemainingTimer(Long whenTimerEnds, Long currentTime, LoadControlAdapter.TimerDisplayMode mode) {
        String txtLeftTime = "";
        if (whenTimerEnds != null && currentTime != null) {
            // A millisecond difference despite the variable name; every divisor below is in
            // milliseconds.
            Long timeleftSeconds = whenTimerEnds - currentTime;
            long hoursLeft = 0;
            long minutesLeft = 0;

            // Zero or negative time left skips the arithmetic, so an expired timer shows 0 hours
            // and 0 minutes.
            if (timeleftSeconds > 0) {
                // find remainder and division factor of the timer
                hoursLeft = timeleftSeconds / (60 * 60 * 1000);
                // The remainder after whole hours, divided into whole minutes and truncated; the
                // rounding step below restores any leftover seconds.
                minutesLeft = (timeleftSeconds % (60 * 60 * 1000)) / (60 * 1000);

                // round up to the next minute if there is a remainder
                if (((hoursLeft * 1000 * 60 * 60) + (minutesLeft * 1000 * 60)) < (timeleftSeconds)) {
                    // Rounding up can reach 60. For example, 3,599,500 ms gives 0 h 59 m, which
                    // rounds to 60 and is carried below to 1 h 0 m.
                    ++minutesLeft;
                }
            }

            // a full hour of minutes is carried over to the hours
            if (minutesLeft >= 60) {
                ++hoursLeft;
                minutesLeft = 0;
            }

            // The short format skips the mode and the translation and always returns the compact
            // "Xh Ym" text.
            if (AppContextHolder.isShortTimeFormat()) {
                return hoursLeft + "h " + minutesLeft + "m";
            }

            // The mode picks which translation key receives hours and minutes as its two
            // arguments; each mode has a separate key.
            switch (mode) {
                case TIME_LEFT:
                    txtLeftTime = TranslationManager.getInstance().format("API_LoadControl_Schedule_Duration_Time", Long.toString(hoursLeft), Long.toString(minutesLeft));
                    break;
                case ON_FOR:
                    txtLeftTime = TranslationManager.getInstance().format("API_LoadControl_Schedule_On_For", Long.toString(hoursLeft), Long.toString(minutesLeft));
                    break;
                case ON_FOR_LEFT:
                    txtLeftTime = TranslationManager.getInstance().format("API_LoadControl_Schedule_Time_Left", Long.toString(hoursLeft), Long.toString(minutesLeft));
                    break;
            }
        }
        return txtLeftTime;
    }

    /**
     * Returns the shared static collapsed width, boxed.
     */
    public static Integer getInitialWidthButton() {
        return initialExpandingButtonWidth;
    }

    //animate the width of the view from start to end
    private ValueAnimator slideAnimator(int start, int end, final View expandView) {
        // Convenience overload with a fixed 500 ms duration.
        return slideAnimator(start, end, expandView, 500);
    }

    /**
     * Milliseconds remaining, cast to int; the donut listener subtracts this from totalTimer to
     * get progress. Spans beyond Integer.MAX_VALUE ms (about 24.8 days) wrap when cast.
     */
    public Integer calculateProgressOfDonut() {
        long currentTime = getCurrentTime();
        long whenTimerEnds = getWhenTimerEnds();
        return (int) (whenTimerEnds - currentTime);
    }

    //collapse view from current size to origin size (animation)
    public void collapse(State state) {
        // Uses 500 ms, which only the IN_PROGRESS branch applies.
        collapse(state, 500);
    }

    /**
     * NONE animates back to the collapsed width and rebuilds the head from mSelectedState.
     * ON_TIMER, ON, OFF and the AUTO states only restyle, without changing the width or
     * mSelectedState. IN_PROGRESS shows the spinner while shrinking over timeInMillis. Every path
     * ends by removing the pending auto close.
     */
    public void collapse(State state, int timeInMillis) {
        // The animation starts from the inner layout's current width, so collapsing from a partly
        // expanded width is smooth.
        int closeWidth = expandingLinearLayout.getWidth();
        final Animator ValueAnimator;

        switch (state) {
            case NONE:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }

                // equalType compares the state's type string; only ON_TIMER carries "ON_TIMER".
                // The donut listener exists only once setSelectedButton has handled ON_TIMER.
                if (mSelectedState.equalType(State.ON_TIMER.toString())) {
                    donutProgressListener.onVisibilityChange(VISIBLE);
                }

                // The head is restyled from the stored state before the choices are hidden, so the
                // pill shows the current state while it shrinks.
                setSelectedButton(mSelectedState, viewOnlyMode);
                onWrapper.setVisibility(GONE);
                autoWrapper.setVisibility(GONE);
                offWrapper.setVisibility(GONE);
                loadArrow.setVisibility(GONE);
                headContainer.setVisibility(VISIBLE);

                ValueAnimator = slideAnimator(closeWidth, initialExpandingButtonWidth,
                        expandingLinearLayout);

                // For a timer the donut is hidden during the shrink and shown again on end or
                // cancel; isAnimating blocks taps meanwhile.
                ValueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (mSelectedState == State.ON_TIMER) {
                            donutProgress.setVisibility(INVISIBLE);
                        }
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (mSelectedState == State.ON_TIMER) {
                            donutProgress.setVisibility(VISIBLE);
                        }
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        if (mSelectedState == State.ON_TIMER) {
                            donutProgress.setVisibility(VISIBLE);
                        }
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) { }
                });

                // At the collapsed width nothing is started, so the listener never runs and
                // isAnimating keeps its current value.
                if (initialExpandingButtonWidth != closeWidth) {
                    ValueAnimator.start();
                }
                break;
            // No width change here. The ON wrapper keeps the highlight, and the head shows the
            // remaining time in TIME_LEFT form with the timer icon.
            case ON_TIMER:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                expandingLinearLayout.setBackground(getResources().getDrawable(R.drawable.bt_state_on));
                onWrapper.setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                headText.setText(calculateRemainingTimer(getWhenTimerEnds(), getCurrentTime(), LoadControlAdapter.TimerDisplayMode.TIME_LEFT));
                headImage.setVisibility(VISIBLE);
                headImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_loadcontrol_timer_active));
                headContainer.setVisibility(VISIBLE);
                // The non-delayed form hides the choices only if the layout is already collapsed
                // or not yet laid out.
                disableButtons(autoWrapper, offWrapper);
                break;
            // The delayed flag forces all three choices hidden at once, whatever the current
            // width.
            case ON:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                expandingLinearLayout.setBackground(getResources().getDrawable(R.drawable.bt_state_on));
                onWrapper.setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                headText.setText(onText.getText());
                headImage.setVisibility(GONE);
                headImage.setImageDrawable(null);
                headContainer.setVisibility(VISIBLE);
                donutProgress.setVisibility(GONE);
                disableButtons(autoWrapper, offWrapper, true);
                break;
            case OFF:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                expandingLinearLayout.setBackground(getResources().getDrawable(R.drawable.bt_state_off));
                offWrapper.setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                headText.setText(offText.getText());
                headImage.setVisibility(GONE);
                headImage.setImageDrawable(null);
                headContainer.setVisibility(VISIBLE);
                donutProgress.setVisibility(GONE);
                disableButtons(onWrapper, autoWrapper, true);
                break;
            // AUTO_ON and AUTO_OFF differ only in the background drawable; both reuse the AUTO
            // label and icon.
            case AUTO_ON:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                expandingLinearLayout.setBackground(getResources().getDrawable(R.drawable.bt_state_on));
                autoWrapper.setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                headText.setText(autoText.getText());
                headImage.setVisibility(VISIBLE);
                headImage.setImageDrawable(autoImage.getDrawable());
                headContainer.setVisibility(VISIBLE);
                donutProgress.setVisibility(GONE);
                disableButtons(onWrapper, offWrapper, true);
                break;
            case AUTO_OFF:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                expandingLinearLayout.setBackground(getResources().getDrawable(R.drawable.bt_state_off));
                autoWrapper.setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                headText.setText(autoText.getText());
                headImage.setVisibility(VISIBLE);
                headImage.setImageDrawable(autoImage.getDrawable());
                headContainer.setVisibility(VISIBLE);
                donutProgress.setVisibility(GONE);
                disableButtons(onWrapper, offWrapper, true);
                break;
            // Stores IN_PROGRESS so that expand refuses to open and the auto close skips this row
            // while the command is pending.
            case IN_PROGRESS:
                mSelectedState = State.IN_PROGRESS;
                loadingSpinnerImage.setVisibility(VISIBLE);
                headImage.setVisibility(GONE);
                onWrapper.setVisibility(GONE);
                autoWrapper.setVisibility(GONE);
                offWrapper.setVisibility(GONE);
                loadArrow.setVisibility(GONE);
                expandingLinearLayout.setBackground(null);
                expandingLinearLayout.setVisibility(GONE);
                donutProgress.setVisibility(GONE);

                // Flags this row in the fragment's shared map of pending positions, keyed by
                // mPosition.
                LoadControlFragment.inProgressPositions.put(mPosition, true);

                // If a shrink is already running, the view changes above still apply but no second
                // animator is started.
                if (mAnimator != null && mAnimator.isRunning()) {
                    break;
                }
                mAnimator = slideAnimator(closeWidth, initialExpandingButtonWidth, expandingLinearLayout, timeInMillis);
                // The spinner rotation starts with the shrink and keeps running until
                // setSelectedButton clears it. The layout reappears on end or cancel but keeps its
                // null background.
                mAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        Animation rotate =
                                AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animation);
                        loadingSpinnerImage.startAnimation(rotate);

                        expandingLinearLayout.setVisibility(GONE);
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        expandingLinearLayout.setVisibility(VISIBLE);
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        expandingLinearLayout.setVisibility(VISIBLE);
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                mAnimator.start();
                break;
        }

        // Any collapse cancels the five-second auto close posted by expand, so it cannot collapse
        // again later.
        autoCloseButtonHandler.removeCallbacks(autoCloseRunnable);
    }

    /**
     * Public form with delayed false: the choices are hidden only when the layout is collapsed.
     */
    public void disableButtons(View firstOption, View secondOption) {
        disableButtons(firstOption, secondOption, false);
    }

    /**
     * Hides all three choices and shows the head when forced, or when the width is 0 (not laid out
     * yet) or the collapsed width. The two passed options always lose their backgrounds, so only
     * the selected choice keeps the highlight drawable.
     */
    private void disableButtons(View firstOption, View secondOption, boolean delayed) {
        if (delayed || expandingLinearLayout.getWidth() == 0 || expandingLinearLayout.getWidth() == initialExpandingButtonWidth) {
            onWrapper.setVisibility(GONE);
            autoWrapper.setVisibility(GONE);
            offWrapper.setVisibility(GONE);
            headContainer.setVisibility(VISIBLE);
        }

        firstOption.setBackground(null);
        secondOption.setBackground(null);
    }

    /**
     * Ignored while a command is pending. Example: expandWidth 1080 at density 3 animates to 1080
     * − 90 = 990 px.
     */
    public void expand(int expandWidth) {
        if (getSelectedState() == State.IN_PROGRESS) {
            return;
        }

        // The donut is hidden before widening so it does not overlap the choices.
        if (donutProgressListener != null) {
            donutProgressListener.onVisibilityChange(GONE);
        }

        // Set before the animator set starts, so taps during the start delays are already ignored.
        isAnimating = true;

        final int widthSize = (expandWidth - (int) UiUtils.dpToPx(30, getContext()));
        // Overwrites the shared static final width for every instance.
        finalExpandingButtonWidth = widthSize;

        Animator ValueAnimator = slideAnimator(expandingLinearLayout.getWidth(),
                widthSize, expandingLinearLayout);

        ValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });

        // The choices become visible but start 100 px lower and transparent, then slide up and
        // fade in.
        onWrapper.setVisibility(VISIBLE);
        autoWrapper.setVisibility(VISIBLE);
        offWrapper.setVisibility(VISIBLE);
        donutProgress.setVisibility(GONE);
        loadArrow.setVisibility(VISIBLE);
        headContainer.setVisibility(GONE);

        final float BEGIN_TRANSLATION = 100f;

        onWrapper.setTranslationY(BEGIN_TRANSLATION);
        onWrapper.setAlpha(0f);

        autoWrapper.setTranslationY(BEGIN_TRANSLATION);
        autoWrapper.setAlpha(0f);

        offWrapper.setTranslationY(BEGIN_TRANSLATION);
        offWrapper.setAlpha(0f);

        AnimatorSet animatorSet = new AnimatorSet();

        // The stagger gives OFF a 50 ms delay and 600 ms duration (ending at 650), AUTO 100 + 500
        // (ending at 600) and ON 200 + 400 (ending at 600). OFF starts first and ON last, while
        // the width animation takes 500 ms.
        ObjectAnimator onTranslate = ObjectAnimator.ofFloat(onWrapper, "translationY", 0f);
        onTranslate.setDuration(400).setInterpolator(new DecelerateInterpolator());
        onTranslate.setStartDelay(200);

        ObjectAnimator onAlpha = ObjectAnimator.ofFloat(onWrapper, "alpha", 1f);
        onAlpha.setDuration(400).setInterpolator(new DecelerateInterpolator());
        onAlpha.setStartDelay(200);

        ObjectAnimator autoTranslate = ObjectAnimator.ofFloat(autoWrapper, "translationY", 0f);
        autoTranslate.setDuration(500).setInterpolator(new DecelerateInterpolator());
        autoTranslate.setStartDelay(100);

        ObjectAnimator autoAlpha = ObjectAnimator.ofFloat(autoWrapper, "alpha", 1f);
        autoAlpha.setDuration(500).setInterpolator(new DecelerateInterpolator());
        autoAlpha.setStartDelay(100);

        ObjectAnimator offTranslate = ObjectAnimator.ofFloat(offWrapper, "translationY", 0f);
        offTranslate.setDuration(600).setInterpolator(new DecelerateInterpolator());
        offTranslate.setStartDelay(50);

        ObjectAnimator offAlpha = ObjectAnimator.ofFloat(offWrapper, "alpha", 1f);
        offAlpha.setDuration(600).setInterpolator(new DecelerateInterpolator());
        offAlpha.setStartDelay(50);

        // with() starts everything together; only each animator's own start delay staggers them.
        animatorSet.play(ValueAnimator)
                .with(onTranslate)
                .with(onAlpha)
                .with(autoAlpha)
                .with(autoTranslate)
                .with(offAlpha)
                .with(offTranslate);

        animatorSet.start();

        // auto close button after 5 seconds if no action
        autoCloseButtonHandler.postDelayed(autoCloseRunnable, 5000);
    }

    /**
     * ofInt interpolates whole pixels, and each frame writes the value as the view's layout width.
     * The caller must start the returned animator; equal start and end give a no-op animation.
     */
    private ValueAnimator slideAnimator(int start, int end, final View expandView, int timeInMillis) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(timeInMillis);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = expandView.getLayoutParams();
                layoutParams.width = value;
                // Setting the params back requests a layout pass; changing the width field alone
                // would not redraw.
                expandView.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * First resets the donut, head icon visibility, size and margins, then styles per state:
     * background (a "_view" variant in view-only mode), head text and icon, the highlight on the
     * matching choice and cleared backgrounds on the other two. Any state except IN_PROGRESS is
     * then stored, the spinner stopped and the layout shown.
     */
    public void setSelectedButton(State state, boolean viewOnlyMode) {
        donutProgress.setVisibility(GONE);
        getHeadImage().setVisibility(GONE);
        getHeadImage().getLayoutParams().height = headImageDimensions;
        getHeadImage().getLayoutParams().width = headImageDimensions;
        // The cast relies on the head icon's parent being a LinearLayout; the same params object
        // is reused by UNKNOWN for its margin.
        LinearLayout.LayoutParams headImageLayout = (LinearLayout.LayoutParams) getHeadImage().getLayoutParams();
        headImageLayout.setMargins(0, 0, 0, 0);

        switch (state) {
            case OVERRIDE_ON:
                getExpandingLinearLayout().setBackground(getResources().getDrawable(viewOnlyMode ? R.drawable.bt_state_on_view : R.drawable.bt_state_on));
                getHeadText().setText(TranslationManager.getInstance().translate("API_LoadControl_Status_ON"));
                getHeadImage().setVisibility(VISIBLE);
                getHeadText().setVisibility(VISIBLE);
                getHeadImage().setImageDrawable(getResources().getDrawable(R.drawable.ic_loadsettings_backup));
                getOnWrapper().setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                disableButtons(getAutoWrapper(), getOffWrapper());
                break;

            case AUTO_ON:
            // These three states share the AUTO label and highlight and differ only in the icon
            // picked below.
            case EXCESS_PV_ON:
            case SMART_ON:
                getExpandingLinearLayout().setBackground(getResources().getDrawable(viewOnlyMode ? R.drawable.bt_state_on_view : R.drawable.bt_state_on));
                getHeadText().setText(TranslationManager.getInstance().translate("API_LoadControl_Status_AUTO"));
                getAutoWrapper().setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                disableButtons(getOnWrapper(), getOffWrapper());
                getHeadText().setVisibility(VISIBLE);
                getHeadImage().setVisibility(VISIBLE);
                if (state == State.SMART_ON) {
                    getHeadImage().setImageResource(R.drawable.ic_loadsettings_smart_on);
                } else if (state == State.AUTO_ON) {
                    getHeadImage().setImageResource(R.drawable.ic_loadsettings_auto_on);
                } else if (state == State.EXCESS_PV_ON) {
                    getHeadImage().setImageResource(R.drawable.ic_loadsettings_auto);
                }
                break;

            case AUTO_OFF:
            // Both "off" automatic states show the same configuration icon.
            case SMART_OFF:
                getExpandingLinearLayout().setBackground(getResources().getDrawable(viewOnlyMode ? R.drawable.bt_state_off_view : R.drawable.bt_state_off));
                getHeadText().setText(TranslationManager.getInstance().translate("API_LoadControl_Status_AUTO"));
                getAutoWrapper().setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                disableButtons(getOnWrapper(), getOffWrapper());
                getHeadImage().setVisibility(VISIBLE);
                getHeadText().setVisibility(VISIBLE);
                getHeadImage().setImageResource(R.drawable.ic_loadcontrol_auto_config);
                break;

            // The head icon stays hidden from the reset above, so only the text shows.
            case OFF:
                getExpandingLinearLayout().setBackground(getResources().getDrawable(viewOnlyMode ? R.drawable.bt_state_off_view : R.drawable.bt_state_off));
                getHeadText().setVisibility(VISIBLE);
                getHeadText().setText(TranslationManager.getInstance().translate("API_LoadControl_Status_OFF"));
                getOffWrapper().setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                disableButtons(getOnWrapper(), getAutoWrapper());
                break;

            case OVERRIDE_OFF:
                getExpandingLinearLayout().setBackground(getResources().getDrawable(viewOnlyMode ? R.drawable.bt_state_off_view : R.drawable.bt_state_off));
                getHeadImage().setVisibility(VISIBLE);
                getHeadText().setVisibility(VISIBLE);
                getHeadImage().setImageDrawable(getResources().getDrawable(R.drawable.ic_loadsettings_backup));
                getHeadText().setText(TranslationManager.getInstance().translate("API_LoadControl_Status_OFF"));
                getOffWrapper().setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                disableButtons(getOnWrapper(), getAutoWrapper());
                break;

            // The icon shrinks to 15 dp to sit beside the remaining-time text.
            case ON_TIMER:
                getExpandingLinearLayout().setBackground(getResources().getDrawable(viewOnlyMode ? R.drawable.bt_state_on_timer_view : R.drawable.bt_state_on));
                getOnWrapper().setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                getHeadImage().setVisibility(VISIBLE);
                getHeadText().setVisibility(VISIBLE);
                getHeadImage().getLayoutParams().height = (int) UiUtils.dpToPx(15, getContext());
                getHeadImage().getLayoutParams().width = (int) UiUtils.dpToPx(15, getContext());
                getHeadImage().setImageDrawable(getResources().getDrawable(R.drawable.ic_loadcontrol_timer_active));
                getHeadText().setText(calculateRemainingTimer(getWhenTimerEnds(), getCurrentTime(), LoadControlAdapter.TimerDisplayMode.TIME_LEFT));

                // The listener is created once and reused, so later ON_TIMER calls update the same
                // donut.
                if (donutProgressListener == null) {
                    donutProgressListener = new onDonutProgressListener() {
                        @Override
                        public void onVisibilityChange(int visibility) {
                            DonutProgress donutProgress = getDonutProgress();
                            // Visibility changes only when hiding, or when the layout is collapsed
                            // or not yet laid out, so a timer refresh never shows the donut over
                            // expanded choices; max and progress are always updated.
                            if (visibility == GONE || expandingLinearLayout.getWidth() == 0 || expandingLinearLayout.getWidth() == initialExpandingButtonWidth) {
                                donutProgress.setVisibility(visibility);
                            }
                            donutProgress.setMax((int) getTotalTimer());
                            // Elapsed time is total minus remaining, capped at the max. Example:
                            // total 3,600,000 with 900,000 left gives 2,700,000, three quarters of
                            // the ring.
                            donutProgress.setProgress(Math.min((int) getTotalTimer() - (int) calculateProgressOfDonut(), donutProgress.getMax()));
                        }
                    };
                }
                disableButtons(getAutoWrapper(), getOffWrapper());
                donutProgressListener.onVisibilityChange(VISIBLE);
                break;

            // The image is cleared, and visibility stays GONE from the reset, so only the label
            // shows.
            case ON:
                getExpandingLinearLayout().setBackground(getResources().getDrawable(viewOnlyMode ? R.drawable.bt_state_on_view : R.drawable.bt_state_on));
                getOnWrapper().setBackground(getResources().getDrawable(R.drawable.expand_layout_drawable));
                getHeadText().setVisibility(VISIBLE);
                getHeadText().setText(TranslationManager.getInstance().translate("API_LoadControl_Status_ON"));
                getHeadImage().setImageDrawable(null);
                disableButtons(getAutoWrapper(), getOffWrapper());
                break;

            // The only state with no text: a 30 dp question icon with the choices hidden at once.
            case UNKNOWN:
                getExpandingLinearLayout().setBackground(getResources().getDrawable(R.drawable.bt_state_unknown));
                getHeadImage().setVisibility(VISIBLE);
                getHeadImage().getLayoutParams().height = (int) UiUtils.dpToPx(30, getContext());
                getHeadImage().getLayoutParams().width = (int) UiUtils.dpToPx(30, getContext());
                getHeadText().setVisibility(GONE);
                getHeadImage().setImageDrawable(getResources().getDrawable(R.drawable.ic_loadsettings_question));
                // setMargins takes pixels, so this top margin is 5 px, not 5 dp.
                headImageLayout.setMargins(0, 5, 0, 0);
                disableButtons(getOnWrapper(), getAutoWrapper(), true);
                break;

            // Stored below like any other state; onClick treats NONE as interactive.
            case NONE:
                donutProgress.setVisibility(GONE);
                break;
        }

        // IN_PROGRESS has no case in the switch, so it only gets the reset and leaves the spinner
        // and stored state alone.
        if (state != State.IN_PROGRESS) {
            mSelectedState = state;

            loadingSpinnerImage.setVisibility(GONE);
            loadingSpinnerImage.clearAnimation();

            expandingLinearLayout.setVisibility(VISIBLE);
        }
    }

    public State getSelectedState() {
        return mSelectedState;
    }

    /**
     * Stores the state without restyling; a later collapse(NONE) or setSelectedButton applies it.
     */
    public void setSelectedState(State mSelectedState) {
        this.mSelectedState = mSelectedState;
    }

    public interface onDonutProgressListener {
        void onVisibilityChange(int visibility);
    }

    /**
     * The type string groups states: AUTO_ON, AUTO_OFF, SMART_ON, SMART_OFF and EXCESS_PV_ON all
     * carry "AUTO". toString returns that group string rather than the constant name, so
     * State.valueOf does not round-trip for the AUTO family.
     */
    public enum State {
        NONE("NONE"),
        ON("ON"),
        ON_TIMER("ON_TIMER"),
        OFF("OFF"),
        AUTO_ON("AUTO"),
        AUTO_OFF("AUTO"),
        SMART_ON("AUTO"),
        SMART_OFF("AUTO"),
        EXCESS_PV_ON("AUTO"),
        IN_PROGRESS("IN_PROGRESS"),
        UNKNOWN("UNKNOWN"),
        OVERRIDE_ON("OVERRIDE_ON"),
        OVERRIDE_OFF("OVERRIDE_OFF");

        private final String type;

        State(String value) {
            type = value;
        }

        /**
         * Case-insensitive comparison with the group string; a null argument yields false.
         */
        public boolean equalType(String other) {
            return type != null && type.equalsIgnoreCase(other);
        }

        @Override
        public String toString() {
            return type;
        }
    }

    public interface OnStateChangedListener {
        void OnStateChanged(State state);
    }

    /**
     * Taps are dropped in view-only mode, during an animation, in UNKNOWN, and in either override
     * state, which also shows a toast. Otherwise a head tap asks the owner to expand. An AUTO or
     * OFF tap collapses if that choice is already current, or else reports the new state. An ON
     * tap always reports ON.
     */
    @Override
    public void onClick(View v) {
        if (viewOnlyMode || isAnimating || mSelectedState == State.UNKNOWN) {
            return;
        }

        if ((mSelectedState == State.OVERRIDE_ON) || (mSelectedState == State.OVERRIDE_OFF)) {
            FileLogger.showLongToast(getContext(), "Can't change state on override mode");
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.head_container) {
            if (onExpand != null) {
                onExpand.onClick(this);
            }
        } else if (viewId == R.id.expand_onWrapper) {
            if (onActionPressed != null) {
                onActionPressed.OnStateChanged(State.ON);
            }
        } else if (viewId == R.id.expand_autoWrapper) {
            if (onActionPressed != null) {
                // The "AUTO" group string matches any automatic state, so tapping AUTO while in
                // SMART_ON, for example, just collapses.
                if (mSelectedState.equalType(State.AUTO_ON.toString())) {
                    collapse(State.NONE);
                } else {
                    onActionPressed.OnStateChanged(State.AUTO_ON);
                }
            }
        } else if (viewId == R.id.expand_offWrapper) {
            if (onActionPressed != null) {
                // Matches only OFF; OVERRIDE_OFF never reaches here because the guard above
                // returned.
                if (mSelectedState.equalType(State.OFF.toString())) {
                    collapse(State.NONE);
                } else {
                    onActionPressed.OnStateChanged(State.OFF);
                }
            }
        } else if (viewId == R.id.load_expanding_arrow) {
            onActionPressed.OnStateChanged(State.NONE);
        }
    }

    public void setOnStateChanged(OnStateChangedListener onActionPressed) {
        this.onActionPressed = onActionPressed;
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    public LinearLayout getExpandingLinearLayout() {
        return expandingLinearLayout;
    }

    public void setExpandingLinearLayout(LinearLayout expandingLinearLayout) {
        this.expandingLinearLayout = expandingLinearLayout;
    }

    public ImageView getAutoImage() {
        return autoImage;
    }

    public void setAutoImage(ImageView autoImage) {
        this.autoImage = autoImage;
    }

    public TextView getAutoText() {
        return autoText;
    }

    public void setAutoText(TextView autoText) {
        this.autoText = autoText;
    }

    public LinearLayout getAutoWrapper() {
        return autoWrapper;
    }

    public void setAutoWrapper(LinearLayout autoWrapper) {
        this.autoWrapper = autoWrapper;
    }

    public ImageView getOffImage() {
        return offImage;
    }

    public void setOffImage(ImageView offImage) {
        this.offImage = offImage;
    }

    public TextView getOffText() {
        return offText;
    }

    public void setOffText(TextView offText) {
        this.offText = offText;
    }

    public LinearLayout getOffWrapper() {
        return offWrapper;
    }

    public void setOffWrapper(LinearLayout offWrapper) {
        this.offWrapper = offWrapper;
    }

    public ImageView getOnImage() {
        return onImage;
    }

    public void setOnImage(ImageView onImage) {
        this.onImage = onImage;
    }

    public TextView getOnText() {
        return onText;
    }

    public void setOnText(TextView selectedText) {
        this.onText = selectedText;
    }

    public LinearLayout getOnWrapper() {
        return onWrapper;
    }

    public void setOnWrapper(LinearLayout onWrapper) {
        this.onWrapper = onWrapper;
    }

    public LinearLayout getHeadContainer() {
        return headContainer;
    }

    public void setHeadContainer(LinearLayout headContainer) {
        this.headContainer = headContainer;
    }

    public ImageView getHeadImage() {
        return headImage;
    }

    public void setHeadImage(ImageView headImage) {
        this.headImage = headImage;
    }

    public TextView getHeadText() {
        return headText;
    }

    public void setHeadText(TextView headText) {
        this.headText = headText;
    }

    /**
     * The listener receives this widget, not the head container, as the clicked view.
     */
    public void setOnExpandListener(View.OnClickListener onExpandListener) {
        this.onExpand = onExpandListener;
    }

    public DonutProgress getDonutProgress() {
        return donutProgress;
    }

    /**
     * Sets the donut directly; the next run of the ON_TIMER listener recalculates both values and
     * replaces these.
     */
    public void setDonutCurrentProgress(int progress) {
        donutProgress.setProgress(progress);
    }

    public void setMaxDonutProgress(int progress) {
        donutProgress.setMax(progress);
    }

    public int getmPosition() {
        return mPosition;
    }

    public void setmPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public int getTimerHoursLeft() {
        return hoursLeft;
    }

    public void setTimerHoursLeft(int hoursLeft) {
        this.hoursLeft = hoursLeft;
    }

    public int getTimerMinutesLeft() {
        return minutesLeft;
    }

    public void setTimerMinutesLeft(int minutesLeft) {
        this.minutesLeft = minutesLeft;
    }

    public long getTotalTimer() {
        return totalTimer;
    }

    public void setTotalTimer(long totalTimer) {
        this.totalTimer = totalTimer;
    }

    public void setViewMode(boolean isViewMode) {
        viewOnlyMode = isViewMode;
    }

    /**
     * Wall-clock milliseconds, the same scale as whenTimerEnds.
     */
    public long getCurrentTime() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public Long getWhenTimerEnds() {
        return whenTimerEnds;
    }

    /**
     * Null is allowed: calculateRemainingTimer then returns an empty string.
     */
    public void setWhenTimerEnds(Long whenTimerEnds) {
        this.whenTimerEnds = whenTimerEnds;
    }

    public void setWhenTimerStart(Long whenTimerStart) {
        this.whenTimerStart = whenTimerStart;
    }

    /**
     * Exposes the auto-close handler and runnable so the owner can cancel or repost the automatic
     * collapse.
     */
    public Handler getAutoCloseButtonHandler() {
        return autoCloseButtonHandler;
    }

    public Runnable getAutoCloseRunnable() {
        return autoCloseRunnable;
    }

    public ImageView getLoadingSpinnerImage() {
        return loadingSpinnerImage;
    }
}
