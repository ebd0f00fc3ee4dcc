/*
 * Plain holder of a label's id and its title, with no checks in the setters.
 */
package cn.cyronex.iat.community.bean;

/**
 * 知识点标签：id 与标题
 */
public class Label {
    private String id;
    // 标题
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
