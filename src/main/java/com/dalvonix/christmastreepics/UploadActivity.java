/*
 * Lets the user browse external storage for a picture, accept it only within a size range, pick up
 * to three tags and upload it with an email, description and source link. SmallImageTask lists a
 * directory off the UI thread, swaps the result into myFiles, then adds thumbnails; the list and
 * grid adapters both read myFiles. Picking a file flips the ViewFlipper to the upload form.
 * TagsTask fills tags for the SHOW_TAGS dialog, which sets tag_text, and UploadTask sends the form
 * fields. Alerts go through handler, which hides each one after three seconds.
 */
package com.dalvonix.christmastreepics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalvonix.christmastreepics.data.DalvonixTags;
import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.DalvonixTools;
import com.dalvonix.christmastreepics.util.HttpUtils;
import com.dalvonix.christmastreepics.util.Regex;
import com.dalvonix.christmastreepics.util.SortedDirList;
import com.dalvonix.christmastreepics.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包括如何展现已下载图片列表(扫描存储卡目录)
 */
public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Directory on screen; set only when a listing is non-empty, so opening an empty folder keeps
	 * the previous path.
	 */
	String currPath;
	/**
	 * Root of external storage; the prevpath button refuses to go above it.
	 */
	String sdPath;
	ListView filesView;
	TextView pathview;
	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;
	/**
	 * Latest listing task, kept so clicks can cancel it while thumbnails are still decoding.
	 */
	SmallImageTask smallImageTask;
	ProgressDialog loadFileDialog;
	/**
	 * Shared backing list for both adapters; replaced only on the UI thread in
	 * SmallImageTask.onProgressUpdate.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	ImageView changeView;
	GridView filesgridView;
	/**
	 * Switches between the file browser and the upload form; showNext is used in both directions.
	 */
	ViewFlipper viewflipper;
	ImageView img1;

	EditText email;
	EditText upload_desc;
	EditText upload_source_url;
	// 当前图片的地址
	String upload_path;
	TextView upload_tags;
	/**
	 * Filled by TagsTask; check flags are toggled by the SHOW_TAGS dialog.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	// 标签的种类
	String tag_text = "";
	TagsAdapter tagsAdapter;

	ProgressDialog uploadDialog;

	/**
	 * Dialog ids for showDialog and onCreateDialog.
	 */
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;

	/**
	 * Message codes for handler, read in a separate switch from the dialog ids, so sharing the
	 * value 1 with LOAD_FILE causes no clash.
	 */
	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.upload_image_select);

		findViewById(R.id.prevpath).setOnClickListener(this);
		changeView = (ImageView) findViewById(R.id.changeView);
		changeView.setOnClickListener(this);

		email = (EditText) findViewById(R.id.email);
		upload_desc = (EditText) findViewById(R.id.upload_desc);
		upload_source_url = (EditText) findViewById(R.id.upload_source_url);
		upload_tags = (TextView) findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);

		pathview = (TextView) findViewById(R.id.pathview);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);

		viewflipper = (ViewFlipper) findViewById(R.id.viewflipper);
		img1 = (ImageView) findViewById(R.id.img1);

		filesView = (ListView) findViewById(R.id.files);
		filesAdapter = new FilesAdapter();
		filesView.setAdapter(filesAdapter);
		filesView.setOnItemClickListener(this);

		filesgridView = (GridView) findViewById(R.id.filesgrid);
		gridAdapter = new FilesGridAdapter();
		filesgridView.setAdapter(gridAdapter);
		filesgridView.setOnItemClickListener(this);

		// Without mounted storage nothing is listed or fetched; the dialog button finishes the
		// activity.
		if (!Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.sdcard)
					.setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									UploadActivity.this.finish();
								}
							}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// The directory listing and the tag fetch run as two independent tasks.
			loadfiles(sdPath);
			new TagsTask().execute("");
		}
	}

	/**
	 * 装载图片
	 * 
	 * @param path
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		// A new task is made for each load because an AsyncTask instance can be executed only
		// once.
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	/**
	 * 等待Dialog
	 */
	protected Dialog onCreateDialog(int id) {
		// showDialog creates each id once and then reuses it, so the tags dialog keeps the
		// tagsAdapter it was built with; TagsTask removes it when the adapter is created.
		Dialog dialog = null;
		switch (id) {
		case LOAD_FILE:
			loadFileDialog = new ProgressDialog(this);
			loadFileDialog.setMessage(getString(R.string.load_data));
			loadFileDialog.setIndeterminate(true);
			loadFileDialog.setCancelable(true);
			dialog = loadFileDialog;
			break;
		case SHOW_TAGS:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface,
										int which) {
									// Tapping a row toggles it, but checking a fourth is refused:
									// with three already checked, the count i reaches 3 and a
									// toast is shown instead.
									DalvonixTags aTags = tags.get(which);
									if (aTags.isCheck()) {// 被选中
										aTags.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {
										// 判断是否是3个
										int i = 0;
										for (DalvonixTags aTags2 : tags) {
											if (aTags2.isCheck()) {
												i++;
											}
										}
										if (i >= 3) {
											DalvonixTools
													.tolMessage(
															UploadActivity.this,
															getString(R.string.tags_choose_more));
										} else {
											aTags.setCheck(true);
											tagsAdapter.notifyDataSetChanged();
										}
									}

								}
							})
					.setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// With checked tags whose values are x and y and whose names
									// are X and Y, this builds "x;y;" for sending and "X,Y," for
									// display.
									StringBuffer sendText = new StringBuffer();
									StringBuffer showText = new StringBuffer();
									for (int i = 0; i < tags.size(); i++) {
										DalvonixTags a = tags.get(i);
										if (a.isCheck()) {
											sendText.append(a.getValue());
											sendText.append(";");
											showText.append(a.getTag());
											showText.append(",");

										}
									}
									tag_text = sendText.toString();
									upload_tags
											.setText(showText.toString());
								}
							}).create();
			break;
		case UPLOAD_PIC:
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	public void onItemClick(AdapterView<?> p, View v, int position, long id) {
		// Stops thumbnail decoding first, so it does not compete with the decode below or with a
		// new directory load.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		MyFile myfile = myFiles.get(position);
		if (myfile.isFile) {
			// inSampleSize 4 decodes at about a quarter of each side, so multiplying by 4
			// estimates the original size: a 1024x768 photo decodes near 256x192 and is estimated
			// as 1024x768.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			options.inTempStorage = new byte[16 * 1024];
			Bitmap mBitmap = BitmapFactory.decodeFile(myfile.getFilePath(),
					options);
			if (mBitmap != null) {
				long w = mBitmap.getWidth() * 4;
				long h = mBitmap.getHeight() * 4;
				// Integer division, used only in the log line.
				long scale = w / h;
				AWLog.i("w:" + w + ">>>h:" + h+">>>scale:"+scale);
				
				// The estimate must be at least 320 wide and 480 high, and no side may exceed
				// 1200; the 1024x768 example passes, while 1600x1200 fails on width.
				if(w<320||h<480||w>1200||h>1200){
					// A rejected bitmap is freed and the reason is shown in the auto-hiding alert;
					// an accepted one stays as the preview.
					mBitmap.recycle();
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				}else{
					viewflipper.showNext();
					upload_path = myfile.getFilePath();
					img1.setImageBitmap(mBitmap);
				}
				
				
			}
		} else {
			// A directory entry opens that directory.
			loadfiles(myfile.getFilePath());
		}

	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null
					&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}
			// Before any listing, or when already at the storage root, going up is refused.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(this, R.string.top_path);
			} else {
				File prevPath = new File(currPath);
				loadfiles(prevPath.getParent());
			}
			break;
		case R.id.changeView:
			// Toggles between list and grid; the button icon shows the mode it will switch to.
			if (filesView.getVisibility() == View.VISIBLE) {
				changeView.setImageResource(R.drawable.list_icon);
				filesView.setVisibility(View.GONE);
				filesgridView.setVisibility(View.VISIBLE);
			} else {
				changeView.setImageResource(R.drawable.grid_icon);
				filesgridView.setVisibility(View.GONE);
				filesView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.dirctory:
			viewflipper.showNext();
			break;

		case R.id.upload_pic: {
			// 上传图片
			String email_text = email.getText().toString();
			if (StringUtil.isNull(email_text)) {
				// 显示EMAIL 不能为空
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
				return;
			}
			if (!Regex.checkEmail(email_text, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			String desc_text = upload_desc.getText().toString();
			String url_text = upload_source_url.getText().toString();
			// 发送上传任务
			new UploadTask()
					.execute(email_text, desc_text, url_text, tag_text,
							upload_path);
		}

			break;
		case R.id.upload_tags:
			// 弹出多选对话框
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		default:
			break;
		}

	}

	Handler handler = new Handler() {
		// SHOW_ALERT builds a new alert from msg.obj and schedules HIDE_ALERT 3000 ms later.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(
						UploadActivity.this).setMessage((String) msg.obj)
						.create();
				alertMessageDialog.show();
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				// Dismisses whichever alert was assigned last.
				alertMessageDialog.dismiss();
				break;
			}

		};
	};
	AlertDialog alertMessageDialog;

	/**
	 * 上传图片
	 */
	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// Reuses the cached UPLOAD_PIC progress dialog after its first creation.
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "http://images.example/uploadimg2.php";
			// params are email, description, source url, tag_text and image path, in that order.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],
					params[3], params[4]);

		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// A null or empty reply gives an error toast; any other reply text is shown in the
			// auto-hiding alert.
			if (StringUtil.isNull(result)) {
				DalvonixTools.tolMessage(UploadActivity.this,
						getString(R.string.uploaderr));
			} else {
				Message msg = handler.obtainMessage();
				msg.what = SHOW_ALERT;
				msg.obj = result;
				handler.sendMessage(msg);
			}

		}

	}

	/**
	 * list adapter
	 */
	class FilesAdapter extends BaseAdapter {

		/**
		 * Row count and content come straight from myFiles, so changes appear after
		 * notifyDataSetChanged.
		 */
		public int getCount() {
			return myFiles.size();
		}

		public Object getItem(int position) {
			return myFiles.get(position);
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles row views; the icon and text are reset on every call, so no stale content
			// remains.
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this,
						R.layout.categorychild, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			MyFile item = myFiles.get(position);
			if (item.isFile) {
				// The thumbnail may still be null until SmallImageTask decodes it.
				child_icon.setImageBitmap(item.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(item.getFileName());
			return convertView;
		}

	}

	/**
	 * grid adapter
	 */
	class FilesGridAdapter extends BaseAdapter {

		/**
		 * Same data as FilesAdapter, inflated with the grid item layout.
		 */
		public int getCount() {
			return myFiles.size();
		}

		public Object getItem(int position) {
			return myFiles.get(position);
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this,
						R.layout.files_item_grid, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.files_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.files_name);
			MyFile item = myFiles.get(position);
			if (item.isFile) {
				child_icon.setImageBitmap(item.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(item.getFileName());
			return convertView;
		}

	}

	/**
	 * 功能描述：文件实体类
	 */
	class MyFile {

		private String fileName;
		private String filePath;
		private boolean isFile;
		/**
		 * Holds the thumbnail whose longer side is 48 pixels, set by SmallImageTask.
		 */
		private Bitmap bitmap;// 缩略图放这里吧。

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public boolean isFile() {
			return isFile;
		}

		public void setFile(boolean isFile) {
			this.isFile = isFile;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

	}

	/**
	 * 功能描述：缩略图加载任务
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Built on the background thread and handed over only in onProgressUpdate(1), so the
		 * adapters never see a half-built list.
		 */
		private ArrayList<MyFile> loadedFiles;

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			File[] files = new SortedDirList(new File(params[0])).litFile();
			// An empty or unreadable directory returns 1, which onPostExecute turns into an
			// empty-folder toast; currPath and myFiles keep their old values.
			if (files == null || files.length <= 0) {
				// 当前文件为空
				return 1;
			} else {
				currPath = params[0];
				loadedFiles = new ArrayList<MyFile>();
				for (int i = 0; i < files.length; i++) {
					MyFile f = new MyFile();
					f.setFilePath(files[i].getAbsolutePath());
					f.setFile(files[i].isFile());
					f.setFileName(files[i].getName());
					loadedFiles.add(f);
				}
				// Progress 1 swaps in the names and closes the loading dialog before any thumbnail
				// is decoded.
				publishProgress(1);
				// One options object with a 16 KB buffer is reused for every decode in this
				// directory.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				options.inTempStorage = new byte[16 * 1024];
				for (MyFile p : loadedFiles) {
					// Checks between images let cancel(true) from a click stop the loop early.
					if (isCancelled())
						return null;
					if (p.isFile) {
						Bitmap mBitmap = BitmapFactory.decodeFile(
								p.getFilePath(), options);
						if (mBitmap != null) {
							int width = mBitmap.getWidth();
							int height = mBitmap.getHeight();
							int newwidth = 48;
							// 计算伸缩量
							float scale = newwidth
									/ ((float) Math.max(width, height));
							// 新建立矩阵
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							Bitmap newBitmap = Bitmap.createBitmap(mBitmap, 0,
									0, width, height, matrix, true);
							// createBitmap can return its source unchanged, so the source is
							// recycled only when a new bitmap came back.
							if (newBitmap != mBitmap) {
								mBitmap.recycle();
							}
							if (newBitmap != null) {
								p.setBitmap(newBitmap);
								if (isCancelled()) {
									return null;
								}
								// Progress 0 only refreshes the adapters so each new thumbnail
								// appears.
								publishProgress(0);
							}
						}
					}
					if (isCancelled()) {
						return null;
					}
				}
				return 0;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only code 1 replaces the list; code 0 just refreshes the views.
			if (values[0] == 1) {
				myFiles.clear();
				myFiles.addAll(loadedFiles);
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch (values[0]) {
			case 1:
				if (loadFileDialog != null && loadFileDialog.isShowing()) {
					loadFileDialog.dismiss();
				}
				UploadActivity.this.pathview.setText(currPath);
				break;
			}
		}

		protected void onPostExecute(Integer result) {
			if (loadFileDialog != null && loadFileDialog.isShowing()) {
				loadFileDialog.dismiss();
			}
			// Only the empty-directory path returns a positive result.
			if (result > 0) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
			}

		}
	}

	/**
	 * Rows for the tags dialog, each with cover image, name and a checkbox mirroring isCheck.
	 */
	class TagsAdapter extends BaseAdapter {

		public int getCount() {
			return tags.size();
		}

		public Object getItem(int position) {
			return tags.get(position);
		}

		public long getItemId(int id) {
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this,
						R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView
					.findViewById(R.id.tags_check);
			// 部分控件禁用按钮和焦点
			tags_check.setClickable(false);
			tags_check.setFocusable(false);

			DalvonixTags item = tags.get(position);
			child_icon.setImageBitmap(item.getBitmap());
			child_text.setText(item.getTag());
			tags_check.setChecked(item.isCheck());
			return convertView;
		}

	}
	/**
	 * 用于获取每个TAG对应的缩略图
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://images.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no reply, tags stays empty and tagsAdapter stays null, so tapping upload_tags
			// does nothing.
			if (result == null)
				return null;
			JSONArray ja;
			try {
				ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags aTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					aTags.setTag(jb.getString("tag"));
					aTags.setValue(jb.getString("value"));
					aTags.setCover(jb.getString("cover"));
					tags.add(aTags);
				}
				// Progress 0 creates the adapter once all tags are parsed; each cover download
				// then sends progress 1 to refresh the rows.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					// Covers are downloaded one after another in list order.
					aTags.setBitmap(HttpUtils.downloadBitmap(aTags.getCover()));
					publishProgress(1);
				}

			} catch (JSONException e) {
				// On a parse error, tags added so far stay in the list, but progress 0 is not
				// sent, so no adapter is created.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case 0:
				// Replaces the adapter on the UI thread; a dialog shown before this point is not
				// built with it.
				tagsAdapter = new TagsAdapter();
				// Drops a tags dialog that was restored before this adapter existed.
				removeDialog(SHOW_TAGS);
				break;
			case 1:
				tagsAdapter.notifyDataSetChanged();
				break;
			}
		}

	}
}
