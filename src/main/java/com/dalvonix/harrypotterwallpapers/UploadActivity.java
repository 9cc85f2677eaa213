/*
 * Lets the user browse external storage for an image, check its size, fill in an email,
 * description, source and tags, and then send everything to a server. SmallImageTask lists a
 * directory off the UI thread and hands the result over through progress updates into myFiles,
 * which both the list and grid adapters read. TagsTask fetches tag JSON and cover images into
 * tags, which back TagsAdapter and the SHOW_TAGS dialog. Picking an accepted image sets
 * upload_path and flips to the form, and UploadTask sends it with the form fields. Server replies
 * and errors go through handler as alerts that close after three seconds.
 */
package com.dalvonix.harrypotterwallpapers;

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

import com.dalvonix.harrypotterwallpapers.data.DalvonixTags;
import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.DalvonixTools;
import com.dalvonix.harrypotterwallpapers.util.HttpUtils;
import com.dalvonix.harrypotterwallpapers.util.Regex;
import com.dalvonix.harrypotterwallpapers.util.SortedDirList;
import com.dalvonix.harrypotterwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Entries of the directory on screen. They are replaced only on the UI thread in
	 * SmallImageTask.onProgressUpdate, and onItemClick indexes them by position.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();

	FilesAdapter filesAdapter;

	FilesGridAdapter gridAdapter;

	/**
	 * Latest directory load, kept so that a click or the up button can cancel it while thumbnails
	 * are still decoding.
	 */
	SmallImageTask smallImageTask;

	/**
	 * Root of external storage, set only when it is mounted. The up button will not go above a
	 * path that ends with it.
	 */
	String sdPath;

	/**
	 * Directory whose listing is in myFiles. It stays null until the first non-empty listing
	 * arrives, and an empty folder leaves it unchanged.
	 */
	String currPath;

	TextView pathview;

	ListView filesView;

	GridView filesgridView;

	ImageView img1;
	ImageView changeView;

	ProgressDialog loadFileDialog;

	ProgressDialog uploadDialog;

	ViewFlipper viewflipper;

	EditText email;

	EditText upload_desc;

	EditText upload_source_url;

	TextView upload_tags;

	/**
	 * Filled by TagsTask. The check flag on each entry records the selection made in the tags
	 * dialog.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();

	/**
	 * Tag values built when the tags dialog is confirmed, each followed by ";". An empty value
	 * blocks the upload.
	 */
	String tag_text = "";

	/**
	 * Path of the image that passed the size check; null until one is picked.
	 */
	String upload_path;

	AlertDialog alertMessageDialog;
	/**
	 * LOAD_FILE, SHOW_TAGS and UPLOAD_PIC are dialog ids for showDialog, while SHOW_ALERT and
	 * HIDE_ALERT are handler message codes, so sharing the values 1 and 2 does not clash.
	 */
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;
	/**
	 * Created with the activity, so it runs on the main looper. SHOW_ALERT shows msg.obj as alert
	 * text and queues HIDE_ALERT to close it after 3000 ms.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this).setMessage((String)msg.obj).create();
				alertMessageDialog.show();
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;

			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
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

		// Browsing happens only when external storage is mounted; otherwise the dialog's button
		// finishes the activity.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			new AlertDialog.Builder(this).setIcon(R.drawable.sdcard)
					.setTitle(R.string.check_sdcard).setPositiveButton(
							R.string.sure, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// The directory load and the tags fetch start together as separate AsyncTasks.
			loadfiles(sdPath);
			new TagsTask().execute("");

		}
	}

	/**
	 * Each call starts a fresh SmallImageTask. The visible listing changes only once that task
	 * reaches publishProgress(1).
	 */
	private void loadfiles(String executePath) {

		AWLog.i("load path :" + executePath);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(executePath);
	}

	/**
	 * Managed dialogs are built once per id and reused by showDialog, so SHOW_TAGS is rebuilt only
	 * after removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case LOAD_FILE:
			loadFileDialog = new ProgressDialog(this);
			loadFileDialog.setMessage(getString(R.string.load_data));
			loadFileDialog.setIndeterminate(true);
			loadFileDialog.setCancelable(true);
			return loadFileDialog;
		case SHOW_TAGS:
			return new AlertDialog.Builder(this).setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// which indexes the same tags list that tagsAdapter displays.
									DalvonixTags at = tags.get(which);
									if (at.isCheck()) {
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {
										// at most three tags may be selected
										int count = 0;
										for (DalvonixTags aTags : tags) {
											if (aTags.isCheck())
												count++;
										}
										// With three tags already checked, tapping a fourth shows
										// a toast and leaves it unchecked, while tapping a checked
										// tag always unchecks it.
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
							}).setPositiveButton(R.string.alert_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

										}
									}).setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								// Only this button's handler copies the checked tags into tag_text
								// and the label; the check flags stay on the DalvonixTags objects
								// either way.
								public void onClick(DialogInterface dialog,
										int which) {
									// Example: if tags A (value a) and B (value b) are checked,
									// tag_text becomes "a;b;" and the label "A,B,".
									StringBuffer sendText = new StringBuffer();
									StringBuffer showText = new StringBuffer();
									for (int i =0;i<tags.size();i++) {
										DalvonixTags aTags = tags.get(i);
										if(aTags.isCheck()){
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
			return uploadDialog;
	}

		return null;
}

	/**
	 * Both the list and the grid use this handler, and position indexes the shared myFiles.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (smallImageTask != null && smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		MyFile myFile = myFiles.get(position);
		if (myFile.isFile) {
			// The quarter-size decode serves both as the size probe and as the preview put into
			// img1.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 4;
			opt.inTempStorage = new byte[16 * 1024];
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(), opt);
			if (bitmap != null) {
				// decoded at a quarter of the size, so scale back up to check the real dimensions
				long w = bitmap.getWidth()*4;
				long h = bitmap.getHeight()*4;
				long scale = w/h;
				AWLog.i("w:"+w+">>>h:"+h+">>>scale:"+scale);
				// Accepted images are 320 to 1200 wide and 480 to 1200 tall. showNext moves the
				// flipper on to the form.
				if( w>=320 && h>=480 && w<=1200 && h<=1200){
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				}else{
					// Nothing keeps the rejected bitmap, so it is recycled before the error alert
					// is posted.
					bitmap.recycle();
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				}
			}
		} else {
			// A directory is opened by loading it; currPath updates only if its listing is
			// non-empty.
			loadfiles(myFile.getFilePath());
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if(smallImageTask!= null && smallImageTask.getStatus()==AsyncTask.Status.RUNNING){
				smallImageTask.cancel(true);
			}
			// A null currPath means no listing has loaded yet, so there is no parent to go to.
			if (currPath == null || currPath.endsWith(sdPath)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.top_path);
			}else {
				File file = new File(currPath);
				loadfiles(file.getParent());
			}
			break;
		case R.id.changeView:
			// Both adapters hold the same myFiles, so switching between list and grid needs no
			// reload.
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
			// Advances the flipper, the same call used to reach the form after picking an image.
			viewflipper.showNext();
			break;

		case R.id.upload_tags:
			// tagsAdapter stays null until TagsTask has parsed the tags, so before then this
			// button does nothing.
			if (tagsAdapter != null)
				showDialog(SHOW_TAGS);
			break;

		case R.id.upload_pic:
			// Checks run in order: email present, tags chosen, then the email format. Each failure
			// shows a toast and breaks without uploading.
			String emailtext = email.getText().toString();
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

			// The argument order must match params[0] to params[4] as passed to
			// HttpUtils.uploadImage.
			new UploadTask().execute(emailtext, description, source, tag_text,
					upload_path);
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
			String url = "http://images.example/uploadimg2.php";
			String response = HttpUtils.uploadImage(url, params[0], params[1],
					params[2], params[3], params[4]);
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// The user may already have cancelled the progress dialog, because it is cancelable.
			if(uploadDialog!=null && uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// A response that StringUtil.isNull rejects shows the failure toast; any other text is
			// shown as the server's message in a timed alert.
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

	/**
	 * One directory entry. The bitmap is its 48 px thumbnail, set later by SmallImageTask and left
	 * null for directories or images that fail to decode.
	 */
	class MyFile {
		private String fileName;

		private String filePath;

		private Bitmap bitmap;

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

	/**
	 * List rows. A file whose thumbnail is not decoded yet shows an empty icon until the next
	 * refresh.
	 */
	class FilesAdapter extends BaseAdapter {

		public int getCount() {
			return myFiles.size();
		}

		public Object getItem(int position) {
			return myFiles.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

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
	 * Grid cells built from the same myFiles as FilesAdapter, with a different layout.
	 */
	class FilesGridAdapter extends BaseAdapter {

		public int getCount() {

			return myFiles.size();
		}

		public Object getItem(int position) {

			return myFiles.get(position);
		}

		public long getItemId(int position) {

			return position;
		}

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
	 * Builds the new listing in its own loaded list, so myFiles is touched only on the UI thread
	 * in onProgressUpdate.
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		private final ArrayList<MyFile> loaded = new ArrayList<MyFile>();
		private String loadedPath;
		@Override
		protected void onPreExecute() {

			showDialog(LOAD_FILE);
		}

		protected Integer doInBackground(String... params) {
			SortedDirList dirList = new SortedDirList(new File(params[0]));
			File[] files = dirList.litFile();
			// A null or empty listing returns 1 and keeps the current listing and currPath.
			if (files != null && files.length > 0) {
				loadedPath = params[0];
				for (int i = 0; i < files.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					loaded.add(myFile);
				}
				// Hands over the names before any thumbnail is decoded, so the listing appears at
				// once.
				publishProgress(1);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 4;
				opt.inTempStorage = new byte[16 * 1024];
				for (MyFile file : loaded) {
					// Cancellation is checked before each file and after each thumbnail. A
					// cancelled task gets no onPostExecute.
					if(isCancelled()){
						return null;
					}
					if (file.isFile) {
						Bitmap bitmap = BitmapFactory.decodeFile(
								file.getFilePath(), opt);
						if(bitmap!=null){
							// shrink to a 48px thumbnail on the longer side
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							int newWidth = 48;
							int oldWidth = Math.max(width, height);
							// Example: a 400x300 sample gives a scale of 48/400 = 0.12, so the
							// thumbnail is 48x36.
							float scale = ((float) newWidth) / oldWidth;
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
									width, height, matrix, true);
							// createBitmap can return the source itself, so the source is recycled
							// only when a new bitmap was made.
							if (newBitmap != bitmap) {
								bitmap.recycle();
							}
							if(newBitmap!=null){
								file.setBitmap(newBitmap);
								if(isCancelled()){
									return null;
								}
								// A value of 0 only refreshes the adapters, so each thumbnail
								// appears as soon as it is ready.
								publishProgress(0);
							}
						}
						
					}
				}
				if(isCancelled()){
					return null;
				}
			} else {
				return 1;
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// A value of 1 swaps in the new listing and path; a value of 0 only redraws.
			if (values[0] == 1) {
				currPath = loadedPath;
				myFiles.clear();
				myFiles.addAll(loaded);
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch (values[0]) {
			case 1:
				// The first update closes the loading dialog; onPostExecute also closes it for the
				// empty-folder case.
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
			// result is 1 only for an empty or unreadable folder, and 0 when the load finishes.
			if(result>0){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
			}
		}
	}

	/**
	 * Always returns null; its results reach the UI only through progress updates.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://images.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no response, tagsAdapter stays null and the tags button does nothing.
			if (result == null)
				return null;
			try {
				JSONArray tagArray = new JSONArray(result);
				for (int i = 0; i < tagArray.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject tagObject = tagArray.getJSONObject(i);
					dalvonixTags.setTag(tagObject.getString("tag"));
					dalvonixTags.setValue(tagObject.getString("value"));
					dalvonixTags.setCover(tagObject.getString("cover"));
					tags.add(dalvonixTags);
				}
				// The adapter is created once all tags are parsed, then each cover download
				// triggers a redraw so its icon appears.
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

	/**
	 * Set by TagsTask's first progress update; null until then.
	 */
	TagsAdapter tagsAdapter;

	class TagsAdapter extends BaseAdapter {

		public int getCount() {
			return tags.size();
		}

		public Object getItem(int position) {
			return tags.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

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
			// The check box takes no taps or focus, so a tap reaches the dialog's item handler,
			// which flips the flag.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags file = tags.get(position);
			child_icon.setImageBitmap(file.getBitmap());
			child_text.setText(file.getTag());
			// The checked state comes from the flag, so recycled rows always show the right state.
			tags_check.setChecked(file.isCheck());
			return convertView;
		}

	}

}
