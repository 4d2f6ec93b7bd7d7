package com.prirovex.laguperpisahansekolah;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of an audio activity, with the current track and the play order.
 */
public class Playlist {

    public enum Mode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // MANUAL: a button asked for the track; AUTOMATIC: the previous track ended.
    public enum Advance { MANUAL, AUTOMATIC }

    public enum UpdateType { AUTOMATIC }

    public String name;
    public String id;
    public String title;
    public String folder;
    public String activityClassName;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public int position;
    public Mode playlistMode = Mode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ArrayList<Integer> shuffleOrder;
    public long lastUpdated;
    /**
     * Set by AudioService on every state change.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    // The playlist manager keeps the playlist while the device is online.
    public static boolean isExpandable(Context context) {
        return ConnectivityUtil.isConnected();
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int index) {
        position = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public boolean isCurrent(int index) {
        return index == position;
    }

    // The same playlist, whatever its current track
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equals(id, other.id);
    }

    // A new random order of all tracks that starts with the current one
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // The current track goes to the front: [2,0,1] with position 1 gives [1,2,0].
        if (isValidIndex(position)) {
            order.remove(Integer.valueOf(position));
            order.add(0, position);
        }
        shuffleOrder = order;
    }

    // The play order: shuffleOrder in SHUFFLE mode, else the list order.
    private ArrayList<Integer> order() {
        if (playlistMode != Mode.SHUFFLE) {
            return null;
        }
        // A new order is built when the track count has changed, so its indices stay in range.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int at(ArrayList<Integer> order, int k) {
        // A null order is the list order: slot k holds index k.
        return order != null ? order.get(k) : k;
    }

    /**
     * Move to the track after the current one and return its index,
     * or -1 when playback stops after the last track.
     */
    public int next(Advance advance) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        // ONE_TRACK repeats only when a track ends; the next button still moves on.
        if (advance != Advance.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return position;
        }
        ArrayList<Integer> order = order();
        // k is the slot after the current track in the play order; an invalid position starts at
        // slot 0. Example: order [2,0,1] and position 0 give slot 1, so k is 2 and index 1 plays.
        int k = isValidIndex(position) ? (order != null ? order.indexOf(position) : position) + 1 : 0;
        if (k >= size) {
            // Past the last slot, position is kept and -1 returned, unless ALL_TRACKS wraps to
            // slot 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            k = 0;
        }
        position = at(order, k);
        return position;
    }

    /**
     * Move to the track before the current one and return its index; before
     * the first track, ALL_TRACKS wraps to the last, the others stay on the first.
     */
    public int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        ArrayList<Integer> order = order();
        int k = isValidIndex(position) ? (order != null ? order.indexOf(position) : position) - 1 : 0;
        if (k < 0) {
            // With 3 tracks and ALL_TRACKS, slot -1 wraps to slot 2.
            k = (repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0);
        }
        position = at(order, k);
        return position;
    }

    // The tracks named by the resource arrays
    static ArrayList<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        ArrayList<AudioItem> list = new ArrayList<>();
        // The arrays are parallel: one shorter than files throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
        }
        return list;
    }

    public static class Builder {

        public enum Source { RESOURCES }

        public String path;
        public Source source;
        public UpdateType updateType;
        public Mode playlistMode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final Context context;
        private ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = tracks(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.folder = path;
            p.activityClassName = activityClassName;
            // Example: class "a.B" and path "songs" give "a.B/songs". Without a class name, the
            // package name is used.
            p.id = (activityClassName != null ? activityClassName : context.getPackageName()) + "/" + path;
            // A copy, so a later setTracks on the builder leaves this playlist unchanged.
            p.items = new ArrayList<>(items);
            p.playlistMode = playlistMode;
            p.repeatMode = repeatMode;
            if (playlistMode == Mode.SHUFFLE) {
                p.shuffle();
            }
            p.lastUpdated = System.currentTimeMillis();
            return p;
        }
    }
}
