/*
 * Static helpers that build flat JSONObject property payloads under fixed underscore-prefixed
 * keys, for experiments, ads, attribution, ad revenue, login, payment, registration and deep
 * links. There are also null and empty checks, used by the other classes in this package, and a
 * key-copying merge. Each builder makes a fresh object per call. If any put throws JSONException,
 * the builder returns null rather than a partly filled object. mergeJson can fold one of these
 * payloads into another object, and later keys overwrite earlier ones.
 */
package engine.check;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import engine.core.SdkCore;
import engine.model.DeeplinkInfo;

public final class EventJsonBuilder {

    //实验参数
    public static JSONObject experimentParams(String identifier, String groupId, int status) {
        // A null identifier or groupId leaves its key out, because Android's JSONObject.put with a
        // null value removes the mapping instead of storing JSON null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_experiment_id", identifier);
            jsonObject.put("_experiment_group_id", groupId);
            jsonObject.put("_experiment_status", status);
        } catch (JSONException e) {
            // Callers receive null rather than a partial object, so they must null-check;
            // mergeJson treats a null source as nothing to copy.
            jsonObject = null;
        }
        return jsonObject;
    }


    //广告参数
    public static JSONObject adParams(String adPlatform, String mediationPlatform, int adType, String placementId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_ad_platform", adPlatform);
            jsonObject.put("_mediation_platform", mediationPlatform);
            jsonObject.put("_ad_id", placementId);
            // The four keys _ad_platform, _mediation_platform, _ad_id and _ad_type are also
            // written by adRevenueParams, so merging both payloads into one object keeps the later
            // values.
            jsonObject.put("_ad_type", adType);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    //广告归因参数
    public static JSONObject attributionParams(String adnetworkName,
                                               String channelName,
                                               String adAccountId,
                                               String adAccountName,
                                               String campaignId,
                                               String campaignName,
                                               String adsetId,
                                               String adsetName,
                                               String adId,
                                               String adName,
                                               String attributionPlatform) {
        JSONObject jsonObject = new JSONObject();
        try {
            // _is_attr is always true here, which marks the payload as attribution data. Several
            // parameters map to differently named keys: adsetId goes to _adoffer_id and adId goes
            // to _adcreative_id.
            jsonObject.put("_is_attr", true);
            jsonObject.put("_adnetwork", adnetworkName);
            jsonObject.put("_sub_channel", channelName);
            jsonObject.put("_adaccount_id", adAccountId);
            jsonObject.put("_adaccount_name", adAccountName);
            jsonObject.put("_adcampaign_id", campaignId);
            jsonObject.put("_adcampaign_name", campaignName);
            jsonObject.put("_adoffer_id", adsetId);
            jsonObject.put("_adoffer_name", adsetName);
            jsonObject.put("_adcreative_id", adId);
            jsonObject.put("_adcreative_name", adName);
            jsonObject.put("_attribution_platform", attributionPlatform);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    //广告收益
    public static JSONObject adRevenueParams(String adPlatform, String mediationPlatform, int adType, String adAppId, String placementId, double ecpm, String currencyType, boolean isRenderSuccess) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_ad_platform", adPlatform);
            jsonObject.put("_mediation_platform", mediationPlatform);
            jsonObject.put("_ad_appid", adAppId);
            jsonObject.put("_ad_id", placementId);
            jsonObject.put("_ad_type", adType);
            // put(String, double) throws JSONException for NaN or infinite values. An ecpm of
            // Double.NaN therefore jumps to the catch, and the method returns null even though
            // five keys were already set.
            jsonObject.put("_ad_ecpm", ecpm);
            jsonObject.put("_currency_type", currencyType);
            jsonObject.put("_is_rendered", isRenderSuccess);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    //登陆参数
    public static JSONObject loginParams(String loginType, String status) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_login_type", loginType);
            // _status is a string here and in registerParams, unlike the int _pay_status written
            // by paymentDetailParams.
            jsonObject.put("_status", status);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    //支付参数
    public static JSONObject paymentParams(String orderId,
                                           double price,
                                           String currencyType,
                                           String paymentType,
                                           String status) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_order_id", orderId);
            // Same rule as _ad_ecpm: a price of Double.POSITIVE_INFINITY makes the whole method
            // return null.
            jsonObject.put("_pay_amount", price);
            jsonObject.put("_currency_type", currencyType);
            jsonObject.put("_pay_type", paymentType);
            jsonObject.put("_status", status);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }


    //支付详情
    public static JSONObject paymentDetailParams(String orderId,
                                                 double price,
                                                 String currencyType,
                                                 String paymentType,
                                                 String productId,
                                                 String productName,
                                                 int count,
                                                 int status,
                                                 String failReason
    ) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_order_id", orderId);
            jsonObject.put("_pay_amount", price);
            jsonObject.put("_currency_type", currencyType);
            jsonObject.put("_pay_type", paymentType);
            jsonObject.put("_product_id", productId);
            jsonObject.put("_product_name", productName);
            jsonObject.put("_product_num", count);
            // status is stored as an int under _pay_status, not _status as in paymentParams; a
            // null failReason simply omits _fail_reason.
            jsonObject.put("_pay_status", status);
            jsonObject.put("_fail_reason", failReason);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    //注册参数
    public static JSONObject registerParams(String registerType, String status) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_reg_type", registerType);
            jsonObject.put("_status", status);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    //深度链接参数
    public static JSONObject deepLinkParams(DeeplinkInfo deeplinkInfo, String deeplinkUrl,String seFrom) {
        // A null deeplinkInfo returns null at once, so deeplinkUrl and seFrom are dropped even
        // when they are set.
        if (EventJsonBuilder.isNull(deeplinkInfo)) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_sedp_link", deeplinkInfo.sedpLink);
            jsonObject.put("_turl_id", deeplinkInfo.turlId);
            jsonObject.put("_deeplink_url", deeplinkUrl);
            jsonObject.put("_se_from", seFrom);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    public static boolean isEmpty(String str) {
        // True for null or a zero-length string; a string of spaces such as " " counts as not
        // empty.
        return TextUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isNotNull(Object obj) {
        return !isNull(obj);
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }

    /**
     * Copies each key of source into dest and replaces any value dest already holds under that
     * key. For example, dest {_status:"a"} merged with {_status:"b", _reg_type:"x"} ends as
     * {_status:"b", _reg_type:"x"}. dest must be non-null; a null source does nothing.
     */
    public static void mergeJson(JSONObject dest, JSONObject source) {
        try {
            if (isNotNull(source)) {
                Iterator<String> it = source.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    dest.put(key, source.get(key));
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the loop, so keys copied before it stay in dest; the error is
            // logged, not thrown.
            SdkCore.getInstance().getLogger().logException(e);
        }
    }
}
