package com.cytalia.tools.task;

import android.content.Context;
import android.os.Handler;

/**
 * <strong>Usage:</strong><pre>
 * Extend WorkerThread with the work to do.
 * Then you can start it with a handler (to send messages to UI thread):
 *   new MyThread(this,new Handler(),"my thread",new WorkerListener(){
 *     public void onWorkerFinish(WorkerThread worker) {...}
 *     public void onWorkerMessage(WorkerThread worker, Object message) {...}
 *     public void onWorkerException(WorkerThread worker, Exception e) {...}
 *   }).start();
 * You communicate with UI thread by sending Messages from WorkerThread:
 *   invokeMessageListener("hello world");
 * </pre>
 */
public abstract class WorkerThread extends Thread {
	/**
	 * Runs main() on its own thread and reports the result to the listener through the handler.
	 */
	private Context context;
	private Handler handler;
	private WorkerListener listener;

	public WorkerThread(Context context, Handler handler, String name, WorkerListener listener) {
		super(name);
		this.context = context;
		this.handler = handler;
		this.listener = listener;
	}

	@Override
	public final void run() {
		try {
			main();
			invokeFinishListener();
		}
		catch (Exception e) {
			e.printStackTrace();
			invokeInterruptedListener(e);
		}
	}

	protected void invokeInterruptedListener(final Exception exception) {
		// The callback runs on the handler's thread, not this worker's. The handler and listener
		// must not be null.
		handler.post(new Runnable() {
			public void run() {
				listener.onWorkerException(WorkerThread.this, exception);
			}
		});
	}

	protected void invokeFinishListener() {
		handler.post(new Runnable() {
			public void run() {
				listener.onWorkerFinish(WorkerThread.this);
			}
		});
	}

	protected void invokeMessageListener(final Object message) {
		handler.post(new Runnable() {
			public void run() {
				listener.onWorkerMessage(WorkerThread.this, message);
			}
		});
	}

	/**
	 * Holds the work to do; return normally to signal success.
	 */
	protected abstract void main() throws InterruptedException;

	public static interface WorkerListener {

		public abstract void onWorkerException(WorkerThread worker, Exception e);

		public abstract void onWorkerFinish(WorkerThread worker);

		public abstract void onWorkerMessage(WorkerThread worker, Object message);
	}

	public Context getContext() {
		return context;
	}
}
