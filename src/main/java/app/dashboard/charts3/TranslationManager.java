/*
 * Resolves display text for string keys and keeps the current locale code in one process-wide
 * instance. Text comes from an in-memory map of Translation objects. saveTranslations fills that
 * map from a list and writes it to SharedPreferences as one JSON string, and
 * loadCachedTranslations reads the same entry back. translate checks the map first, then a
 * built-in English switch, and otherwise returns the key with "API_" removed; format,
 * translateOrFallback and the two aliases all go through translate. initLocale takes the saved
 * locale and loads the cache, then starts a UserDataSync locale sync whose callback either reloads
 * the cache or falls back to en_US through changeLocale.
 */
package app.dashboard.charts3;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnelio.common.models.LocaleInfoResponse;
import com.evnelio.common.models.Translation;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.Refreshable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import core.AppContextHolder;
import app.webview.StringIds;

/**
 * Holds three pieces of mutable state that every caller shares through getInstance: the locale
 * code, the translation map and the locale list. Only getInstance is synchronized, so the other
 * methods read and write these fields without locking.
 */
public class TranslationManager {
    /**
     * Created on the first getInstance call and kept for the life of the process; nothing in this
     * class sets it back to null.
     */
    private static TranslationManager instance;
    /**
     * Locale code in language_country form such as "en_US". It stays null until initLocale,
     * changeLocale or a loadCachedTranslations call with a non-null context assigns it. getLocale
     * splits it, and hasTranslations treats null as not ready.
     */
    private String locale;

    /**
     * Public static keys for callers to pass to translate or format. They are not final, so any
     * code can reassign them. None of the keys in this block has a case in the switch inside
     * translate, so with no loaded entry this first one resolves to
     * "LoadControl_Device_Excess_Solar_Power_Enable".
     */
    public static  String excessSolarPowerEnable = "API_LoadControl_Device_Excess_Solar_Power_Enable";
    public static  String excessSolarPowerDisable = "API_LoadControl_Device_Excess_Solar_Power_Disable";
    public static  String loadControlDeviceNameEmpty = "API_LoadControl_Details_Device_Name_Empty";
    public static  String loadControlShortMinute = "API_LoadControl_Details_Short_Minute";
    public static  String accessLevelDialogTitle = "API_LoadControl_AccessLevel_Dialog_Title";
    public static  String accessLevelDialogWarning = "API_LoadControl_AccessLevel_Dialog_Warning";
    public static  String accessLevelDialogText = "API_LoadControl_AccessLevel_Dialog_Text";
    public static  String accessLevelDialogContinue = "API_LoadControl_AccessLevel_Dialog_Continue";
    public static  String gainAccessDialogWarning = "API_LoadControl_GainAccess_Dialog_Warning";
    public static  String gainAccessDialogGainAccess = "API_LoadControl_GainAccess_Dialog_GainAccess";
    public static  String gainAccessDialogText = "API_LoadControl_GainAccess_Dialog_Text";
    public static  String viewOnlyMode = "API_LoadControl_View_Only_mode";
    public static  String gainControl = "API_LoadControl_Gain_Control";
    public static  String controlAccessGranted = "API_LoadControl_Control_Access_Granted";
    public static  String accessLevelDescriptionNone = "API_LoadControl_Access_Level_Description_None";
    public static  String accessLevelDescriptionViewOnly = "API_LoadControl_Access_Level_Description_View_Only";
    public static  String accessLevelDescriptionViewAndControl = "API_LoadControl_Access_Level_Description_View_And_Control";
    public static  String accessLevelText = "API_LoadControl_Access_Level_Text";
    public static  String accessLevelTitle = "API_LoadControl_Access_Level_Title";
    public static  String accessLevelNone = "API_LoadControl_Access_Level_None";
    public static  String accessLevelViewOnly = "API_LoadControl_Access_Level_View_Only";
    public static  String accessLevelViewAndControl = "API_LoadControl_Access_Level_View_And_Control";
    public static  String accessLevelMenuTitle = "API_LoadControl_Access_Level_Menu_Title";
    public static  String excessSolarPowerPriorityText = "API_LoadControl_Device_Excess_Solar_Power_Priority_Text";

    /**
     * The same fallback applies to this block, since none of these keys has a built-in case
     * either; before translations load, energyConsumptionTotal resolves to
     * "Energy_Consumption_Total".
     */
    public static String smartHomeAccessListNone = "API_LoadControl_SmartHomeAccessList_None";
    public static String energyConsumptionTitle = "API_Energy_Consumption_Title";
    public static String energyConsumptionTotal = "API_Energy_Consumption_Total";
    public static String energyConsumptionMonth = "API_Energy_Consumption_Month";
    public static String energyConsumptionToday = "API_Energy_Consumption_Today";
    /**
     * Field names and key suffixes differ here, so the fallback follows the key and not the field:
     * estimatedProductionBillReduction falls back to
     * "Estimated_Production_Electric_Bill_Reduction".
     */
    public static String estimatedProductionTitle = "API_Estimated_Production_Title" ;
    public static String estimatedProductionEnergy = "API_Estimated_Production_Estimated_Energy" ;
    public static String estimatedProductionBillReduction = "API_Estimated_Production_Electric_Bill_Reduction" ;
    public static String estimatedProductionExplanation = "API_Estimated_Production_Explanation" ;

    /**
     * Key to Translation map, empty at start and never set to null by this class.
     * loadCachedTranslations swaps in a new map object only when the parsed result is non-empty.
     * saveTranslations clears and refills whichever object is current at that moment.
     */
    private Map<String, Translation> translations = new HashMap<>();
    /**
     * Locale list searched by the callback in initLocale. setLocaleInfos replaces it by reference,
     * and getLocaleInfos hands out that same reference.
     */
    private List<LocaleInfoResponse> localeInfos = new ArrayList<>();


    /**
     * Lazy singleton. The synchronized keyword makes the null check and the construction atomic,
     * so two threads calling this at the same moment get one object. It does not guard any later
     * access to that object's fields.
     */
    public static synchronized TranslationManager getInstance() {
        if (instance == null)
            instance = new TranslationManager();
        return instance;
    }

    /**
     * Ready only when a locale code is set and the map holds at least one entry. initLocale sets
     * the locale before any cache is read, so a non-null locale alone does not mean text is
     * available. saveTranslations fills the map without setting a locale, so after that call alone
     * this still returns false.
     */
    public boolean hasTranslations(){
        return !(locale == null || translations == null || translations.isEmpty());
    }

    /**
     * Builds a java.util.Locale from the stored code and returns null when no code is set. The
     * code must contain an underscore. "en_US" splits into "en" and "US" and gives
     * Locale("en","US"). "en" splits into one element, so the index 1 access throws
     * ArrayIndexOutOfBoundsException. Any part after the second, as in "sr_RS_Latn", is ignored.
     */
    public Locale getLocale() {
        // This local variable shadows the field, which is why the field is read through
        // this.locale below.
        Locale locale = null;
        if (this.locale != null) {
            String[] splittedLocale = this.locale.split("_");
            locale = new Locale(splittedLocale[0], splittedLocale[1]);
        }
        return locale;
    }

    /**
     * Lookup runs in three steps. A map entry with a non-null value wins. A key with no entry goes
     * to the switch below. A key whose entry exists but holds a null value skips the switch and
     * returns the key minus "API_". So "API_Send_Logs" gives the loaded text when present and
     * "SEND LOGS" from its case when absent.
     */
    public String translate(String key) {
        // no loaded translation for this key: use the built-in English text, or the key without its "API_" prefix
        if (translations == null || translations.get(key) == null) {
            // The key must not be null. A null key finds no entry and then makes the switch on a
            // String throw NullPointerException. Cases match the exact key string, with case and
            // spacing counted, so "API_MyEvnelio_..." and "API_MyEvneLio_..." are separate
            // keys.
            switch (key) {
                case "API_MyEvneLio_Fix_LTE_Finished_Fix_Body__MAX_500":
                    return "We\u2019re working on restoring your inverter\u2019s cellular connectivity.\n\n" +
                            "Please wait five minutes for the process to finish and then refresh the mySunvia dashboard to ensure that site data is now being updated.\n\n" +
                            "If you are still experiencing communication issues, please contact Sunvia Support.";
                case "API_Mapper_Scan_Serial_Numbers_Inorder_To_Complete_Site_Layout":
                    return "Please scan these SN's in order to complete the site layout. If these SN's were already scanned and deleted, please disable/replace them from the site via the Monitoring platform (Admin-> Logical Layout)";
                case "API_MyEvneLio_Three_Month_Export_Record_Non_MSC_Body":
                    // translate leaves the placeholders {0}, {1} and {2} in place, and format
                    // fills them. format(key, "March", "120 kWh", "15%") yields text starting "In
                    // March, you exported" with "120 kWh" inside the strong tags. The result stays
                    // HTML markup rather than plain text.
                    return "<html><body>In {0}, you exported <strong>{1}</strong>&nbsp;back to the grid. " +
                            "That's <strong>{2}</strong>&nbsp;more than the average of the previous three months.<br>" +
                            "Records are made to be broken!</br></body></html>";
                case "API_NMG_Orientation":
                    return "Orientation";
                case "API_Map_Tutorial_Scanning_Direction":
                    return "Select the scanning auto-advance direction";
                case "API_MyEvneLio_Referral_SignUp_Header_Reward_Referee_Content":
                    // This text has a single placeholder. format(key, "$50") puts "$50" inside the
                    // strong tags, and any further arguments are ignored because the text has no
                    // {1}.
                    return "<html><body>Share with your friend. Eran a <strong>{0}</strong> reward if they purchase a Sunvia system.</body></html>";
                case "API_MyEvneLio_Referral_SignUp_Header_Reward_Referrer_Content":
                    return "<html><body>Share with your friends. They'll earn a <strong>{0}</strong> reward if they purchase a Sunvia system.</body></html>";
                // This case label starts with a space, so a key passed without that leading space
                // matches no case. It falls to the default branch and returns
                // "MyEvneLio_Dashboard_Last_Update_One_Minute__MAX_30".
                case " API_MyEvneLio_Dashboard_Last_Update_One_Minute__MAX_30":
                    return "Updated 1 minute ago";
                case "API_MyEvneLio_About_The_Program":
                    return "About The Program";
                case "API_MyEvneLio_Happy_Forest_Day_Title":
                    return "Happy Forest Day!";
                case "API_MyEvneLio_Referral_About_Terms_And_Conditions_Subtitle":
                    // The returned string is raw HTML holding an anchor element and an inline
                    // style; translate neither strips nor escapes the tags.
                    return "<html><body>By clicking accept you agree to the Sunvia Referral Platform license" +
                            "<a href=\"https://monitoring.sunvia.example/sunvia-web/p/license?locale%20=%20en_US\">" +
                            "<span style=\"color: rgb(44, 130, 201);\"> terms and conditions</span></a></body></html>";
                case "API_Send_Logs":
                    return "SEND LOGS";
                case "API_Send_Logs_Input_Hint":
                    return "For better issue handling, please provide additional information";
                case "API_Send_Logs_Dialog_Send_Button_Text":
                    return "Send";
                case "API_Send_Logs_Dialog_Title":
                    return "Send Logs";
                case "API_Send_Logs_Dialog_Input_Hint":
                    return "Additional Information";
                case "API_Activator_Smcu_Upgrading_Dialog_Text":
                    return "Due to a temporary issue, the firmware installation progress is not displayed.\n" +
                            "Inverter\u2019s Blue, Green & Red alternate LED blinking indicates the firmware installation is progressing.\n" +
                            "You may disconnect from the inverter and reconnect after installation completion indicated by Inverter\u2019s green LED blinking.";
                case "API_MyEvneLio_Plan_No_Longer_Active":
                    return "The Sunvia Referral Program is no longer active";
                case "API_MyEvneLio_Campaign_Enabled_Only_Referrer_Title":
                    // format(key, "$100") gives "Refer and Earn $100"; with no arguments the
                    // literal "{0}" stays in the title.
                    return "Refer and Earn {0}";
                case "API_MyEvneLio_Campaign_Enabled_Both_Body":
                    return "Your installer has joined the Sunvia Referral Program. " +
                            "Share the solar love with your friends and you can both earn rewards";
                case "API_MyEvneLio_Campaign_Enabled_Only_Referrer_Body":
                    return "Your installer has joined the Sunvia Referral Program. " +
                            "Share the solar love with your friends and you can start earning rewards";
                case "API_MyEvneLio_Campaign_Enabled_No_Reward_Body":
                    return "Your installer has joined the Sunvia Referral Program. " +
                            "Start sharing the solar love with your friends and help make the planet greener";
                case "API_MyEvneLio_Campaign_Enabled_Only_Referee_Body":
                    return "Your installer has joined the Sunvia Referral Program. " +
                            "Share the solar love with your friends and they can start earning rewards";
                case "API_MyEvneLio_Referee_Ordered":
                    return "Ordered {0}";
                case "API_MyEvneLio_Referee_Installed":
                    return "Installed {0}";
                case "API_MyEvneLio_Referee_Interested":
                    return "Interested {0}";
                case "API_MyEvneLio_Referee_Cancelled":
                    return "Cancelled {0}";
                case "API_MyEvneLio_EVSA_Setup_Video_Title__MAX_40":
                    return "Setting up the Charger";
                case "API_MyEvneLio_EVSA_Setup_Video_Body__MAX_100":
                    return "Watch this video to learn how to setup your Smart EV Charger and register it";
                case "API_MyEvneLio_Share_With_Your_Friends":
                    return "Share with Your Friends";
                case "API_SITE_Menu_Reload_From_Server":
                    return "Reload map from server";
                case "API_SITE_Menu_Delete_Local":
                    return "Delete local copy";
                case "API_MyEvneLio_Three_Month_Export_Record_Title":
                    return "New Grid Export Record!";
                case "API_MyEvneLio_My_Referrals":
                    return "My Referrals";
                case "API_MyEvneLio_Rewarded":
                    return "Rewarded";
                case "API_MyEvneLio_Happy_Nth_Solar_Anniversary_Day_MSC_With_Meter_Body":
                    // This text has three placeholders, and format matches each {n} to the
                    // argument at index n. format(key, "8 MWh", "5 MWh", "62%") fills the
                    // generated energy, the supplied energy and the bracketed share in that order.
                    return "<html><body>Over the past 12 months your Sunvia system generated&nbsp;<strong>{0}</strong>&nbsp;of clean solar energy. Your system supplied&nbsp;<strong>{1}</strong>&nbsp;({2}) of your total electricity consumption.</body></html>";
                case "API_MyEvneLio_Happy_Production_Day_MSC_With_Meter_Body":
                    // This text has four placeholders, {0} through {3}. Passing only three
                    // arguments to format leaves the literal "{3}" in the output, because format
                    // replaces only the indexes it has arguments for.
                    return "<html><body>Your Sunvia system has already&nbsp;produced over&nbsp;<strong>{0}</strong>&nbsp;({1}) of clean solar energy. <strong>{2}&nbsp;({3})</strong>&nbsp;of your electricity consumption was supplied by Sunvia.</body></html>";
                case "API_MyEvneLio_Happy_Nth_Solar_Anniversary_Day_Non_MSC_With_Meter_Body":
                    return "<html><body>Over the past 12 months your Sunvia system generated&nbsp;<strong>{0}</strong>&nbsp;of clean solar energy. Your system supplied&nbsp;<strong>{1}&nbsp;</strong>of your total electricity consumption.</body></html>";
                case "API_Three_Phase_Installation_Dialog_Do_Not_Show_Again":
                    return "Don\u2019t show it again";
                case "API_Import_Layout_Cancel":
                    return "No Thanks";
                case "API_Import_Layout_Next":
                    return "Next";
                case "API_Activator_Activate_Another_Device_Dialog_Text__MAX_500":
                    // The Java literal \\\" produces a backslash followed by a double quote in the
                    // returned string. The style attribute values therefore arrive with
                    // backslashes in them, unlike the link cases, which use the plain \" escape.
                    return "<html><body style=\\\"text-align: center;\\\">The device's firmware installation will auto complete. There is no need to keep SetApp connected.</body><br/><body style=\\\"text-align: center;\\\">To update additional devices, tap <strong>Continue</strong> to scan, connect and upload the firmware to them.<br/>doing it now, will help in making the installation more efficient</body></html>";
                case "API_Activator_Installation_Wizard_Continue_Wizard__MAX_100":
                    return "Continue Installation Wizard";
                case "API_Three_Phase_Installation_Dialog_Link":
                    return "<a href=\"http://training.sunvia.example/#/\">Show me the tips</a>";
                case "API_StorEdge_Please_Select_Duration__MAX_50":
                    return "Please select duration";
                case "API_Version":
                    return "Version";
                case "API_SelreRo_History_Discard_Changes__MAX_50":
                    return "Discard Changes?";
                case "API_SelreRo_History_None__MAX_10":
                    return "None";
                case "API_SelreRo_Billing_Account_I_Agree__MAX_10":
                    return "I Agree";
                case "API_SE_Modules_Pairing_Not_Allowed__max_150":
                    return "Pairing this optimizer with Sunvia modules is not allowed";
                case "API_Mapper_No_Communication_Banner_Text__MAX_100":
                    return "All changes saved locally";
                case "API_Mapper_Site_Location":
                    return "Site Location";
                case "API_Mapper_Change_Site_Location_Details":
                    return "Changing the location of this site will delete all optimizers, modules and site modeling in this site. Would you like to proceed? \n\n" +
                            "We recommend to publish this layout before changing location, publishing the current layout will import it when changing location and prevent deletion of changes made since the last published version.";
                case "API_Mapper_Change_Site_Location":
                    return "Change Site Location";
                case "API_About_Terms_Link":
                    return "<a href=\"http://www.sunvia.example/groups/terms-and-conditions\">Terms and Conditions</a>";
                case "API_Mapper_Flush_Mount_Azimuth_Tilt_Cannot_Be_Changed":
                    return "Flush mount panels azimuth or tilt cannot be changed";
                case "API_About_Privacy_Link":
                    return "<a href=\"http://www.sunvia.example/groups/terms-and-conditions/privacy-policy\">Privacy Policy</a>";
                case "API_Mapper_Settings_Show_Roof_edges_Text__MAX_80":
                    return "Show roof edges";
                case "API_Mapper_Settings_Hide_Roof_Edges_Text__MAX_80":
                    return "Hide roof edges";
                case "API_Mapper_Draw_Roof_Edges":
                    return "Please draw roof edges in Designer or Layout editor";
                case "API_Mapper_Update_Monitoring_Location":
                    return "Update site location also in Monitoring";

                case "API_Mapper_Save_Location_Alert":
                    return "In case you wish to change the location, we recommend publishing this layout before. Unpublish changes, when changing location, will be deleted and cannot be restored";

                case "API_Activator_Group_GENERAL":
                    return "General";
                case "API_Activator_Group_INVERTER":
                    return "Inverter";
                case "API_Activator_Group_METER":
                    return "Meter";
                case "API_Activator_Group_BACKUP_INTERFACE":
                    return "Backup interface";
                // Several keys return the same English text, as the two EV charger group keys do
                // here. Each case returns on its own with no fall-through, so changing one does
                // not change the other.
                case "API_Activator_Group_EV_CHARGER_STANDALONE":
                    return "EV Charger";
                case "API_Activator_Group_BATTERY":
                    return "StorEdge";
                case "API_Activator_Group_EV_CHARGER":
                    return "EV Charger";
                case "API_Activator_Controller_BATTERY":
                    return "Battery";
                case "API_Activator_Controller_PORTIA":
                    return "CPU";
                case "API_Mapper_Import_Layout_Select_Design":
                    return "Select Design";
                case "API_Mapper_Select_Auto_Advance_Direction":
                    return "Select auto-advance direction";
                case "API_Mapper_Auto_Advance_Header":
                    return "New: select auto-advance direction";
                // The installing and controller variants for the battery parts repeat the same
                // three labels further down. Editing a label here leaves its twin under the
                // controller keys unchanged.
                case "API_Activator_Installing_SEDG_Battery_DCDC":
                    return "SNVA Battery DCDC";
                case "API_Activator_Installing_SEDG_Battery_SMCU":
                    return "SNVA Battery Comm.";
                case "API_Activator_Installing_SEDG_Battery_BMS":
                    return "SNVA Battery BMS";
                case "API_Activator_Installing_Din_Rail_Meter":
                    return "Inline Meter";
                case "API_Activator_Controller_SE_BATTERY_DCDC":
                    return "SNVA Battery DCDC";
                case "API_Activator_Controller_SE_BATTERY_BMS":
                    return "SNVA Battery BMS";
                case "API_Activator_Controller_SE_BATTERY_SMCU":
                    return "SNVA Battery Comm.";
                case "API_Activator_Controller_METER":
                    return "Meter";
                case "API_Activator_Available_Updates_Screen_New_Firmware_Detected":
                    return "New Firmware Detected";
                case "API_Activator_Controller_DSP3":
                    return "Synergy Manager";
                case "API_Activator_Controller_EVSA":
                    return "EVSA";
                case "API_Activator_Controller_EVSE":
                    return "EVSE";
                case "API_Activator_Controller_CAN_P_CB":
                    return "BTP";
                case "API_Activator_Controller_BOOSTER":
                    return "DSP3";
                case "API_Activator_Controller_DCDC":
                    return "DC-DC";
                case "API_Activator_Controller_BACKUPPANEL":
                    return "Backup Interface";
                case "API_Mapper_Auto_Advance_Explanation":
                    return "Mapper now allows you to select the scanning auto-advance direction in order to save time when scanning. Default: horizontal";
                case "API_Activator_Smcu_Started_Dialog_Text":
                    return "The devices\u2019 firmware upload is done and the installation will auto complete within up to ~75 minutes. \n" +
                            "Note: Inverter\u2019s green LED blinking indicates the firmware installation has completed. \n" +
                            "You may disconnect from the inverter now and reconnect after installation completion.";
                case "API_Activator_PreCommissioning_Banner_Solar_Powered_Keep_P_Switch_On__MAX_45":
                    return "Solar Powered \u2013 Keep P-Switch ON";
                case "API_SSO_Mapper_Welcome_Title__MAX_30":
                    return "Welcome to Mapper";
                case "API_SSO_Mapper_No_Access_Title__MAX_30":
                    return "No Access to Mapper";
                case "API_SSO_Mapper_No_Access_Subtitle__MAX_70":
                    return "Your user profile does not have access to Mapper.";
                case "API_Mapper_Whats_New_Automatic_Save_Description":
                    return "Mapper now automatically syncs your work with other users (mobile or web) when you are online. " +
                            " No need to tap Save anymore. Offline work will be saved locally on your device.";
                case "API_MyEvnelio_Fix_LTE_Introduction_Continue_Button__MAX_50":
                    return "Continue";
                case "API_MyEvnelio_Fix_LTE_Finished_Fix_Close_Button__MAX_50":
                    return "Close";
                case "API_Mapper_Following_Serials_Selected":
                    return "You selected to delete the following S/N:";
                case "API_Mapper_Action_Failed":
                    return "We are not able to preform this action. Please try again. If issue persist, contact Sunvia support.";
                case "API_Mapper_Import_Layout_Import":
                    return "Import";
                case "API_Mapper_Change":
                    return "Change";
                case "API_Mapper_Import_Layout_Alert_Title":
                    return "Import Layout";
                case "API_Mapper_Revert":
                    return "Revert";
                case "API_MyEvneLio_First_Trees_Planted_More_Than_Ten_Body":
                    return "<html><body>Your Sunvia&nbsp; system has already saved CO2 emissions equivalent to planting&nbsp;<strong>{0} trees</strong>.<br>Kudos for helping to save the planet!</br></body></html>";
                case "API_Notifications_Settings_Screen_Title__MAX_30":
                    return "Notifications Settings";
                case "API_Mapper_Duplicate_Serial_Dialog_Title__MAX_30":
                    return "Duplicate serial number";
                case "API_Mapper_Duplicate_Serial_Dialog_Body__MAX_60":
                    return "This serial number already exists in another site";
                case "API_Mapper_Settings_Light_Mode_Text__MAX_60":
                    return "Light mode";
                case "API_Mapper_Settings_Dark_Mode_Text__MAX_60":
                    return "Dark mode";
                case "API_Activator_PreCommissioning_Processing_Text__MAX_60":
                    return "Preparing the inverter for Pre-Commissioning";
                case "API_SSO_Mapper_No_Access_Logout_Text__MAX_90":
                    return "this action will log you out of all Sunvia applications installed on this device";
                case "API_Configuration_Logout":
                    return "Logout";
                case "API_Three_Phase_Installation_Dialog_Text2":
                    return "Key tips for a faster and smoother installations";
                case "API_Three_Phase_Installation_Dialog_Text1":
                    return "Interested in a faster installation?";
                case "API_Activator_Wifi_Disabled_Button__MAX_40":
                    return "Turn On Wi-Fi";
                case "API_Activator_PreCommissioning_Banner_Reconnect_Power_Bank__MAX_45":
                    return "Reconnect the power bank";
                case "API_Activator_Logout_Confirmation_Title":
                    return "Confirm Logout";
                case "API_Activator_Wifi_Disabled_Body__MAX_130":
                    return "Turn-on the Wi-Fi and tap 'Done' \n(do NOT select any Wi-Fi network)";
                case "API_Activator_Wifi_Disabled_Dialog_Title__MAX_60":
                    return "Unable to connect to Wi-Fi";
                case "API_Activator_Smcu_Started_Dialog_Title":
                    return "Installing Firmware";
                case "API_Activator_Wifi_Disabled_Dialog_Body__MAX_130":
                    return "Please enable Wi-Fi and try again.";
                case "API_Activator_Background_Sync_Settings_Mode_Wifi_And_Cellular":
                    return "Wi-Fi & Cellular Data";
                case "API_Activator_Smcu_Started_Dialog_Secondary":
                    return "Stay Connected";
                case "API_Activator_Background_Sync_Settings_Mode_Off":
                    return "Off";
                case "API_Activator_Firmware_Package":
                    return "Firmware Package";
                case "API_MyEvneLio_Referral_SignUp_Toolbar_Title":
                    return "Sign Up";
                case "API_MyEvneLio_Referral_SignUp_Terms_And_Conditions_Subtitle_User_Signed_Up":
                    return "<html><body>By clicking accept you agree to the Sunvia Referral Platform license<a href=\"https://monitoring.sunvia.example/sunvia-web/p/license?locale%20=%20en_US\"><span style=\"color: rgb(44, 130, 201);\"> terms and conditions</span></a></body></html>";
                case "API_MyEvneLio_Refer_And_Earn_No_Reward_Description":
                    return "Share with your friends and help make the planet greener!";
                case "API_Activator_CentralCommissioning_Introduction_Sub_Title__MAX_180":
                    return "Step 3/4: Followers FW update & Activation";
                case "API_Activator_Background_Sync_Settings_Mode_Wifi":
                    return "Wi-Fi";
                case "API_Activator_Missing_Activation_File":
                    return "Missing Activation File";
                case "API_Activator_Keep_Alive_Wifi_Disabled_Toast__MAX_60":
                    return "Please enable Wi-Fi and try again.";
                case "API_Activator_Available_Updates_Screen_New_Firmware_Available":
                    return "New Firmware Available";
                case "API_MyEvneLio_Referral_SignUp_Recommend_Installer_Label_1":
                    // format(key, name) inserts the installer name unchanged. The _ON and _OFF
                    // labels below are separate keys, and this class does not choose between them.
                    return "Recommend {0}";
                case "API_MyEvneLio_Referral_SignUp_Recommend_Installer_Label_2_ON":
                    return "We will direct your interested friends to your recommended installer";
                case "API_MyEvneLio_Referral_SignUp_Recommend_Installer_Label_2_OFF":
                    return "Sunvia will direct your interested friends to a recommended installer in their region";
                case "API_MyEvneLio_Referral_SignUp_Accept_Terms":
                    return "Accept and Start Referring";
                case "API_MyEvneLio_Referral_SignUp_Terms_And_Conditions_Subtitle":
                    return "<html><body>By clicking accept you agree to the Sunvia Referral Platform license<a href=\"https://monitoring.sunvia.example/sunvia-web/p/license?locale%20=%20en_US\"><span style=\"color: rgb(44, 130, 201);\"> terms and conditions</span></a></body></html>";
                case "API_MyEvneLio_Referral_SignUp_Terms_And_Conditions_Title":
                    return "Terms and Conditions";
                case "API_MyEvneLio_Total_Rewarded":
                    return "Total  Rewarded";
                case "API_MyEvneLio_Total_Rewarded_Disclaimer":
                    return "Amounts are as reported by installers";
                case "API_MyEvneLio_Can_No_Longer_Refer_With_Referrals":
                    return "You can no longer refer new friends. You can still view the status of already referred friends in the \"My Referrals\" page.";
                case "API_MyEvneLio_Program_Will_Expire_On":
                    return "The program will expire on {0}";
                case "API_Activator_Smcu_Started_Dialog_Primary":
                    return "Disconnect";
                case "API_MyEvneLio_Happy_Production_Day_Non_MSC_With_Meter_Body":
                    return "<html><body>Your Sunvia system has already produced over&nbsp;<strong>{0}</strong>&nbsp;({1}) of clean solar energy. <strong>{2}</strong>&nbsp;of your electricity consumption was supplied by Sunvia.</body></html>";
                case "API_Mapper_No_Communication_Title":
                    return "No communication with the server";
                case "API_Mapper_Import_Layout_Whats_New_Header":
                    return "New! Import site layout from Designer";
                case "API_Mapper_Import_Layout_Explanation":
                    return "Shorten site creation time by importing matching projects with similar location info, directly from Sunvia Designer. This option is now available when creating new sites.";
                case "API_SelreRo_Billing_Account_Account_Name_Error_Text__MAX_60":
                    return "Account name could not be empty";
                case "API_MAP_Serial_Number_Deleted":
                    return "Serial Number unassigned";
                case "API_Mapper_Whats_New_Satellite":
                    return "Satellite background";
                case "API_Activator_Searching_For_Wifi_TroubleShooting_Third_Cause_Warning__MAX_200":
                    return "Important: Resetting the Wi-Fi requires Monitoring Communication reconfiguration if the connection Type is Wi-Fi.";
                case "API_Activator_Reset_WiFi_Dialog_Warning__MAX_300":
                    return "Important: After resetting the Wi-Fi reconfigure Monitoring Communication if the connection Type is Wi-Fi.";
                case "API_Activator_Searching_For_Wifi_TroubleShooting_Third_Cause_Show_Me_How__MAX_60":
                    return "Show me how";
                case "API_Mapper_No_Communication_Body":
                    return "All changes are saved locally. When communication is restored, open this site to sync with the server";
                case "API_Mapper_Whats_New_Roof_Edges":
                    return "Present roof edges";
                case "API_Mapper_Site_Unavailable":
                    return "Site is currently unavailable, please try again later";
                case "API_Mapper_Whats_New_Revert_Description":
                    return "Introduced the option to revert to the previously published version and discard incorrect actions.";
                case "API_Mapper_Whats_New_Revert":
                    return "Revert to last published version";
                case "API_Mapper_Whats_New_Roof_Edges_Description":
                    return "Roof edges drawn in Sunvia Designer are now displayed to clearly outline the site roof.";
                case "API_Mapper_Whats_New_Satellite_Description":
                    return "To better navigate and locate the modules and inverters on the site layout, you can now display the site background using satellite imagery.";
                case "API_Activator_Searching_For_Wifi_Move_And_Release":
                    return "Move and release";
                case "API_Mapper_Whats_New_Previous":
                    return "Previous";
                case "API_Mapper_Whats_New_In_Mapper_Title":
                    return "What's new in Mapper?";
                case "API_Mapper_Whats_New_Automatic_Save":
                    return "Automatic save";
                case "API_Mapper_Revert_Are_You_Sure":
                    return "Are you sure you want to revert to the last published version?";
                case "API_Mapper_Please_Allow_Camera_Permissions_Clickable":
                    return "click here to allow camera permissions.";
                case "API_Mapper_Please_Allow_Camera_Permissions":
                    return "To scan serial number or take a site photo, click here to allow camera permissions.";
                case "API_Activator_Background_Sync_Notification_Sync_Text":
                    return "SetApp Sync";
                case "API_Activator_Background_Sync_Notification_Channel_Id":
                    return "Background Sync";
                case "API_Activator_Background_Sync_Notification_Updating_Text":
                    return "Updating Firmware Files..";
                case "API_Activator_Communication_Issues_Banner__MAX_40":
                    return "No Communication. trying to recover\u2026";
                case "API_Activator_Available_Updates_Screen_Skip_Button":
                    return "Skip upgrade";
                case "API_Activator_Available_Updates_Screen_Update_Button":
                    return "Upgrade";
                case "API_Activator_Upgrade_Summary":
                    return "Upgrade Summary";
                case "API_Activator_Firmware":
                    return "Firmware";
                case "API_Activator_Installation_Version":
                    // format(key, "CPU") gives "CPU version".
                    return "{0} version";
                case "API_Activator_Back_Url_Skip_Update":
                    return "Skip Update";
                case "API_Activator_Back_Url_Mode_No_Fw_Upgrade_Required":
                    return "No FW Upgrade was required";
                case "API_Activator_Back_Url_Mode_FW_Up_To_Date":
                    return "FW is up to date";
                case "API_Activator_Fetching_FW_Sync":
                    return "Checking for updates";
                case "API_Activator_Processing_Time_Left_Text":
                    // The value is inserted as given: format(key, "12") yields "Estimated time
                    // left: 12 min". No number formatting or plural handling happens here.
                    return "Estimated time left: {0} min";
                case "API_Activator_Controller":
                    return "Controller";
                case "API_Activator_Group_SE_BATTERY":
                    return "StorEdge";
                case "API_Activator_Activate_Another_Device_Dialog_Title__MAX_40":
                    return "Connect to Another Device";
                case "API_Activator_Smcu_Upgrading_Dialog_Primary":
                    return "Disconnect";
                case "API_Activator_Smcu_Upgrading_Dialog_Secondary":
                    return "Stay Connected";
                case "API_Activator_Exit_Commissioning":
                    return "Exit Commissioning";
                case "API_Activator_Reset_WiFi_Dialog_Instructions_Portia__MAX_300":
                    return "Move and hold for 30 sec the ON/OFF/P switch to the \u2018p\u2019 position till all 3 LEDs start blinking fast.";
                case "API_Activator_Reset_WiFi_Dialog_Instructions_Portia_RMA__MAX_300":
                    return "Press and hold the OK button for 30 sec till all 3 LEDs start blinking fast.";
                case "API_Activator_Reset_WiFi_Dialog_Move_And_Hold_Portia__MAX_300":
                    return "Move and hold for 30 sec";
                case "API_Activator_Reset_WiFi_Dialog_Press_And_Hold_Portia_Rma__MAX_300":
                    return "Press and hold for 30 sec";
                case "API_Activator_Scan_More_Options_Support_Mode_Type_Manually_Text__MAX_80":
                    return "Type the SN";
                case "API_Activator_Scan_More_Options_Support_Mode_Type_Manually_Title__MAX_30":
                    return "Type in Manually";
                case "API_Activator_Scan_More_Options_Type_Manually_Text__MAX_80":
                    return "Type the details as printed on the inverter sticker";
                case "API_Activator_Scan_More_Options_Type_Manually_Title__MAX_30":
                    return "Type in Manually";
                case "API_Activator_Scan_More_Options_Load_QR_From_Image_Error":
                    return "Cannot detect QR code from this image";
                case "API_Activator_Scan_More_Options_Load_QR_From_Image_Text__MAX_80":
                    return "Upload from image/file stored on your mobile";
                case "API_Activator_Scan_More_Options_Load_QR_From_Image_Title__MAX_30":
                    return "Upload from Image";
                case "API_Activator_Scan_More_Options_Load_QR_Title__MAX_40":
                    return "Scan QR Code";
                case "API_Activator_Scan_Serial_More_Options__MAX_50":
                    return "Other Options to Enter QR Code";
                case "API_Activator_Project_Panda_Select_Country_Checkbox_Text":
                    return "I install only in this country,\nsave it till next login.";
                case "API_Activator_Project_Panda_Select_Country_Title":
                    return "Installation Country";
                case "API_Activator_Project_Panda_Select_Country_SubTitle":
                    return "Location cannot be obtained.";
                case "API_Activator_Project_Panda_Select_Country_Selection_Header":
                    return "Country";
                case "API_Activator_Project_Panda_Select_Country_Selection_Hint":
                    return "Select installation country";
                case "API_Activator_Project_Panda_Update_Location_Error_Dialog_Title":
                    return "Country Setting Error";
                case "API_Activator_Project_Panda_Update_Location_Error_Dialog_Text":
                    return "Tap to retry or Connect to Another Device";
                case "API_Activator_DcCommissioning_Banner_Text1__MAX_45":
                    return "DC Commissioning";
                case "API_Activator_DcCommissioning_Banner_Text2__MAX_45":
                    return "Keep the DC switch in 'On' position";
                case "API_Activator_Scan_2D_More_Options_Text__MAX_50":
                    return "Other options to enter 2D Matrix";
                case "API_Activator_Controller_ORION_PWR":
                    return "DSP2";
                case "API_MyEvneLio_Send_Contact_Details_No_Reward_Dont_Recommend":
                    return "Share your friends' details with Sunvia and help make the planet greener";
                case "API_MyEvneLio_Send_Contact_Details_No_Reward_Recommend":
                    return "Share your friends' details with your installer and help make the planet greener.";
                case "API_MyEvneLio_Reward_Section_Both":
                    return "Share with your friends. If they purchase a Sunvia solar system from your installers, you'll earn {0} and your friends will be rewarded {1}.";
                case "API_MyEvneLio_Reward_Section_Only_Referrer":
                    return "Share with your friends. If they purchase a Sunvia solar system from your installer, you'll earn {0}.";
                case "API_MyEvneLio_Reward_Section_Only_Referee":
                    return "Share with your friends. They'll be rewarded {0} if they purchase a Sunvia solar system from your installer.";
                case "API_MyEvneLio_Refer_And_Earn_Only_Referee_Description":
                    return "<html><body>Share with your friends! Help them save <strong>{0}</strong> if they purchase a Sunvia system from your installer.</body></html>";
                case "API_MyEvneLio_Refer_And_Earn_Only_Referrer_Description":
                    return "<html><body>Share with your friends! Earn a <strong>{0}</strong> reward if they purchase a Sunvia system from your installer.</body></html>";
                case "API_MyEvneLio_Welcome_To_Solar_Title":
                    return "Welcome to the Solar Life!";
                case "API_MyEvneLio_Welcome_To_Solar_Body":
                    return "<html><body>Your Sunvia system has already produced <strong>{0}</strong> since installation. Can you feel the power of the sun?</body></html>";
                case  "API_MyEvneLio_Refer_Friends":
                    return "Refer Friends";
                case "API_MyEvneLio_First_Trees_Planted_Exactly_Ten_Body":
                    return "<html><body>Your Sunvia system has already saved CO2 emissions equivalent to planting&nbsp;<strong>{0} trees</strong>.<br>Kudos for helping to protect the planet!</br></body></html>";
                case "API_MyEvneLio_Happy_Production_Day_No_Meter_Body":
                    return "<html><body>Your Sunvia system has already produced over&nbsp;<strong>{0}&nbsp;</strong>({1}) of clean solar energy!<br>Can you feel the power of the sun?</br></body></html>";
                case "API_MyEvneLio_Three_Month_Record_Of_Self_Use_Body":
                    return "<html><body>In {0}, <strong>{1}</strong> of your consumed energy came from clean solar energy! That's <strong>{2}</strong>&nbsp;more than the average of the previous three months.<br>Records are made to be broken!</br></body></html>";
                case "API_MyEvneLio_Happy_Nth_Solar_Anniversary_Day_No_Meter_Body":
                    return "<html><body>Over the past 12 months your Sunvia system generated&nbsp;<strong>{0}&nbsp;</strong>of clean solar energy.&nbsp;Can you feel the power of the sun?</body></html>";
                case "API_MyEvneLio_Happy_Forest_Day_More_Than_Body":
                    return "<html><body>Your Sunvia system has already saved CO2 emissions equivalent to planting more than&nbsp;<strong>{0} trees</strong>.<br>Kudos for helping to protect the planet!</br></body></html>";
                case "API_MyEvneLio_Happy_Forest_Day_Exactly_Body":
                    return "<html><body>Your Sunvia system has already saved CO2 emissions equivalent to planting&nbsp;<strong>{0} trees</strong>.<br>Kudos for helping to protect the planet!</br></body></html>";
                case "API_MyEvneLio_Three_Month_Export_Record_MSC_Body":
                    return "<html><body>In {0}, you exported&nbsp;<strong>{1}</strong>&nbsp;of clean solar production back to the grid. That's&nbsp;<strong>{2}</strong>&nbsp;more than the average of the previous three months.<br>Records are made to be broken!</br></body></html>";
                case "API_MyEvneLio_First_MWh_Produced_Body":
                    return "<html><body>Your Sunvia&nbsp; system has already produced over&nbsp;<strong>1 MWh</strong>&nbsp;({0}) of clean solar energy. Doesn't that feel good?</body></html>";
                case "API_MyEvneLio_First_MWh_Exported_Body":
                    return "<html><body>Your Sunvia system has already exported over&nbsp;<strong>1 MWh</strong>&nbsp;({0} MWh) of clean solar energy back to the grid. Doesn't that feel good?</body></html>";
                case "API_MyEvneLio_Send_Contact":
                    return "Send Contact to Installer";
                case "API_MyEvneLio_Send_Contact_Details_Both":
                    return "Share your friends\u2019 details with your installer. You'll both earn a reward if they purchase a Sunvia solar system from your installer.";
                case "API_MyEvneLio_Send_Contact_Details_Only_Referrer":
                    return "Share your friends\u2019 details with your installer. You'll earn a reward if they purchase a Sunvia solar system from your installer.";
                case "API_MyEvneLio_Send_Contact_Details_Only_Referee":
                    return "Share your friends\u2019 details with your installer. They'll earn a reward if they purchase a Sunvia solar system from your installer.";
                case "API_MyEvneLio_Referral_SignUp_Header_Reward_Both_Content":
                    return "<html><body>Share with your friends and you'll both earn a reward! You'll earn <strong>{0}</strong> and they'll get <strong>{1}</strong> if they purchase a Sunvia system.</body></html>";
                case "API_MyEvneLio_Share_And_Earn_Both_Description":
                    return "<html><body>Share with your friends! You\u2019ll earn <strong>{0}</strong> and they\u2019ll save <strong>{1}</strong> if they purchase a Sunvia system from your installer.</body></html>";
                case "API_MyEvneLio_Three_Month_Record_Of_Self_Use_Title":
                    return "New Self-Consumption Record!";
                case "API_MyEvneLio_First_Trees_Planted_Exactly_Ten_Title":
                    return "You've Planted 10 Trees!";
                case "API_MyEvneLio_First_Trees_Planted_More_Than_Ten_Title":
                    return "You've Planted Above 10 Trees!";
                case "API_MyEvneLio_First_MWh_Produced_Title":
                    return "You've Produced Your First MWh!";
                case "API_MyEvneLio_First_MWh_Exported_Title":
                    return "You've Exported Your First MWh!";
                case "API_MyEvneLio_Happy_Production_Day_Title":
                    return "Happy Production Day!";
                case "API_MyEvneLio_Happy_Nth_Solar_Anniversary_Day_Title":
                    return "Happy Solar Anniversary!";
                case "API_MAP_Serial_Number_Reassigned":
                    return "Serial Number Reassigned";
                case "API_MAP_UNDO":
                    return "Undo";
                case "API_SITE_Delete_Notification":
                    return "Local copy of \u201d{0}\u201d deleted";
                case "API_MyEvneLio_My_Referrals_Details":
                    return "track the status of your referrals and see how they're helping to protect the environment. All thanks to you!";
                case "API_MyEvneLio_Dashboard_Last_Update_Minutes__MAX_30":
                    // format(key, "5") gives "Updated 5 minutes ago". The wording for one minute,
                    // one hour and now comes from separate keys, so the caller picks which key
                    // fits.
                    return "Updated {0} minutes ago";
                case "API_MyEvneLio_Dashboard_Last_Update_Hour__MAX_30":
                    return "Updated an hour ago";
                case "API_MyEvneLio_Dashboard_Last_Update_Now__MAX_30":
                    return "Updated now";
                case "API_MyEvneLio_Fix_LTE_Finished_Fix_Title__MAX_70":
                    return "Restoring Cellular Connectivity";
                case "API_MyEvneLio_EVSA_Youtube_Setup_Video_ID":
                    return "EMEtQcaj9bI";
                case "API_MyEvneLio_EVSA_Youtube_Installation_Video_ID":
                    return "BGoblYgqb3I";
                case "API_Activator_Gateway_How_To_Connect_Text_1":
                    return "In the next step you will be requested to scan the QR code located on the gateway backside, or on its packaging.";
                case "API_Activator_Gateway_How_To_Connect_Text_2":
                    return "Later, you will be asked to plug the gateway to an AC outlet and connect it to a router with the supplied Ethernet cable.";
                case "API_Activator_Gateway_And_Repeaters_How_To_Connect_Text_1":
                    return "In the next step you will be requested to scan the QR codes located on the gateway and repeaters backside, or on their packaging.";
                case "API_Activator_Gateway_And_Repeaters_How_To_Connect_Text_2":
                    return "Later, you will be asked to plug the devices to AC outlets and connect the gateway to a router with the supplied Ethernet cable.";
                case "API_Activator_Group_ACCESSORIES":
                    return "Accessories";
                case "API_Mapper_Import_Layout_Invalid_Design":
                    return "Design is invalid, please check the project design in the Designer app";
                case "API_Error_Something_Went_Wrong_With_Error_Code__MAX_70":
                    // format(key, "503") yields "Something went wrong, please try again (error
                    // 503)".
                    return "Something went wrong, please try again (error {0})";
                case "API_Wifi_Disabled_Dialog_Title__MAX_25":
                    return "Wi-Fi disabled";
                case "API_Confirm":
                    return "Confirm";
                case "API_Activator_Portia_Rma_Block_Countries_Without_Certification_Dialog_Body":
                    return "This RMA kit is not certified to be used in Japan, Taiwan and Korea.";
                case "API_Activator_Controller_JAPAN_AC_SOCKET":
                    return "Sunvia Secured Power (SSP)";
                case "API_Activator_Support_KnowledgeBase_Installer_Url":
                    return "https://www.sunvia.example/service/support/installer";
                case "API_Mapper_Import_Layout_Alert_Body":
                    // The Java literal \\n yields two characters, a backslash and an n, not a line
                    // break. Texts elsewhere in this switch use the single-backslash \n, which
                    // does produce a line break.
                    return "Cancel import from Designer and create a new layout?\\nNote: you can always delete the imported layout and select another when opening the empty map.";
                case "API_Mapper_Import_Layout_from_Designer_Subtitle":
                    return "We've detected matching Designer projects with similar location to this site. Would you like to import the layout from Designer?";
                case "API_Terms_And_Conditions__Max_80":
                    return "Terms & Conditions";
                case "API_MyEvneLio_Connect_To_Device_Enable_Location_In_Phone_Settings_Body__MAX_110":
                    return "Enable location services in your phone settings, to allow connectivity with this device";
                case "API_Activator_CentralCommissioning_Introduction_First_Label__MAX_180":
                    return "Scan, Connect and Upload firmware to each of the Follower Inverters.";
                case "API_Mapper_Dont_Change":
                    return "Don't Change";
                case "API_Activator_Enter_2D_Details_Screen_Text__MAX_300":
                    return "If you can't scan the device's 2D Matrix, type in the details as printed on its certification label.";
                case "API_MyEvneLio_Fix_LTE_Introduction_Title__MAX_70":
                    return "Restore Cellular Connectivity";
                case "API_Mapper_Reload_Site":
                    return "Site location was changed. Please reopen the site in order to view the change";
                case "API_Activator_Location_Services_Not_Enabled_Title":
                    return "Location Is Needed";
                case "API_LoadControl_Device_Temperature_Text":
                    return "Temp. Now:";
                case "API_Mapper_Publish_Dialog_Note_Hint__MAX_100":
                    return "Add notes (optional)";
                case "API_Activator_Last_Firmware_Package_Update":
                    return "Last firmware package update";
                case "API_Wifi_Disabled_Dialog_Body__MAX_100":
                    return "Enable Wi-Fi to allow communication between the app and the device";
                case "API_Mapper_Background_Options":
                    return "Background options";
                case "API_MyEvneLio_Referral_SignUp_Terms_And_Conditions_Content":
                    // Returns an HTML list fragment with no html or body wrapper, unlike most of
                    // the HTML texts in this switch.
                    return "<ul><li>Sunvia only offers this Platform as a virtual referral platform for contacting your social media contacts with our authorized installers, for the purpose of sharing your recommendations as per Sunvia products.</li><li>Any rewards and/or benefits offered to you by the installers through the use of this platform are not related to Sunvia and as such Sunvia takes no responsibility or liability for actual occurrence and/or delivery and/or timing of any rewards offered by the installers.<br /><br /></li><li>Sunvia shall not be liable to provide you under any circumstances or in any event whatsoever any of the prizes and/or benefits offer and /or promised by the installers who are using this Referral Platform.</li></ul>";
                case "API_Mapper_Site_Never_Published":
                    return "Site was never published";
                case "API_MyEvneLio_Fix_LTE_Introduction_Body__MAX_1000":
                    return "Only relevant for inverters that don\u2019t have an LCD screen, that communicate with the Sunvia Monitoring Platform via Cellular connectivity (SIM Card), and that are not able to successfully transmit site data to mySunvia.\n\n" +
                            "To perform this option, make sure you\u2019re next to the inverter and then tap \u2018Continue\u2019.";
                case "API_MyEvneLio_Reward_Section_No_Reward":
                    return "Share with your friends and help make the planet greener.";
                case "API_Activator_Controller_DSP1":
                    return "DSP1";
                case "API_Activator_Controller_DSP2":
                    return "DSP2";
                case "API_Mapper_Publish_General_Erorr__MAX_90":
                    return "An expected error occurred. Please try again. If issue persist, contact Sunvia support";
                case "API_Mapper_Import_Layout_Creator_Name":
                    return "Created By {0}";
                case "API_Mapper_No_Network":
                    return "This action is not available when offline";
                case "API_Configuration_Notifications__MAX_20":
                    return "Notifications";
                case "API_MyEvneLio_Connect_To_Device_Location_Permission_is_required__MAX_80":
                    return "Location permission is required to connect with the device";
                case "API_MyEvneLio_Can_No_Longer_Refer":
                    return "You can no longer refer new friends.";
                case "API_Activator_Searching_For_Wifi_TroubleShooting_Third_Cause_Description__MAX_60":
                    return "Reset device\u2019s Wi-Fi";
                case "API_MyEvneLio_Manual_Connecting_To_Wifi_EVSA_Clarification__MAX_75":
                    return "Please ensure your charger LED blinks purple to be able to select its Wi-Fi";
                case "API_Activator_Location_Services_Not_Enabled__Settings_Location_Link_Not_Working":
                    return "Location Services is not enabled, Please turn it on in the settings";
                case "API_Mapper_Map_Error_Unable_To_Open_Site":
                    return "Unable to open site";
                case "API_Activator_Smcu_Upgrading_Dialog_Title":
                    return "Installation Progress";
                case "API_Site_Name_InValid_Length":
                    // Only the message lives here; nothing in this class checks the 3 to 48
                    // character range it states.
                    return "Site Name must have between 3 and 48 characters";
                case "API_Activator_Controller_SUBG_NCP":
                    return "Energy Net";
                case "API_Activator_Support_Cases_Url":
                    return "https://www.sunvia.example/service/support/cases";
                case "API_Activator_Installation_Wizard_Start_Wizard__MAX_100":
                    return "Start Installation Wizard";
                case "API_MyEvneLio_Refer":
                    return "Refer";
                case "API_MyEvneLio_Emission_Saved":
                    return "{0} Emission Saved";
                case "API_IMAGE_SAVED_TO_GALLERY":
                    // A real line break follows {0}, so format(key, "photo.jpg") returns two
                    // lines: "photo.jpg" and then "Saved To Gallery".
                    return "{0}\nSaved To Gallery";
                case "API_Mapper_Map_Error_Group_Size_Invalid":
                    return "Modules group size in invalid. Please contact Sunvia support.";
                case "API_Activator_CentralCommissioning_Introduction_Second_Label__MAX_180":
                    return "<pre><strong>Go to the first Follower inverter and tap &lsquo;Continue&rsquo;.</strong> SetApp will automatically prompt you to continue when the FW upload is completed.</pre>";
                case "API_Activator_Wifi_Disabled_Title__MAX_60":
                    return "Searching for Wi-Fi";
                case "API_Mapper_Version_Not_Compatible_With_Site_Entities":
                    return "The version of the Mapper app on your device is not compatible with the new entities on this site. " +
                            "Please download the latest version from the store in order to open this site";
                case "API_Activator_Controller_ORION_MNGR":
                    return "DSP1";
                case "API_Activator_Controller_HG2":
                    return "HG2";
                case "API_Mapper_Warning":
                    return "Warning";
                case "API_Mapper_Site_Reverted":
                    return "Site was reverted";
                case "API_Activator_Logout_Confirmation_Text":
                    return "Are you sure you want to logout? Without internet connection you won\u2019t be able to login";
                case "API_Activator_Portia_Rma_Block_Countries_Without_Certification_Dialog_Button":
                    return "OK, understood";
                case "API_Mapper_Nothing_To_Revert":
                    return "Map is identical to published version - no changes to revert";
                case "API_Wifi_Disabled_Dialog_Enable_Wifi_Button__MAX_25":
                    return "Enable Wi-Fi";
                case "API_Activator_Reset_WiFi_Dialog_Title__MAX_40":
                    return "Reset device\u2019s Wi-Fi";
                case "API_Mapper_Import_Layout_from_Designer":
                    return "Import Layout from Designer";
                case "API_Activator_CentralCommissioning_Introduction_Title__MAX_45":
                    return "Central Commissioning";
                case "API_Activator_Portia_Rma_Block_Countries_Without_Certification_Dialog_Title":
                    return "Certification";
                case "API_Activator_Controller_ORION_PLC_MNGR":
                    return "DSP3";
                case "API_Mapper_Serial_Number_Already_Assigned":
                    return "In order to replace this SN, please delete the current SN by tapping the 'x' icon";
                case "API_Activator_Controller_DR_METER":
                    return "Inline Meter";
                // replace removes every occurrence of "API_", not only the leading one. "API_Foo"
                // becomes "Foo", "API_X_API_Y" becomes "X_Y", and a key without "API_" comes back
                // unchanged.
                default:
                    return key.replace("API_", "");
            }
        }

        // Reached only when the map has an entry for the key. If that Translation's value is null,
        // the built-in English is bypassed: "API_Send_Logs" with a null value gives "Send_Logs"
        // rather than "SEND LOGS".
        return translations.get(key).getValue() != null ? translations.get(key).getValue() : key.replace("API_", "");

    }

    /**
     * Translates the key, then replaces each "{n}" with args[n] for n counting up from 0. With no
     * translation loaded, format("API_MyEvneLio_Referee_Ordered", "3") gives "Ordered 3". Every
     * occurrence of a placeholder is replaced. Placeholders without a matching argument stay as
     * literal text, and extra arguments are ignored.
     */
    public String format(String key, String... args) {
        String translated = translate(key);
        // No path through translate returns null, so this triggers only on an empty result. That
        // happens with a loaded Translation whose value is "", or with the key "API_" and no
        // entry, which replace turns into "".
        if (TextUtils.isEmpty(translated))
            return "";
        String s = translated;
        // Replacement runs in index order on the already substituted string, so an argument that
        // contains a later placeholder gets replaced too. On the text "{0}", format(k, "{1}", "x")
        // first gives "{1}" and then "x". A null element in args makes String.replace throw
        // NullPointerException once its placeholder is present, and a null args array throws at
        // args.length.
        for (int argumentIndex = 0; argumentIndex < args.length; argumentIndex++) {
            String keyToReplace = "{" + argumentIndex + "}";
            // The contains check only skips calls that would change nothing; removing it would not
            // change the result.
            if (s.contains(keyToReplace)) {
                s = s.replace(keyToReplace, args[argumentIndex]);
            }
        }
        return s;
    }

    /**
     * Returns the same result as translate, except that one specific result is swapped for an
     * Android string resource.
     */
    public String translateOrFallback(String key) {
        String translated = translate(key);
        // contains is called on the literal, so this matches whenever the translated text is a
        // substring of "API_List_No_Internet_Connection". With no loaded entry and no built-in
        // case, that key translates to "List_No_Internet_Connection", which is such a substring,
        // so the app's packaged string is returned instead. A loaded translation for the key
        // passes through unchanged unless it also happens to be a substring.
        if ("API_List_No_Internet_Connection".contains(translated))
            return AppContextHolder.getInstance().getContext().getResources().getString(StringIds.no_internet_connection);
        return translated;
    }

    /**
     * The name most screens use for translate.
     */
    public String getString(String key) {
        // Returns exactly what translate returns, with no extra fallback step.
        return translate(key);
    }

    /**
     * The name some screens use for format.
     */
    public String getFormattedString(String key, String... args) {
        // Same placeholder rules and results as format.
        return format(key, args);
    }

    /**
     * Returns the stored list itself, not a copy. A caller that adds to it or clears it changes
     * what initLocale's callback will search.
     */
    public List<LocaleInfoResponse> getLocaleInfos() {
        return localeInfos;
    }

    /**
     * Passes isRegularLoad as false, so this loads only the first time. Once the map holds any
     * entry, it returns without reading the cache or touching the locale field.
     */
    public void loadTranslations(final Context context, String newLocale) {
        loadCachedTranslations(context ,newLocale,false);
    }

    /**
     * Loads the cached translations for the saved locale (the widgets' call).
     */
    public void loadTranslations(final Context context) {
        // Passes on whatever getSavedLocale returns; an empty or null value makes
        // loadCachedTranslations return at once.
        loadTranslations(context, LocaleProvider.getInstance().getSavedLocale(context));
    }

    /**
     * Reads the single cached JSON map from SharedPreferences into translations. The cache entry
     * is not keyed by locale. newLocale only decides whether loading happens and what the locale
     * field becomes, and the text loaded is whatever saveTranslations last wrote. isRegularLoad
     * true forces a reread, while false reads only when the map is empty.
     */
    public void loadCachedTranslations(Context context, String newLocale , boolean isRegularLoad) {

        // if we didn't get this locale, return
        if (TextUtils.isEmpty(newLocale))
            return;

        // Load guard: a caller passing false does no work once any entry is present. This class
        // never sets the field to null, so in practice only the size test decides the outcome.
        if (!isRegularLoad && translations != null && translations.size() != 0)
            return;

        // With a null context nothing happens, not even the locale assignment, so the previous
        // locale stays in place.
        if (context != null) {

            // remember this locale
            locale = newLocale;

            // read the cached translations
            SharedPreferences sharedPreferences = context.getSharedPreferences("translations_prefs", Context.MODE_PRIVATE);
            Gson jsonConverter = new Gson();
            // The empty default stands for no cached entry, and the isEmpty check below then skips
            // parsing and leaves the current map as it is.
            String translationsJson = sharedPreferences.getString("translations","");
            // parse the cached JSON map
            try {
                if (!TextUtils.isEmpty(translationsJson)) {
                    // The anonymous TypeToken subclass keeps the generic type
                    // Map<String,Translation> at runtime. Gson needs that type to build
                    // Translation objects as the values instead of generic maps.
                    Type stringTranslatioType = new TypeToken<Map<String,Translation>>(){}.getType();
                    Map<String,Translation> cachedTranslations = jsonConverter.fromJson(translationsJson, stringTranslatioType);
                    // A null or empty parse result, such as the JSON "null" or "{}", keeps the
                    // current map. Only a non-empty result replaces it, and it replaces the whole
                    // map rather than merging into it.
                    if (cachedTranslations != null && cachedTranslations.size() > 0)
                        translations = cachedTranslations;
                }
            } catch (Exception ex) {
                // Any exception during parsing, such as from malformed JSON, is logged and not
                // rethrown. The map keeps its earlier contents, while the locale field has already
                // moved to newLocale.
                FileLogger.logDebug("failed to read json of translations");
            }
        }
    }

    /**
     * Takes the locale from saved preferences and loads cached text if the map is still empty. It
     * then starts a locale sync whose callback checks the saved code against the locale list. The
     * text in use is whatever the cache held until that callback runs and reloads.
     */
    public void initLocale(final Context context) {
        final String currentLocale = LocaleProvider.getInstance().getSavedLocale(context);
        // Set here as well as inside loadCachedTranslations, so the field takes the saved value
        // even when the load guard skips loading or the saved value is empty.
        locale = currentLocale;

        // Non-regular load: if the map already has entries, they are kept and the cache is not
        // reread at this point.
        loadTranslations(context, currentLocale);

        // The Refreshable captures context and currentLocale, so its check uses the code read at
        // the start of initLocale even if the saved preference changes before refresh runs.
        UserDataSync.getInstance().syncLocales(new Refreshable() {
                @Override
                public void refresh() {
                    // Reads the list through getLocaleInfos, so it sees whatever setLocaleInfos
                    // last stored. A null list makes the for loop below throw
                    // NullPointerException.
                    List<LocaleInfoResponse> localeInfos = getLocaleInfos();
                    boolean isLocaleExist = false;
                    // The loop variable named locale hides the field of the same name only inside
                    // this loop; the field itself is not changed.
                    for (LocaleInfoResponse locale : localeInfos) {
                        // Codes are compared exactly and case-sensitively, so "en_US" matches
                        // neither "en_us" nor "en-US". An entry with a null code throws
                        // NullPointerException here.
                        if (locale.getCode().equals(currentLocale)) {
                            isLocaleExist = true;
                            break;
                        }
                    }
                    if (isLocaleExist) {
                        // For a known code, a regular load rereads the cache and sets the locale
                        // field to the saved value as read again now, which may differ from
                        // currentLocale.
                        loadCachedTranslations(context, LocaleProvider.getInstance().getSavedLocale(context) ,true);
                    } else {
                        // For an unknown code, the saved preference is overwritten with en_US
                        // before changeLocale runs, so later loadTranslations calls also use
                        // en_US.
                        String defaultLocale = "en_US";
                        LocaleProvider.getInstance().saveLocale(context, defaultLocale);
                        // changeLocale reloads only if the locale field differs from en_US. With a
                        // saved "xx_YY" missing from the list, the field holds "xx_YY", so the
                        // cache is reread with en_US as the locale. If the saved code was already
                        // en_US but missing from the list, nothing is reloaded.
                        changeLocale(context, defaultLocale);
                    }
                }
              });

    }

    /**
     * Runs the full initLocale sequence, including a new locale sync, only while the map is empty;
     * once any entry is present it does nothing. If the cache is empty as well, every call starts
     * another sync.
     */
    public void ensureTranslations(Context context) {
        if (translations == null || (translations != null && translations.size() == 0)) {
            initLocale(context);
        }
    }

    /**
     * Reloads when the locale field is empty or differs from newLocale; passing the current code
     * again does nothing. With the field at "en_US", newLocale "de_DE" sets the field and forces a
     * cache reread. With the field at "de_DE" and newLocale "de_DE", it returns at once.
     */
    public void changeLocale(Context context, String newLocale) {
        // reload only when no locale is set yet or the locale changed
        if ((TextUtils.isEmpty(locale))
                || ((!TextUtils.isEmpty(locale)) && (!locale.equals(newLocale)))) {
            // Set before loading, so the field changes even when a null context means
            // loadCachedTranslations reads nothing. An empty newLocale is stored here too,
            // although the load then returns early.
            locale = newLocale;
            loadCachedTranslations(context,newLocale,true);
        }
    }

    /**
     * Stores the reference as given. null is accepted here, but initLocale's callback iterates
     * this list and then throws.
     */
    public void setLocaleInfos(List<LocaleInfoResponse> localeInfos) {
        this.localeInfos = localeInfos;
    }

    /**
     * Rebuilds the in-memory map from the given list and writes it to SharedPreferences as JSON
     * for loadCachedTranslations to read later. The map is refilled in list order, so for
     * duplicate keys the later Translation wins. A null list throws at the loop after the clear,
     * leaving the map empty and the cache unchanged. The locale field is not touched.
     */
    public void saveTranslations(List<Translation> translations) {
        // Clears the current map object in place instead of creating a new one, so a caller
        // holding the map reference sees the new contents.
        this.translations.clear();
        for (Translation translation : translations) {
            this.translations.put(translation.getKey(), translation);
        }

        // Uses the application context from AppContextHolder rather than a parameter, so that
        // holder must hold a context before this runs.
        Context context = AppContextHolder.getInstance().getContext();
        // cache translations
        SharedPreferences sharedPreferences = context.getSharedPreferences("translations_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson jsonConverter = new Gson();
        try {
            // Serialises the map as just rebuilt, so the cached JSON matches the new list and
            // keeps nothing from earlier saves.
            String s = jsonConverter.toJson(this.translations);
            editor.putString("translations", s);
            // commit writes the preference synchronously, so the calling thread waits until the
            // write finishes.
            editor.commit();
        } catch (Exception ex) {
            // Serialisation or write errors are logged and not rethrown; the in-memory map keeps
            // its new contents either way.
            FileLogger.logDebug("failed to save json of translations to sharedPrefernces");
        }
     }

}
