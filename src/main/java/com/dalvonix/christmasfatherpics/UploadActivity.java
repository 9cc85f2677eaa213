/*
 * Lets the user browse external storage for a picture, pick tags fetched from a server, and upload
 * the picture with an email, description and source link. SmallImageTask lists a folder into
 * myFiles, which backs both the list and the grid, and then fills in thumbnails in the background.
 * Tapping a file checks its size and flips the ViewFlipper to the upload form, where upload_path
 * is set. TagsTask fills the shared tags list and creates tagsAdapter, which the tags dialog needs
 * before it can open. UploadTask sends the form fields in a fixed order, and the Handler shows the
 * server's reply as a short-lived alert.
 */
package com.dalvonix.christmasfatherpics;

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

import com.dalvonix.christmasfatherpics.data.DalvonixTags;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DalvonixTools;
import com.dalvonix.christmasfatherpics.util.HttpUtils;
import com.dalvonix.christmasfatherpics.util.Regex;
import com.dalvonix.christmasfatherpics.util.SortedDirList;
import com.dalvonix.christmasfatherpics.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Root of external storage; set only when storage is mounted, and used by the "up" button as
	 * the top limit.
	 */
	String sdPath;

	/**
	 * Folder shown now; stays null until a load finds a folder that is not empty, and the "up"
	 * button treats null as the top.
	 */
	String currPath;

	ListView filesView;
	GridView filesgridView;

	ImageView img1;

	ImageView changeView;

	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;

	/**
	 * Shared by FilesAdapter and FilesGridAdapter, so both views always show the same entries; it
	 * is replaced only on the UI thread in onProgressUpdate.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();

	/**
	 * Path of the last picture that passed the size check in onItemClick; it is passed as the last
	 * upload argument.
	 */
	String upload_path;

	ViewFlipper viewflipper;

	ProgressDialog loadFileDialog;

	ProgressDialog uploadDialog;

	AlertDialog alertMessageDialog;

	TextView pathview;

	SmallImageTask smallImageTask;

	TagsAdapter tagsAdapter;

	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();

	EditText email;

	EditText upload_desc;

	EditText upload_source_url;

	/**
	 * Selected tag values joined with ";" by the tags dialog's OK button; an empty value blocks
	 * the upload.
	 */
	String tag_text = "";

	TextView upload_tags;

	/**
	 * Dialog ids for showDialog/onCreateDialog; they share numbers with the Handler codes below,
	 * but the two sets are never mixed.
	 */
	private final int LOAD_FILE = 1;

	private final int SHOW_TAGS = 2;

	private final int UPLOAD_PIC = 3;

	/**
	 * Handler message codes: SHOW_ALERT opens an alert and schedules HIDE_ALERT to close it.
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

		// Without mounted storage there is nothing to browse, so the only action offered closes
		// the activity.
		if (!Environment.getExternalStorageState().equals("mounted")) {
			new AlertDialog.Builder(UploadActivity.this)
					.setIcon(R.drawable.sdcard)
					.setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			loadfiles(sdPath);
			// Tags load at the same time as the first folder; the tags dialog stays unavailable
			// until this task publishes its first progress.
			new TagsTask().execute("");
		}
	}

	/**
	 * Each call starts a new task and overwrites smallImageTask, so only the latest task can be
	 * cancelled by the click handlers.
	 */
	private void loadfiles(final String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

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
			dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checking is done by hand on the tag objects instead of by the list's
							// choice mode, so several tags can stay checked.
							DalvonixTags tag = tags.get(which);
							if (tag.isCheck()) {
								tag.setCheck(false);
								tagsAdapter.notifyDataSetChanged();
							} else {
								int count = 0;
								for (DalvonixTags aTags : tags) {
									if (aTags.isCheck()) {
										count++;
									}
								}
								// At most three tags may be checked: with three already checked, a
								// fourth tap only shows a message, while unchecking is always
								// allowed.
								if (count >= 3) {
									DalvonixTools.tolMessage(
											UploadActivity.this,
											getString(R.string.tags_choose_more));
								} else {
									tag.setCheck(true);
									tagsAdapter.notifyDataSetChanged();
								}
							}
						}
					})
					.setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								// The button labelled cancel only closes the dialog; check marks
								// stay on the tag objects and show again next time.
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
									// Builds two strings in list order, each with a trailing
									// separator: checked values "a" and "b" give "a;b;" to send,
									// and their names with commas to show.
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
		default:
			break;
		}
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A running thumbnail task would keep writing into the current list, so it is cancelled
		// before the list is used or replaced.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		MyFile myFile = myFiles.get(position);
		if (myFile.isFile) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The picture is decoded at a quarter of its size to save memory; the same bitmap is
			// shown in the form preview.
			options.inSampleSize = 4;
			options.inTempStorage = new byte[16 * 1024];
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),
					options);
			if (bitmap != null) {
				// decoded at 1/4 size, scale back up to the original dimensions
				long w = 4 * bitmap.getWidth();
				long h = 4 * bitmap.getHeight();
				// Integer division of longs, used only in the log line: 800/1200 gives 0.
				long scale = w / h;
				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);
				// Allowed range is width 320 to 1200 and height 480 to 1200. For example, 800x1200
				// passes, but 1280x960 fails on width and shows the size error alert.
				if ((w < 320 || h < 480) || (w > 1200 || h > 1200)) {
					bitmap.recycle();
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				} else {
					// Flips from the file browser to the upload form; the "dirctory" button flips
					// back.
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				}
			}

		} else {
			// Directories are opened by listing them, and a null decode result for a file does
			// nothing.
			loadfiles(myFile.getFilePath());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null
					&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}
			// endsWith stops the user at the storage root, so the parent of sdPath is never
			// listed.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(this, R.string.top_path);
			} else {
				loadfiles(new File(currPath).getParent());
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
			viewflipper.showNext();
			break;

		case R.id.upload_tags:
			// Before TagsTask has created the adapter, tapping the tags field does nothing.
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;

		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks run in order: empty email, then no tags, then email format, and each failure
			// shows one message and stops.
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
			} else if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else {
				String description = upload_desc.getText().toString();
				String source = upload_source_url.getText().toString();
				// The argument order (email, description, source, tags, path) must match the order
				// uploadImage takes them in doInBackground.
				new UploadTask().execute(emailtext, description, source,
						tag_text, upload_path);
			}
			break;
		default:
			break;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this).setMessage((String)msg.obj).create();
				alertMessageDialog.show();
				// Each alert closes itself after 3000 ms. If a second alert opens first, the field
				// points to it, so HIDE_ALERT closes the newer one.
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

	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String path = "http://pics.vendor.example/uploadimg2.php";
			// Runs off the UI thread; a null or empty string return means the upload failed.
			return HttpUtils.uploadImage(path, params[0],params[1],params[2],params[3],params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// A non-empty server reply is shown as is in the self-closing alert.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this,getString(R.string.uploaderr));
			}else{
				Message msg = handler.obtainMessage();
				msg.what = SHOW_ALERT;
				msg.obj = result;
				handler.sendMessage(msg);
			}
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
			// Recycled rows are reused, so both the icon and the text are always set again.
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
				// The thumbnail may still be null while SmallImageTask is working, which leaves
				// the icon empty until the next refresh.
				child_icon.setImageBitmap(file.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(file.getFileName());
			return convertView;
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

			// The checkbox only displays state; making it not clickable and not focusable lets
			// taps reach the dialog's item listener, which changes the check.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);

			DalvonixTags tag = tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			// Shows the checked state stored on the tag object, which the dialog listener changes
			// before it calls notifyDataSetChanged.
			tags_check.setChecked(tag.isCheck());
			return convertView;
		}

	}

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

	/**
	 * One directory entry; the thumbnail is filled in later by SmallImageTask while the entry may
	 * already be on screen.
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

	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {

		private ArrayList<MyFile> loadedFiles;

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The listing order comes from SortedDirList; an empty or unreadable folder skips
			// everything and returns 1.
			SortedDirList sdl = new SortedDirList(new File(params[0]));
			File[] files = sdl.litFile();
			if (files != null && files.length > 0) {
				// currPath changes only when the folder has entries, so on an empty folder the
				// screen keeps the previous folder and its path.
				currPath = params[0];
				loadedFiles = new ArrayList<MyFile>();
				for (int i = 0; i < files.length; i++) {
					MyFile fb = new MyFile();
					fb.setFilePath(files[i].getAbsolutePath());
					fb.setFile(files[i].isFile());
					fb.setFileName(files[i].getName());
					loadedFiles.add(fb);
				}
				// Progress 1 makes the UI thread swap in loadedFiles before any thumbnails exist,
				// so names appear at once.
				publishProgress(1);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				options.inTempStorage = new byte[16 * 1024];
				for (MyFile file : loadedFiles) {
					if (isCancelled()) {
						// The cancelled state is checked before each decode and again before each
						// publish, so a cancelled run stops changing the list.
						return null;
					}
					if (file.isFile) {
						Bitmap bp = BitmapFactory.decodeFile(
								file.getFilePath(), options);
						if (bp != null) {
							int width = bp.getWidth();
							int height = bp.getHeight();
							int maxSize = Math.max(width, height);
							int otherSize = 48;
							// Scales the longest side to 48 pixels: a 400x300 decode gives a scale
							// of 0.12 and a 48x36 thumbnail.
							float scale = (float) otherSize / (float) maxSize;
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							Bitmap conner = Bitmap.createBitmap(bp,
									0, 0,
									width, height, matrix,
									true);
							// createBitmap can return the source itself when no change is needed,
							// so the source is recycled only when a new bitmap was made.
							if (conner != bp) {
								bp.recycle();
							}
							if (conner != null) {
								file.setBitmap(conner);
								if (isCancelled()) {
									return null;
								}
								// Progress 0 only refreshes both adapters so the new thumbnail is
								// drawn.
								publishProgress(0);
							}
						}
					}

				}
				// 0 means the folder was listed, and 1 means it was empty; cancelled runs skip
				// onPostExecute, so their null is never unboxed there.
				return 0;
			} else {
				return 1;
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only progress 1 replaces the shared list and closes the loading dialog, and that
			// happens once per run.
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
				pathview.setText(currPath);
				break;

			default:
				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (loadFileDialog != null && loadFileDialog.isShowing()) {
				loadFileDialog.dismiss();
			}
			// Only the empty-folder result gives a message; the loading dialog is closed in both
			// cases, because the listing path never published progress 1.
			if (result.intValue() > 0) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
			}
		}

	}

	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String uri = "http://pics.vendor.example/tags";
			// The reply is expected to be a JSON array of objects with "tag", "value" and "cover"
			// strings.
			String result = HttpUtils.requestXML(uri);
			AWLog.i("tags result:" + result);
			if (result == null) {
				return null;
			}
			JSONArray ja;
			try {
				ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					// Tags are added to the shared list from the background thread, before any
					// adapter reads it.
					tags.add(dalvonixTags);
				}
				// If parsing fails before this point, no adapter is created and the tags dialog
				// can't be opened.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					// Cover images are downloaded one at a time, and each one triggers a refresh
					// of the dialog list.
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
				// The adapter is created on the UI thread after all tags are parsed; later
				// progress 1 updates only refresh it.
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
