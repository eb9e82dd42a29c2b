// Stands in for the maker's object client library (not served): only the members 003_s3 calls.
package com.emc.object.s3.request;

public class ListObjectsRequest {
    private final String bucketName;
    private String       prefix;
    private String       delimiter;

    public ListObjectsRequest(String bucketName) {
        this.bucketName = bucketName;
    }

    public ListObjectsRequest withPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public ListObjectsRequest withDelimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getDelimiter() {
        return delimiter;
    }
}
