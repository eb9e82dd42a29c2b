/*
 * Runs as a Guava idle service. startUp hands the service to both models and subscribes it to the
 * @Core bus. Authentication resets both models and the per-session state, then schedules
 * structure-then-counters polls on one daemon thread. Connection events cancel that schedule or
 * restart it, and a poison pill ends polling until the next authentication. On-demand polls run on
 * the same thread as the periodic ones, so no two polls ever overlap. Each poll waits a bounded
 * time for its answer and handles success, refusal of the user and other codes separately.
 */
package com.emc.ecs.model.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.Request;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.QueryMultipleObjectsResponse;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.RequestPublisher;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.alerts.AlertServer;
import com.emc.ecs.model.events.LoggedOnUserModifiedEvent;
import com.emc.ecs.model.events.SystemMismatchEvent;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.net.events.AppLoadingEvent;
import com.emc.ecs.net.events.AuthenticationEvent;
import com.emc.ecs.net.events.ConnectionEvent;
import com.emc.ecs.ui.events.PoisonPillEvent;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

/**
 * Keeps the model up to date while a user is logged in: once authenticated it polls the structure
 * (into the StructuralDataModel) and then the subscribed counters (into the
 * FastChangingPropertyModel) at the polling interval, and at once when they ask. It pauses while the
 * connection is lost and stops at logout. After the first structure poll of a session it publishes
 * AppLoadingEvent.Loaded; when a poll answers for another system than the session's, it publishes
 * SystemMismatchEvent and leaves the model as it is.
 */
@Singleton
public class ModelService extends AbstractIdleService implements IOnDemandPoller {

	private final static Logger log = LoggerFactory.getLogger(ModelService.class);

	private static final int DEFAULT_POLLING_INTERVAL_MS = 5000;
	private static final long ANSWER_TIMEOUT_SECS = 30;

	private final IEventBus bus;
	private final CommandService commandService;
	private final StructuralDataModel model;
	private final FastChangingPropertyModel matrix;
	private final Long configuredSystemId;
	/**
	 * A single thread runs every poll, periodic and on demand, one after another, so a model never
	 * gets two accept calls at once.
	 */
	private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "model-poller");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Guarded by the instance lock; start, stop and setPollingInterval all hold it.
	 */
	private ScheduledFuture<?> polling;
	private int pollingInterval = DEFAULT_POLLING_INTERVAL_MS;
	private volatile boolean authenticated;
	private volatile boolean loaded;
	/**
	 * Whether the last structure answer mismatched, so SystemMismatchEvent goes out once per run
	 * of mismatching answers.
	 */
	private volatile boolean mismatch;
	/**
	 * The session's system: the configured one, or null until the first structure answer names it.
	 */
	private volatile Long systemId;

	@Inject
	public ModelService(@Core IEventBus bus, CommandService commandService, StructuralDataModel model,
			FastChangingPropertyModel matrix, AlertServer alertServer, @Nullable @Named("system-id") Long systemId) {
		this.bus = bus;
		this.commandService = commandService;
		this.model = model;
		this.matrix = matrix;
		this.configuredSystemId = systemId;
	}

	@Override
	protected void startUp() {
		// Hands the service to both models, so they can ask for an immediate poll through
		// pollMeNow.
		model.setPoller(this);
		matrix.setPoller(this);
		bus.subscribe(this);
	}

	@Override
	protected void shutDown() {
		bus.unsubscribe(this);
		// The schedule is cancelled first; shutdownNow then interrupts a poll still running, and
		// pollAll sees the interrupt and skips the counters.
		stop();
		poller.shutdownNow();
	}

	/** @param intervalMs the time between polls, null for the default */
	public synchronized void setPollingInterval(Integer intervalMs) {
		// Null, zero or negative give the default: setPollingInterval(0) polls every 5000 ms. A
		// running schedule restarts at once with the new delay and an immediate poll.
		pollingInterval = intervalMs == null || intervalMs <= 0 ? DEFAULT_POLLING_INTERVAL_MS : intervalMs;
		if (polling != null) {
			start();
		}
	}

	/** Polls the structure and the counters now. */
	public void pollNow() {
		// Ignored before authentication and after a poison pill; otherwise queued behind any poll
		// already running.
		if (authenticated) {
			poller.execute(this::pollAll);
		}
	}

	@Override
	public void pollMeNow(RequestPublisher polled) {
		if (authenticated) {
			poller.execute(() -> poll(polled));
		}
	}

	@Handler
	public void handle(AuthenticationEvent event) {
		if (event == AuthenticationEvent.Authenticated) {
			// Both models and the flags are reset before authenticated and start, so the first
			// poll of the new session fills a clean model and publishes Loaded again.
			model.clear();
			matrix.clear();
			loaded = false;
			mismatch = false;
			// Back to the configured value, so without one a new session adopts whatever system
			// first answers.
			systemId = configuredSystemId;
			authenticated = true;
			start();
		}
	}

	@Handler
	public void handle(ConnectionEvent event) {
		if (event.getState() == ConnectionEvent.ConnectionState.Connected) {
			if (authenticated) {
				// The model is kept across a reconnect; polling just resumes with an immediate
				// poll.
				start();
			}
		} else {
			// Every other state pauses polling but leaves authenticated set, so the next Connected
			// resumes it.
			stop();
		}
	}

	@Handler
	public void handle(PoisonPillEvent event) {
		// After this, on-demand requests do nothing and Connected events don't restart polling
		// until the next authentication.
		authenticated = false;
		stop();
	}

	private synchronized void start() {
		// Cancels the old schedule first, so there is never more than one.
		stop();
		// Fixed delay counts from the end of each poll, so a slow answer of up to 30 s postpones
		// the next poll instead of stacking them.
		polling = poller.scheduleWithFixedDelay(this::pollAll, 0, pollingInterval, TimeUnit.MILLISECONDS);
	}

	private synchronized void stop() {
		if (polling != null) {
			polling.cancel(false);
			polling = null;
		}
	}

	private void pollAll() {
		poll(model);
		// Set by shutdownNow or restored by poll after an InterruptedException; either way the
		// counters aren't polled.
		if (!Thread.currentThread().isInterrupted()) {
			poll(matrix);
		}
	}

	private void poll(RequestPublisher polled) {
		// Null means nothing to ask, such as counters with no subscriptions.
		Request request = polled.createRequest();
		if (request == null) {
			return;
		}
		try {
			// Waits at most 30 s; a timeout lands in the generic catch and is only logged.
			CommandResult<Response> result = commandService.<Response> serve(request).get(ANSWER_TIMEOUT_SECS,
					TimeUnit.SECONDS);
			ResultCode code = result.getResultCode();
			if (code == ResultCode.SUCCESS && result.getResponse() != null) {
				// Only structure answers are checked for their system; a mismatching one returns
				// before accept, so the model keeps its last state.
				if (polled == model && !isSessionSystem(((QueryMultipleObjectsResponse) result.getResponse()).getSystemID())) {
					return;
				}
				polled.accept(result.getResponse());
				// Loaded goes out once per session, after the first structure answer is accepted.
				if (polled == model && !loaded) {
					loaded = true;
					bus.publish(AppLoadingEvent.Loaded);
				}
			} else if (code == ResultCode.AUTHENTICATION_FAILED || code == ResultCode.PERMISSION_DENIED) {
				bus.publish(new LoggedOnUserModifiedEvent());
			} else {
				log.warn("{} answered {}", request.getClass().getSimpleName(), code);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so pollAll skips the rest of the cycle.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			log.warn("Poll of " + request.getClass().getSimpleName() + " failed", e);
		}
	}

	/** @return whether the answer is of the session's system; the first answer decides which that is */
	private boolean isSessionSystem(Long answered) {
		// With none configured, the first answer decides: a first answer of 7 sets 7; a later 8
		// publishes the event once; further 8s stay silent; a 7 clears the mismatch, so the next 8
		// publishes again.
		if (systemId == null) {
			systemId = answered;
		}
		// A null session system, kept when the answer carries no id either, matches every answer.
		boolean same = systemId == null || systemId.equals(answered);
		if (!same && !mismatch) {
			log.warn("Polled system {} instead of {}", answered, systemId);
			bus.publish(new SystemMismatchEvent());
		}
		mismatch = !same;
		return same;
	}
}
