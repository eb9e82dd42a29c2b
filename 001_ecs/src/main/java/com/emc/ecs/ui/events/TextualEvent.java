package com.emc.ecs.ui.events;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An event that will indicate some particular change/update 
 * to a text string, with a specified source (key).  
 */
public class TextualEvent {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final Enum source;
    private final String text;
    /**
     * Taken from one counter shared by all instances, so ids follow creation order across threads;
     * shown only by toString.
     */
    private final int id = COUNT.getAndIncrement();

    public TextualEvent(Enum source, String text) {
        this.source = source;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Enum getSource() {
        return source;
    }

    @Override
    public String toString() {
        return String.format("TextualEvent:%d %s <%s>", id, source, text);
    }
}
