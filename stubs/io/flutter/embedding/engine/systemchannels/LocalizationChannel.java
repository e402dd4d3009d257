// Stand-in for the Flutter engine's LocalizationChannel (io.flutter.embedding.engine.systemchannels):
// the "flutter/localization" channel. Dart's "Localization.getStringResource" requests ({"key",
// "locale"}) go to the handler; sendLocales tells Dart the platform's locales ("setLocale": language,
// country, script and variant of each, in order). The engine speaks JSON on it; this stand-in uses
// the standard codec, which the example's Dart side speaks.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalizationChannel {
    public final MethodChannel channel;
    private LocalizationMessageHandler localizationMessageHandler;

    public LocalizationChannel(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "flutter/localization");
        channel.setMethodCallHandler((call, result) -> {
            if (localizationMessageHandler == null || !call.method.equals("Localization.getStringResource")) {
                result.notImplemented();
                return;
            }
            String key = call.argument("key");
            String locale = call.argument("locale");
            result.success(localizationMessageHandler.getStringResource(key, locale));
        });
    }

    public void setLocalizationMessageHandler(LocalizationMessageHandler localizationMessageHandler) {
        this.localizationMessageHandler = localizationMessageHandler;
    }

    public void sendLocales(List<Locale> locales) {
        List<String> data = new ArrayList<>();
        for (Locale locale : locales) {
            data.add(locale.getLanguage());
            data.add(locale.getCountry());
            data.add(locale.getScript());
            data.add(locale.getVariant());
        }
        channel.invokeMethod("setLocale", data);
    }

    public interface LocalizationMessageHandler {
        String getStringResource(String key, String locale);
    }
}
