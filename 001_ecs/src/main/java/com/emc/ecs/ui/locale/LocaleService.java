/*
 * Tells the UI which display languages it can offer, and stores the user's choice as the Locale
 * preference. A fixed list of locales sets which languages are offered and in what order. A map
 * from those same locales to native-language names converts between Locale values and the strings
 * the UI shows. Lookups with freshly built Locale keys work because Locale compares by value. When
 * no usable preference is stored, the getters fall back to en_US and "English".
 */
package com.emc.ecs.ui.locale;

import com.emc.ecs.ui.module.UIModule;
import com.emc.ecs.util.pref.Preference;
import com.emc.ecs.util.pref.PreferenceKey;
import com.emc.ecs.util.pref.PreferencesService;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleService {

    private static final Logger log = LoggerFactory.getLogger(LocaleService.class);

    private final PreferencesService preferences;

    /**
     * These are all the EMC supported locales
     */
    @SuppressWarnings("serial")
    private final ArrayList<Locale> emcSupportedLocales = new ArrayList<Locale>() {
        {
            add(new Locale("en", "US"));
            add(new Locale("fr", "FR"));
            add(new Locale("de", "DE"));
            add(new Locale("ru", "RU"));
            add(new Locale("es", "AR"));
            add(new Locale("ko", "KR"));
            add(new Locale("ja", "JP"));
            add(new Locale("it", "IT"));
            add(new Locale("pt", "BR"));
            add(new Locale("zh", "CN"));
        }
    };

    /**
     * These are the EMC supported locales with their language names in their original language
     */
    @SuppressWarnings("serial")
    private final HashMap<Locale, String> localeLangMapping = new HashMap<Locale, String>() {
        {
            put(new Locale("en", "US"), "English");
            put(new Locale("de", "DE"), "Deutsch");
            put(new Locale("es", "AR"), "Español");
            put(new Locale("fr", "FR"), "Français");
            put(new Locale("it", "IT"), "Italiano");
            put(new Locale("ja", "JP"), "日本語");
            put(new Locale("ko", "KR"), "한국어");
            put(new Locale("pt", "BR"), "Português Brasileiro");
            put(new Locale("ru", "RU"), "русский");
            put(new Locale("zh", "CN"), "中文");
        }
    };

    @Inject
    public LocaleService(PreferencesService preferences) {
        this.preferences = preferences;
    }

    /**
     * get the language list for display by the UI. Only supported locales that have their own resource bundle are
     * listed; en_US is always included.
     */
    public List<String> getLanguagesList() {
        String bundleName = UIModule.BundledI18Ner.getBundleName();
        List<String> localesList = new ArrayList<String>();
        for (Locale locale : emcSupportedLocales) {
            // getBundle falls back to a parent or default bundle when no exact one exists, so the
            // returned bundle's own locale shows whether this locale has a translation. For fr_FR
            // with only a base and an "fr" bundle, getLocale() returns fr, which is not equal to
            // fr_FR, so French is skipped.
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
            // en_US is listed even when its bundle resolves to a different locale.
            if (bundle.getLocale().equals(locale) || locale.equals(new Locale("en", "US")))
                localesList.add(localeLangMapping.get(locale));
            else
                log.debug("There is no resource bundle for locale " + locale);
        }
        return localesList;
    }

    public String getDefaultLanguage() {
        String localeToReturn = null;
        Preference<Locale> localePref = this.preferences.get(PreferenceKey.Locale);
        if (localePref != null) {
            // A stored locale that is not in the map yields null here, and so falls through to
            // "English".
            localeToReturn = localeLangMapping.get(localePref.getValue());
        }

        return localeToReturn != null ? localeToReturn : "English";
    }

    public Locale getDefaultLocale() {
        Locale localeToReturn = null;
        Preference<Locale> localePref = this.preferences.get(PreferenceKey.Locale);
        if (localePref != null) {
            // Unlike getDefaultLanguage, the stored locale is returned as is, even when it is not
            // one of the supported ones.
            localeToReturn = localePref.getValue();
        }

        return localeToReturn != null ? localeToReturn : new Locale("en", "US");
    }

    public void setDefaultLanguage(String locale) {
        // Reverse lookup from the displayed name to its locale. A name not in the map, including
        // null, ends at the warning below and leaves the preference unchanged.
        for (java.util.Map.Entry<Locale, String> entry : localeLangMapping.entrySet()) {
            if (entry.getValue().equals(locale)) {
                Preference<Locale> preference = new Preference<>(PreferenceKey.Locale, entry.getKey());
                try {
                    this.preferences.set(preference);
                }
                catch (Exception e) {
                    log.warn(String.format("couldn't save locale preference %s.", preference), e);
                }

                return;
            }
        }

        log.warn("The language {} was chosen in the UI but it does not appear in the list of EMC supported languages", locale);
    }

}
