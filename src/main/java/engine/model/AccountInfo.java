package engine.model;

import static engine.check.EventJsonBuilder.isEmpty;
import static engine.check.EventJsonBuilder.isNotEmpty;

import android.text.TextUtils;

import app.util.AndroidIdProvider;
import app.util.JsBridgeUtils;
import app.util.PreferenceCache;
import engine.core.EventDispatcher2;
import engine.core.SdkCore;

/**
 * This model class is used to store user account information, including account ID, channel ID, VisitorId, and adid.
 */

public final class AccountInfo extends BaseInfo {

    public String channel;
    public String visitorId;
    public String accountId;

    /**
     * Clears the account ID in three places: the field, the cache and the JS bridge. Unlike
     * setAccountId, this runs even when EventDispatcher2 is disabled.
     */
    public void reset() {
        accountId = "";
        PreferenceCache.putString("account_id", "");
        JsBridgeUtils.pushKeyValueToJs("_account_id", "");
    }

    /**
     * An empty field falls back to the cached "account_id", so a value persisted in an earlier run
     * is still returned.
     */
    public String getAccountId() {
        return isEmpty(accountId) ? PreferenceCache.getCachedString("account_id", "") : accountId;
    }

    public String getChannel() {
        return channel;
    }

    public String getAdid() {
        return PreferenceCache.getCachedString("adid", "");
    }

    /**
     * Get visitorId, the priority is as follows:
     * set visitorId > cached visitorId > distinct ID > device ID > UUID
     *
     * @return visitorId
     */
    public String getVisitorId() {
        // Each tier is used only when every tier before it is empty. If all tiers are empty, the
        // result is the UUID value or whatever PreferenceCache.getString returns.
        if (isNotEmpty(visitorId)) {
            return visitorId;
        } else {
            String targetId = PreferenceCache.getCachedString("visitor_id", "");
            if (isEmpty(targetId)) {
                targetId = PreferenceCache.getString("distinct_id");
                if (isEmpty(targetId)) {
                    // The device ID lookup depends on the account source from the common
                    // properties.
                    String deviceId = AndroidIdProvider.getAndroidId(SdkCore.getInstance().getContext());
                    if (isEmpty(deviceId)) {
                        targetId = PreferenceCache.getString("UUID");
                    } else {
                        targetId = deviceId;
                    }
                }
            }
            return targetId;
        }
    }

    /**
     * account id(_account_id)
     *
     * @param accountId account id
     */
    public void setAccountId(String accountId) {
        // The field is updated even when the config is disabled. In that case, only persistence
        // and the JS push are skipped.
        this.accountId = accountId;
        if (EventDispatcher2.getInstance().enabled) {
            // Null is stored as "" so the cache never holds null. An empty ID is persisted but not
            // pushed to JS.
            PreferenceCache.putString("account_id", TextUtils.isEmpty(accountId) ? "" : accountId);
            if (isNotEmpty(accountId)) JsBridgeUtils.pushKeyValueToJs("_account_id", accountId);
        }
    }

    /**
     * channel(_channel)
     *
     * @param channel channel
     */
    public void setChannel(String channel) {
        this.channel = channel;
        // The channel is never persisted, and it is pushed to JS only when non-empty.
        if (isNotEmpty(channel))
            JsBridgeUtils.pushPropertyToJs("_channel", channel);
    }

    /**
     * _visitor_id
     *
     * @param visitorId visitor id
     */
    public void setVisitorId(String visitorId) {
        this.visitorId = visitorId;
        if (EventDispatcher2.getInstance().enabled) {
            // Mirrors setAccountId: the value is persisted as "" when null, and pushed to JS only
            // when non-empty.
            PreferenceCache.putString("visitor_id", TextUtils.isEmpty(visitorId) ? "" : visitorId);
            if (isNotEmpty(visitorId)) JsBridgeUtils.pushKeyValueToJs("_visitor_id", visitorId);
        }
    }
}
