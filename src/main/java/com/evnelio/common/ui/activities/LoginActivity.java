/*
 * Runs the login screen. On create it restores the saved API base URLs into MainApiClient. If a
 * session cookie exists outside demo mode it skips the layout and goes straight to the post-login
 * navigator; otherwise it inflates the layout and connects a GoogleApiClient to fetch a saved
 * credential. A login attempt (typed, demo, or auto-filled from a stored credential) enqueues a
 * Retrofit call, and a successful response saves the user and starts a translation sync. The sync
 * result arrives as a Notice on EventBus, which is registered only between onStart and onStop.
 * Only then does the weather-widget check run and the navigator proceed. A hidden tap picker and
 * custom-host dialogs rewrite the base URLs, and every change is persisted by saveEnvironment into
 * this activity's private preferences.
 */
package com.evnelio.common.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.avast.android.dialogs.fragment.ListDialogFragment;
import com.avast.android.dialogs.iface.IListDialogListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.API;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.api.ServicesApiClient;
import com.evnelio.common.models.response.UserResponse;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.QrCodeUtils;
import com.evnelio.common.utils.UiUtils;

import java.util.List;
import java.util.Locale;

import core.AccountLimitState;
import core.AppContextHolder;
import core.ColorIds;
import res.LayoutRes;
import app.webview.StringIds;
import core.ViewIds;
import app.norvomex.NorvoMexSheet;
import api.NorvoMex;
import app.notice.Notice;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.SessionCookieStore;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.dashboard.charts3.UserDataSync;
import app.site.WeatherRepository;

import de.greenrobot.event.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles user login, demo login and developer environment selection.
 */
public class LoginActivity extends AppCompatActivity implements IListDialogListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Preference names under which saveEnvironment writes and onCreate reads the two base URLs.
     * They are fetched from AccountLimitState when the class loads, so that singleton must be
     * usable before anything touches LoginActivity.
     */
    public static String MONITORING_ENVIRONMENT_KEY = AccountLimitState.getInstance().getEnvironmentKey();
    public static String HA_ENVIRONMENT_KEY = AccountLimitState.getInstance().getHaEnvironmentKey();
    public static String EXTRA_ENVIRONMENT_KEY = AccountLimitState.getInstance().getExtraEnvironmentKey();
    /**
     * Preference names for the last hosts typed into the custom environment dialogs. Those dialogs
     * store the hosts in this activity's getPreferences file and use them to prefill the fields
     * the next time a dialog opens.
     */
    public static String CUSTOM_ENVIRONMENT_IP_KEY = "CUSTOM_ENVIRONMENT_IP";
    public static String CUSTOM_HA_MONITOR_IP_KEY = "CUSTOM_HA_MONITOR_ENVIRONMENT_IP";
    public static String CUSTOM_HA_AUTOMATION_IP_KEY = "CUSTOM_HA_HOME_AUTOMATION_ENVIRONMENT_IP";
    // The names the API clients and LoginScreenActivity read the same settings under.
    public static String apiUrlKey = MONITORING_ENVIRONMENT_KEY;
    public static String haUrlKey = HA_ENVIRONMENT_KEY;
    public static String defaultEnvironment = EXTRA_ENVIRONMENT_KEY;
    public static String customEnvironmentIpKey = CUSTOM_ENVIRONMENT_IP_KEY;
    public static String customMonitorIpKey = CUSTOM_HA_MONITOR_IP_KEY;
    public static String customHaIpKey = CUSTOM_HA_AUTOMATION_IP_KEY;
    private Tracker tracker;
    /**
     * Counts translation syncs that reported failure in onEvent. The first three failures each
     * retry the sync and the fourth shows an error; nothing shown here resets the count.
     */
    private int loginFailureCount = 0;
    /**
     * Tap counter for debugTapListener. It is reset to 0 on the eighth tap and whenever a tap
     * arrives too late or from a non-matching username.
     */
    private int debugTapCount = 0;
    /**
     * Time of the previous counted tap in milliseconds. The value 0 means no sequence is in
     * progress, so the next matching tap is always accepted.
     */
    private long lastTapTime = 0;
    /**
     * Application-level context taken when the activity object is constructed. It is used for
     * preferences, locale and cookie calls, while UI calls pass the activity itself.
     */
    private Context context = AppContextHolder.getInstance().getContext();
    private FirebaseAnalytics firebaseAnalytics;
    private String errorMessage;
    /**
     * Fade length shared by startLoginAnimation and showError. It is set in onCreate from the
     * platform's short animation time.
     */
    private int animDuration;
    private ImageView logoView;
    private TextView easterEggView;
    private TextView helpLink;
    private TextView viewOnlyLink;
    // Eight quick taps by an internal user open the environment picker.
    private android.view.View.OnClickListener debugTapListener = new android.view.View.OnClickListener() {
        // The countdown toast is kept so each new one cancels the previous one instead of queuing
        // behind it.
        Toast toast = null;
        @Override
        public void onClick(android.view.View v) {
            // A tap counts only while the typed username ends with the internal domain suffix and
            // either no sequence is running or the previous tap was under 1000 ms ago. Any other
            // tap resets both counters.
            if (usernameField.getText().toString().endsWith("@vendor.example")
                    && (lastTapTime == 0 || System.currentTimeMillis() - lastTapTime < 1000)) {
                debugTapCount++;
                lastTapTime = System.currentTimeMillis();
                // The countdown is shown on taps 5, 6 and 7. For example, tap 5 shows "3 more
                // clicks..." and tap 7 shows "1 more clicks...". The duration 0 is
                // Toast.LENGTH_SHORT.
                if (debugTapCount > 4 && debugTapCount < 8) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(LoginActivity.this, (8 - debugTapCount) + " more clicks...", 0);
                    toast.show();
                }

                // On the eighth tap the counters reset and the picker opens. The chosen label
                // comes back through onListItemSelected, so each item string here must match a
                // case label there exactly.
                if (debugTapCount == 8) {
                    debugTapCount = 0;
                    lastTapTime = 0;

                    new ListDialogFragment.SimpleListDialogBuilder(LoginActivity.this, getSupportFragmentManager())
                            .setCancelable(false)
                            .setCancelableOnTouchOutside(false)
                            .setTitle("Please Select your Running Env.")
                            .setNegativeButtonText(TranslationManager.getInstance().getString("API_Cancel"))
                            .setItems(new String[]{"Production", "Monitoringprod", "Esh", "Esh beta", "Beta", "R&D",
                                    "Home Automation QA", "Home Automation Develop", "Home Automation STAGING", "Test", "NT",
                                    "R&D01", "R&D02", "Beta Chart", "Custom", "Custom HA", "Custom HA Prod", "Autotest10", "Autotest02"})
                            .show();
                }
            } else {
                lastTapTime = 0;
                debugTapCount = 0;
            }
        }
    };
    /**
     * Created only in the no-session branch of onCreate, with auto-manage, so its connect and
     * disconnect follow this activity's lifecycle. It stays null when onCreate takes the
     * session-cookie path.
     */
    private GoogleApiClient apiClient;
    private CredentialRequest credentialRequest;
    /**
     * Taken from the intent extra "arg_close_on_back". When true, back sends the task to the
     * background, and onConnected deletes the credential for the shown username instead of
     * requesting one.
     */
    private boolean closeOnBack;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private android.view.View demoButton;
    private android.view.View publicHomeView;
    private android.view.View loginLinkView;
    private android.view.View signUpView;
    private TextView errorViewText;
    private android.view.View progressView;
    /**
     * Set by setupLayout just before it calls initViews, which reads it to show or hide the
     * public-site and sign-up views. It stays false for the SetApp layout.
     */
    private boolean isMonitoringApp = false;
    /**
     * One listener serves both buttons; the demo flag is derived from the clicked view's id, so
     * any other view using it starts a normal login.
     */
    private android.view.View.OnClickListener loginClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            attemptLogin(v.getId() == ViewIds.demo_button);
        }
    };
    /**
     * Maps the clicked view to a fixed web page by comparing view ids. Each reference is
     * null-checked because a layout may lack some of these views. An unmatched view leaves uri
     * null and nothing opens.
     */
    private android.view.View.OnClickListener linkClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            String uri = null;
            if (loginLinkView != null && v.getId() == loginLinkView.getId()) {
                uri = "https://monitoring.vendor.example/web/p/login?sendMail=true";
            } else if (publicHomeView != null && v.getId() == publicHomeView.getId()) {
                uri = "https://monitoringpublic.vendor.example/web/p/home/public";
            } else if (signUpView != null && v.getId() == signUpView.getId()) {
                uri = "https://monitoringpublic.vendor.example/web/p/createSelfNewInstaller";
            } else if (helpLink != null && v.getId() == helpLink.getId()) {
                uri = "https://monitoringpublic.vendor.example/web/p/createSelfNewInstaller";
            }
            if (!TextUtils.isEmpty(uri)) {
                UiUtils.openUrlInBrowser(uri, LoginActivity.this);
            }
        }
    };
    /**
     * Event times of the last volume-up and volume-down presses. onKeyDown compares them to detect
     * both keys being pressed close together.
     */
    private long volumeUpTime;
    private long volumeDownTime;

    /**
     * Both callers pass a Completion that moves past the login screen, so this check always runs
     * between a confirmed session and navigation.
     */
    private void checkWeatherWidget(final Completion completion) {
        fetchWeatherWidgetEnabled(completion);
    }

    /**
     * Asks the services API about the weather widget. Whatever the outcome, it stores a flag in
     * WeatherRepository and then runs the completion exactly once, so a failed request never
     * blocks navigation. Failure, a non-2xx response or a null body stores true. A usable body
     * stores its negation, so a body of true stores false.
     */
    private void fetchWeatherWidgetEnabled(final Completion completion) {
        ServicesApiClient.getInstance().getWeatherService().isWeatherWidgetEnabled("Monitoring").enqueue(new Callback<Boolean>() {
            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                Log.d("LoginActivity", "Can't get isWeatherWidgetEnabled. reason: " + (t.getMessage() != null ? t.getMessage() : "Unknown error"));
                WeatherRepository.setWidgetEnabled(true);
                if (completion != null) {
                    completion.execute();
                }
            }

            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if (response.isSuccessful() && response.body() != null) {
                    WeatherRepository.setWidgetEnabled(!response.body());
                } else {
                    WeatherRepository.setWidgetEnabled(true);
                }
                if (completion != null) {
                    completion.execute();
                }
            }
        });
    }

    /**
     * Picks a locale string from the supported list. The plain toString form is tried first, then
     * the language tag with dashes turned into underscores, and "en_US" is the last resort. The
     * two forms differ for script locales: zh-Hans-CN gives "zh_CN_#Hans" from toString but
     * "zh_Hans_CN" from the converted tag. For example, en_GB with neither form listed resolves to
     * "en_US".
     */
    private String resolveLocale() {
        Locale locale = Locale.getDefault();
        String localeString = locale != null ? locale.toString() : "";
        String languageTag = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                && locale != null) {
            languageTag = locale.toLanguageTag();
            if (!TextUtils.isEmpty(languageTag)) {
                languageTag = languageTag.replace("-", "_");
            }
        }

        List<String> availableLocales = AppContextHolder.getInstance().getSupportedLocales();
        String selectedLocale = localeString;
        if (!availableLocales.contains(selectedLocale)) {
            if (availableLocales.contains(languageTag)) {
                selectedLocale = languageTag;
            } else {
                selectedLocale = "en_US";
            }
        }
        return selectedLocale;
    }

    /**
     * Builds the two-part labels "prefix action" for the sign-up and view-only links. The colour
     * span covers only the first part, from 0 to the prefix length, so a 10-character prefix
     * colours characters 0 to 9.
     */
    private void setupLinks() {
        helpLink = findViewById(ViewIds.sign_up_link);
        if(helpLink != null) {
            String hardcodedPart = getString(StringIds.sign_up_prefix);
            String dynamicPart = getString(StringIds.sign_up_action);
            String finalText = String.format("%s %s", hardcodedPart, dynamicPart);

            SpannableString spannable = new SpannableString(finalText);
            spannable.setSpan(
                    new ForegroundColorSpan(getResources().getColor(ColorIds.link_highlight)),
                    0,
                    hardcodedPart.length(),
                    0
            );
            helpLink.setText(spannable);
            helpLink.setOnClickListener(linkClickListener);
        }
        viewOnlyLink = findViewById(ViewIds.view_only_link);
        if (viewOnlyLink != null) {
            viewOnlyLink.setVisibility(android.view.View.VISIBLE);
            String hardcodedPart = getString(StringIds.view_only_prefix);
            String dynamicPart = getString(StringIds.view_only_action);
            String finalText = String.format("%s %s", hardcodedPart, dynamicPart);

            SpannableString spannable = new SpannableString(finalText);
            spannable.setSpan(
                    new ForegroundColorSpan(getResources().getColor(ColorIds.link_highlight)),
                    0,
                    hardcodedPart.length(),
                    0
            );
            viewOnlyLink.setText(spannable);

            // Enters view-only mode and switches the translation locale before comparing. If the
            // stored view-only locale equals the current one and translations are loaded, it
            // proceeds at once. Otherwise it shows progress and starts a sync; the result reaches
            // onEvent, which stores the locale and proceeds, or on failure leaves view-only mode
            // and shows a toast.
            viewOnlyLink.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    FileLogger.logDebug("LoginActivity: SetApp View Only Mode Clicked");
                    LocaleProvider.getInstance().setViewOnlyMode(true);
                    String currentLocale = LocaleProvider.getInstance().getViewOnlyLocale();
                    String selectedLocale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()).toString();
                    TranslationManager.getInstance().changeLocale(AppContextHolder.getInstance().getContext(), selectedLocale);

                    // check if we have translations already
                    if (TextUtils.equals(selectedLocale, currentLocale) && TranslationManager.getInstance().hasTranslations()) {
                        FileLogger.logDebug("Contains Translations For Locale: " + selectedLocale + ", Proceeding..");
                        AccountLimitState.getInstance().getLoginNavigator().proceedAfterLogin(LoginActivity.this);
                        return;
                    }

                    // A null stored view-only locale means none was saved yet, so the sync uses
                    // the device locale resolved against the supported list.
                    if (currentLocale == null) {
                        // fall back to the device locale
                        currentLocale = resolveLocale();
                    }

                    FileLogger.logDebug("Trying to fetch view only locale translations: " + currentLocale);
                    progressView.setVisibility(android.view.View.VISIBLE);
                    UserDataSync.getInstance().syncTranslations(currentLocale);
                }
            });
        }

        // The title text shares debugTapListener with the logo, so taps on either count toward the
        // same sequence.
        easterEggView = findViewById(ViewIds.title_text);
        if(easterEggView != null) {
            easterEggView.setOnClickListener(debugTapListener);
        }
    }

    /**
     * Reads a pending dynamic link from the launch intent. Both listeners are bound to this
     * activity, so they are dropped when it stops. Only a non-null link is logged and handed to
     * QrCodeUtils as a string; a missing link does nothing, and a failure is only logged.
     */
    private void handleDynamicLink() {
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                if (pendingDynamicLinkData != null) {
                    Uri deepLink = pendingDynamicLinkData.getLink();

                    if (deepLink != null) {
                        FileLogger.logDebug("deepLink: " + deepLink);
                        QrCodeUtils.saveQrIfPresent(deepLink.toString());
                    }
                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                FileLogger.logDebug(" \"getDynamicLink:onFailure  " + e.getMessage());
            }
        });
    }

    private void initViews() {
        // Every id in HIDDEN_VIEW_IDS must exist in the inflated layout, because the lookup result
        // is used without a null check.
        for (int i = 0; i < AccountLimitState.HIDDEN_VIEW_IDS.size(); i++) {
            findViewById(AccountLimitState.HIDDEN_VIEW_IDS.get(i)).setVisibility(android.view.View.GONE);
        }

        // The username and password fields and their layouts, the error text and the progress view
        // are later used without null checks, so every layout passed to setupLayout must contain
        // them. The buttons and links are optional.
        usernameField = findViewById(ViewIds.username_field);
        usernameLayout = findViewById(ViewIds.username_layout);
        passwordLayout = findViewById(ViewIds.password_layout);
        passwordField = findViewById(ViewIds.password_field);
        loginButton = findViewById(ViewIds.login_button);
        demoButton = findViewById(ViewIds.demo_button);
        errorViewText = findViewById(ViewIds.error_text);
        ProgressBar pb = findViewById(ViewIds.progress_bar);
        loginLinkView = findViewById(ViewIds.forgot_password_link);
        publicHomeView = findViewById(ViewIds.public_site_button);
        signUpView = findViewById(ViewIds.sign_up_button);
        progressView = findViewById(ViewIds.progress_layout);
        logoView = findViewById(ViewIds.logo_image);
        findViewById(ViewIds.login_container);

        setupLinks();

        if (loginButton != null) {
            loginButton.setOnClickListener(loginClickListener);
        }

        if (demoButton != null) {
            demoButton.setOnClickListener(loginClickListener);
        }

        if (loginLinkView != null) {
            loginLinkView.setOnClickListener(linkClickListener);
        }

        if (publicHomeView != null) {
            publicHomeView.setVisibility(this.isMonitoringApp ? android.view.View.VISIBLE : android.view.View.GONE);
            publicHomeView.setOnClickListener(linkClickListener);
        }

        if (signUpView != null) {
            signUpView.setVisibility(this.isMonitoringApp ? android.view.View.VISIBLE : android.view.View.GONE);
            signUpView.setOnClickListener(linkClickListener);
        }

        // The field is prefilled with the last username stored by LocaleProvider. This also
        // decides whether the tap sequence can start and which credential onConnected may delete.
        usernameField.setText(LocaleProvider.getInstance().getLastUsername(getApplicationContext()));
        // This watcher and the password one only clear a shown error once the field has text;
        // attemptLogin is what sets the errors.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int a, int b, int c) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                if (arg0.length() > 0) {
                    usernameLayout.setError(null);
                }
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int a, int b, int c) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                if (arg0.length() > 0) {
                    passwordLayout.setError(null);
                }
            }
        });

        // Any editor action on the password field submits a normal login whatever its action id,
        // and returning true consumes the event.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                attemptLogin(false);
                return true;
            }
        });

        // The logo counts toward the same tap sequence as the title text.
        if (logoView != null) {
            logoView.setOnClickListener(debugTapListener);
        }
    }

    /**
     * Only a colon is rejected, because the dialogs append their own port. "myhost" passes and
     * "myhost:8080" fails; an empty string also passes.
     */
    private boolean isPlainHost(String h) {
        return !h.contains(":");
    }

    /**
     * Copies the two account flags from the "AccountLimitation" preferences into
     * AccountLimitState; each flag defaults to false when it was never written.
     */
    private void loadAccountLimitation() {
        SharedPreferences pref = getSharedPreferences("AccountLimitation", MODE_PRIVATE);
        AccountLimitState.getInstance().setLimitedAccount(pref.getBoolean("limitedAccount", false));
        AccountLimitState.getInstance().setPendingApprovalAccount(pref.getBoolean("pendingApprovalAccount", false));
    }

    /**
     * Called when the credential request succeeds. The stored id and password replace the field
     * contents and are submitted at once as a normal login.
     */
    private void fillCredentials(Credential credentials) {
        usernameField.setText(credentials.getId());
        passwordField.setText(credentials.getPassword());
        attemptLogin(false);
    }

    /**
     * Fades the progress view in from alpha 0. The listener is cleared because a view's animator
     * keeps its last listener, so the hide-on-end listener from an earlier showError would
     * otherwise hide the progress view again. The button stays unclickable until showError
     * re-enables it. A shown error is faded to alpha 0 but keeps VISIBLE.
     */
    private void startLoginAnimation() {
        Log.e("loginFragment", "onLoginStarted");
        progressView.setVisibility(android.view.View.VISIBLE);

        progressView.setAlpha(0);
        progressView.animate()
                .alpha(1)
                .setDuration(animDuration)
                .setListener(null)
                .start();
        loginButton.setClickable(false);

        if (errorViewText.getVisibility() == android.view.View.VISIBLE) {

            errorViewText.animate().alpha(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                }
            });
        }
    }

    /**
     * A 2xx response with a user whose locale is non-empty is checked against this app's service
     * name first. If the user's service list exists and lacks it, a toast is shown and the user is
     * marked logged out. Otherwise the user is saved, a locale is stored and a translation sync is
     * started on every branch; only the credential-resolution path defers it to onActivityResult.
     * A 2xx response without a user or locale changes nothing here, leaving progress shown and the
     * button unclickable.
     */
    private void handleLoginResponse(Call<UserResponse> call, Response<UserResponse> response, String password) {
        if (response.isSuccessful()) {
            final UserResponse user = response.body();
            if (user != null && !TextUtils.isEmpty(user.locale)) {
                if (user.services != null && !user.services.contains(AppContextHolder.getInstance().getServiceName())) {
                    ToastHelper.getInstance().show("User not allowed to use " + AppContextHolder.getInstance().getAppName(), 1);
                    AccountLimitState.getInstance().getLoginNavigator().setLoggedIn(false);
                    return;
                } else {
                    UserDataSync.saveUserDetails(user);

                    // A demo call is recognised only if its request URL contains "demologin". A
                    // demo login stores the device-derived locale instead of the account's locale.
                    final boolean isDemoLogin = call.request().url().toString().contains("demologin");
                    if (isDemoLogin) {
                        LocaleProvider.getInstance().saveLocale(context, LocaleProvider.getInstance().getLocale(this).toString());
                    } else {
                        LocaleProvider.getInstance().saveLocale(context, user.locale);
                    }

                    if (!isDemoLogin) {
                        // The credential is saved only for real logins and only while apiClient is
                        // connected; otherwise translations sync straight away. The password is
                        // the value captured when the attempt started, not a fresh read of the
                        // field.
                        if (apiClient.isConnected()) {
                            Credential credentials = new Credential.Builder(user.email)
                                    .setPassword(password)
                                    .build();
                            Auth.CredentialsApi.save(apiClient, credentials).setResultCallback(new ResultCallback<Result>() {
                                @Override
                                public void onResult(Result credentialsResult) {
                                    Status status = credentialsResult.getStatus();
                                    if (status.isSuccess()) {
                                        // save success
                                        UserDataSync.getInstance().syncTranslations(user.locale);
                                    } else {
                                        if (status.hasResolution()) {
                                            // resolution is needed
                                            try {
                                                // Request code 5 is the value onActivityResult
                                                // checks to resume with a translation sync after the
                                                // save dialog closes.
                                                status.startResolutionForResult(LoginActivity.this, 5);
                                            } catch (IntentSender.SendIntentException e) {
                                                UserDataSync.getInstance().syncTranslations(user.locale);
                                            }
                                        } else {
                                            UserDataSync.getInstance().syncTranslations(user.locale);
                                        }
                                    }
                                }
                            });
                        } else {
                            UserDataSync.getInstance().syncTranslations(user.locale);
                        }
                    } else {
                        UserDataSync.getInstance().syncTranslations(LocaleProvider.getInstance().getLocale(context).toString());
                    }
                }
            }
        } else {
            Log.e("Login", "mLoginCallback - onResponse");
            showError(getString(StringIds.login_failed));
        }
    }

    private void showCustomEnvironmentDialog() {
        // Reads the stored host from this activity's private preferences, the same file onCreate
        // and saveEnvironment use.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        String customEnv = prefs.getString(CUSTOM_ENVIRONMENT_IP_KEY, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        android.view.View dialogView = getLayoutInflater().inflate(LayoutRes.dialog_custom_environment, null);
        builder.setView(dialogView);

        EditText ipText = dialogView.findViewById(ViewIds.custom_ip_field);
        if (customEnv != null) {
            ipText.setText(customEnv);
        }

        LinearLayout acceptLayout = dialogView.findViewById(ViewIds.dialog_ok_layout);
        LinearLayout cancelLayout = dialogView.findViewById(ViewIds.dialog_cancel_layout);

        AlertDialog dialog = builder.create();
        // Not cancelable, so only the OK or cancel areas of the inflated layout close it.
        dialog.setCancelable(false);

        cancelLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });
        acceptLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                String ip = ipText.getText().toString().trim();
                if (isPlainHost(ip)) {
                    String url = String.format("http://%s:8080/apigw/api/", ip);
                    MainApiClient.getInstance().setBaseUrl(url);
                    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(CUSTOM_ENVIRONMENT_IP_KEY, ip);
                    editor.commit();
                    saveEnvironment();
                    dialog.dismiss();
                    ToastHelper.getInstance().show("Custom Environment updated to: " + ip, Toast.LENGTH_LONG, false);
                } else {
                    ToastHelper.getInstance().show("Please insert a valid IP address", Toast.LENGTH_LONG, false);
                }
            }
        });

        dialog.show();
    }

    /**
     * Takes separate monitor and home-automation hosts and prefills both from their stored values.
     * The refresh field always starts at "200" rather than a stored value.
     */
    private void showCustomMonitorDialog() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        String customMonitorEnv = prefs.getString(CUSTOM_HA_MONITOR_IP_KEY, null);
        String customHAEnv = prefs.getString(CUSTOM_HA_AUTOMATION_IP_KEY, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        android.view.View dialogView = getLayoutInflater().inflate(LayoutRes.dialog_custom_ha_environment, null);
        builder.setView(dialogView);

        EditText ipText = dialogView.findViewById(ViewIds.monitor_ip_field);
        EditText haIpText = dialogView.findViewById(ViewIds.ha_ip_field);
        EditText refreshTimeText = dialogView.findViewById(ViewIds.refresh_duration_field);
        refreshTimeText.setText("200");

        if (customMonitorEnv != null) {
            ipText.setText(customMonitorEnv);
        }

        if (customHAEnv != null) {
            haIpText.setText(customHAEnv);
        }

        LinearLayout acceptLayout = dialogView.findViewById(ViewIds.dialog_ok_layout);
        LinearLayout cancelLayout = dialogView.findViewById(ViewIds.dialog_cancel_layout);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);

        cancelLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });
        acceptLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                String ip = ipText.getText().toString().trim();
                String haIp = haIpText.getText().toString().trim();
                // Both hosts must pass the colon check. The monitor URL uses port 8080 and the HA
                // URL port 8083, and the refresh duration is parsed from the field's text.
                if (isPlainHost(ip) && isPlainHost(haIp)) {
                    String url = String.format("http://%s:8080/apigw/api/", ip);
                    String haUrl = String.format("http://%s:8083/api/homeautomation/", haIp);
                    int refreshDuration = Integer.valueOf(refreshTimeText.getText().toString());

                    MainApiClient.getInstance().setUrls(url, haUrl);
                    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(CUSTOM_HA_MONITOR_IP_KEY, ip);
                    editor.putString(CUSTOM_HA_AUTOMATION_IP_KEY, haIp);
                    // The refresh duration goes to the default shared preferences under
                    // "custom_ha_refresh_duration", a different file from the host keys. Both
                    // editors commit synchronously before saveEnvironment rebuilds the clients.
                    SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                    SharedPreferences.Editor defaultSharedPreferencesEditor = appPrefs.edit();
                    defaultSharedPreferencesEditor.putInt("custom_ha_refresh_duration", refreshDuration);
                    editor.commit();
                    defaultSharedPreferencesEditor.commit();
                    saveEnvironment();
                    dialog.dismiss();
                    ToastHelper.getInstance().show("Custom Monitor Environment updated to: " + ip
                            + "\nCustom Home Automation Environment updated to: " + haIp, Toast.LENGTH_LONG, false);
                } else {
                    ToastHelper.getInstance().show("Please insert a valid IP address", Toast.LENGTH_LONG, false);
                }
            }
        });

        dialog.show();
    }

    /**
     * Reuses the custom HA layout with the monitor field fixed to "PROD" and disabled; that text
     * is never read. On OK the monitor URL is a fixed production base, and only the HA host and
     * the refresh duration are stored.
     */
    private void showCustomHaDialog() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        String customHAEnv = prefs.getString(CUSTOM_HA_AUTOMATION_IP_KEY, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        android.view.View dialogView = getLayoutInflater().inflate(LayoutRes.dialog_custom_ha_environment, null);
        builder.setView(dialogView);

        EditText ipText = dialogView.findViewById(ViewIds.monitor_ip_field);
        EditText haIpText = dialogView.findViewById(ViewIds.ha_ip_field);
        EditText refreshTimeText = dialogView.findViewById(ViewIds.refresh_duration_field);
        refreshTimeText.setText("200");

        ipText.setText("PROD");
        ipText.setEnabled(false);
        if (customHAEnv != null) {
            haIpText.setText(customHAEnv);
        }

        LinearLayout acceptLayout = dialogView.findViewById(ViewIds.dialog_ok_layout);
        LinearLayout cancelLayout = dialogView.findViewById(ViewIds.dialog_cancel_layout);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);

        cancelLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });
        acceptLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                String haIp = haIpText.getText().toString().trim();
                if (isPlainHost(haIp)) {
                    String haUrl = String.format("http://%s:8083/api/homeautomation/", haIp);
                    int refreshDuration = Integer.valueOf(refreshTimeText.getText().toString());

                    MainApiClient.getInstance().setUrls("https://api.vendor.example/apigw/api/", haUrl);
                    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(CUSTOM_HA_AUTOMATION_IP_KEY, haIp);
                    SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                    SharedPreferences.Editor defaultSharedPreferencesEditor = appPrefs.edit();
                    defaultSharedPreferencesEditor.putInt("custom_ha_refresh_duration", refreshDuration);
                    editor.commit();
                    defaultSharedPreferencesEditor.commit();
                    saveEnvironment();
                    dialog.dismiss();
                    ToastHelper.getInstance().show("Custom Home Automation Environment updated to: " + haIp, Toast.LENGTH_LONG, false);
                } else {
                    ToastHelper.getInstance().show("Please insert a valid IP address", Toast.LENGTH_LONG, false);
                }
            }
        });

        dialog.show();
    }

    /**
     * Updates the platform security provider through Google Play services before onCreate makes
     * any network call. A repairable error shows the Play services dialog with request code 0;
     * unavailability is only logged and startup continues.
     */
    private void installSecurityProvider(final Activity activity) {
        try {
            ProviderInstaller.installIfNeeded(activity);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.showErrorDialogFragment(e.getConnectionStatusCode(), activity, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    /**
     * Writes MainApiClient.baseUrl under the monitoring key and MainApiClient.userName under the
     * HA key, and onCreate reads those two keys back on the next start. The commit is synchronous,
     * then the clients are rebuilt from baseUrl and initBaseUrl runs.
     */
    private void saveEnvironment() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LoginActivity.MONITORING_ENVIRONMENT_KEY, MainApiClient.getInstance().baseUrl);
        editor.putString(LoginActivity.HA_ENVIRONMENT_KEY, MainApiClient.getInstance().userName);
        editor.commit();
        MainApiClient.getInstance().buildClients(MainApiClient.getInstance().baseUrl);
        MainApiClient.getInstance().initBaseUrl();
    }

    /**
     * The layout is chosen by app name, compared case-insensitively. isMonitoringApp is set only
     * for the non-SetApp layout, and it must be set before initViews reads it.
     */
    public void setupLayout() {
        if (AppContextHolder.getInstance().getAppName().equalsIgnoreCase("SetApp")) {
            this.setContentView(LayoutRes.activity_login_setapp);
        } else {
            this.setContentView(LayoutRes.activity_login);
            this.isMonitoringApp = AppContextHolder.getInstance().getAppName().equalsIgnoreCase("MonitoringApplication") ? true : false;
        }
        initViews();
    }

    /**
     * Applies the chosen environment. Some labels set both URLs, some only the main base, and a
     * few also the services base. The custom labels open dialogs that apply their own URLs on OK.
     * An unmatched label changes nothing, but saveEnvironment still runs.
     */
    @Override
    public void onListItemSelected(CharSequence text, int position, int id) {
        String choice = text.toString();
        switch (choice) {
            case "Production":
                MainApiClient.getInstance().setUrls("https://api.vendor.example/apigw/api/", "https://ha.monitoring.vendor.example/api/homeautomation/");
                ServicesApiClient.getInstance().setBaseUrl("https://monitoring.vendor.example/services/");
                break;
            case "Esh":
                MainApiClient.getInstance().setUrls("https://esh.vendor.example/apigw/api/", "https://ha.monitoring.vendor.example/api/homeautomation/");
                break;
            case "Esh beta":
                MainApiClient.getInstance().setBaseUrl("https://esh-monitoringbeta.vendor.example/apigw/api/");
                break;
            case "Beta":
                MainApiClient.getInstance().setUrls("https://monitoringbeta.vendor.example/apigw/api/", "https://ha.monitoringbeta.vendor.example/api/homeautomation/");
                break;
            case "Beta Chart":
                MainApiClient.getInstance().setBaseUrl("https://monitoringstg.vendor.example/apigw/api/");
                ServicesApiClient.getInstance().setBaseUrl("https://monitoringstg.vendor.example/services/");
                break;
            case "Home Automation QA":
                MainApiClient.getInstance().setUrls("https://hamonitoring01.vendor.example/apigw/api/", "http://frontend-qa.home-automation.develop.vendor.example:80/");
                break;
            case "Home Automation Develop":
                MainApiClient.getInstance().setUrls("https://hamonitoring01.vendor.example/apigw/api/", "http://frontend.home-automation.develop.vendor.example:80/");
                break;
            case "Home Automation STAGING":
                MainApiClient.getInstance().setUrls("https://api.vendor.example/apigw/api/", "https://ha-esh-stg.monitoring.vendor.example/api/homeautomation/");
                break;
            case "Custom HA Prod":
                showCustomHaDialog();
                break;
            case "Monitoringprod":
                MainApiClient.getInstance().setBaseUrl("https://monitoringprod.vendor.example/apigw/api/");
                break;
            case "R&D":
                MainApiClient.getInstance().setBaseUrl("https://rnd.vendor.example/apigw/api/");
                ServicesApiClient.getInstance().setBaseUrl("https://rnd.vendor.example/services/");
                break;
            case "R&D01":
                MainApiClient.getInstance().setBaseUrl("http://rnd01-fe.vendor.example:8080/apigw/api/");
                break;
            case "R&D02":
                MainApiClient.getInstance().setBaseUrl("http://rnd02-fe.vendor.example:8080/apigw/api/");
                break;
            case "NT":
                MainApiClient.getInstance().setBaseUrl("https://nt1.vendor.example/apigw/api/");
                break;
            case "Test":
                MainApiClient.getInstance().setBaseUrl("http://autotest03-fe.vendor.example:8080/apigw/api/");
                break;
            case "Autotest10":
                MainApiClient.getInstance().setBaseUrl("http://autotest10-fe.vendor.example:8080/apigw/api/");
                break;
            case "Autotest02":
                MainApiClient.getInstance().setBaseUrl("http://autotest02-fe.vendor.example:8080/apigw/api/");
                break;
            case "Custom":
                showCustomEnvironmentDialog();
                break;
            case "Custom HA":
                showCustomMonitorDialog();
                break;
        }
        // This runs for every label, including the dialog ones, so the current URLs are saved and
        // the clients rebuilt before the user confirms a dialog.
        saveEnvironment();
    }

    /**
     * Clears field errors, then turns cookies on and wipes the stored ones so the new login starts
     * without an old session. A normal login needs both fields non-empty, and demo mode is
     * switched off as soon as either has text. A demo login skips validation, sets demo mode and
     * records an analytics event. Only an uncancelled attempt hides the keyboard and, when online,
     * starts the request.
     */
    public void attemptLogin(boolean demo) {

        // Reset errors.
        usernameLayout.setError(null);
        passwordLayout.setError(null);

        String username = "";
        String password = "";
        boolean cancel = false;

        // enable cookies
        SessionCookieStore.getInstance().setEnabled(true);
        SessionCookieStore.getInstance().clearCookies(AppContextHolder.getInstance().getContext());

        if (!demo) {
            // Store values at the time of the login attempt.
            username = usernameField.getText().toString();
            password = passwordField.getText().toString();

            if (username.length() == 0) {
                usernameLayout.setError(getString(StringIds.username_required));
                cancel = true;
            } else {
                LocaleProvider.getInstance().setDemoMode(context, false);
            }

            if (password.length() == 0) {
                passwordLayout.setError(getString(StringIds.password_required));
                cancel = true;
            } else {
                LocaleProvider.getInstance().setDemoMode(context, false);
            }

            // This username, compared case-insensitively, points both base URLs at fixed hosts and
            // persists them before the auth service is fetched, so the request goes to those
            // hosts. It runs even when the password is empty.
            if (username.toLowerCase().equals("tester@vendor.example")) {
                String url = String.format("http://%s:8080/apigw/api/", "10.50.50.59");
                String haUrl = String.format("http://%s:8083/api/homeautomation/", "10.50.50.100");

                MainApiClient.getInstance().setUrls(url, haUrl);
                saveEnvironment();
            }
        } else {
            if (demo) {
                LocaleProvider.getInstance().setDemoMode(context, true);
                tracker.send(new HitBuilders.EventBuilder("Ui Action", "Button Press").setLabel("Demo Button").build());

                Bundle bundle = new Bundle();
                bundle.putString("action", "Demo Button");
                firebaseAnalytics.logEvent("Ui_Button_Press", bundle);
            }
        }

        if (!cancel) {
            // hide keyboard.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

            if (NetworkChecker.getInstance().isConnected(context)) {
                startLoginAnimation();

                // perform the user login attempt.
                API.AuthService service = MainApiClient.getInstance().getAuthService();

                Call<UserResponse> call;
                // The demo endpoint depends on the app name and receives the device locale string.
                // A normal login calls signUp with the typed credentials.
                if (demo) {
                    if (AppContextHolder.getInstance().getAppName().equalsIgnoreCase("MonitoringApplication")) {
                        call = service.monitorDemoLogin(Locale.getDefault().toString());
                    } else {
                        call = service.demoLogin(Locale.getDefault().toString());
                    }
                } else {
                    call = service.signUp(username, password);
                }

                // A final copy is needed for the anonymous callback, which forwards it to
                // handleLoginResponse for credential saving.
                final String psswd = password;
                call.enqueue(new Callback<UserResponse>() {
                    @Override
                    public void onFailure(Call<UserResponse> call, Throwable t) {
                        t.fillInStackTrace();
                        Log.e("Login", "mLoginCallback - onFailure: " + t.getMessage());
                        // A login error is shown only when neither connectivity helper claims the
                        // failure. When one does, progress is hidden and the button re-enabled
                        // without error text.
                        if ((!UiUtils.checkNoInternetAndNotify(false))
                                && (!UiUtils.handleNoInternetError(t.getMessage(), false))) {
                            showError(getString(StringIds.login_failed));
                        } else {
                            progressView.setVisibility(android.view.View.GONE);
                            loginButton.setClickable(true);
                        }
                    }

                    @Override
                    public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                        handleLoginResponse(call, response, psswd);
                    }
                });
            } else {
                // Offline, no animation has started, so the button stays clickable and only a
                // toast appears.
                Toast.makeText(this, StringIds.no_connection, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A non-empty message fades the progress view out, and only when that fade ends is the view
     * hidden and the button re-enabled; the error text fades in meanwhile. A null or empty message
     * resets everything immediately and makes the error text invisible.
     */
    public void showError(String errorMessage) {
        this.errorMessage = errorMessage;
        if (!TextUtils.isEmpty(this.errorMessage)) {
            errorViewText.setText(this.errorMessage);
            progressView.animate()
                    .alpha(0)
                    .setDuration(animDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(android.view.View.GONE);
                            loginButton.setClickable(true);
                        }
                    });

            errorViewText.setVisibility(android.view.View.VISIBLE);
            errorViewText.setAlpha(0);
            errorViewText.animate().alpha(1).setDuration(animDuration).start();
        } else {
            errorViewText.setText("");
            errorViewText.setVisibility(android.view.View.INVISIBLE);
            progressView.setVisibility(android.view.View.GONE);
            loginButton.setClickable(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 5 comes from the credential-save resolution. Whatever the result code, translations
        // are synced for the current locale so the login flow continues.
        if (requestCode == 5) {
            String locale = LocaleProvider.getInstance().getLocale(getApplicationContext()).toString();
            UserDataSync.getInstance().syncTranslations(locale);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Asks for a 32-bit RGBA surface for this window once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed() {
        // With closeOnBack set, the task moves to the background and this activity stays alive
        // instead of finishing.
        if (closeOnBack)
            moveTaskToBack(true);
        else
            super.onBackPressed();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs once apiClient connects. With closeOnBack set and a username shown, the saved
        // credential for that id is deleted and no request is made. Otherwise a password
        // credential is requested; success fills the fields and submits, and any other status goes
        // to onCredentialRequestFailed.
        if (closeOnBack && usernameField != null && !TextUtils.isEmpty(usernameField.getText())) {
            Credential credentials = new Credential.Builder(usernameField.getText().toString()).build();
            Auth.CredentialsApi.delete(apiClient, credentials).setResultCallback(new ResultCallback<Result>() {
                @Override
                public void onResult(Result credentialsResult) {
                    credentialsResult.getStatus().isSuccess();
                }
            });
        } else {
            credentialRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();
            Auth.CredentialsApi.request(apiClient, credentialRequest).setResultCallback(new ResultCallback<CredentialRequestResult>() {
                @Override
                public void onResult(CredentialRequestResult credentialsResult) {
                    if (credentialsResult.getStatus().isSuccess()) {
                        //Credential is selected, fill it and connect
                        fillCredentials(credentialsResult.getCredential());
                    } else {
                        //No registered credentials, or multiple
                        onCredentialRequestFailed(credentialsResult.getStatus());
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The security provider is installed first so that every later network call in this method
        // uses it.
        installSecurityProvider(this);

        // A "link" extra that is a network URL opens in a browser, and this activity finishes
        // before any setup runs. Any other link value is ignored.
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().get("link") != null)) {
            String link = (String) getIntent().getExtras().get("link");

            if (URLUtil.isNetworkUrl(link)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                finish();
                return;
            }
        }

        if (AccountLimitState.PORTRAIT_ONLY) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        tracker = AnalyticsProvider.getInstance().getTracker();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        TranslationManager.getInstance().initLocale(context);
        // getPreferences uses a file private to this activity, shared with saveEnvironment and the
        // custom dialogs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);


        /*
         * Restore the last saved environment.
         */
        String urlEnv = prefs.getString(LoginActivity.MONITORING_ENVIRONMENT_KEY, "https://api.vendor.example/apigw/api/");
        String haEnv = prefs.getString(LoginActivity.HA_ENVIRONMENT_KEY, "https://ha.monitoring.vendor.example/api/homeautomation/");
        if (!urlEnv.endsWith("/api/")) {
            urlEnv += "/api/";
        }
        MainApiClient.getInstance().setUrls(urlEnv, haEnv);
        // Saving right after restoring writes the defaults back on first run and rebuilds the
        // clients from the restored base URL.
        saveEnvironment();
        MainApiClient.getInstance().initBaseUrl();

        closeOnBack = getIntent().getBooleanExtra("arg_close_on_back", false);

        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loadAccountLimitation();
        handleDynamicLink();

        // An existing session outside demo mode skips setupLayout entirely. No views are found and
        // apiClient stays null; the activity proceeds after the weather check and then syncs
        // translations.
        if (SessionCookieStore.getInstance().hasSessionCookie() && !LocaleProvider.getInstance().isDemoMode(getApplicationContext())) {
            checkWeatherWidget(new Completion() {
                @Override
                public void execute() {
                    AccountLimitState.getInstance().getLoginNavigator().proceedAfterLogin(LoginActivity.this);
                    UserDataSync.getInstance().syncTranslations(LocaleProvider.getInstance().getLocale(LoginActivity.this).toString());
                }
            });
        } else {
            setupLayout();
            AccountLimitState.getInstance().getLoginNavigator().onLoginScreenShown(this);
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.CREDENTIALS_API)
                    .build();
        }
    }


    public void onEvent(Notice event) {
        // The event is removed as sticky so it is not delivered again when onStart registers next
        // time.
        EventBus.getDefault().removeStickyEvent(event);

        if (LocaleProvider.getInstance().isViewOnlyMode()) {
            progressView.setVisibility(android.view.View.GONE);
        }
        // A disabled event counts as a failed sync. In view-only mode it leaves that mode and
        // shows a toast; otherwise it retries as counted by loginFailureCount.
        if (event.getEnabled()) {
            // Unregistering first means a later Notice cannot trigger a second navigation while
            // the weather check is still running.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

            FileLogger.logDebug("TranslationUpdatedEvent: onLoginSucceeded");
            if (LocaleProvider.getInstance().isViewOnlyMode()) {
                LocaleProvider.getInstance().saveLocale(this, event.getText());
                LocaleProvider.getInstance().setViewOnlyLocale(event.getText());
            }

            checkWeatherWidget(new Completion() {
                @Override
                public void execute() {
                    AccountLimitState.getInstance().getLoginNavigator().proceedAfterLogin(LoginActivity.this);
                }
            });
        } else {
            if (LocaleProvider.getInstance().isViewOnlyMode()) {
                // if we were in an attempt to login with view only, and no current translations
                // pop up an error message
                LocaleProvider.getInstance().setViewOnlyMode(false);
                ToastHelper.getInstance().show(getString(StringIds.no_connection), 1, false);
            } else {
                loginFailureCount++;
                // Retries while the count is 1 to 3. The fourth failure shows the translations
                // error, which re-enables the button.
                if (loginFailureCount <= 3) {
                    String locale = LocaleProvider.getInstance().getLocale(context).toString();
                    UserDataSync.getInstance().syncTranslations(locale);
                } else {
                    showError(getString(StringIds.translations_failed));
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Active only while NorvoMex.debuggerActive is set. Each press records its own time and
        // opens the sheet when the other key's last press is within 500 ms. For example, down at
        // 10,000 ms and up at 10,300 ms differ by 300, so the sheet opens. Returning false leaves
        // the event unconsumed.
        if (!NorvoMex.debuggerActive) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volumeDownTime = event.getEventTime();
            } else {
                volumeUpTime = event.getEventTime();
            }

            if (Math.abs(volumeUpTime - volumeDownTime) <= 500) {
                NorvoMexSheet.showSheet(getSupportFragmentManager());
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is sent on every resume, not only on first display.
        tracker.setScreenName("Login");
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .build());
    }

    @Override
    public void onStart() {
        super.onStart();
        // SetApp always starts with view-only mode off, so a previous view-only choice does not
        // carry over.
        if (AppContextHolder.getInstance().getAppName().equalsIgnoreCase("SetApp")) {
            LocaleProvider.getInstance().setViewOnlyMode(false);
        }
        // Registering here and unregistering in onStop means Notice events are delivered only
        // while the activity is visible.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onStop();
    }

    private void onCredentialRequestFailed(Status status) {

    }

    /**
     * The callback run after the weather-widget flag is stored, whether or not its request
     * succeeded.
     */
    private interface Completion {
        void execute();
    }
}
