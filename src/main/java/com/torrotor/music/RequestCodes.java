/*
 * A synchronized counter hands out increasing request codes: 1001 first, then 1002, and so on.
 */
package com.torrotor.music;

/**
 * Hands out distinct request codes, so PendingIntents made for different requests never replace
 * one another.
 */
final class RequestCodes {

    /**
     * The counter lives only in memory, so after the process restarts it starts again from 1001.
     */
    private static int last = 1000;

    private RequestCodes() {}

    static synchronized int next() {
        return ++last;
    }
}
