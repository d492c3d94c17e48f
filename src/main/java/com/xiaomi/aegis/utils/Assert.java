package com.xiaomi.aegis.utils;

public class Assert {

    /**
     * 必须非空
     * @param object
     * @param msg
     */
    public static void notEmpty(Object object,String msg){
        if(CommonUtil.isEmpty(object)){
            throw new IllegalArgumentException(msg);
        }
    }


    /**
     * 条件必须为真
     * @param condition
     * @param msg
     */
    public static void isTrue(boolean condition,String msg){
        if(!condition){
            throw new IllegalArgumentException(msg);
        }
    }

}
