/*
 * Enum of play modes, with STREAM as its only constant.
 */
package com.WelbeRa.AllSongs;

/**
 * How the screens play their tracks; they only stream.
 */
public enum PlayerType {
    STREAM
}
