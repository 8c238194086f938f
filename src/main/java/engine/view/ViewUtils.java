/*
 * Finds an activity's root view and walks its tree, giving every clickable view an accessibility
 * delegate that turns each click into an application-click TrackEvent handed to EventDispatcher2.
 * The walk covers only views present when it runs, so it must be rerun for views added later;
 * views already holding the delegate are skipped, so rerunning does not double-report.
 */
package engine.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONException;
import org.json.JSONObject;

import engine.core.EventDispatcher2;
import engine.event.EventType;
import engine.event.TrackEvent;

/**
 * View-tree helpers for view tracking: the root view of an activity, and a walk that makes each
 * clickable view send `_applicationClick` when it is clicked.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The content view when contentOnly, else the window's decor view; null when not a ViewGroup.
     */
    public static ViewGroup getRootView(Activity activity, boolean contentOnly) {
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        // android.R.id.content is the frame holding the activity's layout; the decor view is the
        // window's whole tree.
        View root = contentOnly ? activity.findViewById(android.R.id.content) : activity.getWindow().getDecorView();
        return root instanceof ViewGroup ? (ViewGroup) root : null;
    }

    public static void traverseViews(final Activity activity, ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // A clickable ViewGroup is tagged and still descended into, so nested clickable
            // children get their own delegate.
            if (child.isClickable() && !(child.getAccessibilityDelegate() instanceof ClickDelegate)) {
                child.setAccessibilityDelegate(new ClickDelegate(activity.getClass().getCanonicalName()));
            }
            if (child instanceof ViewGroup) {
                traverseViews(activity, (ViewGroup) child);
            }
        }
    }

    private static final class ClickDelegate extends View.AccessibilityDelegate {
        private final String pageName;

        ClickDelegate(String pageName) {
            this.pageName = pageName;
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            super.sendAccessibilityEvent(host, eventType);
            // View.performClick sends TYPE_VIEW_CLICKED, so only clicks get past here; super runs
            // first so default accessibility handling is kept.
            if (eventType != AccessibilityEvent.TYPE_VIEW_CLICKED) {
                return;
            }
            JSONObject params = new JSONObject();
            try {
                params.put("_page_name", pageName);
                params.put("_element_type", host.getClass().getName());
                // Views without an id, or whose id has no resource entry (getResourceEntryName
                // then throws), send the event without _element_id.
                if (host.getId() != View.NO_ID) {
                    params.put("_element_id", host.getResources().getResourceEntryName(host.getId()));
                }
            } catch (JSONException | RuntimeException ignored) {
            }
            EventDispatcher2.getInstance().track(new TrackEvent(EventType.TRACK_EVENT_TYPE_APPLICATION_CLICK, "", null, params, null));
        }
    }
}
