/*
 * Common contract: store an object from a stream, read one back.
 */
package com.emc.ecs.tool.s3;

import java.io.InputStream;

public interface ObjectClient {
	void putObject(String bucket, String key, InputStream data, long size);
	InputStream readObject(String bucket, String key);
}
