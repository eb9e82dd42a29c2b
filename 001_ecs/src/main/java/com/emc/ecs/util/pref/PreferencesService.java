/*
 * Holds the application's preferences in memory, loads them when the service starts from a JSON
 * file or a bundled default resource, writes the whole set back to that file on each change and
 * publishes changed preferences on the core event bus. Guava drives the lifecycle: startUp loads
 * and announces every key, the running listener starts a daemon timer that publishes aging ticks,
 * and shutDown stops the timer and drops back to defaults. Because the executor is direct, startUp
 * and shutDown run on the thread that starts or stops the service. Polling-interval changes also
 * reach the model service, scaled by 1000.
 */
package com.emc.ecs.util.pref;

import ch.qos.logback.classic.Level;

import com.emc.ecs.app.module.Core;
import com.emc.ecs.app.module.IEventBus;
import com.emc.ecs.app.module.Preferences;
import com.emc.ecs.model.service.ModelService;
import com.emc.ecs.util.AgingTickerEvent;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesService extends AbstractIdleService
{
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(PreferencesService.class);

    private final IEventBus bus;
    /**
     * Never null, because reset replaces it with a fresh default object in the constructor and on
     * shutdown, so get returns defaults before startUp and after stop.
     */
    private SavedPreferences preferences;
    private final File file;
    private final ModelService modelService;
    /**
     * Created only when the service reaches RUNNING, and cancelled and cleared in shutDown.
     */
    private Timer tickerTimer;

    @Inject
    public PreferencesService(@Core IEventBus bus, @Preferences File file, ModelService modelService)
    {
        this.bus = bus;
        this.file = file;
        this.modelService = modelService;
        // The listener runs on the direct executor, so each callback runs on the thread that makes
        // the state change; the running callback is what starts the aging ticker.
        addListener(new Listener()
        {
            @Override
            public void terminated(State from)
            {
                logState(from);

            }

            @Override
            public void stopping(State from)
            {
                logState(from);

            }

            @Override
            public void starting()
            {
                logState(State.STARTING);

            }

            @Override
            public void running()
            {
                logState();
                runAgingTicker();

            }

            @Override
            public void failed(State from, Throwable failure)
            {
                log.error("{} [{} => {}]", serviceName(), from, state(), failure);
            }

            private void logState()
            {
                log.info("{} [{}]", serviceName(), state());
            }

            private void logState(State from)
            {
                log.info("{} [{} => {}]", serviceName(), from, state());
            }

        }, executor());
        reset();
    }

    private void runAgingTicker()
    {
        // A daemon timer does not keep the JVM alive by itself. The first tick fires after 1000,
        // and the period is read once here, so later polling-interval changes do not alter this
        // timer; an interval of 0 gives a period of 0, which Timer.schedule rejects with
        // IllegalArgumentException.
        tickerTimer = new Timer("AgingTicker", true);
        tickerTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The delta is recomputed on every tick from the current preferences and
                    // handed to the bus with asyncPublish.
                    bus.asyncPublish(new AgingTickerEvent(getAgingTickerDelta()));
                }
            }, 1000, getTickerPeriodInMs());
    }

    private long getAgingTickerDelta()
    {
        Preference<Integer> intervalPreference = get(PreferenceKey.PollingInterval);
        Preference<Integer> agingPreference = get(PreferenceKey.AgingTimeout);
        Integer pollingInterval = intervalPreference.getValue();
        Integer agingTimeout = agingPreference.getValue();
        // setAgingTimeout ignores null and the field starts at 10000, so in practice a missing
        // polling interval selects this fallback.
        if (pollingInterval == null || agingTimeout == null)
        {
            final long defaultDelta = 11000L;
            return defaultDelta;
        }
        // Example: a polling interval of 5 and an aging timeout of 10000 give 15000; the
        // arithmetic is done in int and only widened to long on return.
        return (1000*pollingInterval+agingTimeout);
    }

    @Override
    protected Executor executor()
    {
        // Replaces Guava's default of a new thread per transition, so startUp and shutDown run on
        // the caller of startAsync or stopAsync.
        return MoreExecutors.directExecutor();
    }

    private void reset()
    {
        preferences = new SavedPreferences();
    }

    @Override
    protected void startUp() throws Exception
    {
        log.info("{} [{}]", serviceName(), state());
        // Parse and I/O failures are logged inside loadFromFile, so startUp still succeeds with
        // defaults; other runtime exceptions escape and put the service in FAILED.
        loadFromFile();
    }

    @Override
    protected void shutDown() throws Exception
    {
        if (tickerTimer != null)
        {
            tickerTimer.cancel();
            tickerTimer = null;
        }
        // After shutdown, get returns the defaults of a fresh SavedPreferences rather than the
        // loaded values.
        reset();
        log.info("{} [{}]", serviceName(), state());
    }

    /**
     * T is not checked: the caller must match it to the key's value type, for example Integer for
     * PollingInterval, or a ClassCastException appears where the value is used.
     */
    public <T> Preference<T> get(PreferenceKey key)
    {
        return preferences.get(key);
    }

    /**
     * Only entries that differ from the stored value are applied and announced, and a null value
     * clears the key. The file is written once for the batch, even when nothing changed, and only
     * then are observers notified; memory is updated first, so if saveToFile throws, the new
     * values stay in memory but no one is notified.
     */
    public void set(List<Preference> list) throws Exception
    {
        List<Preference> notifications = Lists.newArrayList();
        for (Preference preference : list)
        {
            if (isChanged(preference))
            {
                if (preference.getValue() == null)
                {
                    // Removal sets the field to null through its setter, so AgingTimeout and
                    // ShowClock keep their old value and LogLevel becomes INFO.
                    remove(preference.getKey());
                } else
                {
                    save(preference);
                }
                notifications.add(preference);
            }
        }
        commit(notifications);
    }

    public void set(Preference preference) throws Exception
    {
        set(Lists.newArrayList(preference));
    }

    @SuppressWarnings("rawtypes")
    private boolean isChanged(Preference preference)
    {
        PreferenceKey key = preference.getKey();
        Object value = preference.getValue();
        Preference saved = preferences.get(key);
        if (saved != null)
        {
            Object savedValue = saved.getValue();
            if (savedValue == null && value == null)
            {
                return false;
            }
            if (savedValue != null && savedValue.equals(value))
            {
                return false;
            }
        }
        else if (value == null)
        {
            // saved is null only for a key with no case in SavedPreferences.get; then only a
            // non-null value counts as a change.
            return false;
        }
        return true;
    }

    @SuppressWarnings("rawtypes")
    private void save(Preference preference)
    {
        preferences.put(preference.getKey(), preference);
    }

    private void remove(PreferenceKey key)
    {
        preferences.remove(key);
    }

    private void commit(List<Preference> preferences) throws Exception
    {
        // The whole preference set is written, not just the changed entries.
        saveToFile();
        notifyObservers(preferences);
    }

    private void saveToFile() throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            mapper.writeValue(this.file, this.preferences);
            log.debug("saved to file <{}>", file);
        } catch (Exception e)
        {
            log.error("failed to write preferences.", e);
            // Unchecked exceptions are rethrown as they are and checked ones are wrapped in
            // RuntimeException, so the caller of set sees the failure.
            throw Throwables.propagate(e);
        }
    }

    protected void loadFromFile()
    {
        InputStream in = null;
        try
        {
            // A missing or empty file falls back to a default resource in this class's package.
            if (file != null && file.exists() && file.length() > 0)
            {
                log.debug("load from file <{}>", file);
                in = new FileInputStream(file);
            }
            else
            {
                final char del = '/';
                String packageName = getClass().getPackage().getName().replace('.', del);
                // For this class the name becomes com/emc/ecs/util/pref/preferences.json; because
                // it uses getClass(), a subclass would look in its own package.
                String name = packageName + del + "preferences.json";
                log.debug("loading from default <{}>", name);
                in = getClass().getClassLoader().getResourceAsStream(name);
            }
            // Reading finishes before anything is copied, so a parse or I/O failure leaves the
            // current preferences untouched.
            SavedPreferences saved = readFromFile(in);
            // copy the saved prefs to this object
            for (PreferenceKey key : PreferenceKey.values())
            {
                // get fills in getter defaults, so every key is copied, even one absent from the
                // file.
                Preference<Object> preference = saved.get(key);
                // Storing before notifying lets observers that read through get see the loaded
                // value; put goes through the setters, so a loaded log level also sets the root
                // logger.
                preferences.put(key, preference);
                // Every key is announced at load, changed or not, and PollingInterval is also
                // pushed to the model service here.
                notifyObservers(preference);
            }
        }
        catch (JsonParseException e)
        {
            log.error("Cound not load preferences from file", e);
        }
        catch (JsonMappingException e)
        {
            log.error("Cound not load preferences from file", e);
        }
        catch (IOException e)
        {
            log.error("Cound not load preferences from file", e);
        }
    }

    private SavedPreferences readFromFile(InputStream in) throws IOException, JsonParseException, JsonMappingException
    {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are skipped instead of failing the whole load.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The empty anonymous subclass captures SavedPreferences as the generic target type.
        TypeReference<SavedPreferences> typeRef = new TypeReference<SavedPreferences>()
            {
            };
        SavedPreferences saved = mapper.readValue(in, typeRef);
        return saved;
    }

    @SuppressWarnings("rawtypes")
    private void notifyObservers(List<Preference> preferences)
    {
        for (Preference preference : preferences)
        {
            notifyObservers(preference);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void notifyObservers(Preference preference)
    {
        if (preference.getKey() == PreferenceKey.PollingInterval)
        {
            // The interval is scaled by 1000 for the model service, so 5 becomes 5000; a null
            // interval is passed on as null.
            Integer interval = (Integer) preference.getValue();
            if (interval != null)
                interval *= 1000;
            modelService.setPollingInterval(interval);
        }
        // The Preference object itself is the event, sent with publish rather than the ticker's
        // asyncPublish.
        bus.publish(preference);
    }

    public long getTickerPeriodInMs()
    {
        Preference<Integer> intervalPreference = get(PreferenceKey.PollingInterval);
        if (intervalPreference.getValue() != null)
        {
            // The int product is widened to long, so 5 gives a period of 5000; without an interval
            // the ticker runs every 1000.
            return intervalPreference.getValue() * 1000;
        }
        else
        {
            return 1000L;
        }
    }

    /**
     * One field per key, and get and set translate between keys and fields. A new PreferenceKey
     * needs a case in both switches; otherwise get returns null, set only logs a warning, and
     * loadFromFile would hand put a null preference.
     */
    public static class SavedPreferences
    {
        private Integer pollingInterval;
        private Integer averagePeriod;
        private List<String> connections;
        private Locale locale;
        private Boolean dimState = null;
        private Boolean isWidget = null;
        /**
         * These two start at false rather than null, but the setters still accept null.
         */
        private Boolean isIopsOnTitle = false;
        private Boolean isAvgOnTitle = false;
        private Level logLevel;
        private Boolean dashboardAdvancedView = null;
        private Boolean sheetAdvancedView = null;
        private Boolean showClock = null;
        private Boolean backendAdvancedPresets = null;
        private Integer agingTimeout = 10000;

        /**
         * Builds a new Preference from the getters on each call, so defaults appear here, such as
         * false for the advanced-view flags and true for ShowClock; the unchecked cast to T is
         * left to the caller.
         */
        public <T> Preference<T> get(PreferenceKey key)
        {
            switch (key)
            {
            case PollingInterval:
                return new Preference<T>(key, (T) getPollingInterval());
            case AveragePeriod:
                return new Preference<T>(key, (T) getAveragePeriod());
            case Connections:
                return new Preference<T>(key, (T) getConnections());
            case Locale:
                return new Preference<T>(key, (T) getLocale());
            case DimState:
                return new Preference<T>(key, (T) getDimState());
            case IsWidget:
                return new Preference<T>(key, (T) isWidget());
            case IopsOnTitle:
                return new Preference<T>(key, (T) isIopsOnTitle());
            case AvgOnTitle:
                return new Preference<T>(key, (T) isAvgOnTitle());
            case LogLevel:
                return new Preference<T>(key, (T) getLogLevel());
            case DashboardAdvancedView:
                return new Preference<T>(key, (T) getDashboardAdvancedView());
            case SheetAdvancedView:
                return new Preference<T>(key, (T) getSheetAdvancedView());
            case BackendAdvancedPresets:
                return new Preference<T>(key, (T) getBackendAdvancedPresets());
            case AgingTimeout:
                return new Preference<T>(key, (T) getAgingTimeout());
            case ShowClock:
                return new Preference<T>(key, (T) getShowClock());
            default:
                return null;
            }
        }

        public void remove(PreferenceKey key)
        {
            set(key, null);
        }

        public void put(PreferenceKey key, Preference preference)
        {
            Object value = preference.getValue();
            // A preference filed under another key is rejected with IllegalArgumentException; the
            // value is read first, so a null preference fails with NullPointerException before the
            // key check.
            assertMatchingKey(key, preference);
            set(key, value);
        }

        @SuppressWarnings("rawtypes")
        private void assertMatchingKey(PreferenceKey key, Preference preference)
        {
            if (key != preference.getKey())
            {
                throw new IllegalArgumentException("Tried saving preference " + preference + " with unmaching key " + key);
            }
        }

        /**
         * Each cast matches the field's type, and LogLevel expects a String, as getLogLevel
         * returns; a value of the wrong type throws ClassCastException.
         */
        private void set(PreferenceKey key, Object value)
        {
            switch (key)
            {
            case PollingInterval:
                setPollingInterval((Integer) value);
                break;
            case AveragePeriod:
                setAveragePeriod((Integer) value);
                break;
            case Connections:
                setConnections((List<String>) value);
                break;
            case Locale:
                setLocale((Locale) value);
                break;
            case DimState:
                setDimState((Boolean) value);
                break;
            case IsWidget:
                setWidget((Boolean) value);
                break;
            case IopsOnTitle:
                setIopsOnTitle((Boolean) value);
                break;
            case AvgOnTitle:
                setAvgOnTitle((Boolean) value);
                break;
            case LogLevel:
                setLogLevel((String) value);
                break;
            case DashboardAdvancedView:
                setDashboardAdvancedView((Boolean) value);
                break;
            case SheetAdvancedView:
                setSheetAdvancedView((Boolean) value);
                break;
            case BackendAdvancedPresets:
                setBackendAdvancedPresets((Boolean) value);
                break;
            case AgingTimeout:
                setAgingTimeout((Integer) value);
                break;
            case ShowClock:
                setShowClock((Boolean) value);
                break;
            default:
                log.warn("Unknown preference {} can't be saved", key);
                break;
            }

        }

        public SavedPreferences()
        {
        }

        public Integer getPollingInterval()
        {
            return pollingInterval;
        }

        public void setPollingInterval(Integer pollingInterval)
        {
            this.pollingInterval = pollingInterval;
        }

        public Integer getAveragePeriod()
        {
            return averagePeriod;
        }

        public void setAveragePeriod(Integer averagePeriod)
        {
            this.averagePeriod = averagePeriod;
        }

        public List<String> getConnections()
        {
            return connections;
        }

        public void setConnections(List<String> connections)
        {
            this.connections = connections;
        }

        public Locale getLocale()
        {
            return locale;
        }

        public void setLocale(Locale locale)
        {
            this.locale = locale;
        }

        public Boolean getDimState()
        {
            return dimState;
        }

        public void setDimState(Boolean dimState)
        {
            this.dimState = dimState;
        }

        public Boolean isWidget()
        {
            return isWidget;
        }

        public Boolean isIopsOnTitle()
        {
            return isIopsOnTitle;
        }

        public Boolean isAvgOnTitle()
        {
            return isAvgOnTitle;
        }

        public void setIopsOnTitle(Boolean isIopsOnTitle)
        {
            this.isIopsOnTitle = isIopsOnTitle;
        }

        public void setAvgOnTitle(Boolean isAvgOnTitle)
        {
            this.isAvgOnTitle = isAvgOnTitle;
        }

        public void setWidget(Boolean widget)
        {
            isWidget = widget;
        }

        /**
         * Exposed as a String so that get and setLogLevel exchange a level name.
         */
        public String getLogLevel()
        {
            if (logLevel == null)
            {
                return null;
            }
            return logLevel.toString();
        }

        // invalid or missing levels fall back to INFO; also applied to the root logger
        public synchronized void setLogLevel(String level)
        {
            logLevel = Level.toLevel(((level == null) || (level == "")) ? "INFO" : level);
            // The check is case-sensitive: "WARN" is kept, while "warn" parses to WARN, whose name
            // differs, so it becomes INFO; a null or empty input also logs the warning before
            // ending at INFO.
            if (!logLevel.toString().equals(level))
            {
                PreferencesService.log.warn("Log level cannot be set to " + level + ". Setting to INFO");
                logLevel = Level.toLevel("INFO");
            }
            ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(logLevel);
        }

        /**
         * Null reads as false, so to get and isChanged an unset flag looks the same as false.
         */
        public Boolean getDashboardAdvancedView()
        {
            if (dashboardAdvancedView == null)
            {
                return false;
            }
            return dashboardAdvancedView;
        }

        public void setDashboardAdvancedView(Boolean value)
        {
            dashboardAdvancedView = value;
        }

        public Boolean getSheetAdvancedView()
        {
            if (sheetAdvancedView == null)
            {
                return false;
            }
            return sheetAdvancedView;
        }
         
        public Boolean getShowClock()
        {
            // Null or true reads as true, and only an explicit false yields false.
            return !Boolean.FALSE.equals(showClock);
        }


        public void setSheetAdvancedView(Boolean value)
        {
            sheetAdvancedView = value;
        }

        public Boolean getBackendAdvancedPresets()
        {
            if (backendAdvancedPresets == null)
            {
                return false;
            }
            return backendAdvancedPresets;
        }

        public void setBackendAdvancedPresets(Boolean value)
        {
            backendAdvancedPresets = value;
        }

        public Integer getAgingTimeout()
        {
            return agingTimeout;
        }

        public void setAgingTimeout(Integer agingTimeout)
        {
            // Null is ignored, so removing this key through the service keeps the current timeout.
            if (agingTimeout != null)
            {
                this.agingTimeout = agingTimeout;
            }
        }

        // don't overwrite the current value if passed a null 
        public void setShowClock(Boolean showClock)
        {
            if (showClock != null)
            {
                this.showClock = showClock;
            }
            
        }


    }
}
