/*
 * Formats energy (Wh) and power (W) values in the app's current locale, scaling by powers of 1000
 * and choosing the matching unit. formatWithUnit returns the number and unit together.
 * formatNumber, getScaleFactor and getUnitSymbol return the parts separately using the same
 * exponent rule, so a scaled value and its unit label stay consistent.
 */
package com.evnelio.common.utils;

import app.dashboard.charts3.LocaleProvider;
import core.AppContextHolder;

import java.text.NumberFormat;
import java.util.Locale;

public class EnergyFormatter {

    public static String formatWithUnit(float val, boolean isPower) {

        NumberFormat format = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
        String[] units = { "kWh", "MWh", "GWh", "TWh", "PWh"};
        String[] powerUnits =  { "kW", "MW", "GW", "TW", "PW" };

        if (val < 1000) {
            UiUtils.applyNumberFormat(format, val);
            return String.format("%s %s", format.format(val), isPower ? " W" : " Wh");
        } else {
            // The exponent is the floor of log base 1000: 2,500,000 gives 2.13, so exp is 2, the
            // value is 2.5 and the unit index is 1, which gives 2.5 MWh or 2.5 MW.
            int exp = (int) (Math.log(val) / Math.log(1000));
            // Both branches clamp to 5, so exp-1 stays within the five-entry unit arrays; larger
            // values are shown as a multiple of the largest unit.
            if (isPower && exp > 5 || !isPower && exp > 5) {
                exp = 5;
            }
            UiUtils.applyNumberFormat(format, val / Math.pow(1000, exp));
            return String.format("%s %s", format.format(val / Math.pow(1000, exp)), isPower ? powerUnits[exp-1] : units[exp-1]);
        }
    }

    public static String formatNumber(float val, boolean isPower)
    {
        return formatNumberForLocale(val, isPower, LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
    }

    public static String formatNumberForLocale(float val, boolean isPower, Locale locale) {

        NumberFormat format = NumberFormat.getInstance(locale);

        if (val < 1000) {
            UiUtils.applyNumberFormat(format, val);
            return String.format("%s", format.format(val));
        } else {
            // The same exponent rule as formatWithUnit, so this number matches the unit from
            // getUnitSymbol.
            int exp = (int) (Math.log(val) / Math.log(1000));
            if (isPower && exp > 5 || !isPower && exp > 5) {
                exp = 5;
            }

            UiUtils.applyNumberFormat(format, val / Math.pow(1000, exp));
            return String.format("%s", format.format(val / Math.pow(1000, exp)));
        }
    }

    public static long getScaleFactor(float val, boolean isPower) {

        if (val < 1000) {
            return 1;
        } else {
            // Same exponent as the formatters but without the clamp; for example, 45,000 gives exp
            // 1 and a factor of 1000.
            int exp = (int) (Math.log(val) / Math.log(1000));
            return (long) Math.pow(1000,exp);
        }
    }

    public static String getUnitSymbol(float val, boolean isPower) {
        String[] units = { "kWh", "MWh", "GWh", "TWh", "PWh" };
        String[] powerUnits = { "kW", "MW", "GW", "TW", "PW" };

        String val2Return = "";
        // Below 1000, the base units are returned and the value is not scaled.
        if (val < 1000) {
            val2Return =  isPower ? "W" : "Wh";
        } else {
            int exp = (int) (Math.log(val) / Math.log(1000));
            if (isPower && exp > 5 || !isPower && exp > 5) {
                exp = 5;
            }

            val2Return = isPower ? powerUnits[exp-1] : units[exp-1];
        }
        return val2Return;
    }
}
