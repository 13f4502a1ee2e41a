package background;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a job on a worker thread and returns at once. The pool grows as needed, because a job may
 * block for as long as a dialog waits for the user.
 */
public final class BackgroundTasks {

    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "background-task");
        thread.setDaemon(true);
        return thread;
    });

    public static <T> void runInBackground(Callable<T> task) {
        executor.execute(() -> {
            try {
                task.call();
            } catch (Exception e) {
                Log.e("BackgroundTasks", "background task failed", e);
            }
        });
    }
}
