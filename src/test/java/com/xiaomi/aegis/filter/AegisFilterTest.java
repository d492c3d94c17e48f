/*
 * Runs AegisFilter through init and doFilter using mocked servlet objects and two freshly
 * generated RSA key pairs. Identity and user headers are signed in the same signature#data format
 * that the filter verifies. The filter's configuration lives in static AegisConfig fields, so
 * setUp resets them before each test. Request attributes are backed by a map so that the user the
 * filter stores can be read back through AegisFacade. Each test expects either the chain to be
 * called, or a 401 status with the chain left untouched.
 */
package com.xiaomi.aegis.filter;

import com.xiaomi.aegis.config.AegisConfig;
import com.xiaomi.aegis.constant.SdkConstants;
import com.xiaomi.aegis.utils.AegisFacade;
import com.xiaomi.aegis.vo.UserInfoVO;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

/**
 * AegisFilter 各流程测试
 */
public class AegisFilterTest {

    /**
     * Generated once for the whole class. proxyKey is the key that is normally configured, and
     * otherKey signs data that should fail verification.
     */
    private static KeyPair proxyKey;
    private static KeyPair otherKey;

    /**
     * JUnit creates a new instance for each test method, so every test gets fresh mocks and clean
     * verify counts.
     */
    private HttpServletRequest request = mock(HttpServletRequest.class);
    private HttpServletResponse response = mock(HttpServletResponse.class);
    private FilterChain chain = mock(FilterChain.class);

    @BeforeClass
    public static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        proxyKey = generator.generateKeyPair();
        otherKey = generator.generateKeyPair();
    }

    @Before
    public void setUp() {
        // The static fields outlive a test, so a key set through setPublicKey or an ignore list
        // from an earlier test would otherwise leak into the next one.
        AegisConfig.AEGIS_SDK_PUBLIC_KEY = "";
        AegisConfig.IGNORE_URL = null;
        AegisConfig.ignoreUrlArr = null;
        Map<String, Object> attributes = new HashMap<>();
        // setAttribute writes into a local map and getAttribute reads from it, so values the
        // filter stores on the request can be read back later in the same test.
        doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(request).setAttribute(anyString(), any());
        when(request.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.<String>getArgument(0)));
        // The default path is /index.jsp, which matches none of the ignore patterns used below, so
        // requests are checked unless a test says otherwise.
        when(request.getRequestURI()).thenReturn("/index.jsp");
        when(request.getContextPath()).thenReturn("");
        when(request.getServletPath()).thenReturn("/index.jsp");
    }

    /**
     * Bare base64 of the X.509 encoding, the same form that verifySignGetInfo decodes once the PEM
     * text is stripped.
     */
    private static String publicKey(KeyPair keyPair) {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /**
     * 按代理的方式签名后放入请求头: base64(签名)#base64(数据)
     */
    private void signHeader(String header, String data, KeyPair keyPair) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        signature.update(bytes);
        Base64.Encoder encoder = Base64.getEncoder();
        // Stubs only the given header. Tests call this method once for each header they need.
        when(request.getHeader(header)).thenReturn(encoder.encodeToString(signature.sign()) + "#" + encoder.encodeToString(bytes));
    }

    /**
     * A new filter is built on every call, so init re-reads the public key and ignore-url
     * parameters each time.
     */
    private void filter(String publicKey, String ignoreUrl) throws Exception {
        FilterConfig filterConfig = mock(FilterConfig.class);
        when(filterConfig.getInitParameter(SdkConstants.PUBLIC_KEY_FILTER_INIT_PARAM_KEY)).thenReturn(publicKey);
        when(filterConfig.getInitParameter(SdkConstants.IGNORE_URL_FILTER_INIT_PARAM_KEY)).thenReturn(ignoreUrl);
        AegisFilter filter = new AegisFilter();
        filter.init(filterConfig);
        filter.doFilter(request, response, chain);
    }

    /**
     * A rejection means status 401 was set and the request never reached the chain.
     */
    private void assertNoAuth() throws Exception {
        verify(response).setStatus(401);
        verify(chain, never()).doFilter(any(), any());
    }

    @Test
    public void initReadsPublicKeyFromInitParamUnlessConfigured() throws Exception {
        filter(publicKey(proxyKey), null);
        assertArrayEquals(new String[]{publicKey(proxyKey)}, AegisConfig.publicKeys);

        // After setPublicKey has been called, a later init keeps the configured key and ignores
        // the init parameter.
        AegisConfig.setPublicKey(publicKey(otherKey));
        filter(publicKey(proxyKey), null);
        assertArrayEquals(new String[]{publicKey(otherKey)}, AegisConfig.publicKeys);
    }

    @Test(expected = IllegalArgumentException.class)
    public void initWithoutPublicKeyFails() throws Exception {
        // init throws when there is neither an init parameter nor a configured key.
        filter(null, null);
    }

    @Test
    public void ignoredUrlsPassWithoutHeaders() throws Exception {
        // Each loop pass gets the next stubbed path. "/health" matches exactly and
        // "/static/app.js" matches the wildcard, so both pass. "/healthz" matches neither pattern
        // and has no headers, so it gets one 401.
        when(request.getServletPath()).thenReturn("/health", "/static/app.js", "/healthz");
        for (int i = 0; i < 3; i++) {
            filter(publicKey(proxyKey), "/health,/static/*");
        }
        verify(chain, times(2)).doFilter(request, response);
        verify(response).setStatus(401);
    }

    @Test
    public void dotSegmentsLeavingIgnoredPrefixAreChecked() throws Exception {
        // The servlet path stays /index.jsp while the URI starts with /static/. The test expects
        // the dot segment to take the request out of the ignored prefix, so it must be checked and
        // rejected.
        when(request.getRequestURI()).thenReturn("/static/../index.jsp");
        filter(publicKey(proxyKey), "/static/*");
        assertNoAuth();
    }

    @Test
    public void missingIdentityIsRejected() throws Exception {
        filter(publicKey(proxyKey), null);
        assertNoAuth();
    }

    @Test
    public void identitySignedWithOtherKeyIsRejected() throws Exception {
        // The identity header is well formed but signed with a key that is not configured, so
        // verification fails.
        signHeader(SdkConstants.HEADER_KEY_SIGN_VERIFY_IDENTITY, "1599478675.774", otherKey);
        filter(publicKey(proxyKey), null);
        assertNoAuth();
    }

    @Test
    public void passportUserIsStored() throws Exception {
        signHeader(SdkConstants.HEADER_KEY_SIGN_VERIFY_IDENTITY, "1599478675.774", proxyKey);
        // With the passport login type, the user name comes from a plain header, and only the
        // identity header is signed.
        when(request.getHeader(SdkConstants.HEADER_KEY_LOGIN_TYPE)).thenReturn(SdkConstants.LOGIN_TYPE_PASSPORT);
        when(request.getHeader(SdkConstants.HEADER_KEY_USER_NAME)).thenReturn("alice");
        filter(publicKey(proxyKey), null);
        verify(chain).doFilter(request, response);
        assertEquals("alice", AegisFacade.getUserInfo(request).getUser());
    }

    @Test
    public void casUserIsReadFromSignedJson() throws Exception {
        signHeader(SdkConstants.HEADER_KEY_SIGN_VERIFY_IDENTITY, "1599478675.774", proxyKey);
        // Signs the user data header separately. Its JSON keys use the "cas:" names that
        // UserInfoVO maps to its fields.
        signHeader(SdkConstants.HEADER_KEY_SIGN_AND_USER_DATA, "{\"cas:user\":\"liya3\",\"cas:name\":\"李雅\","
                + "\"cas:departmentName\":\"CP\",\"cas:email\":\"a@b.c\",\"cas:displayName\":\"Ya3\",\"cas:miID\":\"39\"}", proxyKey);
        filter(publicKey(proxyKey), null);
        verify(chain).doFilter(request, response);
        assertEquals("UserInfoVO{user='liya3', name='李雅', departmentName='CP', email='a@b.c', displayName='Ya3', miID='39'}",
                AegisFacade.getUserInfo(request).toString());
    }

    @Test
    public void casWithoutUserDataPassesWithoutUser() throws Exception {
        // No login type header and no user data header: the request still passes, but no user is
        // stored.
        signHeader(SdkConstants.HEADER_KEY_SIGN_VERIFY_IDENTITY, "1599478675.774", proxyKey);
        filter(publicKey(proxyKey), null);
        verify(chain).doFilter(request, response);
        assertNull(AegisFacade.getUserInfo(request));
    }

    @Test
    public void casUserDataWithBadSignatureIsRejected() throws Exception {
        signHeader(SdkConstants.HEADER_KEY_SIGN_VERIFY_IDENTITY, "1599478675.774", proxyKey);
        // A valid identity paired with user data signed by the wrong key rejects the whole request
        // and stores no user.
        signHeader(SdkConstants.HEADER_KEY_SIGN_AND_USER_DATA, "{\"cas:user\":\"liya3\"}", otherKey);
        filter(publicKey(proxyKey), null);
        assertNoAuth();
        assertNull(AegisFacade.getUserInfo(request));
    }

    @Test
    public void secondKeyVerifiesAndMovesFirst() throws Exception {
        signHeader(SdkConstants.HEADER_KEY_SIGN_VERIFY_IDENTITY, "1599478675.774", proxyKey);
        // The first configured key fails and the second one verifies. The filter then reorders
        // publicKeys with the matching key first, as clearUpKeys does with index 1.
        filter(publicKey(otherKey) + "," + publicKey(proxyKey), null);
        verify(chain).doFilter(request, response);
        assertArrayEquals(new String[]{publicKey(proxyKey), publicKey(otherKey)}, AegisConfig.publicKeys);
    }
}
