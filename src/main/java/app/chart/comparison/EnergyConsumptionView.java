/*
 * A LinearLayout that inflates a three-row energy consumption panel (total, this month, today)
 * into itself and requests its figures as soon as it is constructed. The id used for the request
 * is the getTimestamp value of the context when that context implements Timestamped, otherwise 0.
 * loadData enqueues the call and sets translated row titles. The response callback fills each row
 * that is present with a value, unit and date. The failure callback writes the error to the file
 * log and to two analytics services.
 */
package app.chart.comparison;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.EnergyConsumption;
import com.evnelio.common.models.EnergyConsumptionWrapperResponse;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.monitor.MonitorApplication;
import com.solaregde.apps.monitoring.R;

import java.text.NumberFormat;

import api.CallEnqueuer;
import core.AppContextHolder;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnergyConsumptionView extends LinearLayout
{

	private TextView energyTitle, totalTitle, totalValue, totalDate, monthTitle, monthValue, monthDate, todayTitle, todayValue, todayDate;

	private long siteId;

	/**
	 * Kept as a field because the posted Runnable reads the today date after onResponse returns.
	 */
	private EnergyConsumption energyConsumption;

	public EnergyConsumptionView(Context context)
	{
		super(context);

		initViews(context);

	}

	private void initViews(Context context)
	{
		if(context instanceof Timestamped)
		{
			siteId = ((Timestamped)context).getTimestamp();
		}

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Passing this as root attaches the inflated children to this view.
		View root = inflater.inflate(R.layout.stand_alone_energy_consumption_layout, this);

		energyTitle = (TextView)root.findViewById(R.id.energy_consumption_title);
		totalTitle = (TextView)root.findViewById(R.id.total_title);
		totalValue = (TextView)root.findViewById(R.id.total_consumption_value);
		totalDate = (TextView)root.findViewById(R.id.total_consumption_date);

		monthTitle = (TextView)root.findViewById(R.id.this_month_title);
		monthValue = (TextView)root.findViewById(R.id.this_month_value);
		monthDate = (TextView)root.findViewById(R.id.this_month_date);

		todayTitle = (TextView)root.findViewById(R.id.today_title);
		todayValue = (TextView)root.findViewById(R.id.today_value);
		todayDate = (TextView)root.findViewById(R.id.today_date);

		// Called from the constructor, so every new view issues a request; each public call sends
		// another.
		loadData();

	}

	public void loadData()
	{
		CallEnqueuer.enqueue(MainApiClient.getInstance().getStandAloneDashboardService().getStandAloneEnergyConsumption(siteId, "EnergyConsumption"), responseCallback);

		// Titles are set right after enqueueing, without waiting for the response.
		energyTitle.setText(TranslationManager.getInstance().translate(TranslationManager.energyConsumptionTitle));
		totalTitle.setText(TranslationManager.getInstance().translate(TranslationManager.energyConsumptionTotal));
		monthTitle.setText(TranslationManager.getInstance().translate(TranslationManager.energyConsumptionMonth));
		todayTitle.setText(TranslationManager.getInstance().translate(TranslationManager.energyConsumptionToday));
	}

	/**
	 * Field initialisers run before the constructor body, so this is set before initViews reaches
	 * loadData.
	 */
	private Callback<EnergyConsumptionWrapperResponse> responseCallback = new Callback<EnergyConsumptionWrapperResponse>()
	{
		@Override
		public void onFailure(Call<EnergyConsumptionWrapperResponse> call, Throwable t)
		{

			// The message goes to the file log, to a Google Analytics error event with the site id
			// as its value, and to a Firebase event with the site id as its label.
			FileLogger.logDebug(t.getMessage());

			AnalyticsProvider.getInstance().getDefaultTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder("Error", "Get Energy Consumption")
					.setLabel(t.getMessage())
					.setValue(siteId)
					.build());

			FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
			Bundle bundle = new Bundle();
			bundle.putString("info", t.getMessage());
			bundle.putString("label", siteId + "");
			analytics.logEvent("Error_Get_Energy_Consumption", bundle);
		}

		@Override
		public void onResponse(Call<EnergyConsumptionWrapperResponse> call, Response<EnergyConsumptionWrapperResponse> response)
		{

			// An unsuccessful or empty response leaves every view unchanged.
			if(response.isSuccessful() && response.body() != null)
			{
				energyConsumption = response.body().getEnergyConsumption();
				if(energyConsumption != null)
				{
					NumberFormat nFormat = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(MonitorApplication.getInstance()));
					nFormat.setMaximumFractionDigits(2);
					// Each row is filled only when its part is present; a missing part keeps the
					// row's earlier text.
					if(energyConsumption.getTotal() != null)
					{
						// Value and unit are joined by a space, for example "12.5 kWh".
						totalValue.setText(String.format("%s %s", energyConsumption.getTotal().getValue(), energyConsumption.getTotal().getUnit()));
						totalDate.setText(energyConsumption.getTotal().getDate());
					}

					if(energyConsumption.getMonth() != null)
					{
						monthValue.setText(String.format("%s %s", energyConsumption.getMonth().getValue(), energyConsumption.getMonth().getUnit()));
						monthDate.setText(energyConsumption.getMonth().getDate());
					}

					if(energyConsumption.getToday() != null)
					{
						todayValue.setText(String.format("%s %s", energyConsumption.getToday().getValue(), energyConsumption.getToday().getUnit()));
						// align today's date with the total date when that one wraps to two lines
						todayDate.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Posted to run later on the UI thread so totalDate's line count
								// reflects its new text; the leading newline moves today's date
								// down one line.
								todayDate.setText(totalDate.getLineCount()>1 ? "\n" + energyConsumption.getToday().getDate() : energyConsumption.getToday().getDate());
							}
						});

					}
				}
			}
		}
	};
}
