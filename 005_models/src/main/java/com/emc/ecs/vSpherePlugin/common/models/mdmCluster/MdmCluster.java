/*
 * Holds one MDM cluster's connection and status data: its credentials, client, server, device and
 * volume counts, actor addresses and ports, and the names of the machines and hosts behind each
 * role. Callers can read fields through plain getters, or look them up by string key through
 * getProperty, which pairs with the type id that getType returns. Each constructor fills a
 * different subset: full status, a single management address with a plain password, stored
 * encrypted credentials, or a list of addresses with a plain password. getName falls back to
 * addresses when no name is set, and clone copies the stored fields into a new instance.
 */
package com.emc.ecs.vSpherePlugin.common.models.mdmCluster;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class MdmCluster extends ModelObject {

	/**
	 * Type id returned by getType for every instance, whatever constructor built it.
	 */
	private static final String MDM_CLUSTER_TYPE = "ecs:Mdm";
	/**
	 * Keys accepted by getProperty, matched with case-sensitive equals, so a caller must spell
	 * them exactly as here; each key leads to one getter or computed value.
	 */
	private static final String NAME = "name";
	private static final String CLUSTER_STATE = "clusterState";
	private static final String MDM_MODE = "mdmMode";
	private static final String SYSTEM_VERSION = "systemVersionName";
	private static final String CLIENT_COUNT = "clientCount";
	private static final String CONNECTED_CLIENT_COUNT = "connectedClientCount";
	private static final String SERVERS_COUNT = "serversCount";
	private static final String DEVICES_COUNT = "devicesCount";
	private static final String VOLUMES_COUNT = "volumesCount";
	private static final String MDM_MANAGEMENT_IPS = "mdmManagementIps";
	private static final String PRIMARY_MDM_ACTOR_IPS = "primaryMdmActorIps";
	private static final String SECONDARY_MDM_ACTOR_IPS = "secondaryMdmActorIps";
	private static final String TIEBREAKER_MDM_IPS = "tiebreakerMdmIps";
	private static final String MDM_MANAGEMENT_PORT = "mdmManagementPort";
	private static final String PRIMARY_MDM_ACTOR_PORT = "primaryMdmActorPort";
	private static final String SECONDARY_MDM_ACTOR_PORT = "secondaryMdmActorPort";
	private static final String TIEBREAKER_MDM_ACTOR_PORT = "tiebreakerMdmActorPort";
	private static final String PRIMARY_MDM_SVM_NAME = "primaryMdmSvmName";
	private static final String SECONDARY_MDM_SVM_NAME = "secondaryMdmSvmName";
	private static final String TIEBREAKER_MDM_SVM_NAME = "tiebreakerMdmSvmName";
	private static final String PRIMARY_MDM_ESX_NAME = "primaryMdmEsxName";
	private static final String SECONDARY_MDM_ESX_NAME = "secondaryMdmEsxName";
	private static final String TIEBREAKER_MDM_ESX_NAME = "tiebreakerMdmEsxName";
	/**
	 * IS_CONNECTED, IS_IM_REGISTERED and IS_IM_NOT_REGISTERED have no backing field; getProperty
	 * computes them from clusterState and imIp at lookup time.
	 */
	private static final String IS_CONNECTED = "isConnected";
	private static final String READ_ONLY_MODE = "readOnlyMode";
	private static final String IS_IM_REGISTERED = "isImRegistered";
	private static final String IS_IM_NOT_REGISTERED = "isImNotRegistered";
	private static final String ID_AS_STRING = "idAsString";
	private static final String IM_IP = "imIp";
	private static final String IM_SVM_NAME = "imSvmName";
	private static final String IM_ESX_NAME = "imEsxName";
	/**
	 * The one clusterState value that isConnected treats as disconnected; any other state string,
	 * including an empty one, counts as connected.
	 */
	private static final String CLUSTER_DISCONNECTED = "CLUSTER_DISCONNECTED";
	
	/**
	 * Public license type values; licenseType is a plain String and its setter and constructor
	 * store whatever they are given without checking it against these.
	 */
	public static final String LICENSE_INITIAL_LIMITED_TIME = "limitTimeLicense";
	public static final String LICENSE_INITIAL_LIMITED_CAPACITY = "limitCapacityLicense";
	public static final String LICENSE_NOT_INITIAL = "fixedLicense";

	private String name;
	private String clusterState;
	private String mdmMode;
	private String systemVersionName;
	/**
	 * Filled from id in the full status constructor and copied by clone; the other constructors
	 * leave it null unless setIdAsString is called.
	 */
	private String idAsString;
	private Boolean readOnlyMode;
	
	private String licenseType;

	// Encrypted pwd
	private String username;
	/**
	 * Constructors fill either this plain password or the encrypted triple of encryptedPassword,
	 * masterPassword and salt; nothing in this class derives one form from the other.
	 */
	private String decryptedPassword;
	private String encryptedPassword;
	private String masterPassword;
	private String salt;

	private Long clientCount;
	private Long connectedClientCount;
	private Long serversCount;
	private Long devicesCount;
	/**
	 * Capacity in kilobytes; it has no getProperty key, so it is read only through its getter.
	 */
	private Long totalCapacityInKb;
	private Long volumesCount;
	/**
	 * The four address lists are held by reference: setters, getters and constructors neither copy
	 * nor wrap them, so changes a caller makes to a passed or returned list show up in this
	 * object.
	 */
	private List<String> mdmManagementIps;
	private List<String> primaryMdmActorIps;
	private List<String> secondaryMdmActorIps;
	private List<String> tiebreakerMdmIps;

	private Integer mdmManagementPort;
	private Integer primaryMdmActorPort;
	private Integer secondaryMdmActorPort;
	private Integer tiebreakerMdmActorPort;

	private String primaryMdmSvmName;
	private String secondaryMdmSvmName;
	private String tiebreakerMdmSvmName;
	private String primaryMdmEsxName;
	private String secondaryMdmEsxName;
	private String tiebreakerMdmEsxName;
	
	/**
	 * Host data for the registered IM; getProperty reports the cluster as IM-registered exactly
	 * when imIp is non-null.
	 */
	private String imSvmName;
	private String imEsxName;
	private String imIp;

	/**
	 * Set only by the full status constructor and its setter.
	 */
	private Long installId;

	public String getIdAsString() {
		return idAsString;
	}

	public void setIdAsString(String idAsString) {
		this.idAsString = idAsString;
	}
	
	public String getName() {
		if (this.name != null && !this.name.isEmpty()) {
			return this.name;
		} else if (this.primaryMdmActorIps != null
				&& !this.primaryMdmActorIps.isEmpty()) {
			return this.primaryMdmActorIps.get(0);
		} else if (this.mdmManagementIps != null
				&& !this.mdmManagementIps.isEmpty()) {
			return this.mdmManagementIps.get(0);
		}
		return null;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getImIp() {
		return imIp;
	}
	
	public void setImIp(String imIp) {
		this.imIp = imIp;
	}

	public String getClusterState() {
		return clusterState;
	}

	public void setClusterState(String clusterState) {
		this.clusterState = clusterState;
	}

	public String getMdmMode() {
		return mdmMode;
	}

	public void setMdmMode(String mdmMode) {
		this.mdmMode = mdmMode;
	}

	public String getSystemVersionName() {
		return systemVersionName;
	}

	public void setSystemVersionName(String systemVersionName) {
		this.systemVersionName = systemVersionName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDecryptedPassword() {
		return decryptedPassword;
	}

	public void setDecryptedPassword(String decryptedPassword) {
		this.decryptedPassword = decryptedPassword;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	public String getMasterPassword() {
		return masterPassword;
	}

	public void setMasterPassword(String masterPassword) {
		this.masterPassword = masterPassword;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public Long getClientCount() {
		return clientCount;
	}

	public void setClientCount(Long clientCount) {
		this.clientCount = clientCount;
	}

	public Long getConnectedClientCount() {
		return connectedClientCount;
	}

	public void setConnectedClientCount(Long connectedClientCount) {
		this.connectedClientCount = connectedClientCount;
	}

	public Long getServersCount() {
		return serversCount;
	}

	public void setServersCount(Long serversCount) {
		this.serversCount = serversCount;
	}

	public Long getDevicesCount() {
		return devicesCount;
	}

	public void setDevicesCount(Long devicesCount) {
		this.devicesCount = devicesCount;
	}

	public Long getTotalCapacityInKb() {
		return totalCapacityInKb;
	}

	public void setTotalCapacityInKb(Long totalCapacity) {
		this.totalCapacityInKb = totalCapacity;
	}

	public Long getVolumesCount() {
		return volumesCount;
	}

	public void setVolumesCount(Long volumesCount) {
		this.volumesCount = volumesCount;
	}

	public List<String> getMdmManagementIps() {
		return mdmManagementIps;
	}

	public void setMdmManagementIps(List<String> mdmManagementIps) {
		this.mdmManagementIps = mdmManagementIps;
	}

	public List<String> getPrimaryMdmActorIps() {
		return primaryMdmActorIps;
	}

	public void setPrimaryMdmActorIps(List<String> primaryMdmActorIps) {
		this.primaryMdmActorIps = primaryMdmActorIps;
	}

	public List<String> getSecondaryMdmActorIps() {
		return secondaryMdmActorIps;
	}

	public void setSecondaryMdmActorIps(List<String> secondaryMdmActorIps) {
		this.secondaryMdmActorIps = secondaryMdmActorIps;
	}

	public List<String> getTiebreakerMdmIps() {
		return tiebreakerMdmIps;
	}

	public void setTiebreakerMdmIps(List<String> tiebreakerMdmIps) {
		this.tiebreakerMdmIps = tiebreakerMdmIps;
	}

	public Integer getMdmManagementPort() {
		return mdmManagementPort;
	}

	public void setMdmManagementPort(Integer mdmManagementPort) {
		this.mdmManagementPort = mdmManagementPort;
	}

	public String getPrimaryMdmSvmName() {
		return primaryMdmSvmName;
	}

	public void setPrimaryMdmSvmName(String primaryMdmSvmName) {
		this.primaryMdmSvmName = primaryMdmSvmName;
	}

	public String getSecondaryMdmSvmName() {
		return secondaryMdmSvmName;
	}

	public void setSecondaryMdmSvmName(String secondaryMdmSvmName) {
		this.secondaryMdmSvmName = secondaryMdmSvmName;
	}

	public String getTiebreakerMdmSvmName() {
		return tiebreakerMdmSvmName;
	}

	public void setTiebreakerMdmSvmName(String tiebreakerMdmSvmName) {
		this.tiebreakerMdmSvmName = tiebreakerMdmSvmName;
	}

	public String getPrimaryMdmEsxName() {
		return primaryMdmEsxName;
	}

	public void setPrimaryMdmEsxName(String primaryMdmEsxName) {
		this.primaryMdmEsxName = primaryMdmEsxName;
	}

	public String getSecondaryMdmEsxName() {
		return secondaryMdmEsxName;
	}

	public void setSecondaryMdmEsxName(String secondaryMdmEsxName) {
		this.secondaryMdmEsxName = secondaryMdmEsxName;
	}

	public String getTiebreakerMdmEsxName() {
		return tiebreakerMdmEsxName;
	}

	public void setTiebreakerMdmEsxName(String tiebreakerMdmEsxName) {
		this.tiebreakerMdmEsxName = tiebreakerMdmEsxName;
	}

	public Integer getPrimaryMdmActorPort() {
		return primaryMdmActorPort;
	}

	public void setPrimaryMdmActorPort(Integer primaryMdmActorPort) {
		this.primaryMdmActorPort = primaryMdmActorPort;
	}

	public Integer getSecondaryMdmActorPort() {
		return secondaryMdmActorPort;
	}

	public void setSecondaryMdmActorPort(Integer secondaryMdmActorPort) {
		this.secondaryMdmActorPort = secondaryMdmActorPort;
	}

	public Integer getTiebreakerMdmActorPort() {
		return tiebreakerMdmActorPort;
	}

	public void setTiebreakerMdmActorPort(Integer tiebreakerMdmActorPort) {
		this.tiebreakerMdmActorPort = tiebreakerMdmActorPort;
	}

	public Boolean getReadOnlyMode() {
		return readOnlyMode;
	}

	public void setReadOnlyMode(Boolean readOnlyMode) {
		this.readOnlyMode = readOnlyMode;
	}

	public Long getInstallId() {
		return installId;
	}

	public void setInstallId(Long installId) {
		this.installId = installId;
	}

	public String getImSvmName() {
		return imSvmName;
	}

	public void setImSvmName(String imSvmName) {
		this.imSvmName = imSvmName;
	}
	
	public String getImEsxName() {
		return imEsxName;
	}

	public void setImEsxName(String imEsxName) {
		this.imEsxName = imEsxName;
	}
	
	/**
	 * Compares clusterState against CLUSTER_DISCONNECTED by calling equals on the state, so
	 * clusterState must be set before this is called, either directly or through getProperty with
	 * the isConnected key.
	 */
	public boolean isConnected() {
		return !getClusterState().equals(CLUSTER_DISCONNECTED);
	}
	
	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * C'tor
	 * @param id the MDM id
	 * @param name the MDM name
	 * @param clusterState the cluster state
	 * @param mdmMode the mode
	 * @param systemVersion the system version name
	 * @param clientCount the client count
	 * @param connectedClientCount the connected client count
	 * @param serverCount the server count
	 * @param deviceCount the device count
	 * @param totalCapacityInKb the capacity in Kb
	 * @param volumeCount the volume count
	 * @param mdmManagementIps the management cluster
	 * @param primaryActorMdmIps the primary actor cluster
	 * @param secondaryActorMdmIps the secondary actor cluster
	 * @param tiebreakerMdmIps the tiebreaker cluster
	 * @param mdmManagementPort the management port
	 * @param primaryMdmActorPort the primary actor port
	 * @param secondaryMdmActorPort the secondary actor port
	 * @param tiebreakerMdmActorPort the tiebreaker port
	 * @param installId the install id
	 * @param imIp the IM ip
	 * @param readOnlyMode true if in readonly mode
	 * @param licenseType the license type
	 */
	public MdmCluster(Long id,
			String name,
			String clusterState,
			String mdmMode,
			String systemVersion,
			Long clientCount,
			Long connectedClientCount,
			Long serverCount, Long deviceCount, Long totalCapacityInKb,
			Long volumeCount, List<String> mdmManagementIps,
			List<String> primaryActorMdmIps,
			List<String> secondaryActorMdmIps,
			List<String> tiebreakerMdmIps,
			Integer mdmManagementPort,
			Integer primaryMdmActorPort,
			Integer secondaryMdmActorPort,
			Integer tiebreakerMdmActorPort,
			Long installId, String imIp, Boolean readOnlyMode,
			String licenseType) {
		// The id is stored as both _id and _serverGuid, so the two inherited identifiers hold the
		// same value for objects built here.
		this._id = id;
		this._serverGuid = id;
		this.name = name;
		this.clusterState = clusterState;
		this.mdmMode = mdmMode;
		this.systemVersionName = systemVersion;
		this.clientCount = clientCount;
		this.connectedClientCount = connectedClientCount;
		this.serversCount = serverCount;
		this.devicesCount = deviceCount;
		this.totalCapacityInKb = totalCapacityInKb;
		this.volumesCount = volumeCount;
		this.mdmManagementIps = mdmManagementIps;
		this.primaryMdmActorIps = primaryActorMdmIps;
		this.secondaryMdmActorIps = secondaryActorMdmIps;
		this.tiebreakerMdmIps = tiebreakerMdmIps;
		this.mdmManagementPort = mdmManagementPort;
		this.primaryMdmActorPort = primaryMdmActorPort;
		this.secondaryMdmActorPort = secondaryMdmActorPort;
		this.tiebreakerMdmActorPort = tiebreakerMdmActorPort;
		// idAsString is built from id, so id must be non-null for this constructor to complete.
		this.idAsString = id.toString();
		this.installId = installId;
		this.imIp = imIp;
		this.readOnlyMode = readOnlyMode;
		this.licenseType = licenseType;
	}

	/**
	 * C'tor
	 * @param ip management ip
	 * @param username the username
	 * @param password the password
	 * @param imIp the IM ip
	 */
	public MdmCluster(String ip, String username, String password, String imIp) {
		// Wraps the single address in a new mutable list so later additions work; no id, guid or
		// status fields are set, so getName returns this address until a name is given.
		this.mdmManagementIps = new ArrayList<String>();
		this.mdmManagementIps.add(ip);
		this.username = username;
		this.decryptedPassword = password;
		this.imIp = imIp;
	}

	/**
	 * C'tor
	 * @param id the MDM id
	 * @param mdmManagementIps list of management ips
	 * @param username the username
	 * @param encryptedPassword the encrypted password
	 * @param masterPassword the master password
	 * @param salt the salt used to encrypt
	 * @param imIp the im ip
	 */
	public MdmCluster(Long id, List<String> mdmManagementIps, String username,
			String encryptedPassword, String masterPassword, String salt, String imIp) {
		// Keeps the credentials in encrypted form along with the master password and salt; the
		// plain password stays null.
		this._id = id;
		this._serverGuid = id;
		this.mdmManagementIps = mdmManagementIps;
		this.username = username;
		this.encryptedPassword = encryptedPassword;
		this.masterPassword = masterPassword;
		this.salt = salt;
		this.imIp = imIp;
	}

	/**
	 * C'tor
	 * @param id the MDM id
	 * @param mdmIps the MDM ips
	 * @param username the username
	 * @param decryptedPassword the password
	 * @param imIp the IM ip
	 */
	public MdmCluster(Long id, List<String> mdmIps, String username,
			String decryptedPassword, String imIp) {
		// Only _id is assigned here; unlike the id-taking constructors above, _serverGuid and
		// idAsString are not set.
		this._id = id;
		this.mdmManagementIps = mdmIps;
		this.username = username;
		this.decryptedPassword = decryptedPassword;
		this.imIp = imIp;
	}

	/**
	 * Leaves every field null; clone starts from this and assigns fields one by one.
	 */
	public MdmCluster() {
	}

	/**
	 * Walks the key constants in order and returns the first match, boxing booleans and passing
	 * lists back by reference. propertyName must be non-null because equals is called on it. The
	 * name key goes through getName, so it gets the address fallback rather than the raw field.
	 */
	@Override
	public Object getProperty(String propertyName) {
		if (propertyName.equals(NAME)) {
			return getName();
		} else if (propertyName.equals(CLUSTER_STATE)) {
			return getClusterState();
		} else if (propertyName.equals(MDM_MODE)) {
			return getMdmMode();
		} else if (propertyName.equals(SYSTEM_VERSION)) {
			return getSystemVersionName();
		} else if (propertyName.equals(CLIENT_COUNT)) {
			return getClientCount();
		} else if (propertyName.equals(CONNECTED_CLIENT_COUNT)) {
			return getConnectedClientCount();
		} else if (propertyName.equals(SERVERS_COUNT)) {
			return getServersCount();
		} else if (propertyName.equals(DEVICES_COUNT)) {
			return getDevicesCount();
		} else if (propertyName.equals(VOLUMES_COUNT)) {
			return getVolumesCount();
		} else if (propertyName.equals(MDM_MANAGEMENT_IPS)) {
			return getMdmManagementIps();
		} else if (propertyName.equals(PRIMARY_MDM_ACTOR_IPS)) {
			return getPrimaryMdmActorIps();
		} else if (propertyName.equals(SECONDARY_MDM_ACTOR_IPS)) {
			return getSecondaryMdmActorIps();
		} else if (propertyName.equals(TIEBREAKER_MDM_IPS)) {
			return getTiebreakerMdmIps();
		} else if (propertyName.equals(MDM_MANAGEMENT_PORT)) {
			return getMdmManagementPort();
		} else if (propertyName.equals(PRIMARY_MDM_ACTOR_PORT)) {
			return getPrimaryMdmActorPort();
		} else if (propertyName.equals(SECONDARY_MDM_ACTOR_PORT)) {
			return getSecondaryMdmActorPort();
		} else if (propertyName.equals(TIEBREAKER_MDM_ACTOR_PORT)) {
			return getTiebreakerMdmActorPort();
		} else if (propertyName.equals(PRIMARY_MDM_SVM_NAME)) {
			return getPrimaryMdmSvmName();
		} else if (propertyName.equals(SECONDARY_MDM_SVM_NAME)) {
			return getSecondaryMdmSvmName();
		} else if (propertyName.equals(TIEBREAKER_MDM_SVM_NAME)) {
			return getTiebreakerMdmSvmName();
		} else if (propertyName.equals(PRIMARY_MDM_ESX_NAME)) {
			return getPrimaryMdmEsxName();
		} else if (propertyName.equals(SECONDARY_MDM_ESX_NAME)) {
			return getSecondaryMdmEsxName();
		} else if (propertyName.equals(TIEBREAKER_MDM_ESX_NAME)) {
			return getTiebreakerMdmEsxName();
		} else if (propertyName.equals(ID_AS_STRING)) {
			return getIdAsString();
		} else if (propertyName.equals(IS_CONNECTED)){
			return isConnected();
		} else if (propertyName.equals(IS_IM_REGISTERED)){
			// The two registration keys are opposite tests of the same field, so for any object
			// exactly one of them returns true.
			return imIp != null;
		} else if (propertyName.equals(IS_IM_NOT_REGISTERED)){
			return imIp == null;
		} else if (propertyName.equals(READ_ONLY_MODE)){
			// Returned as the boxed field, so a caller can get null here when readOnlyMode was
			// never set.
			return readOnlyMode;
		} else if (propertyName.equals(IM_IP)){
			return getImIp();
		} else if (propertyName.equals(IM_SVM_NAME)){
			return getImSvmName();
		} else if (propertyName.equals(IM_ESX_NAME)){
			return getImEsxName();
		}
		// Any key not listed above, such as one for licenseType or totalCapacityInKb, returns
		// null, the same as a matched key whose value is unset.
		return null;
	}

	@Override
	public String getType() {
		return MDM_CLUSTER_TYPE;
	}

	@Override
	public String toString() {
		String retVal = "Mdm Cluster: " + "id - " + this.getId() + "\n"
				+ "Name: " + this.getName();
		return retVal;
	}

	@Override
	public MdmCluster clone() {
		MdmCluster newCluster = new MdmCluster();
		newCluster._id = this._id;
		// _serverGuid in the copy is taken from this object's _id, so both identifiers of the copy
		// equal the source id.
		newCluster._serverGuid = this._id;
		newCluster.primaryMdmActorPort = this.primaryMdmActorPort;
		newCluster.secondaryMdmActorPort = this.secondaryMdmActorPort;
		newCluster.tiebreakerMdmActorPort = this.tiebreakerMdmActorPort;
		newCluster.clientCount = this.clientCount;
		newCluster.connectedClientCount = this.connectedClientCount;
		newCluster.clusterState = this.clusterState;
		newCluster.decryptedPassword = this.decryptedPassword;
		newCluster.devicesCount = this.devicesCount;
		newCluster.encryptedPassword = this.encryptedPassword;
		newCluster.masterPassword = this.masterPassword;
		// The copy and the source share these list instances, so adding an address to one shows up
		// in the other.
		newCluster.mdmManagementIps = this.mdmManagementIps;
		newCluster.mdmManagementPort = this.mdmManagementPort;
		newCluster.mdmMode = this.mdmMode;
		newCluster.name = this.name;
		newCluster.primaryMdmActorIps = this.primaryMdmActorIps;
		newCluster.primaryMdmEsxName = this.primaryMdmEsxName;
		newCluster.primaryMdmSvmName = this.primaryMdmSvmName;
		newCluster.salt = this.salt;
		newCluster.secondaryMdmActorIps = this.secondaryMdmActorIps;
		newCluster.secondaryMdmEsxName = this.secondaryMdmEsxName;
		newCluster.secondaryMdmSvmName = this.secondaryMdmSvmName;
		newCluster.serversCount = this.serversCount;
		newCluster.systemVersionName = this.systemVersionName;
		newCluster.tiebreakerMdmEsxName = this.tiebreakerMdmEsxName;
		newCluster.tiebreakerMdmIps = this.tiebreakerMdmIps;
		newCluster.tiebreakerMdmSvmName = this.tiebreakerMdmSvmName;
		newCluster.username = this.username;
		newCluster.volumesCount = this.volumesCount;
		// idAsString is copied as stored, not rebuilt from _id.
		newCluster.idAsString = this.idAsString;
		newCluster.imIp = this.imIp;
		newCluster.readOnlyMode = this.readOnlyMode;
		newCluster.imSvmName = this.imSvmName;
		newCluster.imEsxName = this.imEsxName;
		return newCluster;
	}

}
