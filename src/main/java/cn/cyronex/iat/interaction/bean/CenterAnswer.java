/*
 * Pairs a content id with an answer string, both set in the constructor and not exposed otherwise.
 */
package cn.cyronex.iat.interaction.bean;

public class CenterAnswer {
    private String contentId;
    private String answer;

    public CenterAnswer(String contentId, String answer) {
        this.contentId = contentId;
        this.answer = answer;
    }
}
