/*
 * Checks that DeploymentConfig's copy constructor copies each task rather than sharing it. A
 * status change on the copy must leave the original untouched. Each copied HotAddMemoryTask must
 * be a new object that keeps its error code, error details and IP.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;

import org.junit.jupiter.api.Test;

class DeploymentConfigTest
{
	@Test
	void theCopyHandedOutIsDeepAndKeepsEachTasksState()
	{
		DeploymentConfig cfg = new DeploymentConfig();
		cfg.setSetSystemNameTask( new SetSystemNameTask( TaskStatus.NOT_STARTED, "sys1" ) );
		HotAddMemoryTask hotAdd = new HotAddMemoryTask( TaskStatus.FAILED, "esx1", "10.0.0.5", 4096 );
		hotAdd.setErrorCode( ErrorCode.ERROR );
		hotAdd.setErrorDetails( "not enough memory" );
		cfg.getHotAddMemoryTasks().add( hotAdd );

		// The copy is made after both tasks are in place, so it has to carry the name task and the
		// one hot-add task.
		DeploymentConfig copy = new DeploymentConfig( cfg );
		copy.getSetSystemNameTask().setStatus( TaskStatus.SUCCEEDED );

		// SetSystemNameTask.equals treats any two instances as equal. Sharing is therefore
		// detected through the status: the copy was set to SUCCEEDED, and the original must still
		// read NOT_STARTED.
		assertEquals( TaskStatus.NOT_STARTED, cfg.getSetSystemNameTask().getStatus() );
		assertEquals( "sys1", copy.getSetSystemNameTask().getName() );
		HotAddMemoryTask copied = copy.getHotAddMemoryTasks().get( 0 );
		// assertNotSame checks object identity, so a copy that only shared the original instance
		// would fail here.
		assertNotSame( hotAdd, copied );
		// the deployment status shows a failed step's error from such a copy
		assertEquals( ErrorCode.ERROR, copied.getErrorCode() );
		assertEquals( "not enough memory", copied.getErrorDetails() );
		assertEquals( "10.0.0.5", copied.getIp() );
	}
}
