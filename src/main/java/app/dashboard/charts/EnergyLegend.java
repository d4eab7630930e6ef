/*
 * Supplies the shared legend logic that chart screens build on. The constructor looks up the
 * switcher, container, total label and flow layout under the root view, then hides the total
 * label. getLegendKeys decides which metric keys appear, and in what order, from the chart's
 * interval map. Static and instance lookups then turn each key into a label, chip color, text
 * color and icon. The charts field is read by getLegendKeys in consumption mode and by
 * getIntervalIndex, but the constructor does not assign it, so it has to be set before either
 * call.
 */
package app.dashboard.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evnelio.common.models.DashboardCharts;
import com.evnelio.common.models.DateSeries;
import com.evnelio.common.models.EnergySpanInfo;
import com.evnelio.common.models.PowerEnergyCategory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apmem.tools.layouts.FlowLayout;

import app.dashboard.charts3.TranslationManager;
import drawables.DrawableLoader;
import compat.ContextColors;
import core.AppContextHolder;
import core.ColorIds;
import res.DrawableRes;
import core.ViewIds;

/**
 * Renders legend chips for energy charts using semantic metric keys. Maps chart series
 * (solar production, consumption, battery, etc.) to localized labels and icons.
 */
public abstract class EnergyLegend {

    /**
     * Flow layout that holds the metric chips; setLegendVisibility checks it for null because
     * findViewById returns null when the id is absent.
     */
    protected FlowLayout legendFlow;
    protected Context context;
    protected EnergySpanInfo spanInfo;
    /**
     * Read for the MSC flag in getLegendKeys and for the data start date in getIntervalIndex; both
     * dereference it, so it must be non-null by then.
     */
    protected DashboardCharts charts;
    /**
     * Whatever the time period, this ends up holding the constructor's argument, because every
     * branch below assigns the same value.
     */
    protected boolean showLegend;
    /**
     * When true, getLegendKeys adds selfConsumption in combined and consumption modes even if that
     * series has no non-negative reading; it defaults to false.
     */
    protected boolean forceSelfConsumption;
    protected ViewSwitcher viewSwitcher;
    protected LinearLayout legendContainer;
    protected TextView label;

    /**
     * Prepares the legend container, wiring the flow layout and span metadata required to render
     * metric chips.
     */
    public EnergyLegend(View rootView, Context context, boolean showLegend, EnergySpanInfo spanInfo) {
        this.context = context;
        this.spanInfo = spanInfo;
        this.showLegend = showLegend;
        if (spanInfo.getTimePeriod() == 0) {
            this.showLegend = showLegend;
        } else {
            this.showLegend = showLegend;
        }
        if (spanInfo.getTimePeriod() == 0) {
            this.showLegend = showLegend;
        } else {
            this.showLegend = showLegend;
        }
        // Every view is looked up under rootView. The label is used immediately below, so a root
        // lacking the total-text view fails here with a NullPointerException.
        viewSwitcher = rootView.findViewById(ViewIds.chartsSwitcher);
        legendContainer = rootView.findViewById(ViewIds.container);
        label = rootView.findViewById(ViewIds.totalText);
        legendFlow = rootView.findViewById(ViewIds.legendLayout);

        // The total text starts hidden.
        label.setVisibility(View.GONE);
    }

    /**
     * Builds the sequence of metric keys that should appear in the legend for the requested mode.
     */
    protected List<String> getLegendKeys(DashboardCharts charts, String mode, int index) {
        // Insertion order is the chip order, so each branch appends keys in the sequence they
        // should be displayed.
        List<String> keys = new ArrayList<>();
        if (mode.equals("combined")) {
            // Solar production wins over system production. systemProduction is added only when
            // solarProduction has no reading at or above zero, so at most one production key
            // appears.
            if (hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("solarProduction"))) {
                keys.add("solarProduction");
            } else if (hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("systemProduction"))) {
                keys.add("systemProduction");
            }
            if (hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("consumption"))) {
                keys.add("consumption");
            }
            // Self-consumption is shown when it has data or when forceSelfConsumption is set.
            if (hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("selfConsumption")) || forceSelfConsumption) {
                keys.add("selfConsumption");
            }
        } else if (mode.equals("production")) {
            if (hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("solarProduction"))) {
                keys.add("solarProduction");
            } else if (hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("systemProduction"))) {
                keys.add("systemProduction");
            }
            if (hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("export"))) {
                keys.add("export");
            }
        } else if (mode.equals("consumption")) {
            if (hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("consumption"))) {
                keys.add("consumption");
            }
            if (hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("selfConsumption")) || forceSelfConsumption) {
                keys.add("selfConsumption");
            }
            // For index 0, storagePower is added only when the MSC flag is true and both
            // selfConsumption and storagePower have a non-negative reading. Any other index checks
            // batterySelfConsumption instead. The null check stops a null Boolean from throwing
            // when it is unboxed.
            if (index == 0) {
                if (this.charts.getMSCMode() != null && this.charts.getMSCMode() && hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("selfConsumption")) && hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("storagePower"))) {
                    keys.add("storagePower");
                }
            } else {
                if (this.charts.getMSCMode() != null && this.charts.getMSCMode() && hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("batterySelfConsumption"))) {
                    keys.add("batterySelfConsumption");
                }
            }
        } else if (mode.equals("battery")) {
            if (hasNonNegativeValue((PowerEnergyCategory) charts.getPowerEnergyIntervals().get("storageEnergyLevel"))) {
                keys.add("storageEnergyLevel");
            }
        } else if (mode.equals("energy_balance")) {
            // Energy balance only tests whether each series is present, not its values, and uses
            // its own order: selfConsumption, systemProduction, consumption. A mode matching no
            // branch yields an empty list.
            if (charts.getPowerEnergyIntervals().get("selfConsumption") != null)
                keys.add("selfConsumption");
            if (charts.getPowerEnergyIntervals().get("systemProduction") != null)
                keys.add("systemProduction");
            if (charts.getPowerEnergyIntervals().get("consumption") != null)
                keys.add("consumption");
        }
        // Example in combined mode, not forced: solarProduction [-1, 2], consumption [3] and
        // selfConsumption [-5] give ["solarProduction", "consumption"].
        return keys;
    }

    /**
     * Maps a metric key to its localized legend label; the Volthera key is returned unchanged.
     */
    public static String getLegendLabel(String key) {
        // Matching ignores case here, unlike the switch in getLegendColor. "Consumption" therefore
        // gets a label but a black chip. systemProduction reuses the solar label, and storagePower
        // shares one label with batterySelfConsumption. Unknown keys yield an empty string.
        if (key.equalsIgnoreCase("selfConsumption")) {
            return TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Self_Consumption__MAX_25");
        } else if (key.equalsIgnoreCase("consumption")) {
            return TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Consumption__MAX_25");
        } else if (key.equalsIgnoreCase("solarProduction")) {
            return TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Solar_Production__MAX_25");
        } else if (key.equalsIgnoreCase("systemProduction")) {
            return TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Solar_Production__MAX_25");
        } else if (key.equalsIgnoreCase("storageEnergyLevel")) {
            return TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Storage_Energy_Level__MAX_25");
        } else if (key.equalsIgnoreCase("export")) {
            return TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Export__MAX_25");
        } else if (key.equalsIgnoreCase("import")) {
            return TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_Import__MAX_15");
        } else if (key.equalsIgnoreCase("batterySelfConsumption")) {
            return TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_From_Battery__MAX_12");
        } else if (key.equalsIgnoreCase("storagePower")) {
            return TranslationManager.getInstance().translate("API_MyEvneLio_Dashboard_Legend_Label_From_Battery__MAX_12");
        } else if (key.equalsIgnoreCase("volthera")) {
            return "volthera";
        }
        return "";
    }

    /**
     * Computes the legend chip color associated with the given metric series.
     */
    public static int getLegendColor(String key) {
        // A String switch is case-sensitive and throws a NullPointerException on a null key.
        // Colors are resolved through the application-wide context held by AppContextHolder, not
        // the instance's context field, which is why this method can be static. Unknown keys give
        // Color.BLACK.
        switch (key) {
            case "selfConsumption":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.selfConsumptionPrimary);
            case "consumption":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.consumptionPrimary);
            case "solarProduction":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.productionPrimary);
            case "systemProduction":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.productionPrimary);
            case "storageEnergyLevel":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.batteryPrimary);
            case "export":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.exportPrimary);
            case "import":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.consumptionPrimary);
            case "batterySelfConsumption":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.batteryPrimary);
            case "storagePower":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.batteryPrimary);
            case "volthera":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.voltheraColor);
        }
        return Color.BLACK;
    }

    /**
     * Resolves the color used for chip labels matching the provided metric key.
     */
    protected int getLegendTextColor(String key) {
        // The pairings match getLegendColor, and any other key falls through to ColorIds.legendText.
        switch (key) {
            case "selfConsumption":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.selfConsumptionSecondary);
            case "consumption":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.consumptionSecondary);
            case "solarProduction":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.productionSecondary);
            case "systemProduction":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.productionSecondary);
            case "storageEnergyLevel":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.batterySecondary);
            case "export":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.exportSecondary);
            case "import":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.consumptionSecondary);
            case "batterySelfConsumption":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.batterySecondary);
            case "storagePower":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.batterySecondary);
            case "volthera":
                return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.voltheraColor);
        }
        // Keys without a pairing get the generic legend text color rather than black.
        return ContextColors.getColor(AppContextHolder.getInstance().getContext(), ColorIds.legendText);
    }

    /**
     * Loads the appropriate icon drawable that visually represents the specified metric type.
     */
    protected Drawable getLegendIcon(String key) {
        // Unknown keys fall back to the production icon; import reuses the consumption icon.
        switch (key) {
            case "selfConsumption":
                return DrawableLoader.getDrawable(AppContextHolder.getInstance().getContext(), DrawableRes.legendIconSelfConsumption);
            case "consumption":
                return DrawableLoader.getDrawable(AppContextHolder.getInstance().getContext(), DrawableRes.legendIconConsumption);
            case "solarProduction":
                return DrawableLoader.getDrawable(AppContextHolder.getInstance().getContext(), DrawableRes.legendIconProduction);
            case "systemProduction":
                return DrawableLoader.getDrawable(AppContextHolder.getInstance().getContext(), DrawableRes.legendIconProduction);
            case "storageEnergyLevel":
                return DrawableLoader.getDrawable(AppContextHolder.getInstance().getContext(), DrawableRes.legendIconStorageLevel);
            case "export":
                return DrawableLoader.getDrawable(AppContextHolder.getInstance().getContext(), DrawableRes.legendIconExport);
            case "import":
                return DrawableLoader.getDrawable(AppContextHolder.getInstance().getContext(), DrawableRes.legendIconConsumption);
            case "batterySelfConsumption":
                return DrawableLoader.getDrawable(AppContextHolder.getInstance().getContext(), DrawableRes.legendIconBattery);
            case "storagePower":
                return DrawableLoader.getDrawable(AppContextHolder.getInstance().getContext(), DrawableRes.legendIconBattery);
            case "volthera":
                return DrawableLoader.getDrawable(AppContextHolder.getInstance().getContext(), DrawableRes.legendIconVolthera);
        }
        return DrawableLoader.getDrawable(AppContextHolder.getInstance().getContext(), DrawableRes.legendIconProduction);
    }

    /**
     * Updates the legend view visibility to hide or show the metric chips container.
     */
    public void setLegendVisibility(int visibility) {
        // Skipped silently when the layout was not found.
        if (legendFlow != null)
            legendFlow.setVisibility(visibility);
    }

    /**
     * Determines whether a metric series contains any non-negative readings.
     */
    private boolean hasNonNegativeValue(PowerEnergyCategory category) {
        // A missing series, or one with no points, counts as having no usable values.
        if (category == null || category.getDateSeries().isEmpty()) {
            return false;
        }

        // The loop scans every point and flips the flag once any value is at or above zero, so
        // zero counts as usable. [-3, 0] gives true, and [-3, -1] gives false.
        boolean allNegative = true;

        for (DateSeries series : category.getDateSeries()) {
            if (series.getValue() >= 0) {
                allNegative = false;
            }
        }

        return !allNegative;
    }

    /**
     * Returns the number of 15-minute intervals between the data start and the selected time for
     * the day period, and 0 for any other period.
     */
    protected int getIntervalIndex(Calendar selectedData) {
        // Copies the data start into a GMT calendar; only its epoch milliseconds are used below.
        Calendar dataPointsStartTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        dataPointsStartTime.setTimeInMillis(charts.getDataStartDate().getTimeInMillis());

        // Any non-zero time period maps to index 0; only period 0 is split into quarter hours.
        if (spanInfo.getTimePeriod() != 0) {
            return 0;
        } else {
            // The millisecond difference is divided by 60000 to get whole minutes, then by 15,
            // truncating toward zero each time. Selected 10:37 with start 10:00 gives 37 minutes
            // and index 2. A selection 7 minutes before the start gives 0, and 20 minutes before
            // gives -1.
            int quarterAnHour = (int) ((selectedData.getTimeInMillis() - dataPointsStartTime.getTimeInMillis()) / (1000 * 60));
            quarterAnHour = quarterAnHour / 15;
            return quarterAnHour;
        }
    }
}
