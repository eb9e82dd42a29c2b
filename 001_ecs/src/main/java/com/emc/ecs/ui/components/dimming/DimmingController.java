package com.emc.ecs.ui.components.dimming;

/**
 * Callers pass the pressed state and position flags. The implementer decides whether to dim or
 * undim.
 */
public interface DimmingController {

    /**
     * When dimming an object - this objects gives information about the decision whether to dim or undim.
     */
    void tryDimming(Object source, boolean isPressed, boolean isBelowDashboard, boolean isParentAbleToDim);

}
