/*
 * Lets the user browse external storage for an image, check its size, fill in an email,
 * description, source and up to three tags, then send it all to a server. SmallImageTask lists a
 * folder: it publishes the entries first and then fills in 48-pixel thumbnails, sharing myFiles
 * and currPath with the list and grid adapters. TagsTask fetches the tag list as JSON, then each
 * tag's cover bitmap, into the shared tags list that the tags dialog reads through TagsAdapter.
 * Picking a file that passes the size check flips the ViewFlipper to the form, and the upload
 * button validates the fields before running UploadTask with the chosen path. A Handler shows
 * server and error messages in an alert that it dismisses three seconds later.
 */
package com.dalvonix.illusionpics;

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

import com.dalvonix.illusionpics.data.DalvonixTags;
import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.DalvonixTools;
import com.dalvonix.illusionpics.util.HttpUtils;
import com.dalvonix.illusionpics.util.Regex;
import com.dalvonix.illusionpics.util.SortedDirList;
import com.dalvonix.illusionpics.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-click listener for both the list and the grid, and as the click listener for
 * the buttons and the tags field.
 */
public class UploadActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.upload_image_select);

		// init view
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
		// When storage is not mounted, the only way out is a dialog that finishes the activity,
		// and neither the folder listing nor the tag loading starts.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this).setIcon(
					R.drawable.sdcard).setTitle(
					R.string.check_sdcard).setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UploadActivity.this.finish();
						}
					}).show();

		} else {
			// sdPath is the top of navigation, and the prevpath button refuses to go above it.
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			loadfiles(sdPath);
			(new TagsTask()).execute("");

		}
	}

	/**
	 * Each call starts a fresh SmallImageTask and keeps it so the click handlers can cancel it.
	 * onItemClick and prevpath cancel a running task before calling here.
	 */
	private void loadfiles(String path) {

		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);

	}

	EditText upload_desc, email, upload_source_url;
	TextView upload_tags, pathview;
	ImageView img1;
	ViewFlipper viewflipper;
	ListView filesView;
	FilesAdapter filesAdapter;
	GridView filesgridView;
	FilesGridAdapter gridAdapter;
	ImageView changeView;

	/**
	 * Entries of the folder on screen. SmallImageTask replaces the whole list on its first
	 * progress update, and both file adapters read it by position.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<UploadActivity.MyFile>();
	/**
	 * Filled by TagsTask off the UI thread. Each entry's check flag records whether it is selected
	 * in the tags dialog.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	
	/**
	 * Stays null until TagsTask has parsed the tag list, and until then tapping the tags field
	 * does nothing.
	 */
	TagsAdapter tagsAdapter;

	ProgressDialog loadFileDialog,uploadDialog;

	SmallImageTask smallImageTask;

	/**
	 * currPath is set by SmallImageTask only when a folder has entries, so an empty folder leaves
	 * the previous path in place.
	 */
	String currPath, sdPath;
	String upload_path;
	/**
	 * Built by the tags dialog's OK-side button as values ending in ";", for example "3;7;". While
	 * it is empty, upload is blocked.
	 */
	String tag_text = "";

	AlertDialog alertMessageDialog;
	/**
	 * Dialog ids for showDialog and onCreateDialog.
	 */
	private final int LOAD_FILE = 1, SHOW_TAGS = 2 ,UPLOAD_PIC=3;
	/**
	 * Handler message codes. They have their own number space, so overlapping the dialog ids does
	 * no harm.
	 */
	private final int SHOW_ALERT = 1,HIDE_ALERT=2;
	/**
	 * The managed-dialog mechanism creates each id once and reuses it, which is why TagsTask
	 * removes SHOW_TAGS once its adapter exists.
	 */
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
										DalvonixTags at = tags.get(which);
										if(at.isCheck()){
											at.setCheck(false);
											tagsAdapter.notifyDataSetChanged();
										}else{
											// Caps the selection at three. With three already
											// checked, tapping an unchecked tag counts 3, and
											// since 3>=3 it only shows a message. Tapping a
											// checked tag always unchecks it.
											int count = 0;
											for(DalvonixTags aTags:tags){
												if(aTags.isCheck())
												count++;
											}
											if(count>=3){
												DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
												
												return ;
											}else{
												at.setCheck(true);
												tagsAdapter.notifyDataSetChanged();
											}
										}
									
								}
							}).setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								// Does nothing. Checks made in the dialog stay on the tags, but
								// tag_text and the shown text keep their old values until the
								// other button is pressed.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Walks the tags in list order, giving values joined by ";"
									// for sending and display tags joined by "," for showing, each
									// with a trailing separator.
									StringBuffer sendText = new StringBuffer();
									StringBuffer showText = new StringBuffer();
									DalvonixTags at;
									for(int i =0;i<tags.size();i++){
										at = tags.get(i);
										if(at.isCheck()){
											sendText.append(at.getValue());
											sendText.append(";");
											showText.append(at.getTag());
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

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stops thumbnail decoding for the current listing before opening another folder or
		// reading the chosen file.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING)
			smallImageTask.cancel(true);
		MyFile myFile = myFiles.get(position);
		if (myFile.isFile()) {

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Decodes at quarter size to save memory, so the check below multiplies by 4 again. A
			// 1000x1400 image decodes as 250x350, giving w=1000 and h=1400, and is rejected
			// because h>1200.
			opt.inSampleSize = 4;
			opt.inTempStorage = new byte[16 * 1024]; 
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(), opt);
			if (bitmap != null) {
				long w = bitmap.getWidth() * 4;
				long h = bitmap.getHeight() * 4;
				// scale is only logged.
				long scale = w / h;
				
				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);
				// Accepted range is width 320–1200 and height 480–1200, estimated from the sampled
				// bitmap. A file that does not decode gives null and nothing happens.
				if (w < 320 || h < 480 || w > 1200 || h > 1200) {
					
					
					bitmap.recycle();
					Message msg = handler.obtainMessage();
					msg.what =SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);

				} else {
					
					// The quarter-size bitmap becomes the preview on the form page.
					viewflipper.showNext();
					upload_path =myFile.getFilePath();
					
					img1.setImageBitmap(bitmap);
					
				}
			}

		} else {
			loadfiles(myFile.getFilePath());
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null
					&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING)
				smallImageTask.cancel(true);
			// At the top when nothing has loaded yet or currPath ends with sdPath. With sdPath
			// "/sdcard", "/sdcard/DCIM" goes up to "/sdcard", which then counts as the top.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(this, R.string.top_path);
			} else {
				loadfiles(new File(currPath).getParent());
			}

			break;
		case R.id.changeView:
			// Both views show the same myFiles, so switching needs no reload. The icon shows the
			// view you would switch to.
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
			String emailtext = email.getText().toString();
			// The checks run in this order: email present, tags chosen, email format. The first
			// failure shows its message and stops.
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(this, R.string.tags_error);
				return;
			}
			if(!Regex.checkEmail(emailtext,5)){
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			// The five execute arguments must stay in this order, because UploadTask reads them by
			// index.
			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();
			(new UploadTask()).execute(emailtext,description,source,tag_text,upload_path);
			
			break;
		case R.id.upload_tags:
			if (tagsAdapter == null)
				break;
			showDialog(SHOW_TAGS);
			break;
		}
	}

	
	
	/**
	 * Runs on the UI thread. SHOW_ALERT shows the text and queues HIDE_ALERT for 3000 ms later,
	 * which dismisses the alert last created.
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this).setMessage(
						(String)msg.obj).create();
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
	 * One folder entry. bitmap holds the 48-pixel thumbnail once SmallImageTask makes it and stays
	 * null for directories.
	 */
	class MyFile {
		private String fileName;
		private String filePath;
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

		private Bitmap bitmap;

	}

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

		/**
		 * Rows are recycled, so every field is re-bound. A file whose thumbnail isn't ready yet
		 * shows an empty icon.
		 */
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
			if (file.isFile())
				child_icon.setImageBitmap(file.getBitmap());
			else
				child_icon.setImageResource(R.drawable.directory);
			child_text.setText(file.getFileName());
			return convertView;
		}

	}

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

		/**
		 * Same binding as the grid, but with the list row layout.
		 */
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
			if (file.isFile())
				child_icon.setImageBitmap(file.getBitmap());
			else
				child_icon.setImageResource(R.drawable.directory);
			child_text.setText(file.getFileName());
			return convertView;
		}

	}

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
			// The checkbox ignores touch and focus, so taps reach the dialog's item handler. The
			// box only mirrors isCheck.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags file = tags.get(position);
			// The cover stays null until TagsTask downloads it and refreshes the adapter.
			child_icon.setImageBitmap(file.getBitmap());
			child_text.setText(file.getTag());
			tags_check.setChecked(file.isCheck());
			return convertView;
		}

	}

	class UploadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url ="http://images.example/uploadimg2.php";
			return HttpUtils.uploadImage(url,params[0],params[1],params[2],params[3],params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty or null result gives an error toast. Any other text is shown in the timed
			// alert.
			if(uploadDialog !=null && uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			}else{
				Message msg = handler.obtainMessage();
				msg.what =SHOW_ALERT;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}
	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			String url ="http://images.example/tags";
			DalvonixTags dalvonixTags;
			// A null response returns early, leaving tagsAdapter null.
			String result =HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			if(result==null){
				return null;
			}
			// A JSONException keeps the tags parsed so far. If it strikes before
			// publishProgress(0), the adapter is never created.
			try {
				JSONArray ja = new JSONArray(result);
				for(int i =0 ;i<ja.length();i++){
					dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				// Progress 0 creates the adapter on the UI thread once the list is parsed. Each
				// cover download that follows posts 1 to refresh it.
				publishProgress(0);
				for(DalvonixTags aTags:tags){
					aTags.setBitmap(HttpUtils.downloadBitmap(aTags.getCover()));
					publishProgress(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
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
				default:
					break;
				}
		 }
	}
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {

		private ArrayList<MyFile> loadedFiles;

		@Override
		protected void onPreExecute() {

			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {

			// Works in two phases: first publish the entries, then decode thumbnails into the same
			// MyFile objects.
			SortedDirList sdl = new SortedDirList(new File(params[0]));
			File[] files = sdl.litFile();
			// An empty or unreadable folder returns 1, so onPostExecute shows the empty-folder
			// toast while myFiles and currPath keep the old listing.
			if (files == null || files.length <= 0) {
				return 1;
			} else {
				currPath = params[0];
				ArrayList<MyFile> list = new ArrayList<UploadActivity.MyFile>();
				MyFile myFile;
				BitmapFactory.Options opt;
				for (int i = 0; i < files.length; i++) {
					myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					list.add(myFile);
				}
				// The list is complete before it is handed over, so the adapters never see a
				// partial listing.
				loadedFiles = list;
				publishProgress(1);
				opt = new BitmapFactory.Options();
				opt.inSampleSize = 4;
				opt.inTempStorage = new byte[16 * 1024];
				Bitmap bitmap,imgthumb;
				int width,height;
				for (MyFile file : list) {
					if (isCancelled())
						return null;
					if (file.isFile()) {
						bitmap = BitmapFactory.decodeFile(file.getFilePath(),opt);
						if (bitmap != null) {
							 width = bitmap.getWidth();
							 height = bitmap.getHeight();
							 int newWidth = 48; int newHeight = 48;
							 // Fits the longest side to 48 pixels and keeps the aspect ratio. A
							 // sampled 200x100 bitmap gets factor 48/200=0.24 and becomes 48x24.
							 int scale = Math.max(width, height);
							 // calculate the scale
								float scaleWidth = ((float) newWidth) / scale;
								float scaleHeight = ((float) newHeight) / scale;
								// createa matrix for the manipulation
								Matrix matrix = new Matrix();
								// resize the bit map
								matrix.postScale(scaleWidth, scaleHeight);
								
								// recreate the new Bitmap
								imgthumb = Bitmap.createBitmap(bitmap, 0, 0,width, height, matrix, true);
								// An identity scale gives back the same bitmap, which stays.
								if (imgthumb != bitmap)
									bitmap.recycle();
								if(imgthumb !=null){
								file.setBitmap(imgthumb);
								if (isCancelled())
									return null;
								publishProgress(0);
								}
						}
					}
				}
				if (isCancelled())
					return null;

			}
			return 0;
		}

		/**
		 * Value 1 swaps in the new listing, drops the loading dialog and shows the path, so the
		 * list can be used while thumbnails arrive under value 0.
		 */
		protected void onProgressUpdate(Integer... values) {
			if (values[0] == 1)
				myFiles = loadedFiles;
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch (values[0]) {
			case 1:
				if (loadFileDialog != null && loadFileDialog.isShowing())
					loadFileDialog.dismiss();
				pathview.setText(currPath);
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismisses again here for the empty-folder case, where progress 1 never fired. Only
			// that case returns a value above 0.
			if (loadFileDialog != null && loadFileDialog.isShowing())
				loadFileDialog.dismiss();
			if (result > 0) {
				DalvonixTools.tolMessage(UploadActivity.this,
						R.string.empty_folder);
			}
		}
	}

}
