package com.emc.ecs.tool.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EcsUtilTest {
    @Test
    void signsTheSigV2ExampleRequest() {
        // The public SigV2 example; the signature was checked with
        // printf '<string to sign>' | openssl dgst -sha1 -hmac '<secret>' -binary | base64
        Map<String, String> headers = new HashMap<>(Map.of("Date", "Tue, 27 Mar 2007 19:36:42 +0000"));
        assertEquals("GET\n\n\nTue, 27 Mar 2007 19:36:42 +0000\n/johnsmith/photos/puppy.jpg",
                EcsUtil.getStringToSign("GET", "/johnsmith/photos/puppy.jpg", headers, 0));
        EcsUtil.sign("GET", "/johnsmith/photos/puppy.jpg", headers, "AKIAIOSFODNN7EXAMPLE",
                "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", 0);
        assertEquals("AWS AKIAIOSFODNN7EXAMPLE:bWq2s1WEIj+Ydj0vQ697zp+IXMU=", headers.get("Authorization"));
    }

    @Test
    void amzDateBlanksTheDateLineAndAmzAndEmcHeadersAreSignedInOrder() {
        Map<String, String> headers = new HashMap<>(Map.of("Content-Type", "application/octet-stream",
                "x-amz-date", "Tue, 27 Mar 2007 21:15:45 +0000", "X-Emc-Namespace", "ns", "Cache-Control", "no-cache"));
        assertEquals("PUT\n\napplication/octet-stream\n\n"
                + "x-amz-date:Tue, 27 Mar 2007 21:15:45 +0000\nx-emc-namespace:ns\n/bucket/key",
                EcsUtil.getStringToSign("PUT", "/bucket/key", headers, 0));
        assertTrue(headers.containsKey("Date"));
    }
}
