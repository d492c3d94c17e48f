/*
 * Manual drivers for the signing utilities, not unit tests. Only main is an entry point; main2,
 * main3 and mainx are neither started by the JVM nor called here.
 */
package com.xiaomi.aegis.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.xiaomi.aegis.vo.UserInfoVO;

import java.util.Arrays;
import java.util.Base64;

/**
 * AEGIS 验签流程测试
 */
public class AegisSignTest {

    public static void main2(String[] args) {
        // Prints the Base64-decoded bytes as a string in the platform default charset.
        String data = "eyJjYXM6dXNlciI6ImxpeWEzIiwiY2FzOm5hbWUiOiLmnY7pm4UiLCJjYXM6ZGVwYXJ0bWVudE5hbWUiOiJDUCDkupHlubPlj7AiLCJjYXM6ZW1haWwiOiJsaXlhM0B4aWFvbWkuY29tIiwiY2FzOmRpc3BsYXlOYW1lIjoiWWEzIExpIOadjumbhSIsImNhczptaUlEIjoiMzkxMTEwMjg4In0=";
        Base64.Decoder decoder = Base64.getDecoder();
        System.out.println(new String(decoder.decode(data.getBytes())));
    }

    public static void main3(String[] args) throws Exception {
        // PEM public-key text with real newlines between its lines, passed unchanged to
        // verifySignGetInfo.
        String pub_key = "-----BEGIN PUBLIC KEY-----\n" +
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDH4r9znp7/7v2NNr2umzEN4gGK\n" +
                "kellsPPiekSJGpOuDAFiV+NhWOXd5V69CEcUSoyFuMto0YQo2iB4qd4r16PkcBqI\n" +
                "1DTArCYHz9wTnPzfVaok0KV9w7PFL/FH0cuyhhskEdY7xYERSYDahVCwp4V6cWL1\n" +
                "8pB2q3iL3LoxwWJ75QIDAQAB\n" +
                "-----END PUBLIC KEY-----";

        // The input is two Base64 parts joined by '#'.
        String data = "hDDUX7P5Qwdq0JDusBtysBcv4UmxXi2x1f3K2IKQwF6CHDsSvjeln6zUWD4gurqoFmssi3i+Ewvsb8mi3uXVHxGeFm6qhTc0CGIJUbRxtxKl8ZG3CqjFwVUNGntS6SIN1lmBCxxKLXfe/bzY6qDQWCbZq7ioqW1J47DDQou9iKo=#eyJjYXM6dXNlciI6ImxpeWEzIiwiY2FzOm5hbWUiOiLmnY7pm4UiLCJjYXM6ZGVwYXJ0bWVudE5hbWUiOiJDUCDkupHlubPlj7AiLCJjYXM6ZW1haWwiOiJsaXlhM0B4aWFvbWkuY29tIiwiY2FzOmRpc3BsYXlOYW1lIjoiWWEzIExpIOadjumbhSIsImNhczptaUlEIjoiMzkxMTEwMjg4In0=";

        String userinfo = AegisSignUtil.verifySignGetInfo(data,pub_key);
        System.out.println("用户信息："+ userinfo);
        // Parses the returned JSON the same way AegisFilter.getUserInfo does, so the printed
        // object shows how the filter would see that user.
        Gson gson = new GsonBuilder().serializeNulls().create();
        UserInfoVO userInfo = gson.fromJson(userinfo,UserInfoVO.class);
        System.out.println(userInfo);
    }

    public static void mainx(String[] args) throws Exception{
        String pub_key = "-----BEGIN PUBLIC KEY-----\\nMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCrAi60xp+jOFs3VPW8xdG6BUIi\nhxfGXDlQHVOPnzxJ76PZIVkOOym8V9i0MGljWVY6XoS7oe8WtwrocvSQjS78h/Kp\n74sp+Yw0wbbMaHphfDyDoq0dRueBIQd5Yfydf9pkgTAcWbDbeVnz6E+xhIk1ahoa\nDJtx8Gj6kSHk8NAjwQIDAQAB\n-----END PUBLIC KEY-----";
        String signData = "BtQB4G44EDxCs1c5x8Z7yUL8SV2fRFkOcQB5Gx8nLmsXQQL6iVLVcdsU+ANlxfzdZ72VvMmzTXLU/8u3MmHDRNns+GvSJGfpRe61kBlyPtodndHTgisPrsaUmWqWgHGPDEz3CNnxzYclnByeqFxQIgxY8a8W/0KYYaVTkG7H9n0=#MTU5OTQ3ODY3NS43NzQ=";


        // Same check as main3 with another key and input; the decoded result is printed as raw
        // text rather than parsed into a user object.
        String data =  AegisSignUtil.verifySignGetInfo(signData,pub_key);
        System.out.println("信息："+ data);
    }

    public static void main(String[] args){

        String[] arr1 = new String[]{"a1","b2","cd"};
        // Count 1 corresponds to a match on "b2". Changing arr1[0] after the call shows in the
        // printout whether arr2 still shares arr1's array.
        String[] arr2 = AegisSignUtil.clearUpKeys(arr1,1);
        arr1[0] = "xxxx";
        System.out.println("arr1>>>"+Arrays.toString(arr1));
        System.out.println("arr2>>>"+Arrays.toString(arr2));
    }


}
