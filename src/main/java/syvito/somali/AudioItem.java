/*
 * Holds a track's uri and tags, tells from the form of the uri how the track is played, and
 * carries the whole item between components as a Parcelable. Two items are the same track when
 * their uris are equal, whatever their titles or tags.
 */
package syvito.somali;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri, title, description and source come from the track arrays or a
 * podcast feed; the tag fields may be null.
 */
public class AudioItem implements Parcelable {

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String pubDate;
    /**
     * Duration in seconds, 0 when unknown.
     */
    public int duration;
    public TrackType source;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * An item with no uri, which matches no track.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same through ==, while a null a with a non-null b does not.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * Same track: the same uri. An item without uri matches nothing.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * A relative path in the app's assets (no scheme, not absolute).
     */
    public boolean isAsset() {
        return uri != null && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        // A file: uri or an absolute path counts as local; content: uris are told apart by
        // isContent instead.
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    public boolean isContent() {
        return uri != null && uri.startsWith("content:");
    }

    /**
     * A uri that can be shared as a link.
     */
    public boolean hasLink() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(duration);
        // The source goes as its enum name, or null, so createFromParcel can restore it with
        // valueOf.
        out.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads follow the exact order of writeToParcel; the first three strings fill uri,
            // title and description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            String source = in.readString();
            item.source = source != null ? TrackType.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
