package com.emc.ecs.vSpherePlugin.uiServices.sdsDevice.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AddSdsDevicesCmdStatusTest
{
	@Test
	void finishedTasksGiveThePercentWhenTheTaskProgressCannotBeRead()
	{
		assertEquals(25, new AddSdsDevicesCmdStatus(8, 2).getPercentFinished());
		assertEquals(66, new AddSdsDevicesCmdStatus(3, 2).getPercentFinished());
		assertEquals(0, new AddSdsDevicesCmdStatus(0, 0).getPercentFinished());
	}
}
