package com.emc.ecs.users;

/**
 * Published on the core bus when the current user is set.
 */
public class UserChangedEvent
{
	private final User user;

	public UserChangedEvent(User user)
	{
		this.user = user;
	}

	public User getUser()
	{
		return user;
	}
}
