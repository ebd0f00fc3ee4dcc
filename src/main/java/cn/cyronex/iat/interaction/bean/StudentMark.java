/*
 * Serializable record of a student's name, number and score; only score has a setter, so name and
 * studentNo keep the values the object was created with.
 */
package cn.cyronex.iat.interaction.bean;

import java.io.Serializable;

/**
 * 学生互评中的一名学生：姓名、学号与给他的分数。字段名与课堂发来的 JSON 键一致。
 */
public class StudentMark implements Serializable {
    private String name;
    private String studentNo;
    private int score;

    public String getName() {
        return name;
    }

    public String getStudentNo() {
        return studentNo;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
