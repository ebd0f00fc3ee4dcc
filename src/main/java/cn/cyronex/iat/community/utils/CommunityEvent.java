/*
 * Carries one int value, set once in the constructor and read back unchanged.
 */
package cn.cyronex.iat.community.utils;

/**
 * 用来管理社区中的事件
 */

public class CommunityEvent {
    private int data;

    public CommunityEvent(int num) {
        data = num;
    }

    public int getData() {
        return data;
    }
}
