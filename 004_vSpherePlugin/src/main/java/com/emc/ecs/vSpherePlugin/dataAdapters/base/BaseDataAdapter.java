/*
 * Answers vSphere data-service queries for one resource type. getData sends each QuerySpec to
 * processQuery, which validates the constraint tree and hands it to processConstraint. That method
 * dispatches to the identity, composite, relational, simple or property handlers, all of which
 * build ResultItems through createResultItem. adjustResultItems then sorts with
 * AlphanumericComperator when an order is given, and cuts the page set by offset and
 * maxResultCount. Subclasses supply the data type, the reference service and the object lookups.
 * The static helpers fill vCenter, ESX and VM names on servers and SDC clients by querying VMware,
 * and the SDC helper runs one fetcher per client on a thread pool.
 */
package com.emc.ecs.vSpherePlugin.dataAdapters.base;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.dataAdapters.client.SdcVmwareDataFetcher;
import com.emc.ecs.vSpherePlugin.dataAdapters.utils.VmwareDataUtils;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.IVMwareService;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.VMwareClient;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.ESX;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;
import com.emc.ecs.vSpherePlugin.uiServices.installWizard.PluginVmwareService;
import com.emc.ecs.vSpherePlugin.uiServices.util.Util;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class BaseDataAdapter implements DataProviderAdapter {

	protected final static EcsLogger _logger = ECSLogFactory.getLogger(BaseDataAdapter.class);

	/**
	 * Matched against a constraint's targetType and against the resource type resolved for an
	 * identity target, so it must use the same type string the query sends.
	 */
	protected abstract String getDataType();

	protected abstract VimObjectReferenceService getObjectRefService();

	protected abstract ModelObject getObject(URI objectUri);

	/**
	 * retrieveFullData is false only when the query name contains "ItemsCount", where just the
	 * number of objects matters.
	 */
	protected abstract List<? extends ModelObject> getAllObjects(boolean retrieveFullData) throws PluginServiceException;

	protected abstract List<ModelObject> getRelatedObjects(URI source, RelationDescriptor relDesc) throws PluginServiceException;

	/**
	 * Yields at most one item, and an empty list when the target is null or getObject returns
	 * null, since createResultItem turns a null model into null.
	 */
	protected List<ResultItem> processObjectIdentityConstraint(ObjectIdentityConstraint idConstraint, PropertySpec[] propertySpecs)
	{
		List<ResultItem> items = new ArrayList<ResultItem>();

		URI uri = (URI)idConstraint.target;

		// create the result item
		if(uri != null) {
			ModelObject modelObject = getObject(uri);
			ResultItem ri = createResultItem(modelObject, propertySpecs);
			if (ri != null)
			{
				items.add(ri);
			}
		}
		return items;
	}

	/**
	 * OR appends each branch's results in order, without removing repeats. AND counts how many
	 * non-composite constraints matched each item and keeps those matched by all of them, then
	 * narrows that list with each nested composite in turn. Example: three nested constraints, one
	 * of them composite, so an item needs a count of 2 before the composite filters it. Counting
	 * relies on ResultItem equals and hashCode.
	 */
	protected List<ResultItem> processCompositeConstraint(CompositeConstraint compositeConstraint,
	PropertySpec[] propertySpecs, List<ResultItem> itemsToFilter, String querySpecName)
	{
		List<ResultItem> resultItems = new ArrayList<ResultItem>();

		if (compositeConstraint.conjoiner == Conjoiner.OR)
		{
			for (Constraint c : compositeConstraint.nestedConstraints)
			{
				List<ResultItem> items = processConstraint(c, propertySpecs, itemsToFilter, querySpecName);
				resultItems.addAll(items);
			}
		}
		else if (compositeConstraint.conjoiner == Conjoiner.AND)
		{
			// The capacity is only a sizing hint; the map grows as needed.
			HashMap<ResultItem, Integer> itemsToCountMap = new HashMap<ResultItem, Integer>(compositeConstraint.nestedConstraints.length);
			List<CompositeConstraint> compositeConstraints = new LinkedList<CompositeConstraint>();

			for (Constraint c : compositeConstraint.nestedConstraints)
			{
				if (c instanceof CompositeConstraint)
				{
					compositeConstraints.add((CompositeConstraint)c);
				} else
				{
					List<ResultItem> items = processConstraint(c, propertySpecs, itemsToFilter, querySpecName);
					for (ResultItem item : items)
					{
						if (!itemsToCountMap.containsKey(item))
						{
							itemsToCountMap.put(item, 1);
						} else
						{
							itemsToCountMap.put(item, itemsToCountMap.get(item) + 1);
						}
					}
				}
			}


			for (Map.Entry<ResultItem, Integer> itemCountEntry : itemsToCountMap.entrySet())
			{
				// we look for all items that have value of counter as the number of non-composite constraints
				// (since each constraint intersects, an item cannot have count of value higher than the number of constraints)
				if (itemCountEntry.getValue().equals(compositeConstraint.nestedConstraints.length - compositeConstraints.size()))
				{
					//we want to run composite constraints on all items that were supposed to fit all non-composite constraints
					//(constraints supply expected data query outputs based on query parameters, so if there are composite constraints,
					//each constraint removes some of the items to fit to the conditions)
					resultItems.add(itemCountEntry.getKey());
				}
			}

			// Each nested composite receives the current survivors as itemsToFilter, so a
			// PropertyConstraint inside it filters only those. If every constraint is composite,
			// the expected count is 0 and no entry has count 0, so the list passed down is empty.
			for (CompositeConstraint compositeConstraineTmp : compositeConstraints) {
				resultItems = processCompositeConstraint(compositeConstraineTmp, propertySpecs, resultItems, querySpecName);
			}
		}
		return resultItems;
	}
	
	/**
	 * Keeps an item only if it has the named property and the value matches. String values match
	 * when they contain the comparable value, ignoring case, so "ScaleIO-01" matches "scaleio".
	 * Other values must be equal. A null input list yields an empty list, which is the case for a
	 * PropertyConstraint reached straight from processQuery.
	 */
	private List<ResultItem> filterByPropertyConstraint(List<ResultItem> itemsToFilter, PropertyConstraint propertyConstraint){
		List<ResultItem> resultItems = new LinkedList<ResultItem>();
		if (itemsToFilter == null)
		{
			return resultItems;
		}
		for (ResultItem itemToFilter : itemsToFilter)
		{
			boolean keepItem = false;
			for (PropertyValue property : itemToFilter.properties)
			{
				if (propertyConstraint.propertyName.equals(property.propertyName))
				{
					if (property.value instanceof String)
					{
						keepItem = ((String)property.value).toLowerCase().contains(((String)propertyConstraint.comparableValue).toLowerCase());
					} else
					{
						keepItem = property.value.equals(propertyConstraint.comparableValue);
					}
					// Only the first property with the matching name decides the result.
					break;
				}
			}
			
			if (keepItem)
			{
				resultItems.add(itemToFilter);
			}
		}
		return resultItems;
	}

	/**
	 * Requires the related-object constraint to be an ObjectIdentityConstraint whose target is a
	 * URI. The relation is looked up by source type, relation name and target type. Both an
	 * unknown source type and any exception from getRelatedObjects give an empty list rather than
	 * a failure.
	 */
	protected List<ResultItem> processRelationalConstraint(RelationalConstraint relationalConstraint, PropertySpec[] propertySpecs)
	{
		List<ResultItem> returnItems = new ArrayList<ResultItem>();

		ObjectIdentityConstraint oiConstraint = (ObjectIdentityConstraint)relationalConstraint.constraintOnRelatedObject;

		Object source = oiConstraint.target;

		String sourceType = getObjectRefService().getResourceObjectType(source);

		if (sourceType == null)
		{
			return returnItems;
		}

		RelationDescriptor relDesc = new RelationDescriptor(sourceType, relationalConstraint.relation,
		relationalConstraint.targetType);

		List<ModelObject> objectsToReturn = null;
		try{
			objectsToReturn = getRelatedObjects((URI)source, relDesc);
			if(objectsToReturn == null)
			{
				return returnItems;
			}
		}
		catch(Exception e)
		{
			_logger.error("Failed to retrieve related objects", e);
			return returnItems;
		}

		for(ModelObject obj : objectsToReturn)
		{
			ResultItem resultItem = createResultItem(obj, propertySpecs);

			if (resultItem != null) {
				returnItems.add(resultItem);
			}
		}

		return returnItems;
	}

	/**
	 * Loads every object of this adapter's type. validateConstraint lets a simple constraint
	 * through only when its targetType equals getDataType, so validated queries always reach the
	 * loading branch.
	 */
	protected List<ResultItem> processSimpleConstraint(Constraint constraint,
	PropertySpec[] propertySpecs, String querySpecName)
	{
		List<ResultItem> items = new ArrayList<ResultItem>();
		List<? extends ModelObject> currentObjects = null;

		if(getDataType().equals(constraint.targetType)) {
			try
			{
				boolean retrieveFullData = !querySpecName.contains("ItemsCount");
				currentObjects = getAllObjects(retrieveFullData);
			}
			catch(PluginServiceException serviceException)
			{
				_logger.error("Failed to retrieve objects", serviceException);
				return items;
			}
		}

		for(ModelObject modelObj : currentObjects) {
			ResultItem resultItem = createResultItem(modelObj, propertySpecs);

			if (resultItem != null) {
				items.add(resultItem);
			}
		}
		return items;
	}
	
	 /**
	  * Returns one ResultSet per QuerySpec, in request order; a spec that fails validation still
	  * takes its slot, with no items.
	  */
	 @Override
	public Response getData(RequestSpec request)
			throws Exception {

        if (request == null) {
            throw new IllegalArgumentException(
                    "request must be non-null.");
        }

        QuerySpec[] querySpecs = request.querySpec;
        List<ResultSet> results = new ArrayList<ResultSet>(querySpecs.length);
        for (QuerySpec qs : querySpecs) {

            ResultSet rs = processQuery(qs);
            results.add(rs);
        }

        Response response = new Response();
        response.resultSet = results.toArray(new ResultSet[0]);
        return response;
	}

	/**
	 * A spec without a resourceSpec or constraint is rejected, and processQuery then returns an
	 * empty ResultSet whose queryName is left unset.
	 */
	private boolean validateQuerySpec(QuerySpec qs)
	{
		if (qs == null)
		{
			return false;
		}
		ResourceSpec resourceSpec = qs.resourceSpec;
		if ((resourceSpec != null) && (resourceSpec.constraint != null))
		{
			return validateConstraint(resourceSpec.constraint);
		}

		return false;
	}

	/**
	 * Relational and property constraints pass unchecked. An identity constraint needs a non-null
	 * target whose resolved type equals getDataType. A composite is valid only if every nested
	 * constraint is, checked recursively. A plain Constraint needs a matching targetType, and
	 * anything else is rejected.
	 */
	private boolean validateConstraint(Constraint constraint)
	{
		if (constraint instanceof RelationalConstraint)
		{
			return true;
		}
		else if (constraint instanceof ObjectIdentityConstraint)
		{
			Object source = ((ObjectIdentityConstraint)constraint).target;

			String sourceType = getObjectRefService().getResourceObjectType(source);

			String currentType = getDataType();

			return (source != null) && currentType.equals(sourceType);
		}
		else if (constraint instanceof CompositeConstraint)
		{
			CompositeConstraint cc = (CompositeConstraint)constraint;
			for (Constraint c : cc.nestedConstraints)
			{
				if (!validateConstraint(c))
				{
					return false;
				}
			}
			return true;
		}
		else if(constraint instanceof PropertyConstraint)
		{
			return true;
		}
		else if (isSimpleConstraint(constraint))
		{
			// check if the allowed type of the containing
			// resource is the same as the current data adapter
			return (getDataType().equals(constraint.targetType));
		}

		return false;
	}
	
	/**
	 * Compares simple class names, so only a class named exactly "Constraint" counts. Subclasses
	 * are caught earlier by the instanceof branches in both callers.
	 */
	private boolean isSimpleConstraint(Object constraint)
	{
		String className = constraint.getClass().getSimpleName();
		return className.equals(Constraint.class.getSimpleName());
	}

	private ResultSet processQuery(QuerySpec qs)
	{

		ResultSet rs = new ResultSet();

		if (!validateQuerySpec(qs))
		{
			return rs;
		}

		List<ResultItem> items = processConstraint(qs.resourceSpec.constraint, qs.resourceSpec.propertySpecs, null, qs.name);
        // The total counts matches before paging: with 50 matches, offset 10 and maxResultCount
        // 20, the total is 50 and 20 items are returned.
        rs.totalMatchedObjectCount = items!= null? items.size() : 0;
        rs.items = adjustResultItems(items, qs.resultSpec);

		rs.queryName = qs.name;
		return rs;
	}

    /**
     * The bounds are computed from the unsorted array, but the whole array is sorted before the
     * copy, so the page follows the requested order. Example: 5 items, offset 3, maxResultCount 10
     * gives endIndex 13, which is clamped to 5, so items 3 and 4 are returned. A null offset means
     * 0, and an offset at or beyond the length, including any offset on an empty list, gives an
     * empty page. A null maxResultCount becomes -1 and means everything after the offset, while 0
     * gives an empty page.
     */
    protected ResultItem[] adjustResultItems(List<ResultItem> itemsList, ResultSpec resultSpec) {
        ResultItem[] items = itemsList.toArray(new ResultItem[itemsList.size()]);

		int offset = (resultSpec.offset != null)? resultSpec.offset.intValue() : 0;

		int startIndex = offset;

		if ((startIndex < 0) || (startIndex >= items.length))
		{
			return new ResultItem[0];
		}

		int maxResultCount = ((resultSpec.maxResultCount != null)? resultSpec.maxResultCount.intValue() : -1);

		if (maxResultCount == 0)
		{
			return new ResultItem[0];
		}

		int endIndex = startIndex + maxResultCount;

		// set the end index with the last item in the set
		// if max count was not set or was set to a too
		// high number
		if ((endIndex >= items.length) || (maxResultCount < 0))
		{
			endIndex = items.length;
		}

		if (resultSpec.order != null)
		{
			Arrays.sort(items, new AlphanumericComperator(resultSpec));
		}
		return Arrays.copyOfRange(items, startIndex, endIndex);
	}
	
	/**
	 * itemsToFilter reaches only the composite and property handlers. An unrecognised constraint
	 * type gives an empty list, so callers never receive null.
	 */
	private List<ResultItem> processConstraint(Constraint constraint,  PropertySpec[] propertySpecs, List<ResultItem> itemsToFilter, String querySpecName)
	{
		List<ResultItem> items = null;

		if (constraint instanceof ObjectIdentityConstraint)
		{
			ObjectIdentityConstraint oic = (ObjectIdentityConstraint)constraint;

			items = processObjectIdentityConstraint(oic, propertySpecs);
		}
		else if (constraint instanceof CompositeConstraint)
		{
			CompositeConstraint cc = (CompositeConstraint)constraint;
			items = processCompositeConstraint(cc, propertySpecs, itemsToFilter, querySpecName);
		}
		else if (constraint instanceof RelationalConstraint)
		{
			RelationalConstraint rc = (RelationalConstraint)constraint;
			items = processRelationalConstraint(rc, propertySpecs);
		}
		else if (isSimpleConstraint(constraint))
		{
			items = processSimpleConstraint(constraint, propertySpecs, querySpecName);
		}
		else if((constraint instanceof PropertyConstraint))
		{
			items = filterByPropertyConstraint(itemsToFilter, (PropertyConstraint)constraint);
		}

		 if (items == null)
		 {
			 items = new ArrayList<ResultItem>();
		 }
		 
		 return items;
	}

	/**
	 * Only requested properties with non-null values are added, so an item can lack some requested
	 * properties. AlphanumericComperator treats an item with no properties as equal to any other.
	 */
	protected ResultItem createResultItem(ModelObject modelObject, PropertySpec[] propertySpecs){

		// Property order follows the HashSet built in convertPropertySpec, not the request order.
		String[] requestedProperties = convertPropertySpec(propertySpecs);
		ResultItem resultItem = new ResultItem();
        if (modelObject == null)
        {
            return null;
        }
		URI uri = modelObject.getUri();
		resultItem.resourceObject = uri;
		List<PropertyValue> propValArr = new ArrayList<PropertyValue>(
				requestedProperties.length);

		for (int i = 0; i < requestedProperties.length; i++) {
			String requestedProperty = requestedProperties[i];
			Object value = modelObject.getProperty(requestedProperty);
			if (value != null) {
				PropertyValue pv = new PropertyValue();
				pv.resourceObject = uri;
				pv.propertyName = requestedProperty;
				pv.value = value;
				propValArr.add(pv);
			}
		}

		resultItem.properties = propValArr.toArray(new PropertyValue[0]);
		return resultItem;
	}

	/**
	 * Merges the names from every spec and drops repeats. Null specs give an empty array, so the
	 * items then carry only their URI.
	 */
	protected String[] convertPropertySpec(PropertySpec[] pSpecs) {

		Set<String> properties = new HashSet<String>();

		if (null != pSpecs) {
			for (PropertySpec pSpec : pSpecs) {
				for (String property : pSpec.propertyNames) {
					properties.add(property);
				}
			}
		}

		return properties.toArray(new String[0]);
	}

	protected void fillVMwareData(Server server, UserSession
			session, IVMwareService vmwareService) {

		List<Server> wrapperList = new ArrayList<Server>();
		wrapperList.add(server);

		fillVMwareData(wrapperList, session, vmwareService);
	}
	
	/**
	 * Walks the session's vCenters and stops once namesFound equals the list size, so a server
	 * that already has an SVM name keeps the loop running. Example: two unnamed servers, vCenter A
	 * resolves one and vCenter B the other, and the next vCenter ends the loop. A failed or null
	 * connection ends the whole loop, so later vCenters are not tried.
	 */
	public static void fillVMwareData(List<Server> servers, UserSession
			session, IVMwareService vmwareService) {

		ServerInfo[] serversInfo = session.serversInfo;
		int namesFound = 0;


		for (ServerInfo serverInfo : serversInfo) {

			if (namesFound == servers.size()) {
				break;
			}
			else if (serverInfo.name == null) {
				continue;
			}

			String cookie = serverInfo.sessionCookie;
			String url = serverInfo.serviceUrl;
			String vCenterName = serverInfo.name;

			VMwareClient client = null;
			try {
				client = vmwareService.connect(url, cookie);
			} catch (Exception e) {
				_logger.error("Was unable to create VMware client for url " + url, e);
			}

			if (client == null) {
				break;
			}

			for (Server server : servers) {
				// Servers already resolved, whether earlier in this loop or before the call, are
				// skipped so that later vCenters handle only the rest.
				if (server.getSvmName() != null && !server.getSvmName().isEmpty())
				{
					continue;
				}
				VM vm = null;
				if(server.getIps() != null)
				{
					// IPs are tried in order, and the first VM found with the "ScaleIO" annotation
					// wins. A RemoteException is logged and the next IP is tried.
					for (String ip : server.getIps())
					{
						try {
							vm = vmwareService.getVirtualMachineInfo(
									client, ip, "ScaleIO");
							if (vm != null) break;
						} catch (RemoteException e) {
							_logger.error(String.format("Failed getting VM info for VM with ip %s and annotation \"ScaleIO\"", ip), e);
						}
					}
				}
					if (vm != null) {

						server.setSvmName(vm.getName());
						server.setEsxName(vm.getHostName());
						server.setvCenterName(vCenterName);		
						namesFound++;
					}
				}
			}
		}


	/**
	 * First runs one SdcVmwareDataFetcher per client in parallel. Then, if queryAllEsxs is set, it
	 * places clients that still have no vCenter name by matching their IP against every ESX host
	 * of every vCenter. If building the vCenter map fails, the fetchers receive null and the
	 * fallback is skipped.
	 */
	public static void fillVMwareDataForSdcs(List<ClientObj> clients, UserSessionService userSessionService, 
			IVMwareService vmwareService, boolean queryAllEsxs, PersistenceService persistenceService){
		
		Map<String, PluginVmwareService> vCenterToPluginVmwareServiceMap = null;
		try {
			vCenterToPluginVmwareServiceMap = Util.getVcenterToPluginVmwareServiceMap(userSessionService, vmwareService, persistenceService.getServerConfig().getVmwareTimeoutInMinutes());
		} catch (PluginServiceException e) {
			_logger.error("Failed to retrieve pluginVmwareService map", e);
		}
		List<Callable<ClientObj>> callables = new LinkedList<Callable<ClientObj>>();
		for(ClientObj sdc : clients){
 			callables.add(new SdcVmwareDataFetcher(vCenterToPluginVmwareServiceMap, sdc));
		}
		
		// The pool size is the client count, capped by the parallelism limit and at least 1.
		// Example: 3 clients with a limit of 8 give 3 threads, and 0 clients give 1 thread.
		// Executors.newFixedThreadPool rejects a limit below 1.
		ExecutorService executor = Executors.newFixedThreadPool(Math.min(Math.max(clients.size(), 1), persistenceService.getParallelismLimit()));
				
		try {
			// invokeAll returns only after every task has finished. get then rethrows the first
			// task failure as an ExecutionException, which ends the loop and is logged.
			List<Future<ClientObj>> futures = executor.invokeAll(callables);
			for(Future<ClientObj> futureRes : futures){
				futureRes.get();
			}
		} catch (InterruptedException e) {
			_logger.error("Error invoking all client object callables",e);
		} catch (ExecutionException e) {
			_logger.error("Error invoking all client object callables",e);
		} finally {
			// Shutting down in finally releases the pool threads even when a task fails or the
			// wait is interrupted.
			executor.shutdown();
		}
		
		if(queryAllEsxs){
			List<ClientObj> notFoundSdcs = new LinkedList<ClientObj>();
			
			for(ClientObj client : clients){
				if(client.getVcName() == null || client.getVcName().isEmpty()){
					notFoundSdcs.add(client);
				}
			}
			
			if(!notFoundSdcs.isEmpty() && vCenterToPluginVmwareServiceMap != null){
				Map<String, ESX> allEsxByIpMap = new HashMap<String, ESX>();
				Map<String, Collection<ESX>> vCenterToHostsMap = new HashMap<String, Collection<ESX>>();
				for(Map.Entry<String, PluginVmwareService> entry : vCenterToPluginVmwareServiceMap.entrySet()){
					try{
						Map<String, ESX> esxByIpMap = VmwareDataUtils.getEsxMapPerNic(entry.getValue().getAllHosts());
						// When two vCenters report the same IP key, putAll lets the later entry
						// replace the earlier one.
						allEsxByIpMap.putAll(esxByIpMap);
						vCenterToHostsMap.put(entry.getKey(), esxByIpMap.values());
					}catch(PluginServiceException e){
						_logger.error("Failed to get all hosts for vCenter " + entry.getKey());
					}
				}
				Map<String, String> hostnameTovCenterMap = new HashMap<String, String>();
				for(Map.Entry<String, Collection<ESX>> entry : vCenterToHostsMap.entrySet()){
					for(ESX host : entry.getValue()){
						// A hostname seen under several vCenters keeps whichever one the HashMap
						// iteration visits last.
						hostnameTovCenterMap.put(host.getName(), entry.getKey());
					}
				}
				for(ClientObj notFoundSdc : notFoundSdcs){
					// An SDC whose IP matches no key keeps its empty vCenter name. For a match,
					// the vCenter is found through the host's name, so the ESX name must be set
					// before it is read back on the next line.
					if(allEsxByIpMap.containsKey(notFoundSdc.getIp())){
						notFoundSdc.setEsxName(allEsxByIpMap.get(notFoundSdc.getIp()).getName());
						notFoundSdc.setVcName(hostnameTovCenterMap.get(notFoundSdc.getEsxName()));
						notFoundSdc.setEsxVersion(allEsxByIpMap.get(notFoundSdc.getIp()).getVersion());
						_logger.debug(String.format("Found that sdc %s is on ESX %s", notFoundSdc.getIp(), notFoundSdc.getEsxName()));
					}
				}
			}
		}
		
	}
}
