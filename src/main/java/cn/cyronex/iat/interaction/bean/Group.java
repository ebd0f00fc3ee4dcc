/*
 * Carries one group's id, member names, count, score and whether it may be marked, as a
 * Serializable bean with no logic; the names array is stored and returned as the same reference,
 * not copied.
 */
package cn.cyronex.iat.interaction.bean;

import java.io.Serializable;

public class Group implements Serializable {
    private String id;
    private String[] names;
    private int num;
    private int score;
    private boolean markable;

    public String getId() {
        return id;
    }

    public String[] getNames() {
        return names;
    }

    public int getNum() {
        return num;
    }

    public int getScore() {
        return score;
    }

    public boolean isMarkable() {
        return markable;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMarkable(boolean markable) {
        this.markable = markable;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
