/*
 * Plain holder for a video's name and two path strings, one called big and one small, set and read
 * only through accessors, with no database or JSON mapping.
 */
package cn.cyronex.iat.interaction.bean;

public class Video {
    private String name;
    private String bigPath;
    private String smallPath;

    public String getBigPath() {
        return bigPath;
    }

    public String getName() {
        return name;
    }

    public String getSmallPath() {
        return smallPath;
    }

    public void setBigPath(String bigPath) {
        this.bigPath = bigPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSmallPath(String smallPath) {
        this.smallPath = smallPath;
    }
}
