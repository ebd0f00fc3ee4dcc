/*
 * Holds an int value together with a Msg. Both are set in the constructor, and the class offers
 * only getters for them.
 */
package cn.cyronex.iat.community.utils;

import cn.cyronex.iat.community.bean.Msg;

/**
 * 来自群组的事件
 */

public class TeamEvent {
    private Msg msg;
    private int data;

    public TeamEvent(int n, Msg m) {
        data = n;
        msg = m;
    }

    public int getData() {
        return data;
    }

    public Msg getMsg() {
        return msg;
    }
}
