/*
 * A plain Dialog tagged with a fixed MONTH or YEAR value at construction, which callers read back
 * through getPeriod.
 */
package com.evnelio.common.views;

import android.app.Dialog;
import android.content.Context;

/**
 * The month or year picker dialog of the charts; the caller sets its content. It remembers which
 * period it picks, so a year list can be rebuilt when the configuration changes.
 */
public class PeriodDialog extends Dialog {

    public enum Period {
        MONTH,
        YEAR
    }

    private final Period period;

    public PeriodDialog(Context context, Period period) {
        super(context);
        this.period = period;
    }

    public Period getPeriod() {
        return period;
    }
}
