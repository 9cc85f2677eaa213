/*
 * Lets the user browse external storage for an image, preview it, fill in an email, a description,
 * a source URL and up to three tags, and upload it. SmallImageTask lists a directory in the
 * background. It hands the entries over first and then adds a thumbnail to each one, and both file
 * adapters read the shared myFiles list. TagsTask fills the shared tags list from the network, and
 * tagsAdapter exists only after that list is parsed, so the tags dialog can open only then.
 * Tapping an image decodes it at reduced size, checks its dimensions and flips to the preview
 * page. UploadTask sends the form fields with upload_path, and the server's reply is shown through
 * the handler.
 */
package com.dalvonix.justinbieberwallpapers;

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
import android.os.AsyncTask.Status;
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

import com.dalvonix.justinbieberwallpapers.data.DalvonixTags;
import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.DalvonixTools;
import com.dalvonix.justinbieberwallpapers.util.HttpUtils;
import com.dalvonix.justinbieberwallpapers.util.Regex;
import com.dalvonix.justinbieberwallpapers.util.SortedDirList;
import com.dalvonix.justinbieberwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity acts as the item-click listener for both the file list and the grid, and as the
 * click listener for all buttons, dispatching on view id.
 */
public class UploadActivity extends Activity implements OnItemClickListener, OnClickListener {
	ViewFlipper viewflipper;
	ListView filesView;
	GridView filesgridView;
	ImageView img1, changeView;
	TextView pathview, upload_tags;
	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;
	TagsAdapter tagsAdapter;
	ProgressDialog loadFileDialog, uploadDialog;
	/**
	 * currPath is the directory on screen and changes only when a listing with at least one entry
	 * is applied. sdPath is the storage root, where back navigation stops.
	 */
	String currPath, sdPath;
	/**
	 * Stays null until an image of acceptable size is tapped; it is the last argument passed to
	 * the upload.
	 */
	String upload_path;
	EditText upload_desc, upload_source_url, email;
	AlertDialog alertMessageDialog;
	/**
	 * Shared by the list and the grid adapters, so positions from either view index it. It is
	 * replaced only on the UI thread in onProgressUpdate.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	/**
	 * Filled by TagsTask on its background thread; the checked flag on each entry holds the user's
	 * tag choice.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	SmallImageTask smallImageTask;
	/**
	 * Semicolon-joined values of the checked tags; an empty value blocks the upload.
	 */
	String tag_text = "";
	/**
	 * Ids passed to showDialog and handled in onCreateDialog.
	 */
	private final int LOAD_FILE = 1, SHOW_TAGS = 2, UPLOAD_PIC = 3;
	/**
	 * Message codes for the handler only. They reuse the numbers of the dialog ids, but the two
	 * sets never meet.
	 */
	private final int SHOW_ALERT = 1, HIDE_ALERT = 2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		//setting content view
		setContentView(R.layout.upload_image_select);
		//setting prev path
		findViewById(R.id.prevpath).setOnClickListener(this);
		//set changeView
		changeView = (ImageView) findViewById(R.id.changeView);
		changeView.setOnClickListener(this);
		//email
		email = (EditText) findViewById(R.id.email);
		//upload image desc
		upload_desc = (EditText) findViewById(R.id.upload_desc);
		//http url
		upload_source_url = (EditText) findViewById(R.id.upload_source_url);
		//choose tags
		upload_tags = (TextView) findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		//path view
		pathview = (TextView) findViewById(R.id.pathview);
		//dictory
		findViewById(R.id.dirctory).setOnClickListener(this);
		//upload pic
		findViewById(R.id.upload_pic).setOnClickListener(this);
		viewflipper = (ViewFlipper) findViewById(R.id.viewflipper);
		img1 = (ImageView) findViewById(R.id.img1);
		filesView = (ListView) findViewById(R.id.files);
		filesAdapter = new FilesAdapter();
		//adapter
		filesView.setAdapter(filesAdapter);
		filesView.setOnItemClickListener(this);

		//grid
		filesgridView = (GridView) findViewById(R.id.filesgrid);
		gridAdapter = new FilesGridAdapter();
		//adapter
		filesgridView.setAdapter(gridAdapter);
		filesgridView.setOnItemClickListener(this);
		// check sd card
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			loadfiles(sdPath);
			//load tags data
			new TagsTask().execute("");
		}
	}

	/**
	 * Each call needs a new task, because an AsyncTask instance can run only once. The new task
	 * replaces the reference so later navigation cancels the latest load.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and reuses the cached dialog afterwards. The tags
		// dialog therefore keeps whatever tagsAdapter existed when it was first built.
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
			// Passing -1 preselects nothing. The real checked state lives in each tag object and
			// is redrawn through the adapter.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title).setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DalvonixTags at = tags.get(which);
					if (at.isCheck()) {
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					} else {
						// Counts the tags already checked. A fourth check is refused with a toast,
						// so at most three tags are ever checked.
						int count = 0;
						for (DalvonixTags aTags : tags) {
							if (aTags.isCheck()) {
								count++;
							}
						}
						if (count >= 3) {
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						} else {
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}
					}
				}
			}).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				// This button only closes the dialog: checks already toggled stay set in the tag
				// objects, but tag_text and the label are not rebuilt.
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Builds server values joined by ";" and display names joined by ",", each
					// with a trailing separator. For example, checked tags A (value a) and B
					// (value b) give "a;b;" and "A,B,". With none checked, tag_text becomes empty.
					StringBuffer sendText = new StringBuffer();
					StringBuffer showText = new StringBuffer();
					for (int i = 0; i < tags.size(); i++) {
						DalvonixTags aTags = tags.get(i);
						if (aTags.isCheck()) {
							sendText.append(aTags.getValue()).append(";");
							showText.append(aTags.getTag()).append(",");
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stops a running listing so it cannot replace myFiles after this tap. The position is
		// read from myFiles, which both views share.
		if (smallImageTask != null && smallImageTask.getStatus() == Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		MyFile myFile = myFiles.get(position);
		if (myFile.isFile) {
			// With inSampleSize 4 the image decodes at a quarter of its width and height, and
			// multiplying by 4 estimates the full size. For example, an 800x1000 file decodes near
			// 200x250 and estimates back to 800x1000, which is accepted.
			BitmapFactory.Options options = new Options();
			options.inSampleSize = 4;
			options.inTempStorage = new byte[16 * 1024];
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(), options);
			// A file that does not decode as an image is ignored with no message.
			if (bitmap != null) {
				long w = bitmap.getWidth() * 4;
				long h = bitmap.getHeight() * 4;
				// The ratio is only logged and not used in any decision.
				long scale = w / h;
				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);
				// 320*480
				if (w >= 320 && h >= 480 && w <= 1200 && h <= 1200) {
					// Moves the flipper to its next page and keeps the quarter-size bitmap as the
					// preview.
					viewflipper.showNext();//图片浏览界面
					this.upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				} else {
					// The rejected bitmap is released at once, and the alert goes through the
					// handler, which also closes it after three seconds.
					bitmap.recycle();
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				}
			}
		} else {
			// Directories are opened by starting a new listing task; myFiles changes only when
			// that task publishes.
			loadfiles(myFile.getFilePath());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null && smallImageTask.getStatus() == Status.RUNNING) {
				smallImageTask.cancel(true);
			}
			// A null currPath means nothing has been listed yet. A path ending with sdPath is the
			// storage root, so going up stops there.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.top_path);
			} else {
				loadfiles(new File(currPath).getParent());
			}
			break;

		case R.id.changeView:
			// Both views share myFiles, so switching only swaps visibility. The icon shows the
			// mode the next tap will switch to.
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
			// Advances the flipper to its next page, as accepting an image does.
			viewflipper.showNext();
			break;

		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks run in order: an empty email, then no tags, then the email format, each with
			// its own toast.
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
			} else if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
			} else if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
			} else {
				String upload_text = upload_desc.getText().toString();
				String upload_http = upload_source_url.getText().toString();
				// The argument order must match the uploadImage call below: email, description,
				// source URL, tag values, file path.
				new UploadTask().execute(emailtext, upload_text, upload_http, tag_text, upload_path);
			}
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
			// Shows the upload dialog on the UI thread before the background request starts.
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "http://pics.example/uploadimg2.php";
			// The server reply comes back as a string: an empty reply leads to an error toast, any
			// other reply is shown as the alert text.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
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
			// Rows are recycled, so the icon and the text are reset on every call. A file whose
			// thumbnail is not ready yet gets a null bitmap, which clears the recycled icon.
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this, R.layout.categorychild, null);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.child_text);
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
				convertView = View.inflate(UploadActivity.this, R.layout.files_item_grid, null);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.files_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.files_name);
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
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// The checkbox neither takes clicks nor focus, so taps reach the dialog's list
			// handler, which toggles the tag object.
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
	 * One directory entry. The bitmap is a thumbnail added later by SmallImageTask and stays null
	 * for directories and files that fail to decode.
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
	 * Builds the listing in its own list and swaps it into myFiles only on the UI thread. It
	 * returns 1 for an empty or unreadable directory and 0 otherwise.
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		private final ArrayList<MyFile> loaded = new ArrayList<MyFile>();
		private String loadedPath;
		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			SortedDirList sdl = new SortedDirList(new File(params[0]));
			// A null or empty result leaves myFiles and currPath unchanged, and onPostExecute
			// shows the empty-folder toast.
			File files[] = sdl.litFile();
			if (files != null && files.length > 0) {
				loadedPath = params[0];
				for (int i = 0; i < files.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					loaded.add(myFile);
				}
				// Progress 1 hands the entries to the UI before any thumbnail is made, so names
				// appear at once.
				this.publishProgress(1);

				// One options object serves every decode in this loop.
				BitmapFactory.Options options = new Options();
				options.inSampleSize = 4;
				options.inTempStorage = new byte[16 * 1024];

				// thumbnails are scaled so that the longer side is 48px
				int thumbWidth = 48;
				float scale;
				for (MyFile file : loaded) {
					// Checked before each file so that navigating away stops the work soon; a
					// cancelled task skips onPostExecute.
					if (isCancelled()) {
						return null;
					}
					if (file.isFile) {
						Bitmap bitmap = BitmapFactory.decodeFile(file.getFilePath(), options);
						if (bitmap != null) {
							int bW = bitmap.getWidth();
							int bH = bitmap.getHeight();

							// The longer side is scaled to 48 px. For example, a 600x800 decode
							// gives a scale of 48/800 = 0.06 and a 36x48 thumbnail.
							int w = Math.max(bW, bH);

							scale = (float) thumbWidth / w;
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							Bitmap thumb = Bitmap.createBitmap(bitmap, 0, 0, bW, bH, matrix, true);
							// createBitmap may return the source itself when nothing changes, so
							// the source is released only if a new bitmap was made.
							if (thumb != bitmap) {
								bitmap.recycle();
							}
							bitmap = null;
							if (thumb != null) {
								// These objects are the same ones already in myFiles, so progress
								// 0 only has to redraw.
								file.setBitmap(thumb);
								if (isCancelled()) {
									return null;
								} else {
									this.publishProgress(0);
								}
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
			// Only value 1 swaps in the new listing; value 0 just refreshes the adapters for a new
			// thumbnail.
			if (values[0] == 1) {
				currPath = loadedPath;
				myFiles.clear();
				myFiles.addAll(loaded);
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch (values[0]) {
			case 1:
				// The loading dialog closes as soon as names are shown, not after the thumbnails.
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
			// A result of 1 means the directory had no entries.
			if (result > 0) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
			}
		}
	}

	/**
	 * Loads the tag list as JSON, publishes 0 once it is parsed, then downloads each tag's cover
	 * and publishes 1 after each one.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no response the tags list stays empty and no adapter is made, so taps on the
			// tag label are ignored.
			if (result == null)
				return null;
			try {
				// Each array item needs tag, value and cover strings. A missing key throws before
				// progress 0, so the adapter is never created.
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				this.publishProgress(0);
				for (DalvonixTags aTags : tags) {
					aTags.setBitmap(HttpUtils.downloadBitmap(aTags.getCover()));
					this.publishProgress(1);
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
				// Redraws the list after each cover download so the icons fill in one by one.
				tagsAdapter.notifyDataSetChanged();
				break;
			}
		}

	}

	// shows a message dialog and hides it again after three seconds
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this).setMessage((String) msg.obj).create();
				alertMessageDialog.show();
				// Queues the hide message for 3000 ms later; it dismisses whichever dialog the
				// field holds at that time.
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			}
		}
	};
}
