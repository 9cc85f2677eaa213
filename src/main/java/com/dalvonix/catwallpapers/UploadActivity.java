/*
 * Lets the user browse external storage for an image, check its size, pick up to three tags
 * fetched from a server, and upload the image with an email, description and source URL. onCreate
 * checks that storage is mounted, then starts SmallImageTask on the storage root and TagsTask in
 * parallel. SmallImageTask swaps its listing into the shared myFiles list, which both the list and
 * grid adapters read, then fills in thumbnails one by one. Clicking an entry either opens that
 * folder or decodes the image and advances the ViewFlipper. The tag dialog writes tag_text, the
 * upload button validates and runs UploadTask, and server replies appear in an alert that the
 * handler closes after three seconds.
 */
package com.dalvonix.catwallpapers;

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

import com.dalvonix.catwallpapers.data.DalvonixTags;
import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.DalvonixTools;
import com.dalvonix.catwallpapers.util.HttpUtils;
import com.dalvonix.catwallpapers.util.Regex;
import com.dalvonix.catwallpapers.util.SortedDirList;
import com.dalvonix.catwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Backing list for both FilesAdapter and FilesGridAdapter; its contents are replaced only on
	 * the UI thread in onProgressUpdate, while the background task later attaches thumbnails to
	 * the same MyFile objects.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();

	/**
	 * Set by SmallImageTask only when a folder has at least one entry, so after an empty folder it
	 * still names the last folder shown; read by the back button to find the parent.
	 */
	String currPath;

	String sdPath;

	TextView pathview;

	ViewFlipper viewflipper;

	ImageView img1;

	ListView filesView;

	GridView filesgridView;

	FilesAdapter filesAdapter;

	FilesGridAdapter gridAdapter;

	TagsAdapter tagsAdapter;

	ProgressDialog loadFileDialog;

	ImageView changeView;

	/**
	 * Filled on TagsTask's background thread; the dialog's click handler indexes it by the clicked
	 * row, since TagsAdapter is backed by this list.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();

	SmallImageTask smallImageTask;

	EditText email, upload_desc, upload_source_url;

	TextView upload_tags;

	/**
	 * Tag values joined with ";", rebuilt when the tag dialog's OK button is pressed; an empty
	 * value blocks the upload.
	 */
	String tag_text = "";

	/**
	 * Set only when a chosen image passes the size check in onItemClick.
	 */
	String upload_path;

	/**
	 * LOAD_FILE, SHOW_TAGS and UPLOAD_PIC are managed-dialog ids; LOAD_FILE doubles as the
	 * progress value that marks a finished listing in SmallImageTask.
	 */
	private final int LOAD_FILE = 1;

	private final int SHOW_TAGS = 2;

	private final int UPLOAD_PIC = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, which the platform requires for window features.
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

		boolean hasSDcard = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		// Without mounted storage there is nothing to browse, so the only choice offered closes
		// the activity.
		if (!hasSDcard) {
			new AlertDialog.Builder(this).setIcon(R.drawable.sdcard).setTitle(
					R.string.check_sdcard).setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}

					}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();

			loadfiles(sdPath);

			// The argument is ignored by TagsTask.
			new TagsTask().execute("");

		}

	}

	/**
	 * Starts a fresh task for each folder; callers that change folders cancel the running one
	 * first.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and then reuses the cached dialog, which is why
		// TagsTask removes SHOW_TAGS once the adapter exists.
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

					.setSingleChoiceItems(tagsAdapter, -1,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									DalvonixTags at = tags.get(which);

									if (at.isCheck()) {
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {

										// Checked tags are counted before adding one: with three
										// already checked, a fourth tap shows a toast and leaves
										// the tag unchecked.
										int count = 0;

										for (DalvonixTags aTags : tags) {
											if (aTags.isCheck())
												count++;
										}

										if (count >= 3) {
											DalvonixTools.tolMessage(
													UploadActivity.this,
													getString(R.string.tags_choose_more));
											return;
										}

										at.setCheck(true);
										tagsAdapter.notifyDataSetChanged();
									}

								}
							})
					// 添加一个按钮
					.setPositiveButton(R.string.alert_cancel,

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					})

					.setNegativeButton(R.string.alert_ok,

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Two strings are built in list order: tags A (value a) and B (value
							// b) give tag_text "a;b;" and the label "A,B,", trailing separators
							// included.
							StringBuffer sendText = new StringBuffer();
							StringBuffer showText = new StringBuffer();

							DalvonixTags aTags;

							for (int i = 0; i < tags.size(); i++) {

								aTags = tags.get(i);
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The thumbnail task is stopped before choosing a file or directory, so it stops decoding
		// the old folder.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}

		MyFile myFile = myFiles.get(position);

		if (myFile.isFile) {

			BitmapFactory.Options options = new BitmapFactory.Options();

			// Decodes at a quarter of each side to save memory; multiplying by 4 below
			// approximates the original size.
			options.inSampleSize = 4;

			options.inTempStorage = new byte[16 * 1024];

			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),
					options);

			if (bitmap == null)
				return;

			// Example: a 1024x768 file decodes at 256x192, giving w=1024 and h=768, which passes
			// the check below.
			long w = bitmap.getWidth() * 4;
			long h = bitmap.getHeight() * 4;

			// Integer division used only for the log line: 1024/768 gives 1.
			long scale = w / h;

			AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);

			// Accepts images at least 320 wide and 480 high with neither side over 1200; the
			// preview shown is the quarter-size decode.
			if (w >= 320 && h >= 480 && w <= 1200 && h <= 1200) {
				viewflipper.showNext();
				upload_path = myFile.getFilePath();
				img1.setImageBitmap(bitmap);
			} else {
				// Rejected bitmaps are freed at once, and the error goes through the handler so it
				// closes itself.
				bitmap.recycle();
				Message msg = handler.obtainMessage();
				msg.what = SHOW_ALERT;
				msg.obj = getString(R.string.pic_size_error);
				handler.sendMessage(msg);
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

			// currPath is null until a non-empty folder has loaded; a path ending with the storage
			// root counts as the top.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.top_path);
			} else {
				loadfiles(new File(currPath).getParent());
			}
			break;
		case R.id.changeView:

			// Toggles between list and grid, setting the icon to the mode the next tap will switch
			// to.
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

			// Checks run in order: empty email, no tags chosen, then email format.
			String emailtext = email.getText().toString();

			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				return;
			}

			if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
				return;
			}

			if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				return;
			}

			String upload_descr = upload_desc.getText().toString();

			String upload_source = upload_source_url.getText().toString();

			// Argument order matches the params indexes read in UploadTask.doInBackground.
			new UploadTask().execute(emailtext, upload_descr, upload_source,
					tag_text, upload_path);

			break;

		case R.id.upload_tags:
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
			break;
		}
	}

	class UploadTask extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {

			String url = "http://pics.wallpaper-host.example/uploadimg2.php";

			// Returns the server's reply text; an empty result is treated as failure in
			// onPostExecute.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],
					params[3], params[4]);

		}

		protected void onPostExecute(String result) {

			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}

			// Empty result shows an error toast; otherwise the server's own text is shown in the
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

	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Longest side, in pixels, of each thumbnail.
		 */
		final static int MAX_WIDHT = 48;
		private ArrayList<MyFile> loadedFiles;

		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			SortedDirList sortList = new SortedDirList(new File(params[0]));

			File[] files = sortList.litFile();

			// Returns 1 before touching currPath or myFiles, so the screen stays on the previous
			// folder and onPostExecute reports an empty folder.
			if (files == null || files.length <= 0)
				return 1;

			currPath = params[0];

			loadedFiles = new ArrayList<MyFile>();

			MyFile myFile;

			for (int i = 0; i < files.length; i++) {

				myFile = new MyFile();
				myFile.setFilePath(files[i].getAbsolutePath());
				myFile.setFile(files[i].isFile());
				myFile.setFileName(files[i].getName());

				loadedFiles.add(myFile);
			}

			// Publishes the bare listing first so names and folder icons appear before any
			// thumbnail is decoded.
			publishProgress(LOAD_FILE);

			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inSampleSize = 4;

			options.inTempStorage = new byte[16 * 1024];

			Bitmap bitmap;

			for (MyFile file : loadedFiles) {
				if (isCancelled())
					return null;
				if (file.isFile) {
					bitmap = BitmapFactory.decodeFile(file.getFilePath(),
							options);

					if (bitmap == null)
						continue;
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();

					// 缩放图片的尺寸
					float scaleWidth = (float) MAX_WIDHT
							/ Math.max(bitmapWidth, bitmapHeight);
					float scaleHeight = scaleWidth;
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);

					// 产生缩放后的Bitmap对象
					Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmapWidth, bitmapHeight, matrix, true);

					// 释放资源
					if (resizeBitmap != bitmap) {
						bitmap.recycle();
					}

					if (resizeBitmap == null) {
						continue;
					}

					file.setBitmap(resizeBitmap);

					// Cancellation is checked around each publish so a task left for an old folder
					// stops quickly.
					if (isCancelled())
						return null;

					publishProgress(0);

					if (isCancelled())
						return null;

				}
			}

			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			// Only the listing step swaps the list; each thumbnail step just refreshes both
			// adapters so the new icon is drawn.
			if (values[0] == LOAD_FILE) {
				myFiles.clear();
				myFiles.addAll(loadedFiles);
			}
			filesAdapter.notifyDataSetChanged();

			gridAdapter.notifyDataSetChanged();

			switch (values[0]) {
			case LOAD_FILE:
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
			// onPostExecute is skipped when the task is cancelled, so the null returns never reach
			// here; 0 means done and 1 means empty folder.
			if (result.intValue() > 0)
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
		}

	}

	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			String url = "http://pics.wallpaper-host.example/tags";

			// Expects a JSON array of objects, each with tag, value and cover strings.
			String result = HttpUtils.requestXML(url);

			AWLog.i("tags result:" + result);
			if (result == null) {
				return null;
			}

			try {

				JSONArray ja = new JSONArray(result);
				JSONObject jb;

				DalvonixTags dalvonixTags;

				for (int i = 0; i < ja.length(); i++) {

					dalvonixTags = new DalvonixTags();

					jb = ja.getJSONObject(i);

					dalvonixTags.setTag(jb.getString("tag"));

					dalvonixTags.setValue(jb.getString("value"));

					dalvonixTags.setCover(jb.getString("cover"));

					tags.add(dalvonixTags);
				}

				// Signals that parsing finished so the adapter can be built; each cover image is
				// then downloaded in turn and announced with 1.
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
				// Built on the UI thread, which also lets onClick open the tags dialog from now
				// on.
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
	 * Rows for the list view; recycled views are refilled on each call.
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

			// Folders always get the fixed icon; files show their thumbnail, which stays null
			// until SmallImageTask has decoded it.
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
	 * Grid counterpart of FilesAdapter over the same myFiles list, with its own item layout.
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

	/**
	 * Rows for the single-choice tags dialog, with icon, name and check state.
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

			// A non-clickable, non-focusable checkbox lets the tap reach the dialog's item
			// handler, which does the real toggling.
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
	 * Entry in the browser: name, absolute path, file-or-folder flag and an optional thumbnail;
	 * the outer class reads isFile directly.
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
	 * The alert most recently shown by the handler; HIDE_ALERT closes whichever one this field
	 * points to.
	 */
	AlertDialog alertMessageDialog;

	ProgressDialog uploadDialog;

	/**
	 * Handler message codes, separate from the dialog ids even though the numbers overlap.
	 */
	private final int SHOW_ALERT = 1;

	private final int HIDE_ALERT = 2;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			// Builds a fresh alert from the message text and schedules its own dismissal 3000 ms
			// later.
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this)
						.setMessage((String) msg.obj).create();
				alertMessageDialog.show();
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			}
		}
	};

}
