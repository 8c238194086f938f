package engine.model;

import org.json.JSONObject;

/**
 * ScreenEvent 
 */
public class ScreenEvent extends EventExtras {

  /**
   * Screen Name
   */
  public String screenName;

  /**
   * ScreenEvent Constructor
   * @param screenName Screen Name
   * @param screenParams Screen parameters
   * @param extendedProperties Additional parameters
   */
  public ScreenEvent(String screenName,JSONObject screenParams,JSONObject extendedProperties) {
    this.screenName = screenName;
    // Both JSON objects are kept by reference and may be null.
    this.screenParams = screenParams;
    this.setExtras(extendedProperties);
  }

  public String getScreenName() {
    return screenName;
  }

  public JSONObject getScreenParams() {
    return screenParams;
  }

  public JSONObject screenParams;
}
