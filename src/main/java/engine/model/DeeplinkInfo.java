package engine.model;

import java.util.Map;

/**
 * This class is a model class for Deeplink information, 
 * and it contains four fields: sedpLink, turlId, source, and customParams. 
 * The constructor takes four arguments to initialize an object of this class.
 * The toString method is overridden to return a string representation of the object.
 */
public class DeeplinkInfo {
    public String sedpLink;
    public String turlId;
    public String source;

    public Map<String, Object> customParams;

    /**
     * The "from" argument is stored in the source field. toString labels it "from".
     */
    public DeeplinkInfo(String sedpLink, String turlId, String from, Map<String, Object> customParams) {
        this.sedpLink = sedpLink;
        this.turlId = turlId;
        this.source = from;
        this.customParams = customParams;
    }

    @Override
    public String toString() {
        // Null fields appear as the text null inside the quotes.
        return "DeeplinkInfo{" +
                "sedpLink='" + sedpLink + '\'' +
                ", turlId='" + turlId + '\'' +
                ", from='" + source + '\'' +
                ", customParams=" + customParams +
                '}';
    }
}
