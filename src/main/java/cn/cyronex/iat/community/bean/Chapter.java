/*
 * A label group with an id, a title held in data and a list of child labels; it has plain getters
 * and setters with no checks, so labels may be null.
 */
package cn.cyronex.iat.community.bean;

import java.util.List;

/**
 * 标签组：本身也可作为标签选择，labels 是它的子标签
 */
public class Chapter {
    private String id;
    // 标题
    private String data;
    private List<Label> labels;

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

    public List<Label> getLabels() {
        return labels;
    }

    public void setLabels(List<Label> labels) {
        this.labels = labels;
    }
}
