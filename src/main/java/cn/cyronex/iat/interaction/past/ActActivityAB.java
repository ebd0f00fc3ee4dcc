/*
 * Shows the activity in Act.current and lets the student read or answer it: reading material, a
 * choice question, or a free answer given as text or as an image. onCreate decides canReply from
 * the "time" extra and a deadline, then fills the section that matches the content type. Each
 * answer change is kept as a draft through setCache. Submitting writes act.json, plus the reply
 * image for image answers, and posts it; MyHandler reports the result. Image replies are edited in
 * the draft file replyFile2, which a successful upload copies over replyFile. Act.current,
 * Lesson.current and Course.current must be set before launch.
 */
package cn.cyronex.iat.interaction.past;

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
import android.view.LayoutInflater;
import android.view.View;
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
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.CenterAnswer;
import cn.cyronex.iat.interaction.bean.Course;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.interaction.bean.Option;
import cn.cyronex.iat.interaction.bean.Period;
import cn.cyronex.iat.interaction.common.DrawImageActivity;
import cn.cyronex.iat.interaction.common.ImageViewActivity;
import cn.cyronex.iat.interaction.utils.ImageCompereUtils;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.linchaolong.android.imagepicker.ImagePicker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick below serves the back button, the favorite toggle, the reply image, the picker
 * and the crop, draw and rotate tools. Option checkboxes and the submit button get their own
 * listeners.
 */
public class ActActivityAB extends AppCompatActivity implements View.OnClickListener {

    @InjectView(R.id.img_back)
    ImageView imgBack;
    @InjectView(R.id.input_name)
    TextView inputName;
    @InjectView(R.id.submit_btn)
    TextView submitBtn;

    @InjectView(R.id.act_title)
    TextView actTitle;
    @InjectView(R.id.act_data_text)
    TextView actDataText;
    @InjectView(R.id.act_data_iv)
    ImageView actDataIv;

    @InjectView(R.id.optionACBoximg)
    ImageView optionACBoxImg;
    @InjectView(R.id.optionBCBoximg)
    ImageView optionBCBoxImg;
    @InjectView(R.id.optionCCBoximg)
    ImageView optionCCBoxImg;
    @InjectView(R.id.optionDCBoximg)
    ImageView optionDCBoxImg;
    @InjectView(R.id.optionECBoximg)
    ImageView optionECBoxImg;
    @InjectView(R.id.optionFCBoximg)
    ImageView optionFCBoxImg;

    @InjectView(R.id.old_correct_tv)
    TextView oldCorrectTv;
    @InjectView(R.id.old_score)
    TextView oldScore;
    @InjectView(R.id.old_option_layout)
    LinearLayout oldOptionLayout;

    @InjectView(R.id.imga)
    ImageView imgA;
    @InjectView(R.id.imga_tv)
    TextView imgATv;
    @InjectView(R.id.imga_iv)
    ImageView imgAIv;
    @InjectView(R.id.imgb)
    ImageView imgB;
    @InjectView(R.id.imgb_tv)
    TextView imgBTv;
    @InjectView(R.id.imgb_iv)
    ImageView imgBIv;
    @InjectView(R.id.imgc)
    ImageView imgC;
    @InjectView(R.id.imgc_tv)
    TextView imgCTv;
    @InjectView(R.id.imgc_iv)
    ImageView imgCIv;
    @InjectView(R.id.imgd)
    ImageView imgD;
    @InjectView(R.id.imgd_tv)
    TextView imgDTv;
    @InjectView(R.id.imgd_iv)
    ImageView imgDIv;
    @InjectView(R.id.imge)
    ImageView imgE;
    @InjectView(R.id.imge_tv)
    TextView imgETv;
    @InjectView(R.id.imge_iv)
    ImageView imgEIv;
    @InjectView(R.id.imgf)
    ImageView imgF;
    @InjectView(R.id.imgf_tv)
    TextView imgFTv;
    @InjectView(R.id.imgf_iv)
    ImageView imgFIv;
    @InjectView(R.id.new_correct_tv)
    TextView newCorrectTv;
    @InjectView(R.id.new_score)
    TextView newScore;
    @InjectView(R.id.new_option_layout)
    LinearLayout newOptionLayout;

    @InjectView(R.id.corp)
    ImageView corp;
    @InjectView(R.id.draw)
    ImageView draw;
    @InjectView(R.id.roll)
    ImageView roll;

    @InjectView(R.id.choose_pic)
    ImageView choosePic;
    @InjectView(R.id.answer_img)
    ImageView answerImg;
    @InjectView(R.id.answer_text)
    EditText answerText;

    @InjectView(R.id.zhuguan_correct_tv)
    TextView zhuguanCorrectTv;
    @InjectView(R.id.zhuguan_score)
    TextView zhuguanScore;
    @InjectView(R.id.correct_img)
    ImageView correctImg;
    @InjectView(R.id.correct_tv)
    TextView correctTv;
    @InjectView(R.id.zhuguan_layout)
    LinearLayout zhuguanLayout;

    @InjectView(R.id.favorite3)
    ImageView favorite3;

    @InjectView(R.id.layout_a)
    RelativeLayout layoutA;
    @InjectView(R.id.layout_b)
    RelativeLayout layoutB;
    @InjectView(R.id.layout_c)
    RelativeLayout layoutC;
    @InjectView(R.id.layout_d)
    RelativeLayout layoutD;
    @InjectView(R.id.layout_e)
    RelativeLayout layoutE;
    @InjectView(R.id.layout_f)
    RelativeLayout layoutF;
    @InjectView(R.id.chat)
    ImageView chat;
    @InjectView(R.id.marks)
    TextView marks;
    @InjectView(R.id.look)
    TextView look;

    /**
     * Parallel arrays indexed 0 to 5 for options A to F. imgs is filled from whichever option
     * layout is active, and the submit handler reads it.
     */
    private RelativeLayout[] layouts;
    private ImageView[] imgs;
    private ImageView[] imgivs;
    private TextView[] imgtvs;
    /**
     * replyFile is the last uploaded reply image (<actId>_reply.jpg) and replyFile2 is the working
     * draft (<actId>_reply2.jpg); both sit in lessonPath. previewFile is the material image path,
     * set only when the material is an image.
     */
    private String replyFile, replyFile2, previewFile;
    private IatApplication iApp;
    /**
     * Folder for this lesson's files: <user data path>/<course id>/<lesson id>. Images, act.json
     * and the temporary crop file all live here.
     */
    private String lessonPath;
    /**
     * A MyHandler that receives the upload result codes (1 failure, 3 success) and the redraw code
     * 2 after a rotation.
     */
    private Handler handler;

    /**
     * True once a reply image is on screen. It controls the edit tools and whether submit accepts
     * an image reply.
     */
    private boolean hasReplyFile;
    private Dialog edialog;
    private ImagePicker imagePicker;
    /**
     * Taken from the "time" extra. 0 skips the deadline check, -1 forces read-only, and any other
     * value is compared with the computed deadline.
     */
    private long time;
    /**
     * Starts true and is cleared in onCreate when answering is closed. It decides editability, the
     * submit button and whether results are shown.
     */
    private boolean canReply;
    private List<Period> periods;
    private Lesson nextLesson;
    private SimpleDateFormat ymdhm;
    /**
     * Marks that a text reply is present. Once set it is never cleared, so the submit handler
     * still checks the text itself.
     */
    private boolean hasReply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.act_activity__cur);
        // Must follow setContentView, because the injector looks the views up in the inflated
        // layout.
        ButterKnife.inject(this);
        getSupportActionBar().hide();

        imagePicker = new ImagePicker();
        // Crop is turned off in the picker; cropping is offered separately through the corp tool.
        imagePicker.setCropImage(false);
        // iApp has to be assigned before getNextLesson runs, since that method reads iApp's
        // database manager.
        iApp = (IatApplication) getApplication();
        ymdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        handler = new MyHandler(this);
        canReply = true;
        nextLesson = getNextLesson();
        periods = DataModule.instance.getPeriods();
        time = getIntent().getLongExtra("time", 0);
        // The lesson id is taken from Act.current while the course id comes from Lesson.current.
        lessonPath = iApp.getUserDataPath() + "/" + Lesson.current.getCourseId() + "/" + Act.current.getLessonId();
        // end stays 0 unless a deadline is found. A value of 0 disables the time comparison below.
        long end= 0;
        if (time != 0) {
            // An explicit end time on the activity takes precedence over the lesson schedule.
            if (Act.current.getEndTime() > 0) {
                end = Act.current.getEndTime();
            } else {
                try {
                    if (nextLesson == null) {
                        // Last lesson of the course: the deadline is one day (3600*24*1000 =
                        // 86,400,000 ms) after the end of the lesson's last period. Period numbers
                        // are 1-based, so end number 3 reads periods.get(2).
                        end = ymdhm.parse(Lesson.current.getDate() + " " + periods.get(Lesson.current.getEndNum() - 1).getEndTime()).getTime() + 3600 * 24 * 1000;
                    } else {
                        // Otherwise the deadline is the start of the next lesson's first period,
                        // with the same 1-based to 0-based index shift.
                        end = ymdhm.parse(nextLesson.getDate() + " " + periods.get(getNextLesson().getStaNum() - 1).getStartTime()).getTime();
                    }
                } catch (ParseException e) {
                    // A date or time that fails to parse leaves end at 0, so only the other
                    // conditions can close replies.
                    e.printStackTrace();
                }
            }
        }
        // Replies close when the answer is already revealed (visibleCorrect 1), when the deadline
        // has passed, or when the caller passed time -1.
        if (Act.current.getVisibleCorrect() == 1 || (end > 0 && time > end) || time == -1) {
            canReply = false;
        }
        chat.setVisibility(View.GONE);
        favorite3.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        // The favorite toggle is offered only on the read-only view.
        favorite3.setVisibility(canReply ? View.GONE : View.VISIBLE);
        favorite3.setImageResource(Act.current.getIsFavorite() == 1 ? R.drawable.favorited_act : R.drawable.favorite_act_no);
        // Material type "1" is inline text. Any other type is treated as a file name under
        // lessonPath and shown as an image.
        if (Act.current.getContent().getData().getType().equals("1")) {
            actDataText.setVisibility(View.VISIBLE);
            actDataText.setText(Act.current.getContent().getData().getData());
        } else {
            actDataIv.setVisibility(View.VISIBLE);
            previewFile = lessonPath + "/" + Act.current.getContent().getData().getData();
            File file = new File(previewFile);
            // When the material file is not on disk, the image view is shown empty and gets no
            // click handler.
            if (file.exists()) {
                Utils.setImgHight(actDataIv, iApp, previewFile);
                Glide.with(this).load(file).error(R.drawable.pic_loading).placeholder(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(actDataIv);
                actDataIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ActActivityAB.this, ImageViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("file", previewFile);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
        }
        // Type "1" is plain material; opening it is enough, so the read flag is reported at once.
        if (Act.current.getContent().getType().equals("1")) {
            actTitle.setText("【资料】");
            subActReaded();
        } else if (Act.current.getContent().getType().equals("2")) {
            // Score 0 gives the survey title. Otherwise allowMult "1" means multiple choice and
            // anything else means single choice. For example, allowMult "0" with score 5 reads
            // 【单选题】  (5分).
            actTitle.setText(Act.current.getContent().getScore() == 0 ? "【问卷调查】" : (Act.current.getContent().getAllowMult().equals("1") ? "【多选题】  (" : "【单选题】  (") + Act.current.getContent().getScore() + "分)");
            List<Option> options = Act.current.getContent().getOptions(iApp.getEachDBManager());
            // flag becomes true as soon as one option has non-empty data. Only then is the richer
            // layout with text or image options used.
            boolean flag = false;
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).getData() != null && !TextUtils.isEmpty(options.get(i).getData())) {
                    flag = true;
                    break;
                }
            }
            // No options, or options without data: only bare A–F checkboxes are shown, and their
            // count comes from getOptionNum.
            if (options.size() <= 0 || !flag) {
                oldOptionLayout.setVisibility(View.VISIBLE);
                imgs = new ImageView[6];
                imgs[0] = optionACBoxImg;
                imgs[1] = optionBCBoxImg;
                imgs[2] = optionCCBoxImg;
                imgs[3] = optionDCBoxImg;
                imgs[4] = optionECBoxImg;
                imgs[5] = optionFCBoxImg;
                // The activated state carries canReply, separately from the enabled state set per
                // option below.
                if (canReply) {
                    for (int i = 0; i < imgs.length; i++) {
                        imgs[i].setActivated(true);
                    }
                } else {
                    for (int i = 0; i < imgs.length; i++) {
                        imgs[i].setActivated(false);
                    }
                }
                // Options beyond getOptionNum are hidden. With getOptionNum 4, A–D show and E and
                // F are GONE, though all six stay in imgs and still add '0' to the answer string.
                for (int i = 5; i >= 0; i--) {
                    imgs[i].setVisibility(Act.current.getContent().getOptionNum() > i ? View.VISIBLE : View.GONE);
                    imgs[i].setEnabled(canReply);
                    if (canReply) {
                        // A submitted answer is shown only when there is no draft. If any draft is
                        // cached, it wins, even when an answer was submitted earlier.
                        if (Act.current.getContent().getAnswer().getData() != null && !TextUtils.isEmpty(Act.current.getContent().getAnswer().getData()) && (Act.current.getContent().getCacheData() == null || TextUtils.isEmpty(Act.current.getContent().getCacheData()))) {
                            imgs[i].setSelected(Act.current.getContent().getAnswer().getData() != null && Act.current.getContent().getAnswer().getData().length() > i && Act.current.getContent().getAnswer().getData().charAt(i) == '1');
                        } else {
                            imgs[i].setSelected(Act.current.getContent().getCacheData() != null && Act.current.getContent().getCacheData().length() > i && Act.current.getContent().getCacheData().charAt(i) == '1');
                        }
                    } else {
                        // Read-only view: the selection always reflects the submitted answer.
                        // Character i of the answer string being '1' selects option i.
                        imgs[i].setSelected(Act.current.getContent().getAnswer().getData() != null && Act.current.getContent().getAnswer().getData().length() > i && Act.current.getContent().getAnswer().getData().charAt(i) == '1');
                    }
                    imgs[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the tapped box. Matching by id against imgs finds its index.
                            for (int k = 0; k < 6; k++) {
                                if (v.getId() == imgs[k].getId()) {
                                    imgs[k].setSelected(!imgs[k].isSelected());
                                    break;
                                }
                            }
                            // Single choice ("0"): every other box is cleared, so at most one
                            // stays selected.
                            if (Act.current.getContent().getAllowMult().equals("0")) {
                                for (int k = 5; k >= 0; k--) {
                                    if (imgs[k].getId() != v.getId()) {
                                        imgs[k].setSelected(false);
                                    }
                                }
                            }
                            // Encodes the selection as six characters, A first. B and D selected
                            // gives "010100".
                            char[] c = new char[6];
                            for (int k = 0; k < 6; k++) {
                                c[k] = imgs[k].isSelected() ? '1' : '0';
                            }
                            String cacheData = new String(c);
                            // Cached on every tap, so the draft survives leaving the screen and is
                            // restored by the check above.
                            Act.current.getContent().setCache(iApp.getEachDBManager(), cacheData, Act.current.getActId());
                        }
                    });
                }
                if (canReply) {
                    submitBtn.setVisibility(View.VISIBLE);
                } else {
                    submitBtn.setVisibility(View.GONE);
                }
                // Results appear only after replies close and when visibleCorrect is not 0.
                if (!canReply && Act.current.getVisibleCorrect() != 0) {
                    oldCorrectTv.setVisibility(View.VISIBLE);
                    oldScore.setVisibility(View.VISIBLE);
                    if (Act.current.getContent().getScore() > 0) {
                        String answer = Act.current.getContent().getAnswer().getData();
                        // A score is worked out only while gotScore is not positive. A match with
                        // the correct data earns the full score. A mismatch, an empty answer or
                        // "000000" stores 0 and marks the activity as a favorite.
                        if (Act.current.getContent().getGotScore() <= 0) {
                            if (Utils.isNoEmpty(answer) && !answer.equals("000000") && answer.equals(Act.current.getContent().getCorrect().getData())) {
                                Act.current.setGotScore(iApp.getEachDBManager(), Act.current.getContent().getScore(), null, null, null);
                            } else {
                                Act.current.setGotScore(iApp.getEachDBManager(), 0, null, null, null);
                                Act.current.setFavorite(1, iApp.getEachDBManager());
                            }
                        }
                        // Refreshes the icon, since the scoring above may have changed the
                        // favorite flag.
                        favorite3.setImageResource(Act.current.getIsFavorite() == 1 ? R.drawable.favorited_act : R.drawable.favorite_act_no);
                        oldCorrectTv.setText("正确答案: " + Act.current.getContent().getCorrectsAbc());
                        oldScore.setText("得分：" + Act.current.getContent().getGotScore());
                    } else {
                        // A score of 0 marks a survey: the label replaces the correct answer and
                        // no score is shown.
                        oldCorrectTv.setText("问卷调查");
                        oldScore.setVisibility(View.GONE);
                    }
                } else {
                    oldCorrectTv.setVisibility(View.GONE);
                    oldScore.setVisibility(View.GONE);
                }
            } else {
                newOptionLayout.setVisibility(View.VISIBLE);
                layouts = new RelativeLayout[6];
                layouts[0] = layoutA;
                layouts[1] = layoutB;
                layouts[2] = layoutC;
                layouts[3] = layoutD;
                layouts[4] = layoutE;
                layouts[5] = layoutF;
                imgs = new ImageView[6];
                imgs[0] = imgA;
                imgs[1] = imgB;
                imgs[2] = imgC;
                imgs[3] = imgD;
                imgs[4] = imgE;
                imgs[5] = imgF;
                imgtvs = new TextView[6];
                imgtvs[0] = imgATv;
                imgtvs[1] = imgBTv;
                imgtvs[2] = imgCTv;
                imgtvs[3] = imgDTv;
                imgtvs[4] = imgETv;
                imgtvs[5] = imgFTv;
                imgivs = new ImageView[6];
                imgivs[0] = imgAIv;
                imgivs[1] = imgBIv;
                imgivs[2] = imgCIv;
                imgivs[3] = imgDIv;
                imgivs[4] = imgEIv;
                imgivs[5] = imgFIv;
                if (canReply) {
                    for (int i = 0; i < imgs.length; i++) {
                        imgs[i].setActivated(true);
                    }
                } else {
                    for (int i = 0; i < imgs.length; i++) {
                        imgs[i].setActivated(false);
                    }
                }
                // Option i fills row i of the six rows, text or image, and rows without an option
                // stay hidden.
                for (int i = 0; i < options.size(); i++) {
                    layouts[i].setVisibility(View.VISIBLE);
                    // Data type "1" is text and "2" is an image file name. Other types leave both
                    // views as the layout has them.
                    if (options.get(i).getDataType().equals("1")) {
                        imgtvs[i].setVisibility(View.VISIBLE);
                        imgtvs[i].setText(options.get(i).getData());
                        imgivs[i].setVisibility(View.GONE);
                    } else if (options.get(i).getDataType().equals("2")) {
                        imgtvs[i].setVisibility(View.GONE);
                        imgivs[i].setVisibility(View.VISIBLE);
                        final File optionFile = new File(lessonPath + "/" + options.get(i).getData());
                        if (optionFile.exists()) {
                            Utils.setImgHight(imgivs[i], iApp, optionFile.getAbsolutePath());
                            Glide.with(this).load(optionFile).error(R.drawable.pic_loading).placeholder(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgivs[i]);
                        } else {
                            // Downloads the missing image by its name before the first dot
                            // ("opt1.png" gives "opt1"). Mode 0 skips the draft copy that reply
                            // images need.
                            downImg(imgivs[i], optionFile, options.get(i).getData().split("\\.")[0], 0);
                        }
                        imgivs[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ActActivityAB.this, ImageViewActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("file", optionFile.getAbsolutePath());
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        });
                    }
                    // Selection restore and the tap handler follow the same rules as in the
                    // simpler layout above.
                    imgs[i].setEnabled(canReply);
                    if (canReply) {
                        if (Act.current.getContent().getAnswer().getData() != null && !TextUtils.isEmpty(Act.current.getContent().getAnswer().getData()) && (Act.current.getContent().getCacheData() == null || TextUtils.isEmpty(Act.current.getContent().getCacheData()))) {
                            imgs[i].setSelected(Act.current.getContent().getAnswer().getData() != null && Act.current.getContent().getAnswer().getData().length() > i && Act.current.getContent().getAnswer().getData().charAt(i) == '1');
                        } else {
                            imgs[i].setSelected(Act.current.getContent().getCacheData() != null && Act.current.getContent().getCacheData().length() > i && Act.current.getContent().getCacheData().charAt(i) == '1');
                        }
                    } else {
                        imgs[i].setSelected(Act.current.getContent().getAnswer().getData() != null && Act.current.getContent().getAnswer().getData().length() > i && Act.current.getContent().getAnswer().getData().charAt(i) == '1');
                    }
                    imgs[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int k = 0; k < 6; k++) {
                                if (v.getId() == imgs[k].getId()) {
                                    imgs[k].setSelected(!imgs[k].isSelected());
                                    break;
                                }
                            }
                            if (Act.current.getContent().getAllowMult().equals("0")) {
                                for (int k = 5; k >= 0; k--) {
                                    if (imgs[k].getId() != v.getId()) {
                                        imgs[k].setSelected(false);
                                    }
                                }
                            }
                            char[] c = new char[6];
                            for (int k = 0; k < 6; k++) {
                                c[k] = imgs[k].isSelected() ? '1' : '0';
                            }
                            String cacheData = new String(c);
                            Act.current.getContent().setCache(iApp.getEachDBManager(), cacheData, Act.current.getActId());
                        }
                    });
                }
                if (canReply) {
                    submitBtn.setVisibility(View.VISIBLE);
                } else {
                    submitBtn.setVisibility(View.GONE);
                }
                if (!canReply && Act.current.getVisibleCorrect() != 0) {
                    newCorrectTv.setVisibility(View.VISIBLE);
                    newScore.setVisibility(View.VISIBLE);
                    if (Act.current.getContent().getScore() > 0) {
                        String answer = Act.current.getContent().getAnswer().getData();
                        // Unlike the simpler layout, the score is recomputed on every open. A
                        // correct answer also clears the favorite flag.
                        if (answer != null && !TextUtils.isEmpty(answer) && !answer.equals("000000") && answer.equals(Act.current.getContent().getCorrect().getData())) {
                            Act.current.setGotScore(iApp.getEachDBManager(), Act.current.getContent().getScore(), null, null, null);
                            Act.current.setFavorite(0, iApp.getEachDBManager());
                            favorite3.setImageResource(Act.current.getIsFavorite() == 1 ? R.drawable.favorited_act : R.drawable.favorite_act_no);
                        } else {
                            Act.current.setGotScore(iApp.getEachDBManager(), 0, null, null, null);
                            Act.current.setFavorite(1, iApp.getEachDBManager());
                        }
                        favorite3.setImageResource(Act.current.getIsFavorite() == 1 ? R.drawable.favorited_act : R.drawable.favorite_act_no);
                        newCorrectTv.setText("正确答案: " + Act.current.getContent().getCorrectsAbc());
                        newScore.setText("得分：" + Act.current.getContent().getGotScore());
                    } else {
                        newCorrectTv.setText("问卷调查");
                        newScore.setVisibility(View.GONE);
                    }
                } else {
                    newCorrectTv.setVisibility(View.GONE);
                    newScore.setVisibility(View.GONE);
                }
            }
            // Serves both option layouts by reading whichever checkboxes imgs holds.
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    char[] c = new char[6];
                    for (int i = 0; i < 6; i++) {
                        c[i] = imgs[i].isSelected() ? '1' : '0';
                    }
                    String cacheData = new String(c);
                    // Nothing selected encodes as "000000" and is rejected with a toast.
                    if (cacheData.equals("000000")) {
                        hite("答案不能为空");
                        return;
                    }
                    // The answer is stored locally before the upload starts, so it stays stored
                    // even if the upload fails.
                    Act.current.setAnswer(iApp.getEachDBManager(), cacheData);
                    List<CenterAnswer> answers = new ArrayList<>();
                    CenterAnswer cm = new CenterAnswer(Act.current.getContent().getContentId(), cacheData);
                    answers.add(cm);
                    Gson gs = new Gson();
                    // Gson turns the answer list into JSON text. Reparsing it as a JSONArray nests
                    // it in the payload as an array rather than as a quoted string.
                    String answersStr = gs.toJson(answers);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        JSONArray jsonArr = new JSONArray(answersStr);
                        jsonObject.put("actId", Act.current.getActId());
                        jsonObject.put("answers", jsonArr);
                        // act.json has a fixed name in the lesson folder, so each submit
                        // overwrites the previous payload.
                        Utils.writeFile(lessonPath + "/act.json", jsonObject.toString());
                    } catch (JSONException e) {
                        hite("意外错误");
                        return;
                    }
                    List<File> files = new ArrayList<>();
                    files.add(new File(lessonPath + "/act.json"));
                    // Mode 0 means no reply image, so a successful upload copies no files.
                    SubmitAnswer(files, 0);
                }
            });
        } else if (Act.current.getContent().getType().equals("3")) {
            // Free-answer question; the score suffix appears only when a score is set.
            actTitle.setText("【主观题】" + (Act.current.getContent().getScore() > 0 ? "  (" + Act.current.getContent().getScore() + "分)" : ""));
            zhuguanLayout.setVisibility(View.VISIBLE);
            // Answer type "2" is an image reply and "1" is a text reply.
            if (Act.current.getContent().getAnswer().getType().equals("2")) {
                answerText.setVisibility(View.GONE);
                answerImg.setVisibility(View.VISIBLE);
                replyFile = lessonPath + "/" + Act.current.getActId() + "_reply.jpg";
                replyFile2 = lessonPath + "/" + Act.current.getActId() + "_reply2.jpg";
                hasReplyFile = false;
                String answer = Act.current.getContent().getAnswer().getData();
                if (canReply) {
                    // A submitted image exists and there is no draft: the draft starts as a copy
                    // of the submitted file, so edits never touch replyFile.
                    if (answer != null && !TextUtils.isEmpty(answer) && (Act.current.getContent().getCacheData() == null || TextUtils.isEmpty(Act.current.getContent().getCacheData()))) {
                        File reply = new File(replyFile);
                        if (reply.exists()) {
                            Utils.copyFile(replyFile, replyFile2);
                            Bitmap bitmap = BitmapFactory.decodeFile(replyFile);
                            Utils.setImgHight(answerImg, iApp, replyFile);
                            if (bitmap != null) {
                                answerImg.setImageBitmap(bitmap);
                                hasReplyFile = true;
                            }
                        } else {
                            if (answer != null && !TextUtils.isEmpty(answer)) {
                                // Mode 1 makes downImg copy the downloaded replyFile to replyFile2
                                // once it arrives.
                                downImg(answerImg, reply, answer.split("\\.")[0], 1);
                            }
                        }
                    } else {
                        // A draft is cached, or there is no submitted answer: the draft file is
                        // shown first.
                        File reply2 = new File(replyFile2);
                        if (reply2.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(replyFile2);
                            Utils.setImgHight(answerImg, iApp, replyFile2);
                            if (bitmap != null) {
                                answerImg.setImageBitmap(bitmap);
                                hasReplyFile = true;
                            }
                        } else {
                            // No draft file: fall back to the submitted image, copying it into the
                            // draft or downloading it.
                            if (answer != null && !TextUtils.isEmpty(answer)) {
                                File reply = new File(replyFile);
                                if (reply.exists()) {
                                    Utils.copyFile(replyFile, replyFile2);
                                    Bitmap bitmap = BitmapFactory.decodeFile(replyFile);
                                    Utils.setImgHight(answerImg, iApp, replyFile);
                                    if (bitmap != null) {
                                        answerImg.setImageBitmap(bitmap);
                                        hasReplyFile = true;
                                    }
                                } else {
                                    if (answer != null && !TextUtils.isEmpty(answer)) {
                                        downImg(answerImg, reply, answer.split("\\.")[0], 1);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Read-only: the draft is discarded and only the submitted image is shown.
                    File reply2 = new File(replyFile2);
                    if (reply2.exists()) {
                        reply2.delete();
                    }
                    // Nothing is shown when there is neither a stored answer name nor a local
                    // submitted file.
                    if (!((answer != null && !TextUtils.isEmpty(answer)) || new File(replyFile).exists()))
                        ;
                    else {
                        File reply = new File(replyFile);
                        if (!reply.exists()) {
                            if (answer != null && !TextUtils.isEmpty(answer)) {
                                // Mode 0: no draft copy is made after download, since the reply
                                // can no longer change.
                                downImg(answerImg, reply, answer.split("\\.")[0], 0);
                            }
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeFile(replyFile);
                            Utils.setImgHight(answerImg, iApp, replyFile);
                            if (bitmap != null) {
                                answerImg.setImageBitmap(bitmap);
                                hasReplyFile = true;
                            }
                        }
                    }
                }
                answerImg.setOnClickListener(this);
                choosePic.setOnClickListener(this);
                corp.setOnClickListener(this);
                draw.setOnClickListener(this);
                roll.setOnClickListener(this);
            } else if (Act.current.getContent().getAnswer().getType().equals("1")) {
                // Text reply: the image views and the picker are hidden.
                hasReply = false;
                answerImg.setVisibility(View.GONE);
                answerText.setVisibility(View.VISIBLE);
                choosePic.setVisibility(View.GONE);
                String answer = Act.current.getContent().getAnswer().getData();
                if (canReply) {
                    if (answer != null && !TextUtils.isEmpty(answer) && (Act.current.getContent().getCacheData() == null || TextUtils.isEmpty(Act.current.getContent().getCacheData()))) {
                        // The submitted text is shown only when no draft is cached; otherwise the
                        // cached draft text fills the box.
                        answerText.setText(answer);
                    } else {
                        answerText.setText(Act.current.getContent().getCacheData());
                    }
                    // Set even when both sources are empty, which shows the submit button; the
                    // submit handler rejects empty text.
                    hasReply = true;
                } else {
                    if (answer != null && !TextUtils.isEmpty(answer)) {
                        answerText.setText(answer);
                        hasReply = true;
                    }
                }
                answerText.setEnabled(canReply);
                answerText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String cacheData = answerText.getText().toString();
                        Act.current.getContent().setCache(iApp.getEachDBManager(), cacheData, Act.current.getActId());
                        if (cacheData != null && !TextUtils.isEmpty(cacheData)) {
                            hasReply = true;
                        }
                    }
                });
            }
            // Read-only with a notation file name: the file is downloaded if missing, and "look"
            // opens it. A tap before the download has finished does nothing.
            if (!canReply && Utils.isNoEmpty(Act.current.getContent().getNotation())) {
                final File notationFile = new File(lessonPath + "/" + Act.current.getContent().getNotation());
                if (!notationFile.exists()) {
                    MyHttpUtils.getInstance().downFile(Act.current.getContent().getNotation().split("\\.")[0], notationFile, null, iApp, null, new MyHttpUtils.OnListener() {
                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                }
                look.setVisibility(View.VISIBLE);
                look.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notationFile.exists()) {
                            Intent intent = new Intent(ActActivityAB.this, ImageViewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("file", notationFile.getAbsolutePath());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });
            } else {
                look.setVisibility(View.GONE);
            }
            // The crop, draw and rotate tools only make sense once a reply image exists.
            if (hasReplyFile) {
                corp.setVisibility(View.VISIBLE);
                draw.setVisibility(View.VISIBLE);
                roll.setVisibility(View.VISIBLE);
            } else {
                corp.setVisibility(View.GONE);
                draw.setVisibility(View.GONE);
                roll.setVisibility(View.GONE);
            }
            if (!canReply && Act.current.getVisibleCorrect() != 0) {
                zhuguanCorrectTv.setVisibility(View.VISIBLE);
                zhuguanScore.setVisibility(View.VISIBLE);
                if (Act.current.getContent().getScore() > 0) {
                    // Correct type "1" is reference text and "2" is a reference image file.
                    if (Act.current.getContent().getCorrect().getType().equals("1")) {
                        correctImg.setVisibility(View.GONE);
                        correctTv.setVisibility(View.VISIBLE);
                        zhuguanCorrectTv.setText("参考答案: ");
                        correctTv.setText(Act.current.getContent().getCorrect().getData());
                        zhuguanScore.setText("得分：" + Act.current.getContent().getGotScore());
                    } else if (Act.current.getContent().getCorrect().getType().equals("2")) {
                        correctTv.setVisibility(View.GONE);
                        correctImg.setVisibility(View.VISIBLE);
                        zhuguanCorrectTv.setText("参考答案: ");
                        zhuguanScore.setText("得分：" + Act.current.getContent().getGotScore());
                        if (Act.current.getContent().getCorrect().getData() != null && !TextUtils.isEmpty(Act.current.getContent().getCorrect().getData())) {
                            correctSetImg();
                        }
                    }
                    // The content title is shown after the 评语 label when present.
                    if (Act.current.getContent().getTitle() != null && !TextUtils.isEmpty(Act.current.getContent().getTitle())) {
                        marks.setVisibility(View.VISIBLE);
                        marks.setText("评语:" + Act.current.getContent().getTitle());
                    }
                }
            } else {
                correctImg.setVisibility(View.GONE);
                correctTv.setVisibility(View.GONE);
                zhuguanCorrectTv.setVisibility(View.GONE);
                zhuguanScore.setVisibility(View.GONE);
                marks.setVisibility(View.GONE);
            }
            // && binds tighter than ||, so submit is hidden when replies are closed or when there
            // is neither a text nor an image reply.
            submitBtn.setVisibility(!hasReply && !hasReplyFile || !canReply ? View.GONE : View.VISIBLE);
            if (!canReply) {
                corp.setVisibility(View.GONE);
                draw.setVisibility(View.GONE);
                roll.setVisibility(View.GONE);
                choosePic.setVisibility(View.GONE);
                // Without an image, the empty reply view is disabled, so tapping it cannot open
                // the picker.
                if (!(hasReplyFile)) {
                    answerImg.setEnabled(false);
                }
            }
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if ((hasReply || hasReplyFile)) {
                            if (Act.current.getContent().getAnswer().getType().equals("2")) {
                                // The upload sends the draft file itself (<actId>_reply2.jpg), and
                                // that name becomes the stored answer.
                                String fileName = Act.current.getActId() + "_reply2.jpg";
                                Act.current.setAnswer(iApp.getEachDBManager(), fileName);
                                List<CenterAnswer> answers = new ArrayList<>();
                                CenterAnswer cm = new CenterAnswer(Act.current.getContent().getContentId(), fileName);
                                answers.add(cm);
                                Gson gs = new Gson();
                                String answersStr = gs.toJson(answers);
                                JSONObject jsonObject = new JSONObject();
                                JSONArray jsonArr = new JSONArray(answersStr);
                                jsonObject.put("actId", Act.current.getActId());
                                jsonObject.put("answers", jsonArr);
                                Utils.writeFile(lessonPath + "/act.json", jsonObject.toString());
                                List<File> files = new ArrayList<>();
                                files.add(new File(lessonPath + "/act.json"));
                                files.add(new File(lessonPath + "/" + fileName));
                                // Mode 1 makes a successful upload copy the draft over replyFile.
                                SubmitAnswer(files, 1);
                            } else if (Act.current.getContent().getAnswer().getType().equals("1")) {
                                // Reads the box directly, since hasReply can be true while the
                                // text is empty.
                                String answer = answerText.getText().toString();
                                if (answer != null && !TextUtils.isEmpty(answer)) {
                                    Act.current.setAnswer(iApp.getEachDBManager(), answer);
                                    List<CenterAnswer> answers = new ArrayList<>();
                                    CenterAnswer cm = new CenterAnswer(Act.current.getContent().getContentId(), answer);
                                    answers.add(cm);
                                    Gson gs = new Gson();
                                    String answersStr = gs.toJson(answers);
                                    JSONObject jsonObject = new JSONObject();
                                    JSONArray jsonArr = new JSONArray(answersStr);
                                    jsonObject.put("actId", Act.current.getActId());
                                    jsonObject.put("answers", jsonArr);
                                    Utils.writeFile(lessonPath + "/act.json", jsonObject.toString());
                                    List<File> files = new ArrayList<>();
                                    files.add(new File(lessonPath + "/act.json"));
                                    SubmitAnswer(files, 0);
                                } else {
                                    hite("答案不能为空!");
                                }
                            }
                        } else {
                            hite("答案不能为空");
                        }
                    } catch (JSONException e) {
                        // Raised by the JSONArray or put calls in either branch; nothing is
                        // uploaded in that case.
                        hite("意外错误");
                    }
                }
            });
        }
    }

    /**
     * Compresses the picked bitmap off the UI thread with comp(). The view and draft cache are
     * updated through runOnUiThread once the file write below completes. With
     * no executorService the runnable never runs and nothing is saved.
     */
    private void doFile(final Bitmap tmpImg, final File file) {
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // comp re-encodes and downsamples before anything is written to disk.
                    Bitmap bitmap = comp(tmpImg);
                    // createNewFile does nothing if the draft exists; the stream below truncates
                    // it anyway.
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    // The view and flag updates happen only after the file is fully written, so
                    // setReplyBitmap sizes the view from the new draft.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setReplyBitmap(bitmap);
                            String filename = Act.current.getActId() + "_reply.jpg";
                            Act.current.getContent().setCache(iApp.getEachDBManager(), filename, Act.current.getActId());
                            hasReplyFile = true;
                        }
                    });
                } catch (IOException e) {
                    // On a write failure the loading placeholder set by the caller stays, and no
                    // draft is cached.
                    e.printStackTrace();
                }
            }
        };
        if (MainActivity.executorService != null) {
            MainActivity.executorService.execute(runnable);
        }
    }

    /**
     * Returns a smaller copy for a reply image. The bitmap is first encoded to JPEG in memory,
     * then decoded again with a sample size chosen from its dimensions.
     */
    private Bitmap comp(Bitmap image) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Encodings above 1536 KB are redone at quality 80 to cut the bytes held in memory.
        if (baos.toByteArray().length / 1024 > 1536) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // Bounds-only decode: it fills outWidth and outHeight without allocating pixels.
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 600f;
        float ww = 480f;
        int be = 1;
        // Samples by the longer side against 480 wide by 600 high. 1920x1080 gives 1920/480 = 4. A
        // square image matches neither branch and keeps factor 1.
        if (w > h && w > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        // Guards against a factor of 0, which truncation can't produce here but an empty decode
        // could.
        if (be <= 0) be = 1;
        newOpts.inSampleSize = be;
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha, which is fine for a JPEG.
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        // A fresh stream is needed because the bounds decode consumed the first one.
        isBm = new ByteArrayInputStream(baos.toByteArray());
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        return bitmap;
    }


    private void correctSetImg() {
        // The reference image name comes from the correct data and is looked up in the lesson
        // folder.
        final File file = new File(lessonPath + "/" + Act.current.getContent().getCorrect().getData());
        if (file.exists()) {
            Utils.setImgHight(correctImg, iApp, file.getAbsolutePath());
            Glide.with(this).load(file).error(R.drawable.pic_loading).placeholder(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(correctImg);
        } else {
            // Missing locally: downloaded by the name before the first dot, with no draft copy.
            downImg(correctImg, file, Act.current.getContent().getCorrect().getData().split("\\.")[0], 0);
        }
        correctImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActActivityAB.this, ImageViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("file", file.getAbsolutePath());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Sizes the view from the replyFile2 path, so callers must have written the draft before
     * calling. It also reveals submit and the edit tools.
     */
    private void setReplyBitmap(Bitmap bitmap) {
        Utils.setImgHight(answerImg, iApp, replyFile2);
        answerImg.setImageBitmap(bitmap);
        submitBtn.setVisibility(View.VISIBLE);
        corp.setVisibility(View.VISIBLE);
        draw.setVisibility(View.VISIBLE);
        roll.setVisibility(View.VISIBLE);
    }

    private void downImg(ImageView img, File file, String id, int zhuguan) {
        // id is the server-side name and file the local destination.
        MyHttpUtils.getInstance().downFile(id, file, null, iApp, null, new MyHttpUtils.OnListener() {
            @Override
            public void onSuccess(String result) {
                // Mode 1 is for reply images: the fresh download is duplicated into the draft so
                // editing can start from it.
                if (zhuguan == 1) {
                    Utils.copyFile(replyFile, replyFile2);
                }
                // View and Glide work is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.setImgHight(img, iApp, file.getAbsolutePath());
                        Glide.with(ActActivityAB.this).load(file).error(R.drawable.pic_loading).placeholder(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
                    }
                });
            }

            @Override
            public void onFailed() {
                // A failed download deletes the partial file, so the exists() checks on the next
                // open try the download again.
                file.delete();
            }
        });
    }

    /**
     * Finds the current lesson in the course list and returns the entry after it. It returns null
     * when the lesson is last or not in the list.
     */
    private Lesson getNextLesson() {
        Map<Integer, String> periodStaMap = DataModule.instance.getPeriodStaMap();
        List<Lesson> lessons = Course.current.getLessons(iApp.getEachDBManager(), 1, periodStaMap);
        for (int i = 0; i < lessons.size(); i++) {
            if (lessons.get(i).getLessonId().equals(Lesson.current.getLessonId())) {
                if (i + 1 < lessons.size()) {
                    return lessons.get(i + 1);
                }
            }
        }
        return null;
    }

    private void SubmitAnswer(final List<File> files, final int zhuGuan) {
        // Posts to the school server address held by the application.
        String url = String.format("http://%s/student/answer", iApp.getSchoolIp());
        Map<String, File> fileMap = new HashMap<>();
        for (int i = 0; i < files.size(); i++) {
            // Each file is keyed by its last path segment, e.g. ".../act.json" becomes "act.json".
            // Two files with the same name would keep only the later one.
            String[] fileStr = files.get(i).getAbsolutePath().split("/");
            String fileName = fileStr[fileStr.length - 1];
            fileMap.put(fileName, files.get(i));
        }
        MyHttpUtils.getInstance().post(url, iApp, this, fileMap, new MyHttpUtils.OnListener() {
            @Override
            public void onSuccess(String result) {
                if (zhuGuan == 1) {
                    // Only after a confirmed upload does the submitted copy become the draft's
                    // content.
                    Utils.copyFile(replyFile2, replyFile);
                }
                // Results go through handler, so the toast and finish() run in handleMessage.
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onFailed() {
                handler.sendEmptyMessage(1);
            }
        });
    }

    private void subActReaded() {
        // Reports reading only once: isSub 0 triggers the request, and success records it. A
        // failure leaves isSub unchanged, so the next open tries again.
        if (Act.current.getIsSub() == 0) {
            List<String> actIds = new ArrayList<>();
            actIds.add(Act.current.getActId());
            Gson gs = new Gson();
            String actIdsStr = gs.toJson(actIds);
            JSONArray jsonArr = null;
            try {
                jsonArr = new JSONArray(actIdsStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The JSON array's text form, e.g. ["a1"], is placed in the act_id query value.
            String url = String.format("http://%s/student/subReaded?act_id=%s", iApp.getSchoolIp(), jsonArr);
            MyHttpUtils.getInstance().get(url, iApp, this, new MyHttpUtils.OnListener() {
                @Override
                public void onSuccess(String result) {
                    Act.current.setSub(iApp.getEachDBManager());
                }

                @Override
                public void onFailed() {
                }
            });
        }
    }

    /**
     * Created during field initialisation on the main thread, so toasts requested through hite are
     * shown there even when hite is called from another thread.
     */
    private Handler hiteHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            String hite = (String) message.obj;
            Toast.makeText(getApplicationContext(), hite, Toast.LENGTH_LONG).show();
        }
    };

    public void hite(String str) {
        Message message = hiteHandler.obtainMessage();
        message.obj = str;
        hiteHandler.sendMessage(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker library sees every result first; its gallery flow reports through its own
        // callback.
        imagePicker.onActivityResult(this, requestCode, resultCode, data);
        try {
            // Only codes 1 to 4 are handled here; cancelled results are ignored.
            if (requestCode < 1 || requestCode > 4) {
                return;
            }
            if (resultCode != RESULT_OK) {
                return;
            }
            Uri uri = data != null ? data.getData() : null;
            if (requestCode == 1 || requestCode == 2) {
                if (requestCode == 2) {
                    ContentResolver resolver = getContentResolver();
                    try {
                        // Full-size bitmap from the returned content URI. doFile compresses and
                        // saves it in the background, and it sets hasReplyFile itself, hence the
                        // early return.
                        Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
                        if (originalBitmap != null) {
                            File temp = new File(replyFile2);
                            answerImg.setImageResource(R.drawable.pic_loading);
                            doFile(originalBitmap, temp);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                } else {
                    // Code 1 is the camera, which wrote straight to replyFile2 through
                    // EXTRA_OUTPUT. The file is rewritten in place before display.
                    final File temp = new File(replyFile2);
                    answerImg.setImageResource(R.drawable.pic_loading);
                    Bitmap bitmap = ImageCompereUtils.rotaingImageView(temp.getAbsolutePath());
                    ImageCompereUtils.compressImg(bitmap, temp);
                    setReplyBitmap(BitmapFactory.decodeFile(replyFile2));
                    // The cache holds the reply file name as a marker that a draft exists;
                    // onCreate reads it to prefer replyFile2.
                    String cacheData = Act.current.getActId() + "_reply.jpg";
                    Act.current.getContent().setCache(iApp.getEachDBManager(), cacheData, Act.current.getActId());
                }
            } else {
                // Codes 3 (crop) and 4 (draw) have already written replyFile2, so it is only
                // reloaded and cached.
                setReplyBitmap(BitmapFactory.decodeFile(replyFile2));
                String cacheData = Act.current.getActId() + "_reply.jpg";
                Act.current.getContent().setCache(iApp.getEachDBManager(), cacheData, Act.current.getActId());
            }
            hasReplyFile = true;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void showDialog(boolean showFormer) {
        try {
            edialog = new Dialog(this, R.style.Dialog_FS);
            View dialogCustomView = LayoutInflater.from(this).inflate(R.layout.zhuguan_pic_dialog, null);
            TextView cancel = (TextView) dialogCustomView.findViewById(R.id.cancel);
            TextView camera = (TextView) dialogCustomView.findViewById(R.id.camera);
            TextView album = (TextView) dialogCustomView.findViewById(R.id.album);
            TextView blank = (TextView) dialogCustomView.findViewById(R.id.blank);
            TextView former = (TextView) dialogCustomView.findViewById(R.id.former);
            // "former" offers the material image as a base, used when the material is an image.
            former.setVisibility(showFormer ? View.VISIBLE : View.GONE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edialog.dismiss();
                }
            });
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the camera permission for the app package. Without it only a toast
                    // appears and the dialog stays open.
                    if ((getPackageManager().checkPermission(Manifest.permission.CAMERA, "cn.cyronex.iat")) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        Uri imageUri = null;
                        if (Build.VERSION.SDK_INT >= 24) {
                            imageUri = FileProvider.getUriForFile(ActActivityAB.this, "cn.cyronex.iat.FileProvider", new File(replyFile2));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            imageUri = Uri.fromFile(new File(replyFile2));
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, 1);
                        edialog.dismiss();
                    } else {
                        Toast.makeText(ActActivityAB.this, "摄像头启动失败，请尝试在手机应用权限管理中打开权限", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            album.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imagePicker.startGallery(ActActivityAB.this, new ImagePicker.Callback() {
                        @Override
                        public void onPickImage(Uri imageUri) {
                            File temp = new File(replyFile2);
                            // The old draft is removed before the picked image is written in its
                            // place.
                            if (temp.exists()) temp.delete();
                            String path = imageUri.getPath();
                            Bitmap bitmap = ImageCompereUtils.rotaingImageView(path);
                            ImageCompereUtils.compressImg(bitmap, temp);
                            answerImg.setImageResource(R.drawable.pic_loading);
                            setReplyBitmap(BitmapFactory.decodeFile(replyFile2));
                            String cacheData = Act.current.getActId() + "_reply.jpg";
                            Act.current.getContent().setCache(iApp.getEachDBManager(), cacheData, Act.current.getActId());
                            hasReplyFile = true;
                        }
                    });
                    edialog.dismiss();
                }
            });
            blank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Creates a 1920x1080 light grey (230,230,230) canvas, saves it as the
                        // draft at JPEG quality 90, then opens the drawing screen on it with
                        // request code 4.
                        int w = 1920;
                        int h = 1080;
                        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                        Bitmap newb = Bitmap.createBitmap(w, h, conf);
                        Canvas canvas = new Canvas(newb);
                        canvas.drawARGB(255, 230, 230, 230);
                        File temp = new File(replyFile2);
                        temp.createNewFile();
                        FileOutputStream fos = new FileOutputStream(temp);
                        try {
                            newb.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        setReplyBitmap(newb);
                        String cacheData = Act.current.getActId() + "_reply.jpg";
                        Act.current.getContent().setCache(iApp.getEachDBManager(), cacheData, Act.current.getActId());
                        hasReplyFile = true;
                        edialog.dismiss();
                        Intent intent = new Intent(ActActivityAB.this, DrawImageActivity.class);
                        intent.putExtra("replyFile", replyFile2);
                        startActivityForResult(intent, 4);
                    } catch (IOException e) {
                        Toast.makeText(ActActivityAB.this, "创建文件失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            former.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Copies the material image into the draft so the student draws on top of
                        // it. If the image cannot be decoded, for example because it is not
                        // downloaded yet, a toast appears instead.
                        Bitmap bmp = BitmapFactory.decodeFile(previewFile);
                        if (bmp == null) {
                            Toast.makeText(ActActivityAB.this, "原图未加载成功，稍后重试！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File temp = new File(replyFile2);
                        temp.createNewFile();
                        FileOutputStream fos = new FileOutputStream(temp);
                        try {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        setReplyBitmap(bmp);
                        String cacheData = Act.current.getActId() + "_reply.jpg";
                        Act.current.getContent().setCache(iApp.getEachDBManager(), cacheData, Act.current.getActId());
                        hasReplyFile = true;
                        edialog.dismiss();
                        Intent intent = new Intent(ActActivityAB.this, DrawImageActivity.class);
                        intent.putExtra("replyFile", replyFile2);
                        startActivityForResult(intent, 4);
                    } catch (IOException e) {
                        Toast.makeText(ActActivityAB.this, "创建文件失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            edialog.setContentView(dialogCustomView);
            edialog.setCanceledOnTouchOutside(true);
            edialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle bundle;
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.favorite3:
                // Flips the favorite flag: 0 becomes 1 and anything else becomes 0. The icon is
                // then redrawn from the updated value.
                Lesson.current.updateFavoriteActs(Act.current, Act.current.getIsFavorite() == 0 ? 1 : 0, iApp.getEachDBManager());
                favorite3.setImageResource(Act.current.getIsFavorite() == 1 ? R.drawable.favorited_act : R.drawable.favorite_act_no);
                break;
            case R.id.act_data_iv:
                intent = new Intent();
                intent.setClass(this, ImageViewActivity.class);
                bundle = new Bundle();
                bundle.putString("file", previewFile);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.choose_pic:
                // The "former" choice is offered only when the material is an image (type "2").
                showDialog(Act.current.getContent().getData().getType().equals("2"));
                break;
            case R.id.answer_img:
                // While replies are open, tapping shows the draft, then the submitted image, or
                // opens the picker when neither exists. Read-only shows only the submitted image.
                if (canReply) {
                    if ((new File(replyFile2)).exists()) {
                        intent = new Intent();
                        intent.setClass(this, ImageViewActivity.class);
                        bundle = new Bundle();
                        bundle.putString("file", replyFile2);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if ((new File(replyFile)).exists()) {
                        intent = new Intent();
                        intent.setClass(this, ImageViewActivity.class);
                        bundle = new Bundle();
                        bundle.putString("file", replyFile);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        showDialog(Act.current.getContent().getData().getType().equals("2"));
                    }
                } else {
                    if ((new File(replyFile)).exists()) {
                        intent = new Intent();
                        intent.setClass(this, ImageViewActivity.class);
                        bundle = new Bundle();
                        bundle.putString("file", replyFile);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.corp:
                // The crop app reads a temporary copy and writes its output to replyFile2, so the
                // draft is both source and target only through that copy. onDestroy deletes the
                // copy.
                String tmpImg = lessonPath + "/_reply_tmp.jpg";
                Utils.copyFile(replyFile2, tmpImg);
                Intent intent1 = new Intent("com.android.camera.action.CROP");
                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri url = null;
                if (Build.VERSION.SDK_INT >= 24) {
                    intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    url = FileProvider.getUriForFile(this, "cn.cyronex.iat.FileProvider", new File(tmpImg));
                } else {
                    url = Uri.fromFile(new File(tmpImg));
                }
                intent1.setDataAndType(url, "image/*");
                intent1.putExtra("s_crop", "true");
                intent1.putExtra("return-data", false);
                // The crop output goes to replyFile2 as a file URI; the result arrives as code 3.
                intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(replyFile2)));
                intent1.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(intent1, 3);
                break;
            case R.id.draw:
                final Intent intent2 = new Intent(this, DrawImageActivity.class);
                intent2.putExtra("replyFile", replyFile2);
                startActivityForResult(intent2, 4);
                break;
            case R.id.roll:
                // Rotation runs synchronously and overwrites the draft; message 2 then redraws
                // answerImg from the file.
                doRotate(90);
                handler.sendEmptyMessage(2);
                break;
        }
    }

    /**
     * Each call decodes, rotates and re-encodes the draft at JPEG quality 90, so repeated turns
     * compress it again every time.
     */
    public void doRotate(int currentRotate) {
        Bitmap temp = BitmapFactory.decodeFile(replyFile2);
        Bitmap bitmap = rotatePicture(temp, currentRotate);
        saveBmpToPath(bitmap, replyFile2);
    }

    public Bitmap rotatePicture(Bitmap bitmap, int degree) {
        Matrix m = new Matrix();
        m.postRotate(degree);
        // With filtering on, a 90-degree turn swaps the sides, so 1920x1080 becomes 1080x1920.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), m, true);
    }

    /**
     * Returns false for a null bitmap or path, or when opening or encoding fails. Otherwise it
     * returns compress()'s result. The stream is closed in all cases.
     */
    public boolean saveBmpToPath(Bitmap bmp, String driPath) {
        if (bmp == null || driPath == null) {
            return false;
        }
        boolean result = false;
        File dirFile = new File(driPath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dirFile);
            result = bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Holds the activity weakly and does its work only while the activity is still reachable.
     * Codes: 1 upload failed, 2 redraw the draft, 3 upload succeeded and close.
     */
    private class MyHandler extends Handler {
        private WeakReference<ActActivityAB> activityWeakReference;

        public MyHandler(ActActivityAB activity) {
            activityWeakReference = new WeakReference<ActActivityAB>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActActivityAB activityAB = activityWeakReference.get();
            if (activityAB != null) {
                if (msg.what == 2) {
                    answerImg.setImageBitmap(BitmapFactory.decodeFile(replyFile2));
                }
                if (msg.what == 1) {
                    Toast.makeText(ActActivityAB.this, "提交失败，老师已对你的答案批阅或网络错误！", Toast.LENGTH_SHORT).show();
                }
                if (msg.what == 3) {
                    Toast.makeText(ActActivityAB.this, "提交成功！", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temporary crop copy left by the corp tool.
        String tmpImg = lessonPath + "/_reply_tmp.jpg";
        Utils.deleteDir(new File(tmpImg));
        // Clears the shared current activity, so code that runs later must not expect Act.current
        // to be set.
        Act.current = null;
        // Drops pending result and redraw messages so none arrive after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

}
