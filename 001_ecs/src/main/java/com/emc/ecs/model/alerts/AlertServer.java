/*
 * Keeps two sources of alerts: model alerts, rebuilt whole at each ModelUpdateCompleteEvent from
 * each object's state, and counter alerts per storage pool, replaced at each IMatrixRow for that
 * pool. getAlerts and the change events both work on the union of the two. Each handler computes
 * its new alerts without the lock, then, under the monitor, takes the union before the change,
 * applies the change, and publishes the difference. The model handler also renews the counter
 * subscriptions for the storage pools present in that update, and drops counter alerts of pools
 * that left the model.
 */
package com.emc.ecs.model.alerts;

import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.engio.mbassy.listener.Handler;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.ClusterMode;
import com.emc.ecs.api.model.gen.ClusterState;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.ErrorState;
import com.emc.ecs.api.model.gen.LicenseSpecialValues;
import com.emc.ecs.api.model.gen.MdmConnectionState;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.ProtectionDomainState;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.model.StructuralDataModel;
import com.emc.ecs.model.events.AlertAddedEvent;
import com.emc.ecs.model.events.AlertRemovedEvent;
import com.emc.ecs.model.events.ModelUpdateCompleteEvent;
import com.emc.ecs.model.matrix.FastChangingPropertyModel;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.emc.ecs.model.matrix.PollingResult;
import com.emc.ecs.model.matrix.Subscription;
import com.emc.ecs.model.alerts.IAlert.AlertType;
import com.emc.ecs.model.alerts.IAlert.Severity;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Computes the alerts from the model after each structure poll, and from the storage pools'
 * capacity counters (which it subscribes to) after each counter poll. Each alert that starts or
 * stops holding is published on the @Core bus as AlertAddedEvent or AlertRemovedEvent.
 */
@Singleton
public class AlertServer {

	/** Days of license left from which the license is about to expire. */
	static final long LICENSE_WARNING_DAYS = 30;
	/** The most SDCs a system takes. */
	static final int MAX_SDC_COUNT = 1024;
	/**
	 * Percent thresholds used when there is no System or it sets no value of its own.
	 */
	private static final int DEFAULT_HIGH_THRESHOLD = 80;
	private static final int DEFAULT_CRITICAL_THRESHOLD = 90;
	/**
	 * The four counters subscribed for each storage pool; the IMatrixRow handler reads each of
	 * them.
	 */
	private static final Set<Property> POOL_COUNTERS = EnumSet.of(Property.CAPACITY_IN_USE_IN_KB,
			Property.CAPACITY_LIMIT_IN_KB, Property.FAILED_CAPACITY_IN_KB, Property.DEGRADED_FAILED_CAPACITY_IN_KB);

	private final IEventBus bus;
	private final StructuralDataModel model;
	private final FastChangingPropertyModel matrix;
	/**
	 * Reassigned whole on each model update rather than edited; reads and writes of both alert
	 * fields happen under the monitor.
	 */
	private Set<IAlert> modelAlerts = Sets.newHashSet();
	/**
	 * One entry per pool that has sent a counter row, possibly an empty set, until the pool leaves
	 * the model.
	 */
	private final Map<Handle, Set<IAlert>> counterAlerts = Maps.newHashMap();

	@Inject
	public AlertServer(@Core IEventBus bus, StructuralDataModel model, FastChangingPropertyModel matrix) {
		this.bus = bus;
		this.model = model;
		this.matrix = matrix;
		// Subscribing comes first; then, if the model already holds a poll, the handler runs once
		// at once so alerts exist without waiting for the next structure poll.
		bus.subscribe(this);
		if (model.isModelInitializationComplete()) {
			handle(new ModelUpdateCompleteEvent());
		}
	}

	public synchronized AlertReport getAlerts() {
		// A fresh union each call; AlertReport keeps its own immutable copy.
		return new AlertReport(all());
	}

	@Handler
	public void handle(ModelUpdateCompleteEvent event) {
		Set<IAlert> alerts = Sets.newHashSet();
		// All subscriptions are dropped and re-added for each storage pool in this poll, so
		// deleted pools stop receiving counter rows.
		matrix.removeAllSubscriptions(this);
		for (Handled object : model.getObjects()) {
			check(object, alerts);
			if (object instanceof StoragePool) {
				matrix.addSubscription(this, new Subscription(object.getHandle(), POOL_COUNTERS));
			}
		}
		synchronized (this) {
			Set<IAlert> before = all();
			modelAlerts = alerts;
			// Dropping the counter alerts of vanished pools here, inside the same before/after
			// window, makes publish send AlertRemovedEvents for them.
			counterAlerts.keySet().removeIf(pool -> model.getObject(pool) == null);
			publish(before);
		}
	}

	@Handler
	public void handle(IMatrixRow row) {
		// Rows for anything but a storage pool still in the model are ignored.
		if (row.getHandle().getType() != StoragePool.class || model.getObject(row.getHandle()) == null) {
			return;
		}
		Set<IAlert> alerts = Sets.newHashSet();
		Handle pool = row.getHandle();
		if (positive(row.get(Property.FAILED_CAPACITY_IN_KB))) {
			alerts.add(new Alert(AlertType.FAILED_CAPACITY, Severity.ALERT_HIGH, pool));
		}
		if (positive(row.get(Property.DEGRADED_FAILED_CAPACITY_IN_KB))) {
			alerts.add(new Alert(AlertType.DEGRADED_FAILED_CAPACITY, Severity.ALERT_MEDIUM, pool));
		}
		PollingResult used = row.get(Property.CAPACITY_IN_USE_IN_KB);
		PollingResult limit = row.get(Property.CAPACITY_LIMIT_IN_KB);
		// A positive limit rules out division by zero. For example, used 850 of limit 1000 gives
		// 85 percent: below the default 90 critical, at least the default 80 high, so only
		// CAPACITY_ABOVE_HIGH_THRESHOLD is raised.
		if (positive(limit) && used != null && used.getCounter() != null) {
			com.emc.ecs.api.model.gen.System system = model.getRoot();
			double percent = 100.0 * used.getCounter() / limit.getCounter();
			if (percent >= orDefault(system == null ? null : system.getCapacityAlertCriticalThresholdPercent(),
					DEFAULT_CRITICAL_THRESHOLD)) {
				alerts.add(new Alert(AlertType.CAPACITY_ABOVE_CRITICAL_THRESHOLD, Severity.ALERT_HIGH, pool));
			} else if (percent >= orDefault(system == null ? null : system.getCapacityAlertHighThresholdPercent(),
					DEFAULT_HIGH_THRESHOLD)) {
				alerts.add(new Alert(AlertType.CAPACITY_ABOVE_HIGH_THRESHOLD, Severity.ALERT_MEDIUM, pool));
			}
		}
		synchronized (this) {
			Set<IAlert> before = all();
			// Replaces the pool's whole set, so a condition that no longer holds drops out and is
			// reported as removed.
			counterAlerts.put(pool, alerts);
			publish(before);
		}
	}

	private void check(Handled object, Set<IAlert> alerts) {
		Handle handle = object.getHandle();
		if (object instanceof com.emc.ecs.api.model.gen.System) {
			com.emc.ecs.api.model.gen.System system = (com.emc.ecs.api.model.gen.System) object;
			Long daysLeft = system.getLicenseInfo() == null ? null : system.getLicenseInfo().getCapacityTimeLeftInDays();
			// The special expired value is tested first; otherwise 0 to 30 days inclusive raises
			// the warning, and any other negative value raises nothing.
			if (daysLeft != null && daysLeft == LicenseSpecialValues.LICENSE_EXPIRED.number) {
				alerts.add(new Alert(AlertType.LICENSE_EXPIRED, Severity.ALERT_HIGH, handle));
			} else if (daysLeft != null && daysLeft >= 0 && daysLeft <= LICENSE_WARNING_DAYS) {
				alerts.add(new Alert(AlertType.LICENSE_ABOUT_TO_EXPIRE, Severity.ALERT_MEDIUM, handle));
			}
			// Raised only in cluster mode, when the cluster state is anything other than normal.
			if (system.getMdmMode() == ClusterMode.CLUSTER_MODE && system.getMdmClusterState() != ClusterState.CLUSTERED_NORMAL) {
				alerts.add(new Alert(AlertType.MDM_CLUSTER_DEGRADED, Severity.ALERT_HIGH, handle));
			}
			// Counts the system's Sdc relation set in the model, so it reflects the latest
			// structure poll.
			if (model.getSetSize(handle, Sdc.class) >= MAX_SDC_COUNT) {
				alerts.add(new Alert(AlertType.SDC_MAX_COUNT, Severity.ALERT_MEDIUM, handle));
			}
		} else if (object instanceof ProtectionDomain) {
			ProtectionDomainState state = ((ProtectionDomain) object).getProtectionDomainState();
			// A null state raises no alert.
			if (state != null && state != ProtectionDomainState.PROTECTION_DOMAIN_ACTIVE) {
				alerts.add(new Alert(AlertType.PROTECTION_DOMAIN_INACTIVE, Severity.ALERT_MEDIUM, handle));
			}
		} else if (object instanceof Sds && ((Sds) object).getMdmConnectionState() == MdmConnectionState.MDM_DISCONNECTED) {
			alerts.add(new Alert(AlertType.SDS_DISCONNECTED, Severity.ALERT_HIGH, handle));
		} else if (object instanceof Device && ((Device) object).getErrorState() == ErrorState.ERROR) {
			alerts.add(new Alert(AlertType.DEVICE_ERROR, Severity.ALERT_HIGH, handle));
		} else if (object instanceof Sdc && ((Sdc) object).getMdmConnectionState() == MdmConnectionState.MDM_DISCONNECTED) {
			alerts.add(new Alert(AlertType.SDC_DISCONNECTED, Severity.ALERT_LOW, handle));
		}
	}

	private static boolean positive(PollingResult result) {
		// A missing result or counter counts as not positive.
		return result != null && result.getCounter() != null && result.getCounter() > 0;
	}

	private static int orDefault(Integer value, int defaultValue) {
		return value == null ? defaultValue : value;
	}

	private Set<IAlert> all() {
		// Model and counter alerts that are equal merge into one entry of the union.
		Set<IAlert> alerts = Sets.newHashSet(modelAlerts);
		for (Set<IAlert> pool : counterAlerts.values()) {
			alerts.addAll(pool);
		}
		return alerts;
	}

	private void publish(Set<IAlert> before) {
		Set<IAlert> after = all();
		// Removals are published before additions; both differences rely on Alert equality of
		// type, severity and handle.
		for (IAlert alert : Sets.difference(before, after)) {
			bus.publish(new AlertRemovedEvent(alert));
		}
		for (IAlert alert : Sets.difference(after, before)) {
			bus.publish(new AlertAddedEvent(alert));
		}
	}

	/**
	 * Two alerts are equal when type, severity and handle all match; this identity decides which
	 * alerts publish reports as added or removed.
	 */
	private static final class Alert implements IAlert {

		private final AlertType type;
		private final Severity severity;
		private final Handle affected;

		Alert(AlertType type, Severity severity, Handle affected) {
			this.type = type;
			this.severity = severity;
			this.affected = affected;
		}

		@Override
		public Severity getSeverity() {
			return severity;
		}

		@Override
		public AlertType getAlertType() {
			return type;
		}

		@Override
		public Handle getAffectedObject() {
			return affected;
		}

		@Override
		public int compareTo(IAlert other) {
			// Severity's declaration order puts ALERT_HIGH first, so the highest alerts sort
			// first, then by type, then by the handle's text.
			int order = severity.compareTo(other.getSeverity());
			order = order != 0 ? order : type.compareTo(other.getAlertType());
			return order != 0 ? order : affected.toString().compareTo(other.getAffectedObject().toString());
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Alert && ((Alert) obj).type == type && ((Alert) obj).severity == severity
					&& ((Alert) obj).affected.equals(affected);
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, severity, affected);
		}

		@Override
		public String toString() {
			return severity + " " + type + " " + affected;
		}
	}
}
