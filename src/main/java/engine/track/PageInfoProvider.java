package engine.track;

import org.json.JSONObject;

/**
 * An activity that names its page and adds properties to its page view.
 */
public interface PageInfoProvider {
    String getPageName();

    JSONObject getPageProperties();
}
