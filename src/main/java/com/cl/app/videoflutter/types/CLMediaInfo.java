/*
 * Describes one picked or recorded media file that can pass through Android Parcels or become a
 * submit event. Two instances count as equal when their file paths match, whatever their other
 * fields hold.
 */
package com.cl.app.videoflutter.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.cl.app.videoflutter.event.VideoSubmitEvent;

import java.util.Objects;

public class CLMediaInfo implements Parcelable {
    public MediaType  mediaType;
    public String     filePath;
    public int        duration;
    public int        width, height;

    /**
     * Copies every field one-to-one into a new event, with duration passed to the millisecond
     * setter unchanged.
     */
    public VideoSubmitEvent        toSubmitEvent() {
        VideoSubmitEvent event = new VideoSubmitEvent();

        event.setFilePath(filePath);
        event.setMediaType( mediaType );
        event.setDurationMS( duration );
        event.setWidth( width );
        event.setHeight( height );

        return event;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CLMediaInfo) {
            CLMediaInfo one = (CLMediaInfo)obj;
            return Objects.equals(filePath, one.filePath);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(filePath);
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, so reordering either side
     * scrambles every later field. A raw code other than video's 0 comes back as image.
     */
    protected CLMediaInfo(Parcel in) {
        mediaType   = MediaType.get( in.readInt() );
        filePath    = in.readString();
        duration    = in.readInt();
        width       = in.readInt();
        height      = in.readInt();
    }

    public static final Parcelable.Creator<CLMediaInfo> CREATOR = new Parcelable.Creator<CLMediaInfo>() {
        @Override
        public CLMediaInfo createFromParcel(Parcel in) {
            return new CLMediaInfo(in);
        }

        @Override
        public CLMediaInfo[] newArray(int size) {
            return new CLMediaInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is written as its raw int so MediaType.get can rebuild it on the reading side.
        dest.writeInt(mediaType.raw);
        dest.writeString(filePath);
        dest.writeInt(duration);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public CLMediaInfo(){
    }
}
