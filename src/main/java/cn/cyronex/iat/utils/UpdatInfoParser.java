package cn.cyronex.iat.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import cn.cyronex.iat.bean.UpdateInfo;

/**
 * 解析升级文件：
 * &lt;update&gt;&lt;maxName/&gt;&lt;url/&gt;&lt;info&gt;&lt;code/&gt;&lt;versionName/&gt;&lt;type/&gt;&lt;content/&gt;…&lt;/info&gt;…&lt;/update&gt;
 */
public class UpdatInfoParser {
    private String maxName;
    private String url;
    private List<UpdateInfo> updateInfos = new ArrayList<>();

    public void getUpdataInfo(InputStream is) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        UpdateInfo info = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("info".equals(name)) {
                    info = new UpdateInfo();
                    info.setContents(new ArrayList<String>());
                    updateInfos.add(info);
                } else if ("maxName".equals(name)) {
                    maxName = parser.nextText();
                } else if ("url".equals(name)) {
                    url = parser.nextText();
                } else if (info != null && "code".equals(name)) {
                    info.setCode(Integer.parseInt(parser.nextText().trim()));
                } else if (info != null && "versionName".equals(name)) {
                    info.setVersionName(parser.nextText());
                } else if (info != null && "type".equals(name)) {
                    info.setType(parser.nextText());
                } else if (info != null && "content".equals(name)) {
                    info.getContents().add(parser.nextText());
                }
            }
        }
    }

    public String getMaxName() {
        return maxName;
    }

    public String getUrl() {
        return url;
    }

    public List<UpdateInfo> getUpdateInfos() {
        return updateInfos;
    }
}
