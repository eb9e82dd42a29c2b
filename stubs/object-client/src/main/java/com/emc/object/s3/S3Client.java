// Stands in for the maker's object client library (not served): only the members 003_s3 calls,
// each handed on to an AWS SDK v2 client (path-style, static credentials).
package com.emc.object.s3;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;

import com.emc.object.s3.bean.ListObjectsResult;
import com.emc.object.s3.request.ListObjectsRequest;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;

public class S3Client implements AutoCloseable {
    private final software.amazon.awssdk.services.s3.S3Client sdk;

    public S3Client(URI endpoint, String accessKey, String secretKey) {
        sdk = software.amazon.awssdk.services.s3.S3Client.builder()
                .endpointOverride(endpoint)
                .region(Region.US_EAST_1)
                .forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(accessKey, secretKey)))
                .build();
    }

    /** Reads content to its end (no length is given) and closes it. A null type leaves the SDK's. */
    public void putObject(String bucketName, String key, InputStream content, String contentType) {
        byte[] bytes;
        try (InputStream in = content) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sdk.putObject(b -> b.bucket(bucketName).key(key).contentType(contentType),
                RequestBody.fromBytes(bytes));
    }

    /** A null range reads the whole object; otherwise e.g. "bytes=0-99". */
    public InputStream readObjectStream(String bucketName, String key, String range) {
        return sdk.getObject(b -> b.bucket(bucketName).key(key).range(range));
    }

    /** Follows every page of the listing. */
    public ListObjectsResult listObjects(ListObjectsRequest request) {
        ListObjectsResult result = new ListObjectsResult();
        for (ListObjectsV2Response page : sdk.listObjectsV2Paginator(b -> b.bucket(request.getBucketName())
                .prefix(request.getPrefix()).delimiter(request.getDelimiter()))) {
            page.contents().forEach(o -> result.getKeys().add(o.key()));
            page.commonPrefixes().forEach(p -> result.getCommonPrefixes().add(p.prefix()));
        }
        return result;
    }

    @Override
    public void close() {
        sdk.close();
    }
}
