package com.emc.ecs.ui.events;

/**
 * Published on logout: the main window's panels and controllers unsubscribe and are disposed.
 */
public class PoisonPillEvent {
}
