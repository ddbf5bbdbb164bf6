/*
 * Collects a snapshot of the app and device (package name, device id, brand, model, OS release,
 * app version, locale, CPU load, memory) plus a content string from the request, and posts it
 * form-encoded to a fixed logging endpoint. parse stores the content; process passes the
 * parameters to HttpRequestUtil.HttpRequest, which sends them on its own thread, and then finishes
 * at once with a plain success response. Most probes catch their own failures and substitute
 * "unknown", so one missing value does not stop the report.
 */
package com.selterix.api.handler;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.selterix.api.ApiClient;
import com.selterix.api.util.GsonUtil;
import com.selterix.api.util.HttpRequestUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class LoggingHandler extends CommandHandler {

    // region Private Members
    private String m_sUrl = "https://logging.live.example/Log/Logging.ashx";
    private String m_sContent = "";
    // endregion
    // region Override Members


    @Override
    protected void process()
    {
        // HttpRequest returns as soon as the send thread starts, so the command finishes before
        // the POST completes, and a failed send never changes the response.
        HttpRequest();

        JsonObject joResponse = createResponse();
        finish(joResponse);
    }
    // endregion

    private void HttpRequest()
    {

        Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put("appId", ApiClient.getInstance().getActivity().getPackageName());
        mapParams.put("udid", getUdid());
        mapParams.put("brand", Build.BRAND);
        mapParams.put("model", Build.MODEL);
        mapParams.put("osName", "Android");
        mapParams.put("osVersion", Build.VERSION.RELEASE);
        mapParams.put("version", getVersionName());
        mapParams.put("versionCode", getVersionCode());
        mapParams.put("language", getLanguage());
        mapParams.put("country", getCountry());
        mapParams.put("cpuUsage",  getCpuUsage());
        mapParams.put("freeMemory",  getFreeMemoryInfo());
        // If parse has not run, the field's initial empty string is sent; a JSON null read by
        // parse is passed on as null.
        mapParams.put("content",  m_sContent);
        HttpRequestUtil.HttpRequest(m_sUrl, mapParams);
    }

    /**
     * Reads only the aggregate first line of /proc/stat and reports floor(100 * (user + nice +
     * system) / (user + nice + system + idle)). Example: user 100, nice 0, system 100 and idle 800
     * give "20.0%", because Math.floor yields a double.
     */
    private String getCpuUsage() {
        // The /proc/stat counters are cumulative since boot, so the figure is an average over
        // uptime. A null or short line or an unparsable number ends in the catch with "unknown";
        // all-zero counters do not throw but give "NaN%", since float 0/0 is NaN.
        try {
            String cpuInfo[] = {"/system/bin/sh", "-c", "cat /proc/stat"};
            Process process = Runtime.getRuntime().exec(cpuInfo);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String load = reader.readLine();
            reader.close();
            process.destroy();
            // The line starts with "cpu" and two spaces, so splitting on single spaces leaves an
            // empty token at index 1: "cpu  100 0 100 800" gives cpu, "", 100, 0, 100, 800, which
            // puts user through idle at indexes 2 to 5.
            String[] cpuInfos = load.split("[ ]");
            float user = Float.parseFloat(cpuInfos[2]);
            float nice = Float.parseFloat(cpuInfos[3]);
            float system = Float.parseFloat(cpuInfos[4]);
            float idle = Float.parseFloat(cpuInfos[5]);
            return String.valueOf(Math.floor(100 * ((user + nice + system) / (user + nice + system + idle)))) + "%";
        } catch (Exception ex) {
            return "unknown";
        }
    }

    private String getFreeMemoryInfo()
    {
        try
        {
        // Available and total memory in bytes as "avail/total", e.g. "1073741824/4294967296"; any
        // failure, such as a null activity, gives "unknown".
        ActivityManager actManager = (ActivityManager) ApiClient.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.availMem + "/" + memInfo.totalMem;
        }
        catch (Exception e) {
            return "unknown";
        }
    }

    private String getUdid()
    {
        // Uses the telephony device id, and only when that is null falls back to the Wi-Fi MAC
        // with colons removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". A SecurityException
        // or a null MAC is caught and yields "unknown".
        try
         {
            TelephonyManager tManager = (TelephonyManager) ApiClient.getInstance().getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String strUdid = tManager.getDeviceId();

            if (strUdid == null)
            {
                WifiManager wifiManager = (WifiManager) ApiClient.getInstance().getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                strUdid = wifiInfo.getMacAddress();
                strUdid = strUdid.replaceAll(":", "");
            }
            return  strUdid;
        } catch (Exception e)
        {
            return "unknown";
        }
    }

    private String getVersionName()
    {
        // Stays "unknown" if the lookup returns null or throws; getVersionCode follows the same
        // rule and renders the integer as text, e.g. 42 as "42".
        String sVersionName = "unknown";
        try {
            PackageInfo packageInfo = getPackageInfo();
            if (packageInfo != null)
                sVersionName = packageInfo.versionName;
        }
        catch (Exception e) {}
        return sVersionName;
    }

    private String getVersionCode()
    {
        String sVersionCode = "unknown";
        try
        {
            PackageInfo packageInfo = getPackageInfo();
            if (packageInfo != null)
                sVersionCode = Integer.toString(packageInfo.versionCode);
        }
        catch (Exception e) {}
        return sVersionCode;
    }

    private PackageInfo getPackageInfo()
    {
        try
        {
            // Only NameNotFoundException becomes null here; other exceptions, such as one from a
            // null activity, propagate to the version getters, which catch them.
            return ApiClient.getInstance().getActivity().getPackageManager().getPackageInfo(ApiClient.getInstance().getActivity().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    private String getLanguage()
    {
        try
        {
            return ApiClient.getInstance().getActivity().getResources().getConfiguration().locale.getLanguage();
        }
        catch (Exception e) {
            return "unknown";
        }
    }

    private String getCountry()
    {
        try
        {
            // Gives e.g. "US" beside getLanguage's "en"; a locale without a region gives an empty
            // string rather than "unknown", because only an exception triggers the fallback.
            return ApiClient.getInstance().getActivity().getResources().getConfiguration().locale.getCountry();
        }
        catch (Exception e) {
            return "unknown";
        }
    }

    @Override
    protected void onFinished() {
        super.onFinished();
    }

    @Override
    protected void parse() {
        // Requires the content key: GsonUtil throws IllegalStateException if it is absent, while a
        // JSON null leaves the field null.
        m_sContent = GsonUtil.getAsString(m_jeContent, "content");
    }

    // region Current Handler
    private static LoggingHandler s_currentHandler = null;
    public static LoggingHandler getCurrentHandler() { return s_currentHandler; }
    // endregion
}
