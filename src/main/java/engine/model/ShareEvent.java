package engine.model;

import org.json.JSONObject;

/**
 * Share event. Users can track share event in the app.
 */
public class ShareEvent extends EventExtras {

  /**
   * Channels to share.
   */
  public String shareChannel;

  /**
   * Share score.
   */
  public double score;

  /**
   * Type of shared content
   */
  public String contentType;

  /**
   * Content ID.
   */
  public String contentId;

  /**
   * ShareEvent Constructor
   * @param shareChannel Channels to share.
   * @param score Share score.
   * @param contentType Type of shared content
   * @param contentId Content ID.
   * @param contentTitle Title of the shared content
   * @param extendedProperties event property
   */
  public ShareEvent(
          String shareChannel,
          double score,
          String contentType,
          String contentId,
          String contentTitle,
          JSONObject extendedProperties) {
    this.shareChannel = shareChannel;
    // The score is stored as given. Its range is not checked.
    this.score = score;
    this.contentType = contentType;
    this.contentId = contentId;
    // contentTitle is declared at the bottom of the class but is assigned here like the other
    // fields.
    this.contentTitle = contentTitle;
    this.setExtras(extendedProperties);
  }

  public String getContentType() {
    return contentType;
  }

  public String getShareChannel() {
    return shareChannel;
  }

  public double getScore() {
    return score;
  }

  public String getContentId() {
    return contentId;
  }

  public String getContentTitle() {
    return contentTitle;
  }

  /**
   * Title of the shared content
   */
  public String contentTitle;
}
