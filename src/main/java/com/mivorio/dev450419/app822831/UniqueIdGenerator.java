package com.mivorio.dev450419.app822831;

/** Hands out ints that are unique within the process, e.g. as PendingIntent request codes. */
public class UniqueIdGenerator
{
    private static int nextId = 1;

    /**
     * Synchronized so two threads never get the same value.
     */
    public static synchronized int next()
    {
        return nextId++;
    }
}
