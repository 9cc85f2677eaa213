/*
 * Lets the user browse external storage for an image, preview it, fill in email, description,
 * source and tags, and upload it. onCreate checks that storage is mounted, then starts
 * SmallImageTask on the storage root and TagsTask for the tag list. SmallImageTask fills myFiles,
 * which both the list and grid adapters read, and later adds thumbnails. A tap on a folder loads
 * it and a tap on an image checks its size and shows a preview. The tags dialog writes tag_text,
 * which the upload button checks before UploadTask sends all fields and the chosen path.
 */
package com.dalvonix.lionelmessiwallpapers;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalvonix.lionelmessiwallpapers.data.DalvonixTags;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.DalvonixTools;
import com.dalvonix.lionelmessiwallpapers.util.HttpUtils;
import com.dalvonix.lionelmessiwallpapers.util.Regex;
import com.dalvonix.lionelmessiwallpapers.util.SortedDirList;
import com.dalvonix.lionelmessiwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements OnItemClickListener,
		OnClickListener {
	ListView filesView;
	/**
	 * Entries of the folder on screen, by index; both adapters and onItemClick read it, and
	 * SmallImageTask replaces it as a whole once a new listing is built.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	ProgressDialog loadFileDialog,uploadDialog;
	String sdPath;
	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;

	TextView pathview;
	/**
	 * Folder whose listing is on screen; null until the first non-empty listing, and set only when
	 * a folder has entries, so an empty folder leaves the old value.
	 */
	String currPath;

	AlertDialog alertMessageDialog;

	ImageView img1, changeView;
	EditText email, upload_desc, upload_source_url;
	/**
	 * Path of the previewed image; set only when a picked image passes the size check.
	 */
	String upload_path;

	ViewFlipper viewflipper;

	GridView filesgridView;

	TextView upload_tags;
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	TagsAdapter tagsAdapter;
	/**
	 * Chosen tag values, each followed by ";", built when the tags dialog's alert_ok button is
	 * pressed; the upload button refuses to send while it is null or empty.
	 */
	String tag_text = "";

	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	private final int LOAD_FILE = 1, SHOW_TAGS = 2,UPLOAD_PIC=3;
	/**
	 * what codes for handler; they share numbers with the dialog ids but are used only with
	 * handler.
	 */
	private final int SHOW_ALERT = 1, HIDE_ALERT = 2;

	/**
	 * Shows a message dialog and closes it 3000 ms later by posting HIDE_ALERT to itself.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(
						UploadActivity.this).setMessage((String) msg.obj)
						.create();
				alertMessageDialog.show();
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.upload_image_select);

		findViewById(R.id.prevpath).setOnClickListener(this);

		changeView = (ImageView) findViewById(R.id.changeView);
		changeView.setOnClickListener(this);

		// --configure text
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

		// Without mounted storage there is nothing to browse, so the only exit is a dialog that
		// finishes the activity.
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this)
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
			// The first listing starts at the storage root; sdPath also marks the top that
			// prevpath will not climb above.
			loadfiles(sdPath);

			// Tags load while the user browses; the tags field does nothing until this task has
			// built tagsAdapter.
			new TagsTask().execute("");
		}

	}

	/**
	 * Each call starts a new SmallImageTask and stores it in smallImageTask, so callers can cancel
	 * the one still running.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	/**
	 * showDialog creates each dialog once through this method and then reuses it, so the fields
	 * loadFileDialog and uploadDialog keep the instance that the tasks dismiss.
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
			// The single-choice list is used as a set of toggles: each tap flips the tapped tag
			// and redraws the check marks.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DalvonixTags at = tags.get(which);
									if (at.isCheck()) {
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {
										// Counts the tags already checked; a fourth tag is refused
										// with a toast, so at most three stay checked.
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

									// Builds two strings from the checked tags in list order,
									// values joined with ";" for the upload and names joined with
									// "," for display; two checked tags give two values, each
									// followed by ";".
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
		// Stops thumbnail decoding of the current folder before opening a file or loading another
		// folder.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}

		MyFile myFile = myFiles.get(position);
		if (myFile.isFile()) {
			Options options = new Options();
			// Decodes at one quarter of each side to save memory; the same decode serves as the
			// preview.
			options.inSampleSize = 4;
			options.inTempStorage = new byte[16 * 1024];

			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),
					options);

			if (bitmap != null) {
				// Multiplying by the sample factor 4 gives about the original size; a 200 x 300
				// decode counts as 800 x 1200.
				long w = 4 * bitmap.getWidth();

				long h = 4 * bitmap.getHeight();
				long scale = w / h;

				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);
				// Accepts width 320 to 1200 and height 480 to 1200; the 800 x 1200 example passes,
				// while a 1600 x 1200 image is recycled and a size error alert is shown.
				if (w >= 320 && h >= 480 && w <= 1200 && h <= 1200) {

					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				} else {
					bitmap.recycle();

					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				}
			}
		} else {
			// Folders are opened by loading their listing, which replaces myFiles when it has
			// entries.
			loadfiles(myFile.getFilePath());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks in order: empty email, no tags chosen, then email format, and toasts the
			// first failure.
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
			} else if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else {
				String description=upload_desc.getText().toString();
				String source=upload_source_url.getText().toString();
				// Argument order must match the params indexes UploadTask passes to
				// HttpUtils.uploadImage.
				new UploadTask().execute(emailtext,description,source,tag_text,upload_path);
			}

			break;
		case R.id.prevpath:
			// Nothing has been listed yet, so there is no parent to go to.
			if (currPath == null) {
				break;
			}
			if (smallImageTask != null
					&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}

			// At the storage root the user is told they are at the top; otherwise the parent
			// folder is loaded.
			if (currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(this, R.string.top_path);
			} else {
				File file = new File(currPath);
				loadfiles(file.getParent());
			}

			break;

		case R.id.changeView:
			// Switches between list and grid; both show the same myFiles, and the icon is set to
			// the mode the next tap will switch to.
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
			// tagsAdapter exists only after TagsTask has parsed the tag list, so taps before that
			// are ignored.
			if (tagsAdapter == null) {
				break;
			}
			showDialog(SHOW_TAGS);
			break;
		}

	}

	/**
	 * One folder entry; bitmap holds a thumbnail at most 48 pixels on its longer side and stays
	 * null for folders and files that do not decode.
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
	 * Takes email, description, source, tag values and image path, in that order, and posts them
	 * with HttpUtils.uploadImage.
	 */
	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {			
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {

			String url = "http://pics.example/uploadimg2.php";
			String response = HttpUtils.uploadImage(url, params[0], params[1],
					params[2], params[3], params[4]);

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if(uploadDialog!=null&&uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			
			// A null or empty response is shown as an upload error; any other text from the server
			// is shown in the auto-hiding alert.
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

	SmallImageTask smallImageTask;

	/**
	 * Lists a folder, publishes the listing at once with progress 1, then decodes thumbnails one
	 * by one, publishing 0 after each so rows refresh as images arrive.
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		private ArrayList<MyFile> loadedFiles = new ArrayList<MyFile>();

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			SortedDirList sortedDirList = new SortedDirList(new File(params[0]));
			File[] files = sortedDirList.litFile();
			// When the listing is null or empty, result 1 makes onPostExecute show the
			// empty-folder toast and the previous listing stays on screen.
			if (files != null && files.length > 0) {
				currPath = params[0];
				// Entries are collected in this task's own list and handed to myFiles only on the
				// UI thread in onProgressUpdate.
				loadedFiles.clear();
				for (int i = 0; i < files.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					loadedFiles.add(myFile);
				}

				// Progress 1 means the listing is ready: myFiles is swapped, the loading dialog
				// closed and the path shown.
				publishProgress(1);

				Options options = new Options();
				options.inSampleSize = 4;
				options.inTempStorage = new byte[16 * 1024];

				for (MyFile myFile : loadedFiles) {
					// Checked before each entry and after each thumbnail so a cancelled task stops
					// decoding and publishes nothing more.
					if (isCancelled()) {
						return null;
					}
					if (myFile.isFile()) {
						Bitmap bitmap = BitmapFactory.decodeFile(
								myFile.getFilePath(), options);
						if (bitmap != null) {
							int w = bitmap.getWidth(), h = bitmap.getHeight();
							// Scales so the longer side becomes 48 pixels: a 300 x 200 decode
							// gives sC = 48 / 300 = 0.16 and a 48 x 32 thumbnail.
							int outSize = 48;

							int inSize = Math.max(w, h);
							float sC = (float) outSize / inSize;

							Matrix matrix = new Matrix();
							matrix.postScale(sC, sC);

							Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0,
									0, w, h, matrix, true);

							// The 1/4 sample is not needed once a separate scaled copy exists.
							if (newBitmap != bitmap) {
								bitmap.recycle();
							}

							if (newBitmap != null) {
								myFile.setBitmap(newBitmap);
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

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress 1 hands the finished list to myFiles; every update then redraws both the
			// list and the grid.
			if (values[0] == 1) {
				myFiles = loadedFiles;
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
			// Only result 1, from an empty or unreadable folder, gives the empty-folder toast.
			if (result > 0) {
				DalvonixTools.tolMessage(UploadActivity.this,
						R.string.empty_folder);
			}

		}
	}

	/**
	 * Row view for the list mode; positions index myFiles directly, as onItemClick does.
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
			if (file.isFile()) {
				// A file without a thumbnail gets a null bitmap, which clears any icon left in a
				// reused row.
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
			if (file.isFile()) {
				child_icon.setImageBitmap(file.getBitmap());

			} else {
				child_icon.setImageResource(R.drawable.directory);
			}

			child_text.setText(file.getFileName());

			return convertView;
		}

	}

	/**
	 * Rows of the tags dialog, drawn from the shared tags list so check marks follow isCheck after
	 * each notify.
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
			// The checkbox only shows the state; taps go to the dialog's item listener, which
			// keeps the three-tag limit.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);

			DalvonixTags tag = tags.get(position);
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());

			return convertView;
		}

	}

	/**
	 * Fetches the tag list as JSON, fills tags, then downloads each cover image and refreshes the
	 * dialog after each one.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.example/tags";

			String result = HttpUtils.requestXML(url);

			AWLog.i("tags result:" + result);
			if (result == null)
				return null;

			try {
				// Expects an array of objects with tag, value and cover strings; a parse error
				// ends the task, keeping the tags added so far.
				JSONArray ja = new JSONArray(result);
				int len = ja.length();

				for (int i = 0; i < len; i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}

				// Progress 0 creates tagsAdapter once all tags are in the list, which makes the
				// tags field usable.
				publishProgress(0);

				for (DalvonixTags aTags : tags) {
					// Covers download in list order and each one is shown as soon as it arrives
					// via progress 1.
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
