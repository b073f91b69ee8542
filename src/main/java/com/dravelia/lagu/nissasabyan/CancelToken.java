/*
 * A one-way flag: once cancel sets it, it stays set, and the volatile field makes it visible
 * across threads.
 */
package com.dravelia.lagu.nissasabyan;

/**
 * The {@link Cancelable} of one request.
 */
final class CancelToken implements Cancelable
{
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
