/*
 * Parses a deep-link URI with regular expressions over its full string and reports the result to
 * the SdkCore deep-link listener. A null or empty URI gives code 1. A missing or unknown se_from,
 * a missing sedp_link or turl_id, or, for links, a host that fails the check gives code 2. On
 * success it collects the remaining query pairs into a DeeplinkInfo, reports code 0 and dispatches
 * an app re-engagement TrackEvent.
 */
package engine.core;

import android.net.Uri;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import engine.check.EventJsonBuilder;
import engine.event.EventType;
import engine.event.TrackEvent;
import engine.model.DeeplinkInfo;

//解析deeplink，触发上报
public class DeepLinkParser {
    public DeepLinkParser(){}

    public static final class DeepLinkParserHolder {
        public static final DeepLinkParser INSTANCE = new DeepLinkParser();
        public static DeepLinkParser getInstance(){
            return INSTANCE;
        }
    }
    public static DeepLinkParser getInstance(){
        return DeepLinkParserHolder.getInstance();
    }
    public void parseDeepLink(Uri uri) {
        DeepLinkListener listener = SdkCore.getInstance().getDeepLinkListener();//获取监听器
        // Code 1 is used only for a null URI or an empty string; every rejection further down uses
        // code 2.
        if (EventJsonBuilder.isNull(uri)) {
            if (EventJsonBuilder.isNotNull(listener)) {
                listener.onDeepLink(1, null);//无效code，无uri，回调触发
            }
            return;
        }
        String url = uri.toString();//将uri转为整个url字符串
        if (EventJsonBuilder.isEmpty(url)) {
            if (EventJsonBuilder.isNotNull(listener)) {
                listener.onDeepLink(1, null);//无效code，触发回调
            }
            return;
        }
        //查询url中是否带se_from字段，正则表达式
        String seFromKey = "se_from=([^&]+)";
        // The first match anywhere in the URL wins, and the value runs to the next & or to the end
        // of the string.
        Pattern pattern = Pattern.compile(seFromKey);
        Matcher matcher = pattern.matcher(url);
        String seFrom = "";
        if (matcher.find()) {
            seFrom = matcher.group(1);//取se_from的值
        }
        //如果没有seForm
        if (EventJsonBuilder.isEmpty(seFrom)) {
            if (EventJsonBuilder.isNotNull(listener)) {
                listener.onDeepLink(2, null);
            }
            return;
        }
        //提取内容中指定：sedp_link的值和turl_id的值
        //([^&]+) 表示捕获不包含 & 的一个或多个字符。
        // Each is looked up on its own, so their order in the query does not matter.
        String regex = "sedp_link=([^&]+)";
        // Both values are optional at this point; the links and urlscheme branches below each
        // require them.
        pattern = Pattern.compile(regex);
        matcher = pattern.matcher(url);
        String sedpLink = "";
        String turlId = "";
        if (matcher.find()) {
            sedpLink = matcher.group(1);
        }
        matcher = Pattern.compile("turl_id=([^&]+)").matcher(url);
        if (matcher.find()) {
            turlId = matcher.group(1);
        }
        //seform 为 links
        if (seFrom.equals("links")) {
            // Group 2 is everything between :// and the next slash; the host then only has to
            // contain one of two fixed substrings, not equal it.
            String sourceRegex = "^(\\w+)://([^/]+)";//提取域名
            pattern = Pattern.compile(sourceRegex);
            matcher = pattern.matcher(url);
            String host = "";
            if (matcher.find()) {
                host = matcher.group(2);
            }
            if (EventJsonBuilder.isEmpty(host) || !(host.contains("link.trackhub.example") || host.contains("uslink.trackhub.example"))) {
                if (EventJsonBuilder.isNotNull(listener)) {
                    listener.onDeepLink(2, null);
                }
                return;
            }
            if (EventJsonBuilder.isEmpty(sedpLink) || EventJsonBuilder.isEmpty(turlId)) {
                if (EventJsonBuilder.isNotNull(listener)) {
                    listener.onDeepLink(2, null);
                }
                return;
            }
        } else if (seFrom.equals("urlscheme")) {
            if (EventJsonBuilder.isEmpty(sedpLink) || EventJsonBuilder.isEmpty(turlId)) {
                if (EventJsonBuilder.isNotNull(listener)) {
                    listener.onDeepLink(2, null);
                }
                return;
            }
        } else {
            if (EventJsonBuilder.isNotNull(listener)) {
                listener.onDeepLink(2, null);
            }
            return;
        }

        //得到一个参数map，提取deeplink中的参数存储
        HashMap<String, Object> deepLinkParamMap = new HashMap<>();
        // Collects every key=value pair in the URL except the five reserved keys; values are kept
        // as raw matched text without URL decoding, and a repeated key keeps its last value.
        String paramRegex = "([^?&=]+)=([^&]+)";
        Pattern paramPattern = Pattern.compile(paramRegex);
        matcher = paramPattern.matcher(url);
        while (matcher.find()) {
            String key = matcher.group(1);
            if (!key.equals("sedp_urlscheme") && !key.equals("sedp_link") && !key.equals("download") && !key.equals("turl_id") && !key.equals("se_from")) {
                deepLinkParamMap.put(key, matcher.group(2));
            }
        }
        DeeplinkInfo deeplinkInfo = new DeeplinkInfo(sedpLink, turlId, seFrom, deepLinkParamMap);
        // The listener hears of success before the event is dispatched, and the event is
        // dispatched even when no listener is set.
        if (EventJsonBuilder.isNotNull(listener)) {
            listener.onDeepLink(0, deeplinkInfo);//成功回调
        }

        //设置事件上报
        EventType eventType = EventType.TRACK_EVENT_TYPE_APP_RE_ENGAGEMENT;
        TrackEvent event = new TrackEvent(eventType,"",
                null,EventJsonBuilder.deepLinkParams(deeplinkInfo,url,seFrom),null);
        EventDispatcher2.getInstance().dispatch(event);
    }
}
