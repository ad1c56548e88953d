// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.tonyodev.fetch2core.Func;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The downloader behind {@link Fetch}: a priority queue of requests, at most the configured number
 * running at once, each fetched over HTTP into "<file>.<id>.part" beside the target and renamed
 * onto it when complete. Listener calls are posted to the main thread.
 */
final class FetchEngine implements Fetch {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * Progress events come at most every 500 ms, a fixed interval, whereas Fetch2 defaults to 2000
     * ms and lets the configuration change it.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final FetchConfiguration config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The queued and running lists live only in memory and vanish with the process, whereas Fetch2
     * keeps its downloads in a database across restarts.
     */
    private final List<Task> queued = new ArrayList<>();  // guarded by this
    private final List<Task> running = new ArrayList<>(); // guarded by this
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fetch-download");
        t.setDaemon(true);
        return t;
    });

    FetchEngine(FetchConfiguration config) {
        this.config = config;
    }

    private static final class Task {
        /**
         * Ids come from a process-wide counter, so the same url and file get a new id on each
         * enqueue, whereas Fetch2 derives a request's id from its url and file.
         */
        final int id = NEXT_ID.getAndIncrement();
        final Request request;
        volatile long downloaded, total = -1, bytesPerSecond;
        volatile boolean completed, cancelled;
        volatile Error error = Error.NONE;
        HttpURLConnection connection; // guarded by the engine

        Task(Request request) {
            this.request = request;
        }

        DownloadInfo snapshot() {
            return new DownloadInfo(id, request, downloaded, total, bytesPerSecond, completed, error);
        }
    }

    /** Thrown inside a download to fail it with a given error. */
    private static final class Failure extends IOException {
        private static final long serialVersionUID = 1L;
        final Error error;

        Failure(Error error, String message) {
            super(message);
            this.error = error;
        }
    }

    @Override
    public Fetch enqueue(List<Request> requests, Func<List<Request>> func) {
        List<Request> accepted = new ArrayList<>();
        synchronized (this) {
            for (Request request : requests == null ? Collections.<Request>emptyList() : requests) {
                if (request == null || request.getUrl() == null || request.getFile() == null || isActive(request)) {
                    continue;
                }
                accepted.add(request);
                Task task = new Task(request);
                File target = new File(request.getFile());
                DownloadInfo added = task.snapshot();
                post(l -> l.onAdded(added));
                if (config.getFileExistChecksEnabled() && target.isFile()) {
                    task.downloaded = task.total = target.length();
                    task.completed = true;
                    DownloadInfo done = task.snapshot();
                    post(l -> l.onCompleted(done));
                } else {
                    queued.add(task);
                    post(l -> l.onQueued(added, false));
                }
            }
            startWaiting();
        }
        if (func != null) {
            mainHandler.post(() -> func.call(accepted));
        }
        return this;
    }

    @Override
    public Fetch removeGroup(int id) {
        List<Task> removed = new ArrayList<>();
        synchronized (this) {
            for (Task task : new ArrayList<>(queued)) {
                if (task.request.getGroupId() == id) {
                    queued.remove(task);
                    removed.add(task);
                }
            }
            for (Task task : new ArrayList<>(running)) {
                if (task.request.getGroupId() == id && !task.completed) {
                    running.remove(task);
                    removed.add(task);
                }
            }
            for (Task task : removed) {
                task.cancelled = true;
                HttpURLConnection connection = task.connection;
                if (connection != null) {
                    pool.execute(connection::disconnect); // unblocks the worker's read
                }
                DownloadInfo info = task.snapshot();
                post(l -> l.onCancelled(info));
                post(l -> l.onRemoved(info));
            }
            startWaiting();
        }
        return this;
    }

    @Override
    public Fetch addListener(FetchListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        return this;
    }

    private boolean isActive(Request request) {
        for (Task task : queued) if (task.request.equals(request)) return true;
        for (Task task : running) if (task.request.equals(request)) return true;
        return false;
    }

    /** Starts queued tasks, highest priority first, while below the concurrent limit. Holds the lock. */
    private void startWaiting() {
        // Tasks start whatever their NetworkType, so WIFI_ONLY has no effect here, unlike Fetch2,
        // which holds such downloads until Wi-Fi is available.
        while (running.size() < Math.max(1, config.getConcurrentLimit()) && !queued.isEmpty()) {
            Task next = queued.get(0);
            for (Task task : queued) {
                if (task.request.getPriority().ordinal() > next.request.getPriority().ordinal()) next = task;
            }
            Task task = next;
            queued.remove(task);
            running.add(task);
            pool.execute(() -> download(task));
        }
    }

    private void download(Task task) {
        File target = new File(task.request.getFile()).getAbsoluteFile();
        File folder = target.getParentFile();
        File part = new File(folder, target.getName() + "." + task.id + ".part");
        HttpURLConnection connection = null;
        try {
            if (folder != null && !folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
                throw new Failure(Error.FILE_NOT_CREATED, "Cannot create folder " + folder);
            }
            connection = (HttpURLConnection) new URL(task.request.getUrl()).openConnection();
            synchronized (this) {
                if (task.cancelled) return;
                task.connection = connection;
            }
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(20_000);
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new Failure(code == 404 ? Error.HTTP_NOT_FOUND : Error.REQUEST_NOT_SUCCESSFUL, "HTTP " + code);
            }
            task.total = contentLength(connection);
            DownloadInfo started = task.snapshot();
            post(l -> l.onStarted(started, Collections.singletonList(started), 1));
            postProgress(task);

            long start = SystemClock.elapsedRealtime(), markTime = start, markBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; !task.cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    task.downloaded += n;
                    long now = SystemClock.elapsedRealtime();
                    if (now - markTime >= PROGRESS_INTERVAL_MS) {
                        task.bytesPerSecond = (task.downloaded - markBytes) * 1000 / (now - markTime);
                        markTime = now;
                        markBytes = task.downloaded;
                        postProgress(task);
                    }
                }
            }
            if (task.cancelled) return;
            if (task.total >= 0 && task.downloaded != task.total) {
                throw new Failure(Error.UNKNOWN_IO_ERROR, "Got " + task.downloaded + " of " + task.total + " bytes");
            }
            long elapsed = SystemClock.elapsedRealtime() - start;
            if (task.bytesPerSecond == 0) task.bytesPerSecond = task.downloaded * 1000 / Math.max(1, elapsed);
            synchronized (this) {
                if (task.cancelled) return;
                if (target.exists() && !target.delete() || !part.renameTo(target)) {
                    throw new Failure(Error.FILE_NOT_CREATED, "Cannot move download onto " + target);
                }
                task.completed = true;
                task.total = task.downloaded;
            }
            postProgress(task);
            DownloadInfo done = task.snapshot();
            post(l -> l.onCompleted(done));
        } catch (Throwable e) {
            if (!task.cancelled) {
                task.error = errorOf(e);
                DownloadInfo failed = task.snapshot();
                post(l -> l.onError(failed, failed.getError(), e));
            }
        } finally {
            if (connection != null) connection.disconnect();
            // Partial data is always discarded, so a failed or cancelled download starts again
            // from byte zero, whereas Fetch2 keeps partial progress and resumes from it.
            part.delete(); // nothing left after a successful rename
            synchronized (this) {
                task.connection = null;
                running.remove(task);
                startWaiting();
            }
        }
    }

    private static long contentLength(HttpURLConnection connection) {
        try {
            return Long.parseLong(connection.getHeaderField("Content-Length").trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Error errorOf(Throwable e) {
        if (e instanceof Failure) return ((Failure) e).error;
        if (e instanceof SocketTimeoutException) return Error.CONNECTION_TIMED_OUT;
        if (e instanceof UnknownHostException) return Error.UNKNOWN_HOST;
        if (e instanceof IOException) return Error.UNKNOWN_IO_ERROR;
        return Error.UNKNOWN;
    }

    private void postProgress(Task task) {
        DownloadInfo info = task.snapshot();
        long speed = info.getDownloadedBytesPerSecond();
        long eta = info.getProgress() == 100 ? 0
                : info.getTotal() > 0 && speed > 0 ? (info.getTotal() - info.getDownloaded()) * 1000 / speed : -1;
        post(l -> l.onProgress(info, eta, speed));
    }

    /**
     * This engine raises only added, queued, started, progress, completed, error, cancelled and
     * removed events; onWaitingNetwork, onPaused, onResumed, onDeleted and onDownloadBlockUpdated
     * are never called.
     */
    private void post(Consumer<FetchListener> event) {
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) event.accept(listener);
        });
    }
}
