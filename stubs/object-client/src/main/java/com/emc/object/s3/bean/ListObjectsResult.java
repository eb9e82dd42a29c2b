// Stands in for the maker's object client library (not served): what a caller reads of a listing.
package com.emc.object.s3.bean;

import java.util.ArrayList;
import java.util.List;

public class ListObjectsResult {
    private final List<String> keys           = new ArrayList<>();
    private final List<String> commonPrefixes = new ArrayList<>();

    /** Keys listed directly under the prefix. */
    public List<String> getKeys() {
        return keys;
    }

    /** Deeper keys grouped up to the next delimiter, e.g. "a/b/". */
    public List<String> getCommonPrefixes() {
        return commonPrefixes;
    }
}
