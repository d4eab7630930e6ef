/*
 * Gathers static helpers used across the app's screens: screen and device queries, input checks by
 * regular expression, localized number and temperature formatting, toasts for common errors,
 * runtime permission requests, view animation and enabling, bitmap capture and saving, and sending
 * files by email. Many helpers reach the application context, locale, translations and toasts
 * through getInstance() singletons, so those must be ready before the helpers run. Some static
 * state persists between calls: the cached number formatters and the locale they were built for,
 * the time of the last click, and the counter behind generated view ids. Bitmap saving and email
 * sending both turn files into URIs through a FileProvider authority the caller passes in on newer
 * API levels.
 */
package com.evnelio.common.utils;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;
import app.dashboard.charts3.UserDataSync;
import compat.ContextColors;
import core.AppContextHolder;
import core.BoolResourceIds;
import core.RegionArrayIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiUtils {

    /**
     * Cached formatter for formatDecimal, built on first use or when forceReload is passed; it is
     * public and static, so any code that changes its settings changes them for every later call.
     */
    public static NumberFormat decimalFormat = null;
    /**
     * Cached formatter for formatNumberLocalized, rebuilt whenever the current locale differs from
     * formatLocale; applyNumberFormat rewrites its rounding and fraction digits before each use.
     */
    public static NumberFormat localeNumberFormat = null;
    /**
     * Locale that localeNumberFormat was built for, kept beside it so a locale change can be
     * detected with equals.
     */
    private static Locale formatLocale;
    /**
     * Counter behind nextUniqueId; it starts at 1, so the first generated id is 1.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);


    /**
     * Get a valid locale string for formatting the response from the server.
     *
     * @return the localed used to display text.
     */
    public static String getSupportedLocale() {
        // The current locale name is returned unchanged only when it appears in the synced list of
        // supported locales; a null list or a name not in it falls back to "en_US".
        final String locale = AppContextHolder.getInstance().getLocaleName();
        final List<String> unified = UserDataSync.getInstance().getSupportedLocales2();
        if (unified != null && unified.contains(locale))
            return locale;
        else
            return "en_US";
    }


    /**
     * Writes without a timestamp suffix, so repeated saves under the same fileName replace the
     * same file; an IOException is printed and becomes a null return, so callers must check for
     * null.
     */
    public static Uri saveBitmap(Context c, Bitmap bm, String fileName, String fileProviderName) {
        Uri url = null;
        try {
            url = writeBitmapToFile(c, bm, fileName, false, fileProviderName);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return url;
    }

    /**
     * Returns the height in pixels reported by the default display, or 0 for a null context.
     */
    public static int getScreenHeight(Context ctx) {
        if (ctx != null) {
            Display mdispDefault = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point mPoint = new Point();
            mdispDefault.getSize(mPoint);
            return mPoint.y;
        } else
            return 0;
    }

    /**
     * Width counterpart of getScreenHeight: the x of the default display size in pixels, or 0 for
     * a null context.
     */
    public static int getScreenWidth(Context ctx) {
        if (ctx != null) {
            Display mdispDefault = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point mPoint = new Point();
            mdispDefault.getSize(mPoint);
            return mPoint.x;
        } else
            return 0;
    }

    /**
     * Maps a region key to its display value for one of three countries chosen by a
     * case-insensitive code. The keys and values arrays are parallel, so a key found at index 3 of
     * the keys array returns entry 3 of the values array. An unknown country, or a key missing
     * from the array, returns the key unchanged; country must not be null since equalsIgnoreCase
     * is called on it.
     */
    public static String translateRegion(String country, String key, Context ctx) {
        List<String> keys;
        List<String> values;
        int index;

        if (country.equalsIgnoreCase("AU")) {
            keys = Arrays.asList(ctx.getApplicationContext().getResources().getStringArray(RegionArrayIds.australiaRegionKeys));
            values = Arrays.asList(ctx.getApplicationContext().getResources().getStringArray(RegionArrayIds.australiaRegionValues));
            // indexOf returns the first match, so a key listed twice always maps to the value at
            // its first position.
            index = keys.indexOf(key);
            if (index != -1)
                return values.get(index);
            else
                return key;
        } else if (country.equalsIgnoreCase("CA")) {
            keys = Arrays.asList(ctx.getApplicationContext().getResources().getStringArray(RegionArrayIds.canadaRegionKeys));
            values = Arrays.asList(ctx.getApplicationContext().getResources().getStringArray(RegionArrayIds.canadaRegionValues));
            index = keys.indexOf(key);
            if (index != -1)
                return values.get(index);
            else
                return key;
        } else if (country.equalsIgnoreCase("US")) {
            keys = Arrays.asList(ctx.getApplicationContext().getResources().getStringArray(RegionArrayIds.usRegionKeys));
            values = Arrays.asList(ctx.getApplicationContext().getResources().getStringArray(RegionArrayIds.usRegionValues));
            index = keys.indexOf(key);
            if (index != -1)
                return values.get(index);
            else
                return key;
        } else
            return key;
    }

    /**
     * Converts Celsius to Fahrenheit only when the measurement system is "Imperial"; otherwise the
     * input comes back as is. The product is truncated toward zero before 32 is added: 25 gives 45
     * + 32 = 77, 21 gives (int) 37.8 = 37 and then 69, and -5 gives -9 + 32 = 23.
     */
    public static int convertTemperature(int degrees) {
        int ret = degrees;
        if (LocaleProvider.getInstance().getMeasurementSystem(AppContextHolder.getInstance().getContext()).equals("Imperial")) {
            ret = (int) (degrees * 1.8) + 32;
        }
        return ret;
    }

    public static void showUnknownErrorIfConnected() {
        // When offline, checkNoInternet has already shown the no-connection toast, so only one
        // toast appears either way: the unknown-error message shows only when a network is
        // available.
        if (!checkNoInternet())
            ToastHelper.getInstance().showToast(TranslationManager.getInstance().translate("API_Unknown_Error"), Toast.LENGTH_SHORT);
    }

    public static boolean hasCameraFlash(Context ctx) {
        // False when the context or its package manager is null; otherwise asks whether the device
        // declares a camera flash.
        return ctx != null && ctx.getPackageManager() != null && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * <p>
     * Contains both letters and digits
     * </p>
     *
     * @param str - string to be tested
     * @return true if the string contains both letters and digits
     */
    public static boolean isAlphaNumericMixed(String str) {
        // The optional leading run skips only characters that are neither word characters nor
        // digits; then either digits come before letters or letters before digits, with anything
        // between and after. So "abc123", "123abc" and "#a-1" match, while "abc", "123" and "_1a"
        // do not, because the underscore is a word character and cannot be skipped.
        String regex = "[^\\w\\d]*(([0-9]+.*[A-Za-z]+.*)|[A-Za-z]+.*([0-9]+.*))";
        Pattern patt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = patt.matcher(str);
        return m.matches();
    }

    public static void hideKeyboard(Activity ctx) {
        // Uses the decor view's window token, so the keyboard is hidden for the activity window
        // whichever view has focus; nothing happens when the activity, window or decor view is
        // null.
        if (ctx != null && ctx.getWindow() != null && ctx.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ctx.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public static boolean isFragmentActive(Fragment fragment) {
        // A fragment counts as active only when it is attached, has an activity, and that activity
        // is not finishing; checking this first keeps callbacks from touching a detached
        // fragment's context or views.
        if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null || fragment.getActivity().isFinishing())
            return false;
        return true;
    }

    // Check if Intent can be resolved
    public static boolean isIntentResolvable(Intent intent, Context ctx) {
        final PackageManager packageManager = ctx.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
        // which startActivity requires for an implicit intent, so a non-empty list means a handler
        // exists for startActivity.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Check for network connection and show pop-up message if no network
     *
     * @return true if there is no network connection, otherwise false
     */

    public static boolean checkNoInternet() {
        // Passes true as the background flag, so the toast goes through ToastHelper's background
        // check.
        return checkNoInternetAndNotify(true);
    }

    public static void showNoNetworkMessage() {
        // Shows the no-connection toast unconditionally, without asking whether a network exists.
        ToastHelper.getInstance().showToast(TranslationManager.getInstance().translate("API_List_No_Internet_Connection"), Toast.LENGTH_SHORT);
    }

    public static boolean checkNoInternetAndNotify(boolean skipIfIsInBackground) {
        // Returns true and shows the translated no-connection toast when NetworkChecker reports no
        // network; skipIfIsInBackground is forwarded unchanged to showToastWithBackgroundCheck.
        if (!NetworkChecker.getInstance().isNetworkAvailable(AppContextHolder.getInstance().getContext())) {
            ToastHelper.getInstance().showToastWithBackgroundCheck(TranslationManager.getInstance().translate("API_List_No_Internet_Connection"), Toast.LENGTH_SHORT, skipIfIsInBackground);
            return true;
        }

        return false;
    }

    public static boolean isTablet(Context applicationContext) {
        // Reads a boolean resource, so the answer comes from whichever resource qualifier matches
        // the device configuration; a null context or resources gives false.
        return applicationContext != null
                && applicationContext.getResources() != null
                && applicationContext.getResources().getBoolean(BoolResourceIds.isTablet);
    }

    /**
     * A tablet that is not a large tablet.
     */
    public static boolean isSmallTablet(Context context) {
        return isTablet(context) && !isLargeTablet(context);
    }

    public static boolean isLargeTablet(Context context) {
        return context != null
                && context.getResources() != null
                && context.getResources().getBoolean(BoolResourceIds.isLargeTablet);
    }

    public static boolean isValidEmail(String input) {
        Pattern pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}",
                Pattern.CASE_INSENSITIVE);
        return pattern.matcher(input).matches();
    }

    public static boolean isValidPhoneNumber(String number) {
        // Accepts either a country code (plus sign and 1 to 3 digits, then one digit and 1 to 3
        // more, each optionally separated by a hyphen or space) or a plain 2 to 3 digit area code,
        // then 3 to 4 digits and 4 digits with optional hyphen or space separators, then an
        // optional " x" or " ext" extension of 1 to 5 digits. "555-123-4567", "+1 555 123 4567"
        // and "555 123 4567 x12" match; case-insensitivity also allows " X" and " EXT".
        Pattern pattern = Pattern.compile("^((\\+\\d{1,3}(-| )?\\d(-| )?\\d{1,3})|(\\d{2,3}))(-| )?(\\d{3,4})(-| )?(\\d{4})(( x| ext)\\d{1,5}){0,1}$", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(number).matches();
    }

    /**
     * Renders the whole content child of the scroll view, including parts scrolled out of sight,
     * into a new bitmap the size of that child; null comes back when the scroll view has no width,
     * no child, or a child of zero height. RGB_565 uses 2 bytes per pixel and has no alpha
     * channel, so a 1080 by 5000 child needs 10,800,000 bytes.
     */
    public static Bitmap captureScrollViewBitmap(NestedScrollView scrollable) {
        Bitmap bitmap = null;
        // Get the ScrollView childs size
        if (scrollable.getWidth() > 0 && scrollable.getChildAt(0) != null && scrollable.getChildAt(0).getHeight() > 0) {

            scrollable.getChildAt(0).setDrawingCacheEnabled(true);

            // Enable the drawing cache so that the view generates a cache for its content
            scrollable.getChildAt(0).buildDrawingCache(true);

            // Create a bitmap of the appropriate size to show the entire scroll child view
            bitmap = Bitmap.createBitmap(scrollable.getChildAt(0).getWidth(), scrollable.getChildAt(0).getHeight(), Bitmap.Config.RGB_565);

            // Canvas to fill with the cache bitmap
            Canvas bigCanvas = new Canvas(bitmap);

            // Perform a layout operation on the view
            scrollable.getChildAt(0).layout(scrollable.getChildAt(0).getLeft(), scrollable.getChildAt(0).getTop(), scrollable.getChildAt(0).getRight(), scrollable.getChildAt(0).getBottom());

            // Draw the view onto the canvas populating the bitmap
            scrollable.getChildAt(0).draw(bigCanvas);

            // Reset the drawing cache
            scrollable.getChildAt(0).setDrawingCacheEnabled(false);
            scrollable.getChildAt(0).buildDrawingCache(false);
        }

        return bitmap;

    }

    public static void openUrlInBrowser(String urlString, Context applicationContext) {
        try {
            Uri uri = Uri.parse(urlString);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // FLAG_ACTIVITY_NEW_TASK is needed because an application context is not an activity
            // and has no task to start the browser in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);
        } catch (Exception ex) {
            // Any failure, such as no app handling the URI, is logged to the file log and recorded
            // in Crashlytics with the URL, and is not rethrown to the caller.
            final String m = "openUrlInBrowser failure: " + ex.getMessage() + " (URL: " + urlString + ").";
            FileLogger.logErrorAndCrashlytics(m);
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new Exception(m));
        }
    }

    /**
     * Returns a matcher on the translated license text that has already found a match, so group(1)
     * to group(8) can be read directly: text before the first link, its color, its href, its link
     * text, text between the links, then the color, href and text of the second link. Returns null
     * when the translation lacks that exact shape, including the quote and semicolon between the
     * style and href attributes.
     */
    public static Matcher getLicenseAgreementMatcher() {
        Matcher matcher = null;

        String licenseAgreementLink = TranslationManager.getInstance().translate("API_MyEvneLio_SignUp_Agree_To_License__MAX_80");
        String regex = "(.+)<a style=\"color:#(.+)\"; href=\"(.+)\">(.+)</a>(.+)<a style=\"color:#(.+)\"; href=\"(.+)\">(.+)</a>";
        Pattern pattern = Pattern.compile(regex);

        if (!(matcher = pattern.matcher(licenseAgreementLink)).find())
            matcher = null;
        return matcher;
    }

    /**
     * The position comes from a literal lastIndexOf, and replaceFirst then runs on the tail from
     * that position with regular-expression semantics, so backslashes and dollar signs in
     * replacement are special. For replaceLast("a,b,c", ",", ";"), pos is 3 and the result is
     * "a,b" + ";c" = "a,b;c"; text without the search string is returned unchanged.
     */
    public static String replaceLast(String text, String regex, String replacement) {
        int pos = text.lastIndexOf(regex);
        if (pos > -1) {
            return text.substring(0, pos) + text.substring(pos).replaceFirst(regex, replacement);
        } else
            return text;
    }

    /**
     * Store a bitmap to disk in the app's external files directory.
     *
     * @param context          context used to resolve the storage directory
     * @param bmp              bitmap to store
     * @param fileNamePrefix   file name without extension
     * @param appendTimestamp  whether to append a timestamp to the file name
     * @param fileProviderName authority of the file provider
     * @return the uri of the stored file
     * @throws IOException if the file cannot be written
     */
    public static Uri writeBitmapToFile(Context context, Bitmap bmp, String fileNamePrefix, boolean appendTimestamp, String fileProviderName) throws IOException {
        Bitmap.CompressFormat bitmapFormat = Bitmap.CompressFormat.JPEG;
        // The app-specific directory on external storage; the file written there is what the
        // returned URI points to.
        final String storageDir = context.getExternalFilesDir(null).toString();

        Date date = new Date();
        // Without an explicit locale, SimpleDateFormat uses the default locale for the month
        // abbreviation; the suffix is two underscores, day, month, year, two underscores, and
        // hour, minute and second joined by hyphens so it can sit in a file name.
        SimpleDateFormat formatter = new SimpleDateFormat("__dd_MMM_yyyy__HH-mm-ss");

        String fName;
        if (appendTimestamp)
            fName = fileNamePrefix + formatter.format(date);
        else
            fName = fileNamePrefix;

        File file = new File(storageDir, fName + ".png");
        // if the file already exists, delete it (to avoid appending to
        // existing image)
        if (file.exists())
            file.delete();
        OutputStream fileOutputStream = new FileOutputStream(file);
        Uri url;
        // On API 24 and up a content URI from the given FileProvider authority is returned, since
        // file URIs may not be handed to other apps there; getUriForFile throws
        // IllegalArgumentException if the file lies outside the provider's configured paths. Older
        // versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            url = FileProvider.getUriForFile(context, fileProviderName, file);
        else
            url = Uri.fromFile(file);

        // Quality 100 is the highest setting; the stream is closed before the URI is returned, so
        // the file is complete once the caller has it.
        bmp.compress(bitmapFormat, /* quality */100, fileOutputStream);
        fileOutputStream.close();
        return url;
    }

    /**
     * Calculate the number of decimals in a given value, so the presentation will not be too long
     *
     * @param formatter the formatter that will be used.
     * @param value     the value that needs to be formatted.
     */
    public static void applyNumberFormat(NumberFormat formatter, double value) {
        Context context = AppContextHolder.getInstance().getContext();

        // Changes the given formatter in place: the detailed rules apply when the running package
        // name equals the one checked here, the simple rules for every other package.
        if (context.getPackageName().equals("com.evnelio.homeowner"))
            applyDetailedFormat(formatter, value);
        else
            applySimpleFormat(formatter, value);
    }

    public static void setViewMargins(View view, int left, int top, int right, int bottom) {
        // Changes margins only when the view's layout params support margins; with other params
        // the call does nothing. requestLayout makes the new margins take effect, since editing
        // the params object alone does not trigger a layout pass.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Calculates checksum of hex string data.
     * @param data hex string.
     * @return Calculated checksum.
     */
    public static int calculateChecksum(String data) {
        try {
            // The hex text is parsed as a long so values from 80000000 to FFFFFFFF fit, then
            // narrowed to int, keeping only the low 32 bits. Empty text, non-hex text, or text too
            // large for a long throws and is caught, returning 0.
            int dataInt = (int) Long.parseLong(data, 16); // Long needs to convert corrently negative numbers.
            byte[] dataArray = intToBytes(dataInt);
            int magicNumber = 0xFF;
            int checkSum = 0;
            // The loop runs once per byte of the four-byte array, adding each byte of dataInt from
            // lowest to highest; the mask drops the sign bits the arithmetic shift copies in. For
            // "1234": 0x34 + 0x12 + 0 + 0 = 0x46 = 70. For "FFFFFFFF": dataInt is -1, each byte is
            // 0xFF, the sum is 1020 = 0x3FC, and the final mask gives 0xFC = 252.
            for (int i = 0; i < dataArray.length; i++) {
                checkSum += ((int) (dataInt >> i * 8)) & magicNumber;
            }

            return checkSum & magicNumber;
        }
        catch (Exception ex) {
            com.evnelio.common.utils.FileLogger.logDebug("CalculateCheckSum failure: " + ex.getMessage());
            return 0;
        }
    }

    // Converting int to four bytes array
    public static byte[] intToBytes(final int number) {
        // Big-endian order: 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}; each byte cast keeps only
        // the low 8 bits of its shift.
        byte[] bytes = {(byte)(number >> 24), (byte)(number >> 16), (byte)(number >> 8), (byte)number};
        return bytes;
    }

    /**
     * Dynamically calculate number of decimals for number according to its size.
     *
     * @param formatter the formatter that will be used.
     * @param value     the value that needs to be formatted.
     */
    private static void applyDetailedFormat(NumberFormat formatter, double value) {
        // HALF_EVEN rounds ties toward the even neighbour, so with the limits below 7.456 prints
        // as 7.46, 42.36 as 42.4, and 1234.5 as 1234 rather than 1235.
        formatter.setRoundingMode(RoundingMode.HALF_EVEN);
        /* In case of Homeowner Launcher, if the value is lower than 10,
         * it will be shown with 2 decimals,
         * else if it is lower than 100, it will be shown with 1 decimal,
         * otherwise it will have no decimals.
         */
        if (value == 0) // If the value is zero, use no decimals.
        {
            formatter.setMaximumFractionDigits(0);
        } else if (Math.abs(value) < 10) {
            // Math.abs gives negative values the same digits, so -3.2 also allows 2 decimals. Only
            // the maximum is set, so no trailing zeros are added: 7.5 still prints as 7.5.
            formatter.setMaximumFractionDigits(2);
        } else if (Math.abs(value) < 100) {
            formatter.setMaximumFractionDigits(1);
        } else {
            formatter.setMaximumFractionDigits(0);
        }
    }

    public static boolean checkCameraPermission(Activity ctx) {
        // Returns true only when the camera permission is already granted. Otherwise it starts the
        // system permission request and returns false at once; the user's answer arrives later in
        // the activity's onRequestPermissionsResult with request code 0x38, where the caller has
        // to pick up again. A null activity returns false without requesting.
        if (ctx == null) {
            return false;
        }
        // The single slot stays empty when nothing is missing, and TextUtils.isEmpty then decides
        // whether a request is made.
        final String[] permission = {""};
        //Check first time run permissions
        int cameraPermission = ContextColors.checkSelfPermission(ctx, android.Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            permission[0] = android.Manifest.permission.CAMERA;
        }
        if (!TextUtils.isEmpty(permission[0])) {
            ActivityCompat.requestPermissions(ctx, permission, 0x38);
            return false;
        }
        return true;
    }

    private static void applySimpleFormat(NumberFormat formatter, double value) {
        // Every non-zero value gets at most two decimals with half-even rounding, so 3.14159
        // prints as 3.14, while 0 prints with none.
        formatter.setRoundingMode(RoundingMode.HALF_EVEN);
        /* In the other apps, the values have 2 decimals
         * if the value is zero, it will have no decimals.
         */
        if (value == 0)
            formatter.setMaximumFractionDigits(0);
        else
            formatter.setMaximumFractionDigits(2);
    }

    public static boolean requestAppPermissions(Activity ctx) {
        // Checks five permissions and asks for every missing one in a single request with code
        // 0x37, in the order they are added below. Returns true only when all five are already
        // granted; after a request it returns false and the outcome arrives later in
        // onRequestPermissionsResult.
        if (ctx == null)
            return false;
        //Check first time run permissions
        int cameraPermission = ContextColors.checkSelfPermission(ctx, android.Manifest.permission.CAMERA);
        int locationPermission = ContextColors.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        int locationPermission2 = ContextColors.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int locationPermission3 = ContextColors.checkSelfPermission(ctx,
                Manifest.permission.ACCESS_WIFI_STATE);
        int locationPermission4 = ContextColors.checkSelfPermission(ctx,
                Manifest.permission.CHANGE_WIFI_STATE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (locationPermission4 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.CHANGE_WIFI_STATE);
        if (locationPermission != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (locationPermission2 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        if (locationPermission3 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(ctx, listPermissionsNeeded
                    .toArray(new String[listPermissionsNeeded.size()]), 0x37);
            return false;
        }
        return true;
    }

    public static void setLoadingVisible(boolean isVisible, ProgressBar progressBar, View viewToEnable) {
        // Fades the progress bar in or out over 200 ms and dims viewToEnable to 60% opacity while
        // loading; the view is only dimmed, not disabled, so it still receives touches.
        if (isVisible) {
            viewToEnable.setAlpha(0.6f);
            progressBar.setVisibility(View.VISIBLE);
            // Alpha starts at 0 so the fade-in begins from transparent even if the bar was already
            // showing.
            progressBar.setAlpha(0f);
            // view.animate() returns the same animator object for the view and its listener stays
            // set across animations, so clearing it keeps an earlier hide listener from making the
            // bar INVISIBLE when this fade-in ends.
            progressBar.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setListener(null)
                    .start();

        } else {
            progressBar.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Runs only when the fade-out finishes; INVISIBLE keeps the bar's
                            // space in the layout, and the dimmed view returns to full opacity at
                            // the same moment.
                            progressBar.setVisibility(View.INVISIBLE);
                            viewToEnable.setAlpha(1f);
                        }
                    })
                    .start();
        }
    }

    public static void hideKeyboardFor(View view) {
        // Needs no activity: it takes the input method service from the application context and
        // hides the keyboard for the window the given view belongs to.
        InputMethodManager imm = (InputMethodManager) AppContextHolder.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static ValueAnimator createHeightAnimator(int start, int end, final View viewToAnimate, int duration) {
        // Each frame writes the animated value into the view's layout height and sets the params
        // again, which asks the parent to lay the view out anew; the decelerate interpolator slows
        // the change toward the end. collapseView and expandView both build on it.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (Integer) animator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = viewToAnimate.getLayoutParams();
                layoutParams.height = value;
                viewToAnimate.setLayoutParams(layoutParams);
            }
        });

        animator.setInterpolator(new DecelerateInterpolator());

        return animator;
    }

    public static void setEnabledRecursive(View view, boolean enabled) {
        // Depth-first: the view itself is set, then every descendant through recursion, so nested
        // groups change too; setEnabled on a group alone does not reach its children.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    public static boolean isHexString(String cs) {
        // Only bare hex digits are accepted: "1aF" passes, while "0x1A", "1A " and the empty
        // string do not; null also gives false through TextUtils.isEmpty.
        if (TextUtils.isEmpty(cs))
            return false;
        String isHex = "^[0-9a-fA-F]+$";
        Pattern pattern = Pattern.compile(isHex);

        Matcher m = pattern.matcher(cs);
        return m.matches();
    }


    public static boolean isDecimalString(final String str) {
        return isValidNumberInRadix(str, 10);
    }

    public static boolean isValidNumberInRadix(final String str, final int radix) {
        // A single leading minus sign is allowed but not alone, and no plus sign is: with radix
        // 10, "-12" is true, "-" and "+5" are false, and "1.5" is false because the dot is not a
        // digit. Character.digit accepts Unicode digits beyond ASCII, so decimal digits of other
        // scripts also pass.
        if (str.isEmpty())
            return false;
        for (int i = 0; i < str.length(); i++) {
            if (i == 0 && str.charAt(i) == '-') {
                if (str.length() == 1) {
                    return false;
                } else {
                    continue;
                }
            }
            if (Character.digit(str.charAt(i), radix) < 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean handleNoInternetError(final String output, boolean skipIfIsInBackground) {
        final String NO_INTERNET_CONNECTION_EXCEPTION = "Unable to resolve host";
        // Output counts as a no-connection failure only when it begins with "Unable to resolve
        // host"; then the translated toast is shown with the background flag forwarded and true is
        // returned. Null or any other text returns false without a toast.
        final boolean isNoInternetError = output != null && output.startsWith(NO_INTERNET_CONNECTION_EXCEPTION);
        if (isNoInternetError) {
            final String msg = TranslationManager.getInstance().translateOrFallback("API_List_No_Internet_Connection");
            ToastHelper.getInstance().showToastWithBackgroundCheck(msg, Toast.LENGTH_SHORT, skipIfIsInBackground);
            return true;
        }
        return false;
    }

    public static void setAllCapsFilter(EditText editText) {
        // Appends an AllCaps filter after the existing filters, keeping them; calling it twice
        // adds a second AllCaps filter.
        final InputFilter[] curFilters = editText.getFilters();
        final InputFilter[] newFilters = new InputFilter[curFilters.length + 1];
        System.arraycopy(curFilters, 0, newFilters, 0, curFilters.length);
        newFilters[curFilters.length] = new InputFilter.AllCaps();
        editText.setFilters(newFilters);
    }

    /**
     * Animates the layout height from the current height down to 0; the listener is attached
     * before start, so it also receives the start callback. The layout height stays at 0 after the
     * animation, and visibility is left as it was.
     */
    public static void collapseView(View viewToAnimate, int duration, AnimatorListenerAdapter animListener) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(viewToAnimate.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(viewToAnimate.getHeight(), View.MeasureSpec.AT_MOST);
        viewToAnimate.measure(widthSpec, heightSpec);

        final int initialHeight = viewToAnimate.getHeight();

        ValueAnimator animator = createHeightAnimator(initialHeight, 0, viewToAnimate, duration);

        if (animListener != null)
            animator.addListener(animListener);
        animator.start();
    }

    public static boolean listsEqual(List<String> stringList1, List<String> stringList2) {
        // Compares as sets with containsAll in both directions, so order and repeat counts are
        // ignored: ["a", "a", "b"] equals ["b", "a"]. Two nulls are equal; a single null is not.
        boolean eq = (stringList1 == null && stringList2 == null) ||
                (stringList1 != null && stringList2 != null &&
                        stringList1.containsAll(stringList2) && stringList2.containsAll(stringList1));
        return eq;
    }

    /**
     * Null-safe equals() function for generic objects.  Used to compare values when the values may be null.
     */
    public static boolean objectsEqual(Object obj1, Object obj2) {
        boolean eq = (obj1 == null && obj2 == null) || (obj1 != null && obj2 != null && obj1.equals(obj2));
        return eq;
    }

    /**
     * Scans char by char and returns true at the first character or surrogate pair inside the
     * listed symbol ranges. For the pair 0xD83D 0xDE00 the combined code point is (0x3D * 0x400) +
     * 0x200 + 0x10000 = 0x1F600, which lies in 0x1D000 to 0x1F77F, so the result is true. The
     * index is not advanced past the low half, which is checked on its own next and falls in none
     * of the ranges.
     */
    public static boolean containsEmoji(String source) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char hs = source.charAt(i);
            if (0xd800 <= hs && hs <= 0xdbff) {
                // Surrogate pair: combine into a code point and check the symbol/emoji blocks
                int uc = ((hs - 0xd800) * 0x400) + (source.charAt(i + 1) - 0xdc00) + 0x10000;
                if (0x1d000 <= uc && uc <= 0x1f77f) {
                    return true;
                }
            } else if (Character.isHighSurrogate(hs)) {
                // Combining enclosing keycap
                if (source.charAt(i + 1) == 0x20e3) {
                    return true;
                }
            } else {
                // Symbol ranges and single symbols of the basic multilingual plane
                if (0x2100 <= hs && hs <= 0x27ff) {
                    return true;
                } else if (0x2b05 <= hs && hs <= 0x2b07) {
                    return true;
                } else if (0x2934 <= hs && hs <= 0x2935) {
                    return true;
                } else if (0x3297 <= hs && hs <= 0x3299) {
                    return true;
                } else if (hs == 0xa9 || hs == 0xae || hs == 0x303d || hs == 0x3030
                        || hs == 0x2b55 || hs == 0x2b1c || hs == 0x2b1b || hs == 0x2b50) {
                    return true;
                }
            }
        }
        return false;
    }

    public static float dpToPx(float dp, Context context) {
        // densityDpi divided by DENSITY_DEFAULT (160) is the scale factor: 16 dp at 480 dpi gives
        // 16 * 3 = 48 px. The result is not rounded.
        return dp * (((float) context.getResources().getDisplayMetrics().densityDpi) / ((float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static void sendEmail(String destinationEmails, String path, String subject, String fileProviderName) {
        // Sends one attachment with an empty body, which sendEmailIntent then leaves out of the
        // intent.
        sendEmailWithAttachment(destinationEmails, path, subject, "", fileProviderName);
    }

    public static void sendEmailWithAttachment(String destinationEmails, String path, String subject, String emailBody, String fileProviderName) {
        // Wraps the single path in a list so sendEmailIntent can attach it.
        List<String> files = new ArrayList<>();
        files.add(path);
        sendEmailIntent(destinationEmails, files, subject, emailBody, fileProviderName);
    }

    public static void sendEmailIntent(String destinationEmails, List<String> paths, String subject, String emailBody, String fileProviderName) {
        // Builds a send intent carrying every path as a stream URI plus recipient and subject,
        // then queries which apps handle a mailto address and clones the send intent once per such
        // app. With no usable result a toast is shown and nothing starts; with exactly one, the
        // send intent targets that app's activity directly; with several, a chooser opens on the
        // first clone and lists the rest as extra choices.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        Context ctx = AppContextHolder.getInstance().getContext();

        ArrayList<Uri> uriList = new ArrayList<>();
        for (String path : paths) {
            Uri url;
            // On API 24 and up each path has to lie under a path the FileProvider declares, or
            // getUriForFile throws IllegalArgumentException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                url = FileProvider.getUriForFile(ctx, fileProviderName, new File(path));
            else
                url = Uri.fromFile(new File(path));

            uriList.add(url);
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, uriList);

        // EXTRA_EMAIL takes an array; the whole destinationEmails string becomes its single entry,
        // as it does in the mailto URI below.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{destinationEmails});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!TextUtils.isEmpty(emailBody)) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        }

        Stack<Intent> intentStack = new Stack<>();
        Uri u = Uri.fromParts("mailto", destinationEmails, null);
        Intent i = new Intent(Intent.ACTION_SENDTO, u);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Flags 0 return every matching activity, not only those with the default category.
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(i, 0);

        ResolveInfo ri = null;
        Intent finalIntent = emailIntent;
        for (ResolveInfo resolveInfo : list) {
            ri = resolveInfo;
            Intent clonedIntent = new Intent(finalIntent);
            clonedIntent.setPackage(ri.activityInfo.packageName);
            intentStack.add(clonedIntent);
        }

        ComponentName cn = i.resolveActivity(ctx
                .getPackageManager());
        // A resolution to this component is treated the same as no resolution at all: no email
        // app.
        ComponentName UNKNOWN_COMP = ComponentName.unflattenFromString("com.android.fallback/.Fallback");
        if (cn == null || cn.equals(UNKNOWN_COMP) || intentStack.empty()) {
            ToastHelper.getInstance().showToast("No email client found", Toast.LENGTH_SHORT);
            emailIntent = null;
        } else if (intentStack.size() == 1 && ri != null) {
            // ri holds the last and here the only query result; its activity name from the mailto
            // query becomes the explicit component of the send intent.
            emailIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        } else {
            // remove(0) takes the first clone as the chooser target; the remaining clones become
            // the initial intents shown beside it.
            emailIntent = Intent.createChooser(intentStack.remove(0), "");
            emailIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentStack.toArray(new Parcelable[intentStack.size()]));
        }

        if (emailIntent != null) {
            // NEW_TASK is required because ctx is the application context, not an activity.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(emailIntent);
        }
    }

    public static void showActionNotPermittedError() {
        final String msg = TranslationManager.getInstance().translate("API_LoadControl_Action_Not_Permitted");
        ToastHelper.getInstance().showToast(msg, Toast.LENGTH_SHORT);
    }

    public static void showInvalidTokenError() {
        // Uses the long toast duration, unlike the other error toasts here.
        final String msg = TranslationManager.getInstance().translate("API_Error_Message_498");
        ToastHelper.getInstance().showToast(msg, Toast.LENGTH_LONG);
    }

    public static void showErrorMessage() {
        final String msg = TranslationManager.getInstance().translate("API_Unknown_Error");
        ToastHelper.getInstance().showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Enables or disables the view and everything in it.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        setEnabledRecursive(view, enabled);
    }

    /**
     * Shared by every caller, so a tap on one button followed within 500 ms by a tap on another
     * also counts as a double click.
     */
    private static long lastClickTime = 0;

    /**
     * True when called again within 500 ms of the previous call, so a second tap is ignored.
     */
    public static boolean isDoubleClick() {
        // The time is updated on every call, including ignored ones: with calls at 1000, 1300 and
        // 1900 ms, the second returns true (300 < 500) and the third false (600). elapsedRealtime
        // is monotonic, so changing the wall clock has no effect.
        final long now = android.os.SystemClock.elapsedRealtime();
        final boolean doubleClick = now - lastClickTime < 500;
        lastClickTime = now;
        return doubleClick;
    }

    public static void showNoViewPermissionError() {
        final String msg = TranslationManager.getInstance().translate("API_LoadControl_No_Permission_To_View");
        ToastHelper.getInstance().showToast(msg, Toast.LENGTH_SHORT);
    }

    public static void expandView(View viewToAnimate, int maxHeight, int duration, AnimatorListenerAdapter animListener) {
        // Measures the view with its current width fixed and maxHeight as the upper bound, then
        // animates the layout height from 0 to the measured height. With maxHeight 400, content
        // needing 250 px grows to 250, and content needing 600 grows to 400 for views that honour
        // the AT_MOST limit. The listener is attached before start.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(viewToAnimate.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        viewToAnimate.measure(widthSpec, heightSpec);

        final int initialHeight = 0;
        final int finalHeight = viewToAnimate.getMeasuredHeight();

        ValueAnimator animator = createHeightAnimator(initialHeight, finalHeight, viewToAnimate, duration);

        if (animListener != null)
            animator.addListener(animListener);
        animator.start();
    }

    public static String formatNumberLocalized(String number) {
        // Parses number as US-formatted text, with a dot for decimals and commas for grouping, and
        // formats it in the current app locale with the digit rules of applyNumberFormat. For
        // "1,234.5" in a German locale, 1234.5 becomes "1.234,5" under the simple rules or "1.234"
        // under the detailed ones, since it rounds half-even to 1234. Unparseable text prints a
        // stack trace and yields ""; parse reads only a leading number, so "12abc" yields 12.
        Locale usloc = new Locale("en", "US");
        // The cached formatter is rebuilt only on first use or when the locale has changed since
        // it was built; the locale is looked up again on every call.
        if (localeNumberFormat == null || !LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()).equals(formatLocale)) {
            localeNumberFormat = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
            formatLocale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext());
        }

        NumberFormat usFormatter = NumberFormat.getInstance(usloc);

        Number n = null;
        try {
            n = usFormatter.parse(number);
            applyNumberFormat(localeNumberFormat, n.doubleValue());
            return localeNumberFormat.format(n);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static Spanned toSpannedHtml(String text) {
        // Newlines become <br /> first because HTML parsing treats them as plain spaces. API 24
        // and up take a mode argument, and FROM_HTML_MODE_LEGACY gives the same result as the
        // one-argument call used on older versions.
        text = text.replaceAll("\n", "<br />");
        Spanned result;
        if (Build.VERSION.SDK_INT >= 24)
            result = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        else
            result = Html.fromHtml(text);

        return result;
    }

    /**
     * Generate a value suitable for use as a view ID.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int nextUniqueId() {
        for (; ; ) {
            // compareAndSet fails if another thread moved the counter between get and set, and the
            // loop retries with the fresh value, so concurrent callers never receive the same id
            // within one cycle. Ids run from 1 to 0x00FFFFFF; when the counter holds 0x00FFFFFF,
            // that value is returned and the next id is 1.
            final int result = idCounter.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (idCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static String formatDecimal(float value, boolean forceReload) {
        // Formats with the cached locale formatter, at most two decimals and its default half-even
        // rounding; forceReload is needed after a locale change, since the cache is otherwise
        // never rebuilt. The float is widened to double, so 0.1f, stored as about 0.10000000149,
        // still prints as 0.1.
        if (decimalFormat == null || forceReload) {
            decimalFormat = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
            decimalFormat.setMaximumFractionDigits(2);
        }
        return decimalFormat.format(value);
    }

}
