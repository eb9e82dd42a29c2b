/*
 * Backs the preferences dialog: setPanel loads each managed preference from PreferencesService and
 * pushes it into the panel through handle, while checkbox actions, a log-level item listener and
 * document listeners record the user's edits into controller fields. Numeric text fields are
 * checked on every edit, and any key with bad text is held in the objecting set; the save action
 * is enabled only while that set is empty. Saving builds a list of preferences, hands it to the
 * executor for PreferencesService.set, and reports progress, success or failure on the status bar
 * through the Swing event thread. setPanel must run before saving or handling preferences, since
 * those paths dereference panel.
 */
package com.emc.ecs.ui.pref;

import com.emc.ecs.ui.components.ToggleAction;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.frames.ExitAction;
import com.emc.ecs.ui.util.UIUtil;
import com.emc.ecs.util.i18n.I18Ner;
import com.emc.ecs.util.pref.Preference;
import com.emc.ecs.util.pref.PreferenceKey;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesController {

    private static final Logger log = LoggerFactory.getLogger(PreferencesController.class);

    /**
     * Keys that initPanel reads into the panel, visited in enum declaration order because EnumSet
     * iterates that way.
     */
    public static final EnumSet<PreferenceKey> MANAGED_PREFERENCES = EnumSet.of(
    		PreferenceKey.PollingInterval,
            PreferenceKey.AveragePeriod,
            PreferenceKey.Connections,
            PreferenceKey.DashboardAdvancedView,
            PreferenceKey.SheetAdvancedView,
            PreferenceKey.LogLevel,
            PreferenceKey.BackendAdvancedPresets,
            PreferenceKey.ShowClock
    );

    private final I18Ner i18n;
    private final ECSWindowManager manager;
    private final ExecutorService executor;
    private final PreferencesService service;
    private final Action clearHistoryAction;
    private final ExitAction exitAction;
    private final ToggleAction okAction;
    private final Action showAdvancedDashboardAction;

    private final Action showAdvancedSheetAction;
    
    private final Action backendAdvancedPresetsAction;
    private final Action showClockAction;
    
    /**
     * Checkbox state mirrored from the actions, the setters and handle; save writes these values
     * as they stand.
     */
    private boolean showAdvancedDashboard;
    private boolean showAdvancedSheet;
    private boolean showClock;
    private boolean showBackendAdvancedPresets;
    private final ItemListener logLevelChanged;

    /**
     * Keys whose text field currently holds empty, unparsable or out-of-range text; save skips
     * them, and okAction stays disabled while this set is non-empty.
     */
    private final Set<PreferenceKey> objecting = EnumSet.noneOf(PreferenceKey.class);

    private PreferencesPanel panel;
    private boolean clearHistory;
    /**
     * Latest raw text for each validated key, kept even when invalid; save parses only the entries
     * whose key is not objecting.
     */
    private final Map<PreferenceKey, String> strings = Maps.newEnumMap(PreferenceKey.class);

    /**
     * Holds the localized label of the chosen level, not the stored level name; toLogLevelValue
     * converts it during save.
     */
    private String selectedLogLevel;

    @Inject
    public PreferencesController(final I18Ner i18n, final ECSWindowManager manager,
                                 final ExecutorService executor,
                                 final PreferencesService service) {
        this.i18n = i18n;
        this.manager = manager;
        this.executor = executor;
        this.service = service;
        // The event source is cast to JCheckBox, so this action and the other checkbox actions
        // below must be bound to a JCheckBox or a ClassCastException follows.
        this.clearHistoryAction = new AbstractAction(i18n.x("pref-clear-hosts")) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final JCheckBox source = (JCheckBox) e.getSource();
                clearHistory = source.getModel().isSelected();
                log.debug("clearHistory = " + clearHistory);
            }
        };
        this.exitAction = createExitAction();
        this.okAction = new SaveAction();
        this.showAdvancedDashboardAction = new AbstractAction(i18n.x("pref-advanced-dashboard")) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final JCheckBox source = (JCheckBox) e.getSource();
                showAdvancedDashboard = source.getModel().isSelected();
                log.debug("showAdvancedDashboard = " + showAdvancedDashboard);
            }
        };

        this.showAdvancedSheetAction = new AbstractAction(i18n.x("pref-advanced-sheet")) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final JCheckBox source = (JCheckBox) e.getSource();
                showAdvancedSheet = source.getModel().isSelected();
                log.debug("showAdvancedSheet = " + showAdvancedSheet);
            }
        };

        this.showClockAction = new AbstractAction(i18n.x("pref-label-clock")) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final JCheckBox source = (JCheckBox) e.getSource();
                showClock = source.getModel().isSelected();
                log.debug("showClock= " + showClock);
            }
        };
        
        this.backendAdvancedPresetsAction = new AbstractAction(i18n.x("pref-advanced-presets")) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final JCheckBox source = (JCheckBox) e.getSource();
                showBackendAdvancedPresets = source.getModel().isSelected();
                log.debug("showBackendAdvancedPresets = " + showBackendAdvancedPresets);
            }
        };

        // The state change is not checked, so a deselection event also overwrites selectedLogLevel
        // with that event's item.
        this.logLevelChanged = new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
            	selectedLogLevel = e.getItem().toString();
            }
        };
    }

    private ExitAction createExitAction() {
		final String toolTipKey = "close-tooltip";
		final String colorPrefix = "button";
		// getPanel reads the panel field at call time, so the exit action works once setPanel has
		// run even though panel is still null when this action is built.
		final ExitAction action = new ExitAction(i18n, manager, toolTipKey, colorPrefix, false, true) {
            @Override
            public ECSPanel getPanel() {
                return panel;
            }
        };
		return action;
	}

	/**
	 * Stored values are pushed at once, so the panel must already be able to accept updateText and
	 * selection calls.
	 */
	public void setPanel(final PreferencesPanel panel) {
        this.panel = panel;
        initPanel();
    }

    private void initPanel() {
        for (final PreferenceKey key : MANAGED_PREFERENCES) {
            final Preference preference = service.get(key);
            handle(preference);
        }
    }

    public Action getClearHistoryAction() {
        return clearHistoryAction;
    }

    public ToggleAction getExitAction() {
        return exitAction;
    }

    public ToggleAction getOKAction() {
        return okAction;
    }
    
    public Action getShowAdvancedDashboard() {
        return showAdvancedDashboardAction;
    }

    public Action getShowAdvancedSheet() {
        return showAdvancedSheetAction;
    }

    public ItemListener getLogLevelChanged() {
        return logLevelChanged;
    }

    public void setShowAdvancedDashboard(boolean showAdvancedDashboard) {
    	this.showAdvancedDashboard = showAdvancedDashboard;
    }

    public void setShowAdvancedSheet(boolean showAdvancedSheet) {
    	this.showAdvancedSheet = showAdvancedSheet;
    }

    public Action getBackendAdvancedPresetsAction() {
        return backendAdvancedPresetsAction;
    }

    public void setShowBackendAdvancedPresets(boolean backendAdvancedPresets) {
    	showBackendAdvancedPresets = backendAdvancedPresets;
    }
    
    public boolean getShowClock() {
		return showClock;
	}

	public Action getShowClockAction() {
		return showClockAction;
	}

	public void setShowClock(boolean showClock) {
		this.showClock = showClock;
	}

	/**
	 * Save button action; the toggle's enabled state is driven by onObjectionsChanged and
	 * enableButtons.
	 */
	private class SaveAction extends ToggleAction {

        private SaveAction() {
            super(i18n, "pref-save-tooltip", "button", false, true, false);
        }

        @Override
        public void onActionPerformed(final ActionEvent event) {
            save();
        }

    }

    /**
     * Values are collected synchronously on the calling thread, and only the service write runs on
     * the executor.
     */
    private void save() {
        updateOnProgress();
        final List<Preference> list = Lists.newArrayList();

        // Example: strings holds PollingInterval "30" and AveragePeriod "", with AveragePeriod
        // objecting; only PollingInterval with value 30 is added. Integer.valueOf cannot fail
        // here, because check clears an objection only after the text parsed within range.
        for (final Map.Entry<PreferenceKey, String> entry : strings.entrySet()) {
            final PreferenceKey key = entry.getKey();
            if (objecting.contains(key)) {
                continue;
            }
            list.add(new Preference(key, Integer.valueOf(entry.getValue())));
        }

        // A Connections preference with a null value is added only when the clear-history box is
        // ticked; otherwise Connections is left out of the list.
        if (clearHistory) {
            list.add(new Preference(PreferenceKey.Connections, null));
        }
        
        list.add(new Preference(PreferenceKey.DashboardAdvancedView, showAdvancedDashboard));
        list.add(new Preference(PreferenceKey.SheetAdvancedView, showAdvancedSheet));

        list.add(new Preference(PreferenceKey.BackendAdvancedPresets, showBackendAdvancedPresets));
        list.add(new Preference(PreferenceKey.ShowClock, showClock));
        // Receives null when toLogLevelValue finds no matching label.
        list.add(new Preference(PreferenceKey.LogLevel, toLogLevelValue(selectedLogLevel)));


        // service.set runs off the event thread; an IOException is reported as SaveError and any
        // other exception as GeneralError.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    service.set(list);
                    updateOnSuccess();
                } catch (final IOException e) {
                    updateOnException(e, StatusBarState.SaveError);
                } catch (final Exception e) {
                    updateOnException(e, StatusBarState.GeneralError);
                }
            }
        });
    }

    // Maps the localized log level label back to the stored level name.
    private String toLogLevelValue(String logLevel) {
    	// Returns null when the label matches none of the five level labels.
    	if (logLevel == i18n.x("log-level-TRACE")) return "TRACE";
    	if (logLevel == i18n.x("log-level-DEBUG")) return "DEBUG";
    	if (logLevel == i18n.x("log-level-INFO")) return "INFO";
    	if (logLevel == i18n.x("log-level-WARN")) return "WARN";
    	if (logLevel == i18n.x("log-level-ERROR")) return "ERROR";
    	return null;
	}

	/**
	 * States the panel's status bar is told to show during and after a save.
	 */
	public enum StatusBarState {GeneralError, SaveError, Progress, Success}

    /**
     * Disabling the buttons keeps a second save or a close from starting while the write is still
     * running.
     */
    private void updateOnProgress() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                enableButtons(false);
                panel.updateStatusBar(StatusBarState.Progress);
            }
        });
    }

    // First tick shows the success state, the next one closes the window.
    private void updateOnSuccess() {
        // A Swing Timer fires on the event thread; with an initial delay of 0 the first tick shows
        // Success at once, and the second, about 700 ms later, runs the exit action and stops the
        // timer. The buttons are not re-enabled on this path.
        final Timer twoStepDelay = new Timer(700, new ActionListener() {
            private boolean proceed = true;

            @Override
            public void actionPerformed(final ActionEvent e) {
                if (proceed) {
                    panel.updateStatusBar(StatusBarState.Success);
                    proceed = false;
                } else {
                    exitAction.onActionPerformed(e);
                    ((Timer) e.getSource()).stop();
                }
            }
        });
        twoStepDelay.setInitialDelay(0);
        twoStepDelay.setRepeats(true);
        twoStepDelay.start();
    }

    /**
     * Logs a line such as "SaveError: failed to save" with the exception, then re-enables the
     * buttons so the user can try again.
     */
    private void updateOnException(final Exception e, final StatusBarState state) {
        log.warn(String.format("%s: failed to save", state), e);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                panel.updateStatusBar(state);
                enableButtons(true);
            }
        });
    }

    private void enableButtons(final boolean shouldEnable) {
        clearHistoryAction.setEnabled(shouldEnable);
        exitAction.setEnabled(shouldEnable);
        okAction.setEnabled(shouldEnable);
    }

    /**
     * min and max are unboxed during the check, so they must not be null. The initial check
     * records and validates the field's current text before any edit; without it a field the user
     * never touches would have no entry in strings and would not be saved.
     */
    public void attachDocumentValidations(final PreferenceKey key, final AbstractDocument doc,
                                          final Integer min, final Integer max) {
        doc.setDocumentFilter(UIUtil.createDigitOnlyFilter());
        doc.addDocumentListener(new PreferencesDocumentListener(key, min, max));
        check(key, doc, min, max);
    }

    /**
     * Every document change, attribute changes included, reruns the full check for its key.
     */
    private class PreferencesDocumentListener implements DocumentListener {

        private final PreferenceKey key;
        private final Integer min;
        private final Integer max;

        private PreferencesDocumentListener(final PreferenceKey key, final Integer min, final Integer max) {
            this.key = key;
            this.min = min;
            this.max = max;
        }

        @Override
        public void removeUpdate(final DocumentEvent e) {
            check(key, e.getDocument(), min, max);
        }

        @Override
        public void insertUpdate(final DocumentEvent e) {
            check(key, e.getDocument(), min, max);
        }

        @Override
        public void changedUpdate(final DocumentEvent e) {
            check(key, e.getDocument(), min, max);
        }
    }

    /**
     * Example with min 1 and max 3600: "" objects, "0" objects, "60" clears the objection, and
     * "99999999999" overflows int, throws NumberFormatException and objects.
     */
    private void check(final PreferenceKey source, final Document doc, final Integer min, final Integer max) {
        try {
            setString(source, doc);
            // The empty case is decided first; for non-empty text the range test then replaces
            // that result.
            setObjection(source, doc.getLength() <= 0);
            if (doc.getLength() > 0) {
                // Range bounds are inclusive.
                final int num = Integer.valueOf(doc.getText(0, doc.getLength()));
                setObjection(source, num < min || num > max);
            }
        } catch (final BadLocationException e) {
            log.error("failed to read text of " + source, e);
            setObjection(source, true);
        } catch (final NumberFormatException e) {
            setObjection(source, true);
        }
    }

    /**
     * Text is stored even when it will be rejected, so strings always reflects the last edit.
     */
    private void setString(final PreferenceKey source, final Document doc) throws BadLocationException {
        final String text = doc.getText(0, doc.getLength());
        strings.put(source, text);
        log.debug("[{}] value is <{}>", source, text);
    }

    private void setObjection(final PreferenceKey source, final boolean objecting) {
        if (objecting) {
            this.objecting.add(source);
        } else {
            this.objecting.remove(source);
        }
        if (log.isDebugEnabled()) {
            log.debug("{} is{} objecting. {} objections", source.name(), objecting ? "" : "n't", this.objecting.size());
        }
        // Every objection change recomputes whether the save action is enabled.
        onObjectionsChanged();
    }

    private void onObjectionsChanged() {
        okAction.setEnabled(objecting.isEmpty());
    }

    /**
     * Applies one stored preference to both the panel and the matching field. The Boolean casts
     * expect each boolean key to carry a Boolean value.
     */
    public void handle(final Preference preference) {
        final PreferenceKey key = preference.getKey();
        switch (key) {
            case PollingInterval:
                panel.updateText(preference);
                break;
            case AveragePeriod:
                panel.updateText(preference);
                break;

            case DashboardAdvancedView:
                panel.setAdvancedDashboardSelection((Boolean) preference.getValue());
                showAdvancedDashboard = (Boolean) preference.getValue();
                break;

            case SheetAdvancedView:
                panel.setAdvancedSheetSelection((Boolean) preference.getValue());
                showAdvancedSheet = (Boolean) preference.getValue();
                break;
                
            case BackendAdvancedPresets: {
            	Boolean value = (Boolean)preference.getValue();
                panel.setBackendAdvancedPresetsSelection(value);
                showBackendAdvancedPresets = value;
                break;
            }
            case ShowClock: {
            	Boolean value = ((Boolean)preference.getValue());
                panel.setShowClockSelection(value);
                showClock = value;
                break;
            }
            // The stored value is a level name such as "INFO", turned into the key
            // "log-level-INFO"; indexOf gives -1 when the resulting label is not one of the five.
            case LogLevel: {
                final List<String> levels = Arrays.asList(i18n.x("log-level-TRACE"), i18n.x("log-level-DEBUG"),
                		i18n.x("log-level-INFO"), i18n.x("log-level-WARN"), i18n.x("log-level-ERROR"));
                selectedLogLevel = i18n.x("log-level-" + preference.getValue());
                panel.setLogLevelsList(levels.toArray(new String[5]), levels.indexOf(selectedLogLevel));
                break;
            }

            // Connections is in MANAGED_PREFERENCES but has no case, so each initPanel pass logs
            // it here.
            default:
                log.warn("Unhandled {}", preference);
        }
    }

    /**
     * Disposes the panel through the window manager; nothing is saved.
     */
    public void closePressed() {
        manager.dispose(panel);
    }
}
