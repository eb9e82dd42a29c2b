package com.emc.ecs.model.service;

import com.emc.ecs.model.RequestPublisher;

/**
 * Polls a part of the model when it asks for it, outside the periodic polls.
 */
public interface IOnDemandPoller {

	void pollMeNow(RequestPublisher polled);
}
