/*
 * Holds the seven fields of a status line. parse builds one from a page body, and the shared EMPTY
 * instance, all zeros with an empty title, stands for no data.
 */
package com.WelbeRa.AllSongs;

/**
 * The status line of a Shoutcast (v1) server, its page /7.html:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** Non-zero when the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private String streamTitle = "";

    /** The shared instance that stands for no data; compare with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the body of /7.html; null when it is not such a page. The song title may hold
     * commas, so only the first six split the line.
     */
    static ShoutcastInfo parse(String body) {
        // Tags are stripped before the split, so <body>5,1,9,32,4,128,Band - Song, Live</body>
        // gives the counts 5,1,9,32,4,128 and the title "Band - Song, Live". A page with fewer
        // than six commas, such as <html>Not here</html>, gives null.
        final String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            final ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            // The title is kept untrimmed, unlike the numbers.
            info.streamTitle = fields[6];
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The song now playing; "" when none, never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
