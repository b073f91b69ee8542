/*
 * A cancel flag that one thread sets and a worker polls.
 */
package com.dravelia.lagu.nissasabyan;

/**
 * A request that can be cancelled from another thread.
 */
interface Cancelable
{
    void cancel();

    boolean isCancelled();
}
