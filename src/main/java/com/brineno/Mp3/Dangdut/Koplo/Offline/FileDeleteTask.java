package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback, on the main thread, whether it did.
 */
class FileDeleteTask {
    interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    void execute(final String filePath) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean deleted = new File(filePath).delete();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleted(deleted);
                    }
                });
            }
        }).start();
    }
}
