/*
 * Pairs a student number with a score as a Serializable bean without logic.
 */
package cn.cyronex.iat.interaction.bean;

import java.io.Serializable;

public class StudentScore implements Serializable {
    private String studentNo;
    private int score;

    public int getScore() {
        return score;
    }

    public String getStudentNo() {
        return studentNo;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setStudentNo(String studentNo) {
        this.studentNo = studentNo;
    }
}
