/*
 * Lets the user browse external storage for a picture, check its size, fill in an email,
 * description, source link and up to three tags, and upload it. onCreate starts two background
 * jobs. SmallImageTask lists a folder into myFiles, which both the list and grid adapters read,
 * and then adds thumbnails. TagsTask fills tags, which the tags dialog reads. Tapping a folder
 * lists it, and tapping an image checks its size and flips to the form. The upload button checks
 * the form and starts UploadTask, whose reply the handler shows for three seconds.
 */
package com.dalvonix.eminemwallpapers;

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

import com.dalvonix.eminemwallpapers.data.DalvonixTags;
import com.dalvonix.eminemwallpapers.util.AWLog;
import com.dalvonix.eminemwallpapers.util.DalvonixTools;
import com.dalvonix.eminemwallpapers.util.HttpUtils;
import com.dalvonix.eminemwallpapers.util.Regex;
import com.dalvonix.eminemwallpapers.util.SortedDirList;
import com.dalvonix.eminemwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Listing shown by both adapters; it is only replaced on the UI thread, in
	 * SmallImageTask.onProgressUpdate.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	/**
	 * Filled by TagsTask on its background thread; the tags dialog flips each entry's check flag.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;
	TagsAdapter tagsAdapter;
	ImageView changeView;
	ListView filesView;
	GridView filesgridView;
	ProgressDialog loadFileDialog;
	ProgressDialog uploadDialog;
	/**
	 * Folder currently listed; null until a listing is first published, and read by the back
	 * button.
	 */
	String currPath;
	String sdPath;
	TextView pathview;
	ViewFlipper viewflipper;
	EditText email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	ImageView img1;
	/**
	 * Path of the image accepted in onItemClick, sent as the fifth upload parameter.
	 */
	String upload_path;
	/**
	 * Semicolon-terminated values of the checked tags, for example "3;7;", set only when the tags
	 * dialog's OK button is pressed.
	 */
	String tag_text = "";
	/**
	 * Ids for showDialog and onCreateDialog; SHOW_ALERT and HIDE_ALERT below reuse the same
	 * numbers for handler messages, a separate space.
	 */
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	/**
	 * Latest listing task, kept so a tap or the back button can cancel its thumbnail work.
	 */
	SmallImageTask smallImageTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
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

		// Without mounted storage only this alert appears, and its button closes the activity;
		// nothing is listed or fetched.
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
									finish();
								}
							}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			loadfiles(sdPath);
			// Runs alongside the listing; until it creates tagsAdapter, tapping the tags field
			// does nothing.
			new TagsTask().execute("");
		}
	}

	/**
	 * Starts a fresh listing task without cancelling the previous one; the old list stays on
	 * screen until the new task publishes.
	 */
	private void loadfiles(String path) {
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
			// Returns directly, so this case never falls into UPLOAD_PIC. The dialog holds
			// whatever tagsAdapter was current when it was built; with -1 no row starts selected,
			// and clicks toggle check flags instead.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// which indexes tags directly because TagsAdapter shows tags
									// in the same order.
									DalvonixTags at = tags.get(which);
									if (at.isCheck()) {
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {
										// at most three tags may be selected
										int count = 0;
										for (DalvonixTags aTags : tags) {
											if (aTags.isCheck()) {
												count++;
											}
										}
										// With three already checked, tapping a fourth shows a
										// message and leaves it unchecked; tapping a checked tag
										// always unchecks it.
										if (count >= 3) {
											DalvonixTools.tolMessage(UploadActivity.this,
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
								// Does nothing, so the check flags changed in the dialog stay as
								// they are while tag_text and the shown text keep their old
								// values.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})

					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Rebuilds both strings from every checked tag; tags "A" and
									// "B" with values 3 and 7 give "3;7;" to send and "A,B," to
									// show.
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
		// Stop any thumbnail pass first, before a position is read from myFiles.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		// position indexes myFiles, the list both adapters display, so list and grid taps resolve
		// alike.
		MyFile myFile = myFiles.get(position);
		if (myFile.isFile()) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Decodes at a quarter of the width and height to keep memory low; the same bitmap
			// becomes the preview.
			o.inSampleSize = 4;
			o.inTempStorage = new byte[16384];
			Bitmap b = BitmapFactory.decodeFile(myFile.getFilePath(), o);
			if (b != null) {
				// decoded at a quarter of the size, so scale back up to the original dimensions
				long w = b.getWidth() * 4;
				long h = b.getHeight() * 4;
				long scale = w / h;
				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);
				// Accepts restored sizes 320 to 1200 wide and 480 to 1200 high: a 200x300 decode
				// becomes 800x1200 and passes, while 100x100 becomes 400x400 and fails on height.
				if ((w < 320 || h < 480) || (w > 1200 || h > 1200)) {
					b.recycle();
					// The size message goes through the handler, so it disappears after three
					// seconds.
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				} else {
					// The preview shows the quarter-size bitmap, while upload_path points at the
					// full file.
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(b);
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
			if (smallImageTask != null
					&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}
			// endsWith(sdPath) marks the storage root as the top; null means nothing has been
			// listed yet.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(this, R.string.top_path);
			} else {
				File f = new File(currPath);
				String parent = f.getParent();
				loadfiles(parent);
			}
			break;
		case R.id.changeView:
			// Switches between list and grid over the same data; the icon shows the view a tap
			// switches to.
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
			// Advances the flipper to its next child, the same call onItemClick uses to reach the
			// form.
			viewflipper.showNext();
			break;
		case R.id.upload_pic:
			String emailValue = email.getText().toString();
			String descValue = upload_desc.getText().toString();
			String url_sourceValue = upload_source_url.getText().toString();
			// Checks run in order (email present, tags chosen, email format); the first failure
			// shows a toast and stops without uploading.
			if (StringUtil.isNull(emailValue)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
				break;
			}
			if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
				break;
			}
			if (!Regex.checkEmail(emailValue, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
				break;
			}
			// Argument order must match the params[0] to params[4] read in
			// UploadTask.doInBackground.
			new UploadTask().execute(emailValue, descValue, url_sourceValue,
					this.tag_text, upload_path);
			break;
		case R.id.upload_tags:
			if (tagsAdapter != null)
				showDialog(SHOW_TAGS);
			break;
		}
	}

	/**
	 * Shows the upload progress dialog, posts the form and image path off the UI thread, then
	 * reports the server's reply string.
	 */
	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			final String url = "http://pics.upload-host.example/uploadimg2.php";
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],
					params[3], params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// An empty reply counts as a failed upload; any other reply is shown as it is, in the
			// timed alert.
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
	 * Views are recycled, so every field is set again on each call; a file whose thumbnail is not
	 * built yet gets a null bitmap until a later refresh.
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
	 * Same data and rules as FilesGridAdapter, drawn with the list row layout.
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
				child_icon.setImageBitmap(file.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(file.getFileName());
			return convertView;
		}

	}

	/**
	 * One listing entry; bitmap is set only for files whose thumbnail could be decoded.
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
	 * Builds the listing in its own list off the UI thread, hands it over with progress 1, then
	 * adds thumbnails and reports each with progress 0.
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Private so myFiles is never changed from the background thread; after handover the
		 * MyFile objects are shared, so thumbnails set later appear on the next refresh.
		 */
		private final ArrayList<MyFile> loaded = new ArrayList<MyFile>();
		private String loadedPath;

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			SortedDirList sortedDirList = new SortedDirList(new File(params[0]));
			File files[] = sortedDirList.litFile();

			// An empty or unreadable folder returns 1, leaving myFiles and currPath unchanged and
			// showing the empty-folder toast.
			if (files != null && files.length > 0) {
				loadedPath = params[0];

				for (int i = 0; i < files.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					loaded.add(myFile);
				}
				publishProgress(1);

				// build 48px thumbnails for image files
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inSampleSize = 4;
				o.inTempStorage = new byte[16384];
				for (MyFile myFile : loaded) {
					// Checked before each entry and after each thumbnail, so a cancelled task
					// stops publishing; AsyncTask then skips onPostExecute.
					if (isCancelled()) {
						return null;
					}
					if (myFile.isFile()) {
						Bitmap b = BitmapFactory.decodeFile(
								myFile.getFilePath(), o);
						if (b != null) {
							int width = b.getWidth();
							int height = b.getHeight();
							int needWidth = 48;
							int max = Math.max(width, height);
							// Fits the longer side to 48: a 300x200 decode gives scale 0.16 and a
							// 48x32 thumbnail.
							float scale = needWidth / (float) max;
							Matrix m = new Matrix();
							m.postScale(scale, scale);
							Bitmap newB = Bitmap.createBitmap(b, 0, 0, width,
									height, m, true);
							// createBitmap can return the source itself, so the source is recycled
							// only when a new bitmap came back.
							if (newB != b) {
								b.recycle();
							}
							if (newB != null) {
								myFile.setBitmap(newB);
								if (isCancelled()) {
									return null;
								}
								publishProgress(0);
							}
						}
					}
				}
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The list is swapped before the adapters are notified, so they never count one list
			// and read another.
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
		protected void onPostExecute(Integer integers) {
			// Also closes the dialog when no list was published, as in the empty-folder case.
			if (loadFileDialog != null && loadFileDialog.isShowing()) {
				loadFileDialog.dismiss();
			}
			if (integers > 0) {
				DalvonixTools.tolMessage(UploadActivity.this,
						R.string.empty_folder);
			}
		}

	}

	/**
	 * Rows show each tag's cover, name and check state; the checkbox is neither clickable nor
	 * focusable, so taps reach the dialog's click listener.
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
	 * Fetches a JSON array of objects with tag, value and cover fields into tags, creates the
	 * adapter, then downloads each cover and refreshes the list.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			final String url = "http://pics.upload-host.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no response, tags stays empty and no adapter is made, so the tags field stays
			// inert.
			if (result == null) {
				return null;
			}
			JSONArray ja;
			try {
				ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = (JSONObject) ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					// Entries are added on the background thread; the adapter is created only
					// after the whole array is parsed.
					tags.add(dalvonixTags);
				}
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

	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;
	AlertDialog alertMessageDialog;
	// shows a message dialog and hides it again after three seconds
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(
						UploadActivity.this).setMessage((String) msg.obj)
						.create();
				alertMessageDialog.show();
				// HIDE_ALERT dismisses whichever dialog alertMessageDialog holds when the delay
				// ends.
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			}
		}
	};
}
