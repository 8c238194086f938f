/*
 * Callback receiving attribution data as JSON, or an integer error code.
 */
package engine.core;

import org.json.JSONObject;

public interface AttributionListener {//归因数据返回监听
    void onSuccess(JSONObject attributionJson);
    void onError(int code);
}
