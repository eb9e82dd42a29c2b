package com.emc.ecs.model;

import com.emc.ecs.api.net.Request;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.model.service.IOnDemandPoller;

/**
 * A part of the model that is kept up to date by polling the MDM: it gives the request of each
 * poll and takes the answer. The poller sends it periodically, and at once on pollNow.
 */
public abstract class RequestPublisher {

	private volatile IOnDemandPoller poller;

	public void setPoller(IOnDemandPoller poller) {
		this.poller = poller;
	}

	/** Asks the poller to poll this now; does nothing before a poller is set. */
	public void pollNow() {
		IOnDemandPoller current = poller;
		if (current != null) {
			current.pollMeNow(this);
		}
	}

	/** @return the request of the next poll, null when there is nothing to ask */
	public abstract Request createRequest();

	/** Takes the answer to a request of {@link #createRequest()}. */
	public abstract void accept(Response response);
}
