/*
 * Lets the user pick a report language and a start and end day, asks the server to build an
 * expense report for that range, downloads the resulting file into the app's Documents folder and
 * hands it to an export dialog. onCreate reads the ids and range from intent extras and clamps
 * them. The date pickers keep startTime and endTime on GMT day boundaries. The generate button
 * runs validateAndGenerate, which enforces a three-month cap and the storage permissions before
 * downloadExpenseReport chains two network calls. The chosen language lives in the
 * selectedLanguage field and in the sp_ev_charger_history preferences, and is refreshed when
 * LocaleListActivity returns for request code 121.
 */
package com.evnelio.homeautomation.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.evnelio.common.models.response.ExpenseReportResponse;
import com.evnelio.common.ui.activities.LocaleListActivity;
import com.evnelio.common.utils.UiUtils;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.dashboard.charts3.TranslationManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.HomeAutomationApiClient;

import dialogs.ExportDialog;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import res.ColorRes;
import res.IdRes;
import res.LayoutRes;

import androidx.core.content.ContextCompat;

import core.AppContextHolder;

public class ExpenseReportSettingsActivity extends AppCompatActivity {

    private RelativeLayout languageLayout;
    private TextView languageText;
    private RelativeLayout startTimeLayout;
    private TextView startTimeText;
    private RelativeLayout endTimeLayout;
    private TextView endTimeText;
    private Button generateButton;
    private FrameLayout loadingView;

    /**
     * Passed unchanged from the site_id extra into generateExpenseReport; it is -1 when the extra
     * is absent.
     */
    private long siteId;
    /**
     * Read from the ev_charger_id extra and sent unchanged with the report request; it is -1 when
     * the extra is absent.
     */
    private long selreRoId;
    /**
     * Earliest allowed start: onCreate raises startTime to it, and the start picker uses its day
     * as the minimum date. When the extra is absent it is -1, so the raise in onCreate leaves any
     * non-negative start unchanged.
     */
    private long firstSessionStartTime;
    /**
     * Report range in epoch milliseconds. Picking a start day sets it to 00:00:00.000 GMT of that
     * day, and picking an end day sets endTime to 23:59:59.999 GMT, so both chosen days are fully
     * included.
     */
    private long startTime;
    private long endTime;
    /**
     * Locale id, en_US by default. It builds the label's translation key, is sent with the report
     * request and chooses the date order in the saved file name.
     */
    private String selectedLanguage;

    /**
     * Matched in onRequestPermissionsResult to resume the download after the storage permission
     * prompt.
     */
    private static final int REQUEST_CODE_PERMISSION_READ_WRITE_EXTERNAL_STORAGE = 900;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the homeowner package changes orientation here: phones are locked to portrait and
        // large tablets are left free to rotate. Any other package keeps its default orientation.
        boolean isTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        if (AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner")) {
            setRequestedOrientation(isTablet ?
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Must come before setupToolbar and bindViews, because both look up views in this layout.
        setContentView(LayoutRes.activity_expense_report_settings_homeowner);

        setupToolbar();
        bindViews();

        if (getIntent() != null) {
            // The start and end extras use -1 as the marker for a missing value, which the checks
            // below replace.
            siteId = getIntent().getLongExtra("site_id", -1);
            selreRoId = getIntent().getLongExtra("ev_charger_id", -1);
            startTime = getIntent().getLongExtra("start_time", -1);
            endTime = getIntent().getLongExtra("end_time", -1);
            firstSessionStartTime = getIntent().getLongExtra("first_session_start_time", -1);

            // A missing start or end defaults to the current moment, which gives a zero-length
            // range until the user picks days.
            if (startTime == -1) {
                startTime = new Date().getTime();
            }
            if (endTime == -1) {
                endTime = new Date().getTime();
            }
            // Keeps the range from starting before the first session.
            if (startTime < firstSessionStartTime) startTime = firstSessionStartTime;

            // todayEnd is the last millisecond of the current GMT day: at 10:00 GMT it is
            // 23:59:59.999 of the same day, and a later endTime from the intent is pulled back to
            // it. Times passed in are otherwise not snapped to day boundaries.
            Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            endCalendar.set(Calendar.HOUR_OF_DAY, 23);
            endCalendar.set(Calendar.MINUTE, 59);
            endCalendar.set(Calendar.SECOND, 59);
            endCalendar.set(Calendar.MILLISECOND, 999);
            long todayEnd = endCalendar.getTimeInMillis();
            if (endTime > todayEnd) endTime = todayEnd;

            updateDateTexts();
        }

        // Read after the intent handling. onActivityResult writes the same file and key, so a
        // language chosen earlier carries over into later launches.
        SharedPreferences prefs = getSharedPreferences("sp_ev_charger_history", MODE_PRIVATE);
        selectedLanguage = prefs.getString("selected_language", "en_US");
        updateLanguageLabel();
    }

    /**
     * Picks the action bar layout by package name, inflates the stub and then looks up the
     * toolbar. The toolbar exists only after inflate, so this order matters. The homeowner package
     * also colors the status bar.
     */
    private void setupToolbar() {
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub actionBarStub = (ViewStub) findViewById(IdRes.stub_action_bar);
        if (isHomeowner) {
            actionBarStub.setLayoutResource(LayoutRes.actionbar_home_automation_homeowner);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorRes.dashboard_monitoring));
        } else {
            actionBarStub.setLayoutResource(LayoutRes.actionbar_monitoring_installer_v2);
        }
        actionBarStub.inflate();

        Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow. Its tap arrives in onOptionsItemSelected as android.R.id.home and
        // goes back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(TranslationManager.getInstance().translate("API_Expense_Report_Title__MAX_30"));
    }

    /**
     * Caches the views, fills the static labels with translations and wires the language row, both
     * date rows and the generate button.
     */
    private void bindViews() {
        languageLayout = findViewById(IdRes.lang_layout);
        languageText = findViewById(IdRes.lang_text);
        startTimeLayout = findViewById(IdRes.start_time_layout);
        startTimeText = findViewById(IdRes.start_time_text);
        endTimeLayout = findViewById(IdRes.end_time_layout);
        endTimeText = findViewById(IdRes.end_time_text);
        generateButton = findViewById(IdRes.generate_button);
        loadingView = findViewById(IdRes.loading_view);

        TextView langLabel = findViewById(IdRes.lang_label);
        TextView startTimeLabel = findViewById(IdRes.start_time_label);
        TextView endTimeLabel = findViewById(IdRes.end_time_label);
        TextView reportDescText = findViewById(IdRes.report_description_text);

        langLabel.setText(TranslationManager.getInstance().translate("API_Expense_Report_Language__MAX_20"));
        startTimeLabel.setText(TranslationManager.getInstance().translate("API_Expense_Report_Start_Time__MAX_20"));
        endTimeLabel.setText(TranslationManager.getInstance().translate("API_Expense_Report_End_Time__MAX_20"));
        reportDescText.setText(TranslationManager.getInstance().translate("API_Expense_Report_Discription__MAX_40"));
        generateButton.setText(TranslationManager.getInstance().translate("API_Expense_Report_Generate_button__MAX_15"));

        // Opens the locale list with the current choice; the result comes back to onActivityResult
        // under request code 121.
        languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExpenseReportSettingsActivity.this, LocaleListActivity.class);
                intent.putExtra("key_chosen_locale", selectedLanguage);
                startActivityForResult(intent, 121);
            }
        });

        // Opens on the GMT day of startTime and lets the user pick any day from the first
        // session's day up to today.
        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.setTimeInMillis(startTime);
                DatePickerDialog dialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                // cal.set(year, month, day) keeps the current time of day, so the
                                // hour through millisecond fields are cleared to land on midnight
                                // GMT.
                                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                cal.set(year, monthOfYear, dayOfMonth);
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                startTime = cal.getTimeInMillis();

                                // A start after the end pulls the end to the last millisecond of
                                // the new start day, making a one-day range. For example, with the
                                // end on the 5th and a start picked on the 9th, the end becomes
                                // 23:59:59.999 GMT on the 9th. An earlier start leaves the end
                                // alone.
                                if (startTime > endTime) {
                                    Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                    endCal.setTimeInMillis(startTime);
                                    endCal.set(Calendar.HOUR_OF_DAY, 23);
                                    endCal.set(Calendar.MINUTE, 59);
                                    endCal.set(Calendar.SECOND, 59);
                                    endCal.set(Calendar.MILLISECOND, 999);
                                    endTime = endCal.getTimeInMillis();
                                }
                                updateDateTexts();
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );

                // maxCal is the current moment, so no future day can be picked.
                Calendar maxCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                Calendar minCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                minCal.setTimeInMillis(firstSessionStartTime);
                dialog.setMinDate(minCal);
                dialog.setMaxDate(maxCal);
                dialog.show(getSupportFragmentManager(), null);
            }
        });

        // The end picker's minimum is the start day, so the end cannot move before the start; its
        // maximum is today.
        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.setTimeInMillis(endTime);
                DatePickerDialog dialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                // The time fields are set to the last millisecond so that the
                                // whole chosen day falls inside the range.
                                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                cal.set(year, monthOfYear, dayOfMonth);
                                cal.set(Calendar.HOUR_OF_DAY, 23);
                                cal.set(Calendar.MINUTE, 59);
                                cal.set(Calendar.SECOND, 59);
                                cal.set(Calendar.MILLISECOND, 999);
                                endTime = cal.getTimeInMillis();
                                updateDateTexts();
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );

                Calendar maxCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                Calendar minCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                minCal.setTimeInMillis(startTime);
                dialog.setMinDate(minCal);
                dialog.setMaxDate(maxCal);
                dialog.show(getSupportFragmentManager(), null);
            }
        });

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndGenerate();
            }
        });
    }

    /**
     * Shows both ends as month name, day and year. The formatter is set to GMT so the displayed
     * day matches the GMT day boundaries stored in startTime and endTime. Month names follow the
     * device's default locale.
     */
    private void updateDateTexts() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        startCal.setTimeInMillis(startTime);
        startTimeText.setText(sdf.format(startCal.getTime()));

        Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        endCal.setTimeInMillis(endTime);
        endTimeText.setText(sdf.format(endCal.getTime()));
    }

    private void updateLanguageLabel() {
        // Builds the key from the locale id; for example, en_US gives API_en_US.
        languageText.setText(TranslationManager.getInstance().translate("API_" + selectedLanguage));
    }

    /**
     * Runs when generate is tapped: it caps the range, checks storage permissions and only then
     * starts the download.
     */
    private void validateAndGenerate() {
        // The report may span at most three months from the start date
        Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        startCal.setTimeInMillis(startTime);
        // Example: for a start at midnight on the 15th, adding three months gives the 15th three
        // months later, and subtracting one day gives the 14th; 23:59:59.999 GMT of that day is
        // the limit. Adding months clamps to the month's last day, so a start on the 31st whose
        // target month has 30 days ends on the 29th.
        startCal.add(Calendar.MONTH, 3);
        startCal.add(Calendar.DAY_OF_YEAR, -1);
        startCal.set(Calendar.HOUR_OF_DAY, 23);
        startCal.set(Calendar.MINUTE, 59);
        startCal.set(Calendar.SECOND, 59);
        startCal.set(Calendar.MILLISECOND, 999);
        long maxEndTime = startCal.getTimeInMillis();

        // An over-long range is not sent. The end is cut back to the limit, the new dates are
        // shown, and the user must tap generate again.
        if (maxEndTime < endTime) {
            String errorMsg = TranslationManager.getInstance().translate("API_Expense_Report_Discription__MAX_40");
            Toast.makeText(ExpenseReportSettingsActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            endTime = maxEndTime;
            updateDateTexts();
            return;
        }

        boolean hasReadPermission = ContextCompat.checkSelfPermission(ExpenseReportSettingsActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasWritePermission = ContextCompat.checkSelfPermission(ExpenseReportSettingsActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // Both permissions must be held. Otherwise they are requested together, and
        // onRequestPermissionsResult picks up the flow under request code 900.
        if (!hasWritePermission || !hasReadPermission) {
            ActivityCompat.requestPermissions(ExpenseReportSettingsActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_PERMISSION_READ_WRITE_EXTERNAL_STORAGE);
        } else {
            downloadExpenseReport();
        }
    }

    /**
     * Makes two chained asynchronous calls. generateExpenseReport builds the report for the stored
     * ids, range and language and returns a status and a file name. downloadFile then fetches that
     * file's bytes, which are saved and offered in the export dialog. Retrofit on Android delivers
     * callbacks on the main thread, so they update views directly. The loading overlay shown here
     * is hidden again on every path that ends the flow.
     */
    private void downloadExpenseReport() {
        loadingView.setVisibility(View.VISIBLE);
        Call<ExpenseReportResponse> call = new HomeAutomationApiClient().getApiService()
                .generateExpenseReport(siteId, selreRoId, startTime, endTime, selectedLanguage);

        call.enqueue(new Callback<ExpenseReportResponse>() {
            @Override
            public void onResponse(Call<ExpenseReportResponse> call, Response<ExpenseReportResponse> response) {
                if (response.isSuccessful()) {
                    ExpenseReportResponse body = response.body();
                    // A FAILED status ends the flow here with an error toast and no download.
                    if (body.getStatus().equals("FAILED")) {
                        String msg = TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong");
                        Toast.makeText(ExpenseReportSettingsActivity.this, msg, Toast.LENGTH_SHORT).show();
                        loadingView.setVisibility(View.GONE);
                        return;

                    }
                    //Continue with downloading the file
                    new HomeAutomationApiClient().getApiService().downloadFile(body.getFileName()).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // The file is written inside this callback, after the overlay has been
                            // hidden.
                            loadingView.setVisibility(View.GONE);
                            if (response.isSuccessful()) {
                                // Saved under one fixed name in the app's Documents folder, so
                                // each download replaces the previous one. A null result means the
                                // copy failed.
                                File file = saveResponseToFile(response.body(), "Expense report.pdf");
                                if (file == null) {
                                    Toast.makeText(ExpenseReportSettingsActivity.this, TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"), Toast.LENGTH_SHORT).show();
                                } else {
                                    showDownloadDialog(file);
                                }
                            } else {
                                Toast.makeText(ExpenseReportSettingsActivity.this, TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            loadingView.setVisibility(View.GONE);
                            Toast.makeText(ExpenseReportSettingsActivity.this, TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"), Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(ExpenseReportSettingsActivity.this, TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<ExpenseReportResponse> call, Throwable t) {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(ExpenseReportSettingsActivity.this, TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Names the copy after the range and passes the source file, destination file and a translated
     * title to ExportDialog.
     */
    private void showDownloadDialog(File file) {
        String dateFormatStr = "ddMMyyyy";
        // en_us in any letter case puts the month first, and any other language puts the day
        // first. A start on the 5th of March gives 0305 followed by the year for en_US, and 0503
        // followed by the year otherwise.
        if (selectedLanguage.equalsIgnoreCase("en_us")){
            dateFormatStr = "MMddyyyy";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatStr);

        Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        startCal.setTimeInMillis(startTime);
        Date startDate = startCal.getTime();

        Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        endCal.setTimeInMillis(endTime);
        Date endDate = endCal.getTime();

        String fileName = "expense_report_" +  sdf.format(startDate) + "_" + sdf.format(endDate) + ".pdf";

        // The destination is in the app's own Downloads folder, separate from the Documents copy
        // written by saveResponseToFile.
        File destFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        ExportDialog dialog = new ExportDialog(ExpenseReportSettingsActivity.this, findViewById(IdRes.selreRo_details_container),
                file, destFile, TranslationManager.getInstance().translate("API_File_Downloaded_Dialog_Expense_Report_Title__MAX_40"), 1);
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resumes the download that validateAndGenerate deferred, once the storage permission prompt
     * for request code 900 returns.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION_READ_WRITE_EXTERNAL_STORAGE) {
            downloadExpenseReport();
        }
    }

    /**
     * Copies the response body into the Documents folder under fileName and returns that file, or
     * null when any read, write or close throws IOException.
     */
    private File saveResponseToFile(ResponseBody body, String fileName) {
        try {
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + File.separator + fileName);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                inputStream = body.byteStream();
                // FileOutputStream truncates an existing file of the same name before writing.
                outputStream = new FileOutputStream(file);

                // read returns the number of bytes filled, or -1 at the end. Only that count is
                // written, because the last chunk is usually partial: a 10000-byte body arrives as
                // 4096, 4096 and 1808 bytes.
                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);
                }

                outputStream.flush();

                return file;
            } catch (IOException e) {
                return null;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Handles the locale list result. On RESULT_OK for request code 121 it stores the chosen id in
     * the field and, with a synchronous commit, in the preferences that onCreate reads, then
     * refreshes the label.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == 121) {
            String selectedLanguageId = data.getStringExtra("key_chosen_locale");
            selectedLanguage = selectedLanguageId;
            SharedPreferences prefs = getSharedPreferences("sp_ev_charger_history", MODE_PRIVATE);
            prefs.edit().putString("selected_language", selectedLanguageId).commit();
            updateLanguageLabel();
        }
    }
}
