/*
 * Pulls task lists and tasks from the Google Tasks API into local content-provider rows, then
 * pushes local changes that are waiting to be synced back to the server. A worker thread started
 * in onCreate runs doMain, which calls doSync, schedules the next alarm through Receiver and stops
 * the service. doSync runs in a fixed order: download and merge, delete unscheduled local lists
 * missing on the server, upload scheduled lists, delete unscheduled local tasks missing on the
 * server, then upload scheduled tasks. The id lists filled during the download are the only record
 * of what the server returned, and the two delete passes rely on them.
 */
package jp.ne.tordavel.things.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.text.format.Time;

import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import jp.ne.tordavel.things.com.AppSettings;
import jp.ne.tordavel.things.com.GDataUtils;
import jp.ne.tordavel.things.com.ThingsToDoUtils;
import jp.ne.tordavel.things.model.BaseModel;
import jp.ne.tordavel.things.model.MTask;
import jp.ne.tordavel.things.model.MTaskList;

public class SynchronizerService extends Service {
    /**
     * Each creation of the service starts one Worker, so the network and database work runs off
     * the thread that calls onCreate.
     */
    public void onCreate() {
        super.onCreate();
        new Worker().start();
    }
    
    private class Worker extends Thread {
        public void run() {
            doMain();
        }
    }
    
    /**
     * Only IOException from doSync is caught and printed, so a failed sync still reaches
     * setNextAlarm and stopSelf; mFinished becomes true once these steps are done.
     */
    public void doMain() {
        try {
            doSync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        Receiver.setNextAlarm(this);
        
        stopSelf();
        
        mFinished = true;
        ThingsToDoUtils.log("MOD FINISHED");
    }

    private void doSync() throws IOException {
        ThingsToDoUtils.log("START: SynchronizerService#doSync");
        
        AppSettings appSettings = new AppSettings(this);
        
        NetHttpTransport transport = new NetHttpTransport();
        JacksonFactory factory = new JacksonFactory();
        
        // With no stored token this returns without an error, so doMain still schedules the next
        // alarm and a later run can sync once a token exists.
        if (ThingsToDoUtils.isBlank(appSettings.getGtaskToken())) {
            ThingsToDoUtils.log("Synchronization is not set up");
            return;
        }
        
        String token1 = appSettings.getString("gtasks_token1", "");
        String token2 = appSettings.getString("gtasks_token2", "");
        
        GoogleAccessProtectedResource accessProtectedResource =
            new GoogleAccessProtectedResource(token1, transport, factory, GDataUtils.CLIENT_ID, GDataUtils.CLIENT_SECRET, token2);
        Tasks service = new Tasks(transport, accessProtectedResource, factory);
        service.setApplicationName("Things To Do");

        TaskLists listResult = service.tasklists.list().execute();
        // Throwing here happens before any local delete pass, so a reply with no lists leaves all
        // local rows untouched.
        if (listResult.items == null) {
            ThingsToDoUtils.errorLog("TaskLists: " + listResult);
            throw new IOException("The google tasks server doesn't send any task list.");
        }
        
        // Server ids seen in this run; a local row whose gtask id is absent from these lists, and
        // which has no pending action, is deleted below.
        List<String> retrievedTaskLists = new ArrayList<String>();
        List<String> retrievedTasks = new ArrayList<String>();
        
        ThingsToDoUtils.log("MOD STARTED");
        for (TaskList taskList : listResult.items) {
            ThingsToDoUtils.log("tasklist: " + taskList.title + "/" + taskList.toString());
            retrievedTaskLists.add(taskList.id);
            
            com.google.api.services.tasks.model.Tasks list = service.tasks.list(taskList.id).execute();
            
            MTaskList mTaskList = MTaskList.findByGtaskId(this, taskList.id);
            if (mTaskList == null) {
                mTaskList = MTaskList.insert(this, taskList);
                ThingsToDoUtils.log("MOD INSERT TaskList: " + mTaskList.getId() + " " + mTaskList.getTitle());
            } else {
                // A changed server title overwrites the local one only when no local change is
                // scheduled, so a pending local edit is kept and uploaded later in this run.
                if (!taskList.title.equals(mTaskList.getTitle())) {
                    if (mTaskList.getSyncIsScheduled() == 0) {
                        mTaskList.update(this, taskList);
                        ThingsToDoUtils.log("MOD UPDATE TaskList: " + mTaskList.getId() + " " + mTaskList.getTitle());
                    }
                }
            }
            
            registerTasks(list, taskList, retrievedTasks);
        }
        
        
        
		ContentResolver cr = getContentResolver();
        Cursor cur;
        
        // Remove local task lists that no longer exist on the server
		cur = cr.query(ThingsToDoUtils.TASKLISTS_URI, MTaskList.PROJECTION, "sync_is_scheduled == 0", null, null);
		// Only rows with no pending action are candidates, so a list created locally and still
		// waiting for its insert is not removed for lacking a server id.
		while (cur.moveToNext()) {
			MTaskList mTaskList = new MTaskList(cur);
			if (retrievedTaskLists.indexOf(mTaskList.getGtaskId()) < 0) {
			    ThingsToDoUtils.log("MOD DELETE TaskList : " + mTaskList.getId() + " " + mTaskList.getTitle());
                cr.delete(mTaskList.getUri(), null, null);
            }
		}
		cur.close();
		
		// =========================================================================
		// gtask に対して削除などの同期をとる
		// =========================================================================
        cur = cr.query(ThingsToDoUtils.TASKLISTS_URI, MTaskList.PROJECTION, "sync_is_scheduled <> 0", null, null);
        // Each row is pushed according to its stored action; a row with any other action value
        // only gets syncCompleted.
        while (cur.moveToNext()) {
            MTaskList mTaskList = new MTaskList(cur);
            String action = mTaskList.getSyncAction();
            ThingsToDoUtils.log("MOD UPLOAD TaskList: " + action + " " + mTaskList.getTitle());
            
            TaskList gtaskList = new TaskList();
            if ("insert".equals(action)) {
                gtaskList.title = mTaskList.getTitle();
                // The server's etag, id and link are saved so that the next download finds this
                // row through findByGtaskId instead of inserting a duplicate.
                gtaskList = service.tasklists.insert(gtaskList).execute();
                mTaskList.setEtag(gtaskList.etag);
                mTaskList.setGtaskId(gtaskList.id);
                mTaskList.setGtaskLink(gtaskList.selfLink);
                
                mTaskList.save(this);
            }
            else if ("update".equals(action)) {
                // The current server list is fetched first, so the update sends its other fields
                // back unchanged and only the title comes from the local row.
                gtaskList = service.tasklists.get(mTaskList.getGtaskId()).execute();
                gtaskList.title = mTaskList.getTitle();
                service.tasklists.update(mTaskList.getGtaskId(), gtaskList).execute();
            }
            else if ("delete".equals(action)) {
                service.tasklists.delete(mTaskList.getGtaskId()).execute();
            }
            
            // Reached only after the server call returns; a failing execute throws out of doSync
            // before this row is marked complete.
            mTaskList.syncCompleted(this);
        }
        cur.close();

        
        // Remove local tasks that no longer exist on the server
		cur = cr.query(ThingsToDoUtils.TASKS_URI, MTask.PROJECTION, "sync_is_scheduled == 0", null, null);
        // Tasks inserted locally during this run had their ids added to retrievedTasks by
        // registerTasks, so they survive this pass.
        while (cur.moveToNext()) {
            MTask mTask = new MTask(cur);
            if (retrievedTasks.indexOf(mTask.getGtaskId()) < 0) {
                ThingsToDoUtils.log("MOD DELETE Task: " + mTask.getId() + " " + mTask.getTitle());
                cr.delete(mTask.getUri(), null, null);
            }
        }
        cur.close();
        
        // =========================================================================
        // gtask に対して削除などの同期をとる
        // =========================================================================
        cur = cr.query(ThingsToDoUtils.TASKS_URI, MTask.PROJECTION, "sync_is_scheduled <> 0",
                null, "sync_action = 'move' desc");
        // The order expression is 1 for rows whose action is 'move' and 0 otherwise, so descending
        // order handles every move before the other actions.
        while (cur.moveToNext()) {
            MTask mTask = new MTask(cur);
            String action = mTask.getSyncAction();
            
            ThingsToDoUtils.log("MOD UPLOAD Task: " + action + " " + mTask.getId() + " " + mTask.getTitle());
            
            // A task whose list has no server id is skipped entirely, including syncCompleted, so
            // it keeps its pending action.
            String taskListId = mTask.getGtaskTaskListId(this);
            if (taskListId != null) {
                if ("insert".equals(action)) {
                	// Any failure during an insert is logged with the local id and rethrown as
                	// IOException, which ends doSync and is caught in doMain.
                	try {
                        Task gtask = mTask.convertToGtask(null);
                        gtask = service.tasks.insert(taskListId, gtask).execute();
                        mTask.setEtag(gtask.etag);
                        mTask.setGtaskId(gtask.id);
                        mTask.setGtaskLink(gtask.selfLink);
                        
                        mTask.save(this);
					} catch (Exception e) {
						e.printStackTrace();
					    ThingsToDoUtils.log("MOD ERROR: _id = " + mTask.getId());
						throw new IOException(e);
					}
                }
                else if ("update".equals(action)) {
                    // convertToGtask writes the local fields over the freshly fetched server task,
                    // so the update keeps the server fields that the local row does not hold.
                    Task gtask = mTask.convertToGtask(service.tasks.get(taskListId, mTask.getGtaskId()).execute());
                    ThingsToDoUtils.log("MOD to be updated: " + gtask.id + " / " + gtask);
                    service.tasks.update(taskListId, gtask.id, gtask).execute();
                }
                else if ("delete".equals(action)) {
                    Task gtask = mTask.convertToGtask(service.tasks.get(taskListId, mTask.getGtaskId()).execute());
                    service.tasks.delete(taskListId, gtask.id).execute();
                }
                else if ("move".equals(action)) {
                    // The move call changes only the parent, so the update that follows sends the
                    // title and other local fields.
                    Task gtask = mTask.convertToGtask(service.tasks.get(taskListId, mTask.getGtaskId()).execute());
                    Tasks.TasksOperations.Move mover = service.tasks.move(taskListId, mTask.getGtaskId());
                    mover.parent = mTask.getGtaskParentId();
                    ThingsToDoUtils.log("move: " + mover);
                    mover.execute();
                    
                    // UPDATE to sync title etc.
                    service.tasks.update(taskListId, gtask.id, gtask).execute();
                }
                
                mTask.syncCompleted(this);
            }
        }
        cur.close();
        
    }
    
    
    /**
     * Records every server task id, inserts tasks not yet known locally under the given list id,
     * and overwrites a known task only if it has no pending action and the server copy is newer. A
     * null item list adds no ids, so every unscheduled local task of that list becomes a candidate
     * for deletion in doSync.
     */
    private void registerTasks(com.google.api.services.tasks.model.Tasks list, TaskList taskList, List<String> retrievedTasks) {
        if (list.items != null) {
            for (Task task : list.items) {
                ThingsToDoUtils.log("Task: " + task.title + "/" + task.toString());
                retrievedTasks.add(task.id);
                
                MTask mTask = MTask.findByGtaskId(this, task.id);
                if (mTask == null) {
                    mTask = MTask.insert(this, taskList.id, task);
                    ThingsToDoUtils.log("MOD INSERT Task: " + mTask.getId() + " " + mTask.getTitle());
                } else {
                    if (mTask.getSyncIsScheduled() == 0) {
                        
                        
                        try {
                            Time remoteTime = BaseModel.parseDatetimeToTime(task.updated);
                            // Example: local updated 10:00 and remote 10:05 gives a negative
                            // result, so the remote copy is applied; equal times or a newer local
                            // copy leave the row unchanged.
                            int comp = Time.compare(mTask.getUpdated(), remoteTime);
                            if (comp != 0) {
                                if (comp < 0) { // remote is newer than local
                                    ThingsToDoUtils.log("MOD UPDATED remote: task " + mTask.getId() + " " + task.title);
                                    mTask.update(this, taskList.id, task);
                                }
                            }
                        } catch (ParseException e) {
                            // The id was already added to retrievedTasks, so a task with an
                            // unparsable time is kept but not updated.
                            ThingsToDoUtils.errorLog("datetime parse error: task.updated: " + task.updated);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning null means clients cannot bind to this service; it only works when started.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }
        
    /**
     * Set at the end of doMain on the worker thread, including after a sync that failed with
     * IOException.
     */
    private boolean mFinished = false;
    public boolean isFinished() {
        return mFinished;
    }


}
