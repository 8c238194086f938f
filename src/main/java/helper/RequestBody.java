/*
 * Collects the remote-config request body into one JSONObject on the caller's thread, reading ids
 * from SdkCore, SystemInfoUtils and PreferenceCache. Optional string fields are left out when
 * empty rather than sent blank, and device ids are added only outside the privacy modes.
 */
package helper;

import static engine.check.EventJsonBuilder.isNotEmpty;
import static engine.check.EventJsonBuilder.isNotNull;

import android.content.Context;

import app.util.PreferenceCache;
import app.util.RecordLogHelper;
import app.util.SystemInfoUtils;

import engine.build.BuildFlavor;
import engine.config.SdkConfig;
import engine.core.SdkCore;
import engine.model.AccountInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of the remote-config request: app key, the SDK's ids and the app and device facts the
 * server may split on.
 */
public final class RequestBody {

    private RequestBody() {
    }

    /**
     * Never null; on an error the body is only partly filled, as in AttributionRequest.
     */
    public static JSONObject build() {
        // Created before the try so that fields put before a failure are still returned.
        JSONObject body = new JSONObject();
        try {
            SdkCore core = SdkCore.getInstance();
            Context context = core.getContext();
            body.put("_appkey", core.getAppKey());
            body.put("_package_type", BuildFlavor.getPackageType());

            Map<Object, Object> distinctInfo = SystemInfoUtils.getDistinctIdMap();
            Object distinctId = distinctInfo.get("distinctId");
            // Only a non-empty String id is sent, trimmed; its type is copied from the map as
            // stored, and both are skipped together otherwise.
            if (distinctId instanceof String && isNotEmpty((String) distinctId)) {
                body.put("_distinct_id", ((String) distinctId).trim());
                body.put("_distinct_id_type", distinctInfo.get("distinctIdType"));
            }

            AccountInfo account = core.getAccountInfo();
            if (isNotNull(account)) {
                putIfNotEmpty(body, "_account_id", account.getAccountId());
                putIfNotEmpty(body, "_visitor_id", account.getVisitorId());
                putIfNotEmpty(body, "_channel", account.getChannel());
            }
            // The "" default makes a missing preference look empty, so the key is simply left out.
            putIfNotEmpty(body, "_uuid", PreferenceCache.getCachedString("UUID", ""));
            putIfNotEmpty(body, "_combination_id", PreferenceCache.getCachedString("combination_id", ""));

            // Device ids only when no privacy switch is set, as in AttributionRequest.
            SdkConfig config = core.getSdkConfig();
            if (!config.isGdprArea() && !config.isCoppaEnabled() && !config.isKidsAppEnabled()) {
                putIfNotEmpty(body, "_gaid", PreferenceCache.getCachedString("adid", ""));
                putIfNotEmpty(body, "_android_id", PreferenceCache.getCachedString("android_id", ""));
            }

            body.put("_platform", 1);
            putIfNotEmpty(body, "_os_version", SystemInfoUtils.getOsVersion());
            putIfNotEmpty(body, "_device_model", SystemInfoUtils.getDeviceModel());
            putIfNotEmpty(body, "_language", SystemInfoUtils.getLanguage());
            putIfNotEmpty(body, "_package_name", SystemInfoUtils.getPackageName(context));
            // Package name is asked for even with a null context; version name and code need one
            // and are skipped without it.
            if (isNotNull(context)) {
                putIfNotEmpty(body, "_app_version", SystemInfoUtils.getVersionName(context));
                body.put("_app_version_code", SystemInfoUtils.getVersionCode(context));
            }
            // Milliseconds since the epoch, sent as a string, not a number.
            body.put("_ts", String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            SdkCore.getInstance().getLogger().logException(e);
            RecordLogHelper.recordEvent(20005, e.toString(), null, "SolarEngineSDK.GetRemoteConfigService", "composeBody()", 0);
        }
        return body;
    }

    /**
     * Skips values isNotEmpty rejects, leaving the key absent instead of sent empty.
     */
    private static void putIfNotEmpty(JSONObject body, String key, String value) throws JSONException {
        if (isNotEmpty(value)) {
            body.put(key, value);
        }
    }
}
