/*
 * Displays the question held in Act.current and gathers the student's reply to it. It handles
 * material (content type "1"), choice questions (type "2") and subjective questions (type "3"),
 * which take either a text answer or an image answer. onCreate reads the static Act.current and
 * Course.current and the application object, lays out the views for the question type, and
 * restores unsent work from the content cache; later clicks and edits write back to that cache.
 * The submit buttons emit "SUBMIT_ANSWER" on PersentLessonActivity.client and close the screen
 * once the server acknowledges. Image answers are edited in a working file, replyFile2, and are
 * copied to the accepted file, replyFile, only after the server takes them. A TimeThread ticks
 * MyHandler about every half second to count down to the deadline, and onDestroy stops it and
 * clears Act.current and instance, so Act.current must be set before this activity starts.
 */
package cn.cyronex.iat.interaction.present;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.MainActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.Option;
import cn.cyronex.iat.interaction.bean.Persent;
import cn.cyronex.iat.interaction.common.DrawImageActivity;
import cn.cyronex.iat.interaction.common.ImageViewActivity;
import cn.cyronex.iat.interaction.utils.ImageCompereUtils;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.linchaolong.android.imagepicker.ImagePicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActActivityCur extends AppCompatActivity implements
        OnClickListener {
    /**
     * Points at the live activity from the end of onCreate until onDestroy sets it back to null,
     * so a reader must treat null as "no question screen open".
     */
    public static ActActivityCur instance;
    /**
     * Answer deadline in epoch seconds, taken from Act.current.getLimitTime() and always compared
     * against System.currentTimeMillis() / 1000. A value of 0 or less makes every display check
     * treat the question as untimed.
     */
    private long time;

    private IatApplication iApp;

    /**
     * The four arrays each hold six slots for options A to F and are filled only for choice
     * questions. imgs stays null for other question types, which is why the timeout code in
     * MyHandler checks it before looping.
     */
    private RelativeLayout[] layouts;
    /**
     * The selection state of these six views is the source of every answer string that is built,
     * cached and submitted. For the layout with option contents they are the option pictures; for
     * the plain layout they are the checkbox images.
     */
    private ImageView[] imgs;
    private TextView[] tvs;
    private ImageView[] imgivs;

    private Dialog edialog;

    private Lesson lesson;

    /**
     * Full path of the question image under lessonPath. It is set only when the question data is
     * not text, and it is both the file opened in the viewer and the source for the "use original"
     * choice in showDialog.
     */
    private String previewFile;
    /**
     * Accepted answer image: <actId>_reply.jpg under lessonPath. It is written either by a
     * download of the server copy or by copying replyFile2 after the server accepts a submission.
     */
    private String replyFile;
    /**
     * Working answer image: <actId>_reply2.jpg. The camera, the gallery, the blank canvas, crop,
     * draw and rotate all write here, and this is the file that gets Base64-encoded and uploaded.
     */
    private String replyFile2;
    /**
     * True once a reply image has been shown or produced. Together with hasReply it gates the
     * subjective submit, and at load it decides whether the crop, draw and rotate buttons appear.
     */
    private boolean hasReplyFile;
    /**
     * True when the text-answer branch has loaded or received text. It is not set back to false
     * when the box is cleared; the submit handler checks for empty text separately.
     */
    private boolean hasReply;

    @InjectView(R.id.act_title)          TextView actTitle          ;        //问题title
    @InjectView(R.id.act_data_text)      TextView actDataText       ;        //文字题目
    @InjectView(R.id.act_data_iv)        ImageView actDataImage     ;        //图片题目

    @InjectView(R.id.old_score)          TextView oldScore          ;
    @InjectView(R.id.old_option_layout)  LinearLayout oldOptionLayout;
    @InjectView(R.id.imga)               ImageView imgaView         ;
    @InjectView(R.id.imga_tv)            TextView imgaText          ;
    @InjectView(R.id.imga_iv)            ImageView imgaIcon         ;
    @InjectView(R.id.imgb)               ImageView imgbView         ;
    @InjectView(R.id.imgb_tv)            TextView imgbText          ;
    @InjectView(R.id.imgb_iv)            ImageView imgbIcon         ;
    @InjectView(R.id.imgc)               ImageView imgcView         ;
    @InjectView(R.id.imgc_tv)            TextView imgcText          ;
    @InjectView(R.id.imgc_iv)            ImageView imgcIcon         ;
    @InjectView(R.id.imgd)               ImageView imgdView         ;
    @InjectView(R.id.imgd_tv)            TextView imgdText          ;
    @InjectView(R.id.imgd_iv)            ImageView imgdIcon         ;
    @InjectView(R.id.imge)               ImageView imgeView         ;
    @InjectView(R.id.imge_tv)            TextView imgeText          ;
    @InjectView(R.id.imge_iv)            ImageView imgeIcon         ;
    @InjectView(R.id.imgf)               ImageView imgfView         ;
    @InjectView(R.id.imgf_tv)            TextView imgfText          ;
    @InjectView(R.id.imgf_iv)            ImageView imgfIcon         ;
    @InjectView(R.id.new_correct_tv)     TextView newCorrectText    ;        //选择题 正确答案
    @InjectView(R.id.new_score)          TextView newScore          ;
    @InjectView(R.id.new_option_layout)  LinearLayout newOptionLayout;


    @InjectView(R.id.corp)               ImageView cropButton       ;
    @InjectView(R.id.draw)               ImageView drawButton       ;
    @InjectView(R.id.roll)               ImageView rollButton       ;
    @InjectView(R.id.choose_pic)         ImageView choosePicButton  ;        //选择图片按钮
    @InjectView(R.id.answer_img)         ImageView answerImage      ;        //回答的图片
    @InjectView(R.id.answer_text)        EditText answerText        ;        //回答的文字
    @InjectView(R.id.zhuguan_correct_tv) TextView zhuguanCorrectText;        //主观题 正确答案
    @InjectView(R.id.zhuguan_score)      TextView zhuguanScore      ;        //主观题 得分
    @InjectView(R.id.correct_img)        ImageView correctImage     ;        //主观题 正确图片
    @InjectView(R.id.correct_tv)         TextView correctText       ;        //主观题 正确文字
    @InjectView(R.id.zhuguan_layout)     LinearLayout zhuguanLayout ;

    @InjectView(R.id.clock)              ImageView clockIcon        ;
    @InjectView(R.id.surplus_time)       TextView surplusTime       ;        //剩余时间
    @InjectView(R.id.input_name)         TextView inputName         ;
    @InjectView(R.id.submit_btn)         TextView submitButton      ;        //提交按钮
    @InjectView(R.id.favorite3)          ImageView favoriteButton   ;        //收藏按钮

    @InjectView(R.id.layout_a)           RelativeLayout layoutA;
    @InjectView(R.id.layout_b)           RelativeLayout layoutB;
    @InjectView(R.id.layout_c)           RelativeLayout layoutC;
    @InjectView(R.id.layout_d)           RelativeLayout layoutD;
    @InjectView(R.id.layout_e)           RelativeLayout layoutE;
    @InjectView(R.id.layout_f)           RelativeLayout layoutF;


    @InjectView(R.id.ans_type)      TextView ansType     ;                       //答案类型 【文本】 or  【图片】
    @InjectView(R.id.optionACBoximg)   ImageView   optionAcBox    ;
    @InjectView(R.id.optionBCBoximg)   ImageView   optionBcBox    ;
    @InjectView(R.id.optionCCBoximg)   ImageView   optionCcBox    ;
    @InjectView(R.id.optionDCBoximg)   ImageView   optionDcBox    ;
    @InjectView(R.id.optionECBoximg)   ImageView   optionEcBox    ;
    @InjectView(R.id.optionFCBoximg)   ImageView   optionFcBox    ;
    @InjectView(R.id.old_correct_tv)   TextView    oldCorrectText ;
    @InjectView(R.id.chat)             ImageView   chatButton    ;        //聊天按钮

    @InjectView(R.id.marks)            TextView     marksText    ;        //教师评语
    @InjectView(R.id.look)             TextView     lookText     ;        //查看批注
    /**
     * Folder for this lesson's files, built as userDataPath/courseId/lessonId. Question, option,
     * reference, notation and answer images are all resolved relative to it.
     */
    private String lessonPath;

    @InjectView(R.id.img_back)         ImageView    backButton   ;      //返回按钮

    /**
     * Created with no Looper argument while the activity is being constructed, so it is bound to
     * the main thread. hite() can therefore be called from socket acknowledgement callbacks and
     * the toast still shows on the main thread.
     */
    private Handler hiteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(), (String) msg.obj,
                    Toast.LENGTH_LONG).show();
        }

    };

    /**
     * Shrinks a bitmap for use as an answer image. It encodes to JPEG, measures the encoded size,
     * then decodes the encoded bytes back with a sample size chosen from the picture's bounds.
     * Example: a 4000x3000 landscape gives 4000/480 = 8.33, so the sample size is 8 and the result
     * is 500x375. A square image matches neither branch and keeps a sample size of 1.
     */
    private Bitmap comp(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Dividing by 1024 gives kilobytes, so the image is re-encoded at quality 80 only when the
        // quality-100 JPEG is over 1536 KB (1.5 MB); otherwise the first encoding is kept.
        if (baos.toByteArray().length / 1024 > 1536) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
        // allocates no pixels. That first pass consumes isBm, which is why a fresh stream over the
        // same bytes is built for the real decode.
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;

        int srcWidth = newOpts.outWidth;
        int srcHeight = newOpts.outHeight;
        float hh = 600f;
        float ww = 480f;
        int be = 1;
        // Only the longer side is compared with its limit: 480 for wide images and 600 for tall
        // ones. Example: a 3000x4000 portrait gives 4000/600 = 6; BitmapFactory rounds a sample
        // size down to a power of two, so it decodes at 4 and yields 750x1000.
        if (srcWidth > srcHeight && srcWidth > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (srcWidth < srcHeight && srcHeight > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        // The sample size must be at least 1, since inSampleSize values below 1 are treated as 1
        // by the decoder; this keeps the stored option value consistent with that.
        if (be <= 0)
            be = 1;
        newOpts.inSampleSize = be;



        newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;// 该模式是默认的,可不设
        ByteArrayInputStream isBm2 = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bmp = BitmapFactory.decodeStream(isBm2, null, newOpts);
        return bmp;
    }

    /**
     * Shows the reference-answer image of a subjective question. It loads the file if it is
     * already under lessonPath; otherwise it starts a download and lets the download callback fill
     * the view. The click listener is attached in either case, so the viewer opens the same path
     * even before the download ends.
     */
    private void correctSetImg() {
        final File file = new File(lessonPath + "/" + Act.current.getContent().getCorrect().getData());
        if (file.exists()) {
            Utils.setImgHight(correctImage,iApp,file.getAbsolutePath());
            Glide.with(this)
                    .load(file)
                    .error(R.drawable.pic_loading)
                    .placeholder(R.drawable.pic_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(correctImage);
        } else {

            // With a classroom session in Persent.current, the image is fetched from that
            // session's host first. Without one, it goes straight to downImg, which takes the file
            // name with its extension cut off.
            if(Persent.current!=null){
                downClazzImg(correctImage, file, Act.current.getContent().getCorrect().getData());
            }else{
                // split on a literal dot keeps the part before the first dot. Example: "abc.jpg"
                // becomes "abc", and that id is what downFile receives as its path.
                downImg(correctImage, file,
                        Act.current.getContent().getCorrect().getData()
                                .split("\\.")[0], 0);
            }


        }

        // Opens the full-screen viewer on the local path. If the file never arrives, the viewer is
        // still started with that path.
        correctImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActActivityCur.this,
                        ImageViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("file", file.getAbsolutePath());
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });

    }

    /**
     * Does the compression work on MainActivity's shared executor so comp() stays off the UI
     * thread. When executorService is null, the bitmap is dropped and nothing is shown or saved.
     */
    private void doFile(final Bitmap bm, final File file) {
        if (MainActivity.executorService != null) {
            MainActivity.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap;
                    try {
                        bitmap = comp(bm);
                        final Bitmap compressed = bitmap;
                        // View updates and the flag must be set on the UI thread, so they are
                        // posted. The background thread then goes on to write the compressed JPEG
                        // into the given file.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setReplyBitmap(compressed);
                                // Caching the marker ".jpg" makes the content cache non-empty. On
                                // the next onCreate the image branch then prefers the working file
                                // replyFile2 over the server copy.
                                Act.current.getContent().setCache(iApp.getEachDBManager(),".jpg",Act.current.getActId());
                                hasReplyFile = true;
                            }
                        });

                        file.createNewFile();
                        FileOutputStream outputStream = new FileOutputStream(file);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void downClazzImg(final ImageView v, final File file, final String path) {
        String webPath = String.format(Locale.getDefault(), "%s/%s", "http://" + Persent.current.getHost()+":"+Persent.current.getPort(), path);
        MyHttpUtils.getInstance().downClazzFile(webPath, file, null, null, null, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                // The length check avoids an index error on names made only of dots:
                // ".".split("\\.") returns an empty array. A failure then falls back to downImg
                // with the extension-less name.
                if(path.split("\\.").length > 0){
                    downImg(v, file, path.split("\\.")[0], 0);
                }
            }

            @Override
            public void onSuccess(String result) {
                // Glide's into() must run on the main thread, so loading the finished file into
                // the view is posted with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.setImgHight(v,iApp,file.getAbsolutePath());
                        Glide.with(ActActivityCur.this)
                                .load(file)
                                .error(R.drawable.pic_loading)
                                .placeholder(R.drawable.pic_loading)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(v);
                    }
                });
            }
        });
    }


    /**
     * Downloads an image by id through MyHttpUtils.downFile and shows it in v. The flag where = 1
     * is used only for the student's own accepted answer: after download, replyFile is copied to
     * replyFile2 so later edits start from the server version.
     */
    private void downImg(final ImageView v, final File file, String path,
                         final int where) {
        MyHttpUtils.getInstance().downFile(path, file, null, iApp, null,
                new MyHttpUtils.OnListener() {
                    @Override
                    public void onSuccess(String result) {
                        if (where == 1) {
                            // The copy happens before the UI post, so by the time the picture
                            // appears the working file already matches the accepted one.
                            Utils.copyFile(replyFile, replyFile2);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.setImgHight(v,iApp,file.getAbsolutePath());
                                Glide.with(ActActivityCur.this)
                                        .load(file)
                                        .error(R.drawable.pic_loading)
                                        .placeholder(R.drawable.pic_loading)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(v);
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        // A failed download removes whatever was written. A later exists() check,
                        // for example in correctSetImg or the answer-image click, then does not
                        // treat a partial file as present.
                        file.delete();
                    }
                });
    }

    /**
     * Shows a new reply image and reveals submit plus the crop, draw and rotate buttons, because
     * there is now something to edit or send. The view is sized from replyFile2's path whatever
     * the bitmap's source, so callers write that file first.
     */
    private void setReplyBitmap(Bitmap bitmap) {
        Utils.setImgHight(answerImage,iApp,replyFile2);
        answerImage.setImageBitmap(bitmap);
        submitButton.setVisibility(View.VISIBLE);
        cropButton.setVisibility(View.VISIBLE);
        drawButton.setVisibility(View.VISIBLE);
        rollButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the main thread and handles two message codes. Code 1 is a countdown tick from
     * TimeThread; code 2 is a reload of the answer image after doRotate has rewritten replyFile2.
     */
    private class MyHandler extends Handler {
        private WeakReference<ActActivityCur> activityWeakReference;

        public MyHandler(ActActivityCur activity) {
            activityWeakReference = new WeakReference<ActActivityCur>(
                    activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are ignored once the activity is no longer reachable through the weak
            // reference.
            if (activityWeakReference.get() != null) {
                if (msg.what == 1) {
                    // Remaining whole seconds. Example: time = 1000 and now 995.7 s gives 1000 -
                    // 995 = 5, shown as "5s"; at 0 or below the timeout text is shown instead.
                    long timex = (time - System.currentTimeMillis() / 1000);
                    surplusTime.setText(timex > 0 ? Long.toString(timex) + "s"
                            : "[答题超时]");
                    // When the deadline is reached, every way to change or send the answer is shut
                    // off: the six choice views, the picture chooser, the text box and the image
                    // edit buttons.
                    if (timex <= 0) {
                        submitButton.setVisibility(View.GONE);
                        if (imgs != null && imgs.length > 0) {
                            // The fixed count of 6 matches the length of imgs in both choice
                            // layouts.
                            for (int i = 0; i < 6; i++) {
                                imgs[i].setEnabled(false);
                            }
                            submitButton.setVisibility(View.GONE);
                        }

                        choosePicButton.setEnabled(false);
                        choosePicButton
                                .setImageResource(R.drawable.choosepic_no);
                        answerText.setEnabled(false);
                        cropButton.setVisibility(View.GONE);
                        drawButton.setVisibility(View.GONE);
                        rollButton.setVisibility(View.GONE);
                    }
                } else if (msg.what == 2) {
                    answerImage.setImageBitmap(BitmapFactory
                            .decodeFile(replyFile2));
                }
            }
        }
    }

    private Handler handler;
    private TimeThread thread;

    /**
     * Sends one tick about every 500 ms while the deadline has not passed and stopTask has not
     * been called. Example: with time = 1000, ticks continue through second 1000 (remaining 0,
     * which triggers the lockout in MyHandler), and the loop exits once the clock reaches 1001.
     */
    private class TimeThread extends Thread {
        /**
         * volatile because stopTask() is called from onDestroy on the main thread while run()
         * reads the flag on the worker thread.
         */
        private volatile boolean flag = true;

        @Override
        public void run() {
            while (time >= System.currentTimeMillis() / 1000 && flag) {
                handler.sendEmptyMessage(1);
                try {
                    // An interrupt is swallowed, so only the flag or the deadline ends the loop.
                    sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }

        public void stopTask() {
            flag = false;
        }
    }

    /**
     * Builds the dialog for choosing how to produce an image answer. Each choice that creates an
     * image writes it to replyFile2, shows it with setReplyBitmap, caches ".jpg" and sets
     * hasReplyFile. isformer shows the option that starts from the question's own image.
     */
    private void showDialog(boolean isformer) {
        edialog = new Dialog(this, R.style.Dialog_FS);
        View view = LayoutInflater.from(this).inflate(
                R.layout.zhuguan_pic_dialog, null);
        TextView cancelTV = (TextView) view.findViewById(R.id.cancel);
        TextView cameraTV = (TextView) view.findViewById(R.id.camera);
        TextView albumTV = (TextView) view.findViewById(R.id.album);
        TextView blankTV = (TextView) view.findViewById(R.id.blank);
        TextView formerTV = (TextView) view.findViewById(R.id.former);
        formerTV.setVisibility(isformer ? View.VISIBLE : View.GONE);

        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edialog.dismiss();
            }
        });
        cameraTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager pm = getPackageManager();
                // A result of 0 is PackageManager.PERMISSION_GRANTED for the camera permission.
                int ch = pm.checkPermission(Manifest.permission.CAMERA, "cn.cyronex.iat");

                if (ch == 0) {
                    //有权限
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri imageUri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        imageUri = FileProvider
                                .getUriForFile(ActActivityCur.this, "cn.cyronex.iat.FileProvider", new File(replyFile2));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        imageUri = Uri.fromFile(new File(replyFile2));
                    }
                    // EXTRA_OUTPUT makes the camera write the full-size photo straight into
                    // replyFile2. onActivityResult with request code 1 then post-processes that
                    // file in place.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                    startActivityForResult(intent, 1);
                    edialog.dismiss();
                } else {
                    //没权限
                    Toast.makeText(ActActivityCur.this, "摄像头启动失败，请尝试在手机应用权限管理中打开权限", Toast.LENGTH_SHORT).show();
                }
            }
        });
        albumTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ImagePicker reports its result through imagePicker.onActivityResult, which
                // onActivityResult always calls first; cropping was turned off in onCreate, so the
                // picked image arrives uncropped.
                imagePicker.startGallery(ActActivityCur.this, new ImagePicker.Callback() {
                    @Override
                    public void onPickImage(Uri imageUri) {
                        // Any older working image is removed before the picked one is compressed
                        // into the same path.
                        File file = new File(replyFile2);
                        if(file.exists()) {
                            file.delete();
                        }

                        // The picked file's path goes through ImageCompereUtils, which writes into
                        // replyFile2. The file is then decoded again, so the preview shows exactly
                        // what will be uploaded.
                        Bitmap bitmap = ImageCompereUtils.rotaingImageView(imageUri.getPath());
                        ImageCompereUtils.compressImg(bitmap,file);
                        Bitmap bm2 = BitmapFactory
                                .decodeFile(replyFile2);
                        setReplyBitmap(bm2);
                        Act.current.getContent().setCache(iApp.getEachDBManager(),".jpg",Act.current.getActId());
                        hasReplyFile = true;
                    }
                });


                edialog.dismiss();
            }
        });
        blankTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A blank 1920x1080 canvas filled with opaque gray (230 in each channel) is
                    // saved as JPEG quality 90. DrawImageActivity then opens on it with request
                    // code 4.
                    Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
                    new Canvas(bitmap).drawARGB(0xff, 0xe6, 0xe6,0xe6);

                    // 创建文件
                    File file = new File(replyFile2);
                    // createNewFile returns false if the file already exists; the FileOutputStream
                    // opened next truncates it either way.
                    file.createNewFile();
                    // 将bitmap存储成图片
                    FileOutputStream outputStream = null;
                    outputStream = new FileOutputStream(replyFile2);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90,
                            outputStream);

                    // 刷新此缓冲区的输出流
                    outputStream.flush();
                    // 关闭此输出流并释放与此流有关的所有系统资源
                    outputStream.close();

                    // The picture is shown and flagged as an answer before drawing starts, so
                    // backing out of the drawing screen still leaves the blank canvas as the
                    // reply.
                    setReplyBitmap(bitmap);
                    Act.current.getContent().setCache(iApp.getEachDBManager(),".jpg",Act.current.getActId());
                    hasReplyFile = true;
                    edialog.dismiss();
                    Intent it = new Intent(ActActivityCur.this,
                            DrawImageActivity.class);
                    it.putExtra("replyFile", replyFile2);
                    // Request code 4 makes onActivityResult reload replyFile2 after the drawing
                    // screen returns RESULT_OK.
                    startActivityForResult(it, 4);
                } catch (IOException e) {
                    Toast.makeText(ActActivityCur.this, "创建文件失败",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        formerTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The question image is loaded in onCreate only if it is already on disk, so this
                // checks again before copying from it.
                if (!(new File(previewFile)).exists()) {
                    Toast.makeText(ActActivityCur.this, "原图未加载成功，稍后重试！", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The question image is re-encoded at quality 90 into replyFile2, leaving
                        // the original question file untouched for annotation.
                        Bitmap bitmap = BitmapFactory.decodeFile(previewFile);

                        // 创建文件
                        File file = new File(replyFile2);
                        file.createNewFile();
                        // 将bitmap存储成图片
                        FileOutputStream outputStream = null;
                        outputStream = new FileOutputStream(replyFile2);

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90,
                                outputStream);

                        // 刷新此缓冲区的输出流
                        outputStream.flush();
                        // 关闭此输出流并释放与此流有关的所有系统资源
                        outputStream.close();

                        setReplyBitmap(bitmap);
                        Act.current.getContent().setCache(iApp.getEachDBManager(),".jpg",Act.current.getActId());
                        hasReplyFile = true;
                        edialog.dismiss();
                        Intent it = new Intent(ActActivityCur.this,
                                DrawImageActivity.class);
                        it.putExtra("replyFile", replyFile2);
                        startActivityForResult(it, 4);
                    } catch (IOException e) {
                        Toast.makeText(ActActivityCur.this, "创建文件失败",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        edialog.setContentView(view);
        // Tapping outside the dialog dismisses it without changing the answer.
        edialog.setCanceledOnTouchOutside(true);
        edialog.show();
    }

    /**
     * Created in onCreate and shared by the album choice in showDialog and by onActivityResult.
     */
    private ImagePicker imagePicker;
    /**
     * The order of steps matters here. Views are injected before any use; iApp is needed for
     * lessonPath and the database; handler must exist before the countdown thread starts.
     * Everything is read from the statics Act.current and Course.current, so a null there fails at
     * launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制为竖屏
        setContentView(R.layout.act_activity__cur);
        ButterKnife.inject(this);

        getSupportActionBar().hide();
        iApp = (IatApplication) getApplication();
        instance = this;

        imagePicker = new ImagePicker();
        imagePicker.setCropImage(false);

        // TimeThread.run sends to handler right away, so handler is assigned before the thread is
        // started below.
        handler = new MyHandler(this);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Example: user data path "/d", course 7 and lesson 3 give "/d/7/3".
        lessonPath = iApp.getUserDataPath()
                + "/" + Course.current.getCourseId() + "/"
                + Act.current.getLessonId();
        lesson = Course.current.getLesson(Act.current.getLessonId(), iApp.getEachDBManager());


        time = Act.current.getLimitTime();
        // The countdown runs only for a future deadline in a background lesson. thread is created
        // once and started once per onCreate.
        if (time > System.currentTimeMillis() / 1000 && iApp.isBgLesson()) {
            if (thread == null) {
                thread = new TimeThread();
            }
            thread.start();
        }


        // 按钮点击事件监听
        favoriteButton.setOnClickListener(this);
        // All of these are dispatched through the onClick switch at the bottom of the class.
        backButton.setOnClickListener(this);
        answerImage.setOnClickListener(this);
        choosePicButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        drawButton.setOnClickListener(this);
        rollButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);

        // Group chat is offered only when the question is in group mode 1 and its act type is "2".
        chatButton.setVisibility(Act.current.getGroupMode() == 1
                && Act.current.getActType().equals("2") ? View.VISIBLE : View.GONE);

        // The favorite button is hidden while the question is active, and its icon reflects the
        // stored favorite flag.
        favoriteButton.setVisibility(Act.current.getIsActive() == 1 ? View.GONE : View.VISIBLE);
        // 是否已收藏
        favoriteButton
                .setImageResource(Act.current.getIsFavorite() == 1 ? R.drawable.favorited_act
                : R.drawable.favorite_act_no);

        // Question data type "1" is plain text; anything else is treated as an image file under
        // lessonPath. No download is started here, so a missing or empty file leaves the image
        // view blank and without a click listener.
        if (Act.current.getContent().getData().getType().equals("1")) {
            actDataText.setVisibility(View.VISIBLE);
            actDataText.setText(Act.current.getContent().getData().getData());
        } else {
            actDataImage.setVisibility(View.VISIBLE);
            previewFile = lessonPath + "/"
                    + Act.current.getContent().getData().getData();
            final File file = new File(previewFile);
            if (file.exists() && file.length() > 0) {
                Utils.setImgHight(actDataImage,iApp,previewFile);
                Glide.with(this)
                        .load(file)
                        .error(R.drawable.pic_loading)
                        .placeholder(R.drawable.pic_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(actDataImage);
               

                actDataImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ActActivityCur.this,
                                ImageViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("file", previewFile);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
        }

        // Content type "1" is material with only a title, "2" is a choice question and "3" is
        // subjective. Each branch installs its own submit listener.
        if (Act.current.getContent().getType().equals("1")) {
            actTitle.setText("【资料】");
        } else if (Act.current.getContent().getType().equals("2")) {  //选择题
            // A score of 0 marks a survey. Otherwise allowMult "1" selects the multiple-choice
            // title and any other value the single-choice title, both followed by the points.
            actTitle.setText(Act.current.getContent().getScore() == 0 ?
                    "【问卷调查】" : Act.current.getContent().getAllowMult().equals("1")
                    ? "【多选题】  (" + Act.current.getContent().getScore() + "分)"
                    : "【单选题】  (" + Act.current.getContent().getScore() + "分)");
            List<Option> options = Act.current.getContent().getOptions(iApp.getEachDBManager());

            // The layout that shows option contents is used only when at least one option carries
            // data. Otherwise the plain A to F checkbox layout below is used, sized by
            // getOptionNum.
            boolean flag  = false;
            for (int i = 0; i < options.size(); i++) {
                if(options.get(i).getData() != null && !TextUtils.isEmpty(options.get(i).getData())){
                    flag = true;
                    break;
                }
            }

            if (options.size() > 0 && flag) {
                newOptionLayout.setVisibility(View.VISIBLE);
                layouts = new RelativeLayout[6];
                layouts[0] = layoutA;
                layouts[1] = layoutB;
                layouts[2] = layoutC;
                layouts[3] = layoutD;
                layouts[4] = layoutE;
                layouts[5] = layoutF;

                imgs = new ImageView[6];
                imgs[0] = imgaView;
                imgs[1] = imgbView;
                imgs[2] = imgcView;
                imgs[3] = imgdView;
                imgs[4] = imgeView;
                imgs[5] = imgfView;

                tvs = new TextView[6];
                tvs[0] = imgaText;
                tvs[1] = imgbText;
                tvs[2] = imgcText;
                tvs[3] = imgdText;
                tvs[4] = imgeText;
                tvs[5] = imgfText;

                imgivs = new ImageView[6];
                imgivs[0] = imgaIcon;
                imgivs[1] = imgbIcon;
                imgivs[2] = imgcIcon;
                imgivs[3] = imgdIcon;
                imgivs[4] = imgeIcon;
                imgivs[5] = imgfIcon;

                // The activated state marks the options as answerable (active question in a
                // background lesson) for drawing purposes; enabled is set separately for each
                // visible option below.
                if (Act.current.getIsActive() == 1 && iApp.isBgLesson()) {
                    for (int i = 0; i < imgs.length; i++) {
                        imgs[i].setActivated(true);
                    }
                } else {
                    for (int i = 0; i < imgs.length; i++) {
                        imgs[i].setActivated(false);
                    }
                }

                // 填充选项数据
                for (int i = 0; i < options.size(); i++) {
                    layouts[i].setVisibility(View.VISIBLE);
                    imgs[i].setEnabled(Act.current.getIsActive() == 1 && iApp.isBgLesson());
                    // Option data type "1" is text, "2" is an image file under lessonPath; for an
                    // image, the local file is used first, then a download.
                    if (options.get(i).getDataType().equals("1")) {
                        tvs[i].setVisibility(View.VISIBLE);
                        tvs[i].setText(options.get(i).getData());
                        imgivs[i].setVisibility(View.GONE);
                    } else if (options.get(i).getDataType().equals("2")) {
                        final File optionFile = new File(lessonPath + "/"
                                + options.get(i).getData());

                        if (optionFile.exists()) {
                            Utils.setImgHight(imgivs[i],iApp,optionFile.getAbsolutePath());
                            Glide.with(this)
                                    .load(optionFile)
                                    .error(R.drawable.pic_loading)
                                    .placeholder(R.drawable.pic_loading)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(imgivs[i]);
                        } else if(Persent.current==null && !optionFile.exists()) {
                            downImg(imgivs[i], optionFile, options.get(i).getData().split("\\.")[0], 0);
                        }else{
                            downClazzImg(imgivs[i], optionFile, options.get(i).getData());
                        }
                        imgivs[i].setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ActActivityCur.this,
                                        ImageViewActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("file",
                                        optionFile.getAbsolutePath());
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                    }
                    imgs[i].setEnabled(Act.current.getIsActive() == 1 && iApp.isBgLesson());

                    // While answerable, the server answer is used only when it is non-empty and
                    // the cache is empty; otherwise the cached picks win. When not answerable,
                    // only the server answer counts. Each string holds one '1' or '0' per option.
                    // Example: answer "010000" with an empty cache selects B; cache "100100"
                    // selects A and D.
                    imgs[i].setSelected(
                            (Act.current.getIsActive() == 1) && iApp.isBgLesson()?  (
                                    Act.current.getContent().getAnswer().getData() != null
                                            && !TextUtils
                                            .isEmpty(Act.current.getContent().getAnswer().getData()) && (Act.current.getContent().getCacheData() == null
                                            || TextUtils.isEmpty(Act.current
                                            .getContent().getCacheData())) ? Act.current
                                            .getContent().getAnswer().getData() != null
                                            && Act.current.getContent().getAnswer().getData()
                                            .length() > i
                                            && Act.current.getContent().getAnswer().getData()
                                            .charAt(i) == '1'
                                            : Act.current.getContent().getCacheData() != null
                                            && Act.current.getContent().getCacheData().length() > i
                                            && Act.current.getContent().getCacheData().charAt(i) == '1') : (
                                    Act.current.getContent().getAnswer().getData() != null
                                            && Act.current.getContent().getAnswer().getData()
                                            .length() > i
                                            && Act.current.getContent().getAnswer().getData()
                                            .charAt(i) == '1'));
                    // Toggles the tapped option. For single choice (allowMult "0") it clears all
                    // the others. It then rebuilds the six-character pick string and caches it.
                    // Example: A selected, tap C, so C turns on, A is cleared and "001000" is
                    // cached.
                    imgs[i].setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int i = 0; i < 6; i++) {
                                if (v.getId() == imgs[i].getId()) {
                                    imgs[i].setSelected(!imgs[i].isSelected());
                                    break;
                                }
                            }
                            if (Act.current.getContent().getAllowMult().equals("0")) {
                                for (int i = 5; i >= 0; i--) {
                                    if (imgs[i].getId() != v.getId()) {
                                        imgs[i].setSelected(false);
                                    }
                                }
                            }

                            // Slots for options that are not shown are never selected, so they
                            // always add '0' to the string.
                            boolean b[] = new boolean[6];
                            for (int i = 0; i < 6; i++) {
                                imgs[i].setSelected(imgs[i].isSelected());
                                b[i] = imgs[i].isSelected();
                            }

                            StringBuilder answer = new StringBuilder();
                            for (int i = 0; i < 6; i++) {
                                answer.append(b[i] ? '1' : '0');
                            }
                            // Caching every tap lets an unsent selection come back through the
                            // rule above when the screen is reopened.
                            Act.current.getContent().setCache(iApp.getEachDBManager(),answer.toString(),Act.current.getActId());
                        }
                    });
                }

                // Submit appears only while the question is active in a background lesson.
                submitButton.setVisibility(Act.current.getIsActive() == 1 && iApp.isBgLesson() ? View.VISIBLE : View.GONE);

                // The correct answer and score stay hidden while the question is still active or
                // when the question is set not to reveal answers.
                if (Act.current.getIsActive() == 1|| Act.current.getVisibleCorrect() == 0) {
                    newCorrectText.setVisibility(View.GONE);
                    newScore.setVisibility(View.GONE);
                } else {
                    if (Act.current.getContent().getScore() > 0) {
                        //查看正确答案时
                        if (Act.current.getContent().getCorrect().getData()
                                .equals(Act.current.getContent()
                                        .getAnswer().getData()) && Act.current.getContent().getGotScore()<=0) {
                            newCorrectText.setText("正确答案: "
                                    + Act.current.getContent().getCorrectsAbc()+"  (抢答失败)");
                            newScore.setText("得分："
                                    + Act.current.getContent().getGotScore());

                        }else{
                            newCorrectText.setText("正确答案: "
                                    + Act.current.getContent().getCorrectsAbc());
                            newScore.setText("得分："
                                    + Act.current.getContent().getGotScore());
                        }
                    } else {
                        newCorrectText.setText("问卷调查");
                        newScore.setVisibility(View.GONE);
                    }
                }
            } else {
                oldOptionLayout.setVisibility(View.VISIBLE);
                imgs = new ImageView[6];
                imgs[0] = optionAcBox;
                imgs[1] = optionBcBox;
                imgs[2] = optionCcBox;
                imgs[3] = optionDcBox;
                imgs[4] = optionEcBox;
                imgs[5] = optionFcBox;

                if (Act.current.getIsActive() == 1 && iApp.isBgLesson()) {
                    for (int i = 0; i < imgs.length; i++) {
                        imgs[i].setActivated(true);
                    }
                } else {
                    for (int i = 0; i < imgs.length; i++) {
                        imgs[i].setActivated(false);
                    }
                }

                // 填充选项数据
                for (int i = 5; i >= 0; i--) {
                    imgs[i].setVisibility(Act.current.getContent()
                            .getOptionNum() > i ? View.VISIBLE : View.GONE);
                    imgs[i].setEnabled(Act.current.getIsActive() == 1 && iApp.isBgLesson());



                    // Same selection rule as in the layout above: a non-empty server answer wins
                    // only over an empty cache while answerable.
                    imgs[i].setSelected(
                            (Act.current.getIsActive() == 1) && iApp.isBgLesson()?  (
                                    Act.current.getContent().getAnswer().getData() != null
                                            && !TextUtils
                                            .isEmpty(Act.current.getContent().getAnswer().getData()) && (Act.current.getContent().getCacheData() == null
                                            || TextUtils.isEmpty(Act.current
                                            .getContent().getCacheData())) ? Act.current
                                            .getContent().getAnswer().getData() != null
                                            && Act.current.getContent().getAnswer().getData()
                                            .length() > i
                                            && Act.current.getContent().getAnswer().getData()
                                            .charAt(i) == '1'
                                            : Act.current.getContent().getCacheData() != null
                                            && Act.current.getContent().getCacheData().length() > i
                                            && Act.current.getContent().getCacheData().charAt(i) == '1') : (
                                    Act.current.getContent().getAnswer().getData() != null
                                            && Act.current.getContent().getAnswer().getData()
                                            .length() > i
                                            && Act.current.getContent().getAnswer().getData()
                                            .charAt(i) == '1'));
                    // Same toggle, single-choice clearing and caching as in the other layout.
                    imgs[i].setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int i = 0; i < 6; i++) {
                                if (v.getId() == imgs[i].getId()) {
                                    imgs[i].setSelected(!imgs[i].isSelected());
                                    break;
                                }
                            }
                            if (Act.current.getContent().getAllowMult().equals("0")) {
                                for (int i = 5; i >= 0; i--) {
                                    if (imgs[i].getId() != v.getId()) {
                                        imgs[i].setSelected(false);
                                    }
                                }
                            }

                            boolean b[] = new boolean[6];
                            for (int i = 0; i < 6; i++) {
                                imgs[i].setSelected(imgs[i].isSelected());
                                b[i] = imgs[i].isSelected();
                            }

                            StringBuilder answer = new StringBuilder();
                            for (int i = 0; i < 6; i++) {
                                answer.append(b[i] ? '1' : '0');
                            }
                            Act.current.getContent().setCache(iApp.getEachDBManager(),answer.toString(),Act.current.getActId());
                        }
                    });
                }

                submitButton.setVisibility(Act.current.getIsActive() == 1 && iApp.isBgLesson() ? View.VISIBLE : View.GONE);

                if (Act.current.getIsActive() == 1|| Act.current.getVisibleCorrect() == 0) {
                    oldCorrectText.setVisibility(View.GONE);
                    oldScore.setVisibility(View.GONE);
                } else {
                    // Score above 0 means the question is graded; a score of 0 shows the survey
                    // label instead.
                    if (Act.current.getContent().getScore() > 0) {//非问卷调查
                        String data = Act.current.getContent().getAnswer().getData();
                        // The plain text is used when there is no answer, an all-zero answer, an
                        // answer that differs from the correct one, or a positive score. What
                        // reaches the second branch is a non-empty answer equal to the correct one
                        // with no points, which gets the suffix.
                        if(data==null || TextUtils.isEmpty(data) || data.equals("000000")|| !Act.current.getContent().getCorrect().getData()
                        .equals(data) || Act.current.getContent().getGotScore()>0){
                            oldCorrectText.setText("正确答案: "
                                    + Act.current.getContent().getCorrectsAbc());
                            oldScore.setText("得分："
                                    + Act.current.getContent().getGotScore());
                        }else if (Act.current.getContent().getCorrect().getData()
                                .equals(Act.current.getContent()
                                        .getAnswer().getData())|| Act.current.getContent().getGotScore()<=0) {
                            oldCorrectText.setText("正确答案: "
                                    + Act.current.getContent().getCorrectsAbc()+"  (抢答失败)");
                            oldScore.setText("得分："
                                    + Act.current.getContent().getGotScore());
                        }


                    } else {
                        oldCorrectText.setText("问卷调查");
                        oldScore.setVisibility(View.GONE);
                    }
                }
            }

            // As in the subjective branch, only a deadline above 0 counts as timed. An already
            // passed deadline hides submit and disables all six options
            // at load.
            if (time > 0 && iApp.isBgLesson()) {
                clockIcon.setVisibility(Act.current.getIsActive() == 1 ? View.VISIBLE
                        : View.GONE);
                surplusTime.setVisibility(Act.current.getIsActive() == 1 ? View.VISIBLE
                        : View.GONE);

                if (time <= System.currentTimeMillis() / 1000) {
                    submitButton.setVisibility(View.GONE);
                    for (int i = 0; i < 6; i++) {
                        imgs[i].setEnabled(false);
                    }
                }

            }

            // Builds the pick string from the current selection, rejects an all-zero answer, and
            // emits {"num": seqNum, "answer": picks} wrapped in a one-element JSON array. The
            // acknowledgement shows a message and then always finishes the activity.
            submitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent when the question has been closed or there is no socket
                    // client.
                    if (Act.current == null
                            || Act.current.getIsActive() == 0
                            || PersentLessonActivity.client == null) {
                        hite("服务器已经关闭了问题");
                        return;
                    }

                    boolean b[] = new boolean[6];
                    for (int i = 0; i < 6; i++) {
                        b[i] = imgs[i].isSelected();
                    }
                    StringBuilder answer = new StringBuilder();
                    for (int i = 0; i < 6; i++) {
                        answer.append(b[i] ? '1' : '0');
                    }

                    if (answer.toString().equals("000000")) {
                        hite("答案不能为空");
                        return;
                    }

                    JSONObject jObject = new JSONObject();
                    try {
                        jObject.put("num", Act.current.getSeqNum());
                        jObject.put("answer",
                                answer.toString());
                    } catch (JSONException e) {
                        hite("意外错误");
                        return;
                    }

                    // Captured in a final local so the acknowledgement callback stores exactly the
                    // string that was sent.
                    final String answerStr = answer.toString();

                    PersentLessonActivity.client.emit("SUBMIT_ANSWER",
                            new JSONArray().put(jObject),
                            new Acknowledge() {

                                @Override
                                public void acknowledge(JSONArray arguments) {
                                    String s;
                                    try {
                                        // The server's reply is the first element of the
                                        // acknowledgement array; a missing or malformed element
                                        // ends in the generic error message.
                                        JSONObject jResult = (JSONObject) arguments.get(0);
                                        int code = jResult.getInt("code");
                                        // Acknowledgement codes: -3 means an answer already
                                        // exists, -2 means the question has ended, and -1 means
                                        // the user is not logged into the course. Any other code
                                        // carries a score. Below 0 means it is waiting for the
                                        // teacher, 0 means wrong, and above 0 is the points
                                        // gained. Every accepted answer is stored locally.
                                        if (code == -3) {
                                            s = "服务器上已经有您的答案，不能重复作答！";
                                        } else if (code == -2) {
                                            s = "本题已经结束！";
                                        } else if (code == -1) {
                                            s = "您还没有登录课程！";
                                        } else {
                                            int score = jResult.getInt("score");
                                            Act.current.setAnswer(iApp.getEachDBManager(),answerStr);
                                            if (score < 0) {
                                                s = "提交成功，等待老师给出评分！";
                                            } else if (score == 0) {
                                                s = "提交成功，但答案错误！";
                                            } else {
                                                s = String
                                                        .format(Locale
                                                                        .getDefault(),
                                                                "提交成功，答案正确，恭喜获得%d分！",
                                                                score);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        s = "意外错误";
                                    }
                                    hite(s);
                                    finish();
                                }

                            });
                }
            });
        } else if (Act.current.getContent().getType().equals("3")) {
            // The points are appended to the title only for graded subjective questions.
            actTitle.setText("【主观题】"
                    + (Act.current.getContent().getScore() > 0 ? "  ("
                    + Act.current.getContent().getScore() + "分)" : ""));
            zhuguanLayout.setVisibility(View.VISIBLE);

            // Answer type "2" is an image reply and "1" a text reply; each branch hides the
            // other's input views.
            if (Act.current.getContent().getAnswer().getType().equals("2")) {
                ansType.setText("答案 【图片】");
                answerText.setVisibility(View.GONE);
                answerImage.setVisibility(View.VISIBLE);
                correctText.setVisibility(View.GONE);
                // Example: lessonPath "/d/7/3" and actId 42 give "/d/7/3/42_reply.jpg" for the
                // accepted copy and "/d/7/3/42_reply2.jpg" for the working copy.
                replyFile = lessonPath + "/" + Act.current.getActId()
                        + "_reply.jpg";
                replyFile2 = lessonPath + "/" + Act.current.getActId()
                        + "_reply2.jpg";
                hasReplyFile = false;
                Bitmap bm;
                String content = Act.current.getContent().getAnswer().getData();

                // While answerable, the working file is preferred when there is no server answer
                // or there is cached data (set to ".jpg" whenever a local image was produced).
                // Otherwise the accepted copy is used.
                if(Act.current.getIsActive() == 1 && iApp.isBgLesson()) {
                    if(content == null || TextUtils.isEmpty(content) || Act.current.getContent().getCacheData() != null && !TextUtils.isEmpty(Act.current.getContent().getCacheData())) {
                        if (new File(replyFile2).exists()) {
                            bm = BitmapFactory.decodeFile(replyFile2);
                            Utils.setImgHight(answerImage,iApp,replyFile2);
                            if (bm != null) {
                                answerImage.setImageBitmap(bm);
                                hasReplyFile = true;
                            }
                        } else if (content != null && !TextUtils.isEmpty(content)) {
                            File file = new File(replyFile);
                            if (file.exists()) {
                                Utils.copyFile(replyFile, replyFile2);
                                bm = BitmapFactory.decodeFile(replyFile);
                                Utils.setImgHight(answerImage,iApp,replyFile);
                                if (bm != null) {
                                    answerImage.setImageBitmap(bm);
                                    hasReplyFile = true;
                                }
                            }else {
                                if (content != null && !TextUtils.isEmpty(content)) {
                                    downImg(answerImage, file, content.split("\\.")[0], 1);   //从服务器获取答案
                                }
                            }
                        }
                    }else{
                        File file = new File(replyFile);
                        if (file.exists()) {
                            Utils.copyFile(replyFile, replyFile2);
                            bm = BitmapFactory.decodeFile(replyFile);
                            Utils.setImgHight(answerImage,iApp,replyFile);
                            if (bm != null) {
                                answerImage.setImageBitmap(bm);
                                hasReplyFile = true;
                            }
                        }else {
                            if (content != null && !TextUtils.isEmpty(content)) {
                                downImg(answerImage, file, content.split("\\.")[0], 1);   //从服务器获取答案
                            }
                        }
                    }
                }else{
                    File file = new File(replyFile2);
                    if (file.exists()) {
                        file.delete();
                    }
                    if ((content != null && !TextUtils.isEmpty(content)
                            || new File(replyFile).exists())) {
                        final File file2 = new File(replyFile);
                        if (file2.exists()) {
                            bm = BitmapFactory.decodeFile(replyFile);
                            Utils.setImgHight(answerImage,iApp,replyFile);
                            if (bm != null) {
                                answerImage.setImageBitmap(bm);
                                hasReplyFile = true;
                            }
                        } else if (content != null && !TextUtils.isEmpty(content)) {
                            downImg(answerImage, file2, content.split("\\.")[0], 0);   //从服务器获取答案
                        }
                    }
                }

            } else if (Act.current.getContent().getAnswer().getType().equals("1")) {
                // Text replies use the edit box; the picture chooser and the reference image are
                // hidden.
                ansType.setText("答案 【文本】");
                hasReply = false;
                answerImage.setVisibility(View.GONE);
                answerText.setVisibility(View.VISIBLE);
                choosePicButton.setVisibility(View.GONE);
                correctImage.setVisibility(View.GONE);

                final String content = Act.current.getContent().getAnswer().getData();

                // While answerable, cached text wins unless the cache is empty and a server answer
                // exists. hasReply is set even when both are empty, because the submit handler
                // checks the text itself.
                if(Act.current.getIsActive() == 1 && iApp.isBgLesson()){
                    if(content == null || TextUtils.isEmpty(content) || Act.current.getContent().getCacheData() != null && !TextUtils.isEmpty(Act.current.getContent().getCacheData())){
                        answerText.setText(Act.current.getContent().getCacheData());
                    }else{
                        answerText.setText(content);
                    }
                    hasReply = true;
                } else if(content != null && !TextUtils.isEmpty(content)) {
                    answerText.setText(content);
                    hasReply = true;
                }


                // The box is editable whenever the question is active and a client exists; the
                // background-lesson flag is not checked here.
                answerText.setEnabled(Act.current.getIsActive() == 1 && PersentLessonActivity.client != null);
                answerText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // Every edit is written to the content cache, so text typed but not sent comes
                    // back the next time the screen opens.
                    @Override
                    public void afterTextChanged(Editable s) {
                        String c  = answerText.getText().toString();
                        Act.current.getContent().setCache(iApp.getEachDBManager(),c,Act.current.getActId());

                        if (c != null && !TextUtils.isEmpty(c)) {
                            hasReply = true;
                        }
                    }
                });
            }

            // Reference answer, score, teacher remark and notation link are all hidden while the
            // question is active or when answers are not revealed.
            if (Act.current.getIsActive() == 1|| Act.current.getVisibleCorrect() == 0) {
                zhuguanCorrectText.setVisibility(View.GONE);
                correctImage.setVisibility(View.GONE);
                correctText.setVisibility(View.GONE);
                zhuguanScore.setVisibility(View.GONE);
                marksText.setVisibility(View.GONE);
                lookText.setVisibility(View.GONE);
            } else {
                if (Act.current.getContent().getScore() > 0) {
                    zhuguanCorrectText.setText("参考答案: ");
                    zhuguanCorrectText.setVisibility(View.VISIBLE);
                    zhuguanScore.setVisibility(View.VISIBLE);
                    // The notation image is downloaded in the background with empty callbacks. The
                    // link opens the viewer only if the file exists at the moment of the click, so
                    // early taps do nothing.
                    if(Utils.isNoEmpty(Act.current.getContent().getNotation())){
                        final File notationFile = new File(lessonPath+"/"+Act.current.getContent().getNotation());
                        if(!notationFile.exists()){
                            MyHttpUtils.getInstance().downFile(Act.current.getContent().getNotation().split("\\.")[0],
                                    notationFile,null,iApp,null,new MyHttpUtils.OnListener() {
                                        @Override
                                        public void onSuccess(String result) {

                                        }

                                        @Override
                                        public void onFailed() {

                                        }
                                    });

                        }
                        lookText.setVisibility(View.VISIBLE);
                        lookText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(notationFile.exists()){
                                    Intent intent = new Intent(ActActivityCur.this,
                                            ImageViewActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("file",
                                            notationFile.getAbsolutePath());
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }
                        });
                    }else{
                        lookText.setVisibility(View.GONE);
                    }

                    // Reference type "1" is shown as text and "2" as an image through
                    // correctSetImg.
                    if (Act.current.getContent().getCorrect().getType()
                            .equals("1")) {
                        correctImage.setVisibility(View.GONE);
                        correctText.setVisibility(View.VISIBLE);
                        correctText.setText(Act.current.getContent().getCorrect()
                                .getData());

                    } else if (Act.current.getContent().getCorrect().getType()
                            .equals("2")) {
                        correctText.setVisibility(View.GONE);
                        correctImage.setVisibility(View.VISIBLE);
                        correctSetImg();
                    }
                    // The suffix is added only when the content type is "2" and the reference data
                    // equals the student's answer with no points; otherwise the plain score is
                    // shown.
                    if(Act.current.getContent().getCorrect().getData().equals(Act.current.getContent().getAnswer().getData())&&Act.current.getContent().getGotScore()<=0&&Act.current.getContent().getType().equals("2")){
                        zhuguanScore.setText("得分："
                                + Act.current.getContent().getGotScore()+"(抢答失败)");
                    }else{
                        zhuguanScore.setText("得分："
                                + Act.current.getContent().getGotScore());
                    }
                    // The remark text comes from the content's title field and is shown only when
                    // non-empty.
                    if(Act.current.getContent().getTitle() != null && !TextUtils.isEmpty(Act.current.getContent().getTitle())){
                        marksText.setVisibility(View.VISIBLE);
                        marksText.setText("教师评语:"+Act.current.getContent().getTitle());
                    }
                }

            }

            // The steps below run in order and later ones override earlier ones. First the edit
            // buttons follow hasReplyFile, then inactivity hides them, then an expired deadline
            // hides them again.
            if (hasReplyFile && iApp.isBgLesson()) {
                cropButton.setVisibility(View.VISIBLE);
                drawButton.setVisibility(View.VISIBLE);
                rollButton.setVisibility(View.VISIBLE);
            } else {
                cropButton.setVisibility(View.GONE);
                drawButton.setVisibility(View.GONE);
                rollButton.setVisibility(View.GONE);
            }

            // Subjective submit also requires a live socket client, unlike the choice submit's
            // visibility rule.
            submitButton.setVisibility(Act.current.getIsActive() == 1
                    && iApp.isBgLesson() && PersentLessonActivity.client != null ? View.VISIBLE
                    : View.GONE);

            // A closed question or a non-background lesson keeps its picture viewable only when
            // one exists; with no image, taps on the empty answer view are disabled.
            if (Act.current.getIsActive() == 0 || !iApp.isBgLesson()) {
                cropButton.setVisibility(View.GONE);
                drawButton.setVisibility(View.GONE);
                rollButton.setVisibility(View.GONE);
                choosePicButton.setVisibility(View.GONE);
                if (!hasReplyFile) {
                    answerImage.setEnabled(false);
                }
            }

            if (time > 0 && iApp.isBgLesson()) {
                clockIcon.setVisibility(Act.current.getIsActive() == 1 ? View.VISIBLE
                        : View.GONE);
                surplusTime.setVisibility(Act.current.getIsActive() == 1 ? View.VISIBLE
                        : View.GONE);
            }

            // Unlike the clock display, this lockout does not look at the background-lesson flag:
            // any passed deadline above 0 disables the inputs at load.
            if (time > 0
                    && time <= System.currentTimeMillis() / 1000) {
                submitButton.setVisibility(View.GONE);
                choosePicButton.setEnabled(false);
                choosePicButton.setImageResource(R.drawable.choosepic_no);
                answerText.setEnabled(false);
                cropButton.setVisibility(View.GONE);
                drawButton.setVisibility(View.GONE);
                rollButton.setVisibility(View.GONE);
            }



            // Sends either the working image or the text box. Both paths finish the activity
            // inside the acknowledgement, and both store the answer locally only when the code is
            // not -1, -2 or -3.
            submitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String s;
                    if (Act.current == null
                            || Act.current.getIsActive() == 0
                            || !iApp.isBgLesson()
                            || PersentLessonActivity.client == null) {
                        hite("服务器已经关闭了问题");
                        return;
                    }
                    // At least one of the flags must be set; the image branch then reads
                    // replyFile2, so the working file must exist at this point.
                    if (hasReply || hasReplyFile) {
                        if (Act.current.getContent().getAnswer().getType()
                                .equals("2")) {
                            JSONObject jObject = new JSONObject();
                            FileInputStream inputStream = null;
                            FileChannel channel = null;
                            String result;

                            // The whole working JPEG is read into a buffer sized from the channel
                            // and Base64-encoded with no line breaks. Example: a 3-byte file gives
                            // 4 characters. Any exception while reading or building the JSON
                            // returns quietly, with no message and no emit.
                            try {
                                inputStream = new FileInputStream(
                                        replyFile2);
                                channel = inputStream.getChannel();
                                ByteBuffer buffer = ByteBuffer
                                        .allocate((int) channel.size());
                                // read returns 0 once the buffer is full and -1 at end of file,
                                // and either ends the loop.
                                while (channel.read(buffer) > 0) {
                                }
                                result = Base64.encodeToString(
                                        buffer.array(), Base64.NO_WRAP);

                                jObject.put("num", Act.current.getSeqNum());
                                // For image replies, "answer" carries only the ".jpg" marker, and
                                // the picture itself travels in "content".
                                jObject.put("answer", ".jpg");
                                jObject.put("content", result);
                            } catch (Exception e) {
                                return;
                            } finally {
                                if (channel != null) {
                                    try {
                                        channel.close();
                                    } catch (Exception e) {
                                    }
                                }
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            // The toast is shown before the emit because the upload of a large
                            // Base64 string can take a while before the acknowledgement arrives.
                            hite("正在上传资料，请稍候...");
                            PersentLessonActivity.client.emit(
                                    "SUBMIT_ANSWER", new JSONArray()
                                            .put(jObject),
                                    new Acknowledge() {

                                        @Override
                                        public void acknowledge(JSONArray arguments) {
                                            String s;
                                            try {
                                                JSONObject jResult = (JSONObject) arguments.get(0);
                                                int code = jResult
                                                        .getInt("code");
                                                if (code == -3) {
                                                    s = "服务器上已经有你的答案，不能重复作答！";
                                                } else if (code == -2) {
                                                    s = "本题已经结束！";
                                                } else if (code == -1) {
                                                    s = "您还没有登录课程！";
                                                } else {
                                                    // Only after acceptance does the working image
                                                    // become the accepted copy, and the answer and cache
                                                    // both record ".jpg".
                                                    Utils.copyFile(replyFile2,replyFile);
                                                    s = "服务已经接受了你的答案。";
                                                    Act.current.setAnswer(iApp.getEachDBManager(),".jpg");
                                                    Act.current.getContent().setCache(iApp.getEachDBManager(),".jpg",Act.current.getActId());
                                                }
                                            } catch (JSONException e) {
                                                s = "意外错误";
                                            }
                                            hite(s);
                                            finish();
                                        }
                                    });
                            return;
                        } else if (Act.current.getContent().getAnswer().getType().equals("1")) {
                            // Empty text is rejected here regardless of hasReply.
                            String content = answerText.getText().toString();
                            if(content == null || TextUtils.isEmpty(content)){
                                hite("答案不能为空！");
                                return;
                            }
                            JSONObject jObject = new JSONObject();
                            try {
                                jObject.put("num", Act.current.getSeqNum());
                                jObject.put("answer",
                                        answerText.getText().toString());
                            } catch (JSONException e) {
                                hite("意外错误");
                                return;
                            }

                            PersentLessonActivity.client
                                    .emit("SUBMIT_ANSWER",
                                            new JSONArray().put(jObject),
                                            new Acknowledge() {

                                                @Override
                                                public void acknowledge(JSONArray arguments) {
                                                    String s;
                                                    try {
                                                        JSONObject jResult = (JSONObject) arguments
                                                                .get(0);
                                                        int code = jResult
                                                                .getInt("code");
                                                        if (code == -3) {
                                                            s = "服务器上已经有你的答案，不能重复作答！";
                                                        } else if (code == -2) {
                                                            s = "本题已经结束！";
                                                        } else if (code == -1) {
                                                            s = "您还没有登录课程！";
                                                        } else {
                                                            int score = jResult
                                                                    .getInt("score");
                                                            // The stored answer and cache are read from the text
                                                            // box when the acknowledgement arrives.
                                                            Act.current.setAnswer(iApp.getEachDBManager(),answerText.getText().toString());
                                                            Act.current.getContent().setCache(iApp.getEachDBManager(),answerText.getText().toString(),Act.current.getActId());
                                                            if (score < 0) {
                                                                s = "提交成功，等待老师给出评分！";
                                                            } else if (score == 0) {
                                                                s = "提交成功，但答案错误！";
                                                            } else {
                                                                s = String
                                                                        .format(Locale
                                                                                        .getDefault(),
                                                                                "提交成功，答案正确，恭喜获得%d分！",
                                                                                score);
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        s = "意外错误";
                                                    }
                                                    hite(s);
                                                    finish();
                                                }
                                            }

                                    );
                            return;

                        }
                        return;
                    } else {
                        // Reached only when neither hasReply nor hasReplyFile is set.
                        s = "答案不能为空";
                    }
                    hite(s);
                }
            });
        }
    }

    /**
     * Shared click handler for the buttons registered in onCreate. The answer and edit actions
     * re-check that the question is active in a background lesson before doing anything.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_data_iv:
                Intent intent = new Intent();
                intent.setClass(this, ImageViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("file", previewFile);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.favorite3:
                // Passes the flipped favorite flag to the lesson, then reads getIsFavorite() back,
                // so the icon shows whatever updateFavoriteActs actually stored.
                lesson.updateFavoriteActs(
                        Act.current,
                        Act.current.getIsFavorite() == 0 ? 1
                                : 0,iApp.getEachDBManager());
                // 是否已收藏
                favoriteButton
                        .setImageResource(Act.current.getIsFavorite() == 1 ? R.drawable.favorited_act
                                : R.drawable.favorite_act_no);
                break;
            case R.id.img_back:
                this.finish();
                break;
            case R.id.answer_img:
                // While answerable, the working image is viewed if present, else the accepted one,
                // and with neither the picture dialog opens. Otherwise only the accepted image can
                // be viewed.
                if (Act.current.getIsActive() == 1 && iApp.isBgLesson()) {
                    if (!new File(replyFile2).exists()) {
                        if(!new File(replyFile).exists()) {
                            showDialog(Act.current.getContent().getData().getType().equals("2"));
                        }else{
                            intent = new Intent();
                            intent.setClass(this, ImageViewActivity.class);
                            bundle = new Bundle();
                            bundle.putString("file", replyFile);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }else{
                        intent = new Intent();
                        intent.setClass(this, ImageViewActivity.class);
                        bundle = new Bundle();
                        bundle.putString("file", replyFile2);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } else {
                    if (!new File(replyFile).exists()) {
                        hite("不能答题！");
                        return;
                    }
                    intent = new Intent();
                    intent.setClass(this, ImageViewActivity.class);
                    bundle = new Bundle();
                    bundle.putString("file", replyFile);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.roll:
                if (Act.current == null
                        || Act.current.getIsActive() == 0
                        || !iApp.isBgLesson()) {
                    hite("不能回答！");
                    break;
                }
                // Rotates replyFile2 by 90 degrees on the UI thread and rewrites it. Message 2
                // then makes MyHandler reload the rewritten file.
                doRotate(90);
                handler.sendEmptyMessage(2);
                break;
            case R.id.choose_pic:
                if (Act.current == null
                        || Act.current.getIsActive() == 0
                        || !iApp.isBgLesson()) {
                    hite("不能答题！");
                    break;
                }
                showDialog(Act.current.getContent().getData().getType()
                        .equals("2"));
                break;
            case R.id.corp:
                if (Act.current == null
                        || Act.current.getIsActive() == 0
                        || !iApp.isBgLesson()) {
                    hite("不能回答！");
                    break;
                }

                // The crop app reads from a temporary copy and writes its result to replyFile2, so
                // it never reads and writes the same file. onDestroy deletes the temporary copy.
                String bakFile = lessonPath + "/_reply_tmp.jpg";
                Utils.copyFile(replyFile2,bakFile);
                // Request code 3 makes onActivityResult reload replyFile2 after a successful crop.
                Intent intent2 = new Intent("com.android.camera.action.CROP");
                // 设置数据源
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri source;
                if (Build.VERSION.SDK_INT >= 24) {
                    // setFlags replaces the flags added just above with the same read grant.
                    intent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    source = FileProvider.getUriForFile(this, "cn.cyronex.iat.FileProvider", new File(bakFile));
                }else{
                    source = Uri.fromFile(new File(bakFile));
                }
                intent2.setDataAndType(source, "image/*");
                intent2.putExtra("s_crop", "true");
                intent2.putExtra("return-data", false);
                intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(replyFile2)));
                intent2.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(intent2, 3);
                break;
            case R.id.draw:
                if (Act.current == null
                        || Act.current.getIsActive() == 0
                        || !iApp.isBgLesson()) {
                    hite("不能回答！");
                    break;
                }
                // Request code 4 reloads replyFile2 once drawing returns RESULT_OK.
                Intent it = new Intent(this, DrawImageActivity.class);
                it.putExtra("replyFile", replyFile2);
                startActivityForResult(it, 4);
                break;
            case R.id.chat:
                // Chat is opened only when the current lesson has a group id; otherwise a message
                // is shown.
                if (Lesson.current.getGroupId()==null||TextUtils.isEmpty(Lesson.current.getGroupId())) {
                    hite("为选组或老师未分组,不能进入聊天界面！");
                } else {

                    Intent chatIntent = new Intent(this, GroupChatActivity.class);
                    startActivity(chatIntent);
                }
                break;
            default:
        }
    }

    /**
     * Posts the text to hiteHandler, so callbacks on other threads can show a toast, which always
     * appears on the main thread.
     */
    public void hite(String hm) {
        Message msg = hiteHandler.obtainMessage();
        msg.obj = hm;
        hiteHandler.sendMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ImagePicker is given every result first so its gallery callback in showDialog can run,
        // even for request codes this method also handles.
        imagePicker.onActivityResult(ActActivityCur.this, requestCode, resultCode, data);
        // Codes 1 to 4 are this class's own: camera, MediaStore bitmap, crop and draw. A result
        // other than RESULT_OK returns early and leaves the previous working image as it was.
        if (requestCode >= 1 && requestCode <= 4) {
            if (resultCode != RESULT_OK) {
                return;
            }
            Uri uri = null;
            if (data != null) {
                uri = data.getData();
            }
            if (requestCode == 1 || requestCode == 2) {
                // Code 2 loads the chosen image through the content resolver and hands it to
                // doFile, which compresses and shows it asynchronously. That is why this branch
                // returns before the common tail below.
                if (requestCode == 2) {
                    ContentResolver resolver = getContentResolver();
                    // 根据uri获取图片
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(resolver,
                                uri);
                        if (bm != null) {
                            File file = new File(replyFile2);
                            answerImage.setImageResource(R.drawable.pic_loading);
                            doFile(bm, file);
                        }
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }else if (requestCode == 1) {
                    File file = new File(replyFile2);
                    answerImage.setImageResource(R.drawable.pic_loading);

                    Bitmap bitmap = ImageCompereUtils.rotaingImageView(file.getAbsolutePath());
                    ImageCompereUtils.compressImg(bitmap,file);
                }
            }

            // Codes 1, 3 and 4 end here: the working file is reloaded, shown and marked as the
            // cached image answer.
            setReplyBitmap(BitmapFactory.decodeFile(replyFile2));
            Act.current.getContent().setCache(iApp.getEachDBManager(),".jpg",Act.current.getActId());
            hasReplyFile = true;
        }
    }
    /**
     * Deletes the crop copy, tells the countdown thread to stop (it exits within one 500 ms
     * sleep), clears the statics and drops queued messages so late ticks never touch destroyed
     * views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        String bakFile = lessonPath + "/_reply_tmp.jpg";

        Utils.deleteDir(new File(bakFile));

        if (thread != null) {
            thread.stopTask();
            thread = null;
        }
        Act.current = null;
        instance = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Decodes the working file, rotates it and overwrites it at JPEG quality 90, so each rotation
     * re-encodes the image once more.
     */
    public void doRotate(int rotate) {
        Bitmap bm = BitmapFactory.decodeFile(replyFile2);
        saveBmpToPath(rotatePicture(bm, rotate), replyFile2);
    }

    /**
     * A positive angle turns the image clockwise on screen. For 90 degrees the width and height
     * swap, so 1920x1080 becomes 1080x1920; the final true turns on bitmap filtering while
     * transforming.
     */
    public Bitmap rotatePicture(Bitmap bitmap, int rotate) {
        Matrix m = new Matrix();
        m.postRotate(rotate);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), m, true);
        return bitmap;
    }

    /**
     * Returns the result of compress(), or false when the bitmap or path is null or the file
     * cannot be opened or written. The stream is closed in every case.
     */
    public boolean saveBmpToPath(Bitmap bm, String path) {
        if (bm == null || path == null) {
            return false;
        }
        boolean flag = false;
        OutputStream fileOutputStream = null;
        File file = new File(path);
        try {
            // 使用具体路径打开一个文件
            fileOutputStream = new FileOutputStream(file);
            // 构造实例，以FOS来作为bitmap进行存储的目标
            flag = bm.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);// 在FOS上进行压缩操作，格式为JPEG，质量90，并把结果存入FOS
        } catch (Exception e) {
            // 如果构造FileOutputStream实例过程中发生异常，则返回false，表示保存失败
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return flag;
    }
}
