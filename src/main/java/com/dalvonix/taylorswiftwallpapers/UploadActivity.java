/*
 * Lets the user browse external storage for an image, check its size, fill in an email,
 * description, source URL and up to three tags, and send it all to a server. SmallImageTask lists
 * a directory in the background, publishes the listing once so the list and grid adapters show it,
 * then adds 48-pixel thumbnails one by one. Tapping a folder starts a new listing; tapping a
 * suitable image flips to the form view. TagsTask fetches the tag list as JSON plus cover images,
 * and the tags dialog turns checked tags into tag_text. UploadTask sends the fields with the
 * chosen path, and the handler shows the server reply in an alert that closes after three seconds.
 */
package com.dalvonix.taylorswiftwallpapers;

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

import com.dalvonix.taylorswiftwallpapers.data.DalvonixTags;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DalvonixTools;
import com.dalvonix.taylorswiftwallpapers.util.HttpUtils;
import com.dalvonix.taylorswiftwallpapers.util.Regex;
import com.dalvonix.taylorswiftwallpapers.util.SortedDirList;
import com.dalvonix.taylorswiftwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{
	/**
	 * Shared by both file adapters; it is replaced as a whole, on the main thread, with the task's
	 * list when a new listing is published.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	/**
	 * Filled on TagsTask's background thread and read by TagsAdapter and the tags dialog; each
	 * entry carries its own checked flag.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Set only when a listing is non-empty, so opening an empty folder leaves it at the previous
	 * path; the parent-folder button climbs from here.
	 */
	String currPath;
	String sdPath;
	/**
	 * Null until an image passes the size check in onItemClick; it is passed unchanged as the last
	 * upload argument.
	 */
	String upload_path;
	/**
	 * Semicolon-joined values of the checked tags; while it is empty, the upload button refuses to
	 * start.
	 */
	String tag_text = "";
	ViewFlipper viewflipper;
	ImageView changeView;
	ImageView img1;
	TextView pathview;
	ListView filesView;
	GridView filesgridView;
	ProgressDialog loadFileDialog;
	ProgressDialog uploadDialog;
	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;
	TagsAdapter tagsAdapter;
	EditText email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	SmallImageTask smallImageTask;
	AlertDialog alertMessageDialog;
	/**
	 * Dialog ids for showDialog/onCreateDialog.
	 */
	private final  int LOAD_FILE = 1;
	private final  int SHOW_TAGS = 2;
	private  final int UPLOAD_PIC = 3;
	/**
	 * Message codes for the handler; they share numbers with the dialog ids but are used in a
	 * different switch.
	 */
	private  final int SHOW_ALERT = 1;
	private  final int HIDE_ALERT = 2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.upload_image_select);
		findViewById(R.id.prevpath).setOnClickListener(this);
		changeView = (ImageView)findViewById(R.id.changeView);
		changeView.setOnClickListener(this);
		email = (EditText) findViewById(R.id.email);
		upload_desc = (EditText) findViewById(R.id.upload_desc);
		upload_source_url = (EditText)findViewById(R.id.upload_source_url);
		upload_tags = (TextView) findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		pathview = (TextView)findViewById(R.id.pathview);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		viewflipper = (ViewFlipper) findViewById(R.id.viewflipper);
		img1 = (ImageView) findViewById(R.id.img1);
		filesView = (ListView)findViewById(R.id.files);
		filesAdapter = new FilesAdapter();
		filesView.setAdapter(filesAdapter);
		filesView.setOnItemClickListener(this);
		filesgridView = (GridView)findViewById(R.id.filesgrid);
		gridAdapter = new FilesGridAdapter();
		filesgridView.setAdapter(gridAdapter);
		filesgridView.setOnItemClickListener(this);
		// Without mounted storage, the dialog's only button closes the activity, and neither the
		// listing nor the tag fetch is started.
		if(!Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)){
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.sdcard)
			.setTitle(R.string.check_sdcard)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
		}else{
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			loadfiles(sdPath);
			new TagsTask().execute("");
		}
	}	
	/**
	 * Each call creates a new task, because an AsyncTask runs only once; the field keeps the
	 * latest one so the click handlers can cancel it.
	 */
	private void loadfiles(String path){
		AWLog.i("load path :"+path);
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
			// The activity caches the dialog after the first showDialog, so it keeps the
			// tagsAdapter that existed when it was built. Taps toggle the flags stored in the tags
			// themselves; -1 means no item starts selected.
			dialog = new AlertDialog.Builder(UploadActivity.this).setTitle(R.string.tags_title).setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DalvonixTags at = tags.get(which);
					if(at.isCheck()){
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					}else{
						 // With three tags already checked, a fourth is refused with a toast;
						 // unchecking is always allowed.
						 int count =0;
						for(DalvonixTags aTags:tags){
							if(aTags.isCheck()){
								count++;
							}
						}
						// at most three tags may be selected
						if(count >=3){
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						}else{
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}			
					}
				}
			}).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				
				// This button only closes the dialog; flags stay as toggled, but tag_text and the
				// label keep their old values until the other button is pressed.
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// For example, checked tags with values a and b give tag_text "a;b;", and the
					// label lists their names, each followed by a comma.
					StringBuffer sendText = new StringBuffer();
					StringBuffer showText = new StringBuffer();
					for(int i=0;i<tags.size();i++){
						DalvonixTags aTags = tags.get(i);
						if(aTags.isCheck()){							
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
	public void onItemClick(AdapterView<?> adpter, View view,
			int position, long id) {
		// Stop the thumbnail task first, because that task fills in thumbnails and sets currPath.
		if(smallImageTask !=null&&smallImageTask.getStatus() == AsyncTask.Status.RUNNING){
			smallImageTask.cancel(true);
		}
		// The position indexes myFiles, which backs both list and grid, so one handler serves both
		// views.
		MyFile myFile = myFiles.get(position);
		if(myFile.isFile()){
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			   options.inSampleSize = 4; //若inSampleSize=2,则宽高均减半 
			   options.inTempStorage = new byte[16*1024];
			// Files that do not decode as images give null, and the tap then does nothing.
			bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),options);
			if(bitmap != null){				
				// undo the sample size to get the original dimensions
				long  w = bitmap.getWidth()*4;
				long  h = bitmap.getHeight()*4;
				// Integer division, used only for the log line.
				long  scale = w/h;
				AWLog.i("w:"+w+">>>h:"+h+">>>scale:"+scale);
				// Accepted sizes are width 320 to 1200 and height 480 to 1200; a 1920x1080 image
				// fails on width and triggers the alert.
				if(w<320 || h< 480 || w>1200 || h> 1200 ){
					bitmap.recycle();
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				}else{
					// Flips to the form view and keeps the sampled bitmap as the preview.
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				}
			}
		}else{
			loadfiles(myFile.getFilePath());
		}
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.prevpath:
			if(smallImageTask !=null&&smallImageTask.getStatus() == AsyncTask.Status.RUNNING){
				smallImageTask.cancel(true);
			}
			// Null before the first non-empty listing; the endsWith test stops the climb at the
			// storage root.
			if(currPath==null||currPath.endsWith(sdPath)){
				DalvonixTools.tolMessage(UploadActivity.this,R.string.top_path);
			}else{
				loadfiles(new File(currPath).getParent());
			}
			break;
		case R.id.changeView:
			// Swaps between list and grid; the icon shows the mode the next tap switches to.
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
		case R.id.dirctory:
			viewflipper.showNext();
			break;
		case R.id.upload_pic:
			// Checks run in order: empty email, no tags chosen, then the format check.
			String email_text = email.getText().toString();
			if(StringUtil.isNull(email_text)){
				DalvonixTools.tolMessage(UploadActivity.this,R.string.email_error);
			}else if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(UploadActivity.this,R.string.tags_error);
			}else if(!Regex.checkEmail(email_text, 5)){
				DalvonixTools.tolMessage(UploadActivity.this,R.string.email_error);
			}else{
				String upload_desc_text = upload_desc.getText().toString();
				String upload_source_url_text = upload_source_url.getText().toString();
				// Argument order matches v[0] to v[4] in UploadTask.doInBackground.
				new UploadTask().execute(email_text,upload_desc_text,upload_source_url_text,tag_text,upload_path);
			}
			
			break;
		case R.id.upload_tags:
			// Until TagsTask has created the adapter, tapping the tag field is ignored.
			if(tagsAdapter==null){
				break;
			}
			// 2 is SHOW_TAGS.
			showDialog(2);
			break;
		}
	}
	
	private class SmallImageTask extends AsyncTask<String, Integer, Integer>{
		/**
		 * Built off the main thread and handed over to myFiles in onProgressUpdate; each load has
		 * its own task and so its own list.
		 */
		private ArrayList<MyFile> loadedFiles = new ArrayList<MyFile>();

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}


		@Override
		protected Integer doInBackground(String... fPath) {
			// A null or empty result returns 1 without touching currPath or the listing, so the
			// old folder stays shown.
			File[] files = new SortedDirList(new File(fPath[0])).litFile();
			if(files!=null && files.length>0){
			currPath = fPath[0];
			loadedFiles.clear();
			for(int i=0;i<files.length;i++){
				MyFile myFile = new MyFile();
				myFile.setFilePath(files[i].getAbsolutePath());
				myFile.setFile(files[i].isFile());
				myFile.setFileName(files[i].getName());
				loadedFiles.add(myFile);				
			}
			 // Publishes names and folders before any thumbnail is decoded, so the listing appears
			 // at once.
			 publishProgress(1);
			final int  nmaxPixel   = 48;//最大显示尺寸
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			   options.inSampleSize = 4; //若inSampleSize=2,则宽高均减半 
			   options.inTempStorage = new byte[16*1024];
			for(MyFile myFile:loadedFiles){
				// Cancellation is checked before each entry and after each thumbnail, so a new
				// navigation stops this loop quickly.
				if(isCancelled()){return null;}
					if(myFile.isFile()){
					bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),options);
					if(bitmap != null){
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						int nmaxNumPixels = Math.max(w, h);
						// For example, a decoded 400x300 bitmap gives 48/400 = 0.12 and a 48x36
						// thumbnail; images smaller than 48 pixels are scaled up.
						float scale = ((float)nmaxPixel)/nmaxNumPixels;					
						Matrix matrix = new Matrix();
						matrix.postScale(scale, scale);
						Bitmap newBitmap = Bitmap.createBitmap(bitmap,0,0,w,h,matrix,true);
						// createBitmap can return the source itself, so the source is recycled
						// only when a new bitmap was made.
						if(newBitmap != bitmap){
							bitmap.recycle();
						}
						if(newBitmap !=null){							
							myFile.setBitmap(newBitmap);		
							if(isCancelled()){return null;}
							 // Code 0 only refreshes the adapters so the new thumbnail shows.
							 publishProgress(0);
						}
					}
				}
			}					
		 return 0;
			}else{
				return 1;
			}
		 
	 }


		@Override
		protected void onProgressUpdate(Integer... v) {
			// Code 1 swaps in the new list, closes the loading dialog and shows the path; code 0
			// only refreshes.
			if(v[0]==1){
				myFiles = loadedFiles;
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch(v[0]){
			case 1:
				if(loadFileDialog !=null && loadFileDialog.isShowing()){
					loadFileDialog.dismiss();
				}
				pathview.setText(currPath);
				break;
			}
		}


		@Override
		protected void onPostExecute(Integer isEmpty) {
			if(loadFileDialog !=null && loadFileDialog.isShowing()){
				loadFileDialog.dismiss();
			}
			if(isEmpty >0){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
			}
		}
			
	}
	
	/**
	 * List rows: folders get a fixed icon and files their thumbnail, which stays empty until the
	 * task sets it.
	 */
	class FilesAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return myFiles.size();
		}

		@Override
		public Object getItem(int pos) {
			return myFiles.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View child, ViewGroup parent) {
			if(child ==null){
				child = View.inflate(UploadActivity.this, R.layout.categorychild, null);
			}
			ImageView child_icon = (ImageView)child.findViewById(R.id.child_icon);
			TextView child_text = (TextView)child.findViewById(R.id.child_text);
			MyFile file = myFiles.get(pos);
			if(file.isFile()){
				child_icon.setImageBitmap(file.getBitmap());
			}else{
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(file.getFileName());
			return child;
		}		
	}
	/**
	 * Grid cells with the same data and rules as FilesAdapter, using a different layout.
	 */
	class FilesGridAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return myFiles.size();
		}

		@Override
		public Object getItem(int pos) {
			return myFiles.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View child, ViewGroup parent) {
			if(child ==null){
				child = View.inflate(UploadActivity.this, R.layout.files_item_grid, null);
			}
			ImageView child_icon = (ImageView)child.findViewById(R.id.files_icon);
			TextView child_text = (TextView)child.findViewById(R.id.files_name);
			MyFile file = myFiles.get(pos);
			if(file.isFile()){
				child_icon.setImageBitmap(file.getBitmap());
			}else{
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(file.getFileName());
			return child;
		}		
	}
	/**
	 * One directory entry; the bitmap is written by SmallImageTask and read by both adapters.
	 */
	class MyFile {
		private boolean isFile;
		private String filePath;
		private String fileName;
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
	
	class UploadTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			UploadActivity.this.showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... v) {
			String url = "http://pics.wallpapers.example/uploadimg2.php";
		// Returns the server's reply text; a null or empty reply is treated as failure in
		// onPostExecute.
		return HttpUtils.uploadImage(url, v[0], v[1],v[2], v[3],v[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			if(uploadDialog !=null&& uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// A non-empty reply is shown as a timed alert through the handler.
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
	private class TagsTask extends AsyncTask<String , Integer, Integer>{

		@Override
		protected Integer doInBackground(String... cover) {
			String url = "http://pics.wallpapers.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			if(result==null){return null;}
			JSONArray ja ;
			try {
				ja = new JSONArray(result);
				for(int i=0;i<ja.length();i++){
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = (JSONObject)ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					// Entries parsed before a JSONException stay in the list, but code 0 is then
					// never published, so no adapter is created.
					tags.add(dalvonixTags);
				}
				publishProgress(0);
				for(DalvonixTags aTags:tags){
					// Covers download one at a time, and each download is followed by a refresh so
					// icons fill in as they arrive.
					aTags.setBitmap(HttpUtils.downloadBitmap(aTags.getCover()));
					publishProgress(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;	
		}


		@Override
		protected void onProgressUpdate(Integer... args) {
			switch(args[0]){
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
	 * SHOW_ALERT builds a new dialog and schedules HIDE_ALERT 3000 ms later; HIDE_ALERT dismisses
	 * whichever dialog the field holds when it runs.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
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
	
	/**
	 * Rows for the tags dialog; each checkbox mirrors the tag's checked flag.
	 */
	class TagsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int pos) {
			return tags.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View child, ViewGroup parent) {
			if(child ==null){
				child = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView)child.findViewById(R.id.tags_icon);
			TextView child_text = (TextView)child.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox)child.findViewById(R.id.tags_check);
			// The checkbox takes no clicks or focus, so taps reach the dialog's item listener,
			// which does the toggling.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags file = tags.get(pos);
			child_icon.setImageBitmap(file.getBitmap());
			child_text.setText(file.getTag());
			tags_check.setChecked(file.isCheck());
			return child;
		}		
	}
}
