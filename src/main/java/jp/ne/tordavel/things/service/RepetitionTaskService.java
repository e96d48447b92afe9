/*
 * Runs when the repetition-check alarm fires: onCreate starts a RepetitionTaskWorker with this
 * service as its listener. When the worker reports it has finished or failed, the service logs
 * that and calls stopSelf; messages from the worker are ignored. Nothing here reads the list of
 * created tasks.
 */
package jp.ne.tordavel.things.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.cytalia.tools.task.WorkerThread;

import jp.ne.tordavel.things.com.ThingsToDoUtils;

/**
 * Runs {@link RepetitionTaskWorker}.
 */
public class RepetitionTaskService extends Service implements WorkerThread.WorkerListener {
	/**
	 * Created and started in onCreate; one worker per service instance.
	 */
	private RepetitionTaskWorker mTaskWorker;
	
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// A Handler made here is bound to the main thread's looper, since onCreate runs there.
		mTaskWorker = new RepetitionTaskWorker(this, new Handler(), this);
		mTaskWorker.start();
		
	}

	/* (non-Javadoc)
	 * @see com.cytalia.tools.task.WorkerThread.WorkerListener#onWorkerFinish(com.cytalia.tools.task.WorkerThread)
	 */
	@Override
	public void onWorkerFinish(WorkerThread worker) {
		ThingsToDoUtils.log("RepetitionTaskService: finished");
		
		stopSelf();
	}

	/* (non-Javadoc)
	 * @see com.cytalia.tools.task.WorkerThread.WorkerListener#onWorkerException(com.cytalia.tools.task.WorkerThread, java.lang.Exception)
	 */
	@Override
	public void onWorkerException(WorkerThread worker, Exception e) {
		ThingsToDoUtils.log("RepetitionTaskService: interrupted: " + e);
		
		stopSelf();
	}

	/* (non-Javadoc)
	 * @see com.cytalia.tools.task.WorkerThread.WorkerListener#onWorkerMessage(com.cytalia.tools.task.WorkerThread, java.lang.Object)
	 */
	@Override
	public void onWorkerMessage(WorkerThread worker, Object msg) {
		// nothing to do
	}

}
