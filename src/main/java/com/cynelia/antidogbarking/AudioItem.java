/*
 * Describes one playlist entry and carries it between components as a Parcelable. Its Type decides
 * how the player opens the track and whether the audio cache may download it. isSame compares
 * entries by trimmed, case-insensitive address, which is how a reloaded playlist finds the playing
 * track again.
 */
package com.cynelia.antidogbarking;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset of the app, a web file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable {
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	/**
	 * The values of the Audio545299_track_types array, in lower case.
	 */
	public enum Type {
		ASSET, URL, STREAM, PLAYLIST;

		public boolean isStream() { return this == STREAM; }

		/**
		 * An unknown or missing name reads as an asset.
		 */
		public static Type fromString(String name) {
			if (name != null) {
				// Matching trims the name and ignores case, so " Stream" and "STREAM" both give
				// STREAM.
				String trimmed = name.trim();
				for (Type type : values())
					if (type.name().equalsIgnoreCase(trimmed)) return type;
			}
			return ASSET;
		}
	}

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
	 * made to the other.
	 */
	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		// A null type written by writeToParcel comes back as ASSET through fromString.
		type = Type.fromString(in.readString());
	}

	public static AudioItem empty() { return new AudioItem("", "", "", Type.ASSET); }

	public static String normalizeUri(String uri) { return uri == null ? "" : uri.trim(); }

	/**
	 * Only the address counts here; equals also compares title, description and type, and it is
	 * case-sensitive.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	public boolean isAsset() { return type == Type.ASSET; }

	/**
	 * A web file that the cache can download; streams and remote playlists are not.
	 */
	public boolean isCacheable() { return type == Type.URL && isShareableUrl(); }

	public boolean isShareableUrl() {
		String s = normalizeUri(uri).toLowerCase();
		return s.startsWith("http://") || s.startsWith("https://");
	}

	/**
	 * artist, album and year are left out, and hashCode has to use the same four fields as this
	 * method.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem)o;
		return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode() { return Objects.hash(uri, title, description, type); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) { return new AudioItem(in); }

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
