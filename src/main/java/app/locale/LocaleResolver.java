/*
 * Lets the Flutter side look up Android string resources and choose a locale from the device's
 * preferences. The constructor registers the string lookup handler on the channel, so lookups are
 * served from then on. getStringResource and pickSupportedLocale both read resources and
 * configuration from the stored context. pickSupportedLocale uses a different matching strategy
 * for each range of API levels. onConfigurationChanged sends the new system locale list back over
 * the same channel.
 */
package app.locale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import io.flutter.embedding.engine.systemchannels.LocalizationChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Supplies application string resources for a requested locale and forwards
 * system locale changes to the locale manager.
 */
public class LocaleResolver {

    /**
     * Source of resources, the package name and the current configuration for every method here.
     */
    private final Context context;

    /**
     * Used both to receive string lookups, through the handler set in the constructor, and to send
     * locale lists in onConfigurationChanged.
     */
    private final LocalizationChannel delegate;

    /**
     * Looks up an application string resource by name, optionally in the given language.
     */
    @SuppressLint({ "AppBundleLocaleChanges", "DiscouragedApi" })
    final LocalizationChannel.LocalizationMessageHandler resourceResolver = new LocalizationChannel.LocalizationMessageHandler() {

        @Override
        public String getStringResource(String name, String lang) {
            // With no language given, the lookup uses the app's current resources.
            Context localizedContext = context;
            if (lang != null) {
                Locale l = parseLocale(lang);
                // Changes a copy of the current configuration and builds a separate context from
                // it, so the requested language applies only to this lookup and the app's own
                // configuration stays as it was.
                Configuration config = new Configuration(context.getResources().getConfiguration());
                config.setLocale(l);
                localizedContext = context.createConfigurationContext(config);
            }
            // The package name always comes from the base context, so the identifier is looked up
            // in the app's own package whatever the language.
            String pkg = context.getPackageName();
            // getIdentifier returns 0 when no string resource has that name, and the method then
            // returns null instead of throwing.
            int id = localizedContext.getResources().getIdentifier(name, "string", pkg);
            if (id != 0) {
                return localizedContext.getResources().getString(id);
            }
            return null;
        }

    };

    public LocaleResolver(Context context, LocalizationChannel delegate) {
        this.context = context;
        this.delegate = delegate;
        delegate.setLocalizationMessageHandler(resourceResolver);
    }

    /**
     * lang must not be null. Underscores are treated like hyphens, and split with limit -1 keeps
     * empty trailing tags. For example, "zh_Hant_TW" splits into ["zh","Hant","TW"] and gives
     * language "zh", variant "Hant" and country "TW". "en-US" gives language "en" and country
     * "US". Any tags after the ones used are ignored.
     */
    public static Locale parseLocale(String lang) {
        String language = "";
        String country = "";
        String variant = "";
        String[] tags = lang.replace('_', '-').split("-", -1);
        language = tags[0];
        int tagIndex = 1;
        // A 4-character second tag is stored as the variant. The country is then looked for in the
        // tag after it.
        if (tags.length > tagIndex && tags[tagIndex].length() == 4) {
            variant = tags[tagIndex];
            tagIndex++;
        }
        // A 2- or 3-character tag becomes the country, so a numeric region such as "419" in
        // "es-419" is also accepted.
        if (tags.length > tagIndex && (tags[tagIndex].length() >= 2 && tags[tagIndex].length() <= 3)) {
            country = tags[tagIndex];
            tagIndex++;
        }
        return new Locale(language, country, variant);
    }

    /**
     * With the given list of supported locales, return the closest one that matches the
     * user's setup and preferences.
     * @param supported The list of supported locales.
     * @return The locale that's supported and closest to the user's preferences. Returns {@code null} if
     * the {@code supported} list is null or empty.
     */
    public Locale pickSupportedLocale(List<Locale> supported) {
        // The caller must handle null here. For any non-empty list the method never returns null,
        // because of the fallback at the end.
        if (supported == null || supported.isEmpty()) {
            return null;
        }
        Locale best = null;
        // API 26 and up: for each system locale, in preference order, three ranges are added: the
        // full tag, the bare language and the language with a wildcard. For example, "en-GB" adds
        // "en-GB", "en" and "en-*", so a supported "en-US" can still match through the wildcard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<Locale.LanguageRange> ranges = new ArrayList<>();
            LocaleList systemLocales = context.getResources().getConfiguration().getLocales();
            for (int i = 0, s = systemLocales.size(); i < s; i++) {
                Locale locale = systemLocales.get(i);
                String lang = locale.getLanguage();
                if (!locale.getScript().isEmpty()) {
                    lang = lang + "-" + locale.getScript();
                }
                if (!locale.getCountry().isEmpty()) {
                    lang = lang + "-" + locale.getCountry();
                }
                ranges.add(new Locale.LanguageRange(lang));
                ranges.add(new Locale.LanguageRange(locale.getLanguage()));
                ranges.add(new Locale.LanguageRange(locale.getLanguage() + "-*"));
            }
            // Locale.lookup returns null when no range matches, and the first supported locale is
            // then used.
            best = Locale.lookup(ranges, supported);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList systemLocales = context.getResources().getConfiguration().getLocales();
            Locale currentLocale = null;
            for (int i = 0, l = systemLocales.size(); i < l; i++) {
                currentLocale = systemLocales.get(i);
                for (Locale locale : supported) {
                    if (currentLocale.equals(locale)) {
                        best = locale;
                        break;
                    }
                }
                if (best != null) {
                    break;
                }
                for (Locale locale : supported) {
                    if (currentLocale.getLanguage().equals(locale.toLanguageTag())) {
                        best = locale;
                        break;
                    }
                }
                if (best != null) {
                    break;
                }
                for (Locale locale : supported) {
                    if (currentLocale.getLanguage().equals(locale.getLanguage())) {
                        best = locale;
                        break;
                    }
                }
                if (best != null) {
                    break;
                }
            }
        } else {
            // Older APIs expose only one configuration locale. Its language is compared with
            // locale.toString(), which equals the language only for a supported locale that has no
            // country or variant.
            Locale currentLocale = context.getResources().getConfiguration().locale;
            if (currentLocale != null) {
                for (Locale locale : supported) {
                    if (currentLocale.equals(locale)) {
                        best = locale;
                        break;
                    }
                }
                if (best == null) {
                    for (Locale locale : supported) {
                        if (currentLocale.getLanguage().equals(locale.toString())) {
                            best = locale;
                            break;
                        }
                    }
                }
            }
        }
        // With no match, the first supported locale is the default, so the order of the list
        // matters.
        return best == null ? supported.get(0) : best;
    }

    /**
     * Forwards the full system locale list, in preference order, on API 24 and up. On older
     * versions it forwards a one-item list holding the single configuration locale.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        List<Locale> systemLocales = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = newConfig.getLocales();
            for (int i = 0, s = locales.size(); i < s; i++) {
                systemLocales.add(locales.get(i));
            }
        } else {
            systemLocales.add(newConfig.locale);
        }
        delegate.sendLocales(systemLocales);
    }

}
