/*
 * Adapts an ECS S3Client to ObjectClient, passing each call straight to the library. listFolder
 * asks the library for the entries under a prefix, with "/" as the delimiter so that deeper levels
 * come back grouped.
 */
package com.emc.ecs.tool.s3;

import com.emc.object.s3.S3Client;
import com.emc.object.s3.bean.ListObjectsResult;
import com.emc.object.s3.request.ListObjectsRequest;

import java.io.InputStream;

public class EcsObjectClientAdapter implements ObjectClient {

	final private S3Client s3Client;
	
	public EcsObjectClientAdapter(S3Client client) {
		s3Client = client;	
	}
	
	@Override
	public void putObject(String bucket, String key, InputStream data, long size) {
		s3Client.putObject(bucket, key, data, null);
	}
	
	public ListObjectsResult listFolder(String bucket, String prefix) {
		return s3Client.listObjects(new ListObjectsRequest(bucket).withPrefix(prefix).withDelimiter("/"));
	}

	@Override
	public InputStream readObject(String bucket, String key) {
		return s3Client.readObjectStream(bucket, key, null);
	}

}
