/*
 * Drives StoragePoolDataAdapter through the vSphere client data query API twice: once asking for a
 * pool by its own URI, and once through the storagePool relation of a volume's URI. The MdmService
 * behind the adapter is a dynamic proxy that returns the test pool for only the two lookups and
 * ids these paths need, so any other call fails the test.
 */
package com.emc.ecs.vSpherePlugin.dataAdapters.storagePool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.emc.ecs.vSpherePlugin.dataAdapters.base.ObjectUriResolver;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSpec;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class StoragePoolDataAdapterTest
{
	private final StoragePoolObj pool = new StoragePoolObj(7L, 3L, "sp1", true, "CACHED");
	private final Volume volume = new Volume(7L, 42L, "vol1", 3L, 8388608L, false);
	private final ObjectUriResolver resolver = new ObjectUriResolver();

	/** Answers what the adapter asks for this test's pool and volume ids only. */
	private final MdmService mdm = (MdmService) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { MdmService.class }, (proxy, method, args) -> {
				// args is null for a method without parameters. The list form lets the exact
				// arguments, in order, be compared with one equals.
				List<Object> ids = args == null ? null : Arrays.asList(args);
				switch (method.getName()) {
				// Returns the pool only for the arguments (7, 3), the pool's first two constructor
				// values in that order. The by-URI query therefore finds the pool only if the
				// adapter passes exactly those ids, read from the URI.
				case "getStoragePoolById": return ids.equals(Arrays.asList(7L, 3L)) ? pool : null;
				case "getStoragePoolForVolume": return ids.equals(Arrays.asList(7L, 42L)) ? pool : null;
				// Any other MdmService method throws, so the adapter must answer both queries with
				// these two lookups alone.
				default: throw new UnsupportedOperationException(method.getName());
				}
			});

	/**
	 * The first argument tells the adapter the resource type of a reference by reading that type
	 * from the URI with the same resolver.
	 */
	private final StoragePoolDataAdapter adapter = new StoragePoolDataAdapter(
			ref -> resolver.getResourceType((URI) ref), resolver, mdm);

	@Test
	void answersTheHostsQueriesForAPoolByItsUriAndFromItsVolume() throws Exception
	{
		ObjectIdentityConstraint byPool = identity(pool.getUri());
		ResultItem item = query(byPool, "name", "useRmCache");
		assertEquals(pool.getUri(), item.resourceObject);
		assertEquals("sp1", property(item, "name"));
		assertEquals(true, property(item, "useRmCache"));

		// Asks for the pool related to the volume. The adapter must turn the volume's URI into
		// getStoragePoolForVolume(7, 42) and return the pool's URI as the item.
		RelationalConstraint fromVolume = new RelationalConstraint();
		fromVolume.relation = "storagePool";
		fromVolume.targetType = "ecs:StoragePool";
		fromVolume.constraintOnRelatedObject = identity(volume.getUri());
		assertEquals(pool.getUri(), query(fromVolume, "name").resourceObject);
	}

	private static ObjectIdentityConstraint identity(URI uri)
	{
		ObjectIdentityConstraint c = new ObjectIdentityConstraint();
		c.target = uri;
		return c;
	}

	private ResultItem query(Constraint constraint, String... properties) throws Exception
	{
		QuerySpec qs = new QuerySpec();
		qs.name = "q";
		qs.resourceSpec = new ResourceSpec();
		qs.resourceSpec.constraint = constraint;
		qs.resourceSpec.propertySpecs = new PropertySpec[] { new PropertySpec() };
		qs.resourceSpec.propertySpecs[0].propertyNames = properties;
		qs.resultSpec = new ResultSpec();
		RequestSpec request = new RequestSpec();
		request.querySpec = new QuerySpec[] { qs };
		// Reads the first result set, the one for the single query spec, and requires exactly one
		// item in it.
		ResultItem[] items = adapter.getData(request).resultSet[0].items;
		assertEquals(1, items.length);
		return items[0];
	}

	private static Object property(ResultItem item, String name)
	{
		// get() throws if the adapter left the property out, which fails the test.
		return Arrays.stream(item.properties).filter(p -> p.propertyName.equals(name)).findFirst().get().value;
	}
}
