/*
 * Converts a Word binary (.doc) file into one HTML page, tmp0.html, plus JPEG picture files, in an
 * output directory that is emptied first. The constructor does all the work: it opens the document
 * with Apache POI and walks its paragraphs in order. Plain paragraphs are written with their
 * alignment, while table paragraphs go to a row and cell loop that moves the same paragraph index
 * forward. writeParagraphContent turns each character run into font, bold and italic tags, or for
 * picture runs calls writePicture, which takes the next entry of the document's picture list.
 * convert wraps the constructor and removes tmp0.html when it throws.
 */
package cn.cyronex.iat.poi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import cn.cyronex.iat.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.PicturesTable;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Picture;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableIterator;
import org.apache.poi.hwpf.usermodel.TableRow;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/*
 * doc转换html文件的方法
 */
public class Doc {
    /**
     * Directory that receives tmp0.html and the numbered picture files.
     */
    private String outputPath;
    /**
     * Whole-document range; the paragraph indexes used in the constructor are positions in it.
     */
    private Range range;
    private PicturesTable picturesTable;
    /**
     * All pictures of the document, consumed in list order by writePicture.
     */
    private List pictures;
    /**
     * Open stream to tmp0.html; every writer method appends to it, and the constructor closes it
     * after the closing tags.
     */
    private FileOutputStream htmlStream;
    /**
     * Next picture-list entry to write, which is also the number in its file name; it only grows,
     * so the n-th picture run that is written gets picture n.
     */
    private int pictureIndex = 0;
    /**
     * Yields the document's tables in order; one is taken each time the paragraph loop reaches a
     * paragraph inside a table.
     */
    private TableIterator tableIterator;

    // 构造函数
    public Doc(String inputPAth, String outputPAth, Handler handler) throws IOException {
        // 如果目录存在先删除目录
        File out = new File(outputPAth);
        // Earlier output is removed first so pictures from a previous conversion cannot mix with
        // this one.
        if (out.exists()) {
            Utils.deleteDir(out);
        }
        out.mkdirs();
        this.outputPath = outputPAth;
        FileInputStream fileInputStream = null;
        POIFSFileSystem fileSystem = null;

        // 生成文件名
        File docFile = new File(inputPAth);
        // Fixed name, so each conversion writes the same page name in its directory.
        File htmlFile = new File(outputPAth + "/tmp" + 0 + ".html");
        htmlFile.createNewFile();
        this.htmlStream = new FileOutputStream(htmlFile);

        HWPFDocument hwpfDocument = null;
        // If the input cannot be opened or read as a .doc, tmp0.html is closed while still empty
        // and the exception is passed on to the caller.
        try {
            fileInputStream = new FileInputStream(docFile);
            fileSystem = new POIFSFileSystem(fileInputStream);
            hwpfDocument = new HWPFDocument(fileSystem);
        } catch (IOException | RuntimeException e) {
            htmlStream.close();
            throw e;
        }
        range = hwpfDocument.getRange();

        // 获取图片
        picturesTable = hwpfDocument.getPicturesTable();
        pictures = hwpfDocument.getPicturesTable().getAllPictures();

        // 获取表格
        tableIterator = new TableIterator(range);

        // 标记文件头
        String htmlStart = "<html><meta charset=\"utf-8\"><body>";
        htmlStream.write(htmlStart.getBytes());

        // The bound is read on each pass, and i is also advanced inside the table branch, so a
        // single pass can consume a whole table.
        for (int i = 0; i < range.numParagraphs(); i++) {
            Paragraph p = range.getParagraph(i);
            // 判断是否在表格中
            if (p.isInTable()) {
                // 若存在下一张表
                if (tableIterator.hasNext()) {
                    Table table = tableIterator.next();
                    // The first table paragraph's justification aligns the whole table: 1 gives
                    // center, 2 gives right, and any other value gives no align attribute.
                    if (p.getJustification() == 1) {
                        htmlStream.write("<table style=\"border-collapse:collapse\" border=1 bordercolor=\"black\" align = \"center\">".getBytes());
                    } else if (p.getJustification() == 2) {
                        htmlStream.write("<table style=\"border-collapse:collapse\" border=1 bordercolor=\"black\" align = \"right\">".getBytes());
                    } else {
                        htmlStream.write("<table style=\"border-collapse:collapse\" border=1 bordercolor=\"black\">".getBytes());
                    }
                    // 循环读取行
                    for (int j = 0; j < table.numRows(); j++) {
                        htmlStream.write("<tr>".getBytes());
                        TableRow row = table.getRow(j);
                        int cols = row.numCells();
                        // Paragraph count of the whole row, compared below with the sum over its
                        // cells.
                        int pCount = row.numParagraphs();
                        int tempi = 0;
                        // 列
                        for (int k = 0; k < cols; k++) {
                            htmlStream.write("<td>".getBytes());
                            TableCell cell = row.getCell(k);
                            // cellCount is the absolute range index just past this cell; the inner
                            // loop moves the shared i up to it, so the next cell starts where this
                            // one ended. Example: with i = 10 and a cell of 2 paragraphs,
                            // paragraphs 10 and 11 are written and i is left at 12.
                            int cellCount = i + cell.numParagraphs();
                            tempi += cell.numParagraphs();
                            for (; i < cellCount; i++) {
                                Paragraph cellP = range.getParagraph(i);
                                htmlStream.write("<p>".getBytes());
                                writeParagraphContent(cellP);
                                htmlStream.write("</p>".getBytes());
                            }
                            htmlStream.write("</td>".getBytes());
                        }
                        // 跳过行中剩余的段落
                        int rowEnd = i + pCount;
                        // Moves i on by pCount minus tempi, the row paragraphs that no cell
                        // covered. Example: a row of 5 paragraphs whose cells hold 4 moves i on by
                        // 1. If the cells cover the whole row, i does not change.
                        for (int k = i + tempi; k < rowEnd; k++) {
                            i++;
                        }
                        htmlStream.write("</tr>".getBytes());
                    }
                    // After the table, i is stepped back once so the outer loop's i++ lands on the
                    // first paragraph after the table.
                    htmlStream.write("</table>".getBytes());
                    // i already points at the first paragraph after the table
                    i--;
                }
            } else {
                // Outside tables, justification 1 or 3 centers the paragraph and 2 right-aligns
                // it; any other value gives a plain p tag.
                if (p.getJustification() == 1 || p.getJustification() == 3) {
                    htmlStream.write("<p align = \"center\">".getBytes());
                } else if (p.getJustification() == 2) {
                    htmlStream.write("<p align = \"right\">".getBytes());
                } else {
                    htmlStream.write("<p>".getBytes());
                }
                writeParagraphContent(p);
                htmlStream.write("</p>".getBytes());
            }
        }
        // 标记文件尾
        String htmlEnd = "</body></html>";
        htmlStream.write(htmlEnd.getBytes());
        htmlStream.close();
    }

    /**
     * Any exception is printed and tmp0.html removed, so the caller finds no HTML for a failed
     * conversion.
     */
    public static void convert(String inputPAth, String outputPAth, Handler handler) {
        try {
            // The instance is built only for the side effects of its constructor and is then
            // discarded.
            new Doc(inputPAth, outputPAth, handler);
        } catch (Exception e) {
            System.out.println("readAndWrite Exception:" + e.getMessage());
            e.printStackTrace();
            // Picture files that were already saved stay in the directory.
            new File(outputPAth + "/tmp0.html").delete();
        }
    }

    /**
     * Maps a run's color index to a hex color. Indexes 1 to 16 have entries, and any other value,
     * including 0, gives black. Example: 6 gives "#FF0000".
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
     * Buckets a run's font size value into HTML font sizes 1 to 7, with larger values giving
     * larger sizes; 0 or a negative value falls through to 3. Example: 24 lies in 20 to 29, so the
     * result is 5.
     */
    private int decideSize(int number) {
        if(number>=1 && number<=8){
            return 1;
        }
        if(number>=9 && number<=11){
            return 2;
        }
        if(number>=12 && number<=14){
            return 3;
        }
        if(number>=15 && number<=19){
            return 4;
        }
        if(number>=20 && number<=29){
            return 5;
        }
        if(number>=30 && number<=39){
            return 6;
        }
        if(number>=40){
            return 7;
        }
        return 3;
    }

    // 写段落文本方法
    private void writeParagraphContent(Paragraph paragraph) {
        // 获取总片段
        int runC = paragraph.numCharacterRuns();
        // The first run's font size scales the first-line indent into &nbsp entities by integer
        // arithmetic: the indent divided by ten times the font size, then multiplied by 6.
        // Example: an indent of 420 with font size 21 gives 420 / 210 = 2, so 12 entities; a
        // negative or small indent gives none.
        CharacterRun runCC = paragraph.getCharacterRun(0);
        if(runCC != null){
            int tempCount = (int)(paragraph.getFirstLineIndent() / (runCC.getFontSize()*10)*6);
            for(int i=0;i<tempCount;i++){
                try {
                    htmlStream.write("&nbsp".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Each run is written by itself, so font, bold and italic tags open and close within one
        // run.
        for (int ii = 0; ii < runC; ii++) {
            // 获取一个片段
            CharacterRun run = paragraph.getCharacterRun(ii);
            // 如果包含图片则写图片
            if (picturesTable.hasPicture(run)) {
                // Picture runs beyond the end of the picture list write nothing.
                if (pictureIndex < pictures.size()) {
                    writePicture();
                }
            } else {
                try {
                    // 构建颜色和字号
                    String text = run.text();
                    StringBuilder sBuilder = new StringBuilder();
                    // Every text run is wrapped in a font tag whose size and color come from
                    // decideSize and decideColor.
                    sBuilder.append("<font size=\"").append(this.decideSize(run.getFontSize())).append("\"").append(" color=\"").append(this.decideColor(run.getColor())).append("\">");
                    htmlStream.write(sBuilder.toString().getBytes());

                    // 加粗和斜体标签
                    if (run.isBold()) {
                        htmlStream.write("<b>".getBytes());
                    }
                    if (run.isItalic()) {
                        htmlStream.write("<i>".getBytes());
                    }
                    // 跳过域代码文本
                    if (text.contains("HYPERLINK") || text.contains("PAGEREF") || text.contains("TOC")) {
                        htmlStream.write("".getBytes());
                    } else {
                        // The text is HTML-escaped so that markup characters in the document show
                        // as text.
                        htmlStream.write(TextUtils.htmlEncode(text).getBytes());
                    }
                    if (run.isItalic()) {
                        htmlStream.write("</i>".getBytes());
                    }
                    if (run.isBold()) {
                        htmlStream.write("</b>".getBytes());
                    }
                    htmlStream.write("</font>".getBytes());
                } catch (Exception e) {
                    System.out.println("Write File Exception");
                }
            }
        }

    }

    // 写图片方法
    private void writePicture() {

        // The index is increased before the file is saved, so a failed save still moves on to the
        // next picture.
        byte[] bytes = ((Picture) pictures.get(pictureIndex)).getContent();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The file name is the picture's index; for example, the third picture written becomes
        // outputPath/2.jpg.
        String tempFile = outputPath + "/" + pictureIndex + ".jpg";
        pictureIndex++;
        File myCaptureImage = new File(tempFile);
        FileOutputStream mFileOutputStream = null;
        try {
            mFileOutputStream = new FileOutputStream(myCaptureImage);
            // Every picture is saved as JPEG at quality 50, whatever its source format.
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
        // src is the plain file path, so the page refers to the picture by its location on this
        // filesystem.
        sBuffer.append("<img src=\"" + tempFile + "\">");
        try {
            htmlStream.write(sBuffer.toString().getBytes());
        } catch (Exception e) {
            System.out.println("output Exception");
        }
    }

}
