package com.emc.ecs.ui;

/**
 * Tells a dashboard view that its title changed.
 */
public class TitleBinding {
    public final String title;

    public TitleBinding(String title) {
        this.title = title;
    }

    public String toString() {
        return title;
    }
}
