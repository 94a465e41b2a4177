package com.dorderia.ab;

/**
 * A batch of stored events: their texts joined by '\n', and their row ids in the same order.
 */
public final class MktoEventDecriptor {
    public final String events;
    public final String[] ids;

    MktoEventDecriptor(String events, String[] ids) {
        this.events = events;
        this.ids = ids;
    }
}
