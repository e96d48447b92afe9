/*
 * Redraws every home-screen widget that belongs to three provider classes, then stops the service.
 * doMain runs on a thread started in onCreate, and updateFor passes each widget id of a provider
 * to updateOne. updateOne reads that widget's saved settings, shows an optional title and the
 * matching task titles joined into one text, and attaches a click intent that opens FilterActivity
 * with the same list, filter and sort.
 */
package jp.ne.tordavel.things.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import jp.ne.tordavel.things.R;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.pref.WidgetPreference;
import jp.ne.tordavel.things.ui.FilterActivity;
import jp.ne.tordavel.things.widget.Things11WidgetProvider;
import jp.ne.tordavel.things.widget.Things21WidgetProvider;
import jp.ne.tordavel.things.widget.Things41WidgetProvider;
import jp.ne.tordavel.things.widget.ThingsWidgetProvider;

public class WidgetUpdateService extends Service {
    public void onCreate() {
        super.onCreate();
        
        // The task queries in updateOne run on this thread rather than on the thread that calls
        // onCreate.
        Thread th = new Thread() {
            @Override
            public void run() {
                doMain();
            }
        };
        th.start();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void doMain() {
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        
        updateFor(awm, Things41WidgetProvider.class);
        updateFor(awm, Things21WidgetProvider.class);
        updateFor(awm, Things11WidgetProvider.class);

        stopSelf();
    }
    
    /**
     * A provider with no placed widgets returns an empty array, and nothing is done for it.
     */
    public void updateFor(AppWidgetManager awm, Class<? extends ThingsWidgetProvider> cls) {
        ComponentName cn = new ComponentName(this, cls);
        int[] wids = awm.getAppWidgetIds(cn);
        for (int i = 0; i < wids.length; i++) {
            updateOne(awm, wids[i]);
        }
    }
    
    private void updateOne(AppWidgetManager awm, int wid) {
        ThingsToDoUtils.log("update widget: " + wid);
        WidgetPreference.Data data = WidgetPreference.getData(this, wid);
        RemoteViews rv = new RemoteViews("jp.ne.tordavel.things", R.layout.widget_layout_flood);
        
        // GONE removes the title from the layout entirely, so the content can use its space.
        rv.setViewVisibility(R.id.title, data.showTitleBar ? View.VISIBLE : View.GONE);
        if (data.showTitleBar) {
            rv.setTextViewText(R.id.title, data.title);
        }

        List<MTask> tasks = MTask.findByFilter(this, data.filter, data.sort, data.taskListId, false);
        ThingsToDoUtils.log("tasks: " + tasks.size());
        StringBuffer buf = new StringBuffer();
        int count = 0;
        for (MTask task : tasks) {
            // The check runs before each append, so at most 51 titles are added: counts 0 through
            // 50 pass and count 51 breaks.
            if (count > 50) break;
            buf.append(task.getTitle());
            buf.append("/ ");
            count++;
        }
        // Drops only the trailing separator, e.g. "A/ B/ " becomes "A/ B"; no tasks gives an empty
        // string.
        String content = buf.toString().replaceAll("/ $", "");
        rv.setTextViewText(R.id.content, content);
        
        Intent intent = new Intent(this, FilterActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("view", "filter");
        intent.putExtra("taskListId", data.taskListId);
        intent.putExtra("filter", data.filter.name());
        intent.putExtra("sort", data.sort.name());
        ThingsToDoUtils.log("*** widget id = " + wid);
        
        // Extras do not make PendingIntents distinct, so using the widget id as the request code
        // gives each widget its own PendingIntent; with a shared one, FLAG_UPDATE_CURRENT would
        // make every widget open the filter of the last widget updated.
        PendingIntent pe = PendingIntent.getActivity(this, wid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The frame, title and content views all use the same intent, so a tap anywhere on the
        // widget opens the filter view.
        rv.setOnClickPendingIntent(R.id.frame, pe);
        rv.setOnClickPendingIntent(R.id.title, pe);
        rv.setOnClickPendingIntent(R.id.content, pe);
        
        awm.updateAppWidget(wid, rv);
        
        
    }
}
