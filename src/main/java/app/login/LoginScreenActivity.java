/*
 * Signs a user in with email and password against the backend API, after first restoring the
 * backend URLs saved for this activity. When the Google API client connects, an empty email field
 * triggers a request for a saved credential that fills the form and submits it. A non-empty email
 * field instead deletes the saved credential with that email. A successful response stores the
 * user's details and account flags, saves the credential, and starts a translation sync; a Notice
 * event then arrives on EventBus and either starts the session or retries. A hidden picker, opened
 * by tapping the title, rewrites the API client base URLs and persists them through
 * applyEnvironment.
 */
package app.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.api.ServicesApiClient;
import com.evnelio.common.models.response.UserResponse;
import com.evnelio.common.registration.SignUpVerificationActivity;
import com.evnelio.common.ui.activities.LoginActivity;
import com.evnelio.common.utils.UiUtils;

import java.util.Calendar;

import app.norvomex.NorvoMexSheet;
import com.google.android.gms.auth.api.Auth;
import core.AccountLimitState;
import core.AppContextHolder;
import res.LayoutRes;
import app.webview.StringIds;
import core.ViewIds;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import api.NorvoMex;
import com.avast.android.dialogs.fragment.ListDialogFragment;
import de.greenrobot.event.EventBus;
import com.avast.android.dialogs.iface.IListDialogListener;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.SessionCookieStore;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.dashboard.charts3.UserDataSync;
import app.notice.Notice;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click listener, list-dialog listener and Google API connection callback, so
 * every user action and asynchronous result comes back through methods of this one activity.
 */
public class LoginScreenActivity extends AppCompatActivity implements IListDialogListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    private GoogleApiClient apiClient;
    private EditText emailInput;
    private EditText passwordInput;
    private Button loginButton;
    private Button signUpButton;
    private TextView forgotPasswordLink;
    private TextView errorView;
    private ProgressBar progressBar;
    private int shortAnimTime;
    private String errorMessage;
    /**
     * Counts qualifying title taps for handleDevClicks; it is reset to 0 after a slow tap, after a
     * tap with a non-matching email, and when the eighth tap opens the picker.
     */
    private int devClickCount = 0;
    /**
     * Time in milliseconds of the last counted title tap; 0 means the next tap starts a new
     * sequence.
     */
    private long lastClickTime = 0;
    private Toast toast;
    private TextView titleView;
    private CredentialRequest credentialRequest;
    private Context appContext;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    /**
     * Number of failed Notice events handled by onEvent over this activity's lifetime; translation
     * sync is retried only while it is at most 3.
     */
    private int errorCount = 0;
    /**
     * Set from the launching intent in onCreate and written to preferences by
     * markFromWelcomeScreen on each valid login attempt.
     */
    private boolean fromWelcomeScreen = false;
    /**
     * These three keys are read from AccountLimitState once, when the class is loaded, and
     * onCreate uses them to look up the saved URLs.
     */
    public static String keyApiUrl = AccountLimitState.getInstance().getApiUrlKey();
    public static String keyHaUrl = AccountLimitState.getInstance().getHaUrlKey();
    public static String keyServicesUrl = AccountLimitState.getInstance().getServicesUrlKey();
    /**
     * Event times of the two watched key codes in onKeyDown; both start at 0, so pressing a single
     * key never satisfies the 500 ms check against the other.
     */
    private long volumeUpTime = 0;
    private long volumeDownTime = 0;

    /**
     * Runs before onCreate, so appContext is the context held by AppContextHolder rather than this
     * activity; the preference and network helpers below receive that context.
     */
    public LoginScreenActivity() {
        appContext = AppContextHolder.getInstance().getContext();
    }

    /**
     * Must run after setContentView, because every view is looked up from the inflated layout, and
     * before the Google client is built, because onConnected reads emailInput.
     */
    private void initViews() {
        emailInput = findViewById(ViewIds.email_input);
        emailLayout = findViewById(ViewIds.email_input_layout);
        passwordLayout = findViewById(ViewIds.password_input_layout);
        passwordInput = findViewById(ViewIds.password_input);
        loginButton = findViewById(ViewIds.login_button);
        signUpButton = findViewById(ViewIds.sign_up_button);
        progressBar = findViewById(ViewIds.login_progress);
        forgotPasswordLink = findViewById(ViewIds.forgot_password_text);
        titleView = findViewById(ViewIds.title_text);
        errorView = findViewById(ViewIds.error_text);
        TextView copyRightTexView = findViewById(ViewIds.copyright_text);
        TextView textViewTermsLink = findViewById(ViewIds.terms_link_text);
        TextView textViewPrivacyLink = findViewById(ViewIds.privacy_link_text);

        // Prefilling the saved email decides what onConnected does: a non-empty field leads to
        // deleting that credential instead of requesting one.
        emailInput.setText(LocaleProvider.getInstance().getSavedEmail(getApplicationContext()));
        emailInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // An error is cleared once the field holds at least one character; emptying the field
            // again does not restore the error until the next attempt.
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    emailLayout.setError(null);
                }
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    passwordLayout.setError(null);
                }
            }
        });
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Every editor action on the password field, whatever its actionId, submits the form;
            // returning true consumes the action so the keyboard does not handle it as well.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                attemptLogin();
                return true;
            }
        });
        loginButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        forgotPasswordLink.setOnClickListener(this);

        Calendar cal = Calendar.getInstance();
        copyRightTexView.setText(TranslationManager.getInstance().format("API_Evnelio_Base_rights__MAX_60", String.valueOf(cal.get(Calendar.YEAR))));
        // The translated link text is wrapped in a grey font tag before it is converted to spanned
        // HTML; LinkMovementMethod below makes the links inside it clickable.
        textViewTermsLink.setText(UiUtils.toSpannedHtml("<font color='#808080'>" + TranslationManager.getInstance().translate("API_MyEvneLio_Terms_Link__MAX_40") + "</font>"));
        textViewPrivacyLink.setText(UiUtils.toSpannedHtml("<font color='#808080'>" + TranslationManager.getInstance().translate("API_MyEvneLio_Privacy_Link__MAX_40") + "</font>"));
        textViewTermsLink.setMovementMethod(LinkMovementMethod.getInstance());
        textViewPrivacyLink.setMovementMethod(LinkMovementMethod.getInstance());
        emailLayout.setHint(TranslationManager.getInstance().translate("API_Login_Email__MAX_40"));
        passwordLayout.setHint(TranslationManager.getInstance().translate("API_Login_Password"));
        forgotPasswordLink.setText(TranslationManager.getInstance().translate("API_Login_Forgot_Password"));
        loginButton.setText(TranslationManager.getInstance().translate("API_Login_Login"));
        signUpButton.setText(TranslationManager.getInstance().translate("API_SignUp__MAX_20"));
        titleView.setText(TranslationManager.getInstance().translate("API_MyEvneLio_Login_Screen_Title__MAX_30"));
    }

    /**
     * Restores the two account flags that saveAccountLimitation wrote to the same preferences
     * file; each defaults to false when nothing has been stored yet.
     */
    private void loadAccountLimitation() {
        SharedPreferences sp = getSharedPreferences("AccountLimitation", 0);
        AccountLimitState.getInstance().setLimitedAccount(sp.getBoolean("limitedAccount", false));
        AccountLimitState.getInstance().setPendingApprovalAccount(sp.getBoolean("pendingApprovalAccount", false));
    }

    /**
     * Old errors are cleared first, then the session cookie store is enabled and emptied, so the
     * request does not carry cookies from an earlier session.
     */
    private void attemptLogin() {
        emailLayout.setError(null);
        passwordLayout.setError(null);
        SessionCookieStore.getInstance().setEnabled(true);
        SessionCookieStore.getInstance().clearCookies(AppContextHolder.getInstance().getContext());
        boolean fieldsValid = true;
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Both fields are checked independently, so both errors can show at once. For example, an
        // empty email with a filled password sets only the email error, fieldsValid becomes false,
        // and no request is sent.
        if (email.length() == 0) {
            emailLayout.setError(TranslationManager.getInstance().translate("API_Login_Email_Empty__MAX_60"));
            fieldsValid = false;
        } else {
            LocaleProvider.getInstance().setPendingLogin(this.appContext, false);
        }
        if (password.length() == 0) {
            passwordLayout.setError(TranslationManager.getInstance().translate("API_Login_Password_Empty"));
            fieldsValid = false;
        } else {
            LocaleProvider.getInstance().setPendingLogin(this.appContext, false);
        }
        // The keyboard is hidden and the welcome flag is persisted only after validation passes.
        // When the network check fails, only a toast appears; showLoading has not run, so the
        // buttons stay clickable.
        if (fieldsValid) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            markFromWelcomeScreen(fromWelcomeScreen);
            if (NetworkChecker.getInstance().isConnected(appContext)) {
                showLoading();
                // The password is captured so handleLoginResponse can store it in the saved
                // credential after the response arrives.
                final String finalPassword = password;
                // The call is enqueued asynchronously; with Retrofit on Android, both callbacks
                // run on the main thread, where they can change views.
                MainApiClient.getInstance().getAuthService().signUp(email, password).enqueue(new Callback<UserResponse>() {
                    @Override
                    public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                        handleLoginResponse(response, finalPassword);
                    }

                    @Override
                    public void onFailure(Call<UserResponse> call, Throwable t) {
                        t.fillInStackTrace();
                        Log.e("Login", "mLoginCallback - onFailure: " + t.getMessage());
                        // The generic auth-failed message is shown only when both no-internet
                        // helpers return false. Otherwise the spinner is hidden and the buttons
                        // are enabled again, and the error text is left as it was.
                        if (!UiUtils.checkNoInternetAndNotify(false) && !UiUtils.handleNoInternetError(t.getMessage(), false)) {
                            showError(TranslationManager.getInstance().translate("API_MyEvneLio_Login_Auth_Failed__MAX_100"));
                        } else {
                            progressBar.setVisibility(View.GONE);
                            loginButton.setClickable(true);
                            signUpButton.setClickable(true);
                        }
                    }
                });
                // Returning here keeps the no-internet toast below from showing while a request is
                // in flight.
                return;
            }
            Toast.makeText(this, StringIds.no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called with a credential returned by the saved-credential request in onConnected; the form
     * is submitted at once, with no user input.
     */
    private void fillCredentials(Credential credential) {
        emailInput.setText(credential.getId());
        passwordInput.setText(credential.getPassword());
        attemptLogin();
    }

    private void onCredentialUnavailable(Status status) {
    }

    /**
     * The spinner fades in from transparent over shortAnimTime. Both buttons are disabled so that
     * no second request can start until showError or the failure path enables them again.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setAlpha(0.0f);
        progressBar.animate().alpha(1.0f).setDuration((long) shortAnimTime).setListener(null).start();
        loginButton.setClickable(false);
        signUpButton.setClickable(false);
        // A visible error fades to transparent but keeps its visibility; showError later resets
        // its alpha when it fades it back in.
        if (errorView.getVisibility() == 0) {
            errorView.animate().alpha(0.0f).setDuration((long) shortAnimTime).setListener(new AnimatorListenerAdapter() {
            });
        }
    }

    /**
     * Only a successful response whose body is non-null and has a non-empty locale is processed;
     * any other successful response passes through with no further action.
     */
    private void handleLoginResponse(Response<UserResponse> response, String password) {
        if (response.isSuccessful()) {
            final UserResponse user = (UserResponse) response.body();
            if (user != null && !TextUtils.isEmpty(user.locale)) {
                // Registration lets onEvent receive the Notice that follows the translation sync.
                // The check prevents registering twice when the user logs in again without the
                // activity stopping.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }
                // The first name goes to its own preferences file, written synchronously with
                // commit.
                getSharedPreferences("sp_user_details", 0).edit().putString("user_name", user.firstName).commit();
                // The user's service list must contain this app's service; otherwise the code
                // below shows a toast, marks the session inactive and closes the activity.
                if (user.services.contains(AppContextHolder.getInstance().getAppService())) {
                    LocaleProvider.getInstance().saveUserDetails(appContext, user.email, user.firstName + " " + user.lastName);
                    // A null account maps to "Owner", an account id of 32 maps to "Portal", and
                    // any other id maps to "Installer".
                    LocaleProvider.getInstance().saveAccountType(appContext, user.account != null ? user.account.getAccountId() == 32 ? "Portal" : "Installer" : "Owner");
                    LocaleProvider.getInstance().saveMetrics(appContext, user.metrics);
                    LocaleProvider.getInstance().saveLocale(appContext, user.locale);
                    // The flags are only ever set to true here, never to false, so a flag loaded
                    // from preferences or set by an earlier login stays on. Both flags are then
                    // written back.
                    if (user.accountRole != null) {
                        if (user.accountRole.equalsIgnoreCase("LimitedAccount")) {
                            AccountLimitState.getInstance().setLimitedAccount(Boolean.valueOf(true));
                        }
                        if (user.accountRole.equalsIgnoreCase("PendingApprovalAccount")) {
                            AccountLimitState.getInstance().setPendingApprovalAccount(Boolean.valueOf(true));
                        }
                        saveAccountLimitation();
                    }

                    if (apiClient.isConnected()) {
                        Credential finalCredential = new Credential.Builder(user.email).setPassword(password).build();
                        Auth.CredentialsApi.save(apiClient, finalCredential).setResultCallback(new ResultCallback() {
                            @Override
                            public void onResult(Result credentialSaveResult) {
                                Status status = credentialSaveResult.getStatus();
                                if (status.isSuccess()) {
                                    UserDataSync.getInstance().syncTranslations(user.locale);
                                } else if (status.hasResolution()) {
                                    try {
                                        // Request code 5 must match the check in onActivityResult,
                                        // which continues with the sync once the resolution screen
                                        // returns.
                                        status.startResolutionForResult(LoginScreenActivity.this, 5);
                                    } catch (IntentSender.SendIntentException e) {
                                        UserDataSync.getInstance().syncTranslations(user.locale);
                                    }
                                } else {
                                    UserDataSync.getInstance().syncTranslations(user.locale);
                                }
                            }
                        });
                        return;
                    }
                    UserDataSync.getInstance().syncTranslations(LocaleProvider.getInstance().getSavedLocale(appContext));
                    return;
                }
                // The toast and session deactivation come before finish, so the user sees why the
                // activity closed.
                ToastHelper.getInstance().showToast("User not allowed to use " + AppContextHolder.getInstance().getAppName(), 1);
                AccountLimitState.getInstance().getSession().setSessionActive(false);

                finish();
            }
        } else {
            // A non-successful HTTP status reaches this branch; showError restores the buttons and
            // shows the translated failure text.
            Log.e("Login", "mLoginCallback - onResponse");
            showError(TranslationManager.getInstance().translate("API_MyEvneLio_Login_Auth_Failed__MAX_100"));
        }
    }

    // Eight quick taps on the title with a company e-mail open the environment picker.
    private void handleDevClicks() {
        // Taps are counted only while the email field ends with this domain; any other tap falls
        // through to the reset at the bottom.
        if (emailInput.getText().toString().endsWith("@portal.example")) {
            // A tap counts when it starts a sequence or comes within 1000 ms of the previous
            // counted tap. A slower tap resets the counters and is not counted itself, so the next
            // tap starts again at one.
            if (lastClickTime == 0 || System.currentTimeMillis() - lastClickTime < 1000) {
                devClickCount++;
                lastClickTime = System.currentTimeMillis();
                // Taps 5, 6 and 7 show "3", "2" and "1 more clicks..."; the previous toast is
                // cancelled so the messages replace one another instead of queueing.
                if (devClickCount > 4 && devClickCount < 8) {
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(this, (8 - devClickCount) + " more clicks...", 0);
                    toast.show();
                }
                // On the eighth tap the counters are reset before the dialog opens, and the chosen
                // label is delivered to onListItemSelected.
                if (devClickCount == 8) {
                    devClickCount = 0;
                    lastClickTime = 0;
                    ListDialogFragment.SimpleListDialogBuilder builder = new ListDialogFragment.SimpleListDialogBuilder(this, getSupportFragmentManager());
                    builder.setCancelable(false);
                    builder.setCancelableOnTouchOutside(false);
                    builder.setTitle("Please Select your Running Env.");
                    builder.setNegativeButtonText(TranslationManager.getInstance().translate("API_Cancel"));
                    // Each label must match a case string in onListItemSelected exactly, because
                    // the selection is matched by its text, not its index.
                    String[] envs = new String[]{"Production", "Monitoringprod","Esh","Esh beta", "Beta", "R&D", "Home Automation QA","Home Automation Develop","Home Automation STAGING","Test", "NT", "R&D01", "R&D02", "Beta Chart", "Custom", "Custom HA", "Custom HA Prod","Autotest02"};
                    builder.setItems(envs);
                    builder.show();
                    return;
                }
                return;
            }
        }
        lastClickTime = 0;
        this.devClickCount = 0;
    }

    /**
     * Writes both flags synchronously to the file that loadAccountLimitation reads on the next
     * start.
     */
    private void saveAccountLimitation() {
        SharedPreferences.Editor userDetailsEdit = getSharedPreferences("AccountLimitation", 0).edit();
        userDetailsEdit.putBoolean("limitedAccount", AccountLimitState.getInstance().isLimitedAccount());
        userDetailsEdit.putBoolean("pendingApprovalAccount", AccountLimitState.getInstance().isPendingApprovalAccount());
        userDetailsEdit.commit();
    }

    /**
     * A null or empty message hides the error and the spinner at once and enables the buttons
     * again.
     */
    private void showError(String message) {
        errorMessage = message;
        if (TextUtils.isEmpty(errorMessage)) {
            errorView.setText("");
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loginButton.setClickable(true);
            signUpButton.setClickable(true);
            return;
        }
        errorView.setText(errorMessage);
        // With a message, the buttons become clickable only when the spinner's fade-out ends, so
        // they stay disabled for shortAnimTime after the error appears.
        progressBar.animate().alpha(0.0f).setDuration((long) shortAnimTime).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
                loginButton.setClickable(true);
                signUpButton.setClickable(true);
            }
        });
        errorView.setVisibility(View.VISIBLE);
        // Starting from alpha 0 also undoes the fade-out that showLoading may have applied to this
        // view.
        errorView.setAlpha(0.0f);
        errorView.animate().alpha(1.0f).setDuration((long) shortAnimTime).start();
    }

    /**
     * Being static, this method uses the holder's context instead of an activity instance; apply
     * writes asynchronously.
     */
    public static void markFromWelcomeScreen(boolean isFromWelcomeScreen) {
        SharedPreferences.Editor editor = AppContextHolder.getInstance().getContext().getSharedPreferences("ev_welcome_screen", 0).edit();
        editor.putBoolean("is_from_welcome_screen", isFromWelcomeScreen);
        editor.apply();
    }

    /**
     * Opens prefilled with the last confirmed value from this activity's preferences, and the
     * dialog cannot be dismissed except by its buttons.
     */
    private void showCustomEnvDialog() {
        SharedPreferences sp = getPreferences(0);
        String lastEnvironment = sp.getString(LoginActivity.customEnvironmentIpKey, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customEnvDialog = getLayoutInflater().inflate(LayoutRes.dialog_custom_environment, null);
        builder.setView(customEnvDialog);
        final EditText ipInput = (EditText) customEnvDialog.findViewById(ViewIds.custom_env_ip_input);
        if (lastEnvironment != null) {
            ipInput.setText(lastEnvironment);
        }
        LinearLayout confirmBtn = (LinearLayout) customEnvDialog.findViewById(ViewIds.dialog_confirm_button);
        LinearLayout cancelBtn = (LinearLayout) customEnvDialog.findViewById(ViewIds.dialog_cancel_button);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String baseUrl = ipInput.getText().toString().trim();
                // Only input that URLUtil.isValidUrl accepts is used; it is substituted into the
                // http template with port 8080 and the API path. Invalid input leaves the dialog
                // open and shows a toast.
                if (URLUtil.isValidUrl(baseUrl)) {
                    String adjustedUrl = String.format("http://%s:8080/portal-apigw/api/", new Object[]{baseUrl});
                    MainApiClient.getInstance().setBaseUrl(adjustedUrl);
                    SharedPreferences.Editor editor = LoginScreenActivity.this.getPreferences(0).edit();
                    editor.putString(LoginActivity.customEnvironmentIpKey, baseUrl);
                    editor.commit();
                    // applyEnvironment runs after the new base URL is set and the raw input is
                    // stored, so the persisted URL and the rebuilt clients use the new value.
                    applyEnvironment();
                    dialog.dismiss();
                    ToastHelper.getInstance().showToastWithFlag("Custom Environment updated to: " + baseUrl, 1, false);
                } else {
                    ToastHelper.getInstance().showToastWithFlag("Please insert a valid IP address", 1, false);
                }
            }
        });
        dialog.show();
    }

    /**
     * Both the monitor and home-automation inputs must pass URLUtil.isValidUrl before either is
     * applied. The refresh duration field starts at 200 each time the dialog opens.
     */
    private void showCustomMonitorDialog() {
        SharedPreferences sp = getPreferences(0);
        String lastMonitorEnvironment = sp.getString(LoginActivity.customMonitorIpKey, null);
        String lastHaEnvironment = sp.getString(LoginActivity.customHaIpKey, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View customEnvDialog = getLayoutInflater().inflate(LayoutRes.dialog_custom_ha_environment, null);
        builder.setView(customEnvDialog);
        final EditText monitorIpInput = (EditText) customEnvDialog.findViewById(ViewIds.monitor_ip_input);
        final EditText haIpInput = (EditText) customEnvDialog.findViewById(ViewIds.ha_ip_input);
        final EditText refreshDurationInput = (EditText) customEnvDialog.findViewById(ViewIds.refresh_duration_input);
        refreshDurationInput.setText("200");
        if (lastMonitorEnvironment != null) {
            monitorIpInput.setText(lastMonitorEnvironment);
        }
        if (lastHaEnvironment != null) {
            haIpInput.setText(lastHaEnvironment);
        }
        LinearLayout confirmBtn = (LinearLayout) customEnvDialog.findViewById(ViewIds.dialog_confirm_button);
        LinearLayout cancelBtn = (LinearLayout) customEnvDialog.findViewById(ViewIds.dialog_cancel_button);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String monitorBaseUrl = monitorIpInput.getText().toString().trim();
                String haBaseUrl = haIpInput.getText().toString().trim();
                if (URLUtil.isValidUrl(monitorBaseUrl) && URLUtil.isValidUrl(haBaseUrl)) {
                    String adjustedMonitorUrl = String.format("http://%s:8080/portal-apigw/api/", new Object[]{monitorBaseUrl});
                    String adjustedHaUrl = String.format("http://%s:8083/api/homeautomation/", new Object[]{haBaseUrl});
                    // An empty or non-numeric duration makes parseInt throw NumberFormatException,
                    // and this listener does not catch it.
                    int newDuration = Integer.valueOf(Integer.parseInt(refreshDurationInput.getText().toString())).intValue();
                    MainApiClient.getInstance().setBaseUrlWithUser(adjustedMonitorUrl, adjustedHaUrl);
                    SharedPreferences.Editor editor = LoginScreenActivity.this.getPreferences(0).edit();
                    editor.putString(LoginActivity.customMonitorIpKey, monitorBaseUrl);
                    editor.putString(LoginActivity.customHaIpKey, haBaseUrl);
                    // Use PreferenceManager to save integer value
                    SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(LoginScreenActivity.this).edit();
                    preferenceEditor.putInt("custom_ha_refresh_duration", newDuration);
                    // Both editors are committed before applyEnvironment runs, so the stored
                    // inputs and the duration are written before the clients are rebuilt.
                    editor.commit();
                    preferenceEditor.commit();
                    applyEnvironment();
                    dialog.dismiss();
                    ToastHelper.getInstance().showToastWithFlag("Custom Monitor Environment updated to: " + monitorBaseUrl + "\n" + "Custom Home Automation Environment updated to: " + haBaseUrl, 1, false);
                } else {
                    ToastHelper.getInstance().showToastWithFlag("Please insert a valid IP address", 1, false);
                }
            }
        });
        dialog.show();
    }

    /**
     * Reuses the home-automation layout, but the monitor field is fixed to "PROD" and disabled;
     * only the HA input is validated, and the main API is set to the fixed production URL.
     */
    private void showCustomHaDialog() {
        SharedPreferences sp = getPreferences(0);
        String lastHaEnvironment = sp.getString(LoginActivity.customHaIpKey, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View customEnvDialog = getLayoutInflater().inflate(LayoutRes.dialog_custom_ha_environment, null);
        builder.setView(customEnvDialog);
        final EditText environmentInput = (EditText) customEnvDialog.findViewById(ViewIds.monitor_ip_input);
        final EditText haIpInput = (EditText) customEnvDialog.findViewById(ViewIds.ha_ip_input);
        final EditText refreshDurationInput = (EditText) customEnvDialog.findViewById(ViewIds.refresh_duration_input);
        refreshDurationInput.setText("200");

        environmentInput.setText("PROD");
        environmentInput.setEnabled(false);

        if (lastHaEnvironment != null) {
            haIpInput.setText(lastHaEnvironment);
        }

        LinearLayout confirmBtn = (LinearLayout) customEnvDialog.findViewById(ViewIds.dialog_confirm_button);
        LinearLayout cancelBtn = (LinearLayout) customEnvDialog.findViewById(ViewIds.dialog_cancel_button);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String haBaseUrl = haIpInput.getText().toString().trim();

                if (URLUtil.isValidUrl(haBaseUrl)) {
                    String adjustedHaUrl = String.format("http://%s:8083/api/homeautomation/", haBaseUrl);
                    // As in showCustomMonitorDialog, a non-numeric duration throws
                    // NumberFormatException from parseInt.
                    int newDuration = Integer.parseInt(refreshDurationInput.getText().toString());
                    MainApiClient.getInstance().setBaseUrlWithUser("https://api.portal.example/portal-apigw/api/", adjustedHaUrl);
                    SharedPreferences.Editor editor = LoginScreenActivity.this.getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString(LoginActivity.customHaIpKey, haBaseUrl);
                    SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(LoginScreenActivity.this).edit();
                    preferenceEditor.putInt("custom_ha_refresh_duration", newDuration);
                    editor.commit();
                    preferenceEditor.commit();
                    applyEnvironment();
                    dialog.dismiss();
                    ToastHelper.getInstance().showToastWithFlag("Custom Home Automation Environment updated to: " + haBaseUrl, Toast.LENGTH_LONG, false);
                } else {
                    ToastHelper.getInstance().showToastWithFlag("Please insert a valid IP address", Toast.LENGTH_LONG, false);
                }
            }
        });

        dialog.show();
    }

    /**
     * Persists the base URLs that the clients currently hold, with MainApiClient's userName field
     * stored under haUrlKey, then rebuilds and reinitialises both clients from those URLs.
     */
    private void applyEnvironment() {
        SharedPreferences.Editor editor = LoginScreenActivity.this.getPreferences(0).edit();
        editor.putString(LoginActivity.apiUrlKey, MainApiClient.getInstance().baseUrl);
        editor.putString(LoginActivity.haUrlKey, MainApiClient.getInstance().userName);
        editor.putString(LoginActivity.defaultEnvironment, ServicesApiClient.getInstance().baseUrl);
        editor.commit();
        MainApiClient.getInstance().buildClients(MainApiClient.getInstance().baseUrl);
        ServicesApiClient.getInstance().buildClients(ServicesApiClient.getInstance().baseUrl);
        MainApiClient.getInstance().initBaseUrl();
        ServicesApiClient.getInstance().initBaseUrl();
    }

    /**
     * Matches the picked label from handleDevClicks. Only Production, R&D and Beta Chart also
     * change ServicesApiClient; the other choices keep its previous base URL.
     */
    @Override
    public void onListItemSelected(CharSequence item, int index, int id) {
        String selectedItem = item.toString();
        switch (selectedItem) {
            case "Production":
                MainApiClient.getInstance().setBaseUrlWithUser("https://api.portal.example/portal-apigw/api/", "https://ha.monitoring.portal.example/api/homeautomation/");
                ServicesApiClient.getInstance().setBaseUrl("https://monitoring.portal.example/services/");
                break;
            case "Home Automation QA":
                MainApiClient.getInstance().setBaseUrlWithUser("https://hamonitoring01.portal.example/portal-apigw/api/", "http://frontend-qa.home-automation.develop.portal.example:80/");
                break;
            case "Home Automation STAGING":
                MainApiClient.getInstance().setBaseUrlWithUser("https://api.portal.example/portal-apigw/api/", "https://ha-esh-stg.monitoring.portal.example/api/homeautomation/");
                break;
            case "Home Automation Develop":
                MainApiClient.getInstance().setBaseUrlWithUser("https://hamonitoring01.portal.example/portal-apigw/api/", "http://frontend.home-automation.develop.portal.example:80/");
                break;
            case "Beta":
                MainApiClient.getInstance().setBaseUrlWithUser("https://monitoringbeta.portal.example/portal-apigw/api/", "https://ha.monitoringbeta.portal.example/api/homeautomation/");
                break;
            case "R&D":
                MainApiClient.getInstance().setBaseUrl("https://rnd.portal.example/portal-apigw/api/");
                ServicesApiClient.getInstance().setBaseUrl("https://rnd.portal.example/services/");
                break;
            case "Esh":
                MainApiClient.getInstance().setBaseUrlWithUser("https://esh.portal.example/portal-apigw/api/", "https://ha.monitoring.portal.example/api/homeautomation/");
                break;
            case "Esh beta":
                MainApiClient.getInstance().setBaseUrl("https://esh-monitoringbeta.portal.example/portal-apigw/api/");
                break;
            case "Monitoringprod":
                MainApiClient.getInstance().setBaseUrl("https://monitoringprod.portal.example/portal-apigw/api/");
                break;
            case "Test":
                MainApiClient.getInstance().setBaseUrl("http://autotest03-fe.portal.example:8080/portal-apigw/api/");
                break;
            case "NT":
                MainApiClient.getInstance().setBaseUrl("https://nt1.portal.example/portal-apigw/api/");
                break;
            case "R&D01":
                MainApiClient.getInstance().setBaseUrl("http://rnd01-fe.example:8080/portal-apigw/api/");
                break;
            case "R&D02":
                MainApiClient.getInstance().setBaseUrl("http://rnd02-fe.example:8080/portal-apigw/api/");
                break;
            case "Autotest02":
                MainApiClient.getInstance().setBaseUrl("http://autotest02-fe.example:8080/portal-apigw/api/");
                break;
            case "Beta Chart":
                MainApiClient.getInstance().setBaseUrl("https://monitoringstg.portal.example/portal-apigw/api/");
                ServicesApiClient.getInstance().setBaseUrl("https://monitoringstg.portal.example/services/");
                break;
            // The three custom choices only open their dialogs here; the applyEnvironment call
            // below runs immediately with the current URLs and runs again if the dialog is
            // confirmed.
            case "Custom":
                showCustomEnvDialog();
                break;
            case "Custom HA":
                showCustomMonitorDialog();
                break;
            case "Custom HA Prod":
                showCustomHaDialog();
                break;
        }
        // Runs for every selection, so each choice is persisted and the clients are rebuilt at
        // once.
        applyEnvironment();
    }

    /**
     * Request code 5 comes from the credential-save resolution; the sync runs whatever the
     * resultCode is, so the login continues whether the user accepts or declines saving.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            UserDataSync.getInstance().syncTranslations(LocaleProvider.getInstance().getSavedLocale(getApplicationContext()));
        }
    }

    /**
     * Each view id is checked in its own if, so one click triggers at most the action for its own
     * view.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.login_button) {
            attemptLogin();
        }
        if (id == ViewIds.sign_up_button) {
            startActivity(new Intent(this, SignUpVerificationActivity.class));
        }
        if (id == ViewIds.forgot_password_text) {
            String url = "https://monitoring.portal.example/portal-web/p/login?sendMail=true";
            if (!TextUtils.isEmpty(url)) {
                UiUtils.openUrlInBrowser(url, this);
            }
        }
        if (id == ViewIds.title_text) {
            handleDevClicks();
        }
    }

    /**
     * With an empty email field, a password-capable credential is requested; success submits it
     * through fillCredentials, and failure goes to onCredentialUnavailable, which does nothing.
     */
    public void onConnected(Bundle arg0) {
        if (TextUtils.isEmpty(emailInput.getText())) {
            credentialRequest = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
            Auth.CredentialsApi.request(apiClient, credentialRequest).setResultCallback(new ResultCallback<CredentialRequestResult>() {
                @Override
                public void onResult(CredentialRequestResult credentialRequestResult) {
                    if (credentialRequestResult.getStatus().isSuccess()) {
                        fillCredentials(credentialRequestResult.getCredential());
                    } else {
                        onCredentialUnavailable(credentialRequestResult.getStatus());
                    }
                }
            });
            return;
        }
        // With a non-empty email field, the saved credential with that id is deleted; the result's
        // success is read but not acted on.
        Auth.CredentialsApi.delete(apiClient, new Credential.Builder(emailInput.getText().toString()).build()).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result deletionResult) {
                deletionResult.getStatus().isSuccess();
            }
        });
    }

    /**
     * The saved URLs are applied before initViews and before the Google client is built, so any
     * login attempt, including one made automatically from a saved credential, uses the restored
     * backend.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.solaregde.apps.monitoring.R.layout.activity_login_screen);
        Intent intent = getIntent();
        fromWelcomeScreen = intent.getBooleanExtra("is_from_ev_welcome_screen", false);
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        SharedPreferences sp = getPreferences(0);
        // Each URL falls back to its built-in default when nothing is saved under the matching
        // key.
        String userApiUrl = sp.getString(LoginScreenActivity.keyApiUrl, "https://api.portal.example/portal-apigw/api/");
        String userHaUrl = sp.getString(LoginScreenActivity.keyHaUrl, "https://ha.monitoring.portal.example/api/homeautomation/");
        String userServicesUrl = sp.getString(LoginScreenActivity.keyServicesUrl, "https://monitoring.portal.example/services/");

        if (!userApiUrl.endsWith("/api/"))
            userApiUrl = userApiUrl + "/api/";

        MainApiClient.getInstance().setBaseUrlWithUser(userApiUrl, userHaUrl);
        ServicesApiClient.getInstance().setBaseUrl(userServicesUrl);
        MainApiClient.getInstance().initBaseUrl();

        // Reads the duration used by the fade animations in showLoading and showError from an
        // integer resource.
        shortAnimTime = getResources().getInteger(17694720);
        initViews();
        loadAccountLimitation();
        // enableAutoManage ties the client to this activity's lifecycle, connecting on start and
        // disconnecting on stop; each connection calls onConnected and its credential logic again.
        apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).enableAutoManage(this, this).addApi((Api) Auth.CREDENTIALS_API).build();
    }

    /**
     * Received only while registered in handleLoginResponse; the sticky event is removed first so
     * it is not delivered again after a later registration.
     */
    public void onEvent(Notice event) {
        EventBus.getDefault().removeStickyEvent(event);
        // An enabled notice ends the flow: the activity unregisters, so no further notices reach
        // it, and the session is started.
        if (event.getEnabled()) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            AccountLimitState.getInstance().getSession().startSession(this);
            return;
        }
        // A pending retry flag is cleared, and only a no-internet toast is shown; errorCount is
        // not increased in this case.
        if (LocaleProvider.getInstance().isAwaitingRetry()) {
            LocaleProvider.getInstance().setAwaitingRetry(false);
            ToastHelper.getInstance().showToastWithFlag(getString(StringIds.no_internet_connection), 1, false);
            return;
        }
        // errorCount is never reset in this class: the first three failures each retry the sync,
        // and every later failure, even after a new login attempt, only shows a toast.
        this.errorCount++;
        if (this.errorCount <= 3) {
            UserDataSync.getInstance().syncTranslations(LocaleProvider.getInstance().getSavedLocale(appContext));
        } else {
            ToastHelper.getInstance().showToast("error", 1);
        }
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public void onConnectionSuspended(int cause) {
    }

    /**
     * When NorvoMex.debuggerActive is false, every key goes straight to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!NorvoMex.debuggerActive) return super.onKeyDown(keyCode, event);
        if ((keyCode == 25 || keyCode == 24)) {
            // Code 25 updates volumeDownTime and code 24 updates volumeUpTime; neither time is
            // reset after the check.
            if (keyCode == 25) {
                volumeDownTime = event.getEventTime();
            } else {
                volumeUpTime = event.getEventTime();
            }

            // Check if both buttons were pressed within 500ms
            if (Math.abs(volumeUpTime - volumeDownTime) <= 500) {
                NorvoMexSheet.showSheet(getSupportFragmentManager());
                // Returning false reports the key as not consumed by this activity.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        /**
         * Action bar back arrow
         */
        if (item.getItemId() == android.R.id.home) {
            // Returning true marks the item as handled, so the superclass does not also process
            // it.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Unregistering on stop keeps Notice events from reaching a stopped activity; a new
     * registration happens only on the next successful login response.
     */
    protected void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }
}
