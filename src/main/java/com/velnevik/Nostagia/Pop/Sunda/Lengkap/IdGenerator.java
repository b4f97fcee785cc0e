package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * Hands out request codes, so that each PendingIntent gets its own.
 */
public final class IdGenerator {

    private static int lastId;

    private IdGenerator() {
    }

    /**
     * A new id on every call.
     */
    public static synchronized int next() {
        return ++lastId;
    }
}
