package com.emc.ecs.tool.s3;

import java.net.URI;

import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/** s3proxy on a random loopback port (one per test, checking SigV2 and SigV4) and SDK clients for it. */
final class LocalS3 {
    static final String ACCESS_KEY = "AKIDLOCAL";
    static final String SECRET_KEY = "local-secret-key";
    static final String BUCKET     = "bucket";

    static S3ProxyExtension server() {
        return S3ProxyExtension.builder()
                .withCredentials(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY).build();
    }

    static S3Client sdk(URI endpoint, String secretKey) {
        return S3Client.builder().endpointOverride(endpoint).region(Region.US_EAST_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(ACCESS_KEY, secretKey)))
                .build();
    }

    static void createBucket(URI endpoint) {
        try (S3Client s3 = sdk(endpoint, SECRET_KEY)) {
            s3.createBucket(b -> b.bucket(BUCKET));
        }
    }

    private LocalS3() {}
}
