/*
 * Shows a list of charging sessions in a RecyclerView, each row giving the session's date, either
 * its energy or its distance depending on the display mode held by ChargingHistoryCache, a billing
 * account line and, when more than one appliance is known, a color bar taken from that session's
 * appliance. setSessions stores every session in allSessions along with the appliance map, then
 * applyFilter rebuilds sessions, the list actually shown, from the per-appliance selection flags
 * in ChargingHistoryCache. Both lists are ordered by the sessions' own compareTo through
 * sortCallback, whose change callbacks do nothing, so the view learns of new data only through
 * notifyDataSetChanged. Row clicks are passed to the registered SessionClickListener.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import androidx.collection.ArrayMap;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import app.state.ChargingHistoryCache;

import com.evnelio.common.models.selreRo.ApplianceDetail;
import com.evnelio.common.models.selreRo.ApplianceSession;
import com.evnelio.homeautomation.activities.ChargingHistoryAnalyticsView;

import core.AppContextHolder;
import core.FontRes;
import res.IdRes;
import res.LayoutRes;
import app.fonts.FontLoader;
import app.selrero.sessions.SessionClickListener;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

public class ChargingSessionAdapter extends RecyclerView.Adapter<ChargingSessionAdapter.SessionViewHolder> {
    /**
     * Appliances keyed by UUID string; its size decides whether color bars are shown and whether
     * filtering applies. setSessions replaces it by reference.
     */
    private Map<String, ApplianceDetail> appliances;
    private Context context;
    /**
     * allSessions holds everything passed to setSessions, while sessions is the filtered subset
     * that positions and getItemCount refer to. allSessions stays null until setSessions runs.
     */
    private SortedList<ApplianceSession> sessions, allSessions;
    private SessionClickListener clickListener;
    private String timeZoneId;

    public ChargingSessionAdapter(Context context) {
        this.context = context;
        // sortCallback is a field initializer, and all field initializers run before the
        // constructor body, so it is already set here even though it is declared further down.
        sessions = new SortedList<>(ApplianceSession.class, sortCallback);
        appliances = new ArrayMap<>();
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.appliance_charging_session, parent, false);
        SessionViewHolder holder = new SessionViewHolder(listItem);

        // Bar visibility is fixed when the holder is created, using the appliance count at that
        // moment; with zero or one appliance there is nothing to tell apart.
        if (appliances == null || appliances.size() <= 1) {
            holder.colorBar.setVisibility(View.GONE);
        } else {
            holder.colorBar.setVisibility(View.VISIBLE);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(SessionViewHolder holder, int position) {
        // Locale-aware formatter capped at two fraction digits, so 16.09344 is shown as 16.09 with
        // the locale's decimal separator.
        NumberFormat numberOfDigitFormat = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
        numberOfDigitFormat.setMaximumFractionDigits(2);

        ApplianceSession session = sessions.get(position);
        holder.dateText.setText(session.getDate() == null ? "" : session.getDateAndTimeAsString(timeZoneId));
        
        if (ChargingHistoryCache.getInstance().getDisplayMode().equals(ChargingHistoryAnalyticsView.ValueUnit.ENERGY)) {
            // Energy is divided by 1000 before the translated kWh label is added, so 7500 is shown
            // as 7.5; zero is written as a plain "0".
            holder.energyText.setText((session.getEnergy() == 0 ? "0" : numberOfDigitFormat.format(session.getEnergy() / 1000f)) + " " + TranslationManager.getInstance().translate("API_SelreRo_Units_KWH__MAX_10"));
        } else if (ChargingHistoryCache.getInstance().getDisplayMode().equals(ChargingHistoryAnalyticsView.ValueUnit.DISTANCE)) {
            String distanceUnit = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
            
            // In Imperial units the stored distance is shown as is, with the miles label;
            // otherwise it is multiplied by 1.609344 and labeled in km, so 10 becomes 16.09. A
            // distance of -1 blanks both the number and the label, leaving a single space.
            if (distanceUnit != null && distanceUnit.equals("Imperial")) {
                holder.energyText.setText(
                    (session.getDistance() == -1 ? "" : numberOfDigitFormat.format(session.getDistance())) + " " + (session.getDistance() == -1 ? "" : TranslationManager.getInstance().translate("API_SelreRo_Units_Miles__MAX_10")));
            } else {
                holder.energyText.setText(
                    (session.getDistance() == -1 ? "" : numberOfDigitFormat.format(session.getDistance()*1.609344f)) + " " + (session.getDistance() == -1 ? "" : TranslationManager.getInstance().translate("API_SelreRo_Units_Km__MAX_10")));
            }
        }

        // Colors are applied only when several appliances are present, matching the bars made
        // visible in onCreateViewHolder; a missing UUID or unknown appliance leaves the bar's
        // current background.
        if (appliances.size() > 1) {
            String applianceUuid = session.getSiteApplianceUUID();
            if (applianceUuid != null) {
                ApplianceDetail appliance = appliances.get(applianceUuid);
                if (appliance != null) {
                    try {
                    // A color string that raises NumberFormatException is ignored, and the bar
                    // keeps whatever background it had.
                    holder.colorBar.setBackgroundColor(Color.parseColor(appliance.getColor()));
                    } catch (NumberFormatException ex) {}
                }
            }
        }
        
        boolean hasBilling = session.getSiteBillingAccountUUID() != null;
        holder.accountLayout.setVisibility(hasBilling ? View.VISIBLE : View.GONE);
        // The fallback text appears only when a billing account UUID exists but its name is null;
        // without a UUID the layout is hidden anyway.
        holder.accountNameText.setText((hasBilling && session.getSiteBillingAccountName() != null) ? session.getSiteBillingAccountName() : "Unknown Account");

        // The listener field is read at click time, so a listener set after binding still receives
        // clicks; the captured session is the one bound to this row.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onSessionClick(session);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    public void setSessionClickListener(SessionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSessions(Map<String, ApplianceDetail> appliances, List<ApplianceSession> session, long date, long totalEnergy) {
        allSessions = new SortedList<>(ApplianceSession.class, sortCallback);
        allSessions.addAll(session);

        this.appliances = appliances;
        
        // applyFilter reads allSessions, so it must come after allSessions is filled above.
        applyFilter(appliances);
        notifyDataSetChanged();
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    /**
     * Rebuilds sessions from allSessions without notifying the view; setSessions calls
     * notifyDataSetChanged afterwards. Requires setSessions to have run first, since allSessions
     * is null before that.
     */
    public void applyFilter(Map<String, ApplianceDetail> appliances) {
        // Filter only selected, or all if there is at most one appliance
        if (appliances.size() <= 1) {
            sessions = new SortedList<>(ApplianceSession.class, sortCallback);
            for (int i = 0; i < allSessions.size(); i++) {
                sessions.add(allSessions.get(i));
            }
        } else {
            sessions = new SortedList<>(ApplianceSession.class, sortCallback);
            for (int i = 0; i < allSessions.size(); i++) {
                // Flags come from ChargingHistoryCache, keyed by appliance UUID; a session whose
                // appliance has no flag or a false flag is left out.
                Boolean selected = (Boolean) ChargingHistoryCache.getInstance().getApplianceFlags().get(allSessions.get(i).getSiteApplianceUUID());
                if (selected != null && selected == true)
                    sessions.add(allSessions.get(i));
            }
        }
    }

    /**
     * Orders sessions by ApplianceSession.compareTo. The insert, remove, change and move callbacks
     * are empty, so SortedList changes never reach the RecyclerView on their own.
     */
    private SortedList.Callback<ApplianceSession> sortCallback = new SortedList.Callback<ApplianceSession>() {

        @Override
        public void onInserted(int i, int i1) {

        }

        @Override
        public int compare(ApplianceSession o1, ApplianceSession o2) {
            return o1.compareTo(o2);
        }

        @Override
        public void onRemoved(int i, int i1) {

        }

        @Override
        public void onChanged(int i, int i1) {

        }

        @Override
        public boolean areContentsTheSame(ApplianceSession oldItem, ApplianceSession newItem) {
            return oldItem.hashCode() == newItem.hashCode();
        }

        @Override
        public boolean areItemsTheSame(ApplianceSession item1, ApplianceSession item2) {
            // When compare returns 0 for two sessions and their hash codes match, SortedList
            // treats the new one as the same item and replaces the existing one rather than adding
            // it.
            return item1.hashCode() == item2.hashCode();
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {

        }
    };

    /**
     * Looks up the row's views once per inflated layout; titleText gets the bold Montserrat
     * typeface through the adapter's context.
     */
    class SessionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView dateText;
        private TextView energyText;
        private LinearLayout rootLayout;
        private LinearLayout accountLayout;
        private TextView accountNameText;
        private View colorBar;

        SessionViewHolder(View root) {
            super(root);
            rootLayout = (LinearLayout) root.findViewById(IdRes.layout);
            dateText = (TextView) root.findViewById(IdRes.date_text);
            energyText = (TextView) root.findViewById(IdRes.energy_text);
            titleText = (TextView) root.findViewById(IdRes.appliance_title_text);
            accountLayout = (LinearLayout) root.findViewById(IdRes.account_text_layout);
            accountNameText = (TextView) root.findViewById(IdRes.account_text);
            colorBar = (View) root.findViewById(IdRes.color_bar);
            titleText.setTypeface(FontLoader.getFont(context, FontRes.montserrat_bold));
        }
    }
}
