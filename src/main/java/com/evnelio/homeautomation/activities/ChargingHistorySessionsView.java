/*
 * Lists charging sessions in a vertically scrolling RecyclerView with dividers, backed by a
 * ChargingSessionAdapter created in init. setData hands the adapter the click listener, the time
 * zone, the sessions, the appliance map, the period and the start date. refresh then reapplies the
 * adapter's appliance filter using the stored map and redraws the list.
 */
package com.evnelio.homeautomation.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.models.selreRo.ApplianceDetail;
import com.evnelio.common.models.selreRo.ApplianceSession;

import java.util.List;
import java.util.Map;

import res.IdRes;
import res.LayoutRes;

import app.selrero.sessions.SessionClickListener;

import app.adapters.ChargingSessionAdapter;

public class ChargingHistorySessionsView extends LinearLayout {

	private RecyclerView recyclerView;
	private ChargingSessionAdapter adapter;
	private Map<String, ApplianceDetail> applianceDetails;
	private List<ApplianceSession> sessions;

    public ChargingHistorySessionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public void init() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(LayoutRes.charging_history_sessions_view, this);

        recyclerView = (RecyclerView) rootView.findViewById(IdRes.sessions_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // The list's size can change with its content, so RecyclerView measures it again when
        // items change.
        recyclerView.setHasFixedSize(false);

        adapter = new ChargingSessionAdapter(getContext());
		recyclerView.setAdapter(adapter);
    }

	public void setData(SessionClickListener sessionClickListener, List<ApplianceSession> sessions, Map<String, ApplianceDetail> applianceDetails, long period, long startDate, String timezoneId) {
		this.applianceDetails = applianceDetails;
        this.sessions = sessions;
        // The time zone is set before the sessions, so the adapter has it when it receives them.
        if (adapter != null) {
            adapter.setSessionClickListener(sessionClickListener);
			adapter.setTimeZoneId(timezoneId);
			adapter.setSessions(applianceDetails, sessions, period, startDate);
    	}
	}

	/**
	 * Meant to follow setData, because the filter uses the map stored there; notifyDataSetChanged
	 * redraws every item rather than animating individual changes.
	 */
	public void refresh() {
		adapter.applyFilter(applianceDetails);
		adapter.notifyDataSetChanged();
	}
}
