/*
 * Checks that VersionUtils.getMajorEsxVersion turns a version string into a float, so hosts can be
 * compared against 5.5. For example, "6.7.0" gives 6.7f.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilsTest
{
	@Test
	void esxVersionDecidesWhetherAHostTakesTheSdcDriver()
	{
		// InstallVibServiceImpl offers hosts whose major version is at least 5.5
		assertTrue( VersionUtils.getMajorEsxVersion( "5.5.0" ) >= 5.5 );
		// 5.1.0 falls below the 5.5 cutoff, so such a host is not offered the driver.
		assertTrue( VersionUtils.getMajorEsxVersion( "5.1.0" ) < 5.5 );
		assertEquals( 6.7f, VersionUtils.getMajorEsxVersion( "6.7.0" ) );
	}
}
