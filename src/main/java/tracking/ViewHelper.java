/*
 * Static helpers with no shared state that turn Android views and activities into strings, flags,
 * JSON and sizes. The path methods (getViewPath, getViewKey, getViewHierarchy, segment) climb the
 * parent chain through parentView, which stops at the first parent that is not a View, so every
 * walk ends at the window's top view. A view is named by its resource id entry name from idName
 * when it has one, and otherwise by a class-and-index segment. Text and size helpers read what the
 * view reports at call time, so their results depend on layout having run.
 */
package tracking;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * What FeedViewCrawler reads off views and screens: names, paths, texts, visibility and sizes.
 * A screen is named by its activity class; a view's path is its chain of class names and child
 * indexes from the window root.
 */
public final class ViewHelper {
    /** The tag that marks a view for tracking when the crawler tracks single views only. */
    public static final String TRACK_TAG = "track";

    private ViewHelper() {}

    public static String getScreenName(Activity activity) {
        // A null activity gives an empty name, which isSameScreen treats as no screen at all.
        return activity == null ? "" : activity.getClass().getName();
    }

    public static String getPageTitle(Activity activity) {
        CharSequence title = activity == null ? null : activity.getTitle();
        return title == null ? "" : title.toString();
    }

    public static View getRootView(Activity activity) {
        // Null when either the activity or its window is missing, so callers must check before
        // walking the tree.
        return activity == null || activity.getWindow() == null ? null : activity.getWindow().getDecorView();
    }

    /** Both screens belong to the same app: their activity classes share a package. */
    public static boolean isSameScreen(String screen, String previousScreen) {
        if (TextUtils.isEmpty(screen) || TextUtils.isEmpty(previousScreen)) {
            return false;
        }
        // Example: "a.b.MainActivity" and "a.b.SettingsActivity" both give "a.b" and match; two
        // class names with no dot both give an empty package and also match.
        return packageOf(screen).equals(packageOf(previousScreen));
    }

    private static String packageOf(String className) {
        // Everything before the last dot; a name with no dot has an empty package.
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }

    /** Shown, with some part of it on screen. */
    public static boolean isVisible(View view) {
        // The cheap checks come first, so an unshown or zero-sized view is rejected before the
        // global rectangle is computed.
        if (view == null || !view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        // getGlobalVisibleRect returns false when the view is wholly clipped or off screen; the
        // rectangle itself is discarded.
        return view.getGlobalVisibleRect(new Rect());
    }

    /** Views that scroll content: the crawler watches their scrolling and their children. */
    public static boolean isTrackableView(View view) {
        return view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof AbsListView
                || view instanceof WebView || isRecyclerView(view);
    }

    public static boolean isRecyclerView(View view) {
        // Walks up the class chain and compares by name, so subclasses also match and the
        // RecyclerView class need not be loadable; a null view gives false.
        for (Class<?> c = view == null ? null : view.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals("androidx.recyclerview.widget.RecyclerView")) {
                return true;
            }
        }
        return false;
    }

    /** Hidden views are skipped with everything under them. */
    public static boolean shouldSkipView(Activity activity, View view) {
        // Only VISIBLE passes; INVISIBLE and GONE both count as hidden.
        return view == null || view.getVisibility() != View.VISIBLE;
    }

    /** A view marked for tracking (tag "track"), the only kind kept in single-view mode. */
    public static boolean isFilteredOut(View view) {
        // String.equals matches only a String tag, so a different CharSequence holding the same
        // characters is not treated as marked.
        return view != null && TRACK_TAG.equals(view.getTag());
    }

    public static boolean isClickable(View view) {
        return view != null && view.isClickable();
    }

    public static String getViewType(View view) {
        return view == null ? "" : view.getClass().getName();
    }

    public static String getViewTag(View view) {
        if (view == null) {
            return "";
        }
        Object tag = view.getTag();
        // Text tags are returned as they are; any other tag, or none, falls back to the id entry
        // name, which may be empty.
        if (tag instanceof CharSequence) {
            return tag.toString();
        }
        return idName(view);
    }

    /** The view's own name (its id, or its class and index in the parent) under the parent's tag. */
    public static String getViewKey(View view, String parentTag) {
        if (view == null) {
            return "";
        }
        String own = idName(view);
        // Without a resolvable id the view is named by class and index, for example "TextView[2]".
        if (TextUtils.isEmpty(own)) {
            own = segment(view);
        }
        // Example: parentTag "list" and id name "title" give "list#title"; an empty parentTag
        // gives just "title".
        return TextUtils.isEmpty(parentTag) ? own : parentTag + "#" + own;
    }

    /** The screen, then each ancestor from the root as "ClassName[index]". */
    public static String getViewPath(View view, String screen) {
        if (view == null) {
            return "";
        }
        StringBuilder path = new StringBuilder();
        // Each segment is prepended while climbing, so the result reads from the root down.
        for (View v = view; v != null; v = parentView(v)) {
            path.insert(0, "/" + segment(v));
        }
        // Example: screen "a.Main", a FrameLayout root and a TextView at child index 1 give
        // "a.Main/FrameLayout[0]/TextView[1]"; the root always gets index 0 because its parent is
        // not a ViewGroup.
        return screen + path;
    }

    /** The class names from the root down to the view. */
    public static JSONArray getViewHierarchy(Activity activity, View view) {
        ArrayList<String> names = new ArrayList<>();
        for (View v = view; v != null; v = parentView(v)) {
            // Simple names only, so same-named classes from different packages look alike here; a
            // null view gives an empty array.
            names.add(0, v.getClass().getSimpleName());
        }
        return new JSONArray(names);
    }

    /** "title": the view's first text or its description; "content": all texts under it. */
    public static Map<String, String> getViewAttributes(View view) {
        HashMap<String, String> attributes = new HashMap<>();
        if (view == null) {
            return attributes;
        }
        ArrayList<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        // texts is filled depth-first in child order, so the title is the first non-empty text in
        // that order.
        String title = texts.isEmpty() ? null : texts.get(0);
        // The content description is used only when no text was found in the subtree.
        if (TextUtils.isEmpty(title) && view.getContentDescription() != null) {
            title = view.getContentDescription().toString();
        }
        attributes.put("title", title == null ? "" : title);
        // Texts joined by single spaces; empty when the subtree holds no text.
        attributes.put("content", TextUtils.join(" ", texts));
        return attributes;
    }

    private static void collectTexts(View view, ArrayList<String> texts) {
        // Children are visited whatever their visibility, so texts of hidden views are collected
        // too.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (!TextUtils.isEmpty(text)) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Height of all rows, estimated from the first row shown. */
    public static int getListContentHeight(ListView listView) {
        Adapter adapter = listView.getAdapter();
        // With no adapter, no items or no laid-out row there is nothing to measure, so the result
        // is 0.
        if (adapter == null || adapter.getCount() == 0 || listView.getChildCount() == 0) {
            return 0;
        }
        // Every row is assumed to be as tall as the first one shown, plus one divider each.
        // Example: 40 px rows, 2 px dividers and 10 items give 420.
        int rowHeight = listView.getChildAt(0).getHeight() + listView.getDividerHeight();
        return rowHeight * adapter.getCount();
    }

    /** Height of all grid rows, estimated from the first cell shown. */
    public static int getGridContentHeight(GridView gridView) {
        Adapter adapter = gridView.getAdapter();
        if (adapter == null || adapter.getCount() == 0 || gridView.getChildCount() == 0) {
            return 0;
        }
        // At least one column, so a non-positive column count cannot cause a division by zero or a
        // negative row count.
        int columns = Math.max(1, gridView.getNumColumns());
        // Ceiling division: 7 items in 3 columns give 3 rows; with 100 px cells and 8 px spacing
        // the result is 324.
        int rows = (adapter.getCount() + columns - 1) / columns;
        return rows * (gridView.getChildAt(0).getHeight() + gridView.getVerticalSpacing());
    }

    /** Width and height of the part of the view on screen, in pixels. */
    public static ArrayList<Integer> getVisibleSize(Activity activity, View view) {
        ArrayList<Integer> size = new ArrayList<>();
        Rect rect = new Rect();
        // Always two entries, width then height; a null, wholly clipped or off-screen view gives
        // [0, 0].
        if (view != null && view.getGlobalVisibleRect(rect)) {
            size.add(rect.width());
            size.add(rect.height());
        } else {
            size.add(0);
            size.add(0);
        }
        return size;
    }

    /** The view that was clicked, or the window root when there is none. */
    public static View resolveClickTarget(View clickedView, Activity activity) {
        return clickedView != null ? clickedView : getRootView(activity);
    }

    /** The view itself or its nearest clickable ancestor; null when none is clickable. */
    public static View getClickableAncestor(View view) {
        // The walk starts at the view itself, so a clickable view returns itself.
        for (View v = view; v != null; v = parentView(v)) {
            if (v.isClickable()) {
                return v;
            }
        }
        return null;
    }

    /** At most maxDepth views above it; a maxDepth of 0 or less sets no limit. */
    public static boolean isWithinDepthLimit(View view, int maxDepth) {
        if (maxDepth <= 0) {
            return true;
        }
        int depth = 0;
        // Counts ancestors up to the first non-View parent. Example: a view three levels below the
        // root has depth 3, so it passes a maxDepth of 3 but not one of 2.
        for (View v = parentView(view); v != null; v = parentView(v)) {
            depth++;
        }
        return depth <= maxDepth;
    }

    private static View parentView(View view) {
        // The top view's parent is not a View, so every upward walk ends here with null.
        ViewParent parent = view.getParent();
        return parent instanceof View ? (View) parent : null;
    }

    private static String segment(View view) {
        View parent = parentView(view);
        // A view with no ViewGroup parent gets index 0. indexOfChild is the current position among
        // siblings, so the segment changes when siblings are added or removed.
        int index = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(view) : 0;
        return view.getClass().getSimpleName() + "[" + index + "]";
    }

    private static String idName(View view) {
        // A view without an id gets an empty name.
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }
}
