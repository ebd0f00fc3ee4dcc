/*
 * Holds a sequence number, an answer and its content, all set in the constructor, with no getters.
 */
package cn.cyronex.iat.interaction.bean;

public class Answer {
    private int seq;
    private String answer;
    private String content;

    public Answer(int seq, String answer, String content) {
        this.seq = seq;
        this.answer = answer;
        this.content = content;
    }
}
