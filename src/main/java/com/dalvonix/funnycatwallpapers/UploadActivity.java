/*
 * Lets the user browse external storage for a picture, check its size, fill in an email,
 * description, source URL and up to three tags, and send it all to an upload service.
 * SmallImageTask lists a directory off the UI thread and hands the new list to the shared myFiles
 * and currPath fields. It then decodes thumbnails one by one while both file adapters refresh.
 * TagsTask fetches the tag list once at creation, creates tagsAdapter, then downloads each tag's
 * cover. The ViewFlipper moves between the file browser and the upload form. UploadTask posts the
 * form, and its reply is shown through a Handler that hides the alert after three seconds.
 */
package com.dalvonix.funnycatwallpapers;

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

import com.dalvonix.funnycatwallpapers.data.DalvonixTags;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DalvonixTools;
import com.dalvonix.funnycatwallpapers.util.HttpUtils;
import com.dalvonix.funnycatwallpapers.util.Regex;
import com.dalvonix.funnycatwallpapers.util.SortedDirList;
import com.dalvonix.funnycatwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-click listener for both the list and the grid of files, and as the click
 * listener for every button on both flipper pages.
 */
public class UploadActivity extends Activity implements
		AdapterView.OnItemClickListener, android.view.View.OnClickListener {

	TextView pathview, upload_tags;
	/**
	 * Directory whose entries are in myFiles; it is set only when a listing with at least one
	 * entry arrives, so it stays null until then.
	 */
	String currPath;
	/**
	 * Root of external storage; navigating up stops at any path ending with it.
	 */
	String sdPath;
	/**
	 * Set only when a picked image passes the size check in onItemClick; passed as the last
	 * argument to UploadTask.
	 */
	String upload_path;

	ListView filesView;
	FilesAdapter filesAdapter;

	GridView filesgridView;
	FilesGridAdapter gridAdapter;

	/**
	 * Replaced whole, never mutated, by SmallImageTask on the UI thread; both adapters and
	 * onItemClick index into it by position.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	/**
	 * Filled by TagsTask; the tags dialog toggles each entry's check flag, and the OK button reads
	 * those flags back.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();

	EditText email, upload_desc, upload_source_url;
	ViewFlipper viewflipper;
	ImageView img1, changeView;

	AlertDialog alertMessageDialog;
	
	TagsAdapter tagsAdapter;
	/**
	 * Semicolon-joined values of the checked tags, rebuilt by the tags dialog's OK button; while
	 * empty, the upload button refuses to start.
	 */
	String tag_text = "";

	/**
	 * Dialog ids for showDialog and onCreateDialog.
	 */
	private final int LOAD_FILE = 1, SHOW_TAGS = 2, UPLOAD_PIC = 3;
	ProgressDialog loadFileDialog, uploadDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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

		// Without mounted storage, an alert whose button finishes the activity is shown, and no
		// listing or tag fetch is started.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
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
			return;
		} else {
			sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();

			loadfiles(sdPath);
			
			// The argument is ignored by TagsTask.doInBackground; tags are fetched only this once.
			new TagsTask().execute("");
		}

	}

	/**
	 * Message codes for the handler below; they are separate from the dialog ids even though
	 * SHOW_ALERT and LOAD_FILE are both 1.
	 */
	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;
	/**
	 * SHOW_ALERT builds and shows a dialog with msg.obj as its text, then queues HIDE_ALERT for
	 * 3000 ms later. HIDE_ALERT dismisses whatever alertMessageDialog points to at that moment.
	 */
	Handler handler = new Handler() {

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

		};
	};

	/**
	 * The latest listing task, kept so that clicks can cancel it while it is still decoding
	 * thumbnails.
	 */
	SmallImageTask smallImageTask;

	/**
	 * Each call starts a new task; its onPreExecute shows the LOAD_FILE progress dialog.
	 */
	private void loadfiles(String path) {

		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);

	}

	/**
	 * The Activity builds each id's dialog once and reuses it. SHOW_TAGS therefore captures
	 * tagsAdapter as it is at first use, which is why TagsTask removes that dialog.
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
			return new AlertDialog.Builder(this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// whichButton is the row position, which equals the index into
									// tags because TagsAdapter maps positions straight to list
									// indices.
									DalvonixTags at = tags.get(whichButton);
									if (at.isCheck()) {
										
										at.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
										
									}else{
										
										// Counts the tags already checked before adding one. With
										// three checked, a fourth tap shows a toast and changes
										// nothing, so at most three are ever checked.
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
							})
					.setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									
								}
							})

					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								// Builds the sent and the shown strings from every checked tag in
								// list order. For example, checked values a and b named A and B
								// give tag_text "a;b;" and the label "A,B,", each with a trailing
								// separator.
								public void onClick(DialogInterface dialog,
										int whichButton) {

									StringBuffer sendText = new StringBuffer();
									StringBuffer showText = new StringBuffer();
									for (int i = 0; i < tags.size(); i++){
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
			return uploadDialog;
		}

		// Ids not handled above produce no dialog.
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Stops a running listing so that its thumbnail work ends before a picture is opened or a
		// new folder is loaded.
		if (smallImageTask != null)
			if (smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}

		MyFile myFile = myFiles.get(position);

		if (myFile.isFile) {
			BitmapFactory.Options opts = new BitmapFactory.Options();

			opts.inSampleSize = 4;// 宽高缩小为1/4

			opts.inTempStorage = new byte[16 * 1024];

			// Decodes at a quarter of the width and height to save memory. The same bitmap becomes
			// the preview if accepted.
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(), opts);

			if (bitmap != null) {

				// Multiplying by inSampleSize estimates the full size. A 200x300 decode gives
				// 800x1200; the estimate can be off by a few pixels because decoding rounds down.
				long w = bitmap.getWidth() * opts.inSampleSize;
				long h = bitmap.getHeight() * opts.inSampleSize;
				// Integer division that is only logged; for 800 by 1200 it is 0.
				long scale = w / h;
				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);

				// Accepts estimated widths of 320 to 1200 and heights of 480 to 1200. If decoding
				// returns null, the click does nothing.
				if (w < 320 || h < 480 || w > 1200 || h > 1200) {

					bitmap.recycle();

					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				} else {

					// Moves to the upload form and stores the path that UploadTask will send.
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);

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

			if (smallImageTask != null)
				if (smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
					smallImageTask.cancel(true);
				}

			// A null currPath means no listing has arrived yet; a path ending with sdPath means
			// the top has been reached.
			if (currPath == null || currPath.endsWith(sdPath)) {

				DalvonixTools.tolMessage(this, R.string.top_path);
				return;
			}

			loadfiles(new File(currPath).getParent());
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
		// Advances the flipper, the same call that reaches the form after a picture is chosen.
		case R.id.dirctory:
			viewflipper.showNext();
			break;
		case R.id.upload_pic:
			
			String emailtext = email.getText().toString();

			// Checks run in this order: empty email, empty tags, then email format. The first
			// failure shows a toast and stops.
			if (StringUtil.isNull(emailtext)) {

				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			if (StringUtil.isNull(tag_text)) {

				DalvonixTools.tolMessage(this, R.string.tags_error);
				return;
			}
			if (!Regex.checkEmail(emailtext, 5)) {

				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}

			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();
			
			// Argument order must match the params indexes read in UploadTask.doInBackground.
			new UploadTask().execute(emailtext, description, source, tag_text, upload_path);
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

			showDialog(UPLOAD_PIC);
		}
		

		@Override
		protected String doInBackground(String... params) {

			String url = "https://pics.catwall.example/uploadimg2.php";

			// email, description, source, tags, image path
			return HttpUtils.uploadImage(url,params[0],params[1],params[2],params[3],params[4]);
			
		}

		@Override
		protected void onPostExecute(String result) {

			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}

			// When StringUtil.isNull reports no reply, a generic error toast appears; otherwise
			// the server's text goes to the auto-hiding alert.
			if (StringUtil.isNull(result)) {
				DalvonixTools.tolMessage(UploadActivity.this, 
						UploadActivity.this.getString(R.string.uploaderr));
				return;
			}
			
			Message msg = handler.obtainMessage();
			msg.what = SHOW_ALERT;
			msg.obj = result ;
			handler.sendMessage(msg);

		}
	}

	/**
	 * Rows read straight from tags, with each position used as the list index.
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
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem,
						null);
			}

			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.tags_icon);
			
			TextView child_text = (TextView) convertView
					.findViewById(R.id.tags_text);
			
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// Leaving the box unclickable and unfocusable lets taps reach the dialog's item click
			// handler, which does the toggling.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);

			DalvonixTags tag = tags.get(position);

			// The bitmap is null until TagsTask downloads the cover; its progress update redraws
			// the row afterwards.
			child_icon.setImageBitmap(tag.getBitmap());
			child_text.setText(tag.getTag());
			tags_check.setChecked(tag.isCheck());
			
			return convertView;
		}

	}
	
	/**
	 * Grid form of FilesAdapter, reading the same myFiles with a different layout.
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

			// Files show their thumbnail, which is null until SmallImageTask decodes it;
			// directories get a fixed icon.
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
	 * List form of the file browser; it shares myFiles and the icon rules with FilesGridAdapter.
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
	 * One directory entry: its name, absolute path, whether it is a file, and a thumbnail filled
	 * in later. The adapters read isFile directly.
	 */
	class MyFile {

		private String fileName, filePath;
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

		/**
		 * Built off the UI thread and handed over only through progress value 1.
		 */
		private ArrayList<MyFile> newFiles;
		private String newPath;

		@Override
		protected void onPreExecute() {

			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// An empty or null listing returns 1, so onPostExecute shows the empty-folder toast
			// and the current listing stays.
			File[] files = new SortedDirList(new File(params[0])).litFile();

			if (files != null && files.length > 0) {

				newPath = params[0];

				newFiles = new ArrayList<MyFile>();

				for (int i = 0; i < files.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());

					newFiles.add(myFile);
				}

				// Hands over the names before any thumbnail is decoded, so the list appears at
				// once.
				publishProgress(1);

				BitmapFactory.Options opts = new BitmapFactory.Options();

				opts.inSampleSize = 4;// 宽高缩小为1/4

				opts.inTempStorage = new byte[16 * 1024];

				for (MyFile myFile : newFiles) {

					// Cancellation is checked before each file and after each thumbnail. Returning
					// here skips onPostExecute, since AsyncTask calls onCancelled for cancelled
					// tasks.
					if (isCancelled()) {
						return null;
					}

					if (myFile.isFile) {
						Bitmap bitmap = BitmapFactory.decodeFile(
								myFile.getFilePath(), opts);

						if (bitmap != null) {
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();

							int newHeight = 48;

							float scaleWidht = 0, scaleHeight = 0;

							int temp = 0;
							// Scales the longer side to 48 px and keeps the aspect ratio. A
							// 200x300 decode gives temp 300, a factor of 0.16, and a 32x48
							// thumbnail.
							if (width > height) {

								temp = width;

							} else {
								temp = height;

							}

							scaleWidht = (float) newHeight / temp;

							scaleHeight = scaleWidht;

							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidht, scaleHeight);

							Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0,
									width, height, matrix, true);

							// createBitmap can return the source itself, so the source is recycled
							// only when a new bitmap was made.
							if (bm != bitmap) {
								bitmap.recycle();
							}

							if (bm != null) {
								myFile.setBitmap(bm);

								if (isCancelled()) {
									return null;
								}

								// Value 0 only redraws both adapters so that the new thumbnail
								// shows.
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

			// The swap happens on the UI thread, so adapters never see a half-built list.
			if (values[0] == 1) {
				myFiles = newFiles;
				currPath = newPath;
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();

			switch (values[0]) {

			case 1:

				// The progress dialog closes as soon as names arrive, without waiting for
				// thumbnails.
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

			// doInBackground returns 1 only for an empty or unreadable folder.
			if (result > 0) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
				return;
			}

		}

	}
	
	/**
	 * Loads the tag list and then the tag icons, publishing progress so that the dialog can be
	 * used before the icons arrive.
	 */
	private class TagsTask extends
		AsyncTask<String, Integer, Integer> {
	
	
		@Override
		protected Integer doInBackground(String... params) {
	
			String url = "https://pics.catwall.example/tags";
	
			String result = HttpUtils.requestXML(url);
	
			AWLog.i("tags result:" + result);
			// With no reply, tagsAdapter stays null, tapping the tags label does nothing, and
			// tag_text stays empty, so uploading is refused.
			if (result == null)
				return null;
	
			try {
				JSONArray ja = new JSONArray(result);
	
				// Each element needs tag, value and cover strings. A missing key throws, ending
				// the loop before publishProgress(0), so no adapter is created.
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}

				// Creates the adapter before any cover downloads, so the dialog can open while
				// icons are still loading.
				publishProgress(0);
				
				for (DalvonixTags aTags : tags) {
					
					// Covers download one at a time, with a redraw after each.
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

				// Created on the UI thread, the first time the upload_tags click will open the
				// dialog.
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
