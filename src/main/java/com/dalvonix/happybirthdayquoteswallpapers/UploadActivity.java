/*
 * Lets the user browse external storage for a picture, check its size, pick up to three tags and
 * post it with an email, description and source link. SmallImageTask lists a directory and builds
 * 48 px thumbnails in the background, filling myFiles, which FilesAdapter and FilesGridAdapter
 * both render. Tapping a directory reloads through loadfiles, and tapping an image checks its size
 * and flips the ViewFlipper to the form page. TagsTask fetches the tag list as JSON, plus a cover
 * bitmap per tag, into tags, which TagsAdapter shows in the SHOW_TAGS dialog. UploadTask sends the
 * form fields, and the reply appears in the handler's self-closing alert.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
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

import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixTags;
import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.DalvonixTools;
import com.dalvonix.happybirthdayquoteswallpapers.util.HttpUtils;
import com.dalvonix.happybirthdayquoteswallpapers.util.Regex;
import com.dalvonix.happybirthdayquoteswallpapers.util.SortedDirList;
import com.dalvonix.happybirthdayquoteswallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:这是使用网络上传文件.
 */
public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	TextView pathview;
	ListView filesView;
	GridView filesgridView;
	ImageView changeView;

	ViewFlipper viewflipper;
	ImageView img1;

	FilesAdapter filesAdapter;// 文件显示列表
	FilesGridAdapter gridAdapter;// gridview adapter

	/**
	 * The listing most recently started by loadfiles. onItemClick and the prevpath button cancel
	 * it while it is running, so a listing the user left stops decoding thumbnails.
	 */
	SmallImageTask smallImageTask;

	EditText email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;

	/**
	 * Root of external storage, set only when media is mounted; the prevpath button never goes
	 * above it.
	 */
	String sdPath;
	/**
	 * Directory whose contents myFiles shows. It is set only when a listing finds at least one
	 * entry, so an empty folder leaves the previous path in place.
	 */
	String currPath;

	ProgressDialog loadFileDialog;
	ProgressDialog uploadDialog;

	/**
	 * Entries of currPath shared by both file adapters; the list is replaced only on the UI thread
	 * in SmallImageTask.onProgressUpdate.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	
	/**
	 * Tags from the server, filled by TagsTask on a background thread; each one carries its own
	 * check flag, which the tag dialog toggles.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Checked tag values, each followed by ';'. It stays empty until the tag dialog's alert_ok
	 * button is pressed, and while empty it blocks the upload.
	 */
	String tag_text = "";

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;

	AlertDialog alertMessageDialog;

	/**
	 * Handler message codes; they share numbers with the dialog ids but are only compared against
	 * msg.what.
	 */
	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;

	// 需要上传的文件路径
	String upload_path;

	/**
	 * Null until TagsTask has parsed the tag list, so clicks on upload_tags do nothing before
	 * then.
	 */
	TagsAdapter tagsAdapter;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// SHOW_ALERT shows msg.obj as a message dialog and queues HIDE_ALERT 3000 ms later, so
			// every alert closes itself after three seconds.
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this)
						.setMessage((String) msg.obj).create();
				alertMessageDialog.show();
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				// Dismisses whichever dialog alertMessageDialog points to when the delayed message
				// arrives.
				alertMessageDialog.dismiss();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay first.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setContentView(R.layout.upload_image_select);

		this.findViewById(R.id.prevpath).setOnClickListener(this);
		changeView = (ImageView) this.findViewById(R.id.changeView);
		changeView.setOnClickListener(this);

		email = (EditText) this.findViewById(R.id.email);
		upload_desc = (EditText) this.findViewById(R.id.upload_desc);
		upload_source_url = (EditText) this
				.findViewById(R.id.upload_source_url);
		upload_tags = (TextView) this.findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);

		pathview = (TextView) this.findViewById(R.id.pathview);
		this.findViewById(R.id.dirctory).setOnClickListener(this);
		this.findViewById(R.id.upload_pic).setOnClickListener(this);

		viewflipper = (ViewFlipper) this.findViewById(R.id.viewflipper);
		img1 = (ImageView) this.findViewById(R.id.img1);

		filesView = (ListView) this.findViewById(R.id.files);

		filesAdapter = new FilesAdapter();
		filesView.setAdapter(filesAdapter);

		filesView.setOnItemClickListener(this);

		filesgridView = (GridView) this.findViewById(R.id.filesgrid);
		gridAdapter = new FilesGridAdapter();
		filesgridView.setAdapter(gridAdapter);
		filesgridView.setOnItemClickListener(this);

		// Without mounted external storage nothing can be browsed. The only way on is a dialog
		// whose button finishes the activity, and sdPath stays null.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(UploadActivity.this)
					.setIcon(R.drawable.sdcard)
					.setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									UploadActivity.this.finish();
								}
							}).show();
		} else {
			// Starts the first listing at the storage root and, at the same time, the tag
			// download.
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			loadfiles(sdPath);
			new TagsTask().execute("");
		}

	}

	/**
	 * Each call starts a new SmallImageTask and replaces the reference, so only the newest task
	 * can later be cancelled.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	/**
	 * 对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog keeps the returned dialog per id, so each case is built once until
		// removeDialog discards it; TagsTask relies on this to rebuild SHOW_TAGS with the real
		// adapter.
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

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Tapping a row toggles that tag. Checking one is refused with
									// a toast when three are already checked, so at most three
									// tags are selected.
									DalvonixTags at = tags.get(which);
									if (at.isCheck()) {
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {
										int count = 0;
										for (DalvonixTags aTags : tags) {
											if (aTags.isCheck())
												++count;
										}
										if (count >= 3) {
											DalvonixTools
													.tolMessage(
															UploadActivity.this,
															getString(R.string.tags_choose_more));
										} else {
											at.setCheck(true);
											tagsAdapter.notifyDataSetChanged();
										}
									}
								}
							})
					.setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								// Closes the dialog without touching tag_text or the label; the
								// check flags set in the list stay as they are.
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Walks the checked tags in list order. Values go into
									// tag_text, each followed by ';', and labels go into
									// upload_tags, each followed by ','. For example, checked tags
									// (Cake, c1) and (Party, p2) give "c1;p2;" and "Cake,Party,".
									StringBuffer sendText = new StringBuffer(); 
									StringBuffer showText = new StringBuffer();
									for (int i = 0; i < tags.size(); i++) {
										DalvonixTags at = tags.get(i);
										if (at.isCheck()) {
											sendText.append(at.getValue());
											sendText.append(";");
											showText.append(at.getTag());
											showText.append(",");
										}
									}
									tag_text = sendText.toString();
									upload_tags.setText(showText.toString());
								}
							})
					.create();
			break;
		case UPLOAD_PIC:
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
			break;
		}
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Any running listing is cancelled first, so it stops decoding thumbnails while this item
		// is handled.
		if (smallImageTask != null) {
			if (smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}
		}
		MyFile myFile = myFiles.get(position);
		if (myFile.isFile()) { // 点击的是文件
			// Decodes at a quarter of the width and height; the size check below multiplies by 4
			// to estimate the original size.
			Options opts = new Options();
			opts.inSampleSize = 4;
			opts.inTempStorage = new byte[32 * 512];
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(), opts);
			// If the file cannot be decoded, nothing happens: no alert and no page change.
			if (bitmap != null) {
				// For example, a 1000x800 source samples to 250x200 and gives w=1000, h=800, which
				// passes (width 320 to 1200, height 480 to 1200). A 2000x1600 source gives w=2000
				// and is rejected with the size alert.
				long w = bitmap.getWidth() * 4;
				long h = bitmap.getHeight() * 4;
				long scale = w / h;
				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);
				if (w < 320 || h < 480 || w > 1200 || h > 1200) {
					bitmap.recycle();
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				} else { // 图片尺寸符合要求
					// A picture that fits flips to the form page, stores its path for UploadTask
					// and previews the sampled bitmap.
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				}
			}
		} else {
			loadfiles(myFile.getFilePath());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null) {
				if (smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
					smallImageTask.cancel(true);
				}
			}
			// Goes up one level unless currPath is null or ends with sdPath, that is, at the
			// storage root, where a toast is shown instead.
			if (currPath != null && !currPath.endsWith(sdPath)) {
				loadfiles(new File(currPath).getParent());
			} else {
				DalvonixTools.tolMessage(this, R.string.top_path);
			}
			break;
		// Swaps between the list and the grid. Both read the same myFiles, so no reload is needed.
		case R.id.changeView:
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
		case R.id.upload_pic:
			String email_text = email.getText().toString();
			// The checks run in order: empty email, no tags confirmed, then email format. Only the
			// first failing check shows a toast.
			if (StringUtil.isNull(email_text)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			}  else if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
			} else if (!Regex.checkEmail(email_text, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else { // 一切OK
				String desc_text = upload_desc.getText().toString();
				String url_text = upload_source_url.getText().toString();

				// The arguments are positional: UploadTask passes params[0] to params[4] to
				// HttpUtils.uploadImage in this same order.
				new UploadTask().execute(email_text, desc_text, url_text,
						tag_text, upload_path);
			}
			break;
			// 图片标签
		case R.id.upload_tags:
			if (tagsAdapter != null)
				showDialog(SHOW_TAGS);
			break;
		}
	}

	/**
	 * 上传图片Task
	 */
	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress dialog is up for the
			// whole upload.
			UploadActivity.this.showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "http://pics.photoshare.example/uploadimg2.php";
			// Runs off the UI thread. A result that StringUtil.isNull accepts is reported as a
			// failure in onPostExecute.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],
					params[3], params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null) {
				if (uploadDialog.isShowing())
					uploadDialog.dismiss();
			}
			if (StringUtil.isNull(result)) { // 上传失败了
				DalvonixTools.tolMessage(UploadActivity.this,
						UploadActivity.this.getString(R.string.uploaderr));
			} else {
				// A non-empty server reply is shown as given, in the self-closing alert.
				Message msg = handler.obtainMessage();
				msg.what = SHOW_ALERT;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * MyFile 自定义MyFile对象
	 */
	class MyFile {
		/**
		 * Set only for entries that decode as images. Directories and undecodable files keep null,
		 * and the adapters show the directory icon only for directories.
		 */
		private Bitmap bitmap;
		private String fileName;
		private String filePath;
		private boolean isFile;

		/**
		 * 获得文件名称
		 * 
		 * @return String
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 * 设置文件名称
		 * 
		 * @param fileName
		 */
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		/**
		 * 获得文件路径
		 * 
		 * @return
		 */
		public String getFilePath() {
			return filePath;
		}

		/**
		 * 设置文件路径
		 * 
		 * @param filePath
		 */
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		/**
		 * 判断是否是文件(而不是目录)
		 * 
		 * @return
		 */
		public boolean isFile() {
			return isFile;
		}

		/**
		 * 设置文件类型
		 * 
		 * @param isFile
		 */
		public void setFile(boolean isFile) {
			this.isFile = isFile;
		}

		/**
		 * 文件的图片
		 * 
		 * @return
		 */
		public Bitmap getBitmap() {
			return bitmap;
		}

		/**
		 * 文件图片
		 * 
		 * @param bitmap
		 */
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	/**
	 * SmallImageTask 主要是加载图片.
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Entries are collected here off the UI thread and copied into myFiles only in
		 * onProgressUpdate, so the adapters never see a half-built list.
		 */
		private final ArrayList<MyFile> loaded = new ArrayList<MyFile>();
		private String loadedPath;

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			Options opts;
			// A null or empty array returns 1, which onPostExecute reports as an empty folder;
			// myFiles and currPath are left unchanged.
			File[] litFiles = new SortedDirList(new File(params[0]))
					.litFile();
			if (litFiles != null && litFiles.length > 0) {
				loadedPath = params[0];
				for (int i = 0; i < litFiles.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(litFiles[i].getAbsolutePath());
					myFile.setFile(litFiles[i].isFile());
					myFile.setFileName(litFiles[i].getName());
					loaded.add(myFile);
				}
				// Progress 1 publishes the names before any thumbnail is decoded, so the entries
				// appear first and their icons fill in later.
				publishProgress(1);
				opts = new Options();
				opts.inSampleSize = 4;
				opts.inTempStorage = new byte[32 * 512]; // 16kb
				// Cancellation is checked around each decode, so a cancelled listing stops soon
				// and returns null.
				for (MyFile myFile : loaded) {
					if (isCancelled())
						return null;
					if (myFile.isFile()) { // 这是一个文件
						Bitmap bitmap = BitmapFactory.decodeFile(
								myFile.getFilePath(), opts);
						if (bitmap != null) {
							// 缩放成最长边48像素的缩略图
							int bw = bitmap.getWidth();
							int bh = bitmap.getHeight();
							int outSize = 48;
							int inSize = Math.max(bw, bh);
							// Scales the longest side to 48 px. For example, a 1000x750 sampled
							// image gives s=0.048 and a 48x36 thumbnail.
							float s = (float) outSize / inSize;
							Matrix mt = new Matrix();
							mt.postScale(s, s);
							Bitmap nbitmap = Bitmap.createBitmap(bitmap, 0, 0,
									bw, bh, mt, true);
							// Only the 48 px copy is kept, and the sampled bitmap is released
							// right away unless createBitmap returned it unscaled.
							if (nbitmap != bitmap) {
								bitmap.recycle();
							}
							if (nbitmap != null) {
								myFile.setBitmap(nbitmap);
								if (isCancelled())
									return null;
								// Progress 0 only refreshes the adapters, so each thumbnail
								// appears as soon as it is ready.
								publishProgress(0);
							}
						}
					}
					if (isCancelled())
						return null;
				}
			} else {
				return 1;
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only progress 1 swaps in the new entries and path; every update then redraws both
			// views.
			if (values[0] == 1) {
				currPath = loadedPath;
				myFiles.clear();
				myFiles.addAll(loaded);
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch (values[0]) {
			case 1:
				if (loadFileDialog != null) {
					if (loadFileDialog.isShowing())
						loadFileDialog.dismiss();
				}
				pathview.setText(currPath);
				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (loadFileDialog != null) {
				if (loadFileDialog.isShowing())
					loadFileDialog.dismiss();
			}
			// A cancelled task gets onCancelled instead of this method, so only the results 0 and
			// 1 reach this check.
			if (result > 0) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
			}
		}
	}

	/**
	 * List rows over myFiles. A row's position indexes straight into myFiles, which onItemClick
	 * relies on.
	 */
	class FilesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return myFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return myFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is offered and inflates a new one only when none is.
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this,
						R.layout.categorychild, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			MyFile myFile = myFiles.get(position);
			// A file row shows its thumbnail, which is null until decoded, so the icon stays empty
			// until then.
			if (myFile.isFile()) {
				child_icon.setImageBitmap(myFile.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(myFile.getFileName());
			return convertView;
		}

	}

	/**
	 * FilesGridAdapter Description: 图片选择
	 */
	class FilesGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return myFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Binds the same way as FilesAdapter over the same myFiles, using the grid item
			// layout.
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this,
						R.layout.files_item_grid, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.files_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.files_name);
			MyFile myFile = myFiles.get(position);
			if (myFile.isFile()) {
				child_icon.setImageBitmap(myFile.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(myFile.getFileName());
			return convertView;
		}

	}

	/**
	 * TagsTask 获取图片标签列表
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.photoshare.example/tags";
			// A null response returns at once without creating tagsAdapter, so the tag picker
			// never opens.
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			if (result == null)
				return null;
			try {
				// Expects a JSON array of objects with tag, value and cover strings. A missing key
				// throws JSONException, which is logged and ends the parsing. If that happens
				// before publishProgress(0), tagsAdapter stays null.
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				// Progress 0 creates the adapter once the whole list is parsed. Covers are then
				// downloaded one at a time, each followed by progress 1 to redraw.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					aTags.setBitmap(HttpUtils.downloadBitmap(aTags.getCover()));
					publishProgress(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case 0:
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

	/**
	 * TagsAdapter 图片标签
	 */
	class TagsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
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
			// The checkbox takes neither clicks nor focus, so taps reach the dialog's
			// single-choice listener; the box only mirrors isCheck().
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags file = tags.get(position);
			// The cover bitmap is null until TagsTask has downloaded it, so the icon fills in
			// later.
			child_icon.setImageBitmap(file.getBitmap());
			child_text.setText(file.getTag());
			tags_check.setChecked(file.isCheck());
			return convertView;
		}
	}
}
