package com.emc.ecs.tool.s3;

import static com.emc.ecs.tool.s3.LocalS3.ACCESS_KEY;
import static com.emc.ecs.tool.s3.LocalS3.BUCKET;
import static com.emc.ecs.tool.s3.LocalS3.SECRET_KEY;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.HttpClients;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.emc.object.s3.S3Client;
import com.sun.jersey.api.client.Client;

import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

class ObjectClientsTest {
    @RegisterExtension
    final S3ProxyExtension server = LocalS3.server();

    @BeforeEach
    void createBucket() {
        LocalS3.createBucket(server.getUri());
    }

    /** The five clients as a caller builds them, each over two endpoints of the one server. */
    private Map<String, ObjectClient> clients(String secretKey) {
        URI one = server.getUri();
        URI two = URI.create("http://localhost:" + one.getPort());
        Map<String, ObjectClient> clients = new LinkedHashMap<>();
        clients.put("simple", new SimpleObjectClient(ACCESS_KEY, secretKey, one, two));
        clients.put("apache", new ApacheObjectClient(HttpClients.createDefault(), ACCESS_KEY, secretKey, one, two));
        clients.put("jersey", new JerseyObjectClient(Client.create(), ACCESS_KEY, secretKey, one, two));
        clients.put("aws", new AwsObjectClient(LocalS3.sdk(one, secretKey), LocalS3.sdk(two, secretKey)));
        clients.put("ecs", new EcsObjectClientAdapter(new S3Client(one, ACCESS_KEY, secretKey)));
        return clients;
    }

    @Test
    void eachClientStoresAnObjectAndReadsItBack() {
        clients(SECRET_KEY).forEach((name, client) -> {
            byte[] data = ("stored by " + name).getBytes(UTF_8);
            client.putObject(BUCKET, name + "/object", new ByteArrayInputStream(data), data.length);
            assertArrayEquals(data, EcsUtil.getBytes(client.readObject(BUCKET, name + "/object")), name);
        });
    }

    @Test
    void theServerRefusesASignatureMadeWithAWrongSecret() {
        Map<String, ObjectClient> clients = clients("wrong-secret");
        for (String name : List.of("simple", "apache", "jersey")) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> clients.get(name)
                    .putObject(BUCKET, "k", new ByteArrayInputStream(new byte[1]), 1), name);
            assertEquals("403: Forbidden", e.getMessage(), name);
        }
    }

    @Test
    void aMissingKeyThrows() {
        Map<String, ObjectClient> clients = clients(SECRET_KEY);
        for (String name : List.of("simple", "apache", "jersey")) {
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> clients.get(name).readObject(BUCKET, "missing"), name);
            assertEquals("404: Not Found", e.getMessage(), name);
        }
        assertThrows(NoSuchKeyException.class, () -> clients.get("aws").readObject(BUCKET, "missing"));
        assertThrows(NoSuchKeyException.class, () -> clients.get("ecs").readObject(BUCKET, "missing"));
    }
}
