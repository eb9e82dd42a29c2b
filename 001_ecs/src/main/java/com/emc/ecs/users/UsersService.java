/*
 * Keeps the current user and the current host and port for the core event bus. Setting a user
 * publishes a change event, and connection events from the bus overwrite host and port.
 */
package com.emc.ecs.users;

import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.net.events.ConnectionEvent;
import com.google.inject.Inject;

import net.engio.mbassy.listener.Handler;

public class UsersService
{
	
	private User currentUser;
	private IEventBus bus;
	private String host;
	private Integer port;

	@Inject
	public UsersService(@Core IEventBus bus)
	{
		this.bus = bus;
		// Subscribing registers handle as the receiver of ConnectionEvent.
		this.bus.subscribe(this);
	}
	
	public User getCurrentUser()
	{
		return currentUser;
	}
	
	public void setCurrentUser(User currentUser)
	{
		this.currentUser = currentUser;
		// Publishes on every call, even when the same user or null is set again.
		this.bus.publish(new UserChangedEvent(currentUser));
	}
	
	public void setCurrentHost(String host, Integer port)
	{
		this.host = host;
		this.port = port;
	}
	@Handler	
	public void handle(ConnectionEvent event)
	{
		this.host = event.getHost();
		this.port = event.getPort();
	}
	public String getHost()
	{
		return host;
	}
	public Integer getPort()
	{
		return port;
	}
	
	
}
