/*
 * Sends signed S3-style PUT and GET requests through an Apache HttpClient, rotating over the given
 * endpoints. putObject and readObject build a "/bucket/key" path and pass it to execute, which
 * builds the request, signs it with EcsUtil and runs it. putObject drains and closes the reply
 * body, while readObject returns the open body for the caller to read and close.
 */
package com.emc.ecs.tool.s3;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BasicHttpEntity;

public class ApacheObjectClient implements ObjectClient {
    private final HttpClient           httpClient;
    private final String               accessKey;
    private final String               secretKey;
    private final URI[]                endpoints;
    private final AtomicInteger        requestCount = new AtomicInteger();

    public ApacheObjectClient(
            HttpClient httpClient, String accessKey, String secretKey, URI... endpoints) {
        this.httpClient = httpClient;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.endpoints = endpoints;
    }

    @Override
    public void putObject(String bucket, String key, InputStream data, long size) {
        // Draining and closing the reply here leaves the caller of putObject nothing to close.
        EcsUtil.consume(execute("PUT", "/" + bucket + "/" + key, null, data, size));
    }

    @Override
    public InputStream readObject(String bucket, String key) {
        return execute("GET", "/" + bucket + "/" + key, null, null, 0);
    }

    protected InputStream execute(String method, String path, Map<String, String> headers,
            InputStream data, long size) {
        try {
            if (headers == null) headers = new HashMap<>();
            HttpRequestBase request;

            if ("PUT".equals(method)) {
                // we need to prepare the request first
                request = new HttpPut(nextEndpoint().resolve(path));
                BasicHttpEntity entity = new BasicHttpEntity();
                entity.setContent(data);
                entity.setContentLength(size);
                ((HttpPut) request).setEntity(entity);
                // Content-Type must be in the map before signing, because EcsUtil puts it into the
                // string to sign; adding it afterwards would make the signature cover a different
                // string than the request carries.
                headers.put("Content-Type", "application/octet-stream");

            } else if ("GET".equals(method)) {
                request = new HttpGet(nextEndpoint().resolve(path));

            } else {
                throw new IllegalArgumentException("Unsupported method: " + method);

            }

            // sign the request
            EcsUtil.sign(method, path, headers, accessKey, secretKey, 0);

            // Headers are copied only after signing, so the Date and Authorization entries that
            // sign adds to the map go out with the request.
            for (String name : headers.keySet()) {
                request.addHeader(name, headers.get(name));
            }

            HttpResponse response = httpClient.execute(request);
            int responseCode = response.getStatusLine().getStatusCode();
            InputStream responseStream = response.getEntity().getContent();

            // Any status from 300 up counts as an error, and the body is drained and closed before
            // throwing.
            if (responseCode > 299) {
                EcsUtil.consume(responseStream);
                throw new RuntimeException(
                        "" + responseCode + ": " + response.getStatusLine().getReasonPhrase());
            }

            return responseStream;

        } catch (Exception e) {
            // Unchecked exceptions, including the one thrown just above, pass through unchanged,
            // while checked ones such as IOException are wrapped.
            if (e instanceof RuntimeException) {
                throw ((RuntimeException) e);
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    protected URI nextEndpoint() {
        // incrementAndGet starts at 1, so with three endpoints the calls go to index 1, 2, 0, 1
        // and so on. floorMod keeps the index non-negative once the counter wraps past
        // Integer.MAX_VALUE, and an empty array makes it throw ArithmeticException.
        return endpoints[Math.floorMod(requestCount.incrementAndGet(), endpoints.length)];
    }
}
