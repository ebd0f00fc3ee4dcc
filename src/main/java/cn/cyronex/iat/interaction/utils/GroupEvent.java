package cn.cyronex.iat.interaction.utils;

/**
 * 课堂分组讨论中的事件
 */
public class GroupEvent {
    /**
     * Holds one int code; its meaning is set by whoever posts the event.
     */
    private int data;

    public GroupEvent(int num) {
        data = num;
    }

    public int getData() {
        return data;
    }
}
