/*
 * Wraps an SLF4J logger for one class and mirrors every message, and its throwable if given, into
 * the ECSLogFactory buffer.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcsLogger
{
	/**
	 * Delegate whose own level setup decides whether the message reaches the configured log
	 * output.
	 */
	private Logger origLogger;
	private Class clazz;
	
	public EcsLogger( Class clazz )
	{
		this.origLogger = LoggerFactory.getLogger( clazz );
		// Class name shown in each buffered row.
		this.clazz = clazz;
	}
	
	public void debug( String s )
	{
		origLogger.debug( s );
		// The buffer copy ignores SLF4J level settings, so debug text is kept even when the SLF4J
		// logger drops it.
		ECSLogFactory.log( ECSLogFactory.LogLevel.DEBUG, s, null, Thread.currentThread(), clazz );
	}
	
	public void debug( String s, Throwable t )
	{
		origLogger.debug( s, t );
		// Passing the throwable adds its stack frames to the buffer as separate rows.
		ECSLogFactory.log( ECSLogFactory.LogLevel.DEBUG, s, t, Thread.currentThread(), clazz );
	}
	
	public void info( String s )
	{
		origLogger.info( s );
		ECSLogFactory.log( ECSLogFactory.LogLevel.INFO, s, null, Thread.currentThread(), clazz );
	}
	
	public void info( String s, Throwable t )
	{
		origLogger.info( s, t );
		ECSLogFactory.log( ECSLogFactory.LogLevel.INFO, s, t, Thread.currentThread(), clazz );
	}
	
	public void warn( String s )
	{
		origLogger.warn( s );
		ECSLogFactory.log( ECSLogFactory.LogLevel.WARN, s, null, Thread.currentThread(), clazz );
	}
	
	public void warn( String s, Throwable t )
	{
		origLogger.warn( s, t );
		ECSLogFactory.log( ECSLogFactory.LogLevel.WARN, s, t, Thread.currentThread(), clazz );
	}
	
	public void error( String s )
	{
		origLogger.error( s );
		ECSLogFactory.log( ECSLogFactory.LogLevel.ERROR, s, null, Thread.currentThread(), clazz );
	}
	
	public void error( String s, Throwable t )
	{
		origLogger.error( s, t );
		ECSLogFactory.log( ECSLogFactory.LogLevel.ERROR, s, t, Thread.currentThread(), clazz );
	}
}
