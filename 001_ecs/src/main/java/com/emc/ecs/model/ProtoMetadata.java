package com.emc.ecs.model;

import java.util.List;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.ScsiInitiator;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.VTree;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.api.net.gen.ObjectType;
import com.emc.ecs.api.net.gen.QuerySingleObjectResponse;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;
import com.google.inject.Singleton;

/**
 * What the program knows of the protocol's object model: which class each object type is, and
 * which objects an object belongs to (from its parent id fields).
 */
@Singleton
public class ProtoMetadata {

	private static final ImmutableBiMap<ObjectType, Class<? extends Handled>> TYPES = ImmutableBiMap
			.<ObjectType, Class<? extends Handled>> builder()
			.put(ObjectType.SYSTEM_TYPE, com.emc.ecs.api.model.gen.System.class)
			.put(ObjectType.PROTECTION_DOMAIN_TYPE, ProtectionDomain.class)
			.put(ObjectType.STORAGE_POOL_TYPE, StoragePool.class)
			.put(ObjectType.FAULT_SET_TYPE, FaultSet.class)
			.put(ObjectType.SDS_TYPE, Sds.class)
			.put(ObjectType.DEVICE_TYPE, Device.class)
			.put(ObjectType.VOLUME_TYPE, Volume.class)
			.put(ObjectType.VTREE_TYPE, VTree.class)
			.put(ObjectType.SDC_TYPE, Sdc.class)
			.put(ObjectType.SCSI_INITIATOR_TYPE, ScsiInitiator.class)
			.build();

	/** @return the object types, parents before their children */
	public static List<ObjectType> getObjectTypes() {
		return TYPES.keySet().asList();
	}

	public static Class<? extends Handled> getType(ObjectType objectType) {
		return TYPES.get(objectType);
	}

	public static ObjectType getObjectType(Class<? extends Handled> type) {
		return TYPES.inverse().get(type);
	}

	/** @return the class whose simple name this is, null for none of the model's */
	public static Class<? extends Handled> getType(String simpleName) {
		for (Class<? extends Handled> type : TYPES.values()) {
			if (type.getSimpleName().equals(simpleName)) {
				return type;
			}
		}
		return null;
	}

	/** @return the object the answer carries, null for none */
	public static Handled getObject(QuerySingleObjectResponse answer) {
		Handled[] objects = { answer.getSystem(), answer.getProtectionDomain(), answer.getStoragePool(),
				answer.getFaultSet(), answer.getSds(), answer.getDevice(), answer.getVolume(), answer.getVTree(),
				answer.getSdc(), answer.getScsiInitiator() };
		for (Handled object : objects) {
			if (object != null) {
				return object;
			}
		}
		return null;
	}

	/**
	 * @return the objects this one directly belongs to: a device to its SDS and storage pool, an SDS
	 *         to its protection domain and fault set, and so on up to the system
	 */
	public static List<Handle> getParents(Handled object, Long systemId) {
		List<Handle> parents = Lists.newArrayList();
		if (object instanceof ProtectionDomain || object instanceof Sdc || object instanceof ScsiInitiator) {
			parents.add(new Handle(com.emc.ecs.api.model.gen.System.class, systemId));
		} else if (object instanceof StoragePool) {
			add(parents, ProtectionDomain.class, ((StoragePool) object).getProtectionDomainId());
		} else if (object instanceof FaultSet) {
			add(parents, ProtectionDomain.class, ((FaultSet) object).getProtectionDomainId());
		} else if (object instanceof Sds) {
			add(parents, ProtectionDomain.class, ((Sds) object).getProtectionDomainId());
			add(parents, FaultSet.class, ((Sds) object).getFaultSetId());
		} else if (object instanceof Device) {
			add(parents, Sds.class, ((Device) object).getSdsId());
			add(parents, StoragePool.class, ((Device) object).getStoragePoolId());
		} else if (object instanceof Volume) {
			add(parents, StoragePool.class, ((Volume) object).getStoragePoolId());
		} else if (object instanceof VTree) {
			add(parents, StoragePool.class, ((VTree) object).getStoragePoolId());
		}
		return parents;
	}

	private static void add(List<Handle> parents, Class<? extends Handled> type, Long id) {
		if (id != null) {
			parents.add(new Handle(type, id));
		}
	}
}
