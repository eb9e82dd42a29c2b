/*
 * Hands put and get calls to a pool of AWS SDK S3Client instances, choosing one per call in turn
 * from a shared counter. readObject returns the SDK's response stream, which the caller must
 * close.
 */
package com.emc.ecs.tool.s3;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;

public class AwsObjectClient implements ObjectClient {
    private final S3Client[]    s3Endpoints;
    private final AtomicInteger requestCount = new AtomicInteger();

    public AwsObjectClient(S3Client... s3Endpoints) {
        this.s3Endpoints = s3Endpoints;
    }

    @Override
    public void putObject(String bucket, String key, InputStream data, long size) {
        nextEndpoint()
                .putObject(builder -> builder.bucket(bucket).key(key),
                        RequestBody.fromInputStream(data, size));
    }

    @Override
    public InputStream readObject(String bucket, String key) {
        return nextEndpoint().getObject(builder -> builder.bucket(bucket).key(key));
    }

    protected S3Client nextEndpoint() {
        // Rotates the same way as the URI clients: the first call uses index 1, and floorMod keeps
        // the index valid after overflow.
        return s3Endpoints[Math.floorMod(requestCount.incrementAndGet(), s3Endpoints.length)];
    }
}
