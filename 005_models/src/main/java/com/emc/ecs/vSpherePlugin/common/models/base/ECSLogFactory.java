/*
 * Keeps an in-memory ring of formatted log rows, which EcsLogger feeds and getLog returns as one
 * newline-joined string. Each row puts a bracketed timestamp, a bracketed level, the thread name
 * and the class name ahead of the message.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

public class ECSLogFactory
{
	public static final int MAX_QUEUE_SIZE = 4000;
	private static LinkedBlockingDeque<String> logQueue = new LinkedBlockingDeque<>();
	private static SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
	
	public static EcsLogger getLogger( Class clazz )
	{
		return new EcsLogger( clazz );
	}
	
	protected enum LogLevel
	{
		INFO, WARN, ERROR, DEBUG
	}
	
	private static void enqueue( String s )
	{
		// At 4000 rows the oldest is removed before the new one is added, so the size stays at
		// 4000.
		if ( logQueue.size() == MAX_QUEUE_SIZE ) {
			logQueue.remove();
		}
		
		logQueue.add( s );
	}
	
	/**
	 * Synchronized on the class, so one call's rows stay together and only one thread at a time
	 * uses the shared SimpleDateFormat. A throwable adds a summary row plus one row per stack
	 * frame, so a message with a three-frame exception gives five rows in all.
	 */
	protected synchronized static void log( LogLevel logLevel, String message, Throwable t, Thread thread, Class clazz )
	{
		enqueue( makeRow( message, logLevel, thread, clazz ) );
		
		if ( t != null )
		{
			enqueue( makeRow( String.format( "%s: %s", t.toString(), t.getMessage() ), logLevel, thread, clazz ) );
			for ( StackTraceElement stackTraceElement : t.getStackTrace() )
			{
				enqueue( makeRow( String.format( "\t at %s", stackTraceElement ), logLevel, thread, clazz ) );
			}
		}
	}
	
	private static String makeRow( String s, LogLevel logLevel, Thread thread, Class clazz )
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append( String.format( "[%s]", sdf.format( new Date() ) ) );
		sb.append( String.format( " [%s]", logLevel ) );
		sb.append( String.format( " %s", thread.getName() ) );
		sb.append( String.format( "\t%s", clazz.getName() ) );
		sb.append( String.format( " %s", s ) );
		
		return sb.toString();
	}
	
	/**
	 * Not synchronized; the deque's iterator tolerates rows being added or removed while it runs.
	 */
	public static String getLog()
	{
		StringBuilder sb = new StringBuilder( logQueue.size() );
		
		Iterator<String> iterator = logQueue.iterator();
		while ( iterator.hasNext() )
		{
			sb.append( String.format( "%s\n", iterator.next() ) );
		}
		
		return sb.toString();
	}
}
