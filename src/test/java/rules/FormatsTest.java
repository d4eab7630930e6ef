/*
 * Checks EnergyFormatter's scaling of watt and watt-hour values to a unit prefix, and UiUtils'
 * locale-aware number text and temperature conversion. The locale and unit system are saved
 * through LocaleProvider before the assertions, and the formatters are expected to read them on
 * every call, so a later save changes the next result.
 */
package rules;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.evnelio.common.utils.EnergyFormatter;
import com.evnelio.common.utils.UiUtils;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dashboard.charts3.LocaleProvider;

/** Numbers as the site screens, chart markers and device details show them, in the user's locale and units. */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void energyTakesTheUnitOfItsMagnitude() {
        // Saved first because formatWithUnit takes no locale and uses the saved one.
        LocaleProvider.getInstance().saveLocale(app, "en_US");

        assertEquals("2.5 kWh", EnergyFormatter.formatWithUnit(2500f, false));
        // 2,345,678 is divided by 1,000,000 to 2.345678 and rounded to 2.35; true selects power
        // units (W), false energy units (Wh).
        assertEquals("2.35 MW", EnergyFormatter.formatWithUnit(2_345_678f, true)); // two decimals at most
        assertEquals("W", EnergyFormatter.getUnitSymbol(999f, true));
        assertEquals("Wh", EnergyFormatter.getUnitSymbol(999f, false));
        assertEquals("GWh", EnergyFormatter.getUnitSymbol(4.2e9f, false));
        assertEquals(1_000_000L, EnergyFormatter.getScaleFactor(2_345_678f, true));
        assertEquals(1L, EnergyFormatter.getScaleFactor(999f, true));
        // Scaled by a million to 1.234567, kept to two decimals, with the German decimal comma.
        assertEquals("1,23", EnergyFormatter.formatNumberForLocale(1_234_567f, true, Locale.GERMANY));
        // beyond peta the unit stays P and the number grows
        assertEquals("PWh", EnergyFormatter.getUnitSymbol(3e18f, false));
        // 3e18 divided by the peta factor 1e15 gives 3000, grouped in US style.
        assertEquals("3,000", EnergyFormatter.formatNumberForLocale(3e18f, false, Locale.US));
    }

    @Test
    public void numberTextIsReadAsUsAndWrittenInTheAppLocale() {
        LocaleProvider.getInstance().saveLocale(app, "de_DE");
        // Input text is read with a decimal point; output uses de_DE's grouping dot and decimal
        // comma, with at most two decimals (0.123 gives 0,12).
        assertEquals("1.234,5", UiUtils.formatNumberLocalized("1234.5"));
        assertEquals("0,12", UiUtils.formatNumberLocalized("0.123"));

        // a locale change is picked up by the next call
        LocaleProvider.getInstance().saveLocale(app, "en_US");
        assertEquals("1,234.5", UiUtils.formatNumberLocalized("1234.5"));
        // Text that is no number gives an empty string.
        assertEquals("", UiUtils.formatNumberLocalized("n/a"));
    }

    @Test
    public void temperatureIsFahrenheitOnlyForImperialUnits() {
        assertEquals(21, UiUtils.convertTemperature(21)); // metric until the user's units are known
        LocaleProvider.getInstance().saveMetrics(app, "Imperial");
        assertEquals(69, UiUtils.convertTemperature(21)); // 37.8 truncated, + 32
        // -1 × 9/5 is -1.8, truncated toward zero to -1, plus 32 gives 31.
        assertEquals(31, UiUtils.convertTemperature(-1));
        LocaleProvider.getInstance().saveMetrics(app, "Metrics");
        assertEquals(21, UiUtils.convertTemperature(21));
    }
}
