/*
 * Turns the text of a Shoutcast 7.html page into listener counts, status, bitrate and song title;
 * parse uses the text inside the body where there is one, and any line it can't read gives the
 * shared EMPTY instance.
 */
package com.prirovex.laguperpisahansekolah;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a Shoutcast stream, as its server's 7.html page tells it.
 */
public class ShoutcastInfo {

    /**
     * Returned by every failed parse; all its counts are 0.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");
    /**
     * The lazy group stops at the first </body>, or at the end of the text if the tag never
     * closes.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    private ShoutcastInfo(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the 7.html line "current,status,peak,max,unique,bitrate,song title"
     * (inside the body if the page is HTML); empty() where it has no such line.
     */
    static ShoutcastInfo parse(String page) {
        Matcher m = BODY.matcher(page);
        // A limit of 7 keeps commas in the title: "3,1,9,50,2,128,A, B" gives the title "A, B".
        String[] fields = (m.find() ? m.group(1) : page).trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One non-numeric count discards the whole line.
            return EMPTY;
        }
        return info;
    }
}
