/*
 * Fields start as empty strings, so an unread tag needs no null check.
 */
package com.WelbeRa.AllSongs;

/**
 * Tags of a track, as read by AssetMetadataTask and HttpMetadataTask; "" when absent.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
