/*
 * Lets the user browse external storage for an image, check its size, fill in an email address,
 * description, source and up to three tags, and send it all to a server. onCreate checks that
 * storage is mounted, then starts SmallImageTask on the storage root and TagsTask to fetch the tag
 * list. SmallImageTask fills myFiles, which both the list and the grid adapter show. Tapping a
 * directory loads it; tapping an image that passes the size check flips to the form and records
 * upload_path. The tag dialog sets tag_text, and the upload button validates the form before
 * running UploadTask, whose reply appears through handler as a self-closing alert.
 */
package com.dalvonix.funnyquotespics;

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

import com.dalvonix.funnyquotespics.data.DalvonixTags;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DalvonixTools;
import com.dalvonix.funnyquotespics.util.HttpUtils;
import com.dalvonix.funnyquotespics.util.Regex;
import com.dalvonix.funnyquotespics.util.SortedDirList;
import com.dalvonix.funnyquotespics.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * upload activity
 */
public class UploadActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Root of external storage, set only when storage is mounted; the back button will not climb
	 * above it.
	 */
	String sdPath;
	/**
	 * Directory on screen, set on the UI thread only when a listing is non-empty, so opening an
	 * empty folder leaves it on the previous directory.
	 */
	String currPath;

	/**
	 * Set only when an image passes the size check; stays null if the form is reached without
	 * choosing one.
	 */
	String upload_path;// upload path

	/**
	 * Shared by both file adapters; replaced in one step on the UI thread from SmallImageTask,
	 * whose background loop later adds thumbnails to the same MyFile objects.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	/**
	 * Filled by TagsTask; each entry's check flag is the dialog's selection state.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();

	TextView pathview;
	ImageView changeView;
	// 第一屏
	EditText email;// email
	EditText upload_desc;// desc
	EditText upload_source_url;// source url
	TextView upload_tags;// tags
	// 第二屏
	ViewFlipper viewflipper;
	ImageView img1;// image
	// 第三屏
	ListView filesView;
	FilesAdapter filesAdapter;

	GridView filesgridView;
	FilesGridAdapter gridAdapter;

	TagsAdapter tagsAdapter;
	/**
	 * Semicolon-terminated values of the checked tags, rebuilt only when the dialog's OK is
	 * pressed; while empty, upload is refused.
	 */
	String tag_text = "";// tag_text

	/**
	 * Latest listing task only; it is cancelled before each navigation.
	 */
	SmallImageTask smallImageTask;
	// dialog
	ProgressDialog loadFileDialog;
	ProgressDialog uploadDialog;
	AlertDialog alertMessageDialog;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Window features must be requested before setContentView.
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

		// Without mounted storage the dialog closes the activity, and no listing or tag fetch is
		// started.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(UploadActivity.this)
					.setIcon(R.drawable.sdcard)
					.setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									UploadActivity.this.finish();
								}
							}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			loadfiles(sdPath);
			// TagsTask ignores its argument.
			new TagsTask().execute("");
		}
	}

	/**
	 * Starts a fresh listing each call; callers cancel the previous task first, since only the
	 * newest is kept in the field.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	/**
	 * Dialog ids for showDialog; SHOW_ALERT and HIDE_ALERT reuse 1 and 2 as handler message codes,
	 * which is a separate numbering.
	 */
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOAD_FILE:
			loadFileDialog = new ProgressDialog(this);
			loadFileDialog.setMessage(getString(R.string.load_data));
			loadFileDialog.setIndeterminate(true);
			loadFileDialog.setCancelable(true);
			dialog = loadFileDialog;
			break;
		// The Activity builds this dialog once and caches it with whatever tagsAdapter existed
		// then, which is why TagsTask removes it after making the adapter.
		case SHOW_TAGS:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Toggles the tapped tag with a cap of three: unchecking
									// always works, but with three already checked a fourth tap
									// only shows a toast.
									DalvonixTags at = tags.get(which);
									if (at.isCheck()) {
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {

										int count = 0;
										for (DalvonixTags aTags : tags) {
											if (aTags.isCheck()) {
												count++;
											}
										}
										if (count >= 3) {
											DalvonixTools.tolMessage(
													UploadActivity.this,
													getString(R.string.tags_choose_more));
										} else {
											// check
											at.setCheck(true);
											tagsAdapter.notifyDataSetChanged();
										}
									}
								}
							})
					.setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								// Builds both strings in list order. Example: checked tags
								// "Cats"/"c1" and "Dogs"/"d2" give tag_text "c1;d2;" and the label
								// "Cats,Dogs,"; none checked gives empty strings, which upload
								// rejects.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// ok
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
		// Stops the background thumbnail loop before navigating or previewing.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		MyFile myFile = myFiles.get(position);
		if (myFile.isFile) {
			// Decodes at a quarter of each side to save memory; the sizes are multiplied by 4
			// below to estimate the real image.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			// 获取资源图片
			options.inTempStorage = new byte[16 * 1024];
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),
					options);
			// An undecodable file is ignored with no message.
			if (bitmap != null) {
				// Estimated size. Example: a 1000x1400 image decodes to about 250x350, the
				// estimate is 1000x1400, and the height above 1200 rejects it.
				long w = bitmap.getWidth() * 4;
				long h = bitmap.getHeight() * 4;
				long scale = w / h;

				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);
				// 图片大小必须不小于320x480，不大于1200x1200
				if (w < 320 || h < 480 || w > 1200 || h > 1200) {
					bitmap.recycle();
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				} else {
					// Moves to the form page and shows the quarter-size decode as the preview.
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				}
			}
		} else {
			loadfiles(myFile.getFilePath());
		}
	}

	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null
					&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}
			// currPath is null before the first listing loads.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(this, R.string.top_path);
			} else {
				loadfiles(new File(currPath).getParent());
			}
			break;
		case R.id.changeView:
			// Swaps list and grid; the icon shows the view the next tap will switch to.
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
			// Advances the flipper one page, wrapping after the last.
			viewflipper.showNext();
			break;

		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks run in order: empty email, no tags, then the email format, and each shows a
			// toast.
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
			} else if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else {
				String description = upload_desc.getText().toString();
				String source = upload_source_url.getText().toString();
				// Argument order must match the params indices read in UploadTask.doInBackground.
				new UploadTask().execute(emailtext, description, source,
						tag_text, upload_path);
			}
			break;
		case R.id.upload_tags:
			// tagsAdapter exists only after the tag list is parsed, so the dialog cannot open
			// earlier.
			if (tagsAdapter != null)
				showDialog(SHOW_TAGS);
			break;
		}
	}

	/**
	 * Runs on the main thread; SHOW_ALERT shows the text and schedules HIDE_ALERT 3 seconds later,
	 * which closes the dialog last stored in alertMessageDialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this)
						.setMessage((String) msg.obj).create();
				alertMessageDialog.show();
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			}

		}
	};

	/**
	 * Shows a progress dialog, uploads off the main thread, then shows a toast for an empty reply
	 * or the server's text in a timed alert.
	 */
	class UploadTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "http://pics.example/uploadimg2.php";
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],
					params[3], params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The user may already have dismissed it, since it is cancelable.
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// 显示结果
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
	 * Matches FilesAdapter except for the layout; a file whose thumbnail is not decoded yet gets a
	 * null bitmap until the next refresh.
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
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this,
						R.layout.files_item_grid, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.files_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.files_name);

			MyFile file = myFiles.get(position);
			if (file.isFile) {
				child_icon.setImageBitmap(file.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(file.getFileName());
			return convertView;
		}
	}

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
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this,
						R.layout.categorychild, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);

			MyFile file = myFiles.get(position);
			if (file.isFile) {
				child_icon.setImageBitmap(file.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(file.getFileName());
			return convertView;
		}
	}

	/**
	 * Works in two phases: lists the directory and publishes 1 so the UI swaps in the entries,
	 * then decodes a thumbnail for each file and publishes 0 after each one to refresh.
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Built on the background thread and handed to myFiles only in onProgressUpdate, so the
		 * adapters never see a half-filled list.
		 */
		private final ArrayList<MyFile> loaded = new ArrayList<MyFile>();
		private String loadedPath;

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			SortedDirList sdl2 = new SortedDirList(new File(params[0]));
			File[] tempDir = sdl2.litFile();
			// An empty or unreadable directory returns 1 without touching currPath or myFiles, so
			// the old listing stays and a toast appears.
			if (tempDir != null && tempDir.length > 0) {
				loadedPath = params[0];
				for (int i = 0; i < tempDir.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(tempDir[i].getAbsolutePath());
					myFile.setFile(tempDir[i].isFile());
					myFile.setFileName(tempDir[i].getName());
					loaded.add(myFile);
				}
				publishProgress(1);	
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				// 获取资源图片
				options.inTempStorage = new byte[16 * 1024];
				for (MyFile file : loaded) {
					// Checked per file so a cancelled load stops quickly.
					if (isCancelled()) {
						return null;
					}
					if (file.isFile) {
						Bitmap bitmap = BitmapFactory.decodeFile(
								file.getFilePath(), options);
						if (bitmap != null) {
							int iWidth = bitmap.getWidth();
							int iHeight = bitmap.getHeight();
							int bmax = 48;
							// Scales the longer side to 48 px. Example: a 200x150 decode gives sp
							// 0.24 and a 48x36 thumbnail.
							int bparam = Math.max(iWidth, iHeight);
							float sp = (float) bmax / bparam;
							Matrix matrix = new Matrix();
							matrix.postScale(sp, sp);
							Bitmap newbMap = Bitmap.createBitmap(bitmap, 0, 0,
									iWidth, iHeight, matrix, true);
							// Only the small copy is kept, and the larger decoded bitmap is freed
							// at once unless createBitmap returned it unscaled.
							if (newbMap != bitmap) {
								bitmap.recycle();
							}
							if (newbMap != null) {
								file.setBitmap(newbMap);
								if (isCancelled()) {
									return null;
								}
								publishProgress(new Integer[] { 0 });
							}

						}
					}
				}
			} else {
				return 1;
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only the list-ready signal swaps entries; 0 just redraws with the new thumbnails.
			if (values[0] == 1) {
				currPath = loadedPath;
				myFiles.clear();
				myFiles.addAll(loaded);
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch (values[0]) {
			case 1:
				if (loadFileDialog != null && loadFileDialog.isShowing()) {
					loadFileDialog.dismiss();
				}
				pathview.setText(currPath);
				break;
			case 0:

				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (loadFileDialog != null && loadFileDialog.isShowing()) {
				loadFileDialog.dismiss();
			}
			// Result is 0 for a full load and 1 for an empty folder; a cancelled task gets
			// onCancelled instead, so this is not reached.
			if (result > 0) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
			}
		}
	}

	/**
	 * Path, name and kind are set once during listing; the thumbnail comes later from the same
	 * task, and the adapters read isFile directly.
	 */
	class MyFile {
		private String fileName;
		private String filePath;
		private boolean isFile;
		private Bitmap bitmap;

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
	 * Fetches a JSON array of objects with tag, value and cover, publishes 0 once all are parsed
	 * so the adapter is made, then downloads each cover and publishes 1 after each.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no reply the adapter is never created, so the tag dialog stays unavailable.
			if (result == null)
				return null;
			try {
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				publishProgress(0);
				// download bitmap later
				for (DalvonixTags aTags : tags) {
					aTags.setBitmap(HttpUtils.downloadBitmap(aTags
							.getCover()));
					publishProgress(1);
				}
			} catch (JSONException e) {
				// Malformed JSON keeps the entries parsed before the error in tags but skips
				// publish 0, so no adapter is made.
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
				convertView = View
						.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView
					.findViewById(R.id.tags_check);
			// Not clickable or focusable, so taps reach the dialog's item handler; the box only
			// mirrors isCheck.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);

			DalvonixTags file = tags.get(position);

			// The cover is null until its download finishes and a refresh arrives.
			child_icon.setImageBitmap(file.getBitmap());
			child_text.setText(file.getTag());
			tags_check.setChecked(file.isCheck());
			return convertView;
		}
	}
}
