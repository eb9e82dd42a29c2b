package com.emc.ecs.tool.s3;

import static com.emc.ecs.tool.s3.LocalS3.ACCESS_KEY;
import static com.emc.ecs.tool.s3.LocalS3.BUCKET;
import static com.emc.ecs.tool.s3.LocalS3.SECRET_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.emc.object.s3.S3Client;
import com.emc.object.s3.bean.ListObjectsResult;

class ListFolderTest {
    @RegisterExtension
    final S3ProxyExtension server = LocalS3.server();

    @Test
    void listFolderListsOneLevelUnderANestedPrefix() {
        LocalS3.createBucket(server.getUri());
        EcsObjectClientAdapter client =
                new EcsObjectClientAdapter(new S3Client(server.getUri(), ACCESS_KEY, SECRET_KEY));
        for (String key : List.of("a/x", "a/b/c", "a/b/d/e", "a/b/f", "b/z")) {
            client.putObject(BUCKET, key, new ByteArrayInputStream(new byte[0]), 0);
        }
        ListObjectsResult result = client.listFolder(BUCKET, "a/b/");
        assertEquals(List.of("a/b/c", "a/b/f"), result.getKeys());
        assertEquals(List.of("a/b/d/"), result.getCommonPrefixes());
    }
}
