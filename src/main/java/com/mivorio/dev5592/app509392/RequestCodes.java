/*
 * Hands out request codes from one counter that the whole process shares.
 */
package com.mivorio.dev5592.app509392;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Two PendingIntents whose intents differ only in their extras
 * are matched when they share a request code, so each one takes a code not handed out before.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodes()
    {
    }

    public static int next()
    {
        // incrementAndGet is atomic, so two concurrent callers never get the same code. The first
        // code is 1, and the count starts again whenever the process restarts.
        return lastCode.incrementAndGet();
    }
}
