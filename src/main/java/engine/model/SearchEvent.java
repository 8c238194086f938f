package engine.model;

import org.json.JSONObject;

/**
 * SearchEvent 
 */
public class SearchEvent extends EventExtras {

  /**
   * Search Keyword
   */
  public String keyword;

  /**
   * Search Source
   */
  public String searchSource;

  /**
   * SearchEvent Constructor
   * @param keyword Search Keyword
   * @param searchSource Search Source
   * @param extendedProperties Additional parameters
   */
  public SearchEvent(String keyword,String searchSource,JSONObject extendedProperties) {
    // A null or empty keyword is accepted.
    this.keyword = keyword;
    this.searchSource = searchSource;
    this.setExtras(extendedProperties);
  }

  public String getKeyword() {
    return keyword;
  }

  public String getSearchSource() {
    return searchSource;
  }
}
