/*
 * Full-screen portrait viewer that shows one image in a zoomable view. It first tries a local file
 * given in the intent, and otherwise shows a placeholder while a worker thread downloads the image
 * to that path and displays it on the UI thread. When a current act is set, it also shows a
 * favorite toggle for image-type acts and reports the act as read once. The static instance points
 * to the live activity between onCreate and onDestroy.
 */
package cn.cyronex.iat.interaction.common;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import cn.cyronex.iat.IatApplication;
import cn.cyronex.iat.MainActivity;
import cn.cyronex.iat.R;
import cn.cyronex.iat.interaction.bean.Act;
import cn.cyronex.iat.interaction.bean.Lesson;
import cn.cyronex.iat.utils.MyHttpUtils;
import cn.cyronex.iat.utils.Utils;
import cn.cyronex.sdk.img.ZoomImageView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageViewActivity extends AppCompatActivity {

	private ZoomImageView zoomImageView;
	public static ImageViewActivity instance;
	private ImageView favorite3;

	private IatApplication iApp;
	private String filePath;
	private String url;

	/**
	 * 图片压缩（指定图片大小）
	 *
	 * @param oldpath
	 *            图片路径
	 * @param reqWidth
	 *            要求宽
	 * @param reqHeight
	 *            要求高
	 */
	public static Bitmap compressBySize(String oldpath, int reqWidth, int reqHeight) {
		// Two-pass decode: the first pass with inJustDecodeBounds only fills outWidth and
		// outHeight, and the second decodes pixels at the chosen sample size.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 设置成了true,不占用内存，只获取bitmap宽高
		opts.inJustDecodeBounds = true;
		// 此时返回bm为空
		BitmapFactory.decodeFile(oldpath, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		// The ratios round up, so the result fits inside the requested box: 4000x1000 against
		// 1920x1080 gives widthRatio ceil(2.08)=3 and heightRatio 1, so inSampleSize is 3.
		int widthRatio = (int) Math.ceil(width / (float) reqWidth);
		int heightRatio = (int) Math.ceil(height / (float) reqHeight);

		// The larger ratio wins, and an image already inside the box keeps the default sample
		// size; for example, 3840x2160 gives 2 and 2, so it is sampled by 2.
		if (widthRatio > 1 || heightRatio > 1) {
			if (widthRatio > heightRatio) {
				opts.inSampleSize = widthRatio;
			} else {
				opts.inSampleSize = heightRatio;
			}
		}
		// 设置好缩放比例后，设置成false，再次进入decodeFile()
		opts.inJustDecodeBounds = false;
		// 此时就正常了。Bitmap大小真正按我们的缩放规则。随高宽自动回收一些像素点
		Bitmap bitmap = BitmapFactory.decodeFile(oldpath, opts);
		return bitmap;
	}

	private void downImg(final ZoomImageView v, final File file, final String imgUrl) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// These are declared outside the try so the finally block can disconnect and close
				// whatever was opened, even after an exception.
				HttpURLConnection conn = null;
				InputStream input = null;
				FileOutputStream output = null;
				try {
					conn = (HttpURLConnection) new URL(imgUrl).openConnection();
					if (conn == null) {
						return;
					}
					conn.setConnectTimeout(5000);
					conn.setRequestProperty("Content-Type", "text/xml");
					conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

					// The app's session is sent as a cookie only when one exists, so the request
					// carries the logged-in session.
					if (Utils.isNoEmpty(iApp.getmSession())) {
						conn.setRequestProperty("Cookie", iApp.getmSession());
					}

					conn.setRequestProperty("Charset", "UTF-8");
					conn.connect();
					if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
						long real_byte_length = conn.getContentLength();
						input = conn.getInputStream();
						output = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = input.read(buffer)) != -1) {
							output.write(buffer, 0, len);
						}
						// A length that differs from the server's Content-Length means a truncated
						// transfer, so the file is removed and is not picked up as a local image
						// later; -1 means the length is unknown and skips the check.
						if (real_byte_length != -1 && real_byte_length != file.length()) {
							file.delete();
						}

						final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
						// The bitmap is decoded on the worker thread, but the view must be updated
						// on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (bitmap != null) {
									v.setImage(bitmap);
								}
							}
						});
					}
				} catch (IOException e) {
					// A failed transfer deletes the partial file for the same reason as the length
					// check.
					file.delete();
					if (iApp.isApkInDebug()) {
						System.out.println("***imagevviewact下载图片错误");
					}
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					try {
						if (output != null) {
							output.close();
						}
						if (input != null) {
							input.close();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		};
		// The download only starts when the shared executor exists; otherwise the placeholder
		// stays.
		if (MainActivity.executorService != null) {
			MainActivity.executorService.execute(r);
		}
	}

	/**
	 * 加载并显示图片
	 */
	private void init(String url) {
		// 读取本地已下载的图片
		Bitmap bitm = null;
		// A local file is preferred and is downscaled to fit 1920x1080; a missing or undecodable
		// file yields null and falls through to the network path.
		if (Utils.isNoEmpty(filePath)) {
			bitm = compressBySize(filePath, 1920, 1080);
		}

		if (bitm != null) {

			zoomImageView.setImage(bitm);
		} else {
			if (url == null || TextUtils.isEmpty(url)) {
				Toast.makeText(this, "图片加载失败，请稍候再试！", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// Downloading needs a target path, since the image is written to filePath before it is
			// decoded.
			if (filePath != null) {
				zoomImageView.setImage(
				/** 默认显示的图片 */
				BitmapFactory.decodeResource(getResources(), R.drawable.pic_loading));
				/** 此种过程是耗时的，最好放到新线程中执行 */
				downImg(zoomImageView, new File(filePath), url);
			}
		}

	}

	private void subActReaded() {
		// Runs only for acts whose isSub flag is 0.
		if (Act.current.getIsSub() != 0)
			return;
		List<String> ids = new ArrayList<String>();
		ids.add(Act.current.getActId());
		Gson gson = new Gson();
		// The act id is serialized as a one-element JSON array, and the array's text form becomes
		// the act_id query value.
		String s = gson.toJson(ids);
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(s);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String url = String.format("http://%s/student/subReaded?act_id=%s", iApp.getSchoolIp(), jsonArray);

		MyHttpUtils.getInstance().get(url, iApp, this, new MyHttpUtils.OnListener() {

			@Override
			public void onSuccess(String result) {
				// Local state is updated through the DB manager only after the server call
				// succeeds; failure is ignored.
				Act.current.setSub(iApp.getEachDBManager());
			}

			@Override
			public void onFailed() {
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getSupportActionBar().hide();
		setContentView(R.layout.image_view_activity);
		iApp = (IatApplication) getApplication();
		instance = this;
		zoomImageView = (ZoomImageView) findViewById(R.id.image);
		if (Act.current != null) {
			favorite3 = (ImageView) findViewById(R.id.favorite3);
			// The favorite button appears only for content of type "1" whose data type is "2" and
			// whose data ends in .jpg, .jpeg or .png.
			favorite3.setVisibility(
					(Act.current.getContent().getType().equals("1")
							&& (Act.current.getContent().getData().getData().endsWith(".jpg")
									|| Act.current.getContent().getData().getData().endsWith(".jpeg")
									|| Act.current.getContent().getData().getData().endsWith(".png"))
							&& Act.current.getContent().getData().getType().equals("2")) ? View.VISIBLE : View.GONE);
			favorite3.setImageResource(
					Act.current.getIsFavorite() == 1 ? R.drawable.favorited_act : R.drawable.favorite_act_no);
			favorite3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles between 0 and 1. The icon is then reread from Act.current, so it
					// shows whatever updateFavoriteActs stored.
					int isFavorite = Act.current.getIsFavorite() == 0 ? 1 : 0;
					Lesson.current.updateFavoriteActs(Act.current, isFavorite, iApp.getEachDBManager());
					favorite3.setImageResource(
							Act.current.getIsFavorite() == 1 ? R.drawable.favorited_act : R.drawable.favorite_act_no);
				}
			});
			subActReaded();
		}
		findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Both extras must be read before init, which uses filePath directly and url as its
		// argument.
		Bundle data = this.getIntent().getExtras();
		filePath = data.getString("file");
		url = data.getString("url");

		init(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static reference keeps it from pointing at a destroyed activity.
		instance = null;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
}
