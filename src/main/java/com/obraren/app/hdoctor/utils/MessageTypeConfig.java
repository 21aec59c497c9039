/*
 * Handler message codes grouped by feature, each group offset from its own base so codes never
 * collide.
 */
package com.obraren.app.hdoctor.utils;

public interface MessageTypeConfig {
    interface CheckVersionMsg{
        int BASE = 0x10000000;
        int MSGTYPE_CHECK_VERSION =		        (BASE + 0x0001);
    }

    interface GetSignInfoMsg{
        int BASE = 0x20000000;
        //获取签名信息
        int MSGTYPE_GET_INFO = (BASE+ 0x0001);
    }
}
