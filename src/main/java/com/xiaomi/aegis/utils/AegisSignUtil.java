/*
 * Verifies a string of the form base64(signature)#base64(data) against an RSA public key with
 * SHA256withRSA, and returns the data as UTF-8 text when the signature matches. It returns null
 * for a bad signature or malformed input. A second, unrelated method returns a copy of a key array
 * with the chosen key moved to the front and the other keys kept in their order.
 */
package com.xiaomi.aegis.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * 验签工具
 */
public class AegisSignUtil {

    /**
     * 验签并取出签名的数据
     * @param signData base64(签名)#base64(数据)
     * @param publicKey PEM格式的RSA公钥
     * @return 验签成功返回数据,失败或数据格式错误返回null
     */
    public static String verifySignGetInfo(String signData, String publicKey) {
        try {
            // Without a "#", parts has a single element, so parts[1] throws and the method returns
            // null.
            String[] parts = signData.split("#");
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] data = decoder.decode(parts[1]);
            // The first replace removes the two-character sequence backslash-n, not real line
            // breaks. Whitespace and the PEM header and footer are then stripped, which leaves the
            // bare base64 DER that X509EncodedKeySpec expects.
            String key = publicKey.replace("\\n", "")
                    .replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            PublicKey pubKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(decoder.decode(key)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(pubKey);
            signature.update(data);
            // A signature that is not valid base64 makes decode throw, which is caught and ends in
            // null.
            if (signature.verify(decoder.decode(parts[0]))) {
                return new String(data, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // 数据格式错误,按验签失败处理
        }
        return null;
    }

    /**
     * 整理公钥顺序,index位置的公钥排到第一个,其余保持原顺序
     * @param keys
     * @param index
     * @return 新数组,不修改原数组
     */
    public static String[] clearUpKeys(String[] keys, int index) {
        String[] destination = new String[keys.length];
        destination[0] = keys[index];
        // For example, with [A,B,C] and index 1, the new array gets B first, then A copied into
        // slot 1 and C into slot 2, giving [B,A,C]. An index outside the array throws.
        System.arraycopy(keys, 0, destination, 1, index);
        System.arraycopy(keys, index + 1, destination, index + 1, keys.length - index - 1);
        return destination;
    }

}
