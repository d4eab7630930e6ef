/*
 * Declares the typed view handles and the one bindable variable for a detail screen that shows an
 * SelreRo. The subclass SelreRoDetailBindingImpl inflates the layout into a bindings array and
 * passes the views to this constructor in a fixed order. From then on the fields stay final for
 * the binding's life. Callers reach views through the public fields and supply data through
 * setElement, which the subclass turns into a rebind of texts and visibilities.
 */
package selrero.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import com.evnelio.common.models.selreRo.SelreRo;

/**
 * Buttons, the spinner and both progress bars get no values from executeBindings, so any state
 * they show must be set by code holding this binding.
 */
public abstract class SelreRoDetailBinding extends ViewDataBinding {
    /**
     * Found by id only (bindings slot 53). executeBindings never writes to it, nor to most of the
     * header, status and charger-status views below.
     */
    public final TextView headerLabel;
    /**
     * Gets a fixed translated text on each full rebind, not element data.
     */
    public final TextView billingSettingsValue;
    public final LinearLayout billingSettingsContainer;
    public final LinearLayout sessionDetailsContainer;
    public final TextView sessionTitle;
    public final LinearLayout notificationContainer;
    public final TextView historyTitle;
    public final Button primaryButton;
    public final TextView primaryLabel;
    public final Button secondaryButton;
    /**
     * Shows getChargerProblemDetailsAsString when getChargerProblemDetails is non-null, and is
     * GONE otherwise.
     */
    public final TextView chargerProblemValue;
    public final ConstraintLayout sessionInfoLayout;
    /**
     * Each distance, duration and energy label shares its value view's visibility. Both hide
     * together when the element's matching session value is null, and the label texts are
     * translated on a full rebind.
     */
    public final TextView distanceLabel;
    public final TextView distanceValue;
    public final TextView durationLabel;
    public final TextView durationValue;
    public final TextView energyLabel;
    public final TextView energyValue;
    public final TextView sessionStartLabel;
    public final TextView scheduleSubtitle;
    /**
     * No binding expression drives this bar or scheduleProgress.
     */
    public final ProgressBar sessionProgress;
    public final TextView sessionProgressValue;
    public final ProgressBar scheduleProgress;
    public final TextView sessionStartValue;
    public final TextView scheduleValue;
    public final TextView statusTitle;
    public final TextView statusSubtitle;
    public final Button sessionStartButton;
    /**
     * Its text switches on getSessionActive, but its visibility, like sessionStatusLabel's,
     * follows whether getSessionStartTime is non-null.
     */
    public final TextView sessionStatusValue;
    public final TextView sessionStatusLabel;
    /**
     * Visible only when isSessionSolarUsageVisible is true, together with solarUsageValue.
     */
    public final ImageView sessionIcon;
    public final ImageView statusIcon;
    public final TextView solarUsageValue;
    public final TextView chargerStatusTitle;
    public final TextView chargerStatusSubtitle;
    public final TextView chargerStatusDetails;
    public final TextView chargerStatusValue;
    public final ViewSwitcher viewSwitcher;
    public final LinearLayout chargerProblemContainer;
    public final ImageView headerIcon;
    public final TextView headerSubtitleValue;
    public final TextView headerSubtitle;
    public final TextView headerTitle;
    public final TextView spinnerLabel;
    public final LinearLayout spinnerContainer;
    public final AppCompatSpinner spinner;
    public final TextView spinnerTitle;
    public final LinearLayout spinnerLayout;
    public final TextView scheduleTimeValue;
    public final TextView scheduleSolarActivationTitle;
    public final TextView scheduleDaysValue;
    public final LinearLayout scheduleContainer;
    public final TextView notificationSettingsLabel;
    /**
     * Translated on a full rebind, as are notificationSettingsLabel and
     * scheduleSolarActivationTitle.
     */
    public final TextView scheduleLabel;
    public final LinearLayout notificationDetailsContainer;
    /**
     * Last object passed to setElement. executeBindings reads it once per pass and treats null as
     * every optional value being absent, which hides the element-driven views.
     */
    protected SelreRo element;

    /**
     * Each view argument is stored in the field of the same name. The subclass supplies them from
     * fixed slots of its bindings array, so a change to this parameter order must be mirrored in
     * that super call.
     */
    protected SelreRoDetailBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView headerLabel, TextView billingSettingsValue, LinearLayout billingSettingsContainer, LinearLayout sessionDetailsContainer, TextView sessionTitle, LinearLayout notificationContainer, TextView historyTitle, Button primaryButton, TextView primaryLabel, Button secondaryButton, TextView chargerProblemValue, ConstraintLayout sessionInfoLayout, TextView distanceLabel, TextView distanceValue, TextView durationLabel, TextView durationValue, TextView energyLabel, TextView energyValue, TextView sessionStartLabel, TextView scheduleSubtitle, ProgressBar sessionProgress, TextView sessionProgressValue, ProgressBar scheduleProgress, ImageView historyIcon, ImageView historyValueIcon, TextView sessionStartValue, TextView scheduleValue, TextView statusTitle, TextView statusSubtitle, NestedScrollView scrollContainer, Button sessionStartButton, TextView sessionStatusValue, TextView sessionStatusLabel, FrameLayout contentFrame, ImageView sessionIcon, ImageView statusIcon, TextView solarUsageValue, TextView chargerStatusTitle, TextView chargerStatusSubtitle, TextView chargerStatusDetails, TextView chargerStatusValue, ViewSwitcher viewSwitcher, LinearLayout chargerProblemContainer, ImageView headerIcon, TextView headerSubtitleValue, TextView headerSubtitle, TextView headerTitle, Guideline guideline, TextView spinnerLabel, LinearLayout spinnerContainer, AppCompatSpinner spinner, TextView spinnerTitle, LinearLayout spinnerLayout, TextView scheduleTimeValue, TextView scheduleSolarActivationTitle, TextView scheduleDaysValue, LinearLayout scheduleContainer, TextView notificationSettingsLabel, TextView scheduleLabel, LinearLayout notificationLayout, LinearLayout notificationDetailsContainer) {
        // _localFieldCount is the number of observable slots. The subclass passes 1, for the
        // element in slot 0.
        super(_bindingComponent, _root, _localFieldCount);
        this.headerLabel = headerLabel;
        this.billingSettingsValue = billingSettingsValue;
        this.billingSettingsContainer = billingSettingsContainer;
        this.sessionDetailsContainer = sessionDetailsContainer;
        this.sessionTitle = sessionTitle;
        this.notificationContainer = notificationContainer;
        this.historyTitle = historyTitle;
        this.primaryButton = primaryButton;
        this.primaryLabel = primaryLabel;
        this.secondaryButton = secondaryButton;
        this.chargerProblemValue = chargerProblemValue;
        this.sessionInfoLayout = sessionInfoLayout;
        this.distanceLabel = distanceLabel;
        this.distanceValue = distanceValue;
        this.durationLabel = durationLabel;
        this.durationValue = durationValue;
        this.energyLabel = energyLabel;
        this.energyValue = energyValue;
        this.sessionStartLabel = sessionStartLabel;
        this.scheduleSubtitle = scheduleSubtitle;
        this.sessionProgress = sessionProgress;
        this.sessionProgressValue = sessionProgressValue;
        this.scheduleProgress = scheduleProgress;
        this.sessionStartValue = sessionStartValue;
        this.scheduleValue = scheduleValue;
        this.statusTitle = statusTitle;
        this.statusSubtitle = statusSubtitle;
        this.sessionStartButton = sessionStartButton;
        this.sessionStatusValue = sessionStatusValue;
        this.sessionStatusLabel = sessionStatusLabel;
        this.sessionIcon = sessionIcon;
        this.statusIcon = statusIcon;
        this.solarUsageValue = solarUsageValue;
        this.chargerStatusTitle = chargerStatusTitle;
        this.chargerStatusSubtitle = chargerStatusSubtitle;
        this.chargerStatusDetails = chargerStatusDetails;
        this.chargerStatusValue = chargerStatusValue;
        this.viewSwitcher = viewSwitcher;
        this.chargerProblemContainer = chargerProblemContainer;
        this.headerIcon = headerIcon;
        this.headerSubtitleValue = headerSubtitleValue;
        this.headerSubtitle = headerSubtitle;
        this.headerTitle = headerTitle;
        this.spinnerLabel = spinnerLabel;
        this.spinnerContainer = spinnerContainer;
        this.spinner = spinner;
        this.spinnerTitle = spinnerTitle;
        this.spinnerLayout = spinnerLayout;
        this.scheduleTimeValue = scheduleTimeValue;
        this.scheduleSolarActivationTitle = scheduleSolarActivationTitle;
        this.scheduleDaysValue = scheduleDaysValue;
        this.scheduleContainer = scheduleContainer;
        this.notificationSettingsLabel = notificationSettingsLabel;
        this.scheduleLabel = scheduleLabel;
        this.notificationDetailsContainer = notificationDetailsContainer;
    }

    /**
     * setVariable routes the element variable id here. The subclass observes the new object, marks
     * bit 1 dirty and requests a rebind.
     */
    public abstract void setElement(SelreRo element);
}
