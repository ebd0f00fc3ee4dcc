package cn.cyronex.iat.interaction.bean;

/**
 * 一个组的得分，由 Gson 序列化为 {"group":..,"score":..} 放入 MARK 消息
 */
public class Score {
    private String group;
    private int score;

    public void setGroup(String group) {
        this.group = group;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
