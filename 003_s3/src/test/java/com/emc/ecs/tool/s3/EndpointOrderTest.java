package com.emc.ecs.tool.s3;

import static com.emc.ecs.tool.s3.LocalS3.ACCESS_KEY;
import static com.emc.ecs.tool.s3.LocalS3.BUCKET;
import static com.emc.ecs.tool.s3.LocalS3.SECRET_KEY;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;

import org.apache.http.impl.client.HttpClients;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class EndpointOrderTest {
    @RegisterExtension
    final S3ProxyExtension server = LocalS3.server();

    @Test
    void roundRobinStartsAtTheSecondEndpointAndWraps() {
        URI a = URI.create("http://a:1"), b = URI.create("http://b:2"), c = URI.create("http://c:3");
        ApacheObjectClient client = new ApacheObjectClient(HttpClients.createDefault(), "ak", "sk", a, b, c);
        assertEquals(List.of(b, c, a, b),
                List.of(client.nextEndpoint(), client.nextEndpoint(), client.nextEndpoint(), client.nextEndpoint()));
    }

    @Test
    void eachRequestGoesToTheNextEndpoint() throws IOException {
        LocalS3.createBucket(server.getUri());
        URI closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = URI.create("http://" + server.getUri().getHost() + ":" + socket.getLocalPort());
        }
        SimpleObjectClient client = new SimpleObjectClient(ACCESS_KEY, SECRET_KEY, closed, server.getUri());
        client.putObject(BUCKET, "k", new ByteArrayInputStream(new byte[] {7}), 1);
        RuntimeException e = assertThrows(RuntimeException.class, () -> client.readObject(BUCKET, "k"));
        assertInstanceOf(ConnectException.class, e.getCause());
        assertArrayEquals(new byte[] {7}, EcsUtil.getBytes(client.readObject(BUCKET, "k")));
    }
}
