/*
 * Sends signed S3-style PUT and GET requests through a Jersey Client, rotating over the given
 * endpoints. execute picks an endpoint from the shared counter and builds the target URI. It marks
 * uploads as octet-stream, signs the header map with EcsUtil, copies it onto the request, attaches
 * any body and checks the status. putObject drains the reply, while readObject returns the open
 * stream for the caller to close.
 */
package com.emc.ecs.tool.s3;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class JerseyObjectClient implements ObjectClient {
    private final String        accessKey;
    private final String        secretKey;
    private final URI[]         endpoints;
    private final AtomicInteger requestCount = new AtomicInteger();
    private final Client        client;

    public JerseyObjectClient(Client httpClient, String accessKey, String secretKey, URI... endpoints) {
        this.client = httpClient;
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
            // Only the endpoint's scheme, host and port are kept, and this multi-argument URI
            // constructor quotes characters in the path that a URI does not allow. An empty
            // endpoints array makes floorMod throw ArithmeticException.
            URI uri = new URI(endpoint.getScheme(), null, endpoint.getHost(), endpoint.getPort(), path,
                    null, null);
            if (headers == null) headers = new HashMap<>();

            // Content-Type is set before signing because it is part of the signed string. The size
            // argument is not sent by this client.
            if (data != null) {
                headers.put("Content-Type", "application/octet-stream");
            }

            EcsUtil.sign(method, path, headers, accessKey, secretKey, 0);

            WebResource.Builder builder = client.resource(uri).getRequestBuilder();

            // Copying the headers after sign ensures the Date and Authorization headers it added
            // are included.
            for (String name : headers.keySet()) {
                builder = builder.header(name, headers.get(name));
            }

            if (data != null) {
                builder = builder.entity(data);
            }

            ClientResponse response = builder.method(method, ClientResponse.class);
            int responseCode = response.getStatus();
            InputStream responseStream = response.getEntityInputStream();

            // Statuses from 300 up are errors, and the body is drained before throwing. Checked
            // exceptions below are wrapped in RuntimeException, and unchecked ones are rethrown as
            // they are.
            if (responseCode > 299) {
                EcsUtil.consume(responseStream);
                throw new RuntimeException(
                        "" + responseCode + ": " + response.getStatusInfo().getReasonPhrase());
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
