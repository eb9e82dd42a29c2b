package com.emc.ecs.ui.frames;

import java.awt.Image;
import java.util.List;

import javax.swing.JFrame;

/**
 * This JFrame is an instance of {@link com.emc.ecs.ui.frames.ECSWindowManager.ECSWindow}.
 * Use this class to create the main frame, or modeless windows.
 */
public class ECSFrame extends JFrame implements ECSWindowManager.ECSWindow {
    /**
     * Shared by all frames and not synchronized, so ids are unique only while frames are built on
     * one thread.
     */
    private static int counter = 0;
    private final ECSWindowManager.WindowKind kind;
    private final int id;

    /**
     * Constructor.
     * @param kind is the kind of this window.
     * @param title is the title of the window.
     */
    public ECSFrame(ECSWindowManager.WindowKind kind, String title) {
        super(title);

        // Checked only when assertions are enabled; modal windows are not frames.
        assert kind != ECSWindowManager.WindowKind.Modal : String.format("Can't have %s", kind);

        this.kind = kind;
        this.id = counter++;
    }

    /** Returns a String view of this frame. This allows easier debugging. */
    public String toString() {
        // Yields "<class> [<kind>] #<id>", e.g. a frame with id 3 ends in "#3".
        return String.format("%s [%s] #%d", this.getClass().getSimpleName(), kind, id);
    }

    /**
     * @return the Kind of this frame window.
     */
    public ECSWindowManager.WindowKind getKind() {
        return kind;
    }

    /**
     * @return the window id
     */
    public int getId() {
        return id;
    }

    @Override
    public void setIconImages(List<? extends Image> icons) {
        super.setIconImages(icons);
    }
}
