/*
 * Converts a .docx package into one HTML page, tmp0.html, plus JPEG picture files, in a directory
 * that is emptied first. The constructor first reads word/_rels/document.xml.rels into a map from
 * relationship id to file. It then streams word/document.xml through a pull parser and translates
 * elements by name as their events arrive. Local boolean flags remember formatting elements: bold,
 * underline and italic are written around the next text element and their flags are cleared after
 * it, while table, row, cell, paragraph and alignment tags follow the XML's own start and end
 * events. Picture elements are read from the package and saved by writeDOCXPicture, which appends
 * an img tag. tmp0.html is kept only if the whole document was parsed.
 */
package cn.cyronex.iat.poi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import cn.cyronex.iat.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * docx文件转换成html文件方法
 */
public class Docx {
    /**
     * Output directory for tmp0.html and the picture files.
     */
    private String tmpPath;
    /**
     * Shared with writeDOCXPicture, which appends img tags while the constructor's loop is
     * writing; it is closed in the constructor's finally block.
     */
    private FileOutputStream htmlStream = null;
    String s;
    /**
     * Number of pictures saved so far; it is also the number used for the next file name.
     */
    int pictureCount = 0;


    // 构造函数
    public Docx(String docxPath, String tmpPath, Handler handler) {
        // 目录下已存在文件夹就先删除该文件夹
        File tmpD = new File(tmpPath);
        // Earlier output is removed first so old pages and pictures cannot mix with this
        // conversion.
        if(tmpD.exists()){
            Utils.deleteDir(tmpD);
        }
        tmpD.mkdirs();
        this.tmpPath = tmpPath;
        String outPathStr = tmpPath + "/tmp" + 0 + ".html";
        ZipFile xlsxFile = null;
        // Set once the closing tags are written. A conversion that stops earlier leaves no
        // tmp0.html, so the reader reports the file as unreadable.
        boolean written = false;

        try {
            File htmlFile = new File(outPathStr);
            htmlStream = new FileOutputStream(htmlFile);
            String htmlHead = "<!DOCTYPE><html><meta charset=\"utf-8\"><body>";
            htmlStream.write(htmlHead.getBytes());

            // 构建Xml解析
            xlsxFile = new ZipFile(new File(docxPath));
            // The document body; if this entry is missing, getInputStream throws and the
            // conversion ends with no page kept.
            ZipEntry sharedStringXML = xlsxFile.getEntry("word/document.xml");
            InputStream inputStream = xlsxFile.getInputStream(sharedStringXML);
            // word/_rels/document.xml.rels maps each picture's r:embed id to its file under word/.
            Map<String, String> rels = new HashMap<>();
            ZipEntry relsXML = xlsxFile.getEntry("word/_rels/document.xml.rels");
            // Without a rels part the map stays empty, and every picture is then skipped.
            if (relsXML != null) {
                XmlPullParser relsParser = Xml.newPullParser();
                relsParser.setInput(xlsxFile.getInputStream(relsXML), "utf-8");
                // Walks every event; only Relationship start tags are used, with their Id as key
                // and Target path as value, for example rId5 mapped to media/image1.png.
                for (int e = relsParser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = relsParser.next()) {
                    if (e == XmlPullParser.START_TAG && relsParser.getName().equalsIgnoreCase("Relationship")) {
                        rels.put(relsParser.getAttributeValue(null, "Id"), relsParser.getAttributeValue(null, "Target"));
                    }
                }
            }

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, "utf-8");
            int evtType = xmlPullParser.getEventType();

            // 各标签的打开状态
            boolean ztZ = false;
            // Each flag records either an HTML tag that is open and must be closed later, or a
            // formatting element whose tag is still to be written: ztZ for font size, colorB for
            // the color span, cB and rB for alignment, backB for bold, isTd for being inside a
            // run, and isTable for being inside a table.
            boolean colorB = false;
            boolean cB = false;
            boolean rB = false;
            boolean isTable = false;
            boolean isItalic = false;
            boolean isUnderline = false;
            boolean backB = false;
            boolean isTd = false;
            // Text elements are consumed with nextText, so their end events never reach this
            // switch.
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_TAG:
                        String tag = xmlPullParser.getName();

                        // isTd is true only between a run's start and end events, so sz elements
                        // outside a run write no font tag.
                        if (tag.equalsIgnoreCase("r")) {
                            isTd = true;
                        }

                        // 构建u标签
                        if (tag.equalsIgnoreCase("u")) {
                            // Only the flag is set here; the u tag is written at the next text
                            // element.
                            isUnderline = true;
                        }

                        // 构建居中和右对齐
                        if (tag.equalsIgnoreCase("jc")) {
                            // The first attribute is taken as the alignment. Only "center" and
                            // "right" write a tag, and that tag stays open until the paragraph
                            // ends.
                            String temp = xmlPullParser.getAttributeValue(0);
                            if (temp.equals("center")) {
                                htmlStream.write("<center>".getBytes());
                                cB = true;
                            }
                            if (temp.equals("right")) {
                                htmlStream.write("<div align=\"right\">".getBytes());
                                rB = true;
                            }
                        }

                        // 构建颜色标签
                        if (tag.equalsIgnoreCase("color")) {
                            String color = xmlPullParser.getAttributeValue(0);
                            // The first attribute is the color value. It is escaped before going
                            // into the style, and the span is closed after the next text element.
                            htmlStream.write(("<" + "span style=\"color:" + TextUtils.htmlEncode(color) + ";\"" + ">").getBytes());
                            colorB = true;
                        }
                        // 构建字号
                        if (tag.equalsIgnoreCase("sz")&&isTd) {
                            String size = xmlPullParser.getAttributeValue(0);
                            // A non-numeric value throws NumberFormatException. The last catch
                            // below ends the conversion, and tmp0.html is removed.
                            Integer ztInt = Integer.valueOf(size);
                            // The sz value is bucketed by decideSize; for example, 24 gives font
                            // size 5.
                            int a = decideSize(ztInt);
                            htmlStream.write(("<font size=" + a + ">").getBytes());
                            ztZ = true;
                        }
                        // 构建标签
                        if (tag.equalsIgnoreCase("tbl")) {
                            htmlStream.write("<table style=\"border-collapse:collapse\" border=1 bordercolor=\"black\">".getBytes());
                            // isTable also stops paragraphs inside cells from writing p tags.
                            isTable = true;
                        }
                        // 构建标签
                        if (tag.equalsIgnoreCase("tr")) {
                            htmlStream.write("<tr>".getBytes());
                        }
                        // 构建标签
                        if (tag.equalsIgnoreCase("tc")) {
                            htmlStream.write("<td>".getBytes());
                        }
                        if (tag.equalsIgnoreCase("blip")) {
                            // A picture's blip names its image by r:embed; the same image may be
                            // shown more than once.
                            String target = rels.get(xmlPullParser.getAttributeValue("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed"));
                            // Targets are relative to word/; for example, media/image1.png is read
                            // from word/media/image1.png. Pictures with an unknown id or a missing
                            // file are skipped.
                            ZipEntry imgXML = target == null ? null : xlsxFile.getEntry("word/" + target);
                            if (imgXML != null) {
                                InputStream imgStream = xlsxFile.getInputStream(imgXML);
                                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                byte[] data = new byte[1000];
                                int m = 0;

                                // Copies the entry into memory 1000 bytes at a time.
                                while ((m = imgStream.read(data)) != -1) {
                                    outStream.write(data, 0, m);
                                }
                                imgStream.close();
                                outStream.close();
                                byte[] byteArray = outStream.toByteArray();
                                Log.i("byteArray", byteArray + "");
                                if (imgStream != null) {
                                    imgStream.close();
                                }
                                outStream.close();
                                writeDOCXPicture(byteArray);
                            }
                        }
                        if (tag.equalsIgnoreCase("b")) {
                            // Bold is only flagged here and is written around the next text
                            // element.
                            backB = true;
                        }
                        if (tag.equalsIgnoreCase("p")) {
                            // Inside a table no p tags are written, so the paragraphs of a cell
                            // run together inside its td.
                            if (!isTable) {
                                htmlStream.write("<p>".getBytes());
                            }
                        }
                        if (tag.equalsIgnoreCase("i")) {
                            isItalic = true;
                        }
                        if (tag.equalsIgnoreCase("t")) {
                            // Tags open in the order bold, underline, italic and close in the
                            // reverse order below, so they nest properly.
                            if (backB) {
                                htmlStream.write("<b>".getBytes());
                            }
                            if (isUnderline) {
                                htmlStream.write("<u>".getBytes());
                            }
                            if (isItalic) {
                                htmlStream.write("<i>".getBytes());
                            }
                            // nextText returns the element's text and moves past its end tag.
                            s = xmlPullParser.nextText();
                            htmlStream.write(TextUtils.htmlEncode(s).getBytes());
                            // Closed innermost first, then the run-level tags.
                            // Each flag is cleared once its tag is closed.
                            if (isItalic) {
                                htmlStream.write("</i>".getBytes());
                                isItalic = false;
                            }
                            if (isUnderline) {
                                htmlStream.write("</u>".getBytes());
                                isUnderline = false;
                            }
                            if (backB) {
                                htmlStream.write("</b>".getBytes());
                                backB = false;
                            }
                            if (ztZ) {
                                htmlStream.write("</font>".getBytes());
                                ztZ = false;
                            }
                            if (colorB) {
                                htmlStream.write("</span>".getBytes());
                                colorB = false;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endTag = xmlPullParser.getName();
                        if (endTag.equalsIgnoreCase("tbl")) {
                            htmlStream.write("</table>".getBytes());
                            isTable = false;
                        }
                        if (endTag.equalsIgnoreCase("tr")) {
                            htmlStream.write("</tr>".getBytes());
                        }
                        if (endTag.equalsIgnoreCase("tc")) {
                            htmlStream.write("</td>".getBytes());
                        }
                        if (endTag.equalsIgnoreCase("p")) {
                            // Alignment tags opened for this paragraph are closed before its p
                            // tag, and their flags are reset.
                            if (cB) {
                                htmlStream.write("</center>".getBytes());
                                cB = false;
                            }
                            if (rB) {
                                htmlStream.write("</div>".getBytes());
                                rB = false;
                            }
                            if (!isTable) {
                                htmlStream.write("</p>".getBytes());
                            }
                        }
                        if(endTag.equalsIgnoreCase("r")){
                            // After the run ends, sz elements no longer open font tags.
                            isTd = false;
                        }
                        break;

                    default:
                        break;
                }
                evtType = xmlPullParser.next();
            }
            String htmlEnd = "</body></html>";
            htmlStream.write(htmlEnd.getBytes());
            // Reached only when the whole event stream was processed without an exception.
            written = true;
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {

        } finally {
            // The page stream and the package are closed on both the success and the failure path.
            if (htmlStream != null) {
                try {
                    htmlStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (xlsxFile != null) {
                try {
                    xlsxFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // After any early exit the partial page is deleted.
        if (!written) {
            new File(outPathStr).delete();
        }
        // s holds the text of the last text element; when none was read, a fixed message is stored
        // instead.
        if (s == null) {
            s = "解析文件出现问题";
        }
    }

    public static void convert(String docxPath, String tnpPath, Handler handler) {
        try {
            // The constructor handles its own parse failures; any exception that still escapes is
            // dropped without a message.
            new Docx(docxPath, tnpPath, handler);
        } catch (Exception e) {
        }
    }


    /**
     * Maps a color index to a hex color. Indexes 1 to 16 have entries, and any other value gives
     * black. Example: 2 gives "#0000FF".
     */
    private String decideColor(int number) {
        switch (number) {
            case 1:
                return "#000000";
            case 2:
                return "#0000FF";
            case 3:
                return "#00FF00";
            case 4:
                return "#00FF00";
            case 5:
                return "#FF0000";
            case 6:
                return "#FF0000";
            case 7:
                return "#FFFF00";
            case 8:
                return "#FFFFFF";
            case 9:
                return "#CCCCCC";
            case 10:
                return "#00FF00";
            case 11:
                return "#00FF00";
            case 12:
                return "#080808";
            case 13:
                return "#FFFF00";
            case 14:
                return "#FFFF00";
            case 15:
                return "#CCCCCC";
            case 16:
                return "#080808";
            default:
                return "#000000";
        }
    }
    /**
     * Buckets an sz value into HTML font sizes 1 to 7; 0 or a negative value falls through to 3.
     * Example: 22 lies in 20 to 29, so the result is 5.
     */
    public int decideSize(int in) {
        if (in >= 1 && in <= 8) {
            return 1;
        } else if (in >= 9 && in <= 11) {
            return 2;
        } else if (in >= 12 && in <= 14) {
            return 3;
        } else if (in >= 15 && in <= 19) {
            return 4;
        } else if (in >= 20 && in <= 29) {
            return 5;
        } else if (in >= 30 && in <= 39) {
            return 6;
        } else if (in >= 40) {
            return 7;
        }
        return 3;
    }

    /**
     * 将图片保存并写入到html中
     */
    public void writeDOCXPicture(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Names start at 0 in the order the pictures appear, so the first is saved as 0.jpg.
        int tempCount = pictureCount;
        pictureCount++;
        // 设置图片名字
        String tempFile = this.tmpPath + "/" + tempCount + ".jpg";
        File myCaptureImage = new File(tempFile);
        FileOutputStream mFileOutputStream = null;
        try {
            mFileOutputStream = new FileOutputStream(myCaptureImage);
            // Every picture is re-encoded as JPEG at quality 50, whatever its format inside the
            // package.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, mFileOutputStream);
            mFileOutputStream.flush();
        } catch (Exception e) {
            System.out.println("outputPicture Exception");
        } finally {
            if (mFileOutputStream != null) {
                try {
                    mFileOutputStream.close();
                } catch (IOException e) {
                    System.out.println("outputPicture Exception");
                }
            }
        }
        StringBuffer sBuffer = new StringBuffer();
        // src is the plain file path under tmpPath.
        sBuffer.append("<img src=\"" + tempFile + "\"");
        sBuffer.append(">");
        try {
            htmlStream.write(sBuffer.toString().getBytes());
        } catch (Exception e) {
            System.out.println("output Exception");
        }
    }

}
