/*
 * Reconfigures the SDS on one remote host over SSH and then restarts it. Four update_conf_bin
 * calls set NUMA and read-cache memory keys, then the service is deleted and recreated, and the
 * method polls for its run_bin.sh process. A failure while setting the keys is logged and rethrown
 * before any restart is tried. A failure during the restart gets one more create_service.sh call
 * before the caught exception is rethrown.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;

public class SdsRmCachePreConfig {
	private static final EcsLogger log = ECSLogFactory.getLogger(SdsRmCachePreConfig.class);
	/**
	 * The first %s is the key and the second the value, so
	 * ("rcache_allowed_low_memory_percentage", "95") yields ".../update_conf_bin 2
	 * rcache_allowed_low_memory_percentage 95 0".
	 */
	private static final String CHANGE_CONF = "/opt/emc/scaleio/sds/bin/update_conf_bin 2 %s %s 0";

	public static void removeRmCacheLimit(SshService sshService, String ip, String user, String password)
			throws PluginServiceException {
		log.debug(String.format("Configuring RMCache limit on SDS %s", ip));
		try {
			sshService.runGeneralCommand(ip, user, password,
					String.format(CHANGE_CONF, "numa_affinity", "1000"));
			sshService.runGeneralCommand(ip, user, password,
					String.format(CHANGE_CONF, "numa_memory_affinity ", "0"));
			sshService.runGeneralCommand(ip, user, password,
					String.format(CHANGE_CONF, "rcache_allowed_high_memory_percentage", "95"));
			sshService.runGeneralCommand(ip, user, password,
					String.format(CHANGE_CONF, "rcache_allowed_low_memory_percentage", "95"));
		} catch (PluginServiceException e) {
			log.error(String.format("Faiiled configuring RMCache limit on SDS %s", ip), e);
			throw e;
		}
		try {
			sshService.runGeneralCommand(ip, user, password, "/opt/emc/scaleio/sds/bin/delete_service.sh");
			sshService.runGeneralCommand(ip, user, password, "/opt/emc/scaleio/sds/bin/create_service.sh");
			// Polls at most five times, 3 s apart, while the process-count pipeline prints exactly
			// "1". Any other output ends the wait, and after five matches the method returns
			// without error.
			for (int i = 0; i < 5; i++) {
				String res = sshService.runGeneralCommand(ip, user, password, "ps -ef | grep /opt/emc/scaleio/sds/bin/run_bin.sh | grep /bin/bash |  wc -l");
				if (!res.equals("1")) {
					break;
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					;
				}
			}
		} catch (PluginServiceException e) {
			log.error(String.format("Faiiled to restart SDS after configuring RMCache limit on SDS %s.\n try to run the SDS again", ip),e);
			// If this retry itself throws, its exception propagates instead of e.
			sshService.runGeneralCommand(ip, user, password, "/opt/emc/scaleio/sds/bin/create_service.sh");
			throw e;
		}
	}

}
