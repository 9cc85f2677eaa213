/*
 * Lets the user browse external storage for an image, check its size, pick up to three tags and
 * upload it with an email, description and source link. SmallImageTask lists a folder, swaps the
 * result into myFiles on the UI thread, then fills in 48-pixel thumbnails; the list and grid
 * adapters both draw from that one list. Tapping an acceptable image flips the ViewFlipper to the
 * form, and the upload button passes the form fields, the tag string built by the tags dialog and
 * the chosen path to UploadTask. TagsTask loads the tag list at start; tagsAdapter stays null
 * until it has parsed that list, and the tags dialog cannot open before then. User messages go
 * through handler, which shows an alert and schedules its dismissal.
 */
package com.dalvonix.drostewallpapers;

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

import com.dalvonix.drostewallpapers.data.DalvonixTags;
import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.DalvonixTools;
import com.dalvonix.drostewallpapers.util.HttpUtils;
import com.dalvonix.drostewallpapers.util.Regex;
import com.dalvonix.drostewallpapers.util.SortedDirList;
import com.dalvonix.drostewallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Toggles between list and grid; its icon shows the mode a tap would switch to.
	 */
	ImageView changeView;
	GridView filesgridView;
	/**
	 * Path of the last image accepted in onItemClick, sent as the fifth upload argument; null
	 * until an image is accepted.
	 */
	String upload_path;
	ImageView img1;
	EditText email;
	EditText upload_desc;
	EditText upload_source_url;

	TextView pathview;
	ListView filesView;
	ViewFlipper viewflipper;
	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;
	/**
	 * Root of external storage, the top folder that the prevpath button will not leave.
	 */
	String sdPath;
	/**
	 * Shared backing list of both file adapters; it is only replaced in onProgressUpdate on the UI
	 * thread, so the adapters never see a half-built list.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	ProgressDialog loadFileDialog;
	/**
	 * Set only when a folder has entries, so opening an empty folder keeps the previous path.
	 */
	String currPath;
	SmallImageTask smallImageTask;
	ProgressDialog uploadDialog;
	/**
	 * Semicolon-joined values of the checked tags, empty until the dialog's alert_ok button is
	 * pressed; an empty value blocks upload.
	 */
	String tag_text = "";
	AlertDialog alertMessageDialog;
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	/**
	 * Handler message codes, separate from the dialog ids above, so SHOW_ALERT can share the value
	 * 1 with LOAD_FILE.
	 */
	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;

	TagsAdapter tagsAdapter;
	TextView upload_tags;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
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

		String state = Environment.getExternalStorageState();
		// With no mounted storage there is nothing to browse, so only a dialog is shown; its
		// button finishes the activity.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this)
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
			// Folder listing and tag loading start together and run as separate tasks.
			loadfiles(sdPath);
			new TagsTask().execute("");
		}
	}

	/**
	 * An AsyncTask instance runs only once, so each load builds a new task; cancelling the
	 * previous one is left to the callers.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog creates each id once and caches it, so the tags dialog binds to the
		// tagsAdapter that exists when it is first shown.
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
			dialog = new AlertDialog.Builder(UploadActivity.this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// which is the row position, and it matches the tags index
									// because TagsAdapter reads tags in order.
									DalvonixTags at = tags.get(which);
									if (at.isCheck()) {
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {
										// Unchecking always works; with three tags already
										// checked, a fourth tap shows a toast and leaves the tag
										// unchecked.
										int count = 0;
										for (DalvonixTags aTags : tags) {
											if (aTags.isCheck())
												count++;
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
					.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked tags with values "x","y" and names "X","Y" give tag_text
							// "x;y;" and the label "X,Y,", trailing separators included.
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
		// Stop the thumbnail task before acting on the tap, so it stops decoding the old folder.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING)
			smallImageTask.cancel(true);
		MyFile myFile = myFiles.get(position);
		if (myFile.isFile) {
			// Decoding at a quarter of each dimension keeps memory low, so the size check
			// multiplies by 4; a 1000x1600 image decodes as 250x400, is estimated back at
			// 1000x1600 and is rejected because the height exceeds 1200.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			options.inTempStorage = new byte[16 * 1024];
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),
					options);
			// A file that does not decode as an image does nothing: no alert and no flip.
			if (bitmap != null) {
				long w = bitmap.getWidth() * 4;
				long h = bitmap.getHeight() * 4;
				long scale = w / h;
				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);
				// Only images between 320x480 and 1200x1200 (estimated from the 1/4 sample) are accepted
				if (w < 320 || h < 480 || w > 1200 || h > 1200) {
					bitmap.recycle();
					// The alert goes through handler so that it closes itself after three seconds.
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				} else {
					// The quarter-size bitmap becomes the form's preview, and the path is kept for
					// upload.
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				}
			}
		} else {
			// Tapping a directory opens it in the browser.
			loadfiles(myFile.getFilePath());
		}
	}

	/**
	 * Rows for the list view; directories get a folder icon, and files show their thumbnail, which
	 * stays null until SmallImageTask reaches them.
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
			if (convertView == null)
				convertView = View.inflate(UploadActivity.this,
						R.layout.categorychild, null);
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			MyFile file = myFiles.get(position);
			if (file.isFile())
				child_icon.setImageBitmap(file.getBitmap());
			else
				child_icon.setImageResource(R.drawable.directory);
			child_text.setText(file.getFileName());
			return convertView;
		}

	}

	/**
	 * Same data as FilesAdapter in a grid layout; both adapters are notified together.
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
				convertView = View.inflate(UploadActivity.this,
						R.layout.files_item_grid, null);
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.files_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.files_name);
			MyFile file = myFiles.get(position);
			if (file.isFile())
				child_icon.setImageBitmap(file.getBitmap());
			else
				child_icon.setImageResource(R.drawable.directory);
			child_text.setText(file.getFileName());
			return convertView;
		}

	}

	/**
	 * One browser entry; the bitmap holds the 48-pixel thumbnail set by SmallImageTask, and isFile
	 * is also read directly as a field.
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
	 * Result 1 means the listing was null or empty, and 0 means all thumbnails were processed; a
	 * cancelled run returns null, and AsyncTask then skips onPostExecute.
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Built off the UI thread, then copied into myFiles when LOAD_FILE progress arrives.
		 */
		private ArrayList<MyFile> loadedFiles;

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			File[] files = new SortedDirList(new File(params[0])).litFile();
			if (files != null && files.length > 0) {
				currPath = params[0];
				loadedFiles = new ArrayList<MyFile>();
				for (int i = 0; i < files.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					loadedFiles.add(myFile);
				}
				// Names and folder icons appear before any thumbnail is decoded.
				publishProgress(LOAD_FILE);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				options.inTempStorage = new byte[16 * 1024];

				for (MyFile file : loadedFiles) {
					// Cancellation is checked before each file, so a folder change stops decoding
					// quickly.
					if (isCancelled())
						return null;
					if (file.isFile) {
						Bitmap bitmap = BitmapFactory.decodeFile(
								file.getFilePath(), options);
						if (bitmap != null) {
							// Scale the thumbnail so its longer side is 48 px
							int bWidth = bitmap.getWidth();
							int bHeight = bitmap.getHeight();
							int size = 48;
							int bsize = Math.max(bWidth, bHeight);
							// A decoded 400x250 image gives scale 48/400 = 0.12 and a 48x30
							// thumbnail.
							float scale = (size + 0.0f) / bsize;
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0,
									0, bWidth, bHeight, matrix, true);
							// createBitmap can return the source itself, so the source is recycled
							// only when a new bitmap was made, keeping the thumbnail valid.
							if (newBitmap != bitmap)
								bitmap.recycle();
							if (newBitmap != null) {
								file.setBitmap(newBitmap);
								if (isCancelled())
									return null;
								// Each thumbnail triggers a refresh of both adapters so it appears
								// as soon as it is ready.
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
			// Only LOAD_FILE swaps the list, closes the loading dialog and shows the path; code 0
			// only redraws.
			if (values[0] == LOAD_FILE) {
				myFiles.clear();
				myFiles.addAll(loadedFiles);
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch (values[0]) {
			case LOAD_FILE:
				if (loadFileDialog != null && loadFileDialog.isShowing())
					loadFileDialog.dismiss();
				pathview.setText(currPath);
				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (loadFileDialog != null && loadFileDialog.isShowing())
				loadFileDialog.dismiss();
			// A positive result means the folder had no entries, and the browser keeps showing the
			// previous folder.
			if (result > 0)
				DalvonixTools.tolMessage(UploadActivity.this,
						R.string.empty_folder);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null
					&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING)
				smallImageTask.cancel(true);
			// currPath is null when no folder has loaded; ending with sdPath marks the storage
			// root.
			if (currPath == null || currPath.endsWith(sdPath))
				DalvonixTools.tolMessage(this, R.string.top_path);
			else {
				// Loads the parent folder; if the parent has no entries, the view stays on the
				// current one.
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
			// Advances the ViewFlipper to its next child, the same call that opens the form after
			// an image is chosen.
			viewflipper.showNext();
			break;
		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks run in order: empty email, then no tags, then email format; each failure
			// shows a toast and stops.
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
				break;
			}

			if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
				break;
			}

			if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
				break;
			}

			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();
			// Argument order must match the indices 0 to 4 read in UploadTask.doInBackground.
			new UploadTask().execute(emailtext, description, source, tag_text,
					upload_path);
			break;
		case R.id.upload_tags:
			// Taps before TagsTask has parsed the tag list do nothing.
			if (tagsAdapter != null)
				showDialog(SHOW_TAGS);
			break;
		}

	}

	/**
	 * Sends the form in the background; an empty result shows an error toast, and anything else is
	 * shown as the server's message in a self-closing alert.
	 */
	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "http://uploads.example/uploadimg2.php";
			String email = params[0];
			String description = params[1];
			String source = params[2];
			String tags = params[3];
			String img_path = params[4];
			return HttpUtils.uploadImage(url, email, description, source, tags,
					img_path);
		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing())
				uploadDialog.dismiss();
			if (StringUtil.isNull(result))
				DalvonixTools.tolMessage(UploadActivity.this,
						getString(R.string.uploaderr));
			else {
				Message msg = handler.obtainMessage();
				msg.what = SHOW_ALERT;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Rows of the tags dialog, each with a cover image, name and check state.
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
				convertView = View.inflate(UploadActivity.this,
						R.layout.tagsitem, null);
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView
					.findViewById(R.id.tags_check);
			// The checkbox cannot take clicks or focus, so taps reach the dialog's item listener,
			// which changes the flag; the box only shows state.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags file = tags.get(position);
			child_icon.setImageBitmap(file.getBitmap());
			child_text.setText(file.getTag());
			tags_check.setChecked(file.isCheck());
			return convertView;
		}

	}

	// Shows a message dialog and hides it again after three seconds
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(
						UploadActivity.this).setMessage((String) msg.obj)
						.create();
				alertMessageDialog.show();
				// HIDE_ALERT dismisses whatever dialog alertMessageDialog refers to three seconds
				// from now.
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Fetches a JSON array of objects with tag, value and cover; progress 0 after parsing creates
	 * the adapter, and progress 1 after each cover download redraws the rows.
	 */
	private class TagsTask extends
			AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://uploads.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no response, tags stays empty and tagsAdapter null, so the tags dialog never
			// opens.
			if (result == null)
				return null;
			try {
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					// getString throws JSONException when a key is missing, which ends parsing;
					// tags added before that stay, but the adapter is never created.
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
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
}
