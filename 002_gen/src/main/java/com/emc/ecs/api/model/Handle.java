package com.emc.ecs.api.model;

import java.util.Objects;

/**
 * Names one object of the cluster by its type and id. The id may be null (the one System).
 */
public class Handle {

	private final Class<? extends Handled> type;
	private final Long id;

	public Handle(Class<? extends Handled> type, Long id) {
		this.type = type;
		this.id = id;
	}

	public Class<? extends Handled> getType() {
		return type;
	}

	public Long getId() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Handle)) {
			return false;
		}
		Handle other = (Handle) obj;
		return Objects.equals(type, other.type) && Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, id);
	}

	@Override
	public String toString() {
		return type.getSimpleName() + ":" + id;
	}
}
