/*
 * Declares a single mode, STREAM, and has no fields or behaviour beyond that constant.
 */
package com.torrotor.music;

/**
 * How remote tracks are played. Stored by name in the default shared preferences.
 */
enum StreamingMode {
    STREAM
}
