/*
 * Runs the login window: saved connections are read from preferences into host-to-user and
 * host-to-password maps that fill the panel, and the connect action starts an asynchronous connect
 * on the executor. Connection results come back through the event bus. A Connected state is
 * checked with a cluster query that publishes an AuthenticationEvent. Authenticated then saves the
 * connection, waits for the data model root, swaps in the main window and unsubscribes. setPanel
 * must be called before user actions, and the static locker guards the pending future and the host
 * maps across executor threads.
 */
package com.emc.ecs.ui.login;

import com.emc.ecs.api.net.FutureCommandResult;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.QueryClusterMdmResponse;
import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.commands.service.CommandService;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.net.api.Connection;
import com.emc.ecs.net.events.AuthenticationEvent;
import com.emc.ecs.net.events.ConnectionEvent;
import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.locale.LocaleService;
import com.emc.ecs.users.User;
import com.emc.ecs.users.UsersService;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.pref.Preference;
import com.emc.ecs.util.pref.PreferenceKey;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController
{
    protected final IEventBus bus;
    private final I18Ner i18n;
    private final CommandService commandService;
    private final PreferencesService preferences;
    private final ExecutorService executor;

    private LoginPanel panel;
    private HashMap<String, String> hostsToUsers; // key = ip, value = User name
    private HashMap<String, String> hostsToPassword; // key = ip, value = Password
    private LoginStatusBarController statusBarController;
    private List<String> languages;
    private int selectedLanguageOrder;
    /**
     * Assigned inside the connect task while holding locker, and cancelled by cancelPressed under
     * the same lock, so a cancel always sees either no future or the one just stored.
     */
    private Future<ConnectionEvent> future;
    private ECSWindowManager windowManager;
    private LocaleService localeService;
    private final UsersService usersService;
    /**
     * Set when a connect starts and cleared only in cancelPressed; it decides whether Cancel
     * aborts a connect or closes the window.
     */
    private boolean inConnectProcess;
    private boolean dataRetFinished;
    private boolean authFinished;
    private final static Logger log = LoggerFactory.getLogger(LoginController.class);

    /**
     * Static, so one monitor is shared by every instance; it also serves as the object waited on
     * while the data model loads.
     */
    final private static Object locker = new Object();

    private final IDataModel model;

    private final ToggleAction connectAction;
    private final ToggleAction cancelAction;

    public interface ConfirmChangePassword
    {
        void confirm(char[] newPassword);
        void refuse();
    }

    @Inject
    public LoginController(I18Ner i18n, @Core IEventBus bus, CommandService commandService,
                           PreferencesService preferences, ECSWindowManager windowManager,
                           LocaleService localeService, UsersService usersService,
                           ExecutorService executor, IDataModel model)
    {
        this.i18n = i18n;
        this.bus = bus;
        this.model = model;
        dataRetFinished = false;
        authFinished = false;
        this.commandService = commandService;
        this.preferences = preferences;
        this.usersService = usersService;
        this.executor = executor;
        // Subscribing here means bus events can arrive before setPanel runs; enableConnectButton
        // tolerates a null panel, but other handler paths use the panel directly.
        this.bus.subscribe(this);

        this.windowManager = windowManager;
        this.localeService = localeService;

        inConnectProcess = false;

        connectAction = createConnectAction();
        cancelAction = createCancelAction();

        ch.qos.logback.classic.Logger rootLogger =
                (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(
                        Logger.ROOT_LOGGER_NAME);
    }
    
    private ToggleAction createCancelAction() {
        // Its only behaviour is delegating to cancelPressed; the panel obtains it through
        // getCancelAction.
        ToggleAction action = new ToggleAction(i18n, null, "button", false, true, false)
        {
            @Override
            public void onActionPerformed(ActionEvent event) {
               cancelPressed();
            }
        };
        return action;
    }

    private ToggleAction createConnectAction() {
        // Delegates to loginPressed; exposed through getConnectAction.
        ToggleAction action = new ToggleAction(i18n, null, "button", false, true, false)
        {
            @Override
            public void onActionPerformed(ActionEvent event)
            {
              loginPressed();
            }
        };
        return action;
    }

    @Handler
    private void handle(ConnectionEvent event)
    {
        ConnectionEvent.ConnectionState state = event.getState();
        // Disconnected and AuthFailed both hand the inputs back to the user; AuthFailed also logs
        // out first so the next attempt starts from a clean session.
        if (state == ConnectionEvent.ConnectionState.Disconnected) {
            enableConnectButton(true);
        }
        else if (state == ConnectionEvent.ConnectionState.AuthFailed) {
            commandService.logout();
            enableConnectButton(true);
        } else if (state == ConnectionEvent.ConnectionState.Connected) {
            // set user role
            usersService.getCurrentUser().setUserRole(event.getUserRole());
            // The cluster query blocks on r.get(), so it runs on the executor rather than on the
            // bus handler's thread.
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Defaults to failure so that any exception, or any result code other than
                    // SUCCESS, still reaches the publish below as AuthenticationFailed.
                    AuthenticationEvent resultEvent = AuthenticationEvent.AuthenticationFailed;
                    try {
                        FutureCommandResult<QueryClusterMdmResponse> r = commandService.queryCluster();
                        ResultCode rc = r.get().getResultCode();
                        if (rc == ResultCode.SUCCESS) {
                            resultEvent = AuthenticationEvent.Authenticated;
                        }
                        else {
                            log.info("failed to authenticate ({}).", rc);
                        }
                    } catch (IllegalAccessException e) {
                        log.error(e.getMessage(), e);
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    } catch (InstantiationException e) {
                        log.error(e.getMessage(), e);
                    } catch (InterruptedException e) {
                        log.error(e.getMessage(), e);
                    } catch (ExecutionException e) {
                        log.error(e.getMessage(), e);
                    }
                    bus.publish(resultEvent);
                }
            });
        } else if (state == ConnectionEvent.ConnectionState.SetPasswordRequired) {
            // The current password is passed to the set-password panel. Confirm stores the new one
            // in the login panel and reconnects without logging out. Refuse logs out, re-enables
            // input and shows the set-password notice.
            windowManager.showSetPasswordPanel(panel.getPassword(), new ConfirmChangePassword()
            {
                @Override
                public void confirm(char[] password)
                {
                    panel.setPassword(String.copyValueOf(password));
                    connectWithPassword(password, false);
                }

                @Override
                public void refuse()
                {
                    enableConnectButton(true);
                    commandService.logout();
                    statusBarController.showSetPassword();
                }
            });
        }
    }

    @Handler
    private void handle(AuthenticationEvent event)
    {
        if (event == AuthenticationEvent.AuthenticationFailed) {
            enableConnectButton(true);
        } else if (event == AuthenticationEvent.Authenticated) {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // The connection is saved before waiting on the model, so it is persisted even
                    // while the main window is still pending.
                    updatePreferences();

                    synchronized (locker) {
                        // Rechecks every 500 ms and after any interrupt, so the loop exits only
                        // once the model has a root. wait releases locker meanwhile, so connect
                        // and cancel tasks can still take it.
                        while (model.getRoot() == null) {
                            try {
                                locker.wait(500);
                            }
                            catch (InterruptedException e) {
                                log.warn("Thread wait was interrupted", e);
                            }
                        }
                        windowManager.showMainWindow();
                        windowManager.dispose(panel);

                        // After the login panel is disposed, this controller stops receiving
                        // connection and authentication events.
                        bus.unsubscribe(LoginController.this);
                    }
                }
            });
        }
    }

    /**
     * Synchronized on the instance, not on locker. The host maps are read here without that lock.
     */
    private synchronized void updatePreferences()
    {
        String selected = getSelectedHost();
        Preference<List<String>> hostPref = preferences.get(PreferenceKey.Connections);
        List<String> hosts = hostPref != null ? hostPref.getValue() : null;
        if (hosts == null) {
            hosts = new ArrayList<String>();
        }

        String pattern = "@" + Connection.ConnectionUtil.calcHostFromSelected(selected);
        String fullHost = null;
        for (String host : hosts) {
            String h = host.replace("[", "");
            // Brackets are stripped only from the stored entry. If the host part is fe80::1, an
            // entry such as admin@[fe80::1]:443 becomes admin@fe80::1]:443 and matches on the
            // "@fe80::1]" form. admin@h1@pw matches "@h1@", and admin@h1 matches by ending with
            // "@h1".
            if (h.endsWith(pattern) || h.contains(pattern + "@") || h.contains(pattern + ":") || h.contains(pattern + "]")) {
                fullHost = host;
                break;
            }
        }

        // update preferences if needed
        String fullSelected = getUserName() + "@" + selected +
                (hostsToPassword.containsKey(selected) ? "@" + hostsToPassword.get(selected) : "");
        // A new host is appended, and a changed entry replaces the old one by add then remove. An
        // identical entry leaves the list as is, but it is written back in every case.
        if (fullHost == null) {
            hosts.add(fullSelected);
        } else if (!fullHost.equals(fullSelected)) {
            hosts.add(fullSelected);
            hosts.remove(fullHost);
        }

        try {
            preferences.set(new Preference<List<String>>(PreferenceKey.Connections, hosts));
        } catch (Exception e) {
            log.warn("couldn't save " + PreferenceKey.Connections + " preference.", e);
        }
    }

    /**
     * Panel state is updated and read on the calling thread, and only the connect itself is handed
     * to the executor. Both callers in this class pass false for logoutFirst.
     */
    private void connectWithPassword(char[] password, boolean logoutFirst)
    {
        inConnectProcess = true;
        enableConnectButton(false);
        statusBarController.startLogin();

        // Host, port and user are read from the panel before the task is queued, so the worker
        // thread does not touch Swing components.
        final String host = Connection.ConnectionUtil.calcHostFromSelected(getSelectedHost());
        final Integer port = Connection.ConnectionUtil.calcPortFromSelected(getSelectedHost());
        final String userName = getUserName();

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (LoginController.locker) {
                    log.info("Connecting to MDM system with ip " + host);
                    if (logoutFirst) {
                        commandService.logout();
                    }
                    future = commandService.connect(host, port, userName, password);
                    usersService.setCurrentUser(new User(userName));
                    usersService.setCurrentHost(host, port);
                }
            }
        });
    }

    public void loginPressed()
    {
        connectWithPassword(panel.getPassword(), false);
    }

    public void cancelPressed()
    {
        // While connecting, Cancel stops the status-bar progress and restores the inputs.
        // Otherwise it closes the window. Either way a task then cancels any pending connect
        // future.
        if (inConnectProcess) {
            statusBarController.cancelLogin();
            inConnectProcess = false;
            enableConnectButton(true);
        } else {
            closePressed();
        }

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Taking locker means a connect task already holding it finishes storing its
                // future first, so that future is the one cancelled.
                synchronized (LoginController.locker) {
                    if (future != null && !future.isDone() && !future.isCancelled()) {
                        future.cancel(true);
                    }
                }
            }
        });
    }

    /**
     * Must run before the other actions: statusBarController, used by every connect, is created
     * here. Connect stays disabled until input changes make it valid.
     */
    public void setPanel(LoginPanel panel)
    {
        this.panel = panel;
        updateHostsModel();
        updateLanguagesList();
        panel.enableConnectButton(false);

        statusBarController = new LoginStatusBarController(i18n, bus, panel.getStatusBar());
    }

    private void updateHostsModel()
    {
        Preference<List<String>> hostPref = preferences.get(PreferenceKey.Connections);
        String [] hostsToView;
        synchronized (locker) {
            hostsToUsers = new HashMap<String, String>();
            hostsToPassword = new HashMap<String, String>();
            if (hostPref != null) {

                List<String> hostsWithUsers = hostPref.getValue();
                if (hostsWithUsers != null) {
                    for (String hostWithUser : hostsWithUsers) {
                        // "admin@h1@pw" yields host h1, user admin and password pw, while
                        // "admin@h1" yields no password. Entries without "@" are skipped, and a
                        // later entry for the same host overwrites an earlier one.
                        String[] split = hostWithUser.split("@");
                        if (split.length >= 2) {

                            String host = split[1];
                            hostsToUsers.put(host, split[0]);
                            if (split.length > 2) {
                                hostsToPassword.put(host, split[2]);
                            }
                        }
                    }
                }
            }
            // The keys are copied while still holding the lock, so the sort and the panel update
            // below work on a private array.
            hostsToView = hostsToUsers.keySet().toArray(new String[hostsToUsers.keySet().size()]);
        }

        Arrays.sort(hostsToView);
        panel.setHostsModel(hostsToView);
    }

    private void updateLanguagesList()
    {
        languages = localeService.getLanguagesList();

        // An unknown default language gives -1 and falls back to the first entry. With fewer than
        // two languages the choice button is hidden instead.
        selectedLanguageOrder = languages.indexOf(localeService.getDefaultLanguage());
        if (selectedLanguageOrder == -1) { // no language was set
            selectedLanguageOrder = 0;
        }
        if (languages.size() < 2) {
            panel.hideLanguagesButton();
        } else {
            panel.setLanguagesList(languages);
            panel.setSelectedLanguage(selectedLanguageOrder);
        }
    }

    public void inputChanged()
    {
        updateConnectButtonState();
    }

    public void selectedHostChanged()
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final String user;
                final String password;
                // The maps are read under locker on the executor thread. Panel fields change only
                // through invokeLater, and a host with no stored user or password leaves that
                // field untouched.
                synchronized (locker) {
                    user = hostsToUsers.get(getSelectedHost());
                    password = hostsToPassword.get(getSelectedHost());
                }
                if (user != null) {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            panel.setUsername(user);
                        }
                    });
                }

                if (password != null) {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            panel.setPassword(password);
                        }
                    });
                }
            }
        });
    }

    private String getSelectedHost()
    {
        // Trimmed before use, so a typed host with surrounding spaces still matches the map keys
        // and builds a clean saved entry.
        return panel.getSelectedHost() != null ? panel.getSelectedHost().trim() : null;
    }

    private String getUserName()
    {
        return panel.getUserName() != null ? panel.getUserName().trim() : null;
    }

    private void updateConnectButtonState()
    {
        String host = getSelectedHost();
        String user = panel.getUserName();
        char[] password = panel.getPassword();
        // All three fields must be non-null and non-empty. The user name is tested untrimmed here,
        // so whitespace alone counts as input.
        panel.enableConnectButton(host != null && user != null && password != null && host.length() > 0 &&
                                  user.length() > 0 && password.length > 0);
    }

    private void enableConnectButton(boolean b)
    {
        // One flag flips the dialog between idle and connecting: Connect on means Cancel off and
        // input enabled. The null check covers bus events arriving before setPanel.
        if (panel != null) {
            panel.enableConnectButton(b);
            panel.enableCancelButton(!b);
            panel.disableInput(!b);
        }
    }

    public void languageSelected(String language)
    {
        // The previous index is cleared before the new one is looked up and selected, so only one
        // language shows as selected.
        panel.unselectLanguage(selectedLanguageOrder);
        selectedLanguageOrder = languages.indexOf(language);
        panel.setSelectedLanguage(selectedLanguageOrder);

        localeService.setDefaultLanguage(language);
    }

    public void closePressed()
    {
        windowManager.dispose(panel);
    }

    public ToggleAction getConnectAction()
    {
        return connectAction;
    }

    public ToggleAction getCancelAction()
    {
        return cancelAction;
    }
}
