package com.ixnovik.app.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class for performing file searches, in a DFS or BFS style.
 */
public abstract class FileSearcher {

    /**
     * The timer in search clears this flag. Both searches return null on their next step once it
     * is false.
     */
    private volatile boolean running = true;

    /**
     * Returns the first match at the shallowest depth. The filter applies only to entries listed
     * inside directories, not to the start directory.
     */
    private String searchBreadthFirst(File directory, FilenameFilter filter) {
        if (!directory.exists()) return null;

        Queue<File> queue = new LinkedList<>();
        queue.add(directory);

        while (!queue.isEmpty()) {
            if (!running) return null;

            File current = queue.remove();

            if (current.isDirectory()) {
                File[] files = current.listFiles(filter);

                // Directories that cannot be listed (null) or are empty are skipped.
                if (files == null || files.length == 0) continue;

                Collections.addAll(queue, files);
            } else if (matches(current)) {
                return current.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Stack order means the last entry listed in a directory is examined first.
     */
    private String searchDepthFirst(File directory, FilenameFilter filter) {
        if (!directory.exists()) return null;

        Stack<File> stack = new Stack<>();
        stack.add(directory);

        while (!stack.isEmpty()) {
            if (!running) return null;

            File current = stack.pop();

            if (current.isDirectory()) {
                File[] files = current.listFiles(filter);

                if (files == null || files.length == 0) continue;

                Collections.addAll(stack, files);
            } else if (matches(current)) {
                return current.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Searches for a file that matches with {@link FileSearcher#matches(File)} in the directory
     * passed, a given search strategy.
     *
     * @param directory  The directory that will be searched.
     * @param filter   Defines a {@link FilenameFilter} object, to filter undesired files.
     * @param strategy Strategy to search for the file.
     * @param delay    Maximum delay accepted by this function. If this time is exceeded,
     *                 {@code null} will be returned.
     * @return The absolute path to the file found, or {@code null} otherwise.
     */
    public String search(File directory, FilenameFilter filter, SearchStrategy strategy,
                         long delay) {
        // The timer only clears the flag and ends, and the search runs on the calling thread. This
        // call blocks until a match, exhaustion, or delay milliseconds have passed.
        running = true;
        Thread task = new Thread() {
            @Override
            public void run() {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        running = false;
                        timer.cancel();
                    }
                }, delay);
            }
        };
        task.start();

        // Any strategy other than DFS, including null, uses BFS.
        if (strategy == SearchStrategy.DFS) {
            return searchDepthFirst(directory, filter);
        } else {
            return searchBreadthFirst(directory, filter);
        }
    }

    /**
     * Determines whether or not a file is what we were looking for.
     *
     * @param file The file to determine whether or not what we were looking for.
     * @return Whether or not the file is what we were looking for.
     */
    public abstract boolean matches(File file);

    /**
     * The strategy that will be used to search the file.
     */
    public enum SearchStrategy {
        DFS, BFS
    }
}
