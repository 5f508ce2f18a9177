package com.cl.app.videoflutter.event;

/**
 * 文件删除事件，用于删除录制的临时中间文件
 */
public class MediaClearEvent {

}
