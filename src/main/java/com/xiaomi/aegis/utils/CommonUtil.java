package com.xiaomi.aegis.utils;

public class CommonUtil {

    /**
     * 是否为空,null与空字符串为空
     * @param object
     * @return
     */
    public static boolean isEmpty(Object object) {
        return object == null || "".equals(object);
    }

    /**
     * 是否非空
     * @param object
     * @return
     */
    public static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

}
