package com.emc.ecs.api.net.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.UninitializedMessageException;
import com.emc.ecs.api.model.gen.SdsIpRole;

class MessageRoundTripTest
{
	static <T> T roundTrip( T message, Schema<T> schema )
	{
		byte[] bytes = ProtostuffIOUtil.toByteArray( message, schema, LinkedBuffer.allocate( 256 ) );
		T copy = schema.newMessage();
		ProtostuffIOUtil.mergeFrom( bytes, copy, schema );
		return copy;
	}

	@Test
	void addSdsRequestKeepsKeysListsAndEnums()
	{
		// as AddSdsController fills it: domain key, IPs with roles, devices with pool keys
		AddTgtRequest request = new AddTgtRequest().setName( "sds1" ).setFdKey( new FDKey().setId( 2L ) )
				.setTgtHostNamesList( new ArrayList<TgtHostName>() ).setDevInfoList( new ArrayList<TgtDevInfo>() )
				.setPort( 7072 ).setTestMode( TgtDeviceTestMode.DEV_TEST_MODE_TEST_ONLY ).setDevTestTimeSecs( -1 );
		request.getTgtHostNamesList().add( new TgtHostName( "10.0.0.1", SdsIpRole.SDS_COMMUNICATION_ONLY ) );
		request.getTgtHostNamesList().add( new TgtHostName( "10.0.0.2", SdsIpRole.SDC_COMMUNICATION_ONLY ) );
		request.getDevInfoList().add( new TgtDevInfo( new SPKey().setId( 5L ).setFdKey( new FDKey().setId( 2L ) ), "/dev/sdb" ) );

		AddTgtRequest copy = roundTrip( request, AddTgtRequest.getSchema() );

		assertEquals( "sds1", copy.getName() );
		assertEquals( 2L, copy.getFdKey().getId() );
		assertNull( copy.getFsKey() );
		assertEquals( 2, copy.getTgtHostNamesList().size() );
		assertEquals( "10.0.0.2", copy.getTgtHostNamesList().get( 1 ).getHostName() );
		assertEquals( SdsIpRole.SDC_COMMUNICATION_ONLY, copy.getTgtHostNamesList().get( 1 ).getRole() );
		assertEquals( 1, copy.getDevInfoCount() );
		assertEquals( "/dev/sdb", copy.getDevInfo( 0 ).getPath() );
		assertEquals( 5L, copy.getDevInfo( 0 ).getSpKey().getId() );
		assertEquals( 2L, copy.getDevInfo( 0 ).getSpKey().getFdKey().getId() );
		assertEquals( 7072, copy.getPort() );
		assertEquals( TgtDeviceTestMode.DEV_TEST_MODE_TEST_ONLY, copy.getTestMode() );
		assertEquals( -1, copy.getDevTestTimeSecs() );
	}

	@Test
	void matrixResponseKeepsColumnsAndRows()
	{
		PropertiesSetResponse response = new PropertiesSetResponse()
				.addColumns( Property.CAPACITY_LIMIT_IN_KB ).addColumns( Property.UNUSED_CAPACITY_IN_KB )
				.addRows( new Row( new TypedKey( ObjectType.SDS_TYPE ).setId( 7L ) )
						.addValues( new PropertyValue( PropertyValType.CAPACITY ).setCounter( 1024L ) )
						.addValues( new PropertyValue( PropertyValType.CAPACITY ).setCounter( 0L ) ) );

		PropertiesSetResponse copy = roundTrip( response, PropertiesSetResponse.getSchema() );

		assertEquals( Arrays.asList( Property.CAPACITY_LIMIT_IN_KB, Property.UNUSED_CAPACITY_IN_KB ), copy.getColumnsList() );
		Row row = copy.getRows( 0 );
		assertEquals( ObjectType.SDS_TYPE, row.getKey().getObjectType() );
		assertEquals( 7L, row.getKey().getId() );
		assertEquals( 1024L, row.getValues( 0 ).getCounter() );
		assertEquals( 0L, row.getValues( 1 ).getCounter() );
	}

	@Test
	void requiredFieldsAreCheckedOnWrite()
	{
		// a request without its path is refused before anything is sent
		AddTgtDevRequest request = new AddTgtDevRequest( new TgtKey().setId( 1L ), null );
		assertThrows( UninitializedMessageException.class, () -> roundTrip( request, AddTgtDevRequest.getSchema() ) );
		// a response without the new object's id is refused the same way
		assertThrows( UninitializedMessageException.class, () -> roundTrip( new AddTgtResponse(), AddTgtResponse.getSchema() ) );
	}
}
