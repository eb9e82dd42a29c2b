/*
 * Checks that an SVM already has at least the requested memory, looked up by its IP through the
 * VMware service. It returns when the VM's memory is equal or larger, and otherwise throws
 * SVM_NOT_ENOUGH_MEMORY carrying the requested amount.
 */
package com.emc.ecs.vSpherePlugin.uiServices.installWizard;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.vmware.objects.VM;

public class MemoryHotAddServiceImpl
{
    private static final EcsLogger log = ECSLogFactory.getLogger(MemoryHotAddServiceImpl.class);

    public static void addMemoryToVm(int memoryInMb, String vmIp, PluginVmwareService vmwareService)
            throws PluginServiceException
    {
        log.info("addMemoryToVm(:memoryInMb = [" + memoryInMb + "], vmIp = [" + vmIp + "], vmwareService = [" +
                vmwareService + "]" + ")");
        VM vm = vmwareService.getVirtualMachineInfo(vmIp);
        int originalVmMem = vm.getMemoryInMB();
        // Equal memory counts as enough; for example, 8192 MB against a request of 8192 returns
        // without throwing.
        if(originalVmMem >= memoryInMb)
        {
            log.debug(String.format("VM %s has already all the required memory %d", vmIp, memoryInMb));
            return;
        }

        throw new PluginServiceException(ErrorCode.SVM_NOT_ENOUGH_MEMORY, memoryInMb);
    }
}
