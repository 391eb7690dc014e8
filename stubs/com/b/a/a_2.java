/*
 * Stand-in for the Box cloud-storage API client under its shortened name. The remote service
 * can't be reached from here: every call reports failure to its listener, on the main thread.
 */
package com.b.a;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;

public class a_2 {

    /** Status passed to every failure callback. */
    public static final String STATUS_UNAVAILABLE = "service_unavailable";

    public interface TicketListener {
        void onTicket(String ticket);

        void onFailure(String status);
    }

    public interface AuthTokenListener {
        void onAuthToken(String authToken);

        void onFailure(String status);
    }

    public interface LoginListener {
        void onLoggedIn(String authToken);

        void onFailure(String status);
    }

    public interface SearchListener {
        void onFiles(List<com.b.a.a.a_2> files);

        void onFailure(String status);
    }

    public interface ProgressListener {
        void onProgress(long bytes);
    }

    public interface DownloadListener {
        void onDownloaded(File file);

        void onFailure(String status);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private a_2() {
    }

    /** Client for an API key; no key is checked, since nothing is sent. */
    public static a_2 a(String apiKey) {
        return new a_2();
    }

    /** Requests a login ticket. */
    public void a(final TicketListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(STATUS_UNAVAILABLE);
            }
        });
    }

    /** Exchanges a ticket, once the user logged in, for an auth token. */
    public void a(String ticket, final AuthTokenListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(STATUS_UNAVAILABLE);
            }
        });
    }

    /** Logs in with a saved auth token. */
    public void a(String authToken, final LoginListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(STATUS_UNAVAILABLE);
            }
        });
    }

    /** Searches the account's files under a folder. */
    public void a(String authToken, long folderId, String[] params, final SearchListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(STATUS_UNAVAILABLE);
            }
        });
    }

    /** Downloads a file into the destination. */
    public void a(String authToken, long fileId, File destination, ProgressListener progress,
                  final DownloadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(STATUS_UNAVAILABLE);
            }
        });
    }
}
