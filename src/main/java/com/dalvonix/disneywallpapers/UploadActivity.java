/*
 * Lets the user browse external storage for an image, check its size, pick up to three tags and
 * send the image with an email, a description and a source link. onCreate checks that storage is
 * mounted, then starts SmallImageTask on the storage root and TagsTask to fetch the tags.
 * SmallImageTask fills myFiles, which both FilesAdapter and FilesGridAdapter render, and it also
 * sets currPath. Tapping a file decodes it, and if its size fits, the ViewFlipper moves to the
 * form page and upload_path is set. The tag dialog writes tag_text, and the upload button checks
 * the input before UploadTask posts all five values and shows the reply through handler.
 */
package com.dalvonix.disneywallpapers;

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

import com.dalvonix.disneywallpapers.data.DalvonixTags;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.DalvonixTools;
import com.dalvonix.disneywallpapers.util.HttpUtils;
import com.dalvonix.disneywallpapers.util.Regex;
import com.dalvonix.disneywallpapers.util.SortedDirList;
import com.dalvonix.disneywallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both file views and for every button wired in onCreate.
 */
public class UploadActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	ViewFlipper viewflipper;

	ListView filesView;
	GridView filesgridView;
	
	TextView pathview;

	ImageView img1, changeView;

	EditText email, upload_desc,upload_source_url;

	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;
	TagsAdapter tagsAdapter;

	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	SmallImageTask smallImageTask;

	TextView upload_tags;
	AlertDialog alertMessageDialog;

	/**
	 * tag_text holds the chosen tag values joined by ';' and is written only by the tag dialog's
	 * alert_ok button.
	 */
	String currPath, sdPath, upload_path, tag_text = "";

	ProgressDialog loadFileDialog, uploadDialog;

	/**
	 * SHOW_ALERT and HIDE_ALERT are handler message codes. They share values with LOAD_FILE and
	 * SHOW_TAGS, which are dialog ids and progress codes, but each switch uses only one of the two
	 * groups.
	 */
	private final int LOAD_FILE = 1, SHOW_TAGS = 2, UPLOAD_PIC = 3,
			SHOW_ALERT = 1, HIDE_ALERT = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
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

		// Without mounted storage the dialog's button finishes the activity, and neither the file
		// listing nor the tag request is started.
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.sdcard)
					.setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									UploadActivity.this.finish();
								}
							}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// Listing starts at the storage root, which is also the upper limit for the prevpath
			// button.
			loadfiles(sdPath);
			// TagsTask's doInBackground does not read this argument.
			new TagsTask().execute("");
		}
	}

	/**
	 * Each call replaces smallImageTask with a new task, so onItemClick and prevpath can cancel
	 * only the latest listing before starting another.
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
		// showDialog creates each id's dialog once, so loadFileDialog and uploadDialog keep the
		// single instances that the tasks later dismiss.
		case LOAD_FILE:
			loadFileDialog = new ProgressDialog(this);
			loadFileDialog.setMessage(getString(R.string.load_data));
			loadFileDialog.setIndeterminate(true);
			loadFileDialog.setCancelable(true);
			dialog = loadFileDialog;
			break;
		case SHOW_TAGS:
			// Built from tagsAdapter on the first showDialog; TagsTask removes it when it creates
			// the adapter, so the next showDialog builds it again.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Tapping a checked tag clears it. Tapping an unchecked tag
									// checks it only if fewer than three are checked, so with
									// three checked a fourth tap shows tags_choose_more and
									// changes nothing.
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
								// The alert_cancel button leaves the check marks as they are and
								// does not change tag_text.
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							})
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Builds the value string to send and the label string to
									// show, in list order. For checked tags with values a and b
									// and labels A and B, tag_text becomes "a;b;" and the field
									// shows "A,B,". With none checked, both strings are empty.
									StringBuffer sendText = new StringBuffer();
									StringBuffer showText = new StringBuffer();

									for (int i = 0; i < tags.size(); i++) {
										DalvonixTags aTags = tags.get(i);
										if (aTags.isCheck()) {
											sendText.append(aTags.getValue())
													.append(";");
											showText.append(aTags.getTag())
													.append(",");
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
		// A running listing is cancelled first, so its progress updates stop replacing myFiles
		// after the user has chosen an entry.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		MyFile myFile = myFiles.get(position);
		if (myFile.isFile) {
			Options options = new Options();

			
			// Decoding at a quarter of the size saves memory, and multiplying by 4 estimates the
			// full size. For example, a 1000 by 1500 image decodes to 250 by 375 and is estimated
			// back at 1000 by 1500.
			options.inSampleSize = 4;
				options.inTempStorage = new byte[16 * 1024];
				Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),
						options);
				if (bitmap != null) {
					long w = bitmap.getWidth()*4,h=bitmap.getHeight()*4, scale = w / h;
					AWLog.i("w:" + w+">>>h:"+h+">>>scale:"+scale);
					// Accepts only estimated widths of 320 to 1200 and heights of 480 to 1200, so
					// the 1000 by 1500 example is rejected. A rejected bitmap is recycled and an
					// alert is posted; a null decode does nothing.
					if (w>=320&&h>=480&&w<=1200&&h<=1200) {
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
			// A directory tap lists that directory instead.
			loadfiles(myFile.getFilePath());
		}
	}

	/**
	 * Shows text in an alert, and a delayed HIDE_ALERT message dismisses it after three seconds.
	 * HIDE_ALERT dismisses whatever alertMessageDialog holds at that time.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null
					&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}
			// Going up stops once currPath ends with the storage root path. Before any listing has
			// succeeded, currPath is null, which also counts as the top.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(this, R.string.top_path);
			} else {
				File file = new File(currPath);
				loadfiles(file.getParent());
			}
			break;

		case R.id.changeView:
			// Swaps which of the two views over the same myFiles is visible and changes the
			// button's icon to match.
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
			// Advances the flipper, the same call that reaches the form after a file is accepted.
			viewflipper.showNext();
			break;
		case R.id.upload_pic:
			// Checks run in order: email empty, tags empty, then email format. Only when all pass
			// does UploadTask start, with email, description, source, tag_text and upload_path in
			// the order that doInBackground passes them to HttpUtils.uploadImage.
			String emailtext = email.getText().toString();
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, R.string.tags_error);
			} else if (!Regex.checkEmail(emailtext, 5)) {
				DalvonixTools.tolMessage(this, R.string.email_error);
			} else {
				String description = upload_desc.getText().toString(),source = upload_source_url.getText().toString();
				new UploadTask().execute(emailtext, description, source,tag_text, upload_path);
			}
			break;
		case R.id.upload_tags:
			// 2 is SHOW_TAGS. showDialog builds this dialog once through onCreateDialog and reuses
			// it afterwards, so it waits until the tags adapter exists.
			if (tagsAdapter != null) {
				showDialog(2);
			}
			break;
		default:
			break;
		}
	}

	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			// onPostExecute dismisses this dialog only if it is still showing.
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "http://pics.upload-service.example/uploadimg2.php";
			return HttpUtils.uploadImage(url, params[0], params[1], params[2],
					params[3], params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// A reply that StringUtil.isNull rejects shows uploaderr; otherwise the server's own
			// text is shown in handler's timed alert.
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
	 * Grid view of myFiles. A file shows whatever bitmap its MyFile holds, which is null until
	 * SmallImageTask sets it, and a directory shows a fixed icon.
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
			// Reuses a recycled view and only rebinds its icon and name.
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
	 * Same binding as FilesGridAdapter but with the list row layout and its view ids.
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
	 * One listing entry. Its bitmap holds the small thumbnail and stays null for directories and
	 * for files that could not be decoded.
	 */
	class MyFile {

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

		private String fileName, filePath;
		private Bitmap bitmap;

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		private boolean isFile;
	}

	@SuppressWarnings("hiding")
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Built in the background and copied into myFiles on the main thread, so myFiles changes
		 * only in onProgressUpdate.
		 */
		private ArrayList<MyFile> loadedFiles;

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		protected Integer doInBackground(String... params) {
			SortedDirList sdList = new SortedDirList(new File(params[0]));
			File[] files = sdList.litFile();
			// When litFile gives null or an empty array, the task returns 1 without touching
			// currPath or myFiles. The previous listing stays and onPostExecute shows
			// empty_folder.
			if (files == null || files.length <= 0) {
				return 1;
			} else {
				currPath = params[0];
				loadedFiles = new ArrayList<MyFile>();
				int tol = files.length;
				for (int i = 0; i < tol; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					loadedFiles.add(myFile);
				}
				// Publishing LOAD_FILE makes onProgressUpdate swap in the new list and dismiss the
				// progress dialog before any thumbnail is decoded, so the names appear first.
				publishProgress(LOAD_FILE);
				Options options = new Options();
				options.inSampleSize = 4;
				options.inTempStorage = new byte[16 * 1024];
				for (MyFile file : loadedFiles) {
					// Cancellation is checked before each entry and after each thumbnail. A
					// cancelled AsyncTask skips onPostExecute, so this null result is never
					// unboxed there.
					if (this.isCancelled()) {
						return null;
					}
					if (file.isFile) {
						Bitmap bitmap = null;
						bitmap = BitmapFactory.decodeFile(file.getFilePath(),
								options);
						if (bitmap != null) {
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							int newWidth = 48;
							// Scales the longer side to 48 pixels and keeps the aspect ratio. A
							// 250 by 375 decode gives a scale of 48/375 = 0.128 and a thumbnail of
							// about 32 by 48.
							int scaleTol = Math.max(width, height);
							float scale = ((float) newWidth) / scaleTol;
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0,
									width, height, matrix, true);
							
							// createBitmap may return the source itself, so the source is recycled
							// only when a new bitmap was made.
							if (temp != bitmap) {
								bitmap.recycle();
							}
							if (temp != null) {
								file.setBitmap(temp);
								if (this.isCancelled()) {
									return null;
								}
								// Each finished thumbnail publishes 0, so both adapters redraw
								// with it.
								publishProgress(0);
							}
						}
					}
				}
				return 0;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only LOAD_FILE replaces myFiles; any other value only refreshes both views.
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

		/**
		 * Dismisses the dialog again for the case where no LOAD_FILE update ran, as with an empty
		 * directory, which is also the only case with a result above 0.
		 */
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

	/**
	 * Rows for the tag dialog, drawn from the shared tags list. The icon is the cover bitmap,
	 * which is unset until TagsTask downloads it.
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
			// Keeping the checkbox out of clicks and focus lets the dialog row receive the tap.
			// The box only mirrors DalvonixTags.isCheck().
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
	 * Fetches the tag list as a JSON array of objects with tag, value and cover strings. It
	 * publishes 0 once all entries are added, then downloads each cover and publishes 1 after each
	 * one.
	 */
	@SuppressWarnings("hiding")
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.upload-service.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// Without a reply, tags stays empty and tagsAdapter stays null, so the tags field
			// never opens the dialog.
			if (result == null) {
				return null;
			}
			try {
				JSONArray ja = new JSONArray(result);
				// Entries are appended from the background thread before any adapter exists. A
				// malformed entry ends parsing there, so the entries already added stay in tags
				// but no adapter is created and no covers are downloaded.
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				publishProgress(0);
				for (DalvonixTags aTags : tags) {
					Bitmap bitmap = HttpUtils.downloadBitmap(aTags.getCover());
					aTags.setBitmap(bitmap);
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
				// The adapter is created on the main thread only after the whole list has been
				// parsed.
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
