/*
 * Tracks, for the current activity, the visible children of scrollable views, the clickable views
 * on screen and the last selected view, and hands batched records to EventReporter. Lifecycle,
 * tap, scan and scroll entry points stamp the time on the calling thread and post the work to one
 * worker HandlerThread. Listener changes and WebView measurement hop to the UI thread. A resume
 * opens tracking, a scan collects views and attaches one shared scroll listener, debounced scrolls
 * refresh timed records, and a pause closes every open record, uploads and clears. A record counts
 * as open while its first (or start) time equals its end time.
 */
package tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class FeedViewCrawler {

    /**
     * Created eagerly when the class initialises, so the worker thread in the constructor starts
     * at that point too.
     */
    static final FeedViewCrawler instance = new FeedViewCrawler();

    long pageTime;
    /**
     * Wall-clock time of the last captured selection; zeroed by resetSelection or when the user
     * leaves a screen other than the selected one.
     */
    long selectionTime;
    /**
     * Resume time of the current activity; it is the start of the duration sent by reportSelection
     * and is compared with selectionTime in isQuickReturn.
     */
    long activityStartTime;

    /**
     * Read by isViewExcluded from both the UI thread (registerScrollListener) and the worker
     * thread (collectViewTree, recordScrollEvents), hence volatile.
     */
    volatile TrackMode trackMode = TrackMode.TRACK_ALL;

    Context context;
    /**
     * The most recently resumed activity; the shared scroll listener and the back-key handler read
     * this field at event time rather than capturing an activity.
     */
    WeakReference activityRef;

    /**
     * Set true on each resume and false on pause; CrawlFinishTask takes a single scroll snapshot
     * while it is true and then clears it.
     */
    boolean enabled = true;
    /**
     * Marks that pendingViews has been captured for the current pending selection, so later scans
     * of the same activity do not replace it; cleared after leaveActivity reports.
     */
    boolean reportSent;
    /**
     * Set on resume when isQuickReturn holds. It makes leaveActivity send a selection report and
     * stops captureSelectedView from wiping the selection it will report.
     */
    boolean hasPendingSelection;
    boolean selectedClickable;

    /**
     * selected* fields describe the view captured by captureSelectedView and are blanked together
     * by resetSelection.
     */
    String selectedScreen;
    String selectedTitle;
    String selectedPath;
    String selectedEventKey;
    /**
     * Screen name stored on pause; on the next resume it serves as the screen the user came from.
     */
    String currentScreen;

    /**
     * Candidate views for the selection report, largest area first with the root view last;
     * reportSelection uses the first one still alive.
     */
    List pendingViews;
    /**
     * Synchronized because CrawlTask adds to it and removeScrollListeners clears it on the UI
     * thread, while the worker thread prunes and iterates it.
     */
    List trackedViews;

    /**
     * Maps a weak reference to a scrollable parent view to an inner map from record key to the
     * list of ActionRecords for that key.
     */
    HashMap scrollCandidates;
    /**
     * Maps a weak reference to a clickable view to the list of its TimingRecords.
     */
    HashMap clickCandidates;

    /**
     * Created once and reused, because removeOnScrollChangedListener only detaches the exact
     * instance that was added.
     */
    ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * The HandlerThread started here backs handler, the queue on which every worker-side task of
     * this class runs.
     */
    FeedViewCrawler() {
        trackedViews = Collections.synchronizedList(new ArrayList());
        pendingViews = new ArrayList();
        clickCandidates = new HashMap();
        scrollCandidates = new HashMap();

        HandlerThread workerThread = new HandlerThread("feedViewCrawlerThread");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    public static FeedViewCrawler getInstance() {
        return instance;
    }

    /**
     * Adds a scroll record under its view, or extends a matching open one. The map is view
     * reference, then record key, then list. A match needs isSameRecord plus either an open record
     * (first time at or past end time) or one whose end equals the incoming end. Records lacking a
     * title or path are dropped, as is a null view.
     */
    private void addOrMergeRecord(HashMap recordMap, View view, ActionRecord incomingRecord) {
        if (view == null) {
            return;
        }
        long firstTime = incomingRecord.getFirstTime();
        long endTime = incomingRecord.getEndTime();
        String title = incomingRecord.getTitle();
        String path = incomingRecord.getPath();
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(path)) {
            return;
        }

        // The returned map holds the existing WeakReference key. Reusing that exact object matters
        // because WeakReference uses identity equality, and a new one would create a second entry
        // for the same view.
        HashMap entryMap = findEntryForView(recordMap, view);
        ActionRecord matchedRecord = null;

        WeakReference viewRef = null;
        HashMap innerMap = null;
        if (entryMap != null && entryMap.size() > 0) {
            Iterator entries = entryMap.entrySet().iterator();
            if (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                viewRef = (WeakReference) entry.getKey();
                innerMap = (HashMap) entry.getValue();
            }
        }

        if (innerMap != null) {
            Set entrySet = innerMap.entrySet();
            for (Object entryObj : entrySet) {
                Map.Entry entry = (Map.Entry) entryObj;
                ArrayList records = (ArrayList) entry.getValue();
                if (records == null || records.size() == 0) {
                    continue;
                }
                for (Object recordObj : records) {
                    ActionRecord existing = (ActionRecord) recordObj;
                    long existingFirstTime = existing.getFirstTime();
                    long existingEndTime = existing.getEndTime();
                    // Example: a record started at 1000 was closed at 1800 by
                    // applyScrollDurations. A snapshot at 1800 still matches because its end
                    // equals 1800. A later snapshot at 2200 does not, so it becomes a new record
                    // under the same key, giving two visibility intervals.
                    if (isSameRecord(existing, incomingRecord) && (existingFirstTime >= existingEndTime || existingEndTime == incomingRecord.getEndTime())) {
                        matchedRecord = existing;
                        break;
                    }
                }
            }
        }

        if (matchedRecord == null) {
            // The key is built from the same seven fields isSameRecord compares, so records that
            // match share a list; an empty key drops the record.
            String key = buildRecordKey(incomingRecord);
            if (TextUtils.isEmpty(key)) {
                return;
            }
            if (innerMap == null) {
                innerMap = new HashMap();
                ArrayList records = new ArrayList();
                records.add(incomingRecord);
                innerMap.put(key, records);
                // viewRef is non-null only when findEntryForView found the view, so a new
                // reference is made just for a view seen for the first time.
                if (viewRef == null) {
                    viewRef = new WeakReference(view);
                }
                recordMap.put(viewRef, innerMap);
            } else {
                ArrayList records = (ArrayList) innerMap.get(key);
                if (records == null) {
                    records = new ArrayList();
                    records.add(incomingRecord);
                    innerMap.put(key, records);
                } else {
                    records.add(incomingRecord);
                }
            }
        } else {
            // Reopens the match: incoming records have equal times, so after this first time
            // equals end time again while start time stays. Example: start 1000, merged at 1800,
            // gives duration "800".
            matchedRecord.setEndTime(endTime);
            matchedRecord.setFirstTime(firstTime);
            matchedRecord.setDuration(String.valueOf(matchedRecord.getEndTime() - matchedRecord.getStartTime()));
        }
    }

    /**
     * Closes every open record at endTime when the activity is left. Click timings with start
     * equal to end get the new end. Scroll records with first equal to end also get a recomputed
     * duration, so a record started at 1000 and closed at 4000 reads "3000".
     */
    private void finishRecords(HashMap timingMap, HashMap actionMap, long endTime) {
        try {
            Set timingEntries = timingMap.entrySet();
            // Each half sits in its own catch-all block, so a bad cast in the timing map still
            // lets the scroll map be closed.
            for (Object obj : timingEntries) {
                ArrayList timings = null;
                try {
                    Map.Entry entry = (Map.Entry) obj;
                    timings = (ArrayList) entry.getValue();
                } catch (Exception ignored) {
                }
                if (timings == null || timings.size() == 0) {
                    continue;
                }
                for (Object timingObj : timings) {
                    TimingRecord timing = (TimingRecord) timingObj;
                    long timingStart = timing.getStartTime();
                    long timingEnd = timing.getEndTime();
                    if (timingStart == timingEnd) {
                        timing.setEndTime(endTime);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            Set actionEntries = actionMap.entrySet();
            for (Object obj : actionEntries) {
                HashMap inner = null;
                try {
                    Map.Entry entry = (Map.Entry) obj;
                    inner = (HashMap) entry.getValue();
                } catch (Exception ignored) {
                }
                if (inner == null || inner.size() == 0) {
                    continue;
                }
                Set innerEntries = inner.entrySet();
                for (Object innerObj : innerEntries) {
                    Map.Entry entry = (Map.Entry) innerObj;
                    ArrayList records = (ArrayList) entry.getValue();
                    if (records == null || records.size() == 0) {
                        continue;
                    }
                    for (Object recordObj : records) {
                        ActionRecord record = (ActionRecord) recordObj;
                        long recordStart = record.getFirstTime();
                        long recordEnd = record.getEndTime();
                        if (recordStart == recordEnd) {
                            record.setEndTime(endTime);
                            record.setDuration(String.valueOf(record.getEndTime() - record.getStartTime()));
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prunes entries whose reference is null, whose view was collected, or whose ViewTreeObserver
     * is no longer alive; a listener cannot be added to or removed from such an observer.
     */
    void removeDeadReferences(List<WeakReference> refs) {
        if (refs == null || refs.size() == 0) {
            return;
        }
        ArrayList toRemove = new ArrayList();
        for (int i = 0; i < refs.size(); i++) {
            WeakReference ref = null;
            try {
                ref = (WeakReference) refs.get(i);
            } catch (Exception ignored) {
            }
            if (ref == null) {
                // Null entries are gathered too, and removeAll deletes every equal occurrence, so
                // duplicates and nulls all go in one pass.
                toRemove.add(ref);
                continue;
            }
            View view = (View) ref.get();
            if (view == null) {
                toRemove.add(ref);
                continue;
            }
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer == null || !observer.isAlive()) {
                toRemove.add(ref);
            }
        }
        refs.removeAll(toRemove);
    }

    /**
     * Called on the UI thread from leaveActivity. It detaches the shared listener from each live
     * view and then empties the list, so the next scan registers views afresh.
     */
    private void removeScrollListeners(List<WeakReference> refs, ViewTreeObserver.OnScrollChangedListener listener) {
        if (refs == null || refs.size() <= 0) {
            return;
        }
        int size = refs.size();
        for (int i = 0; i < size; i++) {
            WeakReference ref = null;
            try {
                ref = (WeakReference) refs.get(i);
            } catch (Exception ignored) {
            }
            if (ref == null) {
                continue;
            }
            View view = (View) ref.get();
            removeScrollListener(view, listener);
        }
        refs.clear();
    }

    /**
     * The result is true only for a gap longer than 50 ms. Example: 1000 to 1040 gives false, and
     * 1000 to 1100 gives true.
     */
    private boolean isDurationOverThreshold(long startTime, long endTime) {
        long duration = endTime - startTime;
        boolean valid = duration > 0 && duration > 50;
        return valid;
    }

    /**
     * TRACK_ALL excludes nothing. TRACK_SINGLE keeps only views for which ViewHelper.isFilteredOut
     * returns true. Every other mode, TRACK_NONE included, excludes every view.
     */
    private boolean isViewExcluded(View view) {
        if (trackMode == TrackMode.TRACK_ALL) {
            return false;
        }
        if (trackMode == TrackMode.TRACK_SINGLE) {
            if (ViewHelper.isFilteredOut(view)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The check is identity first, then a null or empty side fails, then String.equals.
     */
    private boolean isSameText(String left, String right) {
        boolean same;
        if (left == right) {
            same = true;
        } else if (TextUtils.isEmpty(left) || TextUtils.isEmpty(right)) {
            same = false;
        } else if (left.equals(right)) {
            same = true;
        } else {
            same = false;
        }
        return same;
    }

    // True when this screen was opened from the screen of the selected view within 5 seconds of the selection.
    private boolean isQuickReturn(String currentScreen, String selectedScreen, String currentScreenBeforeEnter, long selectionTime, long activityStartTime, Activity activity) {
        boolean valid;
        if (TextUtils.isEmpty(currentScreen) || TextUtils.isEmpty(selectedScreen) || TextUtils.isEmpty(currentScreenBeforeEnter)) {
            valid = false;
        } else if (currentScreen.equals(selectedScreen)) {
            valid = false;
        } else if (!selectedScreen.equals(currentScreenBeforeEnter)) {
            valid = false;
        } else {
            // Example: selection at 10000 and resume at 12500 gives 2500, a quick return. A resume
            // at 15000 gives exactly 5000 and fails, as does any resume at or before the
            // selection.
            long duration = activityStartTime - selectionTime;
            if (duration <= 0) {
                valid = false;
            } else if (duration >= 5000) {
                valid = false;
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Compares by identity with each referenced view; null or cleared entries are passed over, and
     * an index that fails to read is treated as null.
     */
    private boolean containsView(List<WeakReference> refs, View view) {
        boolean found = false;
        if (refs != null && refs.size() > 0) {
            int size = refs.size();
            for (int i = 0; i < size; i++) {
                WeakReference ref = null;
                try {
                    ref = (WeakReference) refs.get(i);
                } catch (Exception ignored) {
                }
                if (ref != null) {
                    Object target = ref.get();
                    if (view == target) {
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Compares the serialized text, so element order counts: [1,2] and [2,1] differ. One null
     * array against a non-null one is never the same.
     */
    private boolean isSameJsonArray(JSONArray left, JSONArray right) {
        boolean same;
        if (left == null && right == null) {
            same = true;
        } else if (left != null && right != null) {
            String leftStr = left.toString();
            String rightStr = right.toString();
            same = isSameText(leftStr, rightStr);
        } else {
            same = false;
        }
        return same;
    }

    /**
     * Compares view type, screen, hierarchy, title, view key, path and clickable flag only.
     * Content, count and all times are ignored, so later snapshots of the same child match.
     */
    private boolean isSameRecord(ActionRecord left, ActionRecord right) {
        String leftViewType = left.getViewType();
        String leftScreen = left.getScreen();
        JSONArray leftHierarchy = left.getHierarchy();
        String leftTitle = left.getTitle();
        String leftViewKey = left.getViewKey();
        String leftPath = left.getPath();
        boolean leftClickable = left.isClickable();

        String rightViewType = right.getViewType();
        String rightScreen = right.getScreen();
        JSONArray rightHierarchy = right.getHierarchy();
        String rightTitle = right.getTitle();
        String rightViewKey = right.getViewKey();
        String rightPath = right.getPath();
        boolean rightClickable = right.isClickable();

        if (!isSameText(leftViewType, rightViewType)) {
            return false;
        }
        if (!isSameText(leftScreen, rightScreen)) {
            return false;
        }
        if (!isSameJsonArray(leftHierarchy, rightHierarchy)) {
            return false;
        }
        if (!isSameText(leftTitle, rightTitle)) {
            return false;
        }
        if (!isSameText(leftViewKey, rightViewKey)) {
            return false;
        }
        if (!isSameText(leftPath, rightPath)) {
            return false;
        }
        return leftClickable == rightClickable;
    }

    /**
     * Finds the entry whose reference still points at targetView by identity, skipping collected
     * views. It returns the key and inner map together so callers can reuse the key object; null
     * means no entry.
     */
    private LinkedHashMap findEntryForView(HashMap recordMap, View targetView) {
        LinkedHashMap result = null;
        Set entries = recordMap.entrySet();
        for (Object obj : entries) {
            Map.Entry entry = (Map.Entry) obj;
            WeakReference ref = (WeakReference) entry.getKey();
            if (ref == null) {
                continue;
            }
            Object target = ref.get();
            if (target == null) {
                continue;
            }
            if (target == targetView) {
                result = new LinkedHashMap();
                HashMap innerMap = (HashMap) entry.getValue();
                result.put(ref, innerMap);
                break;
            }
        }
        return result;
    }

    /**
     * Time is taken here, not on the worker, so the leave time reflects the pause rather than
     * queue delay. Only a weak reference is queued. enabled is cleared even if the activity is
     * gone by then.
     */
    public void onActivityPaused(Activity activity) {
        if (activity == null) {
            return;
        }

        WeakReference activityRef = new WeakReference(activity);
        long leaveTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            public void run() {
                enabled = false;
                Activity target = (Activity) activityRef.get();
                if (target == null) {
                    return;
                }
                leaveActivity(target, leaveTime);
            }
        });
    }

    /**
     * Closes out the screen being left. It stores the screen name for the next resume and reports
     * a pending selection. It then closes, uploads and clears click records before scroll records,
     * and finally detaches the scroll listener on the UI thread.
     */
    private void leaveActivity(Activity activity, long leaveTime) {
        pageTime = leaveTime;
        currentScreen = ViewHelper.getScreenName(activity);
        // Leaving a screen other than the selected one zeroes selectionTime, so isQuickReturn's
        // positive-gap test then fails unless the resume time itself is not positive.
        if (!TextUtils.isEmpty(selectedScreen) && !selectedScreen.equals(currentScreen)) {
            selectionTime = 0;
        }
        // reportSent is cleared so the next pending selection can capture its own candidate views.
        if (hasPendingSelection) {
            reportSelection(activity, activityStartTime, leaveTime, pendingViews);
            pendingViews.clear();
            reportSent = false;
        }
        // Closing must come before flushing so open records carry an end time and duration.
        // Clearing must follow the upload, because the upload copies records into its own list.
        finishRecords(clickCandidates, scrollCandidates, leaveTime);
        flushClickCandidates(clickCandidates);
        clearClickCandidates(clickCandidates);
        flushScrollCandidates(scrollCandidates);
        clearScrollCandidates(scrollCandidates);

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    removeScrollListeners(trackedViews, getOrCreateScrollListener());
                }
            });
        }
    }

    /**
     * Each visible view gets a TimingRecord whose three times all equal clickTime, merged per view
     * by addOrMergeTiming; views with an empty path are dropped there.
     */
    void recordViewClick(View view, Activity activity, long clickTime) {
        if (view == null) {
            return;
        }
        if (!ViewHelper.isVisible(view)) {
            return;
        }
        String screen = ViewHelper.getScreenName(activity);
        String path = ViewHelper.getViewPath(view, screen);
        boolean clickable = ViewHelper.isClickable(view);
        TimingRecord timing = new TimingRecord(path, clickTime, clickTime, clickTime, clickable);
        addOrMergeTiming(clickCandidates, view, timing);
    }

    /**
     * Hands over to uploadClickCandidates, which reads the clickCandidates field.
     */
    private void flushClickCandidates(HashMap timingMap) {
        uploadClickCandidates(timingMap);
    }

    /**
     * Closes every open scroll record (first time equal to end time) at endTime before a new
     * snapshot. Children still visible then reopen their record through the end-time match in
     * addOrMergeRecord, while children no longer visible stay closed at endTime.
     */
    private void applyScrollDurations(HashMap scrollMap, long endTime) {
        if (scrollMap == null || scrollMap.size() == 0) {
            return;
        }
        Set entries = scrollMap.entrySet();
        for (Object obj : entries) {
            Map.Entry entry = (Map.Entry) obj;
            HashMap childMap = (HashMap) entry.getValue();
            if (childMap == null) {
                continue;
            }
            Set childEntries = childMap.entrySet();
            for (Object childObj : childEntries) {
                Map.Entry childEntry = (Map.Entry) childObj;
                ArrayList records = (ArrayList) childEntry.getValue();
                if (records == null || records.size() == 0) {
                    continue;
                }
                for (Object recordObj : records) {
                    ActionRecord record = (ActionRecord) recordObj;
                    long recordStart = record.getFirstTime();
                    long recordEnd = record.getEndTime();
                    if (recordStart == recordEnd) {
                        record.setEndTime(endTime);
                        record.setDuration(String.valueOf(record.getEndTime() - record.getStartTime()));
                    }
                }
            }
        }
    }

    Handler handler;

    /**
     * Builds the same key ActionRecord.buildKey gives a record. Title, type, hierarchy and key
     * come from rootView, with targetView's tag. Clickable flag and path come from targetView. An
     * absent or empty title becomes "".
     */
    public String buildEventKey(Activity activity, View rootView, View targetView) {
        Map attributes = ViewHelper.getViewAttributes(rootView);
        String title = "";
        if (attributes != null && attributes.size() > 0) {
            Object titleObj = attributes.get("title");
            if (!TextUtils.isEmpty((CharSequence) titleObj)) {
                title = (String) attributes.get("title");
            }
        }

        String viewType = ViewHelper.getViewType(rootView);
        String screen = ViewHelper.getScreenName(activity);
        JSONArray hierarchy = ViewHelper.getViewHierarchy(activity, rootView);
        String viewKey = ViewHelper.getViewKey(rootView, ViewHelper.getViewTag(targetView));
        boolean clickable = ViewHelper.isClickable(targetView);
        String path = ViewHelper.getViewPath(targetView, ViewHelper.getScreenName(activity));
        return ActionRecord.buildKey(viewType, screen, hierarchy, title, viewKey, path, clickable);
    }

    private String buildRecordKey(ActionRecord record) {
        return ActionRecord.buildKey(record.getViewType(), record.getScreen(), record.getHierarchy(), record.getTitle(), record.getViewKey(), record.getPath(), record.isClickable());
    }

    /**
     * Returns [width, height] in pixels of the scrollable content, falling back to the view's own
     * size for any dimension found to be 0. Null input yields [0, 0]. Negative results become 0.
     * The WebView branch blocks, so it must run off the UI thread.
     */
    public ArrayList measureContentSize(Activity activity, View targetView) {
        ArrayList sizes = new ArrayList();
        if (targetView == null || activity == null) {
            sizes.add(0);
            sizes.add(0);
            return sizes;
        }

        int width = targetView.getWidth();
        int height = targetView.getHeight();
        int contentWidth = 0;
        int contentHeight = 0;

        // The UI-thread runnable synchronizes on webLock, so it cannot read the size until wait
        // releases the lock, and its notifyAll cannot fire before this thread waits. After the
        // timeout the fields keep whatever they last held.
        if (targetView instanceof WebView) {
            // The WebView content size is read on the UI thread; wait up to 5 seconds for it.
            synchronized (webLock) {
                requestWebContentSize(activity, (WebView) targetView);
                try {
                    webLock.wait(5000L);
                } catch (Exception ignored) {
                }
                // Example: content height 2000 at scale 2.0 gives 4000; the cast drops any
                // fraction.
                contentHeight = (int) (webContentHeight * webScale);
            }
        } else if (targetView instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) targetView;
            // Example: a 1080x1920 ScrollView whose child is 1080x5400 yields [1080, 5400].
            if (scrollView.getChildCount() > 0) {
                contentWidth = scrollView.getChildAt(0).getWidth();
                contentHeight = scrollView.getChildAt(0).getHeight();
            }
        } else if (targetView instanceof ListView) {
            contentHeight = ViewHelper.getListContentHeight((ListView) targetView);
        } else if (targetView instanceof GridView) {
            contentHeight = ViewHelper.getGridContentHeight((GridView) targetView);
        } else if (ViewHelper.isRecyclerView(targetView)) {
            try {
                RecyclerView recyclerView = (RecyclerView) targetView;
                contentWidth = recyclerView.computeHorizontalScrollRange();
                contentHeight = recyclerView.computeVerticalScrollRange();
            } catch (Exception ignored) {
            }
        }

        // List and grid branches set only the height, so the width always falls back to the view
        // width there.
        if (contentWidth == 0) {
            contentWidth = width;
        }
        if (contentHeight == 0) {
            contentHeight = height;
        }
        if (contentHeight <= 0) {
            contentHeight = 0;
        }

        sizes.add(contentWidth > 0 ? contentWidth : 0);
        sizes.add(contentHeight);
        return sizes;
    }

    public boolean isTrackingNone() {
        return trackMode == TrackMode.TRACK_NONE;
    }

    /**
     * Orders views by area, largest first (right compared to left), and returns weak references in
     * that order. Example: areas 500000 and 200000 put the 500000 view first.
     */
    private ArrayList sortViewsByArea(HashMap viewAreaMap) {
        List entries = new ArrayList(viewAreaMap.entrySet());
        java.util.Collections.sort(entries, new Comparator() {
            public int compareEntries(Map.Entry left, Map.Entry right) {
                return ((Integer) right.getValue()).compareTo((Integer) left.getValue());
            }

            public int compare(Object a, Object b) {
                return compareEntries((Map.Entry) a, (Map.Entry) b);
            }
        });
        ArrayList refs = new ArrayList(entries.size());
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            View view = (View) entry.getKey();
            refs.add(new WeakReference(view));
        }
        return refs;
    }

    /**
     * Counterpart of findEntryForView for clickCandidates, whose values are lists of
     * TimingRecords.
     */
    private LinkedHashMap findArrayEntryForView(HashMap recordMap, View targetView) {
        LinkedHashMap result = null;
        Set entries = recordMap.entrySet();
        for (Object obj : entries) {
            Map.Entry entry = (Map.Entry) obj;
            WeakReference ref = (WeakReference) entry.getKey();
            if (ref == null) {
                continue;
            }
            Object target = ref.get();
            if (target == null) {
                continue;
            }
            if (target == targetView) {
                ArrayList records = (ArrayList) entry.getValue();
                result = new LinkedHashMap(1);
                result.put(ref, records);
                break;
            }
        }
        return result;
    }

    /**
     * Blanks the whole selection; a zero selectionTime makes isQuickReturn fail for it.
     */
    private void resetSelection() {
        selectionTime = 0;
        selectedScreen = "";
        selectedTitle = "";
        selectedPath = "";
        selectedClickable = false;
        selectedEventKey = "";
    }

    /**
     * The scan time is stamped now and becomes the time of every record this scan produces,
     * through CrawlTask and CrawlFinishTask.
     */
    public void scheduleActivityScan(Activity activity) {
        if (activity == null) {
            return;
        }

        WeakReference activityRef = new WeakReference(activity);
        long startTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            public void run() {
                Activity target = (Activity) activityRef.get();
                if (target == null) {
                    return;
                }
                scanActivityViews(target, startTime);
            }
        });
    }

    /**
     * Folds one key's records into the earliest one kept. Records shorter than ConfigManager's
     * minimum duration are skipped. Durations and start offsets from the first kept start are
     * joined with "|", and counts are summed. The input list is sorted in place and its first kept
     * record is mutated. Null is returned when nothing is kept.
     */
    private ActionRecord mergeRecords(ArrayList records) {
        ActionRecord result = null;
        if (records == null || records.size() == 0) {
            return result;
        }

        java.util.Collections.sort(records, new Comparator() {
            public int compareRecords(ActionRecord left, ActionRecord right) {
                long leftStart = left.getStartTime();
                long rightStart = right.getStartTime();
                long diff = leftStart - rightStart;
                if (diff > 0) {
                    return 1;
                }
                if (diff < 0) {
                    return -1;
                }
                return 0;
            }

            public int compare(Object a, Object b) {
                return compareRecords((ActionRecord) a, (ActionRecord) b);
            }
        });

        long baseTime = 0;
        StringBuilder durationOffsets = new StringBuilder();
        StringBuilder durationList = new StringBuilder();
        int totalCount = 0;

        Iterator iterator = records.iterator();
        while (iterator.hasNext()) {
            ActionRecord record = (ActionRecord) iterator.next();
            long recordStart = record.getStartTime();
            String duration = record.getDuration();
            try {
                // A duration that does not parse as a number is not skipped; the parse error is
                // swallowed and the record is kept.
                long durationValue = Long.valueOf(duration).longValue();
                if (durationValue < ConfigManager.getInstance().getMinDuration()) {
                    continue;
                }
            } catch (Exception ignored) {
            }
            if (baseTime == 0) {
                baseTime = recordStart;
                result = record;
            }
            // Example: starts 1000, 3000 and 5000 with durations "400", "20" and "900", and a
            // minimum of 100, give durations "400|900" and offsets "0|4000".
            long offset = recordStart - baseTime;
            if (offset < 0) {
                offset = 0;
            }
            String durationText = durationList.toString();
            if (TextUtils.isEmpty(durationText)) {
                durationList.append(duration);
            } else {
                durationList.append("|" + duration);
            }
            String offsetText = durationOffsets.toString();
            if (TextUtils.isEmpty(offsetText)) {
                durationOffsets.append("" + offset);
            } else {
                durationOffsets.append("|" + offset);
            }
            int count = record.getCount();
            totalCount += count;
        }

        if (result != null) {
            result.setDuration(durationList.toString());
            result.setDurationOffsets(durationOffsets.toString());
            result.setCount(totalCount);
        }
        return result;
    }

    /**
     * Walks the view tree on the worker thread. For a pending selection more than 50 ms after
     * resume, it captures candidate views once. It then hands scrollable and clickable views to
     * CrawlTask on the UI thread.
     */
    private void scanActivityViews(Activity activity, long startTime) {
        HashMap viewAreaMap = new HashMap();
        ArrayList scrollViews = new ArrayList();
        ArrayList clickViews = new ArrayList();
        View rootView = ViewHelper.getRootView(activity);
        collectViewTree(activity, rootView, viewAreaMap, clickViews, scrollViews);

        if (hasPendingSelection && !reportSent) {
            boolean shouldReport = isDurationOverThreshold(activityStartTime, startTime);
            if (shouldReport) {
                ArrayList areaSorted = sortViewsByArea(viewAreaMap);
                // The root view goes last, so reportSelection falls back to it only when every
                // larger view has been collected.
                areaSorted.add(new WeakReference(rootView));
                pendingViews = areaSorted;
                reportSent = true;
            }
        }

        if (activity != null) {
            activity.runOnUiThread(new CrawlTask(this, scrollViews, startTime, clickViews, activity));
        }
    }

    /**
     * Empties each list and then the map.
     */
    private void clearClickCandidates(HashMap timingMap) {
        Set entries = timingMap.entrySet();
        for (Object obj : entries) {
            Map.Entry entry = (Map.Entry) obj;
            ArrayList records = (ArrayList) entry.getValue();
            if (records != null) {
                records.clear();
            }
        }
        timingMap.clear();
    }

    public void onActivityResumed(Activity activity) {
        if (activity == null) {
            return;
        }

        WeakReference activityRef = new WeakReference(activity);
        long resumeTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            public void run() {
                // enabled is set before the activity check, so a collected activity still re-arms
                // the snapshot taken by CrawlFinishTask.
                enabled = true;
                Activity target = (Activity) activityRef.get();
                if (target == null) {
                    return;
                }
                startActivityTracking(target, resumeTime);
            }
        });
    }

    /**
     * Records the resumed activity and its start time. hasPendingSelection is recomputed only when
     * ViewHelper.isSameScreen matches this screen with the one stored on the last pause; otherwise
     * it keeps its earlier value.
     */
    private void startActivityTracking(Activity activity, long startTime) {
        context = activity.getApplicationContext();
        activityRef = new WeakReference(activity);
        activityStartTime = startTime;
        String screenName = ViewHelper.getScreenName(activity);
        boolean sameScreen = ViewHelper.isSameScreen(screenName, currentScreen);
        if (sameScreen) {
            hasPendingSelection = false;
            boolean quickReturn = isQuickReturn(screenName, selectedScreen, currentScreen, selectionTime, activityStartTime, activity);
            if (quickReturn) {
                hasPendingSelection = true;
            }
        }
    }

    /**
     * The listener resolves the activityRef field at scroll time, so it always targets the most
     * recently resumed activity.
     */
    ViewTreeObserver.OnScrollChangedListener getOrCreateScrollListener() {
        if (scrollListener == null) {
            scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                public void onScrollChanged() {
                    scheduleScrollRecording(activityRef);
                }
            };
        }
        return scrollListener;
    }

    /**
     * Sends the selection report for the screen being left. The measured view is the first live
     * entry of pendingRefs, or the root view when the list is empty. Nothing is sent without a
     * selected title and path, or when either content dimension is 0.
     */
    private void reportSelection(Activity activity, long startTime, long endTime, List pendingRefs) {
        if (pendingRefs == null) {
            return;
        }

        // Adding the root mutates the caller's list; leaveActivity clears it right after.
        if (pendingRefs.size() == 0) {
            View rootView = ViewHelper.getRootView(activity);
            pendingRefs.add(new WeakReference(rootView));
        }

        View targetView = null;
        Iterator iterator = pendingRefs.iterator();
        while (iterator.hasNext()) {
            WeakReference ref = (WeakReference) iterator.next();
            if (ref == null) {
                continue;
            }
            targetView = (View) ref.get();
            if (targetView != null) {
                break;
            }
        }

        if (TextUtils.isEmpty(selectedTitle)) {
            return;
        }
        String path = selectedPath;
        if (TextUtils.isEmpty(path)) {
            return;
        }

        String screen = ViewHelper.getScreenName(activity);
        String pageTitle = ViewHelper.getPageTitle(activity);
        ArrayList measuredSizes = measureContentSize(activity, targetView);
        // Sizes are converted to dp through DensityUtils before the checks below.
        int contentWidth = DensityUtils.toDp(context, (Integer) measuredSizes.get(0));
        int contentHeight = DensityUtils.toDp(context, (Integer) measuredSizes.get(1));
        ArrayList visibleSizes = ViewHelper.getVisibleSize(activity, targetView);
        int visibleWidth = DensityUtils.toDp(context, (Integer) visibleSizes.get(0));
        int visibleHeight = DensityUtils.toDp(context, (Integer) visibleSizes.get(1));

        // Content is raised to at least the visible size. Example: content 360x1200 and visible
        // 400x640 become 400x1200.
        if (visibleWidth > contentWidth) {
            contentWidth = visibleWidth;
        }
        if (visibleHeight > contentHeight) {
            contentHeight = visibleHeight;
        }

        if (contentWidth == 0 || contentHeight == 0) {
            return;
        }

        // Example: resume at 10000 and leave at 25000 report a duration of 15000.
        long duration = endTime - startTime;
        SelectionRecord record = new SelectionRecord(screen, pageTitle, selectedTitle, duration, startTime, visibleWidth, visibleHeight, contentWidth, contentHeight, path, selectedClickable, selectedEventKey);
        sendSelection(context, record);
    }

    /**
     * Depth-first walk. A view for which shouldSkipView holds is dropped with its whole subtree.
     * Trackable views go to scrollableViews regardless of exclusion, and to visibleViews only when
     * not excluded and visible. visibleViews is the click list in scanActivityViews.
     */
    private void collectViewTree(Activity activity, View view, HashMap viewAreaMap, ArrayList visibleViews, ArrayList scrollableViews) {
        if (view == null) {
            return;
        }
        if (ViewHelper.shouldSkipView(activity, view)) {
            return;
        }
        boolean trackable = ViewHelper.isTrackableView(view);
        if (trackable) {
            boolean excluded = isViewExcluded(view);
            if (!excluded) {
                boolean visible = ViewHelper.isVisible(view);
                if (visible) {
                    visibleViews.add(view);
                }
            }
        }
        if (trackable) {
            scrollableViews.add(view);
        }
        // WebViews and ScrollViews take part in area sorting for the selection report even when
        // not trackable; zero-area views are left out.
        boolean areaEligible = trackable || view instanceof WebView || view instanceof ScrollView;
        if (areaEligible) {
            int area = view.getWidth() * view.getHeight();
            if (area != 0) {
                viewAreaMap.put(view, area);
            }
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        // A failure on one child is printed and the loop moves on to the next sibling.
        for (int i = 0; i < group.getChildCount(); i++) {
            try {
                View child = group.getChildAt(i);
                collectViewTree(activity, child, viewAreaMap, visibleViews, scrollableViews);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes one scroll snapshot. Open records are closed at recordTime first. Then each visible
     * direct child of every live, visible, non-excluded tracked ViewGroup is recorded at the same
     * time, reopening records for children still on screen.
     */
    private void recordScrollEvents(Activity activity, long recordTime) {
        applyScrollDurations(scrollCandidates, recordTime);

        for (int i = 0; i < trackedViews.size(); i++) {
            WeakReference ref = null;
            try {
                // get is guarded because the UI thread can clear the list during this loop; a
                // failed index read is treated as a missing entry.
                ref = (WeakReference) trackedViews.get(i);
            } catch (Exception ignored) {
            }
            if (ref == null) {
                continue;
            }
            View parentView = (View) ref.get();
            if (parentView == null) {
                continue;
            }
            if (!ViewHelper.isVisible(parentView)) {
                continue;
            }
            boolean excluded = isViewExcluded(parentView);
            if (excluded) {
                continue;
            }
            if (!(parentView instanceof ViewGroup)) {
                continue;
            }
            ViewGroup group = (ViewGroup) parentView;
            for (int j = 0; j < group.getChildCount(); j++) {
                View childView = group.getChildAt(j);
                if (childView == null) {
                    continue;
                }
                boolean visible = ViewHelper.isVisible(childView);
                if (visible) {
                    recordChildScroll(parentView, childView, activity, recordTime);
                }
            }
        }
    }

    /**
     * Hand-off between the UI thread, which writes the WebView height and scale, and the worker
     * thread waiting in measureContentSize; both sides hold webLock.
     */
    Object webLock = new Object();
    float webContentHeight;
    float webScale;

    /**
     * Only posts the read; the caller must already hold webLock and wait on it to receive the
     * result.
     */
    private void requestWebContentSize(Activity activity, WebView webView) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (webLock) {
                    webContentHeight = webView.getContentHeight();
                    webScale = webView.getScale();
                    webLock.notifyAll();
                }
            }
        });
    }

    /**
     * Flattens every TimingRecord in clickCandidates into one list ordered by sort time, oldest
     * first, and passes it to EventReporter.uploadClicks.
     */
    private void uploadClickCandidates(HashMap timingMap) {
        ArrayList allRecords = new ArrayList();
        Set entries = clickCandidates.entrySet();
        for (Object obj : entries) {
            Map.Entry entry = (Map.Entry) obj;
            ArrayList records = (ArrayList) entry.getValue();
            if (records == null || records.size() == 0) {
                continue;
            }
            allRecords.addAll(records);
        }

        java.util.Collections.sort(allRecords, new Comparator() {
            public int compareTimings(TimingRecord left, TimingRecord right) {
                long leftTime = left.getSortTime();
                long rightTime = right.getSortTime();
                long diff = leftTime - rightTime;
                if (diff > 0) {
                    return 1;
                }
                if (diff < 0) {
                    return -1;
                }
                return 0;
            }

            public int compare(Object a, Object b) {
                return compareTimings((TimingRecord) a, (TimingRecord) b);
            }
        });

        EventReporter.getInstance().uploadClicks(context, allRecords);
    }

    /**
     * A null record is ignored.
     */
    private void sendSelection(Context context, SelectionRecord record) {
        if (record == null) {
            return;
        }
        EventReporter eventReporter = EventReporter.getInstance();
        eventReporter.sendSelection(context, record);
    }

    /**
     * Only a back key release is handled. On the worker, the selection is cleared when it was made
     * on the current activity's screen, so it cannot qualify as a quick return on a later resume.
     */
    public void onBackKeyUp(KeyEvent keyEvent) {
        if (keyEvent == null) {
            return;
        }
        if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return;
        }
        if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                if (activityRef == null) {
                    return;
                }
                Activity activity = (Activity) activityRef.get();
                if (activity == null) {
                    return;
                }
                String screen = ViewHelper.getScreenName(activity);
                boolean matched = !TextUtils.isEmpty(selectedScreen);
                if (!matched) {
                    return;
                }
                if (selectedScreen.equals(screen)) {
                    resetSelection();
                }
            }
        });
    }

    /**
     * Hands the scroll map to uploadScrollCandidates.
     */
    private void flushScrollCandidates(HashMap scrollMap) {
        uploadScrollCandidates(scrollMap);
    }

    /**
     * The tap time is stamped here. Weak references keep the queued task from holding the activity
     * or view; if either is collected first, nothing is captured.
     */
    public void onViewSelected(View clickedView, Activity activity) {
        if (clickedView == null) {
            return;
        }
        if (activity == null) {
            return;
        }
        WeakReference activityRef = new WeakReference(activity);
        WeakReference clickedRef = new WeakReference(clickedView);
        long selectedTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            public void run() {
                Activity target = (Activity) activityRef.get();
                if (target == null) {
                    return;
                }
                View selectedView = (View) clickedRef.get();
                if (selectedView == null) {
                    return;
                }
                captureSelectedView(selectedView, target, selectedTime);
            }
        });
    }

    /**
     * Stores the selection from a tap. A missing clickable ancestor or an excluded one clears the
     * old selection, except while a pending selection still awaits its report.
     */
    private void captureSelectedView(View clickedView, Activity activity, long selectedTime) {
        View targetView = ViewHelper.resolveClickTarget(clickedView, activity);
        View recordView = ViewHelper.getClickableAncestor(targetView);
        if (recordView == null) {
            if (!hasPendingSelection) {
                resetSelection();
            }
            return;
        }
        boolean excluded = isViewExcluded(recordView);
        if (excluded) {
            if (!hasPendingSelection) {
                resetSelection();
            }
            return;
        }

        // The title comes from the resolved target; path, clickable flag and the target's tag in
        // the event key come from its clickable ancestor.
        selectionTime = selectedTime;
        selectedScreen = ViewHelper.getScreenName(activity);
        selectedTitle = "";
        Map attributes = ViewHelper.getViewAttributes(targetView);
        if (attributes != null && attributes.size() > 0) {
            Object titleObj = attributes.get("title");
            if (!TextUtils.isEmpty((CharSequence) titleObj)) {
                selectedTitle = (String) attributes.get("title");
            }
        }
        selectedPath = ViewHelper.getViewPath(recordView, selectedScreen);
        selectedClickable = ViewHelper.isClickable(recordView);
        selectedEventKey = buildEventKey(activity, targetView, recordView);
    }

    /**
     * Empties each inner list, each inner map, then the outer map; the inner lists are assumed
     * non-null here.
     */
    private void clearScrollCandidates(HashMap scrollMap) {
        Set entries = scrollMap.entrySet();
        for (Object obj : entries) {
            Map.Entry entry = (Map.Entry) obj;
            HashMap inner = (HashMap) entry.getValue();
            if (inner == null) {
                continue;
            }
            Set innerEntries = inner.entrySet();
            for (Object innerObj : innerEntries) {
                Map.Entry innerEntry = (Map.Entry) innerObj;
                ArrayList records = (ArrayList) innerEntry.getValue();
                records.clear();
            }
            inner.clear();
        }
        scrollMap.clear();
    }

    /**
     * Records one visible child of a scrolled parent as an ActionRecord under the parent in
     * scrollCandidates. Children deeper than ConfigManager's maximum depth are skipped. Type,
     * hierarchy, title and content come from the child; path, clickable flag and tag from the
     * parent.
     */
    private void recordChildScroll(View parentView, View childView, Activity activity, long eventTime) {
        if (parentView == null) {
            return;
        }
        if (childView == null) {
            return;
        }
        ConfigManager configManager = ConfigManager.getInstance();
        int maxDepth = configManager.getMaxDepth();
        boolean withinDepth = ViewHelper.isWithinDepthLimit(childView, maxDepth);
        if (!withinDepth) {
            return;
        }

        String title = "";
        String content = "";
        Map attributes = ViewHelper.getViewAttributes(childView);
        if (attributes != null && attributes.size() > 0) {
            Object titleObj = attributes.get("title");
            if (!TextUtils.isEmpty((CharSequence) titleObj)) {
                title = (String) attributes.get("title");
            }
            Object contentObj = attributes.get("content");
            if (!TextUtils.isEmpty((CharSequence) contentObj)) {
                content = (String) attributes.get("content");
            }
        }

        String viewType = ViewHelper.getViewType(childView);
        String screen = ViewHelper.getScreenName(activity);
        boolean clickable = ViewHelper.isClickable(parentView);
        String path = ViewHelper.getViewPath(parentView, ViewHelper.getScreenName(activity));
        JSONArray hierarchy = ViewHelper.getViewHierarchy(activity, childView);
        String parentTag = ViewHelper.getViewTag(parentView);
        String viewKey = ViewHelper.getViewKey(childView, parentTag);
        String count = String.valueOf(0L);
        String offsets = "";
        JSONArray children = new JSONArray();
        // Count argument 1 and all three time arguments equal eventTime, so the record starts
        // open; the string held in count ("0") and empty offsets fill the rest.
        ActionRecord record = new ActionRecord(viewType, screen, hierarchy, title, content, viewKey, path, clickable, 1, eventTime, eventTime, eventTime, count, offsets, children);
        EventReporter.getInstance().setScrollContent(content);
        // addOrMergeRecord drops the record if the child has no title or the parent has no path.
        addOrMergeRecord(scrollCandidates, parentView, record);
    }

    /**
     * Skips null views, missing or dead observers and a null listener, since a dead observer
     * cannot be changed.
     */
    private void removeScrollListener(View view, ViewTreeObserver.OnScrollChangedListener listener) {
        if (view == null) {
            return;
        }
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer == null) {
            return;
        }
        if (!observer.isAlive()) {
            return;
        }
        if (listener == null) {
            return;
        }
        observer.removeOnScrollChangedListener(listener);
    }

    /**
     * Adds the shared listener to a view and tracks it by weak reference. Views already tracked
     * (by identity), excluded views, dead observers, a null listener or a null list are skipped.
     * Each view is therefore registered at most once per tracking list.
     */
    void registerScrollListener(View view, ViewTreeObserver.OnScrollChangedListener listener, List trackedRefs) {
        if (view == null) {
            return;
        }
        if (containsView(trackedRefs, view)) {
            return;
        }
        boolean excluded = isViewExcluded(view);
        if (excluded) {
            return;
        }
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer == null) {
            return;
        }
        if (!observer.isAlive()) {
            return;
        }
        if (listener == null) {
            return;
        }
        if (trackedRefs == null) {
            return;
        }
        // The reference is added only after the listener attaches, so a failed add leaves the list
        // unchanged.
        try {
            observer.addOnScrollChangedListener(listener);
            trackedRefs.add(new WeakReference(view));
        } catch (Exception ignored) {
        }
    }

    /**
     * Merges each view's key groups into one record per key, flattens them across views, and
     * uploads them ordered by start time, oldest first.
     */
    private void uploadScrollCandidates(HashMap scrollMap) {
        ArrayList allRecords = new ArrayList();
        Set entries = scrollMap.entrySet();
        for (Object obj : entries) {
            Map.Entry entry = (Map.Entry) obj;
            HashMap inner = (HashMap) entry.getValue();
            ArrayList mergedRecords = mergeRecordGroups(inner);
            allRecords.addAll(mergedRecords);
        }

        java.util.Collections.sort(allRecords, new Comparator() {
            public int compareRecords(ActionRecord left, ActionRecord right) {
                long leftStart = left.getStartTime();
                long rightStart = right.getStartTime();
                long diff = leftStart - rightStart;
                if (diff > 0) {
                    return 1;
                }
                if (diff < 0) {
                    return -1;
                }
                return 0;
            }

            public int compare(Object a, Object b) {
                return compareRecords((ActionRecord) a, (ActionRecord) b);
            }
        });

        EventReporter.getInstance().uploadScrolls(context, allRecords);
    }

    /**
     * Runs on the worker so event recording stays ordered with the crawler's other tasks.
     */
    public void recordCustomEvent(String eventName) {
        handler.post(new Runnable() {
            public void run() {
                ConfigManager.getInstance().recordEvent(eventName);
            }
        });
    }

    /**
     * The last scroll recording posted to the worker; scheduleScrollRecording swaps it out on each
     * scroll.
     */
    private Runnable pendingScrollTask = null;

    // Debounced: a new scroll within 350 ms replaces the pending recording.
    public void scheduleScrollRecording(WeakReference activityRef) {
        if (activityRef == null) {
            return;
        }
        // Example: scrolls at 1000, 1200 and 1300 each replace the queued task, so one snapshot
        // runs near 1650 using eventTime 1300. removeCallbacks has no effect on a task that has
        // already run.
        long eventTime = System.currentTimeMillis();
        Runnable task = new Runnable() {
            public void run() {
                recordScrollEventsFor(activityRef, eventTime);
            }
        };
        Runnable previous = pendingScrollTask;
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        pendingScrollTask = task;
        handler.postDelayed(task, 350);
    }

    /**
     * Produces one merged record per key; a key whose records all fall below the minimum duration
     * contributes nothing.
     */
    private ArrayList mergeRecordGroups(HashMap recordMap) {
        ArrayList result = new ArrayList();
        Set entries = recordMap.entrySet();
        for (Object obj : entries) {
            Map.Entry entry = (Map.Entry) obj;
            ArrayList records = (ArrayList) entry.getValue();
            ActionRecord merged = mergeRecords(records);
            if (merged != null) {
                result.add(merged);
            }
        }
        return result;
    }

    /**
     * Does nothing once the activity has been collected.
     */
    void recordScrollEventsFor(WeakReference activityRef, long eventTime) {
        if (activityRef == null) {
            return;
        }
        Activity activity = (Activity) activityRef.get();
        if (activity == null) {
            return;
        }
        recordScrollEvents(activity, eventTime);
    }

    /**
     * Closes open TimingRecords (start equal to end) at endTime. CrawlFinishTask calls it with
     * clickCandidates just before recording clicks at the same time, so views still on screen
     * match through the end-time test.
     */
    void updateDurations(HashMap scrollMap, long endTime) {
        if (scrollMap == null || scrollMap.size() == 0) {
            return;
        }
        Set entries = scrollMap.entrySet();
        for (Object obj : entries) {
            Map.Entry entry = (Map.Entry) obj;
            ArrayList records = (ArrayList) entry.getValue();
            if (records == null || records.size() == 0) {
                continue;
            }
            for (Object recordObj : records) {
                TimingRecord record = (TimingRecord) recordObj;
                long recordStart = record.getStartTime();
                long recordEnd = record.getEndTime();
                if (recordStart == recordEnd) {
                    record.setEndTime(endTime);
                }
            }
        }
    }

    /**
     * Adds a click timing under its view or refreshes a match with the same path and clickable
     * flag. A match must be open or end exactly at the incoming end time. An empty path drops the
     * timing; the view is expected non-null.
     */
    private void addOrMergeTiming(HashMap timingMap, View view, TimingRecord incomingRecord) {
        String path = incomingRecord.getPath();
        long endTime = incomingRecord.getEndTime();
        long startTime = incomingRecord.getStartTime();
        boolean clickable = incomingRecord.isClickable();
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // The existing key object is reused, so put below replaces the entry for a known view
        // instead of adding a second reference to it.
        LinkedHashMap entryMap = findArrayEntryForView(timingMap, view);
        WeakReference viewRef = null;
        ArrayList timingRecords = null;
        if (entryMap != null && entryMap.size() > 0) {
            Iterator entries = entryMap.entrySet().iterator();
            if (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                viewRef = (WeakReference) entry.getKey();
                timingRecords = (ArrayList) entry.getValue();
            }
        }

        TimingRecord matchedRecord = null;
        if (timingRecords != null) {
            Iterator iterator = timingRecords.iterator();
            while (iterator.hasNext()) {
                TimingRecord existing = (TimingRecord) iterator.next();
                String existingPath = existing.getPath();
                long existingEnd = existing.getEndTime();
                long existingStart = existing.getStartTime();
                boolean existingClickable = existing.isClickable();
                if (path.equals(existingPath) && clickable == existingClickable) {
                    if (existingStart >= existingEnd || existingEnd == endTime) {
                        matchedRecord = existing;
                        break;
                    }
                }
            }
        }

        if (matchedRecord == null) {
            if (timingRecords == null) {
                timingRecords = new ArrayList();
            }
            timingRecords.add(incomingRecord);
            if (viewRef == null) {
                viewRef = new WeakReference(view);
            }
            timingMap.put(viewRef, timingRecords);
        } else {
            // The match takes the incoming start and end. Example: a timing from the scan at 1000,
            // closed at 3000 by updateDurations, is set to start 3000 and end 3000 by the scan at
            // 3000, making it open again.
            matchedRecord.setEndTime(endTime);
            matchedRecord.setStartTime(startTime);
        }
    }
}
