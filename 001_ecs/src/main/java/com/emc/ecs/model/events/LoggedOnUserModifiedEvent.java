package com.emc.ecs.model.events;

/**
 * The MDM refused the logged-on user in a poll: the user was changed or removed.
 */
public class LoggedOnUserModifiedEvent {
}
