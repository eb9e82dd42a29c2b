/*
 * Contract for a window panel that can be shut down.
 */
package com.emc.ecs.ui.frames;

public interface ECSPanel {
    void shutdown();
}
