/*
 * Fills the detail views from an observable SelreRo, tracking what must be refreshed in a bit
 * mask. The constructor maps the inflated layout into a bindings array, hands the views to the
 * base class, clears their tags and calls invalidateAll, which sets the full-rebind bit.
 * setElement and property-change callbacks from the observed element OR bits into dirtyFlags and
 * request a rebind. executeBindings then snapshots and clears the mask under the object lock,
 * recomputes only the visibilities and texts whose bits are set, and writes them to the views.
 * Fixed labels come from TranslationManager and are written only on a full rebind.
 */
package selrero.databinding;

import android.util.SparseIntArray;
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
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evnelio.common.models.selreRo.SelreRo;

import androidx.databinding.adapters.TextViewBindingAdapter;
import resources.DataBindingIds;
import res.IdRes;
import app.dashboard.charts3.TranslationManager;

/**
 * Binds an SelreRo to the detail views. dirtyFlags bits: 1 means the whole element
 * changed, 2 scheduleTitle, 4 sessionActive, 8 sessionDuration, 16 sessionEnergy, 32
 * sessionDistance, and 64 a full rebind. Higher bits are set only on the local copy inside
 * executeBindings, to record which branch a value took.
 */
public class SelreRoDetailBindingImpl extends SelreRoDetailBinding {
    /**
     * The layout has no included layouts, so mapBindings receives null for them.
     */
    private static final IncludedLayouts includedLayouts = null;
    /**
     * Maps view ids to bindings slots 20 to 63 for views found by id. Slots 0 to 19 hold the
     * expression views whose tags the constructor clears.
     */
    private static final SparseIntArray viewsWithIds;
    /**
     * These three views have no field in the base class. They only receive translated text on a
     * full rebind.
     */
    private final TextView connectedCarLabel;
    private final TextView billingSettingsLabel;
    private final TextView chargingHistoryLabel;
    /**
     * Starts at -1, every bit set, until invalidateAll in the constructor replaces it with 64.
     * Every read and write of it takes the object lock.
     */
    private long dirtyFlags = -1;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        viewsWithIds = sparseIntArray;
        sparseIntArray.put(IdRes.chargerProblemContainer, 20);
        sparseIntArray.put(IdRes.scrollContainer, 21);
        sparseIntArray.put(IdRes.contentFrame, 22);
        sparseIntArray.put(IdRes.sessionProgress, 23);
        sparseIntArray.put(IdRes.statusIcon, 24);
        sparseIntArray.put(IdRes.headerIcon, 25);
        sparseIntArray.put(IdRes.chargerStatusTitle, 26);
        sparseIntArray.put(IdRes.chargerStatusSubtitle, 27);
        sparseIntArray.put(IdRes.chargerStatusValue, 28);
        sparseIntArray.put(IdRes.chargerStatusDetails, 29);
        sparseIntArray.put(IdRes.statusTitle, 30);
        sparseIntArray.put(IdRes.secondaryButton, 31);
        sparseIntArray.put(IdRes.sessionStartButton, 32);
        sparseIntArray.put(IdRes.sessionProgressValue, 33);
        sparseIntArray.put(IdRes.sessionInfoLayout, 34);
        sparseIntArray.put(IdRes.guideline, 35);
        sparseIntArray.put(IdRes.spinnerLayout, 36);
        sparseIntArray.put(IdRes.spinnerTitle, 37);
        sparseIntArray.put(IdRes.spinnerLabel, 38);
        sparseIntArray.put(IdRes.spinner, 39);
        sparseIntArray.put(IdRes.notificationLayout, 40);
        sparseIntArray.put(IdRes.notificationContainer, 41);
        sparseIntArray.put(IdRes.primaryLabel, 42);
        sparseIntArray.put(IdRes.sessionTitle, 43);
        sparseIntArray.put(IdRes.notificationDetailsContainer, 44);
        sparseIntArray.put(IdRes.statusSubtitle, 45);
        sparseIntArray.put(IdRes.headerTitle, 46);
        sparseIntArray.put(IdRes.scheduleContainer, 47);
        sparseIntArray.put(IdRes.scheduleDaysValue, 48);
        sparseIntArray.put(IdRes.scheduleTimeValue, 49);
        sparseIntArray.put(IdRes.spinnerContainer, 50);
        sparseIntArray.put(IdRes.headerSubtitle, 51);
        sparseIntArray.put(IdRes.billingSettingsContainer, 52);
        sparseIntArray.put(IdRes.headerLabel, 53);
        sparseIntArray.put(IdRes.sessionDetailsContainer, 54);
        sparseIntArray.put(IdRes.headerSubtitleValue, 55);
        sparseIntArray.put(IdRes.scheduleProgress, 56);
        sparseIntArray.put(IdRes.historyValueIcon, 57);
        sparseIntArray.put(IdRes.historyIcon, 58);
        sparseIntArray.put(IdRes.sessionStartValue, 59);
        sparseIntArray.put(IdRes.historyTitle, 60);
        sparseIntArray.put(IdRes.primaryButton, 61);
        sparseIntArray.put(IdRes.sessionStartLabel, 62);
        sparseIntArray.put(IdRes.scheduleSubtitle, 63);
    }

    public SelreRoDetailBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 64 is the bindings array size, one slot for each index 0 to 63 used below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 64, includedLayouts, viewsWithIds));
    }

    private SelreRoDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order must match the base constructor's parameter list. The 1 is the count of
        // observable local fields: slot 0, the element registered in setElement.
        super(bindingComponent, root, 1, (TextView) bindings[53], (TextView) bindings[18], (LinearLayout) bindings[52], (LinearLayout) bindings[54], (TextView) bindings[43], (LinearLayout) bindings[41], (TextView) bindings[60], (Button) bindings[61], (TextView) bindings[42], (Button) bindings[31], (TextView) bindings[2], (ConstraintLayout) bindings[34], (TextView) bindings[6], (TextView) bindings[9], (TextView) bindings[4], (TextView) bindings[10], (TextView) bindings[5], (TextView) bindings[8], (TextView) bindings[62], (TextView) bindings[63], (ProgressBar) bindings[23], (TextView) bindings[33], (ProgressBar) bindings[56], (ImageView) bindings[58], (ImageView) bindings[57], (TextView) bindings[59], (TextView) bindings[1], (TextView) bindings[30], (TextView) bindings[45], (NestedScrollView) bindings[21], (Button) bindings[32], (TextView) bindings[3], (TextView) bindings[7], (FrameLayout) bindings[22], (ImageView) bindings[12], (ImageView) bindings[24], (TextView) bindings[11], (TextView) bindings[26], (TextView) bindings[27], (TextView) bindings[29], (TextView) bindings[28], (ViewSwitcher) bindings[0], (LinearLayout) bindings[20], (ImageView) bindings[25], (TextView) bindings[55], (TextView) bindings[51], (TextView) bindings[46], (Guideline) bindings[35], (TextView) bindings[38], (LinearLayout) bindings[50], (AppCompatSpinner) bindings[39], (TextView) bindings[37], (LinearLayout) bindings[36], (TextView) bindings[49], (TextView) bindings[15], (TextView) bindings[48], (LinearLayout) bindings[47], (TextView) bindings[16], (TextView) bindings[14], (LinearLayout) bindings[40], (LinearLayout) bindings[44]);
        // Clears the tags on the expression views in slots 0 to 19. setRootTag then attaches this
        // binding to the root view.
        this.billingSettingsValue.setTag(null);
        this.chargerProblemValue.setTag(null);
        this.distanceLabel.setTag(null);
        this.distanceValue.setTag(null);
        this.durationLabel.setTag(null);
        this.durationValue.setTag(null);
        this.energyLabel.setTag(null);
        this.energyValue.setTag(null);
        this.scheduleValue.setTag(null);
        this.sessionStatusValue.setTag(null);
        this.sessionStatusLabel.setTag(null);
        this.sessionIcon.setTag(null);
        this.solarUsageValue.setTag(null);
        this.viewSwitcher.setTag(null);
        // Slots 13, 17 and 19 have no field in the base class, so they are kept privately here.
        TextView textView = (TextView) bindings[13];
        this.connectedCarLabel = textView;
        textView.setTag(null);
        TextView textView2 = (TextView) bindings[17];
        this.billingSettingsLabel = textView2;
        textView2.setTag(null);
        TextView textView3 = (TextView) bindings[19];
        this.chargingHistoryLabel = textView3;
        textView3.setTag(null);
        this.scheduleSolarActivationTitle.setTag(null);
        this.notificationSettingsLabel.setTag(null);
        this.scheduleLabel.setTag(null);
        setRootTag(root);
        // Sets dirtyFlags to 64 and requests a rebind, so the first executeBindings pass writes
        // every view, including the translated labels.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs. 64 is part of every mask executeBindings tests (127, 81,
            // 97, 73, 69, 67, 65 and 64), so it alone forces a full pass.
            this.dirtyFlags = 64;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only the element variable is accepted. Any other id returns false, telling the caller it
        // was not bound here.
        if (DataBindingIds.element == variableId) {
            setElement((SelreRo) variable);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True while any bit is set, including the initial -1 and the 64 from invalidateAll.
            return this.dirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int index, Object obj, int fieldId) {
        // Index 0 is the only observed slot, the element registered in setElement, so other
        // indexes report no change.
        if (index != 0) {
            return false;
        }
        return onElementChanged((SelreRo) obj, fieldId);
    }

    private boolean onElementChanged(SelreRo selreRoElement, int baseFieldId) {
        // Each recognized property id ORs its own bit, so several changes before the next pass
        // combine. For example, sessionEnergy then sessionDistance leave 16 | 32 = 48. Returning
        // true tells the data binding library a rebind is needed.
        if (baseFieldId == DataBindingIds._all) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        } else if (baseFieldId == DataBindingIds.scheduleTitle) {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        } else if (baseFieldId == DataBindingIds.sessionActive) {
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            return true;
        } else if (baseFieldId == DataBindingIds.sessionDuration) {
            synchronized (this) {
                this.dirtyFlags |= 8;
            }
            return true;
        } else if (baseFieldId == DataBindingIds.sessionEnergy) {
            synchronized (this) {
                this.dirtyFlags |= 16;
            }
            return true;
        } else if (baseFieldId != DataBindingIds.sessionDistance) {
            return false;
        } else {
            synchronized (this) {
                this.dirtyFlags |= 32;
            }
            return true;
        }
    }

    @Override
    public void setElement(SelreRo Element) {
        // Moves the listener in slot 0 from the previous element to this one, so onFieldChange
        // fires only for the current object.
        updateRegistration(0, Element);
        this.element = Element;
        synchronized (this) {
            // Bit 1 is part of every per-field mask (65, 67, 69, 73, 81, 97), so a new element
            // recomputes all element-driven views. The fixed labels are not rewritten, because
            // they need bit 64.
            this.dirtyFlags |= 1;
        }
        // Lets observers of this binding see that the element variable changed.
        notifyPropertyChanged(DataBindingIds.element);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Snapshot and clear under the lock. A change arriving during the pass sets fresh bits
            // and triggers a later pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Read once into a local so the whole pass works on a single object even if setElement
        // runs meanwhile.
        SelreRo element = this.element;
        boolean hasEnergy = false;
        boolean hasDistance = false;
        boolean hasDuration = false;
        boolean hasChargerProblem = false;
        // Visibility values are View constants: 0 is VISIBLE and 8 is GONE.
        int energyVisibility = 0;
        int distanceVisibility = 0;
        int durationVisibility = 0;
        int sessionStartVisibility = 0;
        int solarUsageVisibility = 0;
        int chargerProblemVisibility = 0;
        int scheduleVisibility = 0;
        String sessionSolarUsage = null;
        String sessionStatusText = null;
        // 127 covers bits 1 through 64. With none set, every local keeps its default, and the mask
        // tests below also skip every view write.
        if ((dirtyFlags & 127) != 0) {
            // 81 is 1 | 16 | 64: a new element, a sessionEnergy change or a full rebind. A
            // sessionEnergy change alone passes, since 16 & 81 = 16.
            if ((dirtyFlags & 81) != 0) {
                hasEnergy = (element != null ? element.getSessionEnergy() : null) != null;
                if ((dirtyFlags & 81) != 0) {
                    if (hasEnergy) {
                        // 1024 later gates reading getSessionEnergyAsString. The other bits only
                        // record which branch was taken.
                        dirtyFlags |= 1024 | 262144;
                    } else {
                        dirtyFlags |= 512 | 131072;
                    }
                }
                energyVisibility = hasEnergy ? 0 : 8;
            }
            if ((dirtyFlags & 97) != 0) {
                // The distance is fetched once. 16384 later gates getSessionDistanceAsString, and
                // the 65536/32768 pair records the same null test again.
                Float distance = element != null ? element.getSessionDistance() : null;
                hasDistance = distance != null;
                if ((dirtyFlags & 97) != 0) {
                    dirtyFlags |= hasDistance ? 16384 : 8192;
                }
                if ((dirtyFlags & 97) != 0) {
                    dirtyFlags |= distance == null ? 65536 : 32768;
                }
                distanceVisibility = distance == null ? 8 : 0;
            }
            // 65 is 1 | 64: these values have no property id of their own, so they refresh only on
            // a new element or a full rebind. For example, a sessionDuration change (8) gives 8 &
            // 65 = 0 and leaves the charger-problem, start-time and solar views untouched.
            if ((dirtyFlags & 65) != 0) {
                Long sessionStartTime = null;
                String chargerProblem = null;
                boolean sessionSolarUsageVisible = false;
                // With a null element every value stays null or false, so all views fed by this
                // block end up GONE and solarUsageValue gets null text.
                if (element != null) {
                    sessionStartTime = element.getSessionStartTime();
                    sessionSolarUsage = element.getSessionSolarUsageAsString();
                    chargerProblem = element.getChargerProblemDetails();
                    sessionSolarUsageVisible = element.isSessionSolarUsageVisible();
                }
                if ((dirtyFlags & 65) != 0) {
                    dirtyFlags |= sessionSolarUsageVisible ? 4194304 : 2097152;
                }
                hasChargerProblem = chargerProblem != null;
                if ((dirtyFlags & 65) != 0) {
                    dirtyFlags |= sessionStartTime != null ? 16777216 : 8388608;
                }
                if ((dirtyFlags & 65) != 0) {
                    if (hasChargerProblem) {
                        // 268435456 gates reading getChargerProblemDetailsAsString below. The
                        // other bits only record the branch.
                        dirtyFlags |= 268435456 | 1073741824;
                    } else {
                        dirtyFlags |= 134217728 | 536870912;
                    }
                }
                sessionStartVisibility = sessionStartTime != null ? 0 : 8;
                solarUsageVisibility = sessionSolarUsageVisible ? 0 : 8;
                chargerProblemVisibility = hasChargerProblem ? 0 : 8;
            }
            if ((dirtyFlags & 69) != 0) {
                // safeUnbox turns a null Boolean into false, so a missing flag shows the
                // last-session text.
                boolean sessionActive = ViewDataBinding.safeUnbox(element != null ? element.getSessionActive() : null);
                if ((dirtyFlags & 69) != 0) {
                    dirtyFlags |= sessionActive ? 4096 : 2048;
                }
                TranslationManager tm = TranslationManager.getInstance();
                // Only the last-session text is trimmed; the started text is used as returned.
                sessionStatusText = sessionActive ? tm.translate("API_SelreRo_Session_Started") : tm.translate("API_SelreRo_Last_Session").trim();
            }
            if ((dirtyFlags & 67) != 0) {
                // Only the title's presence is used here. It decides scheduleValue's visibility,
                // and no text is bound to scheduleValue.
                boolean hasScheduleTitle = (element != null ? element.getScheduleTitle() : null) != null;
                if ((dirtyFlags & 67) != 0) {
                    dirtyFlags |= hasScheduleTitle ? 67108864 : 33554432;
                }
                scheduleVisibility = hasScheduleTitle ? 0 : 8;
            }
            if ((dirtyFlags & 73) != 0) {
                // 1048576 later gates reading getSessionDurationAsString.
                hasDuration = (element != null ? element.getSessionDuration() : null) != null;
                if ((dirtyFlags & 73) != 0) {
                    if (hasDuration) {
                        dirtyFlags |= 256 | 1048576;
                    } else {
                        dirtyFlags |= 128 | 524288;
                    }
                }
                durationVisibility = hasDuration ? 0 : 8;
            }
        }
        // The formatted values are only read when the matching "present" bit was set above.
        String chargerProblemDetails = (dirtyFlags & 268435456) != 0 && element != null ? element.getChargerProblemDetailsAsString() : null;
        String sessionDuration = (dirtyFlags & 1048576) != 0 && element != null ? element.getSessionDurationAsString() : null;
        String sessionDistance = (dirtyFlags & 16384) != 0 && element != null ? element.getSessionDistanceAsString() : null;
        String sessionEnergy = (dirtyFlags & 1024) != 0 && element != null ? element.getSessionEnergyAsString() : null;
        String energyText;
        // When the value is absent the text becomes empty and the view is GONE. When no matching
        // bit is dirty the text stays null, and the setText below is skipped by the same mask.
        if ((dirtyFlags & 81) != 0) {
            energyText = hasEnergy ? sessionEnergy : "";
        } else {
            energyText = null;
        }
        String distanceText;
        if ((dirtyFlags & 97) != 0) {
            distanceText = hasDistance ? sessionDistance : "";
        } else {
            distanceText = null;
        }
        String durationText;
        if ((dirtyFlags & 73) != 0) {
            durationText = hasDuration ? sessionDuration : "";
        } else {
            durationText = null;
        }
        String chargerProblemText;
        if ((dirtyFlags & 65) != 0) {
            chargerProblemText = hasChargerProblem ? chargerProblemDetails : "";
        } else {
            chargerProblemText = null;
        }
        // Bit 64 is only set by a full rebind; the static labels are translated then.
        if ((dirtyFlags & 64) != 0) {
            // Every label is translated again on each full rebind, so calling invalidateAll
            // re-reads all these translations.
            String billingSettingsLabel2 = TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings_None__MAX_25");
            TextViewBindingAdapter.setText(this.billingSettingsValue, billingSettingsLabel2);
            // The trimmed distance, duration and energy labels get their visibility separately, in
            // the per-field blocks below.
            String distanceLabel2 = TranslationManager.getInstance().translate("API_SelreRo_Distance_Added").trim();
            TextViewBindingAdapter.setText(this.distanceLabel, distanceLabel2);
            String durationLabel2 = TranslationManager.getInstance().translate("API_SelreRo_Duration").trim();
            TextViewBindingAdapter.setText(this.durationLabel, durationLabel2);
            String energyLabel2 = TranslationManager.getInstance().translate("API_SelreRo_Energy_Added").trim();
            TextViewBindingAdapter.setText(this.energyLabel, energyLabel2);
            String textString = TranslationManager.getInstance().translate("API_SelreRo_Connected_Car");
            TextViewBindingAdapter.setText(this.connectedCarLabel, textString);
            String billingSettingsTitle = TranslationManager.getInstance().translate("API_SelreRo_Billing_Settings__MAX_25");
            TextViewBindingAdapter.setText(this.billingSettingsLabel, billingSettingsTitle);
            String chargingHistoryTitle = TranslationManager.getInstance().translate("API_SelreRo_Charging_History");
            TextViewBindingAdapter.setText(this.chargingHistoryLabel, chargingHistoryTitle);
            TextViewBindingAdapter.setText(this.scheduleSolarActivationTitle, TranslationManager.getInstance().translate("API_SelreRo_Schedule_Solar_Activation_Title__MAX_30"));
            TextViewBindingAdapter.setText(this.notificationSettingsLabel, TranslationManager.getInstance().translate("API_SelreRo_Notification_Settings"));
            TextViewBindingAdapter.setText(this.scheduleLabel, TranslationManager.getInstance().translate("API_SelreRo_Schedule"));
        }
        if ((dirtyFlags & 65) != 0) {
            // sessionStatusValue and sessionStatusLabel both follow the start-time visibility,
            // while sessionStatusValue's text follows getSessionActive in its own block further
            // down.
            TextViewBindingAdapter.setText(this.chargerProblemValue, chargerProblemText);
            this.chargerProblemValue.setVisibility(chargerProblemVisibility);
            this.sessionStatusValue.setVisibility(sessionStartVisibility);
            this.sessionStatusLabel.setVisibility(sessionStartVisibility);
            this.sessionIcon.setVisibility(solarUsageVisibility);
            // solarUsageValue receives the string even while hidden.
            TextViewBindingAdapter.setText(this.solarUsageValue, sessionSolarUsage);
            this.solarUsageValue.setVisibility(solarUsageVisibility);
        }
        if ((dirtyFlags & 97) != 0) {
            // Label and value share one visibility, so they appear and vanish together. The same
            // pattern holds for duration and energy.
            this.distanceLabel.setVisibility(distanceVisibility);
            TextViewBindingAdapter.setText(this.distanceValue, distanceText);
            this.distanceValue.setVisibility(distanceVisibility);
        }
        if ((dirtyFlags & 73) != 0) {
            this.durationLabel.setVisibility(durationVisibility);
            TextViewBindingAdapter.setText(this.durationValue, durationText);
            this.durationValue.setVisibility(durationVisibility);
        }
        if ((dirtyFlags & 81) != 0) {
            this.energyLabel.setVisibility(energyVisibility);
            TextViewBindingAdapter.setText(this.energyValue, energyText);
            this.energyValue.setVisibility(energyVisibility);
        }
        if ((dirtyFlags & 67) != 0) {
            // Only visibility is set; this binding never writes the schedule text.
            this.scheduleValue.setVisibility(scheduleVisibility);
        }
        if ((dirtyFlags & 69) != 0) {
            // Runs on bit 1, 4 or 64 (mask 69), so toggling sessionActive updates this text
            // without touching the start-time visibility set above.
            TextViewBindingAdapter.setText(this.sessionStatusValue, sessionStatusText);
        }
    }
}
