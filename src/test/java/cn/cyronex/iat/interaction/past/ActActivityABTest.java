/*
 * Tests the answer screen for acts in past lessons: choice, text and picture answers, drawing on a
 * picture, the deadline and graded closed acts. tapAct opens the course and lesson through
 * PastScreens once and caches the lesson screen in an instance field; JUnit builds a new test
 * instance for each test, so that cache lasts one test. answers and uploads read counters from the
 * server's state call, and tests compare them before and after a submit. The picture tests begin
 * at pictureSources, which opens image act A028 and shows its source dialog, and hand results
 * between screens with receiveResult, which here stands for the system passing them back.
 */
package cn.cyronex.iat.interaction.past;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.StandInServer;
import cn.cyronex.iat.Start;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.common.DrawImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActActivityABTest {
    @ClassRule
    public static StandInServer server = new StandInServer();

    private Activity lesson;

    /** From the start: past tab, the course, its lesson, a phase tab; then taps the act. */
    private Intent tapAct(String course, int lessonSeq, int tab, String actId) {
        // The lesson is opened once per test, and later taps reuse it.
        if (lesson == null)
            lesson = PastScreens.openLesson(PastScreens.openCourse(server.address(), course), lessonSeq);
        return PastScreens.tapAct(lesson, tab, actId);
    }

    /**
     * The number of answers the server has received so far.
     */
    private static int answers() throws Exception {
        return new JSONObject(server.call("/_control/state")).getInt("answers");
    }

    /**
     * Polls at most 10 turns for the toast, then asserts it so a timeout fails with the text that
     * was shown.
     */
    private static void waitToast(String text) {
        for (int i = 0; i < 10 && !text.equals(ShadowToast.getTextOfLatestToast()); i++)
            Start.run(1);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** The image answer act A028, its picture source dialog shown. */
    private Activity pictureSources() {
        // A028 sits in lesson 1 of 程序设计 under the aft_relayout phase tab.
        Activity act = Robolectric.buildActivity(ActActivityAB.class, tapAct("程序设计", 1, R.id.aft_relayout, "A028")).setup().get();
        act.findViewById(R.id.choose_pic).performClick();
        return act;
    }

    private static int uploads() throws Exception {
        return new JSONObject(server.call("/_control/state")).getInt("uploads");
    }

    /** Submits; exactly one picture has been uploaded since uploads was read. */
    private static void submitUploaded(Activity act, int uploads) throws Exception {
        act.findViewById(R.id.submit_btn).performClick();
        waitToast("提交成功！");
        assertEquals(uploads + 1, uploads());
    }

    @Test
    public void answersAChoiceAndPostsItToTheServer() throws Exception {
        int before = answers();
        Activity act = Robolectric.buildActivity(ActActivityAB.class, tapAct("程序设计", 1, R.id.aft_relayout, "A025")).setup().get();
        // The title shows the act's type and its score.
        assertEquals("【多选题】  (3分)", ((TextView) act.findViewById(R.id.act_title)).getText().toString());
        act.findViewById(R.id.imga).performClick();
        act.findViewById(R.id.imgb).performClick();
        act.findViewById(R.id.submit_btn).performClick();
        waitToast("提交成功！");
        assertEquals(before + 1, answers());
        // One character per option: A and B chosen give "110000" over six positions.
        assertEquals("110000", Act.current.getContent().getAnswer().getData());
    }

    @Test
    public void singleChoiceKeepsOneAndAnEmptyChoiceIsRefused() {
        Activity act = Robolectric.buildActivity(ActActivityAB.class, tapAct("程序设计", 1, R.id.aft_relayout, "A026")).setup().get();
        // Submitting with nothing chosen is refused before anything is sent.
        act.findViewById(R.id.submit_btn).performClick();
        Start.run(1);
        assertEquals("答案不能为空", ShadowToast.getTextOfLatestToast());
        act.findViewById(R.id.imga).performClick();
        act.findViewById(R.id.imgb).performClick();
        // In a single choice, picking b deselects a.
        assertFalse(act.findViewById(R.id.imga).isSelected());
        assertTrue(act.findViewById(R.id.imgb).isSelected());
    }

    @Test
    public void answersWithText() throws Exception {
        int before = answers();
        Activity act = Robolectric.buildActivity(ActActivityAB.class, tapAct("程序设计", 1, R.id.aft_relayout, "A027")).setup().get();
        ((EditText) act.findViewById(R.id.answer_text)).setText("未初始化的指针");
        act.findViewById(R.id.submit_btn).performClick();
        waitToast("提交成功！");
        assertEquals(before + 1, answers());
    }

    @Test
    public void answersWithAnImageDrawnOnABlankCanvasThenRotated() throws Exception {
        int uploads = uploads();
        Activity act = pictureSources();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog offers drawing on the question's picture alongside the blank canvas, the
        // album and the camera.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.former).getVisibility());
        dialog.findViewById(R.id.blank).performClick();
        Intent drawIntent = shadowOf(act).getNextStartedActivity();
        Activity draw = Robolectric.buildActivity(DrawImageActivity.class, drawIntent).setup().get();
        // Saving at once, with no strokes, still writes a picture to the reply file.
        draw.findViewById(R.id.save_btn).performClick();
        // Hands the drawing screen's result code and intent to the act screen.
        shadowOf(act).receiveResult(drawIntent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        // replyFile is the path the drawing is saved to and the answer is read from.
        String reply = drawIntent.getStringExtra("replyFile");
        act.findViewById(R.id.roll).performClick();
        Start.run(1);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, so outWidth is available without decoding
        // pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(reply, o);
        assertEquals(1080, o.outWidth);
        submitUploaded(act, uploads);
    }

    @Test
    public void answersWithAGalleryPhotoCroppedAndPostsTheCrop() throws Exception {
        Activity act = pictureSources();
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        // the gallery hands back the student's photo (120x80)
        Intent pick = shadowOf(act).getNextStartedActivity();
        // The album returns the file URI of a 120×80 photo.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/server/files/pic1.jpg").getAbsoluteFile())));
        act.findViewById(R.id.corp).performClick();
        // the system's crop screen reads the copy it is given and writes the kept 80x80 square where it is told
        Intent crop = shadowOf(act).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop screen is given a copy that the act's content resolver can open; it keeps the
        // photo's 120 px width.
        Bitmap photo = BitmapFactory.decodeStream(act.getContentResolver().openInputStream(crop.getData()));
        assertEquals(120, photo.getWidth());
        FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Keeps the centred 80×80 square: (120 − 80) / 2 = 20 px off the left edge.
        Bitmap.createBitmap(photo, 20, 0, 80, 80).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // An empty result intent; the act reads the crop from the output file it named.
        shadowOf(act).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // Read after the crop but before the submit, so only the submit's upload is counted.
        int uploads = uploads();
        submitUploaded(act, uploads);
        // Uploads are numbered, so the one just made is u(uploads + 1). Its served picture must be
        // the 80×80 crop.
        Bitmap posted = BitmapFactory.decodeStream(new URL("http://" + server.address() + "/control/control/img?dataResourceId=u" + (uploads + 1)).openStream());
        assertEquals(80, posted.getWidth());
        assertEquals(80, posted.getHeight());
    }

    @Test
    public void answersWithACameraPhotoAndPostsIt() throws Exception {
        Activity act = pictureSources();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        // the camera app writes its photo (120x80) where it is told and reports success
        Intent shot = shadowOf(act).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // Writes the photo through the content resolver to the EXTRA_OUTPUT URI, as a camera app
        // would.
        OutputStream out = act.getContentResolver().openOutputStream((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        out.write(Files.readAllBytes(new File("stubs/server/files/pic1.jpg").toPath()));
        out.close();
        // No data intent: the act takes the photo from the URI it passed.
        shadowOf(act).receiveResult(shot, Activity.RESULT_OK, null);
        // The answer shows the full 120 px photo, uncropped.
        Bitmap shown = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.answer_img)).getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        submitUploaded(act, uploads());
    }

    /**
     * Down at the start point, a single move to the end point and up there, 50 ms apart, which
     * gives one straight segment.
     */
    private static void stroke(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * NATIVE graphics mode draws real pixels, so getPixel below reads the colours the strokes
     * left.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsOnTheQuestionsPictureWithPenColourWidthUndoAndDrag() throws Exception {
        Activity act = pictureSources();
        // the question's picture not on the phone yet: a message, and no drawing
        File picture = new File(((IatApplication) act.getApplication()).getUserDataPath() + "/C003/L021/pic1.jpg");
        File away = new File(picture.getPath() + ".away");
        // Moving the file away makes it look not yet downloaded; it is moved back before the
        // second try.
        assertTrue(picture.renameTo(away));
        ShadowDialog.getLatestDialog().findViewById(R.id.former).performClick();
        assertEquals("原图未加载成功，稍后重试！", ShadowToast.getTextOfLatestToast());
        // With no picture there, no drawing screen is started.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(away.renameTo(picture));
        ShadowDialog.getLatestDialog().findViewById(R.id.former).performClick();
        Intent drawIntent = shadowOf(act).getNextStartedActivity();
        String reply = drawIntent.getStringExtra("replyFile");
        // Read before any drawing, so the saved picture's width can be compared to it.
        Bitmap question = BitmapFactory.decodeFile(reply);
        // visible() gives the canvas a laid-out size, so cx and cy are its centre.
        Activity draw = Robolectric.buildActivity(DrawImageActivity.class, drawIntent).setup().visible().get();
        View canvas = draw.findViewById(R.id.drawImageView);
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        // red pen (the default), across the upper part
        stroke(canvas, cx - 100, cy - 60, cx + 100, cy - 60);
        // blue from the palette, width 9 (18 px), across the lower part; then taken back
        draw.findViewById(R.id.color_btn).performClick();
        // The palette is the first child of the dialog's content. The swatch at row 1, position 1
        // is the blue the comment above names.
        ViewGroup palette = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) palette.getChildAt(1)).getChildAt(1).performClick();
        draw.findViewById(R.id.width_btn).performClick();
        // The width dialog holds the NumberPicker as the first child of its custom frame.
        NumberPicker picker = (NumberPicker) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        // the wheel turned to 9, as the widget reports it
        picker.setValue(9);
        // setValue does not call the change listener, so the test calls it with the move from 5 to
        // 9.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 5, 9);
        stroke(canvas, cx - 100, cy + 60, cx + 100, cy + 60);
        // Undo takes back the lower blue stroke.
        draw.findViewById(R.id.undo_btn).performClick();
        // the picture dragged 80 px right, then a blue stroke down the middle of the view
        draw.findViewById(R.id.drag_btn).performClick();
        // In drag mode the same gesture moves the picture 80 view px to the right instead of
        // drawing.
        stroke(canvas, cx, cy, cx + 80, cy);
        // Back to pen mode before the blue stroke down the middle.
        draw.findViewById(R.id.draw_btn).performClick();
        stroke(canvas, cx, cy + 20, cx, cy + 100);
        draw.findViewById(R.id.save_btn).performClick();
        // the picture at its own size (120x80, 8/3 view px a picture px): the red line at y 17, the blue one
        // 2.5x as wide at x 30 (60 without the drag), nothing left of the undone one at y 62
        Bitmap saved = BitmapFactory.decodeFile(reply);
        // Saving keeps the picture at its own size rather than the view's.
        assertEquals(question.getWidth(), saved.getWidth());
        // A point on the red line: strong red, little blue.
        assertTrue(Color.red(saved.getPixel(60, 17)) > 0xc0 && Color.blue(saved.getPixel(60, 17)) < 0x40);
        // A point on the undone stroke's row that the vertical line does not touch: red survives,
        // so no blue stroke is left there.
        assertTrue(Color.red(saved.getPixel(80, 62)) > 0x40);
        // The 80 px drag is 30 picture px (80 × 3/8), moving the centre column from 60 to 30. An
        // 18 px pen is about 6.75 picture px, so x 27 to 32 must all be blue.
        for (int x = 27; x <= 32; x++)
            assertTrue(x + "", Color.blue(saved.getPixel(x, 62)) > 0xc0 && Color.red(saved.getPixel(x, 62)) < 0x20);
        // back in the act, the answer shows the drawing
        shadowOf(act).receiveResult(drawIntent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.answer_img)).getDrawable()).getBitmap();
        // The answer image is the saved picture, so the same point (30, 62) is blue.
        assertTrue(Color.blue(shown.getPixel(30, 62)) > 0xc0);
        assertEquals(View.VISIBLE, act.findViewById(R.id.submit_btn).getVisibility());
    }

    @Test
    public void pastTheDeadlineAnsweringIsClosed() {
        Intent intent = tapAct("程序设计", 1, R.id.aft_relayout, "A026");
        // the server's clock (synced by the lesson screen) says three days later: past the next lesson's start
        intent.putExtra("time", System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        Activity act = Robolectric.buildActivity(ActActivityAB.class, intent).setup().get();
        // Past the deadline there is no submit, the options are disabled and the favourite mark is
        // shown.
        assertEquals(View.GONE, act.findViewById(R.id.submit_btn).getVisibility());
        assertFalse(act.findViewById(R.id.imga).isEnabled());
        assertEquals(View.VISIBLE, act.findViewById(R.id.favorite3).getVisibility());
    }

    @Test
    public void aClosedChoiceIsGradedAndAWrongOneFavourited() {
        // A003's correct answer is visible: closed; 2023001 never answered it
        Activity act = Robolectric.buildActivity(ActActivityAB.class, tapAct("高等数学", 1, R.id.aft_relayout, "A003")).setup().get();
        // trim drops the spacing around the label text.
        assertEquals("正确答案: AC", ((TextView) act.findViewById(R.id.new_correct_tv)).getText().toString().trim());
        assertEquals("得分：0", ((TextView) act.findViewById(R.id.new_score)).getText().toString());
        // The unanswered act scores 0 and is marked as a favourite.
        assertEquals(1, Act.current.getIsFavorite());
        assertEquals(View.GONE, act.findViewById(R.id.submit_btn).getVisibility());
    }
}
