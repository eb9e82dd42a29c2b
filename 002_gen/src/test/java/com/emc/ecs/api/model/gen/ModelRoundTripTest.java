/*
 * Round-trips an Sds through protostuff bytes and checks that the set fields survive, along with
 * the nested SdsIp list and its order. It also checks that an unset field stays null and that a
 * field name maps to a number and back.
 */
package com.emc.ecs.api.model.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.emc.ecs.api.model.Handle;

class ModelRoundTripTest {

	@Test
	void sdsKeepsItsIpsStateAndParents() {
		Sds sds = new Sds().setId(0x1234L).setName("sds1").setProtectionDomainId(2L).setSdsPort(7072)
				.setSdsState(RemoveState.REMOVE_PENDING).setDrlMode(DrlMode.DRL_NON_VOLATILE)
				.addSdsIps(new SdsIp().setIp("10.0.0.1").setRole(SdsIpRole.SDS_AND_SDC_COMMUNICATION))
				.addSdsIps(new SdsIp().setIp("10.0.0.2").setRole(SdsIpRole.SDC_COMMUNICATION_ONLY));

		// The 256-byte LinkedBuffer is only a starting size, and protostuff links more buffers if
		// the message needs them.
		byte[] bytes = ProtostuffIOUtil.toByteArray(sds, sds.cachedSchema(), LinkedBuffer.allocate(256));
		// A fresh message from the schema, so every value checked comes from the bytes.
		Sds copy = Sds.getSchema().newMessage();
		ProtostuffIOUtil.mergeFrom(bytes, copy, Sds.getSchema());

		assertEquals(new Handle(Sds.class, 0x1234L), copy.getHandle());
		assertEquals("sds1", copy.getName());
		assertEquals(2L, copy.getProtectionDomainId());
		// No fault set id was set, so none was written and the copy keeps null.
		assertNull(copy.getFaultSetId());
		assertEquals(7072, copy.getSdsPort());
		assertEquals(RemoveState.REMOVE_PENDING, copy.getSdsState());
		assertEquals(DrlMode.DRL_NON_VOLATILE, copy.getDrlMode());
		assertEquals(2, copy.getSdsIpsCount());
		assertEquals("10.0.0.2", copy.getSdsIps(1).getIp());
		assertEquals(SdsIpRole.SDC_COMMUNICATION_ONLY, copy.getSdsIps(1).getRole());
		// change events name the field by its number
		assertEquals("sdsState", Sds.getSchema().getFieldName(Sds.getSchema().getFieldNumber("sdsState")));
	}
}
