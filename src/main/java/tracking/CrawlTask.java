/*
 * Runs on the UI thread with the views collected by a scan. It attaches the crawler's single
 * shared scroll listener to each scrollable view, skipping views already tracked. It then posts a
 * CrawlFinishTask to the worker handler so the rest of the scan continues there.
 */
package tracking;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public class CrawlTask implements Runnable {

    final FeedViewCrawler crawler;
    final ArrayList scrollableViews;
    final long startTime;
    final ArrayList clickableViews;
    final Activity activity;

    public CrawlTask(FeedViewCrawler crawler, ArrayList scrollableViews, long startTime, ArrayList clickableViews, Activity activity) {
        this.crawler = crawler;
        this.scrollableViews = scrollableViews;
        this.startTime = startTime;
        this.clickableViews = clickableViews;
        this.activity = activity;
    }

    public void run() {
        Iterator iterator = scrollableViews.iterator();
        while (iterator.hasNext()) {
            View view = (View) iterator.next();
            crawler.registerScrollListener(view, crawler.getOrCreateScrollListener(), crawler.trackedViews);
        }
        crawler.handler.post(new CrawlFinishTask(this));
    }
}
