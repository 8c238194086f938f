/*
 * Builds the JSON body and the signature for an attribution request and returns them as a Pair of
 * body and signature. The app key, distinct id, distinct id type and a millisecond timestamp go
 * into the body and also into a query-style string. That string is signed with HMAC-MD5 using the
 * seed from HmacUtils. The advertising id and Android id are added after signing, and only when
 * the GDPR, COPPA and kids-app flags are all off.
 */
package app.util;

import android.util.Pair;

import java.util.Map;

import org.json.JSONObject;

import engine.build.BuildFlavor;
import engine.check.EventJsonBuilder;
import engine.core.SdkCore;

public class AttributionRequest {

    public static Pair<JSONObject, String> buildAttributionRequest() {
        StringBuilder builder;
        String appKey;
        // Starts empty, so a failure before signing returns an empty signature alongside whatever
        // body was built so far.
        String signature = "";
        String androidId;

        JSONObject requestBody = new JSONObject();
        try {
            builder = new StringBuilder();
            appKey = SdkCore.getInstance().getAppKey();
            requestBody.put("_appkey", appKey);  //appKey
            requestBody.put("_package_type", BuildFlavor.getPackageType());//渠道包类型

            // The signed string joins fields with "&" in a fixed order, for example
            // "_appkey=K&_distinct_id=D&_distinct_id_type=1001&_ts=T". Reordering fields, or
            // trimming differently from the body, changes the signature.
            builder.append("_appkey=").append(appKey).append("&");

            Map<Object, Object> distinctInfo = SystemInfoUtils.getDistinctIdMap();
            String distinctId = (String) distinctInfo.get("distinctId");
            // If getDistinctIdMap returned an empty map, this get yields null and unboxing it
            // throws. The catch below then logs the exception, and the body holds only the app key
            // and package type.
            int distinctType = (int) distinctInfo.get("distinctIdType");
            if (EventJsonBuilder.isNotEmpty(distinctId)) {
                requestBody.put("_distinct_id", distinctId.trim());  //distinct_id
                builder.append("_distinct_id=").append(distinctId.trim()).append("&");

                requestBody.put("_distinct_id_type", String.valueOf(distinctType));  //distinct_id_type
                builder.append("_distinct_id_type=").append(distinctType).append("&");
            }

            long timestamp = System.currentTimeMillis();
            requestBody.put("_ts", String.valueOf(timestamp)); //时间戳
            builder.append("_ts=").append(timestamp);
            //计算签名
            signature = HmacUtils.hmacMd5Hex(new String(builder), HmacUtils.getSeedString());

            if (!SdkCore.getInstance().getSdkConfig().isGdprArea() && !SdkCore.getInstance().getSdkConfig().isCoppaEnabled() && !SdkCore.getInstance().getSdkConfig().isKidsAppEnabled()) {
                String gaId = PreferenceCache.getCachedString("adid", "");
                if (EventJsonBuilder.isNotEmpty(gaId)) {
                    requestBody.put("_gaid", gaId);  //google ID
                }
                //android_id
                androidId = PreferenceCache.getCachedString("android_id", "");
                if (EventJsonBuilder.isNotEmpty(androidId)) {
                    requestBody.put("_android_id", androidId);
                }
            }
        } catch (Exception e) {
            // On any exception the partly filled body is still returned, with an empty signature
            // if signing had not run yet.
            SdkCore.getInstance().getLogger().logException(e);
            RecordLogHelper.recordEvent(20005, e.toString(), null, "SolarEngineSDK.GetAttributionUtil", "composeBody()", 0);
        }
        return new Pair<>(requestBody, signature);
    }
}
