/*
 * Holds one immutable playlist track, built through the mutable Builder and passed between
 * components as a Parcelable. The uri decides both identity and source: isSameItem and hashCode
 * use only the uri and type, while equals also compares every shown field. The source checks sort
 * a uri into remote, local file, raw resource or asset.
 */
package cloud.torviria.hassansaleh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from (uri), what the screens show of it, and its type.
 * duration is in seconds; pubDate is the text of the feed's publication date.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        AUDIO_FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared instance that getters return instead of null. Its uri is "", so isAsset and the other
     * source checks are all false for it.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String pubDate;
    public final int duration;
    public final Type type;

    public static class Builder {
        public String uri = "";
        public String title = "";
        /**
         * Unlike the other text fields, description defaults to null, and writeToParcel and equals
         * both accept that.
         */
        public String description;
        public String album = "";
        public String artist = "";
        public String pubDate = "";
        public int duration;
        public Type type = Type.AUDIO_FILE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(Builder builder) {
        // Only uri and type are normalized, so the source checks and hashCode never meet null. A
        // title set to null stays null.
        uri = builder.uri != null ? builder.uri : "";
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        pubDate = builder.pubDate;
        duration = builder.duration;
        type = builder.type != null ? builder.type : Type.AUDIO_FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-tolerant equals: two nulls are equal, and one null is not.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    /** Same track: the same uri and type, whatever the shown fields say. */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isLocalFile() {
        return uri.startsWith("file://") || uri.startsWith("/");
    }

    public boolean isAsset() {
        // An asset is whatever is left, as long as the uri is not empty.
        return !isRemote() && !isLocalFile() && !isRawResource() && uri.length() > 0;
    }

    public boolean isRawResource() {
        return uri.startsWith("android.resource://");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // A track with the same uri but an edited title is the same item, yet not equal.
        return isSameItem(other) && duration == other.duration
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(pubDate, other.pubDate);
    }

    @Override
    public int hashCode() {
        // Hashes only uri and type, which equals always requires to match, so equal items always
        // share a hash.
        return uri.hashCode() * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel's reads exactly, or the fields shift.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.pubDate = in.readString();
            builder.duration = in.readInt();
            // Type.valueOf throws for a name this build's enum lacks.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
