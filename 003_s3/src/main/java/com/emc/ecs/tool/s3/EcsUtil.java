/*
 * Builds and signs S3 version-2 style request headers with HMAC-SHA1 and offers helpers that drain
 * or buffer response streams. sign composes getStringToSign, which calls getCanonicalizedHeaders,
 * with getSignature. It then writes Authorization into the caller's map. sign may also add Date to
 * that map, so the map must be mutable and should be copied onto the request only after sign
 * returns.
 */
package com.emc.ecs.tool.s3;

import com.emc.object.util.RestUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class EcsUtil {
    /**
     * Signs the request by adding an Authorization header. Note that Content-Type must be
     * specified on content-bearing requests.
     */
    public static void sign(String method, String resource, Map<String, String> headers,
            String accessKey, String secretKey, long clockSkew) {
        // The clockSkew value is passed through unchanged to RestUtil.getRequestDate and is used
        // only when no Date header is present.
        String stringToSign = getStringToSign(method, resource, headers, clockSkew);
        String signature = getSignature(stringToSign, secretKey);
        headers.put("Authorization", "AWS " + accessKey + ":" + signature);
    }

    public static String getStringToSign(String method, String resource, Map<String, String> headers,
            long clockSkew) {
        // The lines are the method, Content-MD5, Content-Type, the date, one line per canonical
        // header and then the resource. For example, a PUT with Content-Type
        // application/octet-stream, no MD5, date D and no x- headers signs
        // "PUT\n\napplication/octet-stream\nD\n/bucket/key".
        StringBuilder stringToSign = new StringBuilder();
        stringToSign.append(method).append("\n");
        String contentMd5 = headers.get("Content-MD5");
        if (contentMd5 != null) stringToSign.append(contentMd5);
        stringToSign.append("\n");
        String contentType = headers.get("Content-Type");
        if (contentType != null) stringToSign.append(contentType);

        stringToSign.append("\n");
        String date = headers.get("Date");
        // A missing Date is both signed and stored back in the map, so the value sent matches the
        // value signed.
        if (date == null) {
            date = RestUtil.getRequestDate(clockSkew);
            headers.put("Date", date);
        }
        // if the x-amz-date header is present, the date must be blank when signing the
        // canonical string.
        if (headers.containsKey("x-amz-date")) date = "";
        stringToSign.append(date);
        stringToSign.append("\n");

        // Keys are lower-cased and sorted, so the signed order does not depend on the caller's map
        // order or case.
        SortedMap<String, String> canonicalizedHeaders = getCanonicalizedHeaders(headers);
        for (String name : canonicalizedHeaders.keySet()) {
            stringToSign.append(name).append(":").append(canonicalizedHeaders.get(name));
            stringToSign.append("\n");
        }

        stringToSign.append(resource);

        return stringToSign.toString();
    }

    /**
     * Returns the headers in the specified map that start with "x-amz-" or "x-emc-" inserted into a
     * sorted map using the lower-case header name as the key.
     */
    public static SortedMap<String, String> getCanonicalizedHeaders(Map<String, String> headers) {
        SortedMap<String, String> canonicalizedHeaders = new TreeMap<>();
        // Two names that differ only in case collapse to one key, and whichever the map yields
        // last wins.
        for (String header : headers.keySet()) {
            String lcHeader = header.toLowerCase();
            if (lcHeader.startsWith("x-amz-") || lcHeader.startsWith("x-emc-"))
                canonicalizedHeaders.put(lcHeader, headers.get(header));
        }
        return canonicalizedHeaders;
    }

    /**
     * Returns the signature for the string to sign using the specified secret key and HmacSHA1 over
     * the UTF-8 string bytes.
     */
    public static String getSignature(String stringToSign, String secretKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // The signature is the Base64 text of the raw 20-byte HMAC-SHA1 digest.
            return new String(Base64.encodeBase64(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("HmacSHA1 algorithm is not supported on this platform", e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("The secret key is not valid", e);
        }
    }

    /**
     * Reads to end of stream through a 1 MiB buffer, discarding the data, and always closes the
     * stream, even when a read fails.
     */
    public static void consume(InputStream is) {
        try (InputStream in = is;) {
            byte[] buffer = new byte[1024 * 1024];
            int l = 0;
            while (l != -1)
                l = in.read(buffer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Buffers the whole stream in memory and closes it. An empty stream yields a zero-length
     * array.
     */
    public static byte[] getBytes(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream in = is) {
            byte[] buffer = new byte[128 * 1024];
            int l = 0;
            while (l != -1) {
                l = in.read(buffer);
                if (l > 0) baos.write(buffer, 0, l);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The private constructor keeps the class a static helper that cannot be instantiated.
     */
    private EcsUtil() {}
}
