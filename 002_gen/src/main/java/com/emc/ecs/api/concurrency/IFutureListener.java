package com.emc.ecs.api.concurrency;

/**
 * Called once with the value of a future when it is ready.
 */
public interface IFutureListener<T> {

	void onReady(T result);
}
