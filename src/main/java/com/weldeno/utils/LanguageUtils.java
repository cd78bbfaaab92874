/*
 * Chooses a locale from the "SDK_Language" metadata value, falling back to the device's first
 * preferred locale, and applies it to app resources. applyLanguage changes the resource
 * configuration of the given context in place, while attachBaseContext returns a new context built
 * from a configuration holding that locale. Both use the same five language codes.
 */
package com.weldeno.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageUtils {

    private static final String TAG = "LanguageUtils";

    /**
     * Application onCreate() 里调用
     *
     * @param base Application
     */
    public static void applyLanguage(Context base) {
        Resources resources = base.getResources();
        Configuration configuration = resources.getConfiguration();
        String language = MetaDataUtil.getKey(base, "SDK_Language");
        Locale locale;
        // Any value other than en, in, vi, th or zh falls back to the system locale; "en" gives
        // English with no country.
        if (TextUtils.equals(language, "en")) {
           locale = Locale.ENGLISH;
        } else if (TextUtils.equals(language, "in")) {
            locale = new Locale("in", "ID");
        } else if (TextUtils.equals(language, "vi")) {
            locale = new Locale("vi", "VN");
        } else if (TextUtils.equals(language, "th")) {
            locale = new Locale("th", "TH");
        }else if (TextUtils.equals(language, "zh")) {
            locale = new Locale("zh", "CN");
        } else {
            locale = getSystemPreferredLanguage();
        }
        DisplayMetrics dm = resources.getDisplayMetrics();
        configuration.setLocale(locale);
        // Changes the Resources of base in place, so later lookups through it use the chosen
        // locale.
        resources.updateConfiguration(configuration, dm);
        LogUtil.debugLog(TAG, "set_language_success:" + locale.toString());
    }

    /**
     *  attachBaseContext() 里调用
     *
     * @param base Context
     * @return 按配置语言创建的 Context
     */
    public static Context attachBaseContext(Context base) {
        return createConfigurationResources(base);
    }

    /**
     * 根据 SDK_Language 配置创建对应语言的 Context
     */
    private static Context createConfigurationResources(Context base) {
        Resources resources = base.getResources();
        String language = MetaDataUtil.getKey(base, "SDK_Language");
        Locale locale;
        if (TextUtils.equals(language, "en")) {
            locale = Locale.ENGLISH;
        } else if (TextUtils.equals(language, "in")) {
            locale = new Locale("in", "ID");
        } else if (TextUtils.equals(language, "vi")) {
            locale = new Locale("vi", "VN");
        } else if (TextUtils.equals(language, "th")) {
            locale = new Locale("th", "TH");
        }else if (TextUtils.equals(language, "zh")) {
            locale = new Locale("zh", "CN");
        } else {
            locale =getSystemPreferredLanguage();
        }
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        // The list holds only this locale, so resource lookups in the returned context fall back
        // to no other preferred language.
        configuration.setLocales(new LocaleList(locale));
        LogUtil.debugLog(TAG, "set_language_success_111:" + locale.toString());
        // The locale takes effect through the returned context, which the caller passes on from
        // attachBaseContext.
        return base.createConfigurationContext(configuration);
    }


    public static Locale getSystemPreferredLanguage() {
        // The first entry of the device's preferred language list; LocaleList needs API level 24
        // or higher.
        return LocaleList.getDefault().get(0);
    }


    /**
     * 根据手机系统变化而变化
     */
    public static boolean isVNLanguage(){
        // Follows the device setting, not SDK_Language, so it can differ from the locale applied
        // above.
        Locale locale = getSystemPreferredLanguage();
        return TextUtils.equals(locale.getLanguage(), "vi");
    }
}
