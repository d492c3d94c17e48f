/*
 * Holds process-wide static settings: the raw public-key and ignore-URL strings, plus the arrays
 * AegisFilter splits them into. Values set here before the filter's init take precedence over
 * filter init parameters.
 */
package com.xiaomi.aegis.config;

/**
 * 配置类
 */
public class AegisConfig {
    public static String AEGIS_SDK_PUBLIC_KEY = "";
    public static String[] publicKeys;

    public static String IGNORE_URL;
    public static String[] ignoreUrlArr;

    public static void setPublicKey(String publicKey) {
        AEGIS_SDK_PUBLIC_KEY = publicKey;
    }

    public static void setPublicKeys(String[] publicKeys) {
        AegisConfig.publicKeys = publicKeys;
    }

    public static void setIgnoreUrl(String ignoreUrl) {
        IGNORE_URL = ignoreUrl;
    }

    public static void setIgnoreUrlArr(String[] ignoreUrlArr) {
        AegisConfig.ignoreUrlArr = ignoreUrlArr;
    }
}
