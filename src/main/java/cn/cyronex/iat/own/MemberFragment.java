/*
 * Shows the logged-in student's profile and avatar, and runs the avatar change flow. onResume
 * calls initData, which fills the text views from iApp and loads the avatar from head.jpg in the
 * user data folder, or downloads it when that file is absent. Tapping the avatar takes a camera
 * photo or a gallery pick into head2.jpg, then a system crop into head3.jpg. onActivityResult
 * routes each step by request code, and modifyHeadImg uploads head3.jpg, renames it to head.jpg
 * and passes the outcome to MyHandler on the main thread. mFilePath links saveHeadFile's
 * background write to onSaveInstanceState and onCreate across recreation.
 */
package cn.cyronex.iat.own;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.LoginActivity;
import cn.cyronex.iat.MainActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.bean.DataModule;
import cn.cyronex.iat.community.GroupFragment;
import cn.cyronex.iat.interaction.utils.ImageCompereUtils;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.linchaolong.android.imagepicker.ImagePicker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberFragment extends Fragment {
    /**
     * Request codes for the avatar flow. All three are above 2, so onActivityResult sends them
     * into its image branch, while codes 1 and 2 are only checked against RESULT_OK.
     */
    private static final int CAMERA = 3;
    private static final int PICK = 4;
    private static final int CROP = 5;

    private TextView loginBtn;
    private TextView aboutBtn;
    /**
     * botLayout holds the profile rows and is shown only when a student id is logged in.
     */
    private RelativeLayout botLayout;

    private TextView nickName;
    private TextView name;
    private TextView id;
    private TextView sex;
    private TextView college;
    private TextView major;
    private TextView clazz;
    private ImageView setUp;
    private CircleImageView imgHead;
    /**
     * edialog is the avatar source chooser and sdialog the login prompt; each is built anew on
     * every avatar tap.
     */
    private Dialog edialog;
    private Dialog sdialog;
    private IatApplication iApp;
    private Handler handler;
    /**
     * Path of head2.jpg while saveHeadFile's background write is pending. It is set before the
     * task is queued and reset to null on the main thread just before the crop screen opens.
     */
    private String mFilePath;

    /**
     * True while initData's avatar download runs, so repeated onResume calls start no second
     * download; both download callbacks reset it.
     */
    private boolean isDown;

    /**
     * Static slot for an instance; onDestroy clears it only when it still refers to this fragment.
     */
    public static MemberFragment current;
    private ImagePicker imagePicker;


    public static MemberFragment newInstance() {
        return new MemberFragment();
    }


    /**
     * Moves upload results onto the main thread: what 1 shows the new avatar and what 3 reports a
     * failed upload. The fragment is held weakly, and a message is ignored once the fragment has
     * been collected.
     */
    private class MyHandler extends Handler {
        private WeakReference<MemberFragment> activityWeakReference;

        public MyHandler(MemberFragment activity) {
            this.activityWeakReference = new WeakReference<MemberFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MemberFragment activity = activityWeakReference.get();
            if (activity != null) {
                if (msg.what == 1) {
                    try {
                        // The head2.jpg source is no longer needed once head.jpg holds the cropped
                        // result.
                        Utils.deleteDir(new File(iApp.getUserDataPath() + "/head2.jpg"));
                        // obj carries the server response only after an upload. The no-server path
                        // in modifyHeadImg sends an empty message, so in that case the student row
                        // keeps its old URL.
                        if (msg.obj != null) {
                            JSONObject json = new JSONObject((String) msg.obj);
                            ContentValues cv = new ContentValues();
                            cv.put("head_pic_url", json.optString("headImg"));
                            // Stores the server's headImg value as head_pic_url on the student row
                            // whose id equals the last student id.
                            iApp.getEachDBManager().updateTable("student", cv, "id = ?", new String[]{iApp.getLastStuId()});
                        }
                        // modifyHeadImg renamed head3.jpg to head.jpg before posting this message,
                        // so the decoded file is the new crop.
                        Bitmap image = BitmapFactory.decodeFile(iApp.getUserDataPath() + "/head.jpg");
                        imgHead.setImageBitmap(image);
                        Toast.makeText(getContext(), "头像修改成功！", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (msg.what == 3) {
                    Toast.makeText(getContext(), "头像上传失败，请检查网络连接情况！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object supplies the user data folder, student id, session, school
        // address and database used throughout.
        iApp = (IatApplication) getContext().getApplicationContext();
        handler = new MyHandler(MemberFragment.this);
        imagePicker = new ImagePicker();
        // Cropping is done by the system crop intents below, not by the picker.
        imagePicker.setCropImage(false);
        // On recreation while a picked image was still being written, head2.jpg is re-encoded and
        // the crop screen is launched through saveHeadFile.
        if (savedInstanceState != null) {
            mFilePath = savedInstanceState.getString("file_path");
            if (mFilePath != null) {
                File file = new File(mFilePath);
                if (file.exists()) {
                    saveHeadFile(BitmapFactory.decodeFile(mFilePath), file);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Makes the host window's status bar translucent each time the view is built.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View root = inflater.inflate(R.layout.member_fragment, container, false);
        botLayout = (RelativeLayout) root.findViewById(R.id.bot_layout);
        aboutBtn = (TextView) root.findViewById(R.id.about_btn);
        loginBtn = (TextView) root.findViewById(R.id.login_btn);
        nickName = (TextView) root.findViewById(R.id.nickname);
        name = (TextView) root.findViewById(R.id.stu_name);
        id = (TextView) root.findViewById(R.id.stu_id);
        sex = (TextView) root.findViewById(R.id.stu_sex);
        college = (TextView) root.findViewById(R.id.stu_college);
        major = (TextView) root.findViewById(R.id.stu_major);
        clazz = (TextView) root.findViewById(R.id.stu_clazz);
        imgHead = (CircleImageView) root.findViewById(R.id.imghead);
        setUp = (ImageView)root.findViewById(R.id.set_up);
        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), AboutActivity.class));
            }
        });
        setUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), UpdateInfoActivity.class));
            }
        });
        // 登录
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 前往登录时, 断开socket, 清空聊天学期id
                if (GroupFragment.wsManager != null) {
                    GroupFragment.wsManager.stopConnect();
                    GroupFragment.wsManager = null;
                }
                if (GroupFragment.chatTermId != null) {
                    GroupFragment.chatTermId = null;
                }
                // The session is also cleared before LoginActivity opens.
                iApp.setmSession("");
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
            }
        });

        // 头像编辑
        imgHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a logged-in student may change the avatar; anyone else gets a prompt to log
                // in.
                if (Utils.isNoEmpty(iApp.getLastStuId())) {
                    edialog = new Dialog(getContext(), R.style.Dialog_FS);
                    View v = LayoutInflater.from(getContext()).inflate(R.layout.edit_pic_dialog, null);
                    TextView cancel = (TextView) v.findViewById(R.id.cancel);
                    TextView camers = (TextView) v.findViewById(R.id.camera);
                    TextView album = (TextView) v.findViewById(R.id.album);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            edialog.dismiss();
                        }
                    });
                    camers.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks the camera permission for the app's package name. Without it,
                            // a toast asks the user to grant the permission and no camera starts.
                            int permission = getContext().getPackageManager().checkPermission("android.permission.CAMERA",
                                    "cn.cyronex.iat");
                            if (permission != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(getContext(), "摄像头启动失败，请尝试在手机应用权限管理中打开权限", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            Uri mUri = null;
                            if (Build.VERSION.SDK_INT >= 24) {
                                mUri = FileProvider.getUriForFile(getContext(), "cn.cyronex.iat.FileProvider", new File(iApp.getUserDataPath() + "/head2.jpg"));
                                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                mUri = Uri.fromFile(new File(iApp.getUserDataPath() + "/head2.jpg"));
                            }
                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                            // The photo is written to head2.jpg, and the CAMERA result in
                            // onActivityResult compresses it and opens the crop screen.
                            startActivityForResult(captureIntent, CAMERA);
                            edialog.dismiss();
                        }
                    });
                    album.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picker receives its result through imagePicker.onActivityResult,
                            // which onActivityResult calls for every result; the picker then
                            // invokes this callback.
                            imagePicker.startGallery(MemberFragment.this, new ImagePicker.Callback() {
                                @Override
                                public void onPickImage(final Uri imageUri) {
                                    File out = new File(iApp.getUserDataPath() + "/head2.jpg");
                                    // Clears any earlier head2.jpg so that the compressed pick
                                    // replaces it.
                                    if (out.exists()) {
                                        out.delete();
                                    }
                                    // Passes the result of rotaingImageView on the picked image
                                    // path to compressImg, which writes head2.jpg.
                                    ImageCompereUtils.compressImg(ImageCompereUtils.rotaingImageView(imageUri.getPath()), out);
                                    Intent _Intent = new Intent("com.android.camera.action.CROP");
                                    _Intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    Uri mUri = null;
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        _Intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        mUri = FileProvider.getUriForFile(getContext(), "cn.cyronex.iat.FileProvider", new File(iApp.getUserDataPath() + "/head2.jpg"));
                                    } else {
                                        mUri = Uri.fromFile(new File(iApp.getUserDataPath() + "/head2.jpg"));
                                    }
                                    // Crop request: it reads head2.jpg and asks for a 1:1 circular
                                    // crop scaled to 600 by 600. With return-data false, it writes
                                    // a JPEG to head3.jpg instead of returning bitmap data, and
                                    // the CROP result then uploads that file.
                                    _Intent.setDataAndType(mUri, "image/*");
                                    _Intent.putExtra("s_crop", "true");
                                    _Intent.putExtra("return-data", false);
                                    _Intent.putExtra("aspectX", 1);
                                    _Intent.putExtra("aspectY", 1);
                                    _Intent.putExtra("outputX", 600);
                                    _Intent.putExtra("outputY", 600);
                                    _Intent.putExtra("scale", true);
                                    _Intent.putExtra("circleCrop", true);
                                    _Intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(iApp.getUserDataPath() + "/head3.jpg")));
                                    _Intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                                    startActivityForResult(_Intent, CROP);
                                }
                            });
                            edialog.dismiss();
                        }
                    });
                    edialog.setContentView(v);
                    edialog.setCanceledOnTouchOutside(true);
                    edialog.show();
                } else {
                    // Not logged in: the lesson detail dialog layout is reused as a confirm box,
                    // with the heading label acting as cancel and the close label as login.
                    sdialog = new Dialog(getContext(), R.style.Dialog_FS);
                    View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.lesson_detailed_dialog, null);
                    TextView heading = (TextView) dialogView.findViewById(R.id.ziliao);
                    TextView subName = (TextView) dialogView.findViewById(R.id.sub_name);
                    TextView classRoom = (TextView) dialogView.findViewById(R.id.class_room);
                    TextView teaName = (TextView) dialogView.findViewById(R.id.tea_name);
                    TextView close = (TextView) dialogView.findViewById(R.id.close);
                    subName.setText("登录提示");
                    classRoom.setText("学号未登录，是否前往登录？");
                    teaName.setVisibility(View.GONE);
                    heading.setText("取消");
                    close.setText("登录");
                    heading.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sdialog.dismiss();
                        }
                    });
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 前往登录时, 断开socket, 清空聊天学期id
                            if (GroupFragment.wsManager != null) {
                                GroupFragment.wsManager.stopConnect();
                                GroupFragment.wsManager = null;
                            }
                            if (GroupFragment.chatTermId != null) {
                                GroupFragment.chatTermId = null;
                            }
                            // Same logout steps as the login button, done before LoginActivity
                            // opens.
                            iApp.setmSession("");
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            startActivity(intent);
                            sdialog.dismiss();
                        }
                    });
                    sdialog.setContentView(dialogView);
                    sdialog.setCanceledOnTouchOutside(true);
                    sdialog.show();
                }
            }
        });
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded first for every result, so the ImagePicker gallery callback runs even for
        // request codes this method does not handle.
        imagePicker.onActivityResult(getActivity(), requestCode, resultCode, data);
        // Only codes 1 to 5 are handled here. A cancelled or failed result stops the flow without
        // touching any file.
        if (requestCode >= 1 && requestCode <= 5) {
            if (resultCode != Activity.RESULT_OK) return;
            if (requestCode > 2) {
                Uri uri = null;
                if (data != null) {
                    // Camera and crop results may come back without data because their output goes
                    // to files. uri then stays null, and only the PICK branch reads it.
                    uri = data.getData();
                }
                if (requestCode == PICK) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    Bitmap bmp = null;
                    try {
                        // Decodes the picked content URI. saveHeadFile then shrinks it, writes
                        // head2.jpg off the main thread and opens the crop screen.
                        bmp = MediaStore.Images.Media.getBitmap(resolver, uri);
                        if (bmp != null) {
                            File out = new File(iApp.getUserDataPath() + "/head2.jpg");
                            if (out.exists()) {
                                out.delete();
                            }
                            saveHeadFile(bmp, out);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == CAMERA) {
                    // The photo in head2.jpg is passed through rotaingImageView and compressImg
                    // and written back over itself before cropping.
                    ImageCompereUtils.compressImg(ImageCompereUtils.rotaingImageView(iApp.getUserDataPath() + "/head2.jpg"), new File(iApp.getUserDataPath() + "/head2.jpg"));
                    Intent _Intent = new Intent("com.android.camera.action.CROP");
                    _Intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri mUri = null;
                    if (Build.VERSION.SDK_INT >= 24) {
                        _Intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mUri = FileProvider.getUriForFile(getContext(), "cn.cyronex.iat.FileProvider", new File(iApp.getUserDataPath() + "/head2.jpg"));
                    } else {
                        mUri = Uri.fromFile(new File(iApp.getUserDataPath() + "/head2.jpg"));
                    }
                    _Intent.setDataAndType(mUri, "image/*");
                    _Intent.putExtra("s_crop", "true");
                    _Intent.putExtra("return-data", false);
                    _Intent.putExtra("aspectX", 1);
                    _Intent.putExtra("aspectY", 1);
                    _Intent.putExtra("outputX", 600);
                    _Intent.putExtra("outputY", 600);
                    _Intent.putExtra("scale", true);
                    _Intent.putExtra("circleCrop", true);
                    _Intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(iApp.getUserDataPath() + "/head3.jpg")));
                    _Intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    startActivityForResult(_Intent, CROP);
                } else {
                    // The remaining case is CROP: head3.jpg is uploaded only if the crop screen
                    // actually wrote it.
                    if (new File(iApp.getUserDataPath() + "/head3.jpg").exists()) {
                        modifyHeadImg();
                    }
                }
            }
        }
    }

    // 将bitmap转为file
    private void saveHeadFile(final Bitmap imgObj, final File out) {
        // The bitmap work and the file write run on MainActivity.executorService, off the main
        // thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Shrinks the bitmap first; compressBitmap chooses the sample size.
                    Bitmap bmp = compressBitmap(imgObj);
                    out.createNewFile();
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        // Encodes at JPEG quality 80 and closes the stream in finally even if
                        // writing fails. An IOException is only printed; in that case no crop
                        // screen opens and mFilePath keeps its value.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    // startActivityForResult must run on the main thread, so the crop launch is
                    // posted back to it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The crop's result comes back through onActivityResult, also after a
                            // recreation.
                            mFilePath = null;
                            // Same crop request as in the camera and gallery paths: head2.jpg goes
                            // in, and a 600 by 600 circular JPEG comes out in head3.jpg.
                            Intent _Intent = new Intent("com.android.camera.action.CROP");
                            _Intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri mUri = null;
                            if (Build.VERSION.SDK_INT >= 24) {
                                _Intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                mUri = FileProvider.getUriForFile(getContext(), "cn.cyronex.iat.FileProvider", new File(iApp.getUserDataPath() + "/head2.jpg"));
                            } else {
                                mUri = Uri.fromFile(new File(iApp.getUserDataPath() + "/head2.jpg"));
                            }
                            _Intent.setDataAndType(mUri, "image/*");
                            _Intent.putExtra("s_crop", "true");
                            _Intent.putExtra("return-data", false);
                            _Intent.putExtra("aspectX", 1);
                            _Intent.putExtra("aspectY", 1);
                            _Intent.putExtra("outputX", 600);
                            _Intent.putExtra("outputY", 600);
                            _Intent.putExtra("scale", true);
                            _Intent.putExtra("circleCrop", true);
                            _Intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(iApp.getUserDataPath() + "/head3.jpg")));
                            _Intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                            startActivityForResult(_Intent, CROP);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // mFilePath is set before the task is queued, so a state save during the write already
        // sees it. With no executor, nothing is written or launched and mFilePath stays as it was.
        if (MainActivity.executorService != null) {
            mFilePath = out.getPath();
            MainActivity.executorService.execute(runnable);
        }
    }

    // 压缩图片
    private Bitmap compressBitmap(Bitmap image) {
        // Returns a bitmap decoded from a JPEG copy of image, sampled down by a whole-number
        // factor chosen from its size against 480 wide or 600 high.
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes at quality 100 and re-encodes at 80 if the result exceeds 1536 KB. Example: a
        // 2048 KB encoding gives 2048 > 1536, so baos is reset and refilled at quality 80.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if (baos.toByteArray().length / 1024 > 1536) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; the bitmap
        // it returns is null and is replaced below.
        newOpts.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 600f;
        float ww = 480f;
        int be = 1;
        // Landscape images are sampled by width over 480 and portrait images by height over 600.
        // Example: 3000 by 2000 gives be = (int)(3000 / 480) = 6, and 1200 by 1600 gives
        // (int)(1600 / 600) = 2. A square image matches neither branch and keeps be = 1.
        if (w > h && w > ww) {
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0) {
            be = 1;
        }
        newOpts.inSampleSize = be;
        // RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888.
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
        //重新读入图片
        isBm = new ByteArrayInputStream(baos.toByteArray());
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        return bitmap;
    }

    private void modifyHeadImg() {
        // With a school server address the crop is uploaded; without one it is applied on the
        // device only.
        if (Utils.isNoEmpty(iApp.getSchoolIp())) {
            final File file = new File(iApp.getUserDataPath() + "/head3.jpg");
            // Posts head3.jpg as the head_pic field to the student updateInfo endpoint on the
            // school server over plain HTTP.
            String url = String.format("http://%s/student/updateInfo", iApp.getSchoolIp());
            Map<String, Object> params = new HashMap<>();

            params.put("head_pic", file);

            MyHttpUtils.getInstance().post(url, iApp, getActivity(), params, new MyHttpUtils.OnListener() {
                @Override
                public void onSuccess(String message) {
                    // On success head3.jpg becomes head.jpg, and the response body goes to
                    // MyHandler as message 1, which reads headImg from it.
                    file.renameTo(new File(iApp.getUserDataPath() + "/head.jpg"));
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = message;
                    handler.sendMessage(msg);
                }

                @Override
                public void onFailed() {
                    // On failure head2.jpg and head3.jpg stay in place, and message 3 only shows
                    // the network error toast.
                    handler.sendEmptyMessage(3);
                }
            });
        } else {
            // Local-only path: the crop becomes head.jpg, and an empty message 1 shows it without
            // touching the database.
            File oldfile = new File(iApp.getUserDataPath() + "/head3.jpg");
            File newfile = new File(iApp.getUserDataPath() + "/head.jpg");
            oldfile.renameTo(newfile);
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the profile and avatar each time the fragment resumes, such as after
        // LoginActivity or UpdateInfoActivity closes.
        initData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the head2.jpg path while saveHeadFile has yet to open the crop screen, so that, on
        // recreation, onCreate can pick the avatar flow up again from the source image.
        outState.putString("file_path", mFilePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Switches the page between the logged-in and logged-out layouts, then fills in the profile
     * text and avatar.
     */
    public void initData() {
        if (Utils.isNoEmpty(iApp.getLastStuId())) {
            aboutBtn.setVisibility(View.GONE);
            setUp.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.GONE);
            botLayout.setVisibility(View.VISIBLE);
            // Without DataModule.instance it returns after the visibility switch and leaves the
            // text and avatar views as they are.
            if (DataModule.instance == null) return;
            Student student = iApp.getStudent();
            // With no student record, only the last student id is shown.
            if (student != null) {
                nickName.setText(student.getNickname());
                name.setText(student.getTruename());
                id.setText(student.getStudentId());
                sex.setText(student.getSex());
                college.setText(student.getCollege());
                major.setText(student.getMajor());
                clazz.setText(student.getClazz());
            } else {
                id.setText(iApp.getLastStuId());
            }

            File headImgFile = new File(iApp.getUserDataPath() + "/head.jpg");
            // A local head.jpg takes precedence over any download. If it fails to decode, the
            // current avatar image is kept.
            if (headImgFile.exists()) {
                Bitmap image = BitmapFactory.decodeFile(iApp.getUserDataPath() + "/head.jpg");
                if (image != null) {
                    imgHead.setImageBitmap(image);
                }
                return;
            } else {
                // Downloads only when a student record, a stored password, a school address and a
                // head picture URL are present and no download is already running. The file is
                // saved as head.jpg, so later calls take the local branch.
                if (student != null && Utils.isNoEmpty(iApp.getLastStuPwd()) && Utils.isNoEmpty(iApp.getSchoolIp()) && Utils.isNoEmpty(student.getHeadPicUrl()) && !isDown) {
                    final File file = headImgFile;
                    isDown = true;
                    MyHttpUtils.getInstance().downFile(student.getHeadPicUrl(), file, null, iApp, null, new MyHttpUtils.OnListener() {
                        @Override
                        public void onSuccess(String message) {
                            isDown = false;
                            // Glide loads the downloaded file, showing head_no_pic as the
                            // placeholder and on error.
                            Glide.with(getContext()).load(file).error(R.drawable.head_no_pic).placeholder(R.drawable.head_no_pic).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(imgHead);
                        }

                        @Override
                        public void onFailed() {
                            isDown = false;
                            // On a failed download the default picture is shown.
                            Glide.with(getContext()).load(R.drawable.head_no_pic).error(R.drawable.head_no_pic).placeholder(R.drawable.head_no_pic).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(imgHead);
                        }
                    });
                    return;
                }
            }
        } else {
            aboutBtn.setVisibility(View.VISIBLE);
            setUp.setVisibility(View.GONE);
            loginBtn.setVisibility(View.VISIBLE);
            botLayout.setVisibility(View.GONE);
        }
        // Reached when logged out, or when logged in with no head.jpg and no download started: the
        // default picture is shown.
        imgHead.setImageResource(R.drawable.head_no_pic);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (current == this) current = null;
        // Drops pending upload messages so that none reach the handler after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
