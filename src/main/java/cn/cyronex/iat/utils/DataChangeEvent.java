/*
 * Event object carrying one integer id that tells receivers which data changed.
 */
package cn.cyronex.iat.utils;

/**
 * 自定义事件，用于发送数据更新消息
 *
 */
public class DataChangeEvent {
    /** 更改的内容，通过发送不同 id 用以区分 */
    private int dataState;

    public DataChangeEvent(int dataState) {
        this.dataState = dataState;
    }

    public int getDataState() {
        return dataState;
    }
}
