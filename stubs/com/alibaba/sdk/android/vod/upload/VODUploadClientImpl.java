// Stand-in for the VOD upload SDK's VODUploadClientImpl, a small working replacement of the
// upload: start takes the queued files in turn on an upload thread. Each file gets
// onUploadStarted, where the caller gives its auth and address; without them, or without the
// file, it fails (codes "NoAuthOrAddress", "FileNotExist", "ReadFailed"). Otherwise the file is
// really read in chunks, reporting onUploadProgress(uploaded, total), then onUploadSucceed.
// pause/resume hold and go on between chunks; stop ends after the current chunk (the file stays
// queued and starts over on the next start); clearFiles empties the queue, dropping the file
// being read.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VODUploadClientImpl implements VODUploadClient {
    private static final int CHUNK = 64 * 1024;

    private final List<UploadFileInfo> queue = new ArrayList<>();
    private VODUploadCallback callback;
    private Thread worker;
    private UploadFileInfo current;
    private String auth;
    private String address;
    private boolean paused;
    private boolean stopped;

    public VODUploadClientImpl(Context context) {
    }

    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    public synchronized void addFile(String filePath, VodInfo info) {
        queue.add(new UploadFileInfo(filePath, info));
    }

    public synchronized void clearFiles() {
        queue.clear();
        notifyAll();
    }

    public synchronized void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        if (info == current) {
            auth = uploadAuth;
            address = uploadAddress;
        }
    }

    public synchronized void start() {
        stopped = false;
        paused = false;
        if (worker == null) {
            worker = new Thread(this::run, "vod-upload");
            worker.start();
        }
    }

    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void resumeWithAuth(String uploadAuth) {
        auth = uploadAuth;
        resume();
    }

    private void run() {
        while (true) {
            UploadFileInfo file;
            synchronized (this) {
                if (stopped || queue.isEmpty()) {
                    worker = null;
                    return;
                }
                file = current = queue.get(0);
                auth = null;
                address = null;
            }
            callback.onUploadStarted(file);
            upload(file);
        }
    }

    private void upload(UploadFileInfo file) {
        boolean credentials;
        synchronized (this) {
            credentials = auth != null && !auth.isEmpty() && address != null && !address.isEmpty();
        }
        File f = new File(file.getFilePath());
        if (!credentials || !f.isFile()) {
            done(file);
            callback.onUploadFailed(file, credentials ? "FileNotExist" : "NoAuthOrAddress",
                    credentials ? "no file at " + f : "upload auth or address not set");
            return;
        }
        long total = f.length();
        long uploaded = 0;
        byte[] chunk = new byte[CHUNK];
        // Unlike the SDK, which uploads each file to Alibaba Cloud storage, this stub only reads
        // it locally, so progress counts bytes read and nothing is sent.
        try (InputStream in = new FileInputStream(f)) {
            for (int n; (n = in.read(chunk)) > 0; ) {
                if (!goOn(file)) {
                    return;
                }
                uploaded += n;
                callback.onUploadProgress(file, uploaded, total);
            }
        } catch (IOException e) {
            done(file);
            callback.onUploadFailed(file, "ReadFailed", e.getMessage());
            return;
        }
        done(file);
        callback.onUploadSucceed(file);
    }

    /** Waits while paused; false when stopped or the file left the queue. */
    private synchronized boolean goOn(UploadFileInfo file) {
        try {
            while (paused && !stopped && queue.contains(file)) {
                wait();
            }
        } catch (InterruptedException e) {
            return false;
        }
        return !stopped && queue.contains(file);
    }

    private synchronized void done(UploadFileInfo file) {
        queue.remove(file);
        current = null;
    }
}
