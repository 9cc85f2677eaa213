/*
 * Lets the user browse external storage for an image, pick one whose size is in range, choose up
 * to three tags loaded from a server, and upload it with an email, description and source address.
 * onCreate wires the views and, when storage is mounted, starts SmallImageTask on the storage root
 * and TagsTask in parallel. SmallImageTask lists a directory into a private list, swaps it into
 * the shared myFiles on the UI thread, then fills in 48 px thumbnails that both the list and grid
 * adapters read. Tapping a directory reloads through loadfiles, tapping an image checks its size
 * and flips to the upload form, and the upload button validates input before running UploadTask
 * with the chosen path. Alerts go through a Handler that shows a dialog and hides it three seconds
 * later.
 */
package com.dalvonix.happynewyearwallpaper;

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

import com.dalvonix.happynewyearwallpaper.data.DalvonixTags;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.DalvonixTools;
import com.dalvonix.happynewyearwallpaper.util.HttpUtils;
import com.dalvonix.happynewyearwallpaper.util.Regex;
import com.dalvonix.happynewyearwallpaper.util.SortedDirList;
import com.dalvonix.happynewyearwallpaper.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * The list and grid below are two views over the same myFiles data; only one is visible at a
	 * time, toggled by changeView.
	 */
	ListView filesView;
	FilesAdapter filesAdapter;

	GridView filesgridView;
	FilesGridAdapter gridAdapter;

	ViewFlipper viewflipper;
	ProgressDialog loadFileDialog;
	/**
	 * Latest directory-loading task; callers cancel it if still running before starting another
	 * through loadfiles.
	 */
	SmallImageTask smallImageTask;

	EditText email, upload_desc, upload_source_url;
	TextView upload_tags;
	/**
	 * Replaced only on the UI thread in SmallImageTask.onProgressUpdate, so the adapters never see
	 * a half-built listing.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	/**
	 * currPath is the directory currently shown and stays null until the first non-empty listing
	 * arrives; sdPath is the storage root used as the upper bound for going up.
	 */
	String currPath, sdPath;
	/**
	 * Set only when an image passes the size check in onItemClick, and passed as the last upload
	 * argument.
	 */
	String upload_path;
	ImageView img1,changeView;
	TextView pathview;
	TagsAdapter tagsAdapter;
	/**
	 * Dialog ids for showDialog; the alert codes below are Handler message codes, so LOAD_FILE and
	 * SHOW_ALERT sharing the value 1 does not clash.
	 */
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;
	/**
	 * Filled on TagsTask's background thread and read by TagsAdapter and the tags dialog, which
	 * keep their check state on each entry.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Semicolon-joined values of the checked tags, rebuilt only when the tags dialog's OK button
	 * is pressed.
	 */
	String tag_text = "";
	ProgressDialog uploadDialog;
	AlertDialog alertMessageDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView or the platform rejects it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.upload_image_select);
		findViewById(R.id.prevpath).setOnClickListener(this);
		
		changeView = (ImageView)findViewById(R.id.changeView);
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
		
		filesgridView  =(GridView)findViewById(R.id.filesgrid);
		gridAdapter = new FilesGridAdapter();
		filesgridView.setAdapter(gridAdapter);
		filesgridView.setOnItemClickListener(this);
		

		String sdStatus = Environment.getExternalStorageState();
		// Without mounted storage nothing is listed or fetched; the dialog's only button closes
		// the activity.
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			new android.app.AlertDialog.Builder(this)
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
			// TagsTask ignores its argument.
			new TagsTask().execute("");
		}

	}

	/**
	 * A new task is needed on each call because an AsyncTask can execute only once.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	/**
	 * showDialog builds each id here once and caches the result, so the tags dialog keeps whatever
	 * tagsAdapter existed when it was first built.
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
								public void onClick(DialogInterface dialog,
										int which) {
									// A tap toggles the tag; unchecking is always allowed, while
									// checking first counts the tags already checked.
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
										// Caps the selection at three: with three checked, a
										// fourth tap only shows a message and leaves the state
										// unchanged.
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

								// The positive button carries the cancel label and does nothing,
								// so closing this way keeps the previous tag_text.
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
									// For checked tags A (value a) and B (value b) this yields
									// tag_text "a;b;" and the label "A,B,", trailing separators
									// included.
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
			// The upload dialog is cancelable, but dismissing it does not stop UploadTask.
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog = uploadDialog;
			break;

		default:
			dialog = null;
			break;
		}
		return dialog;

	}

	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * Results collect here off the UI thread and are copied into myFiles only through
		 * publishProgress(1).
		 */
		private final ArrayList<MyFile> loaded = new ArrayList<MyFile>();
		private String loadedPath;

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			SortedDirList sdList = new SortedDirList(new File(params[0]));
			File[] files = sdList.litFile();
			// A missing or empty directory returns 1, which keeps the previous listing and
			// currPath and shows the empty-folder message.
			if (files != null && files.length > 0) {
				loadedPath = params[0];
				for (int i = 0; i < files.length; i++) {
					MyFile currFile = new MyFile();
					currFile.setFilePath(files[i].getAbsolutePath());
					currFile.setFile(files[i].isFile());
					currFile.setFileName(files[i].getName());
					loaded.add(currFile);
				}

				// The listing is published before any thumbnail is decoded, so names and folder
				// icons appear at once.
				publishProgress(1);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at a quarter of the width and height (1/16 of the pixels) to keep memory
				// low; the buffer is reused for every decode.
				options.inSampleSize = 4;
				options.inTempStorage = new byte[16 * 1024];

				for (MyFile mf : loaded) {
					// Cancellation is checked before each file and after each thumbnail so
					// navigating away stops work promptly.
					if (isCancelled()) {
						return null;
					} else {
						if (mf.isFile) {
							Bitmap bit = BitmapFactory.decodeFile(
									mf.getFilePath(), options);
							if (bit != null) {
								int orgWidth = bit.getWidth();
								int orgHeight = bit.getHeight();
								int max = Math.max(orgWidth, orgHeight);
								int newSize = 48;
								// Scales the longer side to 48 px: a 3200x2400 image decodes at
								// 800x600, giving scale 0.06 and a 48x36 thumbnail; smaller images
								// are scaled up to 48.
								float scale = (float) newSize / max;
								Matrix matrix = new Matrix();
								matrix.postScale(scale, scale);
								Bitmap newBit = Bitmap.createBitmap(bit, 0, 0,
										orgWidth, orgHeight, matrix, true);
								// Only the 48 px copy is kept in MyFile; the sampled decode is
								// freed here unless createBitmap returned it unscaled.
								if (newBit != bit) {
									bit.recycle();
								}
								if (newBit != null) {
									// mf is the same object now held in myFiles, so
									// publishProgress(0) only needs to refresh both adapters.
									mf.setBitmap(newBit);
									if (isCancelled()) {
										return null;
									} else {
										publishProgress(0);
									}
								}
							}
						}
					}
				}
				if (isCancelled()) {
					return null;
				}
			} else {
				return 1;
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Code 1 swaps in the new listing and closes the loading dialog; code 0 only redraws
			// after a thumbnail arrives.
			if (progress[0] == 1) {
				currPath = loadedPath;
				myFiles.clear();
				myFiles.addAll(loaded);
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

			default:
				break;
			}

		}

		/**
		 * AsyncTask skips this method for a cancelled task, so a null result never reaches the
		 * comparison below.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (loadFileDialog != null && loadFileDialog.isShowing()) {
				loadFileDialog.dismiss();
			}
			if (result > 0) {
				DalvonixTools.tolMessage(UploadActivity.this,
						R.string.empty_folder);
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Thumbnail loading is stopped on any tap, because a directory tap starts a new load and
		// an image tap leaves the browser.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		// position indexes myFiles for both the list and the grid, since both adapters read that
		// list.
		MyFile mf = myFiles.get(position);
		if (mf.isFile) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			options.inTempStorage = new byte[16 * 1024];
			Bitmap bit = BitmapFactory.decodeFile(mf.getFilePath(), options);
			if (bit != null) {

				boolean isTooSmall = false;
				// decoded at a quarter of the size, so scale back up
				long orgWidth = bit.getWidth() * 4;
				long orgHeight = bit.getHeight() * 4;
				// Integer division, used only in the log line below.
				long scale = orgWidth / orgHeight;
				AWLog.i("w:"+orgWidth+">>>h:"+orgHeight+">>>scale:"+scale);
				
				// Accepts width 320–1200 and height 480–1200: a 1080x1920 photo (sampled to
				// 270x480) fails on height, while 800x1200 passes.
				if (orgWidth < 320 || orgHeight < 480
						|| orgWidth > 1200 || orgHeight > 1200) {
					isTooSmall =  true;
				}

				if (isTooSmall) {
					bit.recycle();
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				} else {
					// Flips to the form view and shows the sampled bitmap as the preview; a
					// rejected bitmap is recycled instead and reported through the handler.
					viewflipper.showNext();
					upload_path = mf.getFilePath();
					img1.setImageBitmap(bit);
				}
			}
		} else {
			loadfiles(mf.getFilePath());
		}
	}

	/**
	 * Each alert is a new dialog; HIDE_ALERT, sent 3000 ms after showing, dismisses whichever
	 * dialog alertMessageDialog refers to by then.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this).setMessage((String)msg.obj).create();
				
				alertMessageDialog.show();
				handler.sendEmptyMessageDelayed(HIDE_ALERT,3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;

			default:
				break;
			}
		}
		
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null
					&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}
			// The root is reached when currPath ends with sdPath; before the first listing
			// currPath is null and going up is refused too.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(this, R.string.top_path);
			} else {
				loadfiles(new File(currPath).getParent());
			}
			break;
		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks run in order: email present, tags chosen, then email format through
			// Regex.checkEmail; each failure shows its own message and stops.
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(UploadActivity.this,
						R.string.email_error);
			}else if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(UploadActivity.this,
						R.string.tags_error);
			}else{
				if (Regex.checkEmail(emailtext, 5)) {
					String description = upload_desc.getText().toString();
					String source = upload_source_url.getText().toString();
					// Argument order matters: UploadTask reads email, description, source, tags
					// and path by index 0 to 4.
					new UploadTask().execute(emailtext, description, source,
							tag_text, upload_path);
				} else {
					DalvonixTools.tolMessage(UploadActivity.this,
							R.string.email_error);
				}
			}
			break;

		case R.id.upload_tags:
			// tagsAdapter exists only after the tag list was parsed, so until then this tap does
			// nothing.
			if (tagsAdapter != null)
				showDialog(SHOW_TAGS);
			break;
		case R.id.dirctory:
			// Flips back from the form to the file browser.
			viewflipper.showNext();
			break;
		
		case R.id.changeView:
			// The icon shows the mode the next tap switches to.
			if(filesView.getVisibility() == View.VISIBLE){
				changeView.setImageResource(R.drawable.list_icon);
				filesView.setVisibility(View.GONE);
				filesgridView.setVisibility(View.VISIBLE);
			}else{
				changeView.setImageResource(R.drawable.grid_icon);
				filesgridView.setVisibility(View.GONE);
				filesView.setVisibility(View.VISIBLE);
			}
			break;

		default:
			break;
		}
	}

	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.wallpaper-host.example/tags";
			// A null response ends the task with no adapter, which leaves the tags dialog
			// unavailable.
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			if (result == null)
				return null;
			try {
				// Expects an array of objects with tag, value and cover strings; a parse error
				// skips publishProgress(0), so no adapter is created.
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags at = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					at.setTag(jb.getString("tag"));
					at.setValue(jb.getString("value"));
					at.setCover(jb.getString("cover"));
					tags.add(at);
				}

				// The adapter is created before any cover downloads, so the dialog can open while
				// icons are still missing.
				publishProgress(0);

				for (DalvonixTags aTags : tags) {
					Bitmap bit = HttpUtils.downloadBitmap(aTags.getCover());
					aTags.setBitmap(bit);
					// Each downloaded cover triggers a redraw so icons appear one by one.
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
			default:
				break;
			}
		}

	}

	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			// Blocks on the upload and returns the server's reply text, which onPostExecute treats
			// as the outcome.
			String url = "http://pics.wallpaper-host.example/uploadimg2.php";
			String result = HttpUtils.uploadImage(url, params[0], params[1],
					params[2], params[3], params[4]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// An empty reply shows the upload-error message; otherwise the reply itself is shown
			// as a three-second alert.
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
	 * One directory entry; bitmap stays null for directories and for files until their thumbnail
	 * is decoded or when decoding fails.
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
	 * List rows show the thumbnail for files, which may still be null, and a folder icon for
	 * directories; the position doubles as the item id.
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
			// Recycled rows are reused, and every field is reset below so no stale icon or name
			// carries over.
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this,
						R.layout.categorychild, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			MyFile mf = myFiles.get(position);
			if (mf.isFile) {
				child_icon.setImageBitmap(mf.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(mf.getFileName());
			return convertView;
		}

	}

	/**
	 * Same data and rules as FilesAdapter, drawn with the grid cell layout and its view ids.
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
			MyFile mf = myFiles.get(position);
			if (mf.isFile) {
				child_icon.setImageBitmap(mf.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(mf.getFileName());
			return convertView;
		}

	}

	/**
	 * Backs the tags dialog; getCount follows tags as TagsTask appends to it.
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
			// A non-clickable, non-focusable checkbox lets the dialog row receive the tap, so
			// state changes only through the dialog's listener and the box just mirrors isCheck.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags mf = tags.get(position);

			child_icon.setImageBitmap(mf.getBitmap());
			child_text.setText(mf.getTag());
			tags_check.setChecked(mf.isCheck());
			return convertView;
		}

	}
}
