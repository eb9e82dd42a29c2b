/*
 * Applies a Function to every element of a collection and gathers the results.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class CollectionUtil
{

	/**
	 * Keeps the source iteration order and duplicates, with one result per element.
	 */
	public static <T, E> LinkedList<E> getListFromProperty( Collection<T> list, Function<T, E> propGetter )
	{
		LinkedList<E> ret = new LinkedList<>();
		for ( T obj : list ) {
			ret.add( propGetter.apply( obj ) );
		}
		return ret;
	}

	/**
	 * Results that are equal under equals collapse into one, and the HashSet keeps no order.
	 */
	public static <T, E> Set<E> getSetFromProperty( Collection<T> list, Function<T, E> propGetter )
	{
		Set<E> ret = new HashSet<>();
		for ( T obj : list ) {
			ret.add( propGetter.apply( obj ) );
		}
		return ret;
	}

}
