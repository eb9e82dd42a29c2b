/*
 * Writes and reads one object through each ObjectClient built here, all against a single local
 * s3proxy server, so their put and read paths can be compared side by side. main starts the server
 * and builds the HTTP, Jersey, SDK and ECS clients that the ObjectClients wrap. It creates the
 * bucket before any client writes to it. Each client then stores its own key and reads it back,
 * and the ECS adapter lists the docs/ prefix last. The finally block releases the Jersey client
 * and stops the server after the try-with-resources has closed the other clients.
 */
package com.emc.ecs.examples.s3;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyJunitCore;

import com.emc.ecs.tool.s3.ApacheObjectClient;
import com.emc.ecs.tool.s3.AwsObjectClient;
import com.emc.ecs.tool.s3.EcsObjectClientAdapter;
import com.emc.ecs.tool.s3.EcsUtil;
import com.emc.ecs.tool.s3.JerseyObjectClient;
import com.emc.ecs.tool.s3.ObjectClient;
import com.emc.ecs.tool.s3.SimpleObjectClient;
import com.emc.object.s3.bean.ListObjectsResult;
import com.sun.jersey.api.client.Client;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Starts s3proxy on loopback (random port, SigV2 and SigV4 checked), then puts and reads an object
 * through each of the five object clients, each over two endpoints of that server, and lists a folder.
 */
public class S3ClientsExample {
    private static final String ACCESS_KEY = "AKIDLOCAL";
    private static final String SECRET_KEY = "local-secret-key";
    private static final String BUCKET     = "example";

    public static void main(String[] args) throws Exception {
        S3ProxyJunitCore server = new S3ProxyJunitCore.Builder()
                .withCredentials(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY).build();
        // Calling the JUnit lifecycle hook by hand starts the server outside a test; the URI is
        // read only after it.
        server.beforeEach();
        URI one = server.getUri();
        URI two = URI.create("http://localhost:" + one.getPort());
        System.out.println("s3proxy endpoints: " + one + " " + two);
        // Kept out of the resource list and released with destroy() in finally instead.
        Client jersey = Client.create();
        try (CloseableHttpClient http = HttpClients.createDefault();
                S3Client sdkOne = sdk(one);
                S3Client sdkTwo = sdk(two);
                com.emc.object.s3.S3Client ecs = new com.emc.object.s3.S3Client(one, ACCESS_KEY, SECRET_KEY)) {
            // The bucket must exist before the loop, since every client writes into it.
            sdkOne.createBucket(b -> b.bucket(BUCKET));
            EcsObjectClientAdapter adapter = new EcsObjectClientAdapter(ecs);
            // LinkedHashMap keeps insertion order, so the output lists the clients in the order
            // they are added here.
            Map<String, ObjectClient> clients = new LinkedHashMap<>();
            clients.put("SimpleObjectClient", new SimpleObjectClient(ACCESS_KEY, SECRET_KEY, one, two));
            clients.put("ApacheObjectClient", new ApacheObjectClient(http, ACCESS_KEY, SECRET_KEY, one, two));
            clients.put("JerseyObjectClient", new JerseyObjectClient(jersey, ACCESS_KEY, SECRET_KEY, one, two));
            clients.put("AwsObjectClient", new AwsObjectClient(sdkOne, sdkTwo));
            clients.put("EcsObjectClientAdapter", adapter);

            for (Map.Entry<String, ObjectClient> entry : clients.entrySet()) {
                // One key per client, such as docs/AwsObjectClient.txt, so no client reads back
                // what another wrote.
                String key = "docs/" + entry.getKey() + ".txt";
                byte[] data = ("Hello from " + entry.getKey()).getBytes(UTF_8);
                // The length goes alongside the stream as data.length bytes; the empty object
                // below passes 0.
                entry.getValue().putObject(BUCKET, key, new ByteArrayInputStream(data), data.length);
                byte[] back = EcsUtil.getBytes(entry.getValue().readObject(BUCKET, key));
                System.out.println(entry.getKey() + ": " + key + " -> \"" + new String(back, UTF_8) + "\"");
            }

            // Adds a deeper key so the listing below has a nested prefix to report next to the
            // keys directly under docs/.
            adapter.putObject(BUCKET, "docs/old/2019.txt", new ByteArrayInputStream(new byte[0]), 0);
            ListObjectsResult folder = adapter.listFolder(BUCKET, "docs/");
            System.out.println("listFolder docs/: keys " + folder.getKeys()
                    + ", folders " + folder.getCommonPrefixes());
        } finally {
            // Runs even when a client call throws, after the try-with-resources has closed the
            // HTTP, SDK and ECS clients.
            jersey.destroy();
            server.afterEach();
        }
    }

    /**
     * Path-style addressing keeps the bucket name in the path, so requests go to the endpoint's
     * host as given rather than to a bucket subdomain; a region is set because the builder needs
     * one.
     */
    private static S3Client sdk(URI endpoint) {
        return S3Client.builder().endpointOverride(endpoint).region(Region.US_EAST_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(ACCESS_KEY, SECRET_KEY)))
                .build();
    }
}
