package engine.model;

import org.json.JSONObject;

/**
 * ButtonClickEvent 
 */
public class ButtonClickEvent extends EventExtras {

  /**
   * Button Name
   */
  public String buttonName;

  /**
   * Button Id
   */
  public String buttonId;

  /**
   * ButtonClickEvent Constructor
   * @param buttonName Button Name
   * @param buttonId Button Id
   * @param extendedProperties Additional parameters
   */
  public ButtonClickEvent(String buttonName,String buttonId,JSONObject extendedProperties) {
    // The values are stored as given. A null name or ID is allowed.
    this.buttonName = buttonName;
    this.buttonId = buttonId;
    this.setExtras(extendedProperties);
  }

  public String getButtonName() {
    return buttonName;
  }

  public String getButtonId() {
    return buttonId;
  }
}
