/*
 * Builds one object of each MDM model type with the same two ids, 7 and 42. It checks that
 * ObjectUriResolver reads the resource type, the server guid "7" and the object id "42" back from
 * each object's URI. It also requires each object to answer the "name" property with a String.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.dataAdapters.base.ObjectUriResolver;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet.FaultSetObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainForWizard;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice.SdsDevice;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModelObjectUriTest
{
	@Test
	void theResolverReadsTypeClusterAndObjectIdBackFromEachObjectsUriAndNameIsServed()
	{
		List<ModelObject> objects = Arrays.asList(
				new ClientObj(7L, 42L, "sdc", "10.0.0.1", false, true),
				new Server(7L, 42L, "sds", null, 0L),
				new SdsDevice(7L, 42L, "dev", "/dev/sdb", 1L, 0L),
				new StoragePoolObj(7L, 42L, "sp", false, null),
				new Volume(7L, 42L, "vol", 1L, 0L, false),
				new ProtectionDomainObj(7L, 42L, "pd"),
				new ProtectionDomainForWizard(7L, 42L, "pd", null, null),
				new FaultSetObj(7L, 42L, "fs"));
		// Matched to the objects by index; both protection domain classes map to the same
		// ecs:ProtectionDomain type.
		List<String> types = Arrays.asList("ecs:Client", "ecs:Server", "ecs:SdsDevice", "ecs:StoragePool",
				"ecs:Volume", "ecs:ProtectionDomain", "ecs:ProtectionDomain", "ecs:FaultSet");
		ObjectUriResolver resolver = new ObjectUriResolver();
		for (int i = 0; i < objects.size(); i++) {
			ModelObject o = objects.get(i);
			assertEquals(types.get(i), resolver.getResourceType(o.getUri()));
			assertEquals("7", resolver.getServerGuid(o.getUri()));
			assertEquals("42", resolver.getObjectId(o.getUri()));
			// instanceof is false for null, so this check also fails when the name is missing.
			assertTrue(o.getProperty("name") instanceof String);
		}
	}
}
