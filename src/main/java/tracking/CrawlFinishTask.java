/*
 * Completes a view scan on the crawler's worker thread. It prunes dead tracked views, takes one
 * scroll snapshot while enabled is set (then clears it), closes open click timings, and records
 * each collected clickable view at the scan time.
 */
package tracking;

import android.view.View;

import java.util.Iterator;

public class CrawlFinishTask implements Runnable {

    final CrawlTask task;

    public CrawlFinishTask(CrawlTask task) {
        this.task = task;
    }

    public void run() {
        task.crawler.removeDeadReferences(task.crawler.trackedViews);

        if (task.crawler.enabled) {
            task.crawler.recordScrollEventsFor(task.crawler.activityRef, task.startTime);
            task.crawler.enabled = false;
        }

        task.crawler.updateDurations(task.crawler.clickCandidates, task.startTime);

        Iterator iterator = task.clickableViews.iterator();
        while (iterator.hasNext()) {
            View clickableView = (View) iterator.next();
            task.crawler.recordViewClick(clickableView, task.activity, task.startTime);
        }
    }
}
