/*
 * Drives a compose screen for a new question or article, with the "state" intent extra choosing
 * the mode. Labels for the current team are fetched into an expandable list shown in a popup, and
 * each chosen label appears as a removable chip whose id is collected in ids. Body text and images
 * are EditItem entries in the rich editor. On submit, the title, label and summary checks run, the
 * items' HTML is written to a temp file, and the file is posted with the form fields. Network and
 * validation outcomes reach the UI only as integer codes sent to MyHandler.
 */
package cn.cyronex.iat.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.R;
import cn.cyronex.iat.community.bean.Chapter;
import cn.cyronex.iat.community.bean.Label;
import cn.cyronex.iat.community.bean.Team;
import cn.cyronex.iat.community.html2.EditItem;
import cn.cyronex.iat.community.html2.XCRichEditor;
import cn.cyronex.iat.community.html2.XCRichEditorAdapter;
import cn.cyronex.iat.interaction.common.ImageViewActivity;
import cn.cyronex.iat.interaction.utils.ImageCompereUtils;
import cn.cyronex.iat.utils.ChangeEvent;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.linchaolong.android.imagepicker.ImagePicker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizArtEditActivity extends AppCompatActivity {

    @InjectView(R.id.img_back)
    ImageView backButton;
    @InjectView(R.id.add_type)
    TextView addTypeView;
    @InjectView(R.id.submit)
    TextView submitButton;
    @InjectView(R.id.question_title)
    EditText questionTitleEdit;
    @InjectView(R.id.add_label)
    TextView addLabelButton;
    @InjectView(R.id.label_sv)
    LinearLayout labelContainer;
    @InjectView(R.id.article_abstract)
    EditText articleAbstractEdit;
    @InjectView(R.id.add_pic)
    ImageView addPicButton;
    /**
     * Popup that hosts labelListView; it drops down below labelContainer when the add-label button
     * is tapped.
     */
    private PopupWindow popupWindow;
    private LabelListAdapter adapter;
    private ExpandableListView labelListView;
    @InjectView(R.id.richEdit)
    XCRichEditor richEditor;

    /**
     * Flattened label tree filled by syncLabels. The same list object is handed to
     * LabelListAdapter, so appending here and then sending message 10 is how new groups appear.
     */
    private List<Chapter> chapters = new ArrayList<>();
    /**
     * The add-picture choice dialog, kept in a field so each of its button listeners can dismiss
     * it.
     */
    private Dialog edialog;
    private ImagePicker imagePicker;
    /**
     * Path the camera is asked to write to. It is set just before the capture intent and read back
     * in onActivityResult for request code 1.
     */
    private String tmpPath;
    /**
     * Scratch folder under the user data path that holds camera shots, compressed gallery picks
     * and article.html.
     */
    private String tmpImgPath;
    /**
     * Mode from the intent extra: "quiz" hides the abstract and posts a QUESTION, and any other
     * value is treated as an article.
     */
    private String state;
    private IatApplication iApp;
    /**
     * Ids of the labels currently shown as chips, in the order picked; the add and delete
     * listeners keep it in step with labelContainer.
     */
    private List<String> ids;

    /**
     * Counts a weighted length one character at a time: a character whose UTF-8 form is three
     * bytes (most Chinese characters) adds 2, and any other adds 1. The text passes when the total
     * is at most 600. For "你好ab" the count is 2+2+1+1 = 6. 300 Chinese characters reach exactly
     * 600 and pass, while 301 give 602 and fail. An empty string counts 0 and passes.
     */
    private boolean getLimitSummary(String questionAbstract) {
        int a = 0;
        for (int i = 0; i < questionAbstract.length(); i++) {
            String str = questionAbstract.substring(i, i + 1);
            try {
                if (str.getBytes("utf-8").length == 3) {
                    a = a + 2;
                } else {
                    a++;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return a <= 600;
    }

    /**
     * Uses the same weighted count as getLimitSummary with a cap of 100. 50 Chinese characters
     * give 100 and pass, while 51 give 102 and fail, matching the 50-character message shown on
     * submit; 100 ASCII letters also pass.
     */
    private boolean getLimitTitle(String title) {
        int a = 0;
        for (int i = 0; i < title.length(); i++) {
            String str = title.substring(i, i + 1);
            try {
                if (str.getBytes("utf-8").length == 3) {
                    a = a + 2;
                } else {
                    a++;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return a <= 100;
    }

    /**
     * Builds a new full-screen dialog on each call with cancel, camera and album choices. The
     * camera path finishes in onActivityResult under request code 1, while the album path finishes
     * inside the ImagePicker callback. Both end by adding to the editor a type-1 EditItem whose
     * content is a local image file path.
     */
    private void showDialog() {
        edialog = new Dialog(this, R.style.Dialog_FS);
        View view = LayoutInflater.from(this).inflate(R.layout.edit_pic_dialog, null);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        TextView take = (TextView) view.findViewById(R.id.camera);
        TextView choose = (TextView) view.findViewById(R.id.album);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edialog.dismiss();
            }
        });
        take.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks whether this package holds the camera permission; without it, no capture
                // intent is sent and a toast points the user to the permission settings.
                int checkPermission = QuizArtEditActivity.this.getPackageManager().checkPermission("android.permission.CAMERA", "cn.cyronex.iat");
                if (checkPermission != 0) {//-1没开权限   0已开启权限
                    Toast.makeText(QuizArtEditActivity.this, "摄像头启动失败，请尝试在手机应用权限管理中打开权限", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A millisecond timestamp gives each capture its own file name, so earlier shots
                // in the scratch folder are kept.
                tmpPath = tmpImgPath + "/" + System.currentTimeMillis() + ".jpg";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri;
                if (Build.VERSION.SDK_INT >= 24) {
                    uri = FileProvider.getUriForFile(QuizArtEditActivity.this, "cn.cyronex.iat.FileProvider", new File(tmpPath));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(new File(tmpPath));
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // Request code 1 is the value onActivityResult checks to recognise a camera
                // result.
                startActivityForResult(intent, 1);
                edialog.dismiss();
            }
        });
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback fires only because onActivityResult forwards every result to
                // imagePicker first.
                imagePicker.startGallery(QuizArtEditActivity.this, new ImagePicker.Callback() {
                    @Override
                    public void onPickImage(Uri imageUri) {
                        // The picked image is not used where it lies. It goes through
                        // rotaingImageView and is compressed into a new timestamped file in the
                        // scratch folder, and that copy's path becomes the editor item.
                        File file = new File(tmpImgPath + "/" + System.currentTimeMillis() + ".jpg");
                        if (file.exists()) {
                            file.delete();
                        }
                        ImageCompereUtils.compressImg(ImageCompereUtils.rotaingImageView(imageUri.getPath()), file);
                        EditItem item = new EditItem();
                        item.setType(1);
                        item.setContent(file.getAbsolutePath());
                        richEditor.addImage(item);
                    }
                });
                edialog.dismiss();
            }
        });

        edialog.setContentView(view);
        edialog.setCanceledOnTouchOutside(true);
        edialog.show();
    }

    /**
     * Joins the selected label ids with commas: ["12","7","30"] becomes "12,7,30", and an empty
     * list gives "". It then posts the joined ids with the team id, title, type and HTML file to
     * the school server's articleSave endpoint. The outcome arrives only as handler message 20 on
     * success or -20 on failure.
     */
    private void submitQuestion(File file, List<String> ids, String title, String content) {
        String titles = "";
        for (int i = 0; i < ids.size(); i++) {
            titles += ids.get(i);
            // No comma is added after the last id, so the string never ends with a separator.
            if (i != ids.size() - 1) {
                titles += ",";
            }
        }
        String url = String.format("http://%s/student/articleSave", iApp.getSchoolIp());
        Map<String, Object> param = new HashMap<>();
        param.put("teamId", Team.current.getTeamId());
        param.put("title", title);
        // "CLAZZ" teams never show the label area, so no labels field is sent for them.
        if (!Team.current.getTermId().equals("CLAZZ")) {
            param.put("labels", titles);
        }
        String type;
        // Only articles carry a summary; a question sends title, labels, type and file.
        if (state.equals("art")) {
            type = "ARTICLE";
            param.put("summary", content);
        } else {
            type = "QUESTION";
        }
        param.put("type", type);
        param.put("file",file);
        MyHttpUtils.getInstance().post(url, iApp, this, param, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                QuizArtEditActivity.this.handler.sendEmptyMessage(-20);
            }

            @Override
            public void onSuccess(String result) {
                QuizArtEditActivity.this.handler.sendEmptyMessage(20);
            }
        });
    }

    /**
     * Fetches the team's label tree and flattens it into two levels. The root becomes the first
     * group with no children, each of its subs becomes a further group, and each sub's own subs
     * become that group's child Labels; deeper levels are not read. Results are appended to
     * chapters rather than replacing it, which is why the event handler only calls this while the
     * list is empty.
     */
    private void syncLabels() {
        String url = String.format("http://%s/student/syncLabels?teamId=%s", iApp.getSchoolIp(), Team.current.getTeamId());
        MyHttpUtils.getInstance().get(url, iApp, this, new MyHttpUtils.OnListener() {
            @Override
            public void onFailed() {
                // -10 makes MyHandler toast that label syncing failed.
                handler.sendEmptyMessage(-10);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    String parent_title = "";
                    JSONObject object = new JSONObject(result);
                    JSONObject label = object.optJSONObject("label");
                    Chapter parent = new Chapter();
                    parent_title = label.optString("title");
                    parent.setId(label.optString("id"));
                    parent.setData(parent_title);
                    parent.setLabels(new ArrayList<Label>());
                    chapters.add(parent);
                    // A root without a non-empty subs array leaves chapters holding only the root
                    // group.
                    if (label.has("subs") && label.optJSONArray("subs").length() > 0) {
                        JSONArray subs = label.optJSONArray("subs");
                        for (int i = 0; i < subs.length(); i++) {
                            JSONObject sub_obj = subs.optJSONObject(i);
                            String sub_title = sub_obj.optString("title");
                            Chapter child = new Chapter();
                            child.setData(sub_title);
                            child.setId(sub_obj.optString("id"));
                            List<Label> child_labels = new ArrayList<>();
                            if (sub_obj.has("subs") && sub_obj.optJSONArray("subs").length() > 0) {
                                JSONArray subs_labels = sub_obj.optJSONArray("subs");
                                for (int j = 0; j < subs_labels.length(); j++) {
                                    JSONObject json_label = subs_labels.optJSONObject(j);
                                    String label_title = json_label.optString("title");
                                    Label l = new Label();
                                    l.setId(json_label.optString("id"));
                                    l.setData(label_title);
                                    child_labels.add(l);
                                }
                            }
                            child.setLabels(child_labels);
                            chapters.add(child);
                        }
                    }
                    // The adapter refresh (message 10) is sent for every loaded tree, including a
                    // root-only one.
                    handler.sendEmptyMessage(10);
                } catch (JSONException e) {
                    // Malformed JSON is logged only in debug builds, and no message is sent, so
                    // the user sees neither a refresh nor an error toast.
                    if (iApp.isApkInDebug()) {
                        System.out.println("***AQedit同步标签json");
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded before the result-code check, so ImagePicker sees every result, cancelled ones
        // included, and can run its gallery callback.
        imagePicker.onActivityResult(this, requestCode, resultCode, data);
        // A cancelled or failed capture stops here, and no image item is added.
        if (resultCode != Activity.RESULT_OK)
            return;
        Uri uri = null;
        if (data != null)
            uri = data.getData();
        if (requestCode == 1) {
            //相机
            File file = new File(tmpPath);
            // If nothing was written at tmpPath, no item is added.
            if (!file.exists())
                return;
            else {
                // The captured photo goes through rotaingImageView and is compressed back into the
                // same file. The item is added only if the file still exists afterwards.
                ImageCompereUtils.compressImg(ImageCompereUtils.rotaingImageView(tmpPath), file);
                if (file.exists()) {
                    EditItem item = new EditItem();
                    item.setType(1);
                    item.setContent(file.getAbsolutePath());
                    richEditor.addImage(item);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_art_edit);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Binds the annotated view fields; every step below that touches them depends on this
        // call.
        ButterKnife.inject(this);
        getSupportActionBar().hide();
        imagePicker = new ImagePicker();
        imagePicker.setCropImage(false);
        iApp = (IatApplication) getApplication();
        // Registered here and unregistered in onDestroy, so ChangeEvent delivery lasts only as
        // long as the activity.
        EventBus.getDefault().register(this);
        // The handler must exist before syncLabels runs below, because its callbacks send messages
        // to it.
        handler = new MyHandler(QuizArtEditActivity.this);
        // Callers must pass a "state" extra; a null value would make the equals call below throw.
        state = getIntent().getStringExtra("state");
        if (state.equals("quiz")) {
            articleAbstractEdit.setVisibility(View.GONE);
            addTypeView.setText("新建问题");
        } else {
            articleAbstractEdit.setVisibility(View.VISIBLE);
            addTypeView.setText("新建文章");
        }
        // The scratch folder is created up front so the camera, gallery and submit steps can write
        // into it.
        tmpImgPath = iApp.getUserDataPath() + "/tmp";
        Utils.makeDir(tmpImgPath);
        ids = new ArrayList<>();
        addLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.showAsDropDown(labelContainer, 0, 0);
            }
        });
        // The popup content is an ExpandableListView driven by LabelListAdapter over the shared
        // chapters list.
        View view = LayoutInflater.from(this).inflate(R.layout.label_popview, null);
        labelListView = (ExpandableListView) view.findViewById(R.id.label_listview);
        adapter = new LabelListAdapter(chapters, this);
        labelListView.setAdapter(adapter);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With outside touch, focus and a background all set, a tap outside the popup or the back
        // key dismisses it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int[] location = new int[2];
        labelContainer.getLocationOnScreen(location);
        // "CLAZZ" teams use no labels: the chip row is hidden, no sync is requested, and submit
        // skips the label check.
        if (Team.current.getTermId().equals("CLAZZ")) {
            labelContainer.setVisibility(View.GONE);
        } else {
            syncLabels();
        }
        labelListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean flag = true;
                final Chapter chapter = (Chapter) parent.getExpandableListAdapter().getGroup(groupPosition);
                // A linear scan of ids rejects a label already picked, so the same id is not added
                // twice.
                for (int i = 0; i < ids.size(); i++) {
                    if (ids.get(i).equals(chapter.getId())) {
                        flag = false;
                        Toast.makeText(QuizArtEditActivity.this, "已选择该标签", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                if (flag) {
                    final View labelItem = LayoutInflater.from(QuizArtEditActivity.this).inflate(R.layout.label_item, null, false);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Leaves a 10 px right margin between chips.
                    params.setMargins(0, 0, 10, 0);
                    labelItem.setLayoutParams(params);
                    TextView labelTv = (TextView) labelItem.findViewById(R.id.label_item_tv);
                    labelTv.setText(chapter.getData());
                    ids.add(chapter.getId());
                    // The delete button removes this chip and its id from ids, keeping the two in
                    // step.
                    labelItem.findViewById(R.id.label_item_del).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            labelContainer.removeView(labelItem);
                            ids.remove(chapter.getId());
                        }
                    });
                    // Inserting at index 0 puts the newest chip first.
                    labelContainer.addView(labelItem, 0);
                }
                return true;
            }
        });
        labelListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child taps work like group taps but pick the child Label. Returning false leaves
                // the list view's default child-click handling in place.
                boolean flag = true;
                Chapter chapter = (Chapter) parent.getExpandableListAdapter().getGroup(groupPosition);
                // The group at groupPosition is the Chapter whose labels list holds this child.
                final Label label = (Label) (chapter.getLabels().get(childPosition));
                for (int i = 0; i < ids.size(); i++) {
                    if (ids.get(i).equals(label.getId())) {
                        flag = false;
                        Toast.makeText(QuizArtEditActivity.this, "已选择该标签", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                if (flag) {
                    final View labelItem = LayoutInflater.from(QuizArtEditActivity.this).inflate(R.layout.label_item, null, false);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 10, 0);
                    labelItem.setLayoutParams(params);
                    TextView labelTv = (TextView) labelItem.findViewById(R.id.label_item_tv);
                    labelTv.setText(label.getData());
                    ids.add(label.getId());
                    labelItem.findViewById(R.id.label_item_del).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            labelContainer.removeView(labelItem);
                            ids.remove(label.getId());
                        }
                    });
                    labelContainer.addView(labelItem, 0);
                }
                return false;
            }
        });
        //加载编辑器
        richEditor.setListener(new XCRichEditorAdapter.ComponentAdapterListener() {
            @Override
            public void change(int position, EditText lastEditText) {
                richEditor.setLastEditText(lastEditText);
                richEditor.setLastPosition(position);
            }

            @Override
            public void delete(int position) {
                // Removing the last item simply drops it, and position 0 is left untouched.
                // Otherwise, the items at position-1, position and position+1 are replaced by one
                // text item that joins the content of whichever neighbours are text (type 0). For
                // [text "ab", image, text "cd", image], deleting position 1 yields [text "abcd",
                // image].
                List<EditItem> list = richEditor.getmDatas();
                if (position == list.size() - 1) {
                    list.remove(position);
                } else {
                    if (position <= 0) {
                        return;
                    } else {
                        String text = "";
                        if (position > 0) {
                            if (list.get(position - 1).getType() == 0) {
                                text += list.get(position - 1).getContent();
                            }

                        }
                        if (position < list.size() - 1) {
                            if (list.get(position + 1).getType() == 0) {
                                text += list.get(position + 1).getContent();
                            }
                        }
                        // Items are removed from the highest index down, so the lower indices
                        // still point at the intended items.
                        list.remove(position + 1);
                        list.remove(position);
                        list.remove(position - 1);
                        EditItem editItem = new EditItem();
                        editItem.setType(0);
                        editItem.setContent(text);
                        list.add(position - 1, editItem);
                    }
                }
                // Rebinds the editor because its list was changed in place.
                richEditor.notifyDataSetChanged();
            }

            @Override
            public void imgClick(int position, ImageView tmp_img) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The viewer opens only when the item's content still names an existing file;
                // otherwise the tap does nothing.
                if (new File(richEditor.getmDatas().get(position).getContent()).exists()) {
                    bundle.putString("file", richEditor.getmDatas().get(position).getContent());
                    intent.putExtras(bundle);
                    intent.setClass(QuizArtEditActivity.this, ImageViewActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Created in onCreate; every network and validation outcome reaches the UI through it as a
     * message code.
     */
    private Handler handler;

    /**
     * 10 refreshes the label list, and 20 reports success, flags the matching list screen to
     * refresh and finishes. -20, 30 and 40 report submit failure, oversize content and empty
     * content, while -10 and -1 report a label sync failure and a connection failure. Codes 20,
     * -20 and 30 re-enable the submit button, and unknown codes are ignored.
     */
    private class MyHandler extends Handler {
        /**
         * A weak reference keeps a queued message from holding a finished activity alive;
         * handleMessage gives up once the activity has been collected.
         */
        private WeakReference<QuizArtEditActivity> activityWeakReference;

        public MyHandler(QuizArtEditActivity activity) {
            activityWeakReference = new WeakReference<QuizArtEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            QuizArtEditActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            String text = "";
            switch (msg.what) {
                case 10:
                    adapter.notifyDataSetChanged();
                    return;
                case 20:
                    submitButton.setEnabled(true);
                    text = "提交成功";
                    if (state.equals("quiz")) {
                        // Sets the refresh flag on the list screen that matches this mode before
                        // the screen closes.
                        QuestionListActivity.refresh = 1;
                    } else {
                        ArticleListActivity.refresh = 1;
                    }
                    final Toast t = Toast.makeText(QuizArtEditActivity.this, text, Toast.LENGTH_SHORT);
                    t.show();
                    finish();
                    return;
                case -20:
                    submitButton.setEnabled(true);
                    text = "提交失败";
                    break;
                case -10:
                    text = "标签同步失败";
                    break;
                case -1:
                    text = "连接失败，请稍后重试";
                    break;
                case 30:
                    submitButton.setEnabled(true);
                    text = "内容太大,无法提交,请处理";
                    break;
                case 40:
                    text = "内容不能为空";
                    break;
                default:
                    return;
            }
            final Toast t = Toast.makeText(QuizArtEditActivity.this, text, Toast.LENGTH_SHORT);
            t.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Drops pending messages so none is handled after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Subscribe
    public void onEventMainThread(ChangeEvent event) {
        // State 10 reloads labels only while chapters is empty, because syncLabels appends and
        // would otherwise duplicate the groups.
        if (event.getState() == 10) {
            if (chapters == null || chapters.size() <= 0) {
                syncLabels();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the scratch image path under "file_path" before the framework saves the rest of
        // the state.
        outState.putString("file_path", iApp.getUserDataPath() + "/tmp/tmp.jpg");
        super.onSaveInstanceState(outState);
    }

    @OnClick({R.id.img_back, R.id.submit, R.id.add_pic})
    public void onViewClicked(View view) {
        // For submit, the checks run in the order title, title length, labels, abstract, abstract
        // length, then body. Only the first failing check is reported.
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.add_pic:
                showDialog();
                break;
            case R.id.submit:
                String title = questionTitleEdit.getText().toString();
                String questionAbstract = articleAbstractEdit.getText().toString();
                List<EditItem> list = richEditor.getmDatas();
                String txt = "";
                if (title == null || TextUtils.isEmpty(title)) {
                    txt = "标题不能为空";
                } else if (getLimitTitle(title) == false) {
                    txt = "标题不能超过50字";
                } else if (labelContainer.getChildCount() <= 0 && !Team.current.getTermId().equals("CLAZZ")) {
                    txt = "请选择所属知识点";
                } else if (articleAbstractEdit.getVisibility() == View.VISIBLE && (questionAbstract == null || TextUtils.isEmpty(questionAbstract))) {
                    txt = "摘要不能为空";
                } else if (!getLimitSummary(questionAbstract)) {
                    txt = "摘要不能超过300字";
                }
                else {
                    // The body counts as non-empty when any editor item's content passes
                    // Utils.isNoEmpty. Image items hold file paths, so one image is enough.
                    boolean flag = false;
                    for (int i = 0; i < list.size(); i++) {
                        if (Utils.isNoEmpty(list.get(i).getContent())) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        handler.sendEmptyMessage(40);//内容不能为空
                        return;
                    }
                    // Stays disabled until MyHandler receives 20, -20 or 30, which keeps a second
                    // submit from starting while one is under way.
                    submitButton.setEnabled(false);
                    Toast.makeText(this, "提交中", Toast.LENGTH_SHORT).show();
                    String text = "";
                    // Each item's HTML is concatenated in editor order to form the article body.
                    for (EditItem item : list) {
                        text += item.getHtml();
                    }
                    try {
                        // article.html in the scratch folder is overwritten on every submit, since
                        // the writer opens it with append set to false.
                        File file = new File(tmpImgPath + "/article.html");
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        BufferedWriter out = new BufferedWriter(new FileWriter(file, false));
                        out.write(text);
                        out.flush();
                        out.close();
                        // Files over 10 MiB (10 × 1024 × 1024 = 10,485,760 bytes) are not sent;
                        // message 30 explains why and re-enables the button.
                        if (file.length() > 10 * 1024 * 1024) {
                            handler.sendEmptyMessage(30);//大于10m
                            return;
                        }
                        submitQuestion(file, ids, title, questionAbstract);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A write failure is reported the same way as a failed upload, which also
                        // re-enables submit.
                        handler.sendEmptyMessage(-20);
                    }
                    return;
                }
                // Reached only when a check failed, with txt holding that check's message.
                final Toast t = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
                t.show();
                break;
        }
    }

    /**
     * Two-level adapter over the chapters list shared with the activity: each Chapter is a group,
     * and its labels are the children. Rows are recycled through the holder stored in each row
     * view's tag.
     */
    public class LabelListAdapter extends BaseExpandableListAdapter {
        private List<Chapter> chapters;
        private Context context;

        public LabelListAdapter(List<Chapter> chapters, Context context) {
            this.chapters = chapters;
            this.context = context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return chapters.get(groupPosition).getLabels().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions within the group.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Label label = (Label) chapters.get(groupPosition).getLabels().get(childPosition);
            SViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.label_list_item, null, false);
                holder = new SViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SViewHolder) convertView.getTag();
            }
            // A null label is shown as empty text.
            holder.contentText.setText(label != null ? label.getData() : "");
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each Chapter needs a non-null labels list; syncLabels always sets one, even an empty
            // one.
            return chapters.get(groupPosition).getLabels().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return chapters.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return chapters.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
            Chapter chapter = chapters.get(groupPosition);
            GViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chapter_item, null, false);
                holder = new GViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GViewHolder) convertView.getTag();
            }
            holder.contentText.setText(chapter != null ? chapter.getData() : "");
            // The arrow appears only for groups that have at least one child label; the root group
            // from syncLabels never has any.
            if (chapter != null && chapter.getLabels().size() > 0) {
                holder.moreButton.setVisibility(View.VISIBLE);
            } else {
                holder.moreButton.setVisibility(View.GONE);
            }
            // The icon follows the expansion state the list passes in.
            if (isExpanded) {
                holder.moreButton.setImageResource(R.drawable.shouqi);
            } else {
                holder.moreButton.setImageResource(R.drawable.zhankai);
            }
            // The arrow toggles expansion itself, because the activity's group click listener
            // consumes group taps to pick the group as a label.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded) {
                        // Acts on the activity's labelListView, so this adapter only works inside
                        // that list.
                        labelListView.collapseGroup(groupPosition);
                    } else {
                        labelListView.expandGroup(groupPosition);
                    }
                }
            });
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Holder for the group row's text and arrow, bound from the row view by ButterKnife.
         */
        class GViewHolder {
            @InjectView(R.id.more)
            ImageView moreButton;
            @InjectView(R.id.content)
            TextView contentText;

            GViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }

        /**
         * Holder for the child row's single text view, bound from the row view by ButterKnife.
         */
        class SViewHolder {
            @InjectView(R.id.content)
            TextView contentText;

            SViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }
}
