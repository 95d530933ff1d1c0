package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An AsyncTask-like helper: onPreExecute runs on the calling (main) thread, doInBackground on one
 * shared background thread (tasks run one after another), and onPostExecute on the main thread
 * through a Handler on the main looper.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
	public enum TaskStatus { PENDING, RUNNING, FINISHED }

	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "BackgroundTask");
		thread.setDaemon(true);
		return thread;
	});

	private volatile TaskStatus status = TaskStatus.PENDING;
	private volatile boolean cancelled;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	public final TaskStatus getStatus() {
		return status;
	}

	/**
	 * Marks the task cancelled: doInBackground is skipped if it has not started, and onPostExecute
	 * is not called. A running doInBackground is never interrupted.
	 */
	public final void cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
	}

	@SafeVarargs
	public final void execute(Params... params) {
		status = TaskStatus.RUNNING;
		onPreExecute();
		Handler main = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(() -> {
			Result result = cancelled ? null : doInBackground(params);
			main.post(() -> {
				status = TaskStatus.FINISHED;
				if (!cancelled) {
					onPostExecute(result);
				}
			});
		});
	}
}
