package com.emc.ecs.users;

import com.emc.ecs.api.model.gen.UserRole;

/**
 * The user logged in with this program; the role is known once the server accepts the login.
 */
public class User
{
	private final String name;
	private UserRole userRole;

	public User(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public UserRole getUserRole()
	{
		return userRole;
	}

	public void setUserRole(UserRole userRole)
	{
		this.userRole = userRole;
	}
}
