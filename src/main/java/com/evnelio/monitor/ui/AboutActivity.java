/*
 * About screen. onCreate sets a toolbar titled through TranslationManager, shows the installed
 * version name, and fills clickable terms, privacy and rate-app texts from translated HTML. The
 * special-cased flavor gets coloured links and an extra link line; other flavors parse the
 * translations as HTML unchanged. Last, it reads the base URLs of the main and home-automation API
 * clients. It shows them in an environment label unless both match one fixed pair or the special
 * flavor is active.
 */
package com.evnelio.monitor.ui;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evnelio.common.api.MainApiClient;
import com.solaregde.apps.monitoring.R;

import app.dashboard.charts3.TranslationManager;

import api.HomeAutomationApiClient;

import core.AppContextHolder;

import flavor.AppFlavor;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Home appears as an up arrow without the icon; onOptionsItemSelected turns it into a back
        // press.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(TranslationManager.getInstance().translate("API_About"));

        try {
            // If the package info lookup throws NameNotFoundException, only the stack trace is
            // printed and the version label keeps its layout text.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            ((TextView) findViewById(R.id.about_version_name)).setText(versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only this flavor wraps the terms and privacy texts in a font colour tag and builds the
        // about_more text as an explicit anchor; the else branch parses the translations as they
        // are.
        if (AppFlavor.defaultFlavor.equals(AppFlavor.Flavor.viebrockhaus)) {
            ((TextView) findViewById(R.id.about_terms)).setText(Html.fromHtml("<font color='#0050E3'>" + TranslationManager.getInstance().translate("API_About_Terms_Link") + "</font>"));
            ((TextView) findViewById(R.id.about_terms)).setMovementMethod(LinkMovementMethod.getInstance());

            ((TextView) findViewById(R.id.about_privacy)).setText(Html.fromHtml("<font color='#0050E3'>" +  TranslationManager.getInstance().translate("API_About_Privacy_Link") + "</font>"));
            ((TextView) findViewById(R.id.about_privacy)).setMovementMethod(LinkMovementMethod.getInstance());

            TextView textView = (TextView) findViewById(R.id.about_more);
            textView.setText(Html.fromHtml("<font color='#0050E3'> <a href=\"https://www.partner.example/homemanagement-app.html\" >" +
                    TranslationManager.getInstance().translate("API_About_Viebrockhaus")
                    + "</a> </font>"));

            // LinkMovementMethod makes the anchors in the HTML text respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            ((TextView) findViewById(R.id.about_terms)).setText(Html.fromHtml(TranslationManager.getInstance().translate("API_About_Terms_Link")));
            ((TextView) findViewById(R.id.about_terms)).setMovementMethod(LinkMovementMethod.getInstance());

            ((TextView) findViewById(R.id.about_privacy)).setText(Html.fromHtml(TranslationManager.getInstance().translate("API_About_Privacy_Link")));
            ((TextView) findViewById(R.id.about_privacy)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        ((TextView) findViewById(R.id.about_terms)).setHighlightColor(Color.TRANSPARENT);
        ((TextView) findViewById(R.id.about_privacy)).setHighlightColor(Color.TRANSPARENT);
        ((TextView) findViewById(R.id.about_rate_app)).setText(Html.fromHtml(TranslationManager.getInstance().format("API_Rate_Us", AppContextHolder.getInstance().getContext().getPackageName())));
        ((TextView) findViewById(R.id.about_rate_app)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.about_rate_app)).setHighlightColor(Color.TRANSPARENT);

        String mainBaseUrl = com.evnelio.common.api.MainApiClient.getInstance().baseUrl;
        // getApiService builds the client on first use, which reads the home-automation URL.
        HomeAutomationApiClient.getInstance3().getApiService();
        String haBaseUrl = HomeAutomationApiClient.getInstance3().baseUrl;
        // && binds tighter than ||, so the label is hidden when both URLs equal the fixed pair
        // (ignoring case), or whenever the flavor matches. Otherwise it shows both URLs on two
        // lines.
        if (mainBaseUrl.equalsIgnoreCase("https://api.vendor.example/vendor-apigw/api/") && haBaseUrl.equalsIgnoreCase("https://ha.monitoring.vendor.example/api/homeautomation/")
                || AppFlavor.defaultFlavor.equals(AppFlavor.Flavor.viebrockhaus)) {
            ((TextView) findViewById(R.id.about_env)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.about_env)).setText(mainBaseUrl + "\n" + haBaseUrl);
            ((TextView) findViewById(R.id.about_env)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here, as a back press; all other items go to the
        // superclass.
        int id = item.getItemId();
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
