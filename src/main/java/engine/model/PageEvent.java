package engine.model;

import org.json.JSONObject;

/**
 * PageEvent 
 */
public class PageEvent extends EventExtras {

  /**
   * Page Name
   */
  public String pageName;

  /**
   * Page ID
   */
  public String pageId;

  /**
   * Page Depth
   */
  public int pageIndex;

  /**
   * Page Address
   */
  public String pageUrl;


  /**
   * PageEvent Constructor
   * @param pageName Page Name
   * @param pageId Page ID
   * @param pageIndex Page depth
   * @param pageUrl Page address
   * @param extendedProperties Additional parameters
   */
  public PageEvent(String pageName, String pageId, int pageIndex, String pageUrl, JSONObject extendedProperties) {
    // No value is checked, so null names and any pageIndex, including negative ones, are accepted.
    this.pageName = pageName;
    this.pageId = pageId;
    this.pageIndex = pageIndex;
    this.pageUrl = pageUrl;
    // The extras object is kept by reference and may be null.
    this.setExtras(extendedProperties);
  }

  public String getPageUrl() {
    return pageUrl;
  }

  public String getPageName() {
    return pageName;
  }

  public int getPageIndex() {
    return pageIndex;
  }

  public String getPageId() {
    return pageId;
  }
}
