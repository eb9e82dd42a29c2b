package com.emc.ecs.examples.vsphere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.EsxForVibInstall;
import com.emc.ecs.vSpherePlugin.uiServices.installVib.model.VibInstallStatus;

/**
 * The SDC driver's installation on an ESX host without one, through the plug-in's installVibService; the
 * SSH stand-in plays the ESX host.
 */
class InstallVibServiceTest extends PluginStandIns {

    @Test
    void installsTheDriverOnAHostAndFinishes(@TempDir Path vibs) throws Exception {
        // The file holds the package name and version that later appear in ssh.state.vibs; each
        // test gets its own temp directory.
        Path vib = Files.writeString(vibs.resolve("sdc-2.0.vib"), "scini 2.0-5014");
        // Host names go into a set, so the check ignores their order.
        Set<String> hosts = ((List<EsxForVibInstall>) call("installVibService", "getEsxsInAllvCenters").getEventData()).stream()
                .map(EsxForVibInstall::getName).collect(Collectors.toSet());
        // DC0_H0 has storage VMs, DC0_C0_H1 runs the SDC ESX-10.0.0.41
        assertEquals(Set.of("DC0_C0_H0", "DC0_C0_H2"), hosts);
        // JSON list of target hosts, each with the IPs and password used to reach it over SSH.
        String esx = "[{\"name\":\"DC0_C0_H0\",\"ips\":[\"127.0.0.1\"],\"password\":\"admin\"}]";
        assertEquals(ErrorCode.SUCCESS, call("installVibService", "installVib", esx, "[]", vib.toString(), vib.toString()).getErrorCode());
        // The process counts as running until finish is called, so a second request is refused
        // even if the first has already ended.
        assertEquals(ErrorCode.VIB_INSTALLATION_ALREADY_RUNNING, call("installVibService", "installVib", esx, "[]", vib.toString(), vib.toString()).getErrorCode());
        String state;
        // Polls the first host's status every 100 ms until it reaches Finished or Failed; no time
        // limit bounds this loop.
        do {
            Thread.sleep(100);
            state = ((List<VibInstallStatus>) call("installVibService", "getProcessStatus").getEventData()).get(0).getStatus();
        } while (!state.equals("Finished") && !state.equals("Failed"));
        assertEquals("Finished", state);
        assertEquals(Map.of("scini", "2.0-5014"), ssh.state.vibs);
        // After finish, status queries report that no installation is running.
        assertEquals(ErrorCode.SUCCESS, call("installVibService", "finish").getErrorCode());
        assertEquals(ErrorCode.VIB_INSTALLATION_IS_NOT_RUNNING, call("installVibService", "getProcessStatus").getErrorCode());
    }

    @Test
    void anInstallationWithoutHostsFinishes(@TempDir Path vibs) throws Exception {
        Path vib = Files.writeString(vibs.resolve("sdc-2.0.vib"), "scini 2.0-5014");
        // With an empty host list the process still starts and can be finished at once.
        assertEquals(ErrorCode.SUCCESS, call("installVibService", "installVib", "[]", "[]", vib.toString(), vib.toString()).getErrorCode());
        assertEquals(ErrorCode.SUCCESS, call("installVibService", "finish").getErrorCode());
        assertEquals(ErrorCode.VIB_INSTALLATION_IS_NOT_RUNNING, call("installVibService", "getProcessStatus").getErrorCode());
    }

    @Test
    void hostsAreListedWithAParallelismLimitOfOne() throws Exception {
        // The last setGeneralSettings argument is the parallelism limit, set to one here.
        call("installWizardService", "setGeneralSettings", "false", "false", "false", "1");
        try {
            // the host fetch waited for a thread of its own pool, which it held itself
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> (List<?>) call("installVibService", "getEsxsInAllvCenters").getEventData()).size() > 1);
        } finally {
            // Restores the limit even when the assertion fails, since the context serves the whole
            // class.
            call("installWizardService", "setGeneralSettings", "false", "false", "false", "10");
        }
    }
}
