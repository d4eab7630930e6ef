/*
 * A LinearLayout that inflates a fixed layout and shows one SolarField's energy production for
 * today, last month and its lifetime, plus the lifetime revenue when there is any. Callers hand
 * over the field with setSolarField and then call updateEnergyProduction. Setting the field alone
 * changes nothing on screen, and updating without a field leaves the views as they were inflated.
 */
package app.chart.comparison;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evnelio.common.models.SolarField;
import com.evnelio.common.utils.EnergyFormatter;
import com.solaregde.apps.monitoring.R;

import app.dashboard.charts3.TranslationManager;

public class EnergyProductionView extends LinearLayout {

    private TextView
            todayLabel,
            lastMonthLabel,
            lifetimeLabel,
            lifetimeText,
            lifetimeRevenueText,
            lastMonthText,
            todayText;
    private SolarField solarField;

    public EnergyProductionView(Context context) {
        super(context);
        initViews(context);
    }
    /**
     * Inflates with this view as the root, so the children found below live inside this layout.
     * Labels get the regular font and values the bold font, while the revenue text keeps the font
     * from the layout.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.energy_production_overview_layout, this);
        Typeface regularFont = ResourcesCompat.getFont(getContext(), R.font.roboto_regular);
        Typeface boldFont = ResourcesCompat.getFont(getContext(), R.font.roboto_bold);
        todayLabel = (TextView) view.findViewById(R.id.lbl_detail_energy_production_today);
        todayText = (TextView) view.findViewById(R.id.detail_energy_production_today);
        lastMonthLabel = (TextView) view.findViewById(R.id.lbl_detail_energy_production_lastmonth);
        lastMonthText = (TextView) view.findViewById(R.id.detail_energy_production_lastmonth);
        lifetimeLabel = (TextView) view.findViewById(R.id.lbl_detail_energy_production_lifetime);
        lifetimeText = (TextView) view.findViewById(R.id.detail_energy_production_lifetime);
        lifetimeRevenueText = (TextView)view.findViewById(R.id.detail_energy_revenue_lifetime);
        todayLabel.setTypeface(regularFont);
        lastMonthLabel.setTypeface(regularFont);
        lifetimeLabel.setTypeface(regularFont);
        todayText.setTypeface(boldFont);
        lastMonthText.setTypeface(boldFont);
        lifetimeText.setTypeface(boldFont);
    }

    /**
     * Hides the revenue text when the value is null, empty or exactly the string "0"; otherwise it
     * shows the raw string without any formatting. Only updateEnergyProduction calls it, and that
     * method has already checked that solarField is not null.
     */
    private void updateLifetimeRevenue(){
        String lifetimeRevenue = "";
        if(TextUtils.isEmpty(solarField.getNewLifetimeRevenue()) || solarField.getNewLifetimeRevenue().equalsIgnoreCase("0")){
            lifetimeRevenueText.setVisibility(GONE);
        }else{
            lifetimeRevenue =  solarField.getNewLifetimeRevenue();
            lifetimeRevenueText.setText(lifetimeRevenue);
            lifetimeRevenueText.setVisibility(VISIBLE);
        }
    }

    /**
     * Label texts come from TranslationManager keys, and the three values go through
     * EnergyFormatter.formatWithUnit with false as its second argument. With no field set, the
     * method does nothing, so it has to run after setSolarField.
     */
    public void updateEnergyProduction() {
        if(solarField != null){
            todayLabel.setText(TranslationManager.getInstance().translate("API_Dashboard_Today"));
            todayText.setText(EnergyFormatter.formatWithUnit(solarField.getLastDayEnergyProduction(),false));
            lastMonthLabel.setText(TranslationManager.getInstance().translate("API_Dashboard_LastMonth"));
            lastMonthText.setText(EnergyFormatter.formatWithUnit(solarField.getLastMonthEnergyProduction(),false));
            lifetimeLabel.setText(TranslationManager.getInstance().translate("API_Dashboard_LifeTime"));
            lifetimeText.setText(EnergyFormatter.formatWithUnit(solarField.getLifetimeEnergyProduction(),false));
            updateLifetimeRevenue();
        }
    }

    public void setSolarField(SolarField solarField) {
        this.solarField = solarField;
    }
}
