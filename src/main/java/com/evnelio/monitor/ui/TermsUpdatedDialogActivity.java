/*
 * Shows the terms-updated notice as a dialog-styled activity with translated title, body, footer
 * and OK button. The body ends with a tappable, coloured learn-more phrase that opens the
 * translated terms link in a browser when it is a valid URL. Google Analytics and Firebase
 * Analytics events are sent when the dialog appears, when the link is opened and when the activity
 * is destroyed, the last one labelled by whether the OK button closed it.
 */
package com.evnelio.monitor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.monitor.MonitorApplication;
import com.solaregde.apps.monitoring.R;

import events.DeviceSensorManager;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;

public class TermsUpdatedDialogActivity extends Activity {
    private TextView titleText;
    private TextView bodyText;
    private TextView footerText;
    private TextView okButton;
    private FirebaseAnalytics analytics;
    /**
     * Set only by the OK button, so closing any other way, such as with back, is logged as From
     * Other.
     */
    private boolean dismissedByButton = false;

    /**
     * Joins the two translated strings with one space and marks the second as a link. spanStart is
     * the first occurrence of the learn-more text; example: a 20-character Text1 puts it at 21,
     * and both spans cover the next bodyText2.length() characters.
     */
    private void setupLearnMoreLink() {
        String bodyText1 =
            TranslationManager.getInstance().translate("API_Terms_Updated_Dialog_Text1");

        String bodyText2 =
            TranslationManager.getInstance().translate("API_Terms_Updated_Dialog_Learn_More");

        final String bodyText = String.format("%s %s", bodyText1, bodyText2);

        int spanStart = bodyText.indexOf(bodyText2);

        Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(bodyText);
        wordToSpan.setSpan(new ClickableSpan() {
                    public void onClick(View view) {
                        String url = TranslationManager.getInstance().translate("API_Terms_And_Conditions_Link");

                        // A link that fails the URL check does nothing and sends no analytics
                        // event.
                        if(URLUtil.isValidUrl(url)) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);

                            //GA tracking
                            AnalyticsProvider.getInstance().getTracker().send(
                                                    new HitBuilders.EventBuilder("Terms And Conditions", "Opened Link").build());

                            //Firebase Analytics tracking
                            Bundle bundle = new Bundle();
                            analytics.logEvent("Terms_Opened_Link", bundle);
                        }
                    }
                },

                           // Span to add link to
                           spanStart, spanStart + bodyText2.length(),

                           // Span status
                           Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set the color for the span
        ForegroundColorSpan sapnColor = new ForegroundColorSpan(
                ContextCompat.getColor(MonitorApplication.getInstance(), R.color.terms_and_conditions_link));

        // Set the Color Span
        wordToSpan.setSpan(sapnColor,

                           // Start and Ending Point
                           spanStart, spanStart + bodyText2.length(),

                           // Span status
                           Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        this.bodyText.setText(wordToSpan);
        // The ClickableSpan only receives taps once LinkMovementMethod is set.
        this.bodyText.setMovementMethod(LinkMovementMethod.getInstance());
    }


    private void setupViews() {
        setContentView(R.layout.terms_updated_dialog_activity);

        titleText = (TextView)findViewById(R.id.dialog_title);
        titleText.setText(
            TranslationManager.getInstance().translate("API_Terms_Updated_Dialog_Title"));

        okButton = (TextView)findViewById(R.id.ok_close_dialog);
        okButton.setText(TranslationManager.getInstance().translate("API_Dialog_OK"));

        bodyText = (TextView)findViewById(R.id.dialog_text1);
        // bodyText must be bound first, because setupLearnMoreLink writes into it.
        setupLearnMoreLink();

        footerText = (TextView)findViewById(R.id.dialog_text2);
        footerText.setText(
            TranslationManager.getInstance().translate("API_Terms_Updated_Dialog_Text2"));

        okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissedByButton = true;
                        finish();
                    }
                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setupViews, because the link click handler logs through it.
        analytics = FirebaseAnalytics.getInstance(this);

        //GA tracking
        AnalyticsProvider.getInstance().getTracker().send(
                new HitBuilders.EventBuilder("Terms And Conditions", "Dialog Displayed").build());

        //Firebase Analytics tracking
        Bundle bundle = new Bundle();
        analytics.logEvent("Terms_Dialog_Displayed", bundle);
        setupViews();
    }


    @Override
    protected void onDestroy() {
        // The close event is sent on every destroy, whatever the cause, and DeviceSensorManager is
        // unregistered afterwards.
        super.onDestroy();

        //GA tracking
        AnalyticsProvider.getInstance().getTracker().send(
                new HitBuilders.EventBuilder("Terms And Conditions", "Dialog Closed")
                        .setLabel(dismissedByButton ? "From Button" : "From Other").build());

        //Firebase Analytics tracking
        Bundle bundle = new Bundle();
        bundle.putString("action", dismissedByButton ? "From Button" : "From Other");
        analytics.logEvent("Terms_Dialog_Closed", bundle);
        DeviceSensorManager.getInstance().unregister();
    }
}
