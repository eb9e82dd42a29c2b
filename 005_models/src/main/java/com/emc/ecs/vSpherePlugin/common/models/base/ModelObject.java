package com.emc.ecs.vSpherePlugin.common.models.base;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class ModelObject {
    private static final String FRAGMENT_SEPARATOR = "/";

    private static final String NAMESPACE = "emc";

    private static final String TYPE_DELIMITER = ":";

    private static final String SCHEME = "urn";
    
    protected Long _id;

    protected Long _serverGuid;

    private URI _uri;

    private String _resourceId;


    public abstract String getType();

    public abstract Object getProperty(String propertyName);

    public Long getId() {
        return _id;
    }
    
    public void setId(Long id){
    	_id = id;
    }
    
    public Long getServerGuid(){
        return _serverGuid;
    }
    
    public void setServerGuid(Long serverGuid){
    	_serverGuid = serverGuid;
    }
    
    /**
     * Resource id is a combination of the server id and the local id that is this object's id.
     * @return the resource id
     */
    public String getResourceId() {
        // Cached on the first call, so later changes to id or serverGuid are not reflected. For
        // serverGuid 7 and id 42 this gives "7/42"; a null part shows as "null".
        if (_resourceId == null) {
            _resourceId = _serverGuid + FRAGMENT_SEPARATOR + _id;
        }

        return _resourceId;
    }

    /**
     * The universal resource identifier for this object.
     *
     * @return the universal resource identifier as a URI object
     */
    public URI getUri() {
        // Cached after the first successful build, like the resource id.
        if (_uri == null) {
            // Only serverGuid is checked, so a null id still yields a URI containing "null".
            if (_serverGuid == null) {
                throw new IllegalArgumentException("id must be non-null.");
            }

            try {
                // For type "volume", serverGuid 7 and id 42, this gives urn:emc:volume:7/42.
                String schemeSpecificPart = NAMESPACE + TYPE_DELIMITER + getType() + TYPE_DELIMITER + getResourceId();
                String fragment = null;
                _uri = new URI(SCHEME, schemeSpecificPart, fragment);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }

        return _uri;
    }
}
