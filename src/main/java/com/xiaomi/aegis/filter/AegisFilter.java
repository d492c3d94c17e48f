/*
 * Guards servlet requests by checking signatures that a proxy puts in headers. init merges static
 * AegisConfig values with filter init parameters and splits them into the key and ignore arrays,
 * which doFilter reads on every request. doFilter lets ignored paths through. Otherwise it
 * requires an identity header that verifies against one of the keys, then builds a user from a
 * plain user-name header (Passport) or verifies a second signed header and parses its JSON into a
 * UserInfoVO. That user is stored as a request attribute for AegisFacade. Failures send a bare 401
 * and never reach the chain.
 */
package com.xiaomi.aegis.filter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.xiaomi.aegis.config.AegisConfig;
import com.xiaomi.aegis.constant.SdkConstants;
import com.xiaomi.aegis.utils.AegisSignUtil;
import com.xiaomi.aegis.utils.Assert;
import com.xiaomi.aegis.utils.CommonUtil;
import com.xiaomi.aegis.vo.UserInfoVO;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AegisFilter
 */
public class AegisFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(AegisFilter.class);

    /**
     * 未在AegisConfig中配置时,从filter初始化参数读取公钥与忽略路径
     */
    @Override
    public void init(FilterConfig filterConfig) {

        // 初始化公钥
        if (CommonUtil.isEmpty(AegisConfig.AEGIS_SDK_PUBLIC_KEY)) {
            // The init parameter is read only when no key was set programmatically, so a call to
            // AegisConfig.setPublicKey before init wins over web config.
            String publicKey = filterConfig.getInitParameter(SdkConstants.PUBLIC_KEY_FILTER_INIT_PARAM_KEY);
            if (CommonUtil.isNotEmpty(publicKey)) {
                AegisConfig.setPublicKey(publicKey);
            }
        }
        // Throws IllegalArgumentException when neither source gave a key, failing filter
        // initialisation. The split after it uses a character class, so comma, '|' and full-width
        // comma all separate keys: "k1|k2" yields two keys.
        Assert.notEmpty(AegisConfig.AEGIS_SDK_PUBLIC_KEY, SdkConstants.LOG_PROJECT_NAME + " AegisConfig.AEGIS_SDK_PUBLIC_KEY must config");

        // 解析为数组
        AegisConfig.setPublicKeys(AegisConfig.AEGIS_SDK_PUBLIC_KEY.split("[,|，]"));


        // 初始化忽略路径
        if (CommonUtil.isEmpty(AegisConfig.IGNORE_URL)) {
            // Same precedence as the key: the init parameter is consulted only while IGNORE_URL is
            // still empty.
            String ignoreUrls = filterConfig.getInitParameter(SdkConstants.IGNORE_URL_FILTER_INIT_PARAM_KEY);
            if (CommonUtil.isNotEmpty(ignoreUrls)) {
                AegisConfig.setIgnoreUrl(ignoreUrls);
            }
        }

        if (CommonUtil.isNotEmpty(AegisConfig.IGNORE_URL)) {
            // Same separators as the keys. Entries are used exactly as written, including any
            // surrounding spaces.
            AegisConfig.setIgnoreUrlArr(AegisConfig.IGNORE_URL.split("[,|，]"));
            log.info("已设置忽略路径，ignoreUrls:{}", AegisConfig.IGNORE_URL);
        }
        // publicKeys cannot be null here, because the assertion above guaranteed a non-empty
        // string to split.
        log.info("AegisFilter init finish,{} public key", AegisConfig.publicKeys.length);

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException {
        // Any Throwable is logged and rethrown wrapped in ServletException, including one raised
        // by later filters or the servlet inside chain.doFilter.
        try {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            // The header dump is built only at debug level, so the JSON map is not created for
            // every request otherwise.
            if(log.isDebugEnabled()){
                httpHeaderLog(httpServletRequest);
            }
            // 请求路径: 容器解码并规范化后的路径(含contextPath),不用原始的requestURI
            String url = httpServletRequest.getContextPath() + httpServletRequest.getServletPath()
                    + (httpServletRequest.getPathInfo() == null ? "" : httpServletRequest.getPathInfo());
            // For context "/app", servlet path "/api" and path info "/x", url is "/app/api/x".
            // Ignore patterns must therefore include the context path.
            log.info("AegisFilter begin filter url:{}", url);

            // url 前缀匹配,为不需要验证的路径
            boolean ignore = isIgnoreUrl(url);
            // 需要忽略的
            if (ignore) {
                log.info("配置为忽略的路径,url:{}", url);
                // Ignored paths skip every header check, so no user attribute is set and
                // AegisFacade returns null for them.
                chain.doFilter(request, response);
                return;
            }

            // 判断是否为米盾请求.用这个字段判断是否为米盾请求
            String verifyIdentitySignData = httpServletRequest.getHeader(SdkConstants.HEADER_KEY_SIGN_VERIFY_IDENTITY);
            // A missing or empty identity header ends the request with 401, without calling the
            // chain.
            if (CommonUtil.isEmpty(verifyIdentitySignData)) {
                log.error("没有标识米盾身份的签名数据,url:{}", url);
                noAuthResponse(response);
                return;
            } else {
                // 验证标识米盾身份的数据
                String verifyIdentityData = null;
                String currentUsePublicKey = null;
                // count ends as the index of the key that verified, or as the number of keys if
                // none did.
                int count = 0;
                for (String publicKey : AegisConfig.publicKeys) {
                    // A non-empty result counts as success. An empty result moves on to the next
                    // key.
                    verifyIdentityData = AegisSignUtil.verifySignGetInfo(verifyIdentitySignData, publicKey);
                    if (CommonUtil.isNotEmpty(verifyIdentityData)) {
                        currentUsePublicKey = publicKey;
                        // 验签成功的公钥不是第一个时,整理公钥顺序
                        if(count != 0){
                            // The returned array replaces the shared static one, so later requests
                            // on every thread try keys in the new order.
                            String[] destination = AegisSignUtil.clearUpKeys(AegisConfig.publicKeys,count);
                            AegisConfig.setPublicKeys(destination);
                        }
                        break;
                    } else {
                        count++;
                    }
                }
                if(count > 0){
                    // When a key matched at index count, count+1 is the number of keys tried; a
                    // match on the third key logs 3.
                    log.warn("public key,url:{},尝试次数为:{},",url,count+1);
                }
                if (CommonUtil.isEmpty(verifyIdentityData)) {
                    log.error("检测米盾身份,验签失败,url:{},signData:{}", url, verifyIdentitySignData);
                    noAuthResponse(response);
                    return;
                }
                // 判断登录方式
                String loginType = httpServletRequest.getHeader(SdkConstants.HEADER_KEY_LOGIN_TYPE);
                // The Passport path relies on the identity signature alone. The name comes from
                // the x-proxy-user header without another signature check and fills user, name and
                // displayName; an absent header leaves all three null.
                if (SdkConstants.LOGIN_TYPE_PASSPORT.equalsIgnoreCase(loginType)) {
                    log.info("Example账号登录,url:{}", url);
                    String username = httpServletRequest.getHeader(SdkConstants.HEADER_KEY_USER_NAME);
                    UserInfoVO userInfo = new UserInfoVO();
                    userInfo.setUser(username);
                    userInfo.setName(username);
                    userInfo.setDisplayName(username);
                    request.setAttribute(SdkConstants.REQUEST_ATTRIBUTE_USER_INFO_KEY, userInfo);
                    log.info("AegisFilter check success url:{}", url);
                    chain.doFilter(request, response);
                    return;
                }
                log.info("CAS账号登录,url:{}", url);
                //获取签名后的实际数据
                String signAndUserSignData = httpServletRequest.getHeader(SdkConstants.HEADER_KEY_SIGN_AND_USER_DATA);
                // A valid identity with no user data passes the request on with no user attribute
                // set.
                if (CommonUtil.isEmpty(signAndUserSignData)) {
                    log.info("确认为米盾请求，没有用户的签名数据(bypass|静态资源)，url:{}", url);
                    // 此时直接成功即可,不需要存储用户信息
                    chain.doFilter(request, response);
                    return;
                }
                //获取真实的用户数据
                String userJson = AegisSignUtil.verifySignGetInfo(signAndUserSignData, currentUsePublicKey);
                if (CommonUtil.isEmpty(userJson)) {
                    log.error("获取用户数据，验签失败,url:{},signData:{}", url, signAndUserSignData);
                    noAuthResponse(response);
                    return;
                }

                // 取出用户对象
                UserInfoVO userInfo = this.getUserInfo(userJson);
                // 保存用户信息
                request.setAttribute(SdkConstants.REQUEST_ATTRIBUTE_USER_INFO_KEY, userInfo);
                log.info("AegisFilter check success,url:{}", url);
                chain.doFilter(request, response);
                return;

            }
        } catch (Throwable t) {
            log.error("AegisFilter check exception", t);
            throw new ServletException(t);
        }
    }

    /**
     * 401
     *
     * @param response
     */
    private void noAuthResponse(ServletResponse response) {
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        // Only the status is set and no body is written; the container completes the response once
        // doFilter returns.
        httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /**
     * 解析对象
     *
     * @param userJson
     * @return
     */
    private UserInfoVO getUserInfo(String userJson) {
        // A new Gson is built on each call. serializeNulls affects only output, so parsing behaves
        // as with a default Gson and maps JSON fields onto UserInfoVO by field name.
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.fromJson(userJson, UserInfoVO.class);
    }

    /**
     * http all header 日志
     * @param request
     */
    private void httpHeaderLog(HttpServletRequest request){
        Map<String,Object> map = new HashMap<>();
        Enumeration<String>headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()){
            String header = headerNames.nextElement();
            // A repeated header keeps only the value getHeader returns for that name.
            map.put(header,request.getHeader(header));
        }
        Gson gson = new Gson();
        log.debug("http all header>>>>{}",gson.toJson(map));
    }

    private boolean isIgnoreUrl(String url) {
        // A null or empty array, meaning no ignore config, makes every path go through the checks.
        if (AegisConfig.ignoreUrlArr == null || AegisConfig.ignoreUrlArr.length < 1) {
            return false;
        }
        // 前缀匹配路径
        for (String ignoreUrl : AegisConfig.ignoreUrlArr) {
            if (url.equals(ignoreUrl)) {
                return true;
            } else if (ignoreUrl.endsWith("*")) {
                if (url.startsWith(ignoreUrl.substring(0, ignoreUrl.length() - 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        // No state is cleared, so the static AegisConfig arrays remain for any later init.
        log.info("AegisFilter destroy finish..");
    }


}
