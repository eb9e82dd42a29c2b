/*
 * Single-method mapping from one value to another, used by CollectionUtil.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

public interface Function<F, T>
{
	T apply(F input);
}
