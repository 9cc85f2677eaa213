/*
 * Lets the user browse external storage for an image, pick one within a size range, choose up to
 * three tags fetched from a server, and upload it with an email, description and source URL.
 * onCreate checks that storage is mounted, then starts SmallImageTask on the storage root and
 * TagsTask in parallel. SmallImageTask first hands a finished folder listing to myFiles and
 * currPath on the UI thread, then fills in thumbnails one by one. Both file adapters read the
 * shared myFiles field, and the tags dialog and TagsAdapter read the shared tags list. A
 * ViewFlipper switches between the browser and the upload form, and the Handler shows short-lived
 * alert dialogs.
 */
package com.dalvonix.basketballwallpapers;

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

import com.dalvonix.basketballwallpapers.data.DalvonixTags;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DalvonixTools;
import com.dalvonix.basketballwallpapers.util.HttpUtils;
import com.dalvonix.basketballwallpapers.util.Regex;
import com.dalvonix.basketballwallpapers.util.SortedDirList;
import com.dalvonix.basketballwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	String sdPath;
	ListView filesView;
	ViewFlipper viewflipper;
	ImageView img1;
	/**
	 * Replaced as a whole by SmallImageTask at progress 1, never edited in place, so the adapters
	 * see either the old listing or the new one.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	EditText email, upload_desc, upload_source_url;
	TextView upload_tags;
	/**
	 * Semicolon-joined tag values sent to the server; set only when the tags dialog is confirmed.
	 */
	String tag_text = "";
	/**
	 * Set only when a picked image passes the size check in onItemClick.
	 */
	String upload_path;
	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;
	TagsAdapter tagsAdapter;
	String currPath;
	TextView pathview;
	/**
	 * Dialog ids for showDialog/onCreateDialog; they are a separate namespace from the Handler
	 * codes below, so sharing the value 1 with SHOW_ALERT does not clash.
	 */
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	ProgressDialog loadFileDialog;
	AlertDialog alertMessageDialog;

	/**
	 * Handler message codes used by handler.
	 */
	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;

	GridView filesgridView;
	ImageView changeView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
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

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.sdcard)
					.setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			loadfiles(sdPath);
			new TagsTask().execute("");
		}
	}

	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	/**
	 * Managed dialogs are built once per id and then reused, so the SHOW_TAGS dialog keeps
	 * whatever tagsAdapter existed when it was first shown.
	 */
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
		case SHOW_TAGS:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Unchecking is always allowed; checking is refused once three
									// tags are already checked, e.g. with three checked a fourth
									// tap only shows the tags_choose_more toast.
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
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// With tags A (value a) and B (value b) checked this gives
									// tag_text "a;b;" and shows "A,B,", both keeping a trailing
									// separator.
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
		// The thumbnail task is cancelled before a row is used or a new folder loads, so it stops
		// decoding the old folder. It checks isCancelled between files.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		MyFile myFile = myFiles.get(position);
		// Directories reload the browser; files are decoded and size-checked before the form is
		// shown.
		if (myFile.isFile) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			options.inTempStorage = new byte[16 * 1024];

			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),
					options);
			if (bitmap != null) {
				// decoded at a quarter of the size, so scale back up
				long w = bitmap.getWidth() * 4;
				long h = bitmap.getHeight() * 4;
				long scale = w / h;
				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);

				// Example: an 800×600 file decodes to 200×150, giving w=800 and h=600, which
				// passes; a 1920×1080 file fails because 1920 exceeds 1200. scale only appears in
				// the log line.
				if (w >= 320 && h >= 480 && w <= 1200 && h <= 1200) {
					// Flips from the browser to the upload form showing the chosen image.
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				} else {
					bitmap.recycle();
					// The alert is routed through handler so it also auto-hides after three
					// seconds.
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				}
			}
		} else {
			loadfiles(myFile.getFilePath());
		}

	}

	/**
	 * Shows the upload progress dialog, posts the form through HttpUtils.uploadImage off the UI
	 * thread, and shows the server's reply as an auto-hiding alert.
	 */
	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "http://pics.uploads.example/uploadimg2.php";
			// Parameter order must match the execute call in onClick: email, description, source,
			// tags, image path.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],
					params[3], params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// A null or empty reply counts as a failed upload and gets a toast instead of an
			// alert.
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

	ProgressDialog uploadDialog;
	SmallImageTask smallImageTask;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null
					&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}
			// Stops at the storage root: going up is refused when no folder has loaded yet or the
			// current path ends with sdPath.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(this, R.string.top_path);
			} else {
				File file = new File(currPath);
				String parentFile = file.getParent();
				loadfiles(parentFile);
			}
			break;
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
			// Flips from the form back to the file browser.
			viewflipper.showNext();
			break;
		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks run in order: email present, tags chosen, then email format, and each failure
			// shows its own toast.
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
			} else if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else {
				String description = upload_desc.getText().toString();
				String source = upload_source_url.getText().toString();
				new UploadTask().execute(emailtext, description, source,
						tag_text, upload_path);
			}
			break;
		case R.id.upload_tags:
			// tagsAdapter stays null until TagsTask has parsed the tag list, so until then only a
			// loading toast appears.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			} else {
				DalvonixTools.tolMessage(this, R.string.load_data);
			}
			break;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(
						UploadActivity.this).setMessage((String) msg.obj)
						.create();
				alertMessageDialog.show();
				// Each alert schedules its own hide after 3000 ms; HIDE_ALERT dismisses whichever
				// dialog alertMessageDialog refers to at that moment.
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			}
		};
	};

	/**
	 * Fetches the tag list as JSON, fills tags, creates the adapter, then downloads each cover
	 * image and refreshes the list as each one arrives.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... arg0) {
			String url = "http://pics.uploads.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// On a failed request no adapter is ever created, so the tags button keeps showing the
			// loading toast.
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
				// Progress 0 is published only after every entry has been parsed; a JSONException
				// part-way skips it, leaving tagsAdapter null.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					aTags.setBitmap(HttpUtils.downloadBitmap(aTags.getCover()));
					// Progress 1 redraws rows so each cover icon appears as soon as it is
					// downloaded.
					publishProgress(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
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
				convertView = View.inflate(UploadActivity.this,
						R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView
					.findViewById(R.id.tags_check);
			// The checkbox only displays the model's state; making it non-clickable and
			// non-focusable lets taps reach the dialog's item listener.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags file = tags.get(position);
			child_icon.setImageBitmap(file.getBitmap());
			child_text.setText(file.getTag());
			tags_check.setChecked(file.isCheck());
			return convertView;
		}
	}

	/**
	 * Grid version of the file listing; it shares myFiles with FilesAdapter and differs only in
	 * the row layout and view ids.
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
			// Files show their thumbnail, which stays null until SmallImageTask decodes it or when
			// the file is not a decodable image.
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
	 * List version of the file listing, reading the current myFiles field on every call.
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
	 * Lists one folder, publishes the listing, then decodes a thumbnail of at most 48 pixels on
	 * the longer side for each file.
	 */
	private class SmallImageTask extends
			AsyncTask<String, Integer, Integer> {
		ArrayList<MyFile> files = new ArrayList<MyFile>();
		String filesPath;

		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... path) {
			SortedDirList dir = new SortedDirList(new File(path[0]));
			File[] fileArr = dir.litFile();
			// An empty or unreadable folder returns 1 without publishing, so myFiles and currPath
			// keep the previous folder and onPostExecute shows the empty_folder toast.
			if (fileArr != null && fileArr.length > 0) {
				// The listing is built in this task's own list, and publishProgress(1) hands it
				// and the path to currPath and myFiles on the UI thread.
				filesPath = path[0];
				for (int i = 0; i < fileArr.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(fileArr[i].getAbsolutePath());
					myFile.setFile(fileArr[i].isFile());
					myFile.setFileName(fileArr[i].getName());
					files.add(myFile);
				}
				publishProgress(1);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				options.inTempStorage = new byte[16 * 1024];
				for (MyFile file : files) {
					if (isCancelled()) {
						return null;
					}
					if (file.isFile()) {
						Bitmap bitmap = BitmapFactory.decodeFile(
								file.getFilePath(), options);
						if (bitmap != null) {
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();
							// Example: a 1024×768 image decodes to 256×192; max is 256 and scale
							// is 48/256 = 0.1875, giving a 48×36 thumbnail.
							int newheight = 48;
							int max = Math.max(w, h);
							float scale = ((float) newheight) / max;
							// create a matrix for the manipulation
							Matrix matrix = new Matrix();
							// resize the bit map
							matrix.postScale(scale, scale);
							Bitmap changeBitmap = Bitmap.createBitmap(bitmap,
									0, 0, w, h, matrix, true);
							// createBitmap can return the source itself when no scaling is needed,
							// e.g. a 48-pixel-wide decode; recycling it then would free the
							// thumbnail.
							if (changeBitmap != bitmap) {
								bitmap.recycle();
							}
							if (changeBitmap != null) {
								file.setBitmap(changeBitmap);
								// Checked again so a cancelled task does not refresh adapters for
								// a folder that is being replaced.
								if (isCancelled()) {
									return null;
								}
								publishProgress(0);
							}
						}
					}
				}
			} else {
				return 1;
			}
			return 0;
		}

		/**
		 * Progress 1 swaps in the new listing and path and closes the loading dialog; progress 0
		 * only redraws rows for a new thumbnail.
		 */
		protected void onProgressUpdate(Integer... progress) {
			if (progress[0] == 1) {
				currPath = filesPath;
				myFiles = files;
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch (progress[0]) {
			case 1:
				if (loadFileDialog != null && loadFileDialog.isShowing()) {
					loadFileDialog.dismiss();
				}
				pathview.setText(currPath);
				break;
			}
		}

		protected void onPostExecute(Integer result) {
			if (loadFileDialog != null && loadFileDialog.isShowing()) {
				loadFileDialog.dismiss();
			}
			// Only the empty-folder result (1) produces a toast; 0 means the listing was shown.
			if (result > 0) {
				DalvonixTools.tolMessage(UploadActivity.this,
						R.string.empty_folder);
			}
		}
	}

	/**
	 * One row of the file browser: absolute path, display name, whether it is a regular file, and
	 * an optional thumbnail set by SmallImageTask.
	 */
	class MyFile {
		private Bitmap bitmap;
		private String fileName;
		private String filePath;
		private boolean isFile;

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
}
