/*
 * Immutable event object that carries one integer state value, set when it is built.
 */
package cn.cyronex.iat.utils;

/**
 * 自定义事件，携带状态值
 *
 */
public class ChangeEvent {
    private int State;

    public ChangeEvent(int state) {
        super();
        this.State = state;
    }

    public int getState() {
        return State;
    }
}
