/*
 * Drives an edit dialog for one SDS's IP list, with a role per IP, and its port. Setting the
 * handle loads the SDS and its protection domain, and copies each IP into two lists: a working
 * list that the panel edits and an untouched snapshot. As rows change, the controller keeps a map
 * from each IP to the rows holding it and three warning flags, and enables submit only while no
 * warning is set and the change count is above zero. On submit the port request is sent on its
 * own. The IP lists are diffed into adds, role changes and removals, which run as chained batches,
 * each batch starting the next from its completion listener.
 */
package com.emc.ecs.ui.commands.editsdsips;

import com.emc.ecs.actions.ActionManager;
import com.emc.ecs.actions.AggregatedAction;
import com.emc.ecs.actions.ECSAction;
import com.emc.ecs.actions.IActionFinishedListener;
import com.emc.ecs.actions.SingleAction;
import com.emc.ecs.api.concurrency.IFutureListener;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.SdsIp;
import com.emc.ecs.api.model.gen.SdsIpRole;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.Response;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.ui.commands.abstractcommand.CommandController;
import com.emc.ecs.ui.commands.abstractcommand.CommandPanel;
import com.emc.ecs.ui.commands.common.CommonController;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.validation.HostnameValidation;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditSdsIpsController extends CommandController {

    /**
     * Results of equals(TgtHostName, TgtHostName): a different host name, the same name with a
     * different role, or an exact match.
     */
    private static final int TGT_HOSTNAME_NOT_EQUAL = 0;
    private static final int TGT_HOSTNAME_ROLE_CHANGED = 1;
    private static final int TGT_HOSTNAME_EQUALS = 2;

    private EditSdsIpsPanel panel;
    private Sds sds;
    private ProtectionDomain domain;

    private static final Logger log = LoggerFactory.getLogger(EditSdsIpsController.class);
    /**
     * The edited port; it starts equal to unchangedPort, and portChanged() compares the two with
     * equals().
     */
    private Integer changedPort;
    private Integer unchangedPort;
    /**
     * Set to the empty string when the SDS has no name.
     */
    private String unchangedName;
    /**
     * All three warning flags must be false for toggleSubmitEnabled() to enable submit.
     */
    private boolean portWarning = false;
    private boolean ipWarning = false;
    private boolean ipRolesWarning = false;
    /**
     * Holds the IPs the SDS had when loaded, and is passed to the domain duplicate lookup in
     * onHandleSet().
     */
    private final HashSet<String> sdsIps = Sets.newHashSet();
    /**
     * Filled by the common duplicate lookup and matched as "ip:port" strings built from the
     * current changedPort.
     */
    private final HashSet<String> externalTakenIps = Sets.newHashSet();
    /**
     * Maps an IP to the set of panel rows holding it. Entries are added only through updateIp(),
     * and clearIps() empties the sets but keeps the keys.
     */
    private final HashMap<String, HashSet<Integer>> ipToWhichRowsContain = Maps.newHashMap();
    /**
     * Working list, indexed by panel row, that updateIp() and the panel edit.
     */
    private final ArrayList<TgtHostName> tgtHostnames = Lists.newArrayList();
    /**
     * Snapshot of the IPs and roles at load time; getIpChanges() diffs against it and nothing in
     * this class changes it.
     */
    private final ArrayList<TgtHostName> origTgtHostnames = Lists.newArrayList();

    @Inject
    public EditSdsIpsController(I18Ner i18n, @Core IEventBus bus, IDataModel model, ECSWindowManager manager,
        ActionManager actionManager, Executor executor, CommandService commandService) {
        super(i18n, bus, model, manager, actionManager, executor, commandService);
    }

    @Override
    protected void initPanelForm() {
        panel.initForm(sds, domain, tgtHostnames);

    }

    @Override
    protected void onHandleSet() {
        // The domain must be resolved before the duplicate lookup below, since that call needs its
        // handle.
        sds = (Sds) model.getObject(handle);
        unchangedName = sds.getName() == null ? "" : sds.getName();
        unchangedPort = sds.getSdsPort();
        changedPort = unchangedPort;
        domain = model.getObject(ProtectionDomain.class, sds.getProtectionDomainId());
        gatherIpsFromSds();
        CommonController.gatherDuplicatesFromModelForSds(model, externalTakenIps, null, domain.getHandle(), sdsIps);
    }

    private void gatherIpsFromSds() {
        // Two separate TgtHostName objects are made per IP, so setHostName() on a working row in
        // updateIp() never changes the snapshot.
        for (SdsIp sdsIp : sds.getSdsIpsList()) {
            tgtHostnames.add(new TgtHostName(sdsIp.getIp(), sdsIp.getRole()));
            origTgtHostnames.add(new TgtHostName(sdsIp.getIp(), sdsIp.getRole()));
            sdsIps.add(sdsIp.getIp());
        }
    }

    @Override
    protected void onSubmitActionPerformed() {
        // The port request and the IP batches are started one after the other, and nothing here
        // orders them against each other.
        if (portChanged()) {
            panel.setPortProgress();
            sendChangePortRequest();
        }
        if (ipsChanged()) {
            IpChangesForServer ipChangesForServer = getIpChanges();
            sendIpModificationsInOrder(ipChangesForServer);
        }
    }

    @Override
    protected void setSpecificPanel(CommandPanel panel) {
        this.panel = (EditSdsIpsPanel) panel;
    }

    // Additions go first, then role changes, then removals; each stage starts the next one when it finishes.
    private void sendIpModificationsInOrder(IpChangesForServer ipChangesForServer) {
        // The else branch is reached only when there are no adds and no role changes, and submit
        // only calls this after ipsChanged() has found a difference.
        if (!ipChangesForServer.getIpsToAdd().isEmpty()) {
            sendIpAddRequests(ipChangesForServer);
        } else if (!ipChangesForServer.getIpsToModifyRole().isEmpty()) {
            sendIpModifyRoleRequests(ipChangesForServer);
        } else {
            sendIpRemoveRequests(ipChangesForServer.getIpsToRemove());
        }
    }

    /**
     * Sends every added IP in one aggregated action. When it completes, it starts the role changes
     * if there are any, otherwise the removals if there are any.
     */
    private void sendIpAddRequests(final IpChangesForServer ipChangesForServer) {
        AggregatedAction addIpsAction = new AggregatedAction(new IActionFinishedListener() {
            @Override
            public void completedAction(ECSAction action, CommandResult<? extends Response> result) {
                if (!ipChangesForServer.getIpsToModifyRole().isEmpty()) {
                    sendIpModifyRoleRequests(ipChangesForServer);
                } else if (!ipChangesForServer.getIpsToRemove().isEmpty()) {
                    sendIpRemoveRequests(ipChangesForServer.getIpsToRemove());
                }
            }

            @Override
            public Executor executor() {
                return executor;
            }
        }, bus);

        Set<TgtHostName> ipsToAdd = ipChangesForServer.getIpsToAdd();
        LinkedList<SingleAction<Response>> addIpRequests = Lists.newLinkedList();
        for (final TgtHostName ipToAdd : ipsToAdd) {
            // The progress row is the first entry in the IP's row set. This assumes updateIp()
            // recorded a row for this IP; if the IP sits in several rows, HashSet iteration order
            // decides which row is used.
            final int row = ipToWhichRowsContain.get(ipToAdd.getHostName()).iterator().next();
            panel.setIpRowProgress(row);
            SingleAction<Response> addIpAction = new SingleAction<Response>(
                    new IFutureListener<CommandResult<Response>>() {
                        @Override
                        public void onReady(CommandResult<Response> result) {
                            panel.setIpRowActionFinished(row, result.getResultCode());
                        }
                    }, false) {
                @Override
                public FutureCommandResult<Response> execute() {
                    // On an exception the row is marked failed, and the next stage is started from
                    // here, using the same rule as the aggregated listener.
                    try {
                        return commandService.addSdsIp(handle, ipToAdd.getHostName(), ipToAdd.getRole());
                    } catch (Exception e) {
                        log.error("Couldn't add ip " + ipToAdd, e);
                        // fake failing "execution"
                        panel.setIpRowActionFinished(row, ResultCode.ERROR);
                        if (!ipChangesForServer.getIpsToModifyRole().isEmpty()) {
                            sendIpModifyRoleRequests(ipChangesForServer);
                        } else if (!ipChangesForServer.getIpsToRemove().isEmpty()) {
                            sendIpRemoveRequests(ipChangesForServer.getIpsToRemove());
                        }
                        return null;
                    }
                }
            };
            addIpRequests.add(addIpAction);
        }
        addIpsAction.addActions(addIpRequests);
        addIpsAction.executeWrapper();
    }

    /**
     * Second stage: one request per IP whose role changed. The completion listener then starts the
     * removals if any are pending.
     */
    private void sendIpModifyRoleRequests(final IpChangesForServer ipChangesForServer) {
        AggregatedAction modifyRoleIpsAction = new AggregatedAction(new IActionFinishedListener() {
            @Override
            public void completedAction(ECSAction action, CommandResult<? extends Response> result) {
                if (!ipChangesForServer.getIpsToRemove().isEmpty()) {
                    sendIpRemoveRequests(ipChangesForServer.getIpsToRemove());
                }
            }

            @Override
            public Executor executor() {
                return executor;
            }
        }, bus);
        Set<TgtHostName> ipsToModifyRole = ipChangesForServer.getIpsToModifyRole();
        LinkedList<SingleAction<Response>> modifyRoleRequests = Lists.newLinkedList();
        for (final TgtHostName ipToModifyRole : ipsToModifyRole) {
            // The row lookup has the same precondition as in sendIpAddRequests(): the IP must have
            // a recorded row in ipToWhichRowsContain.
            final int row = ipToWhichRowsContain.get(ipToModifyRole.getHostName()).iterator().next();
            panel.setIpRowProgress(row);
            SingleAction<Response> addIpAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
                @Override
                public void onReady(CommandResult<Response> result) {
                    panel.setIpRowActionFinished(row, result.getResultCode());
                }
            }, false) {
                @Override
                public FutureCommandResult<Response> execute() {
                    try {
                        return commandService.modifySdsIpRole(handle, ipToModifyRole.getHostName(),
                                ipToModifyRole.getRole());
                    } catch (Exception e) {
                        log.error("Couldn't modify role for ip " + ipToModifyRole, e);
                        // fake failing "execution"
                        panel.setIpRowActionFinished(row, ResultCode.ERROR);
                        if (!ipChangesForServer.getIpsToRemove().isEmpty()) {
                            sendIpRemoveRequests(ipChangesForServer.getIpsToRemove());
                        }
                        return null;
                    }
                }
            };
            modifyRoleRequests.add(addIpAction);
        }
        modifyRoleIpsAction.addActions(modifyRoleRequests);
        modifyRoleIpsAction.executeWrapper();
    }

    /**
     * Last stage: all removals share one progress indicator rather than per-row progress, since
     * removed IPs have no row left in the working list.
     */
    private void sendIpRemoveRequests(Set<String> ipsToRemove) {
        panel.setRemovingIpsProgress();
        // Filled by each request's onReady or catch block, keyed by IP. The panel receives this
        // map together with the aggregate success flag.
        final HashMap<String, ResultCode> resultCodes = Maps.newHashMap();
        AggregatedAction removeIpsAction = new AggregatedAction(new IActionFinishedListener() {
            @Override
            public void completedAction(ECSAction action, CommandResult<? extends Response> result) {
                // The overall flag is true only when the aggregated result is SUCCESS; per-IP
                // outcomes are reported through resultCodes.
                panel.setRemovingIpsFinish(result.getResultCode() == ResultCode.SUCCESS, resultCodes);
            }

            @Override
            public Executor executor() {
                return executor;
            }
        }, bus);

        LinkedList<SingleAction<Response>> ipRemoveRequests = Lists.newLinkedList();
        for (final String ipToRemove : ipsToRemove) {
            SingleAction<Response> removeIpAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
                @Override
                public void onReady(CommandResult<Response> result) {
                    resultCodes.put(ipToRemove, result.getResultCode());
                }
            }, false) {
                @Override
                public FutureCommandResult<Response> execute() {
                    try {
                        return commandService.removeSdsIp(handle, ipToRemove);
                    } catch (Exception e) {
                        log.error("Couldn't remove ip " + ipToRemove, e);
                        // fake failing "execution"
                        resultCodes.put(ipToRemove, ResultCode.ERROR);
                        return null;
                    }
                }
            };
            ipRemoveRequests.add(removeIpAction);
        }
        removeIpsAction.addActions(ipRemoveRequests);
        removeIpsAction.executeWrapper();
    }

    private void sendChangePortRequest() {
        // Goes through the action manager as a single action, not through an AggregatedAction.
        SingleAction<Response> setPortAction = new SingleAction<Response>(new IFutureListener<CommandResult<Response>>() {
            @Override
            public void onReady(CommandResult<Response> result) {
                panel.setChangedPortResult(result.getResultCode());
            }
        }, false) {
            @Override
            public FutureCommandResult<Response> execute() {
                try {
                    return commandService.modifySdsPort(handle, changedPort);
                } catch (Exception e) {
                    e.printStackTrace();
                    //fake failing "execution"
                    panel.setChangedPortResult(ResultCode.ERROR);
                    return null;
                }
            }
        };
        actionManager.enqueueAndRunActions(setPortAction);
    }

    /**
     * Holds the outcome of one diff: adds and role changes keep the full TgtHostName, so the role
     * can be sent, while removals need only the host name.
     */
    private class IpChangesForServer {
        private Set<TgtHostName> ipsToAdd;
        private Set<TgtHostName> ipsToModifyRole;
        private Set<String> ipsToRemove = Sets.newHashSet();

        private IpChangesForServer() {
            ipsToAdd = Sets.newHashSet();
            ipsToModifyRole = Sets.newHashSet();
        }

        private Set<TgtHostName> getIpsToAdd() {
            return ipsToAdd;
        }

        private Set<TgtHostName> getIpsToModifyRole() {
            return ipsToModifyRole;
        }

        private Set<String> getIpsToRemove() {
            return ipsToRemove;
        }

        public void addIpToRemove(String ipToRemove) {
            this.ipsToRemove.add(ipToRemove);
        }

        public void addIpToAdd(TgtHostName tgtHostName) {
            ipsToAdd.add(tgtHostName);
        }

        public void addIpToModifyRole(TgtHostName tgtHostName) {
            ipsToModifyRole.add(tgtHostName);
        }
    }

    /**
     * The first pass walks the snapshot and stops at the first working entry with the same host
     * name: a different role means a role change, and no match means a removal. The second pass
     * marks each working entry with no snapshot entry of the same name as an add. For example,
     * snapshot {A:SDS_ONLY, B:SDS_AND_SDC} and working {A:SDC_ONLY, C:SDS_AND_SDC} give a role
     * change for A, a removal of B and an add of C. Retyping an IP in a row therefore becomes a
     * removal of the old IP plus an add of the new one.
     */
    private IpChangesForServer getIpChanges() {
        IpChangesForServer ipChangesForServer = new IpChangesForServer();
        for (TgtHostName origTgtHostname : origTgtHostnames) {
            int foundEquals = TGT_HOSTNAME_NOT_EQUAL;
            for (TgtHostName changedTgtHostname : tgtHostnames) {
                int equals = equals(changedTgtHostname, origTgtHostname);
                if (equals == TGT_HOSTNAME_NOT_EQUAL) continue;
                foundEquals = equals;
                if (equals == TGT_HOSTNAME_ROLE_CHANGED) {
                    ipChangesForServer.addIpToModifyRole(changedTgtHostname);
                }
                break;
            }
            if (foundEquals == TGT_HOSTNAME_EQUALS) {
                // Role unchanged, ip not new
            } else if (foundEquals == TGT_HOSTNAME_ROLE_CHANGED) {
                // ip role changed
            } else { // not equals
                // removed ip
                ipChangesForServer.addIpToRemove(origTgtHostname.getHostName());
            }
        }
        for (TgtHostName changedTgtHostname : tgtHostnames) {
            int foundEquals = TGT_HOSTNAME_NOT_EQUAL;
            for (TgtHostName origTgtHostname : origTgtHostnames) {
                // foundEquals keeps the value from the last comparison, which is correct because
                // the loop breaks on the first name match.
                foundEquals = equals(changedTgtHostname, origTgtHostname);
                if (foundEquals != TGT_HOSTNAME_NOT_EQUAL) {
                    break;
                }
            }
            if (foundEquals != TGT_HOSTNAME_NOT_EQUAL) {
                // ip not new
            } else { // not equals
                // added ip
                ipChangesForServer.addIpToAdd(changedTgtHostname);
            }
        }
        return ipChangesForServer;
    }

    /**
     * Valid ports run from 1025 to 65535 inclusive: 1024 and 65536 both set the warning, and 1025
     * does not.
     */
    protected void setPort(Integer port) {
        changedPort = port;
        portWarning = port > 65535 || port < 1025;
        panel.togglePortWarning(portWarning);
        toggleSubmitEnabled();
    }

    private void toggleSubmitEnabled() {
        panel.setSubmitEnabled(!ipRolesWarning && !ipWarning && !portWarning && getObjectChangedCount() > 0);
    }

    /**
     * Counts 1 for a port change, 1 per add and 1 per role change, and 1 for all removals
     * together, since they go out as one batch. A changed port, two adds and three removals give 1
     * + 2 + 0 + 1 = 4.
     */
    private int calculateObjectsChangedCount() {
        int changed = 0;
        changed += portChanged() ? 1 : 0;
        IpChangesForServer ipChanges = getIpChanges();
        changed += ipChanges.getIpsToAdd().size();
        changed += ipChanges.getIpsToModifyRole().size();
        changed += ipChanges.getIpsToRemove().isEmpty() ? 0:1;
        return changed;
    }

    /**
     * Both lists are copied into sets, then compared by name and role through equals(Set, Set)
     * below.
     */
    private boolean ipsChanged() {
        Set<TgtHostName> origIpsSet = Sets.newHashSet();
        Set<TgtHostName> changedIpsSet = Sets.newHashSet();
        origIpsSet.addAll(origTgtHostnames);
        changedIpsSet.addAll(tgtHostnames);
        return !equals(origIpsSet, changedIpsSet);
    }

    /**
     * Sets differ when their sizes differ, or when an element of the first has no exact
     * name-and-role match in the second. Only one direction is checked once the sizes agree.
     */
    private boolean equals(Set<TgtHostName> tgtHostNames1, Set<TgtHostName> tgtHostNames2) {
        if (tgtHostNames1.size()!=tgtHostNames2.size()) return false;
        for (TgtHostName tgtHostName1 : tgtHostNames1) {
            boolean foundEqual = false;
            for (TgtHostName tgtHostName2 : tgtHostNames2) {
                if (equals(tgtHostName1, tgtHostName2) == TGT_HOSTNAME_EQUALS) {
                    foundEqual = true;
                    break;
                }
            }
            if (!foundEqual) return false;
        }
        return true;
    }

    private int equals(TgtHostName tgtHostName1, TgtHostName tgtHostName2) {
        boolean namesEqual = tgtHostName1.getHostName().equals(tgtHostName2.getHostName());
        // Roles are enum values, so they are compared by identity.
        boolean rolesEqual = tgtHostName1.getRole() == tgtHostName2.getRole();
        if (namesEqual) {
            return rolesEqual ? TGT_HOSTNAME_EQUALS : TGT_HOSTNAME_ROLE_CHANGED;
        } else {
            return TGT_HOSTNAME_NOT_EQUAL;
        }
    }

    private boolean portChanged() {
        return !changedPort.equals(unchangedPort);
    }

    /**
     * Needs at least one IP that carries SDS traffic and one that carries SDC traffic, and
     * SDS_AND_SDC_COMMUNICATION alone satisfies both. For example, [SDS_COMMUNICATION_ONLY,
     * SDC_COMMUNICATION_ONLY] clears the warning, while [SDS_COMMUNICATION_ONLY,
     * SDS_COMMUNICATION_ONLY] or an empty list sets it. The loop exits early once both roles are
     * found.
     */
    public void checkAllIpRoles() {
        boolean foundSdsRole = false;
        boolean foundSdcRole = false;
        for (TgtHostName tgtHostName : tgtHostnames) {
            SdsIpRole role = tgtHostName.getRole();
            if (role == SdsIpRole.SDS_AND_SDC_COMMUNICATION) {
                foundSdcRole = foundSdsRole = true;
                break;
            } else if (role == SdsIpRole.SDC_COMMUNICATION_ONLY) {
                foundSdcRole = true;
                if (foundSdsRole) break;
            } else if (role == SdsIpRole.SDS_COMMUNICATION_ONLY) {
                foundSdsRole = true;
                if (foundSdcRole) break;
            }
        }
        ipRolesWarning = !foundSdcRole || !foundSdsRole;
        panel.toggleAllIpsSelected(foundSdcRole && foundSdsRole);
        toggleSubmitEnabled();
    }

    @Override
    public int getObjectChangedCount() {
        return calculateObjectsChangedCount();
    }

    public ProtectionDomain getDomain() {
        return domain;
    }

    public Sds getSds() {
        return sds;
    }

    public void updateIp(String oldIp, String newIp, int rowNum) {
        boolean ipNotSupported = !HostnameValidation.isSupportedIp(newIp);
        panel.toggleIpNotSupported(rowNum, ipNotSupported);
        boolean foundWarningsForOldIp = removeOldIpDuplicatesIfNecessary(oldIp, rowNum);
        boolean foundWarningsForNewIp = addNewIpDuplicatesIfNecessary(newIp, rowNum);
        if (tgtHostnames.size() > rowNum) { // safety
            tgtHostnames.get(rowNum).setHostName(newIp);
        }
        // Reflects this edit's old IP, new IP and support check, plus any remaining invalid row.
        ipWarning = foundWarningsForNewIp || foundWarningsForOldIp || ipNotSupported || anyRowIpWarning();
        toggleSubmitEnabled();
    }

    /**
     * Scans every tracked IP and every row. An IP counts as a warning when more than one row holds
     * it, or when a row holds it and it is taken elsewhere on changedPort. A row also counts when
     * its non-null host name is not a supported IP. Empty row sets left by clearIps() or by
     * earlier edits are ignored.
     */
    private boolean anyRowIpWarning() {
        for (Map.Entry<String, HashSet<Integer>> entry : ipToWhichRowsContain.entrySet()) {
            HashSet<Integer> rows = entry.getValue();
            if (rows.size() > 1 || (!rows.isEmpty() && externalTakenIps.contains(entry.getKey() + ":" + changedPort))) {
                return true;
            }
        }
        for (TgtHostName tgtHostName : tgtHostnames) {
            if (tgtHostName.getHostName() != null && !HostnameValidation.isSupportedIp(tgtHostName.getHostName())) {
                return true;
            }
        }
        return false;
    }

    private boolean addNewIpDuplicatesIfNecessary(String newIp, int rowNum) {
        HashSet<Integer> rowsContainingNewIp = ipToWhichRowsContain.get(newIp);
        if (rowsContainingNewIp == null) {
            rowsContainingNewIp = Sets.newHashSet();
            ipToWhichRowsContain.put(newIp, rowsContainingNewIp);
        }
        rowsContainingNewIp.add(rowNum);
        return toggleWarnings(rowsContainingNewIp, newIp);
    }

    /**
     * Sets every row in the set to the same state, so a row that was flagged as a duplicate is
     * cleared once it is the only holder and the IP is not taken externally.
     */
    private boolean toggleWarnings(HashSet<Integer> rowsContainingIp, String ip) {
        boolean multipleRowsForIp = rowsContainingIp.size() > 1 || externalTakenIps.contains(ip + ":" + changedPort);
        for (int row : rowsContainingIp) {
            panel.toggleIpDuplicateWarning(row, multipleRowsForIp);
        }
        return multipleRowsForIp;
    }

    /**
     * Creates an empty entry when the old IP is not yet tracked, for example on a row's first
     * edit; toggleWarnings() then has no rows to update.
     */
    private boolean removeOldIpDuplicatesIfNecessary(String oldIp, int rowNum) {
        HashSet<Integer> rowsContainingOldIp = ipToWhichRowsContain.get(oldIp);
        if (rowsContainingOldIp == null) {
            rowsContainingOldIp = Sets.newHashSet();
            ipToWhichRowsContain.put(oldIp, rowsContainingOldIp);
        }
        rowsContainingOldIp.remove(rowNum);
        return toggleWarnings(rowsContainingOldIp, oldIp);
    }

    /**
     * Resets duplicate tracking but leaves the working list and the other warning flags unchanged.
     */
    public void clearIps() {
        for (String ip : ipToWhichRowsContain.keySet()) {
            ipToWhichRowsContain.put(ip, new HashSet<Integer>());
        }
        panel.clearAllIpDuplicates();
    }
}
