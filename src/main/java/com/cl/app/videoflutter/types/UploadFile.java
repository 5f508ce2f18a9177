/*
 * Immutable bundle of a local file path with the auth, address and title values passed along for
 * its upload.
 */
package com.cl.app.videoflutter.types;

public class UploadFile {
    public final String filePath;
    public final String auth;
    public final String address;
    public final String title;

    public UploadFile(String filePath, String auth, String address, String title) {
        this.filePath = filePath;
        this.auth = auth;
        this.address = address;
        this.title = title;
    }
}
