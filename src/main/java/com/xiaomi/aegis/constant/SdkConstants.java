/*
 * Names shared by the filter and the facade: the request attribute that carries the user object,
 * the proxy headers read for the identity signature, login type, user name and signed user data,
 * and the filter init-parameter names for keys and ignored paths.
 */
package com.xiaomi.aegis.constant;

/**
 * The filter compares login-type values case-insensitively against the x-proxy-auth header, so
 * "passport" also selects the Passport path.
 */
public class SdkConstants {

    /**
     * 日志项目
     */
    public static final String LOG_PROJECT_NAME = "AEGIS SDK ";
    /**
     * request 得到用户信息属性名
     */
    public static final String REQUEST_ATTRIBUTE_USER_INFO_KEY = "user-info";

    /**
     * SSO登录-用户属性key
     */
    public static final String HEADER_KEY_SIGN_AND_USER_DATA = "x-proxy-userdetail";

    /**
     * 验证身份是否为米盾
     */
    public static final String HEADER_KEY_SIGN_VERIFY_IDENTITY = "X-Proxy-Midun";

    /**
     * 初始化filter key 公钥
     */
    public static final String PUBLIC_KEY_FILTER_INIT_PARAM_KEY = "AEGIS_SDK_PUBLIC_KEY";

    /**
     * 初始化filter key 忽略路径
     */
    public static final String IGNORE_URL_FILTER_INIT_PARAM_KEY = "IGNORE_URL";


    /**
     * 登录方式HEADER KEY
     */
    public static final String HEADER_KEY_LOGIN_TYPE = "x-proxy-auth";

    /**
     * 登录方式:cas认证
     */
    public static final String LOGIN_TYPE_CAS = "CAS";
    /**
     * 登录方式：Passport账号
     */
    public static final String LOGIN_TYPE_PASSPORT = "Passport";

    /**
     * 登录方式:Passport账号- 用户名
     */
    public static final String HEADER_KEY_USER_NAME = "x-proxy-user";

}
