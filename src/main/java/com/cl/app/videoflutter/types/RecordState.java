/*
 * Lists the recording lifecycle stages: ready, recording, paused and stopped.
 */
package com.cl.app.videoflutter.types;

public enum RecordState {
    READY, RECORDING, PAUSE, STOP
}
