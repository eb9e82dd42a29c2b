package com.emc.ecs.model;

import java.util.Set;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;

/**
 * The cluster's objects as of the last structure poll.
 */
public interface IDataModel {

	/** @return the system, null before the first poll */
	com.emc.ecs.api.model.gen.System getRoot();

	/** @return the object, null when there is none */
	<T extends Handled> T getObject(Handle handle);

	/** @return the object, null when there is none */
	<T extends Handled> T getObject(Class<T> type, Long id);

	/** @return the objects of the type related to the parent; empty, never null, when there are none */
	<T extends Handled> InterSet<T> getObjectSet(Handle parent, Class<? extends Handled> type);

	<T extends Handled> InterSet<T> getObjectSet(Handled parent, Class<? extends Handled> type);

	/** @return the ids of the objects of the type related to the parent */
	Set<Long> getIdSet(Handle parent, Class<? extends Handled> type);

	/** @return the key of the inter-set, as InterSetChangeEvent carries it */
	String getIntersetKey(Handle parent, Class<? extends Handled> type);
}
