/*
 * Pairs a content type string with its data; the data can be replaced after construction, but the
 * type cannot.
 */
package cn.cyronex.iat.bean;

/**
 * 内容数据：类型（1文本，2文件）与数据
 */
public class DataResource {
    private String type;
    private String data;

    public DataResource(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
