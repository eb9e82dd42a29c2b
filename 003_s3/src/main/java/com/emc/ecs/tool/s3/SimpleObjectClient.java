/*
 * Each call to putObject or readObject goes through execute. It picks the next endpoint from the
 * shared counter and signs a header map holding Content-Length, and Content-Type for uploads. It
 * streams any body to the connection, then returns the reply stream or throws on statuses from 300
 * up. putObject drains and closes the reply, while readObject leaves closing it to the caller.
 */
package com.emc.ecs.tool.s3;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

// Object client on plain HttpURLConnection, signing each request with the access and secret key
public class SimpleObjectClient implements ObjectClient {
    private final String        accessKey;
    private final String        secretKey;
    private final URI[]         endpoints;
    private final AtomicInteger requestCount = new AtomicInteger();

    public SimpleObjectClient(String accessKey, String secretKey, URI... endpoints) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.endpoints = endpoints;
    }

    @Override
    public void putObject(String bucket, String key, InputStream data, long size) {
        EcsUtil.consume(execute("PUT", "/" + bucket + "/" + key, null, data, size));
    }

    @Override
    public InputStream readObject(String bucket, String key) {
        return execute("GET", "/" + bucket + "/" + key, null, null, 0);
    }

    protected InputStream execute(String method, String path, Map<String, String> headers,
            InputStream data, long size) {
        try {
            URI endpoint = endpoints[Math.floorMod(requestCount.incrementAndGet(), endpoints.length)];
            // Only the endpoint's scheme, host and port are kept, and characters in the path that
            // a URI does not allow are quoted. The first call uses index 1.
            URI uri = new URI(endpoint.getScheme(), null, endpoint.getHost(), endpoint.getPort(), path,
                    null, null);
            if (headers == null) headers = new HashMap<>();

            // Content-Length is always set from size, so a GET sends 0 and a PUT must pass the
            // exact byte count of data.
            headers.put("Content-Length", "" + size);

            if (data != null) {
                // Content-Type is added before signing because the string to sign includes it.
                headers.put("Content-Type", "application/octet-stream");
            }

            EcsUtil.sign(method, path, headers, accessKey, secretKey, 0);

            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestMethod(method);
            // Output is enabled only when there is a body to write.
            connection.setDoOutput(data != null);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            for (String name : headers.keySet()) {
                connection.setRequestProperty(name, headers.get(name));
            }

            if (data != null) {
                // Both the caller's data stream and the connection's output stream are closed once
                // the body is copied, even if a read or write fails.
                try (InputStream in = data) {
                    try (OutputStream out = connection.getOutputStream()) {
                        byte[] buffer = new byte[1024 * 1024];
                        int l = 0;
                        while (l != -1) {
                            l = in.read(buffer);
                            if (l > 0) out.write(buffer, 0, l);
                        }
                    }
                }
            }

            int responseCode = connection.getResponseCode();
            // HttpURLConnection gives the body of a 4xx or 5xx reply only through getErrorStream,
            // which may be null. A 3xx reply is read through getInputStream instead.
            InputStream responseStream = responseCode > 399
                    ? connection.getErrorStream() : connection.getInputStream();

            if (responseCode > 299) {
                // The null check is needed because getErrorStream may return no stream. Checked
                // exceptions are wrapped below, and unchecked ones pass through.
                if (responseStream != null) EcsUtil.consume(responseStream);
                throw new RuntimeException(
                        "" + responseCode + ": " + connection.getResponseMessage());
            }

            return responseStream;
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw ((RuntimeException) e);
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public URI[] getEndpoints() {
        return endpoints;
    }
}
