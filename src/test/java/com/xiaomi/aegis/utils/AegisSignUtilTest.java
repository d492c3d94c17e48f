/*
 * Tests verifySignGetInfo in two ways. The first captures the console output of the AegisSignTest
 * sample programs and checks it for the expected decoded data. The second signs with a freshly
 * generated key and checks that tampered, unsplit or non-base64 input gives null.
 */
package com.xiaomi.aegis.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * AegisSignUtil 验签测试
 */
public class AegisSignUtilTest {

    @Test
    public void samplesVerifyWithTheirKeys() throws Exception {
        // Sends System.out to a UTF-8 buffer so the printed Chinese text survives the capture. The
        // finally block restores the original stream even if a sample throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            AegisSignTest.main3(null);
            AegisSignTest.mainx(null);
        } finally {
            System.setOut(out);
        }
        String output = buffer.toString("UTF-8");
        assertTrue(output, output.contains("用户信息：{\"cas:user\":\"liya3\",\"cas:name\":\"李雅\""));
        assertTrue(output, output.contains("UserInfoVO{user='liya3', name='李雅', departmentName='CP 云平台'"));
        assertTrue(output, output.contains("信息：1599478675.774"));
    }

    @Test
    public void tamperedOrMalformedDataGivesNull() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update("alice".getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signature.sign());

        // The signature and base64 data match here, so the decoded text is returned.
        assertEquals("alice", AegisSignUtil.verifySignGetInfo(sign + "#YWxpY2U=", publicKey));
        // The same signature over different data fails verification.
        assertNull(AegisSignUtil.verifySignGetInfo(sign + "#YWRtaW4=", publicKey));
        // Without a "#" there is no data part, which leads to null.
        assertNull(AegisSignUtil.verifySignGetInfo(sign, publicKey));
        // The signature part is not valid base64, so decoding throws and null is returned.
        assertNull(AegisSignUtil.verifySignGetInfo("%%%#YWxpY2U=", publicKey));
    }
}
