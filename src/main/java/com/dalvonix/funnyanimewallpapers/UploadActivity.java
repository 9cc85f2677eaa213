/*
 * Lets the user browse external storage for a picture, check its size, pick up to three tags
 * fetched from a server, and upload it with an email, description and source URL. onCreate starts
 * SmallImageTask to list the storage root and TagsTask to fetch the tag list. SmallImageTask fills
 * myFiles, which both the list and the grid adapter read, and posts thumbnails as it decodes them.
 * Tapping a directory reloads the listing; tapping a file checks its dimensions and flips the
 * ViewFlipper to the preview. The tag dialog writes tag_text, and the upload button sends
 * everything through UploadTask. Results and size errors appear through the Handler as an alert
 * that closes itself after three seconds.
 */
package com.dalvonix.funnyanimewallpapers;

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

import com.dalvonix.funnyanimewallpapers.data.DalvonixTags;
import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.DalvonixTools;
import com.dalvonix.funnyanimewallpapers.util.HttpUtils;
import com.dalvonix.funnyanimewallpapers.util.Regex;
import com.dalvonix.funnyanimewallpapers.util.SortedDirList;
import com.dalvonix.funnyanimewallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the item-click listener for both file views and as the click listener for every button,
 * switching on the view id.
 */
public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	ViewFlipper viewflipper;
	/**
	 * Root of external storage; the up button refuses to go above a path ending with it.
	 */
	String sdPath;
	/**
	 * Set only when a listing succeeds, so an empty or unreadable folder leaves it at the last
	 * directory shown.
	 */
	String currPath;
	/**
	 * Read by both file adapters and replaced only on the UI thread, in
	 * SmallImageTask.onProgressUpdate.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	/**
	 * Filled by TagsTask; each entry's check flag is the user's current tag selection.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	TextView pathview;
	ImageView img1;
	ListView filesView;
	GridView filesgridView;
	ProgressDialog loadFileDialog, uploadDialog;
	SmallImageTask smallImageTask;
	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;
	TagsAdapter tagsAdapter;

	/**
	 * upload_path is set only when a file passes the size check. tag_text holds the ';'-joined tag
	 * values from the dialog's OK button, and while it is empty the upload button refuses to send.
	 */
	String upload_path, tag_text = "";
	TextView upload_tags;
	EditText email, upload_desc, upload_source_url;

	ImageView changeView;
	/**
	 * The alert most recently shown by the handler; HIDE_ALERT dismisses this one.
	 */
	AlertDialog alertMessageDialog;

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
		// Without mounted storage only a closing dialog appears and no task starts, so sdPath and
		// currPath stay null.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this).setIcon(R.drawable.sdcard)
					.setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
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
	 * Each call replaces smallImageTask with a fresh task. Callers that can interrupt a listing
	 * cancel the running one first.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	/**
	 * Dialog ids for showDialog; the Activity builds each one once in onCreateDialog and reuses
	 * it.
	 */
	private final int LOAD_FILE = 1, SHOW_TAGS = 2, UPLOAD_PIC = 3;
	/**
	 * Handler message codes, kept apart from the dialog ids even though both sets start at 1.
	 */
	private final int SHOW_ALERT = 1, HIDE_ALERT = 2;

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
			// The dialog is built only on the first showDialog(SHOW_TAGS) and reused after that.
			// The tags field opens it only once TagsTask has created tagsAdapter.
			// Initial choice -1 means nothing is preselected, and each tap toggles a check instead
			// of single-selecting.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Toggle the tag, allowing at most 3 selected
									DalvonixTags at = tags.get(which);
									if (at.isCheck()) {
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {
										// Counts the tags already checked; with three checked, a
										// fourth tap only shows the tags_choose_more message and
										// leaves that tag unchecked.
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
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// With tags A (value a) and B (value b) checked, the upload
									// gets "a;b;" and the field shows "A,B,", trailing separators
									// included.
									StringBuffer sendText = new StringBuffer();
									StringBuffer showText = new StringBuffer();
									for (int j = 0; j < tags.size(); j++) {
										DalvonixTags aTags = tags.get(j);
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

	/**
	 * Serves both the list and the grid, since both index the same myFiles.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stops thumbnail decoding before moving to another folder or decoding a full picture.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		MyFile myFile = myFiles.get(position);
		if (!myFile.isFile) {
			loadfiles(myFile.getFilePath());
		} else {
			// show layout
			BitmapFactory.Options option = new BitmapFactory.Options();
			// Decoding at a sample size of 4 keeps memory low; the width and height are multiplied
			// back by 4 below to estimate the picture's full size.
			option.inSampleSize = 4;
			option.inTempStorage = new byte[16 * 1024];
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),
					option);
			if (bitmap != null) {
				long w = bitmap.getWidth() * 4;
				long h = bitmap.getHeight() * 4;
				// Integer division used only for the log; for 800 by 1200 it gives 0.
				long scale = w / h;
				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);

				// Accepts estimated widths of 320 to 1200 and heights of 480 to 1200. A 1080 by
				// 1920 photo decodes at 270 by 480, is estimated at 1080 by 1920, and is rejected
				// because 1920 is over 1200. A file that cannot be decoded gives a null bitmap and
				// nothing happens.
				if (w < 320 || h < 480 || w > 1200 || h > 1200) {
					bitmap.recycle();
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				} else {
					// Shows the flipper's next child with the preview; upload_path is recorded
					// only here.
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				}

			}
		}
	}

	/**
	 * Created during construction on the UI thread, so the alert is built and dismissed there even
	 * when a message is posted from elsewhere.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(
						UploadActivity.this).setMessage((String) msg.obj)
						.create();
				alertMessageDialog.show();
				// Closes the alert automatically after 3000 ms.
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			}
		}
	};

	/**
	 * One directory entry. Its bitmap is a thumbnail that is set only for files that decoded, and
	 * it stays null for folders and unreadable files.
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
	 * Lists a folder in the background and publishes 1 so the UI thread swaps the new entries into
	 * myFiles. It then decodes thumbnails one by one and publishes 0 after each so the views
	 * redraw.
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Built off the UI thread and copied into myFiles only in onProgressUpdate. The MyFile
		 * objects are shared, so thumbnails set on them later show up on the next refresh.
		 */
		private final ArrayList<MyFile> loaded = new ArrayList<MyFile>();
		private String loadedPath;
		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			File[] files = new SortedDirList(new File(params[0])).litFile();
			if (files != null && files.length > 0) {
				// Recorded only for a non-empty listing, which keeps currPath on the last good
				// folder.
				loadedPath = params[0];
				for (int i = 0; i < files.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					loaded.add(myFile);
				}
				publishProgress(1); // update listview ,etc
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inSampleSize = 4;
				option.inTempStorage = new byte[16 * 1024];
				// Cancellation is checked before each file and before each publish, so a task
				// replaced by a new listing stops posting stale updates.
				for (MyFile file : loaded) {
					// Load thumbnail image.
					if (isCancelled())
						return null;
					if (file.isFile()) {
						Bitmap bitmap = BitmapFactory.decodeFile(
								file.getFilePath(), option);
						if (bitmap != null) {
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							int max = Math.max(width, height);
							float scaleWidth = 0;
							float scaleHeight = 0;

							int newSize = 48;

							// Scales the longer side to 48 pixels; a 270 by 480 sampled image
							// gives a factor of 0.1 and a 27 by 48 thumbnail.
							scaleWidth = ((float) newSize) / max;
							scaleHeight = scaleWidth;

							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidth, scaleHeight);
							Bitmap resizedBitmap = Bitmap.createBitmap(bitmap,
									0, 0, width, height, matrix, true);
							// createBitmap can hand back the source bitmap itself, so that one
							// must not be recycled.
							if (resizedBitmap != bitmap) {
								bitmap.recycle();
							}
							if (resizedBitmap != null) {
								file.setBitmap(resizedBitmap);
								if (isCancelled())
									return null;
								publishProgress(0);
							}
						}
					}
				}
				if (isCancelled())
					return null;
			} else {
				// A null or empty file array returns 1, and onPostExecute then shows the
				// empty-folder message while the old listing stays on screen.
				return 1;
			}

			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only value 1 swaps in the new entries and path; value 0 just redraws with the newly
			// decoded thumbnail.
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
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			if (loadFileDialog != null && loadFileDialog.isShowing()) {
				loadFileDialog.dismiss();
			}
			// Only the empty-folder result 1 is greater than zero. After cancellation AsyncTask
			// skips this method.
			if (result > 0) {
				DalvonixTools.tolMessage(UploadActivity.this,
						R.string.empty_folder);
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
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this,
						R.layout.categorychild, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			MyFile file = myFiles.get(position);
			// Folders get a fixed icon; a file with no thumbnail yet gets a null image.
			if (file.isFile) {
				child_icon.setImageBitmap(file.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(file.getFileName());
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null
					&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}
			// currPath is null until a listing succeeds, and a path ending with sdPath counts as
			// the top, so navigation never climbs above the storage root.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.top_path);
				return;
			}
			String fpath = new File(currPath).getParent();
			loadfiles(fpath);
			break;
		case R.id.changeView:
			// Swaps the list and grid views, setting the toggle's icon to the mode it would switch
			// to next.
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
			// Moves the flipper on, away from the preview.
			viewflipper.showNext();
			break;
		case R.id.upload_pic:
			// Checks run in order: empty email, no tags chosen, then Regex.checkEmail. Each
			// failure shows a message and stops.
			String emailtext = email.getText().toString();
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				return;
			}
			if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
				return;
			}
			// check email address
			if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				return;
			}
			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();

			// The order must match the indexes UploadTask passes on: email, description, source,
			// tag values, file path.
			new UploadTask().execute(new String[] { emailtext, description,
					source, tag_text, upload_path });
			break;
		case R.id.upload_tags:
			// tagsAdapter exists only after TagsTask has parsed the tag list, so until then the
			// tap does nothing.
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
			String upLoadServerUri = "http://images.example/uploadimg2.php";
			// Passes the five form values to HttpUtils.uploadImage in the order they were built in
			// onClick.
			return HttpUtils.uploadImage(upLoadServerUri, params[0], params[1],
					params[2], params[3], params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// An empty or null reply is treated as failure; any other reply text is shown as the
			// self-closing alert.
			if (StringUtil.isNull(result)) {
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			} else {
				Message msg = handler.obtainMessage();
				msg.what = SHOW_ALERT;
				msg.obj = result;
				handler.sendMessage(msg);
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
			// The checkbox only mirrors isCheck. Making it non-clickable and non-focusable lets
			// taps reach the dialog's item listener, which does the toggling.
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
			String url = "http://images.example/tags";
			// A null reply returns early, so tagsAdapter stays null and the tags field does
			// nothing.
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			if (result == null)
				return null;
			try {
				// Expects a JSON array of objects with string keys tag, value and cover. A missing
				// key throws before publishProgress(0), leaving tagsAdapter null even though
				// earlier tags were added.
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				// Publishing 0 after every tag is parsed creates the adapter before any cover
				// downloads, so the dialog can open with text first.
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					// Covers download one at a time, and each is followed by a refresh so icons
					// appear as they arrive.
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
}
