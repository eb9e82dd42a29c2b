package com.emc.ecs.vSpherePlugin.dataAdapters.base;

import com.vmware.vise.data.uri.ResourceTypeResolver;

import java.net.URI;

/**
 * This class is used to resolve URIs for Inventory objects and their properties.
 * <p>
 * Every object type will have its own namespace, and different instances of the same
 * object type will be separated by the use of unique IDs as the scheme-specific-part.
 */
public class ObjectUriResolver implements ResourceTypeResolver {

   public static final String SCHEME = "urn";
   private static final String NAMESPACE = "emc";
   public static final String UID_PREFIX = SCHEME + ":" + NAMESPACE;

   private static final String TYPE_DELIMITER = ":";
   private static final String FRAGMENT_SEPARATOR = "/";

   @Override
   public String getResourceType(URI uri) {
      if (!isValid(uri)) {
         throwExceptionForInvalidURI(uri);
      }

      return parseUri(uri, true);
   }

    /**
     * The server GUID is the resource id before its first "/". An id without "/" or starting with
     * "/" is rejected. For "urn:emc:ecs:Client:abc/12" this gives "abc".
     */
    public String getServerGuid(URI uri){

        String id = getResourceId(uri);
        int fragmentSeparatorIndex = id.indexOf(FRAGMENT_SEPARATOR);
        if (fragmentSeparatorIndex<=0){
            throwExceptionForInvalidURI(uri);
        }
        return id.substring(0, fragmentSeparatorIndex);
    }

   public String getResourceId(URI uri) {
      if (!isValid(uri)) {
         throwExceptionForInvalidURI(uri);
      }

      return parseUri(uri, false);
   }

    /**
     * The part of the resource id after the first "/", e.g. "12" for "abc/12". With no "/",
     * indexOf is -1, so the whole id is returned.
     */
    public String getObjectId(URI uri){
        String resourceId = getResourceId(uri);
        int idx = resourceId.indexOf(FRAGMENT_SEPARATOR);
        String retVal = resourceId.substring(idx + 1, resourceId.length());
        return retVal;
    }

   /**
    * Only the prefix is checked here; a missing type delimiter is rejected later in parseUri.
    */
   public boolean isValid(URI uri) {
      return (uri != null && uri.toString().startsWith(UID_PREFIX));
   }

   /*
    * Parse the URI for its components: resourceType and resourceId
    */
   private String parseUri(URI uri, boolean parseType) {
      // For "urn:emc:ecs:Client:abc/12" the scheme-specific part is "emc:ecs:Client:abc/12". The
      // namespace is dropped, leaving "ecs:Client:abc/12". The type is everything before the last
      // ":" ("ecs:Client") and the id is everything after it ("abc/12"). Types may contain ":" but
      // ids may not.
      String ssPart = uri.getSchemeSpecificPart();
      int typeIndex = ssPart.indexOf(TYPE_DELIMITER);
      ssPart = ssPart.substring(typeIndex + 1);

      int resourceIndex = ssPart.lastIndexOf(TYPE_DELIMITER);
      if (resourceIndex == -1) {
         String message = "Invalid URI, missing type delimiter: " + toString(uri);
         throw new IllegalArgumentException(message);
      }

      String result;
      if (parseType) {
         result = ssPart.substring(0, resourceIndex);
      } else {
         result = ssPart.substring(resourceIndex + 1);
      }

      return result;
   }

   private String toString(URI uri) {
      if (uri == null) {
         return null;
      }

      return uri.toString();
   }

   private void throwExceptionForInvalidURI(URI uri) {
      throw new IllegalArgumentException("URI " + toString(uri) + " is invalid for this resolver.");
   }
}
