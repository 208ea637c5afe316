/*
 * Runs once at launch and then hands off to the app store. onCreate seeds OEM defaults into shared
 * preferences and sends a one-time Cytedor activation message. When a network is connected it also
 * sends an AWS device activation, then opens the store listing for this package and finishes. Both
 * messages carry an id from getIMEI, which falls back from the telephony device id to the Android
 * ID or a MAC-derived value, each normalised to 15 characters; guidGenerate hashes that id to MD5
 * hex. Preference flags stop each send from repeating once it has succeeded.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.cytedor.trade.ICallback;
import com.cytedor.trade.TradeService;
import com.pelsavio.rest.ServiceConfig;
import com.pelsavio.rest.VersionInfo;
import com.pelsavio.rest.request.DeviceActivateRequest;
import com.pelsavio.rest.response.AwsResponse;
import com.pelsavio.rest.response.ResponseError;
import com.pelsavio.tmmspersonal.cht.R;
import com.pelsavio.util.AppContext;
import com.pelsavio.util.CytedorHelper;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.PreferUtil;
import com.pelsavio.util.RegionHelper;
import com.pelsavio.util.TMClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LandingPage extends ActionBarActivity {

    private static final String DELIMITER_COLON = ":";
    private static final String DELIMITER_PERIOD = ".";
    private static final String HASH_SPEC_MD5 = "MD5";
    private static final String PREFS_FILE_NAME = "ReferralParamsFile";
    private static final String AWS_ACTIVATION_FLAG = "awsActivateFlag";
    private static final String AWS_SHARE_PRE = "aws_sp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unify some default settings for different OEM
        initOemSettings();

        //when open landing page, setChannelToCytedor
        sendCytedorTrackingMessage();

        // when open the landingpage, send a tracker to aws as well
        // add for AWS, if internet is not available, try it on next startup
        sendAWSTrackingMessage(false);

        setContentView(R.layout.activity_main);

        // The market: scheme is tried first so that the store app opens; if no activity handles
        // it, the same listing is opened as a web URL by whatever app handles that.
        String appName = getApplicationContext().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+appName)));
        }
        // Finishing right away removes this activity from the back stack, so leaving the store
        // does not return here.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    //******************** add for tracking {send device_id with channel to Cytedor}**************
    static final String LOG_TAG = "DrSafety_preload";
    /**
     * Appended to data/ to form the TradeService action name for the Cytedor message.
     */
    private static final String PELSAVIO_ACTIVATION="pelsavio.activation";

    /**
     * send the vendor id to CYTEDOR server
     */
    private void sendCytedorTrackingMessage() {
        Log.d(LOG_TAG, "in send Cytedor Tracking Message()");
        // The editor is captured by the async callback below, which writes the done flag only on
        // success; a failed send leaves the flag false, so the next launch tries again.
        final SharedPreferences mSharedPreferences = this.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = mSharedPreferences.edit();

        // send the vendor id to server once, if no error occurs
        if (!mSharedPreferences.getBoolean("send_vid_cytedor_migrate_status", false)) {
            final Bundle params = new Bundle();
            final JSONObject data = new JSONObject();
            try {
                data.put(JSON_INDEX_CH, ServiceConfig.getVID(getApplicationContext()));
                data.put(JSON_INDEX_UID, guidGenerate(getApplicationContext()));
                data.put(JSON_INDEX_LOCALE, CytedorHelper.genLocaleKey());
                data.put(JSON_INDEX_COUNTRY, CytedorHelper.getCountryCode(getApplicationContext()));
                // The imei field is added unless the OEM string resource features_feedback_imei is
                // set to hide.
                if (!getString(R.string.features_feedback_imei).equals("hide")) {
                    Log.d(LOG_TAG, "feedback xxx for this OEM");
                    data.put(JSON_INDEX_IMEI, getIMEI(getApplicationContext()));
                }
            } catch (JSONException e) {
                // On a JSON error nothing is sent and the flag stays unset, so the next launch
                // retries.
                e.printStackTrace();
                return;
            }
            params.putString("data", data.toString());
            TradeService.execute("data/" + PELSAVIO_ACTIVATION, new ICallback() {
                @Override
                public void onResult(boolean success, Bundle result, Throwable error) {
                    if (success) {
                        Log.d(LOG_TAG, "setChannelToCytedor");
                        // send data successful, then save the status
                        editor.putBoolean("send_vid_cytedor_migrate_status", true);
                        editor.commit();
                    }
                }
            }, params);
        }

    }

    private void sendAWSTrackingMessage(boolean isBackgroundUpgrade){
        //init appContext
        AppContext.initApplicationContext(getApplicationContext());
        //check if device has activate in backend server
        if (!isActivated()) {
            //add for send device activation command
            Log.i(LOG_TAG, "sendDeviceActivationCommand");
            ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network getActiveNetworkInfo gives null and activation is skipped
            // until a later launch calls this again.
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            //just activeDevice when it has avaialble data
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                activeDevice();
            }
        }
    }

    private boolean isActivated() {
        // Reads the flag that updateAWSActivateFlag sets after a successful or already-existing
        // activation; it stays false until then.
        SharedPreferences mSharedPreferences = this.getSharedPreferences(AWS_SHARE_PRE, Context.MODE_PRIVATE);
        return mSharedPreferences.getBoolean(AWS_ACTIVATION_FLAG, false);
    }

    /**
     * generate GUID for reststring
     */
    public String guidGenerate(Context context){
        // Returns the MD5 hex of the getIMEI result, which is always 32 lowercase hex characters
        // because MD5 gives 16 bytes. It returns null when no device id can be found, so the uid
        // sent by callers may be missing.
        String GUID = null;
        String imei = getIMEI(context);
        if(imei != null){
            GUID = Encrypt(imei, HASH_SPEC_MD5);
        }
        return GUID;
    }


    /**
     * Get IMEI number
     * @return  device id
     */
    public String getIMEI(Context context) {
        String deviceID = null;
        String macAddress = null;

        // The MAC address is read up front so it can stand in if the telephony id is missing.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        if (wi != null) {
            macAddress = wi.getMacAddress();
        }

        boolean isSpecialTestImei = false;

        // Use real IMEI
        if (!isSpecialTestImei) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            deviceID = tm.getDeviceId();
            // A blank id counts as missing, so the fallback chain below runs for it.
            if (deviceID != null && deviceID.trim().length() == 0)
                deviceID = null;

            // If Phone type is GSM and the IMEI starts with 00, then it is a
            // testing IMEI. Get the Android ID instead.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM
                    && (deviceID != null && deviceID.startsWith("00")))
            {
                // If the Android ID is non-null, it then passes through checkDeviceID in the else
                // branch below just like a real id.
                deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                Log.d(LOG_TAG, "Using AndroidID instead of testing IMEI.");
            }

            // Fallback order is a MAC-derived id first and then the Android ID; either way the
            // result is 15 characters long or null.
            if (deviceID == null) {
                Log.w(LOG_TAG, "getDeviceID is NULL");
                //1 try to build IMEI from the MAC address
                if (macAddress != null) {
                    deviceID = assembleIMEI(macAddress);
                } else {
                    //2 get AndroidId from phone
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    deviceID = checkDeviceID(androidId);
                }

            } else {
                deviceID = checkDeviceID(deviceID);
            }
        }

        return deviceID;
    }

    /**
     * For checking correctness of Device ID we get from MAC Address or Android Id.
     * The device ID should contain 15 characters composed of hexadecimal characters.
     *
     * @param {@link java.lang.String} deviceID - The device ID.
     */
    public String checkDeviceID(String deviceID) {
        // For example, a 12-character id a1b2c3d4e5f6 gets three leading zeros and becomes
        // 000a1b2c3d4e5f6. A 16-character id 0123456789abcdez has its z zeroed and is then cut to
        // 0123456789abcde. An id of exactly 15 characters is returned as given.
        StringBuffer sb = new StringBuffer();

        // check whether the device id is null or empty.
        if (deviceID != null && !deviceID.equals("")) {
            // deviceID length is less than 15, add 0 before the real deviceID.
            if (deviceID.length() < 15) {
                // deviceID is not changed inside the loop, so the bound stays fixed and exactly 15
                // minus the length zeros are appended.
                for (int i = 0; i < (15 - deviceID.length()); i++) {
                    sb.append('0');
                }
                deviceID = sb.append(replaceInvalidChar(deviceID)).toString();
                // deviceID length is at least 16, replace the invalid char and get the former 15 characters.
            } else if (deviceID.length() >= 16) {
                deviceID = replaceInvalidChar(deviceID).substring(0, 15);
            }
        } else{
            deviceID = null;
        }

        return deviceID;
    }

    /**
     * Replaces the letters g-z and G-Z, which are not valid in an IMEI, with '0'.
     *
     * @param origImei - The original IMEI number, which has invalid character.
     * @return  @{@link java.lang.String}
     */
    private String replaceInvalidChar(String origImei) {
        String patternStr_1 = "[g-z]";
        String patternStr_2 = "[G-Z]";
        String replacementStr = "0";
        // Only letters past f are replaced, so a to f and A to F survive and hex digits keep their
        // values; other characters such as colons are left as they are. For example, 0a:zZ becomes
        // 0a:00.
        String output = origImei.replaceAll(patternStr_1, replacementStr);
        output = output.replaceAll(patternStr_2, replacementStr);

        return output;
    }

    /**
     * This method will transform MAC address to be regarded as IMEI.
     * The result is padded or cut to 15 characters.
     * @param macAddress - The original MAC address
     *                   Format: 00:11:22:33:44:55 or 00.11.22.33.44.55
     * @return           @{@link java.lang.String}
     */
    private String assembleIMEI(String macAddress) {
        String[] temp = null;
        String imei = "";
        StringBuffer sb = new StringBuffer();

        // Only constructing IMEI when getting MAc address.
        // Check if it has the macAddress.
        if (macAddress == null || macAddress.equals("")) {
            return null;
        }
        // Check if the macaddress format is indicated by ":" or "."
        if (macAddress.contains(DELIMITER_COLON)) {
            temp = macAddress.split(DELIMITER_COLON);
        } else if (macAddress.contains(DELIMITER_PERIOD)) {
            temp = macAddress.split(Pattern.quote(DELIMITER_PERIOD));
        }

        // Join the macaddress parts in reversed order.
        // e.g. 00:11:22:33:44:55 -> 554433221100
        // e.g. 00.11.22.33.44.55 -> 554433221100
        if(temp != null){
            for (int i = 0; i < temp.length; i++) {
                // Prepending each part reverses the order of the groups while keeping the
                // characters within each group in place.
                imei = temp[i] + imei;
            }
            // Three zeros are appended, so six two-digit groups give 12 plus 3 equals 15
            // characters, and a standard MAC needs no padding or cutting: 00:11:22:33:44:55
            // becomes 554433221100000.
            imei = imei.trim() + "000";
        } else{
            return null;
        }


        // Pad or cut the result to the 15 characters of an IMEI.
        if (imei.length() < 15) {
            for (int i = 0; i < (15 - imei.length()); i++) {
                sb.append('0');
            }
            imei = sb.append(replaceInvalidChar(imei)).toString();
        } else if (imei.length() >= 16) {
            imei = replaceInvalidChar(imei).substring(0, 15);
        }

        Log.d(LOG_TAG,"assemble imei");
        return imei;
    }

    /**
     * Hashes the string with the given digest algorithm and returns it as hex.
     *
     * @param strSrc
     * @param encName
     * @return
     */
    public String Encrypt(String strSrc, String encName) {
        MessageDigest md = null;
        String strDes = null;

        if (strSrc == null) {
            Log.e(LOG_TAG, "src is null");
            return null;
        }
        // The bytes come from the platform default charset, so the same string always hashes the
        // same on one device.
        byte[] bt = strSrc.getBytes();
        try {
            if (encName == null || encName.equals("")) {
                Log.e(LOG_TAG, "encName is null");
                return null;
            }
            // An unknown algorithm name throws NoSuchAlgorithmException, which is logged below,
            // and null is returned.
            md = MessageDigest.getInstance(encName);
            md.update(bt);
            strDes = bytes2Hex(md.digest());
            if(strDes == null || strDes.length() == 0){
                Log.e(LOG_TAG, "result is null");
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "" + e);
        }

        return strDes;
    }


    public String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // Masking with 0xFF turns a negative byte into 0 to 255 before formatting, and a
            // single hex digit gets a leading zero, so each byte gives two characters: byte -1
            // gives ff and byte 10 gives 0a.
            tmp = (Integer.toHexString(bts[i] & 0xFF));
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    public void activeDevice() {

        String activedVersion = (String) PreferUtil.getSharedValue(PreferUtil.SharedKeys.DEVICE_ACTIVATED_VERSION);
        // Skips the request when this same VERSION_NO was already activated, so activation is sent
        // again once after each version change.
        if (!TextUtils.isEmpty(activedVersion) && VersionInfo.VERSION_NO.equals(activedVersion)) {
            return;
        }
        String vid = ServiceConfig.getVID(AppContext.getApplicationContext());
        String langTemp = AppContext.getApplicationContext().getResources().getConfiguration().locale.toString();
        // The raw locale string, such as en_US, is mapped through LangMapping before it is sent.
        String lang = LangMapping.getMapLang(langTemp);
        String pid = getString(R.string.url_parameter_PID_value);
        String uid = guidGenerate(AppContext.getApplicationContext());
        String imei = getIMEI(AppContext.getApplicationContext());
        String brand = Build.MANUFACTURER;
        String model = Build.MODEL;
        String version= VersionInfo.VERSION_NO;
        String region = RegionHelper.getRegion();

        DeviceActivateRequest request = new DeviceActivateRequest();
        request.setVid(vid);
        request.setLang(lang);
        request.setPid(pid);
        request.setUid(uid);
        request.setImei(imei);
        request.setBrand(brand);
        request.setModel(model);
        request.setVersion(version);
        request.setRegion(region);


        TMClient.getInstance().awsActivateDevice(request, new TMClient.ResponseCallback() {
            @Override
            public void onResponse(AwsResponse response, ResponseError error) {
                // On a transport error nothing is stored, so the next launch that has a network
                // retries.
                if (error != null) {
                    Log.e(LOG_TAG,"activeDevice error: " + error.getErrorMessage());
                    return;
                }
                // Status OK and status ERROR with code ACTIVATION_DATA_IS_EXIST are both treated
                // as done. Each records the version and sets the activation flag, so neither
                // isActivated nor the version check lets the request go out again; any other
                // status is only logged.
                if (!response.getStatus().equals("OK")
                        && !(response.getStatus().equals("ERROR")
                        && "ACTIVATION_DATA_IS_EXIST".equals(response.getCode()))) {
                    Log.e(LOG_TAG,"awsResponse error code: " + response.getCode());
                } else {
                    Log.d(LOG_TAG,"success sendDeviceActivation!");
                    PreferUtil.setSharedValue(PreferUtil.SharedKeys.DEVICE_ACTIVATED_VERSION, VersionInfo.VERSION_NO);
                    updateAWSActivateFlag();
                }
            }
        });
    }

    private void updateAWSActivateFlag() {
        SharedPreferences mSharedPreferences = this.getSharedPreferences(AWS_SHARE_PRE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // commit writes synchronously, so the flag is on disk before the response callback
        // returns.
        editor.putBoolean(AWS_ACTIVATION_FLAG, true);
        editor.commit();
    }
    //******************** add for tracking end**************

    //*********************init a shared prefrences by oem config*******
    private void initOemSettings() {
        SharedPreferences oemPrefers = getApplicationContext().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Runs once per install; oem_init is written in the same commit as the copied values, so
        // the flag and the values are stored together.
        if (!oemPrefers.getBoolean("oem_init", false)) {
            // first read from resource, then write into shared Prefrences
            String featuresListNotificationIcon = getString(R.string.features_list_notification_icon);
            String featuresListNotificationIcon_migrate = getString(R.string.features_list_notification_icon_migrate);
            SharedPreferences.Editor edit = oemPrefers.edit();
            edit.putBoolean("oem_init", true);
            edit.putString("features_list_notification_icon_migrate",featuresListNotificationIcon_migrate);
            edit.putString("features_list_notification_icon", featuresListNotificationIcon);
            try {
                PackageInfo mPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                edit.putString("app_version_name", mPackageInfo.versionName);
                edit.putInt("app_version_code", mPackageInfo.versionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stores the VID, the same value that sendCytedorTrackingMessage sends under ch.
            edit.putString("utm_campaign",ServiceConfig.getVID(getApplicationContext()));
            edit.commit();
        }
    }

    /**
     * Key names for the JSON payload built in sendCytedorTrackingMessage.
     */
    private final String JSON_INDEX_CH = "ch";
    private final String JSON_INDEX_UID = "uid";
    private final String JSON_INDEX_LOCALE = "locale";
    private final String JSON_INDEX_COUNTRY = "country";
    private final String JSON_INDEX_IMEI = "imei";
}
