// Stand-in for the recorder SDK's clip manager: the recorded parts (file path and length in ms)
// and the min and max total duration.
package com.aliyun.recorder.supply;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AliyunIClipManager {
    private final List<String> paths = new ArrayList<>();
    private final List<Integer> durations = new ArrayList<>();
    private int minDuration;
    private int maxDuration;

    AliyunIClipManager() {
    }

    public void setMinDuration(int ms) { minDuration = ms; }

    public int getMinDuration() { return minDuration; }

    public void setMaxDuration(int ms) { maxDuration = ms; }

    public int getMaxDuration() { return maxDuration; }

    public synchronized int getDuration() {
        int total = 0;
        for (int d : durations) {
            total += d;
        }
        return total;
    }

    public synchronized int getPartCount() {
        return paths.size();
    }

    public synchronized List<String> getVideoPathList() {
        return new ArrayList<>(paths);
    }

    /** Deletes the last part. */
    public synchronized void deletePart() {
        deletePart(paths.size() - 1);
    }

    public synchronized void deletePart(int index) {
        if (index >= 0 && index < paths.size()) {
            new File(paths.remove(index)).delete();
            durations.remove(index);
        }
    }

    public synchronized void deleteAllPart() {
        while (!paths.isEmpty()) {
            deletePart();
        }
    }

    synchronized void addPart(String path, int duration) {
        paths.add(path);
        durations.add(duration);
    }
}
