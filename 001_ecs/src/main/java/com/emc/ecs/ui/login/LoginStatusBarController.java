/*
 * Drives the login status bar through a small state machine fed by events from the core event bus.
 * The constructor subscribes to the bus and registers one text and icon pair per State, keyed by
 * the enum name. startLogin moves to Connecting; after that, Connected moves to Authenticating,
 * Authenticated to Loading and Loaded back to Init, while disconnects and auth failures show
 * failure states. Each handler checks lastState first, so events that arrive out of this order
 * leave the bar unchanged.
 */
package com.emc.ecs.ui.login;

import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.net.events.AppLoadingEvent;
import com.emc.ecs.net.events.AuthenticationEvent;
import com.emc.ecs.net.events.ConnectionEvent;
import com.emc.ecs.ui.components.StatusBar;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import net.engio.mbassy.listener.Handler;

public class LoginStatusBarController {
    /**
     * The state each handler checks before changing the bar.
     */
    private State lastState;
    private StatusBar loginStatusBar;
    private IEventBus bus;
    private I18Ner i18n;

    @Inject
    public LoginStatusBarController(I18Ner i18n, @Core IEventBus bus, StatusBar statusBar) {
        this.i18n = i18n;
        this.bus = bus;
        this.bus.subscribe(this);
        loginStatusBar = statusBar;
        fillTextsAndIcons();
        lastState = State.Init;
    }

    private void fillTextsAndIcons() {
        // Init has empty text and a null icon, which leaves the bar blank. Keys are the enum
        // names, the same strings later passed to changeText.
        loginStatusBar.addIconTextPair(State.Init.toString(), "", null)
            .addIconTextPair(State.Connecting.toString(), i18n.x("LOGIN_CONNECTING_STATE"), i18n.getIcon("loading-animation"))
            .addIconTextPair(State.Authenticating.toString(), i18n.x("LOGIN_AUTHENTICATING_STATE"), i18n.getIcon("loading-animation"))
            .addIconTextPair(State.Loading.toString(), i18n.x("LOGIN_LOADING_STATE"), i18n.getIcon("loading-animation"))
            .addIconTextPair(State.ConnectionFailed.toString(), i18n.x("LOGIN_CONNECTION_FAILED_STATE"), i18n.getIcon("login_error"))
            .addIconTextPair(State.AuthenticationFailed.toString(), i18n.x("LOGIN_AUTHENTICATION_FAILED_STATE"), i18n.getIcon("login_error"))
            .addIconTextPair(State.SetPasswordRequired.toString(), i18n.x("LOGIN_SET_PASSWORD_STATE"), i18n.getIcon("login_error"));
    }

    @Handler
    private void handle(ConnectionEvent event) {
        ConnectionEvent.ConnectionState state = event.getState();
        // Acts only while Connecting. A connection-level AuthFailed shows the same failure text as
        // a failed authentication.
        if (state == ConnectionEvent.ConnectionState.Connected && lastState == State.Connecting) {
            loginStatusBar.changeText(State.Authenticating.toString());
            lastState = State.Authenticating;
        } else if (state == ConnectionEvent.ConnectionState.Disconnected && lastState == State.Connecting) {
            loginStatusBar.changeText(State.ConnectionFailed.toString());
            lastState = State.ConnectionFailed;
        } else if (state == ConnectionEvent.ConnectionState.AuthFailed && lastState == State.Connecting) {
            loginStatusBar.changeText(State.AuthenticationFailed.toString());
            lastState = State.AuthenticationFailed;
        }
    }

    @Handler
    private void handle(AuthenticationEvent event) {
        // Acts only after a successful connection has moved the state to Authenticating.
        if (event == AuthenticationEvent.Authenticated && lastState == State.Authenticating) {
            loginStatusBar.changeText(State.Loading.toString());
            lastState = State.Loading;
        } else if (event == AuthenticationEvent.AuthenticationFailed && lastState == State.Authenticating) {
            loginStatusBar.changeText(State.AuthenticationFailed.toString());
            lastState = State.AuthenticationFailed;
        }
    }

    @Handler
    private void handle(AppLoadingEvent event) {
        // Loaded only clears the bar when it comes during Loading.
        if (event == AppLoadingEvent.Loaded && lastState == State.Loading) {
            loginStatusBar.changeText(State.Init.toString());
            lastState = State.Init;
        }
    }

    /**
     * Resets to the blank bar from any state.
     */
    public void cancelLogin() {
        loginStatusBar.changeText(State.Init.toString());
        lastState = State.Init;
    }

    public void startLogin() {
        loginStatusBar.changeText(State.Connecting.toString());
        lastState = State.Connecting;
    }

    /**
     * Shows the set-password text but records AuthenticationFailed, which no handler acts on, so
     * the text stays until startLogin or cancelLogin.
     */
    public void showSetPassword() {
        loginStatusBar.changeText(State.SetPasswordRequired.toString());
        lastState = State.AuthenticationFailed;
    }

    private enum State {
        Init,
        Connecting,
        Authenticating,
        Loading,
        ConnectionFailed,
        AuthenticationFailed,
        SetPasswordRequired
    }
}
