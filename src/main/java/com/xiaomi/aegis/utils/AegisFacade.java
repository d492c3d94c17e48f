/*
 * Returns the UserInfoVO that AegisFilter stored on the request. It gives null on ignored paths,
 * on CAS requests without user data, or when the filter did not run.
 */
package com.xiaomi.aegis.utils;

import com.xiaomi.aegis.constant.SdkConstants;
import com.xiaomi.aegis.vo.UserInfoVO;

import javax.servlet.http.HttpServletRequest;

public class AegisFacade {

    /**
     * 提供给sdk使用的门面
     * 获取登录人信息
     * @return
     */
    public static UserInfoVO getUserInfo(HttpServletRequest request) {
        return (UserInfoVO) request.getAttribute(SdkConstants.REQUEST_ATTRIBUTE_USER_INFO_KEY);
    }


}
