package com.emc.ecs.vSpherePlugin.dataAdapters.base;

/**
 * A relation asked for by a relational constraint: the type of the source object, the relation's
 * name and the type of the objects it leads to.
 */
public class RelationDescriptor {
	public final String sourceType;
	public final String name;
	public final String targetType;

	public RelationDescriptor(String sourceType, String name, String targetType) {
		this.sourceType = sourceType;
		this.name = name;
		this.targetType = targetType;
	}
}
