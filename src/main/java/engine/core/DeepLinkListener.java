/*
 * Callback receiving a deep-link result code and the parsed info, if any.
 */
package engine.core;

import engine.model.DeeplinkInfo;

public interface DeepLinkListener {
    void onDeepLink(int code, DeeplinkInfo deeplinkInfo);
}
