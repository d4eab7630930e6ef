/*
 * Parses and validates scanned QR data, and keeps the last scanned QR string and a pre-scanned
 * flag in the QR_UTILS_SHARED preferences. Validation splits a code on dashes into three parts and
 * chains week-year, checksum and product-code checks. Each check logs its reason on failure and
 * returns false rather than throwing. parseWifiConfig turns a semicolon-separated key:value
 * payload, which may be wrapped in a link with a qr= parameter, into a QRData. saveQr and
 * setEvsaPreScanned write asynchronously with apply, and reset clears both values.
 */
package com.evnelio.common.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.evnelio.common.models.QRData;

import java.util.ArrayList;
import java.util.List;

import core.AppContextHolder;

public class QrCodeUtils {

    /**
     * Codes accepted by isValidQrCode, compared against two characters taken from the second
     * serial part.
     */
    public static final List<String> SUPPORTED_PRODUCT_CODES = new ArrayList<String>() {
        {
            add("63");
        }
    };
    private static final List<String> UNSUPPORTED_PRODUCT_CODES = new ArrayList<String>() {
        {
            add("00");
            add("10");
            add("11");
            add("20");
            add("21");
            add("30");
            add("B0");
        }
    };

    private static final String QR_SAVED_SHARED_NAME = "QR_UTILS_SHARED";

    private static final String QR_SAVED_VAR_NAME = "QR_UTILS_SAVED_QR";

    private static final String EVSA_PRE_SCANNED_QR_VAR_NAME = "EVSA_PRE_SCANNED_QR";

    /**
     * Takes the text after the first qr= up to the next &; for example, a link ending in
     * ?qr=ABC&lang=1 gives ABC. Without qr=, the input is still cut at its first &.
     */
    private static String extractQrPayload(String tempQr) {
        String result = tempQr;
        if (result.contains("qr=")) {
            tempQr = result.substring(result.indexOf("qr=") + "qr=".length());
        }
        if (tempQr.contains("&")) {
            tempQr = tempQr.substring(0, tempQr.indexOf("&"));
        }
        return tempQr;
    }

    public static void reset()
    {
        // Storing null removes the key, so getSavedQr returns null afterwards.
        saveQr(null);
        setEvsaPreScanned(false);
    }

    public static byte[] decodeBase64(String hashCode) {
        if (TextUtils.isEmpty(hashCode)) {
            return null;
        }

        byte[] decodedBytes = null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input; that is logged and
            // null is returned, as for empty input.
            decodedBytes = Base64.decode(hashCode, Base64.DEFAULT);
        } catch (Exception e) {
            FileLogger.logDebug("Exception during qr hash decoding: "+e.getMessage());
        }

        if (decodedBytes != null)
            return decodedBytes;
        else
            return null;
    }

    public static String getSavedQr() {
        SharedPreferences sp = AppContextHolder.getInstance().getContext().getSharedPreferences(QR_SAVED_SHARED_NAME,0);
        // null when nothing has been saved, or after reset.
        return sp.getString(QR_SAVED_VAR_NAME, null);
    }

    public static boolean isEvsaPreScanned() {
        SharedPreferences sp = AppContextHolder.getInstance().getContext().getSharedPreferences(QR_SAVED_SHARED_NAME,0);
        return sp.getBoolean(EVSA_PRE_SCANNED_QR_VAR_NAME, false);
    }

    public static boolean isValidQrCode(String qrCode) {
        boolean valid = false;
        if (!TextUtils.isEmpty(qrCode)) {
            // Uses the same split as isValidSerialNumber so that the middle part can be checked
            // for its product code.
            String snParts[] = qrCode.split("-");
            boolean isValidSerialNumber = QrCodeUtils.isValidSerialNumber(qrCode);
            // the product code is only read once the serial number is known to have three parts
            boolean isValidProduct = isValidSerialNumber && QrCodeUtils.isValidProductCode(snParts[1], QrCodeUtils.SUPPORTED_PRODUCT_CODES);
            valid = isValidSerialNumber && isValidProduct;
        }
        return valid;
    }

    public static boolean isValidSerialNumber(String serialNumber) {
        boolean result = false;
        if (!TextUtils.isEmpty(serialNumber)) {
            String parts[] = serialNumber.split("-");
            // Needs exactly three dash-separated parts: a week-year prefix, a nine-character
            // middle part, and a hex checksum of the middle part's last eight characters.
            if ((parts.length == 3) && isValidWeekYear(parts[0]) && isValidSerialChecksum(parts[1], parts[2])) {
                result = true;
            }
        }
        return result;
    }

    public static QRData parseWifiConfig(String wifiString) {

        QRData data = new QRData();
        // Removes every WIFI: marker, then splits each ;-separated piece on colons; for example,
        // S:home;P:pw; gives SSID home and password pw.
        String pairs[] = extractQrPayload(wifiString).replace("WIFI:", "").split(";");
        for (String pair : pairs) {
            String keyPair[] = pair.split(":");
            // Pieces with no colon or with more than one, such as a password containing a colon,
            // are skipped, and unknown keys are ignored.
            if (keyPair.length == 2) {
                if ("S".equals(keyPair[0])) {
                    data.setSSID(keyPair[1]);
                } else if ("P".equals(keyPair[0])) {
                    data.setPassword(keyPair[1]);
                } else if ("T".equals(keyPair[0])) {
                    data.setAuthType(keyPair[1]);
                } else if ("SN".equals(keyPair[0])) {
                    data.setSerialNumber(keyPair[1]);
                } else if ("PN".equals(keyPair[0])) {
                    data.setPartNumber(keyPair[1]);
                } else if ("M".equals(keyPair[0])) {
                    data.setActivation(keyPair[1]);
                } else if ("PT".equals(keyPair[0])) {
                    data.setProductType(keyPair[1]);
                }
            }
        }
        return data;
    }

    public static void saveQr(String qr) {
        SharedPreferences sp = AppContextHolder.getInstance().getContext().getSharedPreferences(QR_SAVED_SHARED_NAME, 0);
        SharedPreferences.Editor edt = sp.edit();
        edt.putString(QR_SAVED_VAR_NAME, qr);
        // apply writes in the background, so a read right after sees the new value in memory even
        // if it is not yet on disk.
        edt.apply();
        FileLogger.logDebug("SaveQR: "+qr);
    }

    public static void setEvsaPreScanned(boolean preScanned) {
        SharedPreferences sp = AppContextHolder.getInstance().getContext().getSharedPreferences(QR_SAVED_SHARED_NAME, 0);
        SharedPreferences.Editor edt = sp.edit();
        edt.putBoolean(EVSA_PRE_SCANNED_QR_VAR_NAME, preScanned);
        edt.apply();
        FileLogger.logDebug("SetEVSAPreScannedQR: "+preScanned);
    }

    public static void saveQrIfPresent(String url) {
        // Leaves the stored QR unchanged when the link has no qr= parameter.
        if (url != null && url.contains("qr=")) {
            saveQr(extractQrPayload(url));
        }
    }

    public static boolean isChecksumValid(String data, String checkSum) {
        boolean valid = false;
        // Data shorter than 8 characters cannot be checked and counts as invalid.
        if (!TextUtils.isEmpty(data) && data.length() >= 8) {
            String ssidLast8 = data.substring(data.length() - 8, data.length());
            try {

                int sum = UiUtils.calculateChecksum(ssidLast8);
                // The checksum must be a hex string equal to the computed sum; for example, a sum
                // of 255 matches ff or FF.
                if (TextUtils.isEmpty(checkSum) || !UiUtils.isHexString(checkSum) || sum != Integer.parseInt(checkSum, 16)) {
                    FileLogger.logDebug("SSID Validation failure: check sum not correct (was expecting: " + sum + ", but received: " + checkSum + " )");
                } else {
                    valid = true;
                }
            } catch (Exception e) {
                FileLogger.logDebug("SSID Validation failure:" + e.getMessage());
            }
        } else {
            FileLogger.logDebug("SSID Validation Failure");
        }

        return valid;
    }

    private static boolean isValidProductCode(String possibleCode, List<String> supportedProduct) {

        if (TextUtils.isEmpty(possibleCode)) {
            return false;
        }

        // An empty or null list accepts any non-empty code.
        if (supportedProduct == null || supportedProduct.isEmpty()) {
            return true;
        }

        boolean result = false;
        try {
            if (!TextUtils.isEmpty(possibleCode) && possibleCode.length() >= 3) {
                // Characters 1 and 2 form the code; for example, X63ABCDEF gives 63, which must be
                // decimal and appear in the list.
                String prodCode = possibleCode.substring(1, 3);
                if (!TextUtils.isEmpty(prodCode) && (UiUtils.isDecimalString(prodCode)) && supportedProduct.contains(prodCode)) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logDebug("ValidateProductCode: " + e.getMessage());
        }
        return result;
    }

    public static boolean isValidSerialChecksum(String phyAddr, String chksum) {
        // The checksum is tested first and then the length, so the middle part must be exactly 9
        // characters, and its last 8 are summed.
        return isChecksumValid(phyAddr, chksum) && (phyAddr.length() == 9);
    }

    private static boolean isValidWeekYear(String weekYear) {
        // Takes six or seven characters: characters 2 and 3 are the week and 4 and 5 the year, so
        // AB2321 gives week 23 and year 21.
        if (!TextUtils.isEmpty(weekYear) && weekYear.length() >= 6 && weekYear.length() <= 7) {
            String weekStr = weekYear.substring(2, 4);
            String yearStr = weekYear.substring(4, 6);
            if (UiUtils.isDecimalString(weekStr) && UiUtils.isDecimalString(yearStr)) {
                int w = Integer.valueOf(weekStr);
                // Only the week range 1 to 53 is enforced; the year just has to be digits.
                if (w >= 1 && w <= 53) {
                    return true;
                } else {
                    FileLogger.logDebug("ValidateWWYY: Invalid WW: " + w);
                }
            }
        }

        return false;
    }

    public static boolean isFirebaseLink(String url) {
        // Case-insensitive substring match against a fixed link prefix; a null url throws.
        return url.toLowerCase().contains("https://app-links.example/");
    }
}
