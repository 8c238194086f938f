package engine.model;

import org.json.JSONObject;

/**
 * This class is a Model class for storing extended event properties. 
 * It uses a JSONObject to store extended event properties.
 */
public class EventExtras {

  public JSONObject extras;


  public JSONObject getExtras() {
    return extras;
  }

  /**
   * The reference is stored as given, and null is allowed.
   */
  public void setExtras(JSONObject extras) {
    this.extras = extras;
  }
}
