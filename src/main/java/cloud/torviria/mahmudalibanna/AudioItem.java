package cloud.torviria.mahmudalibanna;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type tells where it plays from: "local" (a file on the device),
 * "bundled" (shipped with the app), "stream" (from the network, through the audio cache) or
 * "cached" (marked as held in the cache).
 */
public class AudioItem implements Parcelable {

    public String url = "";
    public String title;
    public String description;
    public String date;
    /** The duration in seconds; 0 when unknown. */
    public int duration;
    public String artist;
    public String album;
    public String type;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        date = in.readString();
        duration = in.readInt();
        artist = in.readString();
        album = in.readString();
        type = in.readString();
    }

    public boolean isLocal() {
        return "local".equals(type);
    }

    public boolean isBundled() {
        return "bundled".equals(type);
    }

    public boolean isStreamable() {
        return "stream".equals(type);
    }

    public boolean isCached() {
        return "cached".equals(type);
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && url.equals(other.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(type);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
