/*
 * Wraps an inflated layout of two buttons and two text views as a bottom action bar whose visible
 * parts follow a ButtonMode. The constructor inflates the layout and reads the mode index and four
 * texts from styled attributes. Clicks then go through onClick to a BottomActionListener that is
 * registered later with setViewListener. Callers can change the mode, texts and enabled state at
 * runtime, or reach the child views through the getters. Until a listener is set, clicks are only
 * logged.
 */
package com.evnelio.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;

import listeners.BottomActionListener;
import core.DimenRes;
import res.LayoutRes;
import vb.StyleableRes;
import core.ViewIds;

/**
 * Basic bottom action view.
 */
public class BottomActionView extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the click callbacks; it stays null until setViewListener is called, and onClick
     * checks it before dispatching.
     */
    private BottomActionListener viewListener;

    /**
     * Constant order matters: the styled mode attribute is read as an integer and used as an index
     * into values(), so 0 selects PRIMARY_BUTTON, and reordering the constants changes what
     * existing layouts show.
     */
    public enum ButtonMode {
        PRIMARY_BUTTON,
        PRIMARY_BUTTON_TEXT,
        PRIMARY_BUTTON_SECONDARY_BUTTON,
        TEXT_PRIMARY_BUTTON,
        TEXT_SECONDARY_BUTTON,
        TEXT_TEXT;
    }

    private Button primaryButton, secondaryButton;
    private TextView topDefaultText, bottomLinkText;
    private LinearLayout bottomContainer;

    /**
     * Constructor used for inflation from XML; it delegates with a defStyle of 0.
     */
    public BottomActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Inflate layout and init fields and buttons.
     *
     * @param context  Context.
     * @param attrs    AttributeSet.
     * @param defStyle int.
     */
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's children to this
        // LinearLayout, which is why the id lookups below find them.
        View mRootView = mInflater.inflate(LayoutRes.BOTTOM_ACTION_VIEW, this);
        // Must be recycled once reading ends; the recycle call comes after setTextOnFields, which
        // still reads from this array.
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableRes.BOTTOM_ACTION_VIEW, defStyle, 0);

        primaryButton = (Button) mRootView.findViewById(ViewIds.PRIMARY_BUTTON);
        secondaryButton = (Button) mRootView.findViewById(ViewIds.SECONDARY_BUTTON);
        topDefaultText = (TextView) mRootView.findViewById(ViewIds.TOP_DEFAULT_TEXT);
        bottomLinkText = (TextView) mRootView.findViewById(ViewIds.BOTTOM_LINK_TEXT);
        bottomContainer = (LinearLayout) mRootView.findViewById(ViewIds.BOTTOM_CONTAINER);

        // A missing mode attribute gives 0, which is PRIMARY_BUTTON. A negative value, or one of 6
        // or more, makes the values() lookup throw ArrayIndexOutOfBoundsException.
        int mode = ta.getInt(StyleableRes.MODE, 0);
        setMode(ButtonMode.values()[mode]);
        setTextOnFields(ta);

        // One handler instance serves all four views; onClick tells them apart by view id.
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        topDefaultText.setOnClickListener(this);
        bottomLinkText.setOnClickListener(this);

        ta.recycle();
    }

    /**
     * Set text on fields from passed attributes.
     *
     * @param ta TypedArray.
     */
    private void setTextOnFields(TypedArray ta) {
        // Attributes not set in XML come back null, and setText with null shows an empty text.
        String primaryButtonText = ta.getString(StyleableRes.PRIMARY_TEXT);
        String secondaryButtonText = ta.getString(StyleableRes.SECONDARY_TEXT);
        String topDefaultText = ta.getString(StyleableRes.TOP_TEXT);
        String bottomLinkText = ta.getString(StyleableRes.BOTTOM_LINK_TEXT);
        primaryButton.setText(primaryButtonText);
        secondaryButton.setText(secondaryButtonText);
        this.topDefaultText.setText(topDefaultText);
        this.bottomLinkText.setText(bottomLinkText);
    }

    /**
     * @return TextView - bottomLinkText.
     */
    public TextView getBottomLinkText() {
        return bottomLinkText;
    }

    /**
     * @return Button - primaryButton.
     */
    public Button getPrimaryButton() {
        return primaryButton;
    }

    /**
     * @return Button - secondaryButton.
     */
    public Button getSecondaryButton() {
        return secondaryButton;
    }

    /**
     * @return TextView - topDefaultText.
     */
    public TextView getTopDefaultText() {
        return topDefaultText;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Without a listener, every click is logged and dropped.
        if (viewListener == null) {
            FileLogger.logDebug("BottomActionView: listener is null.");
            return;
        }
        // The ids are distinct, so at most one of these independent checks fires. The top text
        // also has this click listener, but its id matches none of the checks, so tapping it calls
        // no callback.
        if (viewId == ViewIds.PRIMARY_BUTTON) {
            viewListener.onPrimaryClick();
        }
        if (viewId == ViewIds.SECONDARY_BUTTON) {
            viewListener.onSecondaryButtonClick();
        }
        if (viewId == ViewIds.BOTTOM_LINK_TEXT) {
            viewListener.onBottomLinkClick();
        }
    }

    /**
     * Set bottom link text.
     *
     * @param text text.
     */
    public void setBottomLinkText(String text) {
        bottomLinkText.setText(text);
    }

    /**
     * Set the visibility of the whole bottom element.
     */
    public void setIsVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden container takes no space in its parent.
        bottomContainer.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Set mode of action view. According to it we change visibility of the buttons / texts.
     *
     * @param mode ButtonMode.
     */
    public void setMode(ButtonMode mode) {
        // Each case sets all four visibilities, so what is shown never depends on the previous
        // mode. For example, TEXT_SECONDARY_BUTTON shows the top text and the secondary button and
        // hides the primary button and the bottom link.
        switch (mode) {
            case PRIMARY_BUTTON:
                primaryButton.setVisibility(VISIBLE);
                secondaryButton.setVisibility(GONE);
                topDefaultText.setVisibility(GONE);
                bottomLinkText.setVisibility(GONE);
                break;
            case PRIMARY_BUTTON_TEXT:
                primaryButton.setVisibility(VISIBLE);
                secondaryButton.setVisibility(GONE);
                topDefaultText.setVisibility(GONE);
                bottomLinkText.setVisibility(VISIBLE);
                break;
            case PRIMARY_BUTTON_SECONDARY_BUTTON:
                primaryButton.setVisibility(VISIBLE);
                secondaryButton.setVisibility(VISIBLE);
                topDefaultText.setVisibility(GONE);
                bottomLinkText.setVisibility(GONE);
                // Only this case changes margins. It passes the secondary-button margin offset
                // twice, along with 0 and the bottom-margin offset, each converted to whole pixels
                // by getDimensionPixelOffset. No other case resets them, so they remain after a
                // later mode change.
                UiUtils.setViewMargins(secondaryButton,
                        getResources().getDimensionPixelOffset(DimenRes.SECONDARY_BUTTON_MARGIN),
                        0,
                        getResources().getDimensionPixelOffset(DimenRes.SECONDARY_BUTTON_MARGIN),
                        getResources().getDimensionPixelOffset(DimenRes.BOTTOM_MARGIN));
                break;
            case TEXT_PRIMARY_BUTTON:
                primaryButton.setVisibility(VISIBLE);
                secondaryButton.setVisibility(GONE);
                topDefaultText.setVisibility(VISIBLE);
                bottomLinkText.setVisibility(GONE);
                break;
            case TEXT_SECONDARY_BUTTON:
                primaryButton.setVisibility(GONE);
                secondaryButton.setVisibility(VISIBLE);
                topDefaultText.setVisibility(VISIBLE);
                bottomLinkText.setVisibility(GONE);
                break;
            case TEXT_TEXT:
                primaryButton.setVisibility(GONE);
                secondaryButton.setVisibility(GONE);
                topDefaultText.setVisibility(VISIBLE);
                bottomLinkText.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Set enabled/disabled primary button.
     *
     * @param enabled boolean.
     */
    public void setPrimaryButtonEnabled(boolean enabled) {
        primaryButton.setEnabled(enabled);
    }

    /**
     * Set primary button text.
     *
     * @param text text.
     */
    public void setPrimaryButtonText(String text) {
        primaryButton.setText(text);
    }

    /**
     * Set enabled/disabled secondary button.
     *
     * @param enabled boolean.
     */
    public void setSecondaryButtonEnabled(boolean enabled) {
        secondaryButton.setEnabled(enabled);
    }

    /**
     * Set secondary button text.
     *
     * @param text text.
     */
    public void setSecondaryButtonText(String text) {
        secondaryButton.setText(text);
    }

    /**
     * Set top default text.
     *
     * @param text text.
     */
    public void setTopDefaultText(String text) {
        topDefaultText.setText(text);
    }

    /**
     * Set listener.
     *
     * @param listener listener.
     */
    public void setViewListener(BottomActionListener listener) {
        // Replaces any earlier listener; passing null makes onClick go back to logging only.
        viewListener = listener;
    }
}
