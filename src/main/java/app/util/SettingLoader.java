/*
 * Applies the settings cached as JSON under "setting_data" to the shared RemoteConfig and SDK
 * config. An empty cache returns at once. Each key is applied only when present, so absent keys
 * keep the values the config already held. Values are read with the lenient opt accessors, so a
 * present key whose value cannot be converted sets its field to that accessor's default, such as 0
 * or false.
 */
package app.util;

import android.content.Context;

import engine.check.EventJsonBuilder;
import engine.core.SdkCore;
import engine.model.RemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingLoader {

    public static void loadSettings() {
        String settingJson = PreferenceCache.getCachedString("setting_data", "");
        if (EventJsonBuilder.isEmpty(settingJson)) {
            return;
        }
        try {
            RemoteConfig remoteConfig = SdkCore.getInstance().getRemoteConfig();
            // Only this constructor can throw JSONException here. A malformed cached string
            // therefore leaves every setting untouched, and the error is printed rather than
            // logged.
            JSONObject obj = new JSONObject(settingJson);
            if (obj.has("receiverDomain")) {
                remoteConfig.receiverDomain = obj.optString("receiverDomain");
            }
            if (obj.has("ruleDomain")) {
                remoteConfig.ruleDomain = obj.optString("ruleDomain");
            }
            if (obj.has("receiverSDKLogDomain")) {
                remoteConfig.receiverSdkLogDomain = obj.optString("receiverSDKLogDomain");
            }
            if (obj.has("settingInterval")) {
                remoteConfig.settingInterval = obj.optLong("settingInterval");
            }
            if (obj.has("receiverTimeout")) {
                remoteConfig.receiverTimeout = obj.optInt("receiverTimeout");
            }
            if (obj.has("ruleTimeout")) {
                remoteConfig.ruleTimeout = obj.optInt("ruleTimeout");
            }
            if (obj.has("settingTimeout")) {
                remoteConfig.settingTimeout = obj.optInt("settingTimeout");
            }
            if (obj.has("ruleInterval")) {
                remoteConfig.ruleInterval = obj.optLong("ruleInterval");
            }
            // The cached JSON must use these exact key spellings, which differ from the field
            // names, e.g. "receivertRetryTimes" and "settingPolingMinRange".
            if (obj.has("receivertRetryTimes")) {
                remoteConfig.receiverRetryTimes = obj.optInt("receivertRetryTimes");
            }
            if (obj.has("ruleRetryTimes")) {
                remoteConfig.ruleRetryTimes = obj.optInt("ruleRetryTimes");
            }
            if (obj.has("settingRetryTimes")) {
                remoteConfig.settingRetryTimes = obj.optInt("settingRetryTimes");
            }
            if (obj.has("gaidTimeout")) {
                remoteConfig.gaidTimeout = obj.optInt("gaidTimeout");
            }
            if (obj.has("gaidRetryTimes")) {
                remoteConfig.gaidRetryTimes = obj.optInt("gaidRetryTimes");
            }
            if (obj.has("metaTimeout")) {
                remoteConfig.metaTimeout = obj.optInt("metaTimeout");
            }
            if (obj.has("settingPolingMinRange")) {
                remoteConfig.settingPollingMinRange = obj.optLong("settingPolingMinRange");
            }
            if (obj.has("settingPolingMaxRange")) {
                remoteConfig.settingPollingMaxRange = obj.optLong("settingPolingMaxRange");
            }
            if (obj.has("rulePolingMinRange")) {
                remoteConfig.rulePollingMinRange = obj.optLong("rulePolingMinRange");
            }
            if (obj.has("rulePolingMaxRange")) {
                remoteConfig.rulePollingMaxRange = obj.optLong("rulePolingMaxRange");
            }
            if (obj.has("attDataInterval")) {
                remoteConfig.attDataInterval = obj.optInt("attDataInterval");
            }
            if (obj.has("attRetryLimit")) {
                remoteConfig.attRetryLimit = obj.optInt("attRetryLimit");
            }
            if (obj.has("attTimeout")) {
                remoteConfig.attTimeout = obj.optInt("attTimeout");
            }
            if (obj.has("attValidity")) {
                remoteConfig.attValidity = obj.optInt("attValidity");
            }
            if (obj.has("attRequestInterval")) {
                remoteConfig.attRequestInterval = obj.optInt("attRequestInterval");
            }
            if (obj.has("eventPollingInterval")) {
                remoteConfig.eventPollingInterval = obj.optInt("eventPollingInterval");
            }
            if (obj.has("eventPollingMaxCount")) {
                remoteConfig.eventPollingMaxCount = obj.optInt("eventPollingMaxCount");
            }
            if (obj.has("disableReportEvent")) {
                remoteConfig.disableReportEvent = obj.optBoolean("disableReportEvent");
            }
            if (obj.has("allowLogEventStorage")) {
                remoteConfig.allowLogEventStorage = obj.optInt("allowLogEventStorage");
            }
            if (obj.has("flushBulkSize")) {
                remoteConfig.flushBulkSize = obj.optInt("flushBulkSize");
            }
            if (obj.has("oaidTimeout")) {
                remoteConfig.oaidTimeout = obj.optInt("oaidTimeout");
            }
            if (obj.has("oaidRetryTimes")) {
                remoteConfig.oaidRetryTimes = obj.optInt("oaidRetryTimes");
            }
            if (obj.has("isGDPR")) {
                // Any non-zero number turns GDPR area on and 0 turns it off. A present non-numeric
                // value reads as 0.
                SdkCore.getInstance().getSdkConfig().setGdprArea(obj.optInt("isGDPR") != 0);
            }
            if (obj.has("sessionIntervalTime")) {
                remoteConfig.sessionIntervalTime = obj.optInt("sessionIntervalTime");
            }
            if (obj.has("disableRecordLog")) {
                remoteConfig.disableRecordLog = obj.optInt("disableRecordLog");
            }
            if (obj.has("isEnable2GReporting")) {
                remoteConfig.enable2GReporting = obj.optInt("isEnable2GReporting");
            }
            // The blacklist is an '&'-separated list of app version names. If the running
            // versionName equals any entry, debug mode is switched off, e.g. "1.0&2.3" with
            // version "2.3". A match never turns debug mode on, and no match leaves it as it was.
            if (obj.has("debugModelBlackList")) {
                String blackLists = obj.optString("debugModelBlackList");
                Context context = SdkCore.getInstance().getContext();
                // Failures in the blacklist check are caught and logged here, so the settings
                // applied above stay in place.
                try {
                    if (EventJsonBuilder.isNotEmpty(blackLists)) {
                        String[] black = blackLists.split("&");
                        if (EventJsonBuilder.isNotNull(context) && black.length > 0) {
                            String versionName = SystemInfoUtils.getVersionName(context);
                            for (int i = 0; i < black.length; i++) {
                                if (EventJsonBuilder.isNotEmpty(versionName)
                                        && black[i].equals(versionName)) {
                                    SdkCore.getInstance().getSdkConfig().setDebugModel(false);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    SdkCore.getInstance().getLogger().logException(e);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
