/*
 * Holds one rich-editor block, a type code plus its text or image content, which can travel
 * through a Parcel and render itself as HTML; type 0 is text and type 1 is image.
 */
package cn.cyronex.iat.community.html2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.cyronex.iat.interaction.utils.ImageCompereUtils;
import cn.cyronex.iat.utils.Utils;

public class EditItem implements Parcelable {

    //text 或 img
    private int type;
    //真实的内容
    private String content;

    /**
     * Reads the fields in the same order writeToParcel writes them, the int type first and then
     * the content string, so changing one order without the other corrupts the item.
     */
    protected EditItem(Parcel in) {
        type = in.readInt();
        content = in.readString();
    }

    public static final Creator<EditItem> CREATOR = new Creator<EditItem>() {
        @Override
        public EditItem createFromParcel(Parcel in) {
            return new EditItem(in);
        }

        @Override
        public EditItem[] newArray(int size) {
            return new EditItem[size];
        }
    };

    public EditItem() {

    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(content);
    }

    /**
     * Text is escaped with TextUtils.htmlEncode and wrapped in a div; an image becomes a centered
     * img at 80% width whose src is a PNG data URI built from ImageCompereUtils.toBase64(content).
     * Both end with a br, and any other type gives an empty string.
     */
    public String getHtml(){
        String html="";
        switch (type){
            case 0:
                if(!Utils.isNoEmpty(content)){
                    return html;
                }
                html = "<div >" + TextUtils.htmlEncode(content) + "</div>";
                html += "<br/>";
                break;
            case 1:
                if(TextUtils.isEmpty(content)){
                    return html;
                }
                html = "<div align=\"center\">" + "<img src=" + "'data:image/png;base64,"+ImageCompereUtils.toBase64(content) + "'" + " " + "width=" + "\"" + "80%"+ "\"" + " " + "/>" + "</div>";
                html += "<br/>";
        }
        return html;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
