/*
 * Lets the user browse image files on external storage, preview one, pick up to three tags fetched
 * from a server, and upload the image with an email, description and source URL. SmallImageTask
 * lists a folder in the background, swaps the new entries into myFiles on the UI thread, then
 * fills in 48-pixel thumbnails that both the list and grid adapters draw from that shared list.
 * TagsTask fills the shared tags list and creates tagsAdapter, which the tags dialog needs before
 * it can open. Tapping a file checks its size and flips to the preview, and the upload button
 * validates the form before UploadTask posts it.
 */
package com.dalvonix.baseballwallpapers;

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

import com.dalvonix.baseballwallpapers.data.DalvonixTags;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.DalvonixTools;
import com.dalvonix.baseballwallpapers.util.HttpUtils;
import com.dalvonix.baseballwallpapers.util.Regex;
import com.dalvonix.baseballwallpapers.util.SortedDirList;
import com.dalvonix.baseballwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	EditText email;
	EditText upload_desc;
	EditText upload_source_url;
	ImageView changeView;
	GridView filesgridView;
	ListView filesView;
	FilesAdapter filesAdapter;
	TagsAdapter tagsAdapter;
	/**
	 * Entries of the folder now shown; both FilesAdapter and FilesGridAdapter read this list, and
	 * it is replaced only on the UI thread in SmallImageTask.onProgressUpdate.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<UploadActivity.MyFile>();
	/**
	 * Tags parsed by TagsTask; the check flag on each entry records whether the user picked it in
	 * the tags dialog.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Chosen tag values, each followed by ";", as sent in the upload; empty until the dialog's OK
	 * button runs, which blocks the upload.
	 */
	String tag_text = "";
	TextView upload_tags;
	ProgressDialog loadFileDialog;
	TextView pathview;
	SmallImageTask smallImageTask;
	/**
	 * Folder currently listed, set only when a listing finds at least one entry; the up button
	 * compares it with sdPath to stop at the storage root.
	 */
	String currPath;
	String sdPath;
	AlertDialog alertMessageDialog;

	FilesGridAdapter gridAdapter;
	ViewFlipper viewflipper;

	/*********** 图片预览View ************/
	String upload_path;
	ImageView img1;
	ProgressDialog uploadDialog;
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;

	/** NOTE: 消息类型常量 */
	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the text in msg.obj, then queues HIDE_ALERT so the alert closes itself after
			// 3000 ms.
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this).setMessage((String) msg.obj).create();
				alertMessageDialog.show();
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			default:
				break;
			}
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call throws.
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

		// Without mounted storage there is nothing to browse, so the only action offered closes
		// the activity.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			loadfiles(sdPath);
			new TagsTask().execute("");
		}
	}

	/**
	 * Each call starts a fresh SmallImageTask and keeps it in smallImageTask so clicks can cancel
	 * the listing in progress.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog caches the dialog built here per id, so SHOW_TAGS binds to whatever
		// tagsAdapter existed the first time it was shown.
		switch (id) {
		case LOAD_FILE:
			loadFileDialog = new ProgressDialog(UploadActivity.this);
			loadFileDialog.setMessage(getString(R.string.load_data));
			loadFileDialog.setIndeterminate(true);
			loadFileDialog.setCancelable(true);
			return loadFileDialog;
		case SHOW_TAGS:
			return new AlertDialog.Builder(UploadActivity.this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A tap toggles the tag, but a new check is refused once three tags
							// are already checked; unchecking is always allowed.
							DalvonixTags at = tags.get(which);
							if (at.isCheck()) {
								at.setCheck(false);
								tagsAdapter.notifyDataSetChanged();
							} else {
								int count = 0;
								for (DalvonixTags aTags : tags) {
									if (aTags.isCheck())
										count++;
								}

								if (count >= 3)
									DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
								else {
									at.setCheck(true);
									tagsAdapter.notifyDataSetChanged();
								}
							}
						}
					}).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked tags give two strings with trailing separators: values "a"
							// and "b" with names "A" and "B" produce "a;b;" for sending and "A,B,"
							// for display.
							StringBuffer sendText = new StringBuffer();
							StringBuffer showText = new StringBuffer();

							for (int i = 0; i < tags.size(); i++) {
								DalvonixTags aTags = tags.get(i);
								if (aTags.isCheck()) {

									sendText.append(aTags.getValue());
									sendText.append(";");

									showText.append(aTags.getTag());
									showText.append(",");
								}
							}
							tag_text = sendText.toString();
							upload_tags.setText(showText.toString());
						}
					}).create();
		case UPLOAD_PIC:
			uploadDialog = new ProgressDialog(UploadActivity.this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			return uploadDialog;
		default:
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Stop the thumbnail task before reading myFiles, so it stops decoding the old folder.
		if (smallImageTask != null && smallImageTask.getStatus() == AsyncTask.Status.RUNNING)
			smallImageTask.cancel(true);

		MyFile myFile = myFiles.get(position);
		/** NOTE 文件夹,文件判断 ，重载列表,预览图片 */
		if (myFile.isFile) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding at one quarter of each side keeps the preview small, so the checks below
			// multiply back by 4 to estimate the file's real size.
			options.inSampleSize = 4;// 图片大小的1/4
			options.inTempStorage = new byte[16 * 1024];

			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(), options);
			if (bitmap != null) {
				// Accepted images are 320 to 1200 wide and 480 to 1200 high: a 200x300 decode
				// estimates 800x1200 and is shown, while 300x400 estimates 1200x1600 and triggers
				// the size alert. A null decode does nothing.
				long w = bitmap.getWidth() * 4;
				long h = bitmap.getHeight() * 4;
				// Integer division, only logged; 800/1200 gives 0.
				long scale = w / h;

				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);
				if (w < 320 || h < 480 || w > 1200 || h > 1200) {
					bitmap.recycle();
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				} else {
					// Flips to the preview pane and records the path that a later upload will
					// send.
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				}
			}
		} else {
			// A folder tap reloads both views with that folder's contents.
			loadfiles(myFile.getFilePath());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null && smallImageTask.getStatus() == AsyncTask.Status.RUNNING)
				smallImageTask.cancel(true);
			// A null currPath means no folder has listed yet; a path ending in sdPath is the
			// storage root, so going higher is refused.
			if (currPath == null || currPath.endsWith(sdPath))
				DalvonixTools.tolMessage(UploadActivity.this, R.string.top_path);
			else {
				File df = new File(currPath);
				loadfiles(df.getParent());
			}
			break;
		case R.id.changeView:
			// Switches between list and grid; the button icon shows the mode a further tap would
			// switch to.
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
			// Advances the flipper to its next view, leaving the preview for the file browser.
			viewflipper.showNext();
			break;
		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks run in order: email present, at least one tag chosen, then email format; the
			// first failure shows its message and stops.
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				break;
			}

			if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
				break;
			}
			if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				break;
			}
			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();
			// Parameter order here must match the order doInBackground passes to
			// HttpUtils.uploadImage.
			new UploadTask().execute(emailtext, description, source, tag_text, upload_path);
			break;
		case R.id.upload_tags:
			if (tagsAdapter != null)
				showDialog(SHOW_TAGS);
			break;
		}
	}

	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "http://pics.example/uploadimg2.php";
			// Returns the server's reply text, or an empty or null value that onPostExecute treats
			// as failure.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing())
				uploadDialog.dismiss();

			// A non-empty reply is shown in the self-dismissing alert; otherwise a failure toast
			// appears.
			if (StringUtil.isNull(result))
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			else {
				Message msg = handler.obtainMessage();
				msg.what = SHOW_ALERT;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * 列表样式Adapter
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
			// Positions double as ids since entries carry no stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(UploadActivity.this, R.layout.categorychild, null);

			ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.child_text);

			MyFile file = myFiles.get(position);
			if (file.isFile)
				child_icon.setImageBitmap(file.getBitmap());
			else
				child_icon.setImageResource(R.drawable.directory);

			child_text.setText(file.getFileName());
			return convertView;
		}
	}

	/**
	 * 网格样式Adapter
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
			if (convertView == null)
				convertView = View.inflate(UploadActivity.this, R.layout.files_item_grid, null);

			ImageView child_icon = (ImageView) convertView.findViewById(R.id.files_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.files_name);

			MyFile file = myFiles.get(position);
			if (file.isFile)
				child_icon.setImageBitmap(file.getBitmap());
			else
				child_icon.setImageResource(R.drawable.directory);

			child_text.setText(file.getFileName());
			return convertView;
		}
	}

	/**
	 * 文件对象
	 */
	class MyFile {
		private boolean isFile; // 是文件或文件夹
		private String filePath; // 路径
		private String fileName; // 名称
		private Bitmap bitmap; // 缩略图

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
	 * Rows for the tags dialog, showing each tag's downloaded cover, name and check state.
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
			if (convertView == null)
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// The checkbox only mirrors isCheck; making it unclickable and unfocusable lets taps
			// reach the dialog's item listener, which owns the toggle.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags file = tags.get(position);
			child_icon.setImageBitmap(file.getBitmap());
			child_text.setText(file.getTag());
			tags_check.setChecked(file.isCheck());
			return convertView;
		}
	}

	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.example/tags";
			// A null reply ends the task before tagsAdapter is created, so the tags field stays
			// inert because onClick checks for null.
			String result = HttpUtils.requestXML(url);

			AWLog.i("tags result:" + result);
			if (result == null)
				return null;
			JSONObject jb = null;
			try {
				// Expects an array of objects with "tag", "value" and "cover" strings; a
				// JSONException stops parsing but keeps the tags already added.
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				// Progress 0 creates the adapter as soon as names are known; each cover download
				// then sends 1 to redraw with the new image.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					Bitmap bitmap = HttpUtils.downloadBitmap(aTags.getCover());
					aTags.setBitmap(bitmap);
					publishProgress(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, so the adapter is created and notified there rather than from
			// the download loop.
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
	 * 缩略图任务
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Entries built by this task alone, kept apart from myFiles until published so the
		 * adapters never see a half-built list.
		 */
		private ArrayList<MyFile> loadedFiles;

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... paths) {
			// An unreadable or empty folder returns 1, leaving currPath and myFiles as they were
			// and showing the empty-folder toast.
			SortedDirList sortedDirList = new SortedDirList(new File(paths[0]));
			File[] files = sortedDirList.litFile();
			if (files != null && files.length > 0) {
				currPath = paths[0];
				loadedFiles = new ArrayList<MyFile>();
				for (int i = 0; i < files.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					loadedFiles.add(myFile);
				}

				// Progress 1 swaps the new list into myFiles, closes the loading dialog and shows
				// the path before any thumbnail is decoded.
				publishProgress(1);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;// 图片大小的1/4
				options.inTempStorage = new byte[16 * 1024];

				// Cancellation is checked before each entry and before each publish, so a
				// cancelled task stops decoding and never repaints the new folder's views.
				for (MyFile file : loadedFiles) {
					if (isCancelled())
						return null;
					if (file.isFile) {
						Bitmap orgBitmap = BitmapFactory.decodeFile(file.getFilePath(), options);
						if (orgBitmap != null) {
							int bmw = orgBitmap.getWidth();
							int bmh = orgBitmap.getHeight();
							int size = 48;
							// Scales the longer side to 48 pixels: a 400x300 decode gives 0.12 and
							// a 48x36 thumbnail.
							float scale1 = size / (float) Math.max(bmw, bmh);
							Matrix matrix = new Matrix();
							matrix.postScale(scale1, scale1);

							Bitmap bitmap = Bitmap.createBitmap(orgBitmap, 0, 0, bmw, bmh, matrix, true);
							// Only the scaled copy is kept. The full decode is freed unless it is
							// that copy.
							if (bitmap != orgBitmap)
								orgBitmap.recycle();
							if (bitmap != null) {
								file.setBitmap(bitmap);
								if (isCancelled())
									return null;
								// Progress 0 only redraws both adapters so the new thumbnail
								// appears.
								publishProgress(0);
							}
						}
					}
				}
				if (isCancelled())
					return null;
			} else
				return 1;
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only value 1 replaces the list; both values refresh the list and grid views.
			if (values[0] == 1) {
				myFiles.clear();
				myFiles.addAll(loadedFiles);
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch (values[0]) {
			case 1:
				if (loadFileDialog != null && loadFileDialog.isShowing())
					loadFileDialog.dismiss();
				pathview.setText(currPath);
				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// AsyncTask skips onPostExecute for a cancelled task, so this runs only after a full
			// listing or an empty-folder result.
			if (loadFileDialog != null && loadFileDialog.isShowing())
				loadFileDialog.dismiss();

			// Only doInBackground's return of 1, the empty-folder case, is above zero.
			if (result > 0)
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);

		}
	}
}
