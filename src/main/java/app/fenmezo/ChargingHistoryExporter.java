/*
 * Writes charging sessions to a CSV file: a translated header row, then one row per session in the
 * sessions' natural order, holding date, start time, duration, energy, distance, vehicle name and,
 * when billing options are shown, the billing account. exportSessions returns true only when every
 * row has been written and the streams closed without an exception; null inputs, a null session
 * list or any failure while writing give false. buildHeader supplies the first row, and its
 * columns line up with the fields that exportSessions appends to each row. buildFileName and
 * getExportFile only produce names and paths.
 */
package app.fenmezo;

import android.content.Context;

import androidx.recyclerview.widget.SortedList;

import com.evnelio.common.models.LoadDevicesManager;
import com.evnelio.common.models.selreRo.ApplianceDetail;
import com.evnelio.common.models.selreRo.ApplianceSession;
import com.evnelio.common.models.selreRo.ChargingHistoryNew;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dashboard.charts3.TranslationManager;
import app.dashboard.charts3.LocaleProvider;

import app.state.ChargingHistoryCache;

import core.AppContextHolder;

public class ChargingHistoryExporter {
    public static boolean exportSessions(ChargingHistoryNew data, Map<String, ApplianceDetail> appliances,
                                         String filePath, String timeFormat) {
        // Without the session data or the appliance map nothing can be resolved, so no file is
        // touched.
        if (data == null || appliances == null) {
            return false;
        }

        // Locale-aware format with at most two fraction digits, shared by the energy and distance
        // columns.
        NumberFormat decimalFormat = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
        decimalFormat.setMaximumFractionDigits(2);

        String sb = buildHeader();


        List<ApplianceSession> sessions = data.getApplianceSessions();
        // With a null session list no file is created and the method falls through to false.
        if (sessions != null) {
            // Per-appliance visibility flags keyed by appliance UUID, read once and used below to
            // filter rows.
            Map<String, Boolean> flagsMapping = ChargingHistoryCache.getInstance().getApplianceFlags();

            File csvFile = new File(filePath);

            // Parent folders are made first and any earlier export is deleted, so the result holds
            // only this run's rows.
            csvFile.getParentFile().mkdirs();
            if (csvFile.exists()) {
                csvFile.delete();
            }

            try {
                // A failure here is only logged; opening the stream below then fails as well and
                // is caught, giving false.
                csvFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                FileOutputStream out = new FileOutputStream(csvFile);

                // No charset is given, so the platform default encoding is used for the file.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
                writer.write(sb);
                writer.newLine();

                // sessions are sorted by their natural order before being written
                SortedList<ApplianceSession> mItems = new SortedList<>(ApplianceSession.class, new SortedList.Callback<ApplianceSession>() {
                    // Sorting relies entirely on the session's own compareTo.
                    @Override
                    public int compare(ApplianceSession o1, ApplianceSession o2) {
                        return o1.compareTo(o2);
                    }

                    // The list is filled once and only read, so change notifications have nothing
                    // to do.
                    @Override
                    public void onInserted(int position, int count) {
                    }

                    @Override
                    public void onRemoved(int fromPosition, int toPosition) {
                    }

                    @Override
                    public void onChanged(int position, int count) {
                    }

                    @Override
                    public boolean areContentsTheSame(ApplianceSession oldItem, ApplianceSession newItem) {
                        // Sessions that compare equal and share a hash code count as duplicates,
                        // and SortedList.addAll keeps only one of them.
                        return oldItem.hashCode() == newItem.hashCode();
                    }

                    @Override
                    public boolean areItemsTheSame(ApplianceSession oldItem, ApplianceSession newItem) {
                        return oldItem.hashCode() == newItem.hashCode();
                    }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) {
                    }
                });
                mItems.addAll(sessions);

                // Index order in a SortedList is the sorted order, so rows come out in the order
                // given by compareTo.
                for (int i = 0; i < mItems.size(); i++) {
                    ApplianceSession session = mItems.get(i);

                    // The filter applies only when there are several appliances; with one or none
                    // every session is written. A missing flag map skips every row, and a null or
                    // false flag skips that session.
                    if (appliances.size() > 1) {
                        if (flagsMapping == null) {
                            continue;
                        }
                        Boolean show = flagsMapping.get(session.getSiteApplianceUUID());
                        if (show == null || !show) {
                            continue;
                        }
                    }

                    StringBuilder line = new StringBuilder();
                    line.append(session.getDateAsString(false, timeFormat, true));
                    line.append(",");
                    line.append(session.getTimeAsString(timeFormat));
                    line.append(",");
                    String duration;
                    // A zero duration is written as a fixed "00:00" followed by the translated
                    // hours unit.
                    if (session.getDuration() == 0) {
                        duration = "00:00 " + TranslationManager.getInstance().translate("API_SelreRo_Units_Hrs__MAX_10");
                    } else {
                        duration = String.format("%s %s", session.getDurationAsString(), TranslationManager.getInstance().translate("API_SelreRo_Units_Hrs__MAX_10"));
                    }
                    line.append(duration);
                    line.append(",");

                    String energyAdded = "";
                    // The energy is divided by 1000 and labelled in kWh, so 7500 becomes "7.5 kWh"
                    // in an English locale; zero energy leaves an empty quoted field.
                    if (session.getEnergy() != 0) {
                        energyAdded = String.format("%s %s", decimalFormat.format(session.getEnergy() / 1000f), TranslationManager.getInstance().translate("API_SelreRo_Units_KWH__MAX_10"));
                    }
                    // Quoting keeps a locale's comma decimal separator from splitting the CSV
                    // column.
                    line.append("\"" + energyAdded + "\"");
                    line.append(",");

                    String distance;
                    String units;
                    // The unit system is read again for each row. Only the exact value "Imperial"
                    // keeps miles; null or anything else converts to km, so 10 becomes "16.09".
                    String unit = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
                    if (unit != null && unit.equals("Imperial")) {
                        units = TranslationManager.getInstance().translate("API_SelreRo_Units_Miles__MAX_10");
                        distance = decimalFormat.format(session.getDistance());
                    } else {
                        units = TranslationManager.getInstance().translate("API_SelreRo_Units_Km__MAX_10");
                        // miles to kilometers
                        distance = decimalFormat.format(session.getDistance() * 1.609344F);
                    }

                    line.append("\"" + String.format("%s %s", distance, units) + "\"");
                    line.append(",");

                    ApplianceDetail appliance = appliances.get(session.getSiteApplianceUUID());
                    line.append(appliance != null && appliance.getName() != null ? appliance.getName() : "");

                    // Appends the billing column only when buildHeader also added its billing
                    // column heading, keeping rows and header the same width.
                    if (LoadDevicesManager.getInstance().shouldShowBillingOptions()) {
                        line.append(",");

                        if (session.getSiteBillingAccountName() != null) {
                            line.append(session.getSiteBillingAccountName());
                        } else {
                            line.append("");
                        }
                    }

                    writer.write(line.toString());
                    writer.newLine();
                }

                // Closing the writer flushes the buffered rows to the file before success is
                // reported.
                writer.close();
                out.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * The argument becomes the prefix before a month_day_year__hour_minute_second timestamp taken
     * from the default-locale clock, and ".csv" is always the extension.
     */
    public static String buildFileName(String ext) {
        SimpleDateFormat format = new SimpleDateFormat("MM_dd_yyyy__HH_mm_ss", Locale.getDefault());
        return String.format("%s_%s.csv", ext, format.format(Calendar.getInstance().getTime()));
    }

    /**
     * A fixed file name inside the app's external files folder, so each export replaces the last.
     */
    public static String getExportFile(Context context) {
        return context.getExternalFilesDir(null) + File.separator + "EV charging history.csv";
    }

    /**
     * Column order here must match the order in which exportSessions appends fields to each row.
     */
    private static String buildHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append(TranslationManager.getInstance().translate("API_SelreRo_Charging_History_Export_Header_Date"));
        sb.append(",");
        sb.append(TranslationManager.getInstance().translate("API_SelreRo_Charging_History_Export_Header_Start_Time"));
        sb.append(",");
        sb.append(TranslationManager.getInstance().translate("API_SelreRo_Duration"));
        sb.append(",");
        sb.append(TranslationManager.getInstance().translate("API_SelreRo_Energy_Added"));
        sb.append(",");
        sb.append(TranslationManager.getInstance().translate("API_SelreRo_Distance_Added"));
        sb.append(",");
        sb.append(TranslationManager.getInstance().translate("API_SelreRo_Charging_History_Export_Header_Vehicle_Name"));

        if (LoadDevicesManager.getInstance().shouldShowBillingOptions()) {
            sb.append(",");
            sb.append(TranslationManager.getInstance().translate("API_SelreRo_History_Session_Session_Billing_Title__MAX_25"));
        }
        return sb.toString();
    }
}
