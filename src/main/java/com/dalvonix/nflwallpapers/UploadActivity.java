/*
 * Lets the user browse external storage for an image, preview it, pick up to three tags fetched
 * from a server, and upload the image with an email, description and source link. SmallImageTask
 * lists a directory into myFiles and then fills in 48-pixel thumbnails, which a list adapter and a
 * grid adapter both draw from that same list. Tapping a directory loads it, and tapping an image
 * that passes the size check flips the ViewFlipper to the form with upload_path set. TagsTask
 * fills the shared tags list and creates TagsAdapter, which the tags dialog needs before it can
 * open. UploadTask posts the form, and its reply appears in the handler's self-closing alert.
 */
package com.dalvonix.nflwallpapers;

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

import com.dalvonix.nflwallpapers.data.DalvonixTags;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DalvonixTools;
import com.dalvonix.nflwallpapers.util.HttpUtils;
import com.dalvonix.nflwallpapers.util.Regex;
import com.dalvonix.nflwallpapers.util.SortedDirList;
import com.dalvonix.nflwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{
	ViewFlipper viewflipper;
	ImageView changeView,img1;
	ListView filesView;
	GridView filesgridView;
	FilesAdapter filesAdapter;
	/**
	 * Backing list for both the list and the grid. SmallImageTask replaces the reference with its
	 * own list once a directory has been read, so a position in either view indexes this list.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	FilesGridAdapter gridAdapter;
	ProgressDialog loadFileDialog,uploadDialog;
	SmallImageTask smallImageTask;
	TextView pathview;
	/**
	 * Directory currently shown. It is set only when a listing returns at least one entry, so an
	 * empty folder leaves the previous path in place.
	 */
	String currPath;
	String sdPath;
	EditText email,upload_desc,upload_source_url;
	TextView upload_tags;
	AlertDialog alertMessageDialog;
	/**
	 * Absolute path of the previewed image. onItemClick sets it, and it is sent as the last upload
	 * parameter.
	 */
	String upload_path;
	/**
	 * TagsTask fills this from a background thread, and each entry's isCheck flag holds the tags
	 * dialog's selection.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	TagsAdapter tagsAdapter;
	/**
	 * Holds the selected tag values, each followed by a semicolon, built when the tags dialog is
	 * confirmed. While it is empty, upload is blocked.
	 */
	String tag_text = "";
	/**
	 * Dialog ids for showDialog. They are separate from the handler's message codes below, so the
	 * value 1 appearing in both does not clash.
	 */
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	private final  int SHOW_ALERT = 1;
	private final  int HIDE_ALERT = 2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.upload_image_select);
		
		findViewById(R.id.prevpath).setOnClickListener(this);
		
		changeView = (ImageView)findViewById(R.id.changeView);
		changeView.setOnClickListener(this);
		
		email = (EditText)findViewById(R.id.email);
		upload_desc = (EditText)findViewById(R.id.upload_desc);
		upload_source_url = (EditText)findViewById(R.id.upload_source_url);
		upload_tags=(TextView)findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		
		pathview = (TextView)findViewById(R.id.pathview);
		findViewById(R.id.dirctory).setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		
		viewflipper = (ViewFlipper)findViewById(R.id.viewflipper);
		img1 = (ImageView)findViewById(R.id.img1);
		
		filesView = (ListView)findViewById(R.id.files);
		filesAdapter = new FilesAdapter();
		filesView.setAdapter(filesAdapter);
		filesView.setOnItemClickListener(this);
		
		filesgridView= (GridView)findViewById(R.id.filesgrid);
		gridAdapter = new FilesGridAdapter();
		filesgridView.setAdapter(gridAdapter);
		filesgridView.setOnItemClickListener(this);
		
		// Without mounted external storage there is nothing to browse, so the only action offered
		// closes the activity.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			new AlertDialog.Builder(this).setIcon(R.drawable.sdcard)
			.setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
		}else{
			// The storage root also serves as the upper bound for the back button in onClick.
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			loadfiles(sdPath);
			new TagsTask().execute("");
		}
	}
	
	/**
	 * Each call starts a new task and keeps only the latest one in smallImageTask, which is the
	 * task the cancel checks in onItemClick and onClick look at.
	 */
	private void loadfiles(String path){
		AWLog.i("load path :"+path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case LOAD_FILE:
			loadFileDialog = new ProgressDialog(this);
			loadFileDialog.setMessage(getString(R.string.load_data));
			loadFileDialog.setIndeterminate(true);
			loadFileDialog.setCancelable(true);
			dialog =loadFileDialog;
			break;
		case SHOW_TAGS:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.tags_title)
			.setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// A tap toggles the tag, but checking is refused once three are already
					// checked. With three checked, a fourth tap only shows a message, while
					// tapping a checked tag always unchecks it.
					DalvonixTags at = tags.get(which);
					if(at.isCheck()){
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					}else{
						int count = 0;
						for (DalvonixTags aTags : tags) {
							if(aTags.isCheck()){
								count++;
							}
						}
						if(count>=3){
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						}else{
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
					
					// Only the button labelled alert_ok commits the choice. For checked tags with
					// values x and y, it sets tag_text to "x;y;" and shows their tag names joined
					// with trailing commas. Closing the dialog another way keeps the checks but
					// leaves tag_text unchanged.
					StringBuffer sendText = new StringBuffer();
					StringBuffer showText = new StringBuffer();
					for (int i = 0; i < tags.size(); i++) {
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
			})
			.create();
			break;
		case UPLOAD_PIC:
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			dialog =uploadDialog;
			break;
		}
		return dialog;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The thumbnail task still writes thumbnails into the listed files, so a running one is
		// cancelled before another load starts.
		if(smallImageTask !=null&&smallImageTask.getStatus()==AsyncTask.Status.RUNNING){
			smallImageTask.cancel(true);
		}
		// The list and the grid share myFiles, so a position maps to the same entry from either
		// view.
		MyFile myFile = myFiles.get(position);
		if(myFile.isFile){
			// Decoding at a quarter scale keeps memory low, and the same bitmap is reused as the
			// preview if the size check passes.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			options.inTempStorage = new byte[16*1024];
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(), options);
			if(bitmap!=null){
				// decoded at a quarter of the size, so scale back up to the original dimensions
				long w= bitmap.getWidth()*4;
				long h=  bitmap.getHeight()*4;
				long scale = w/h;
				AWLog.i("w:"+w+">>>h:"+h+">>>scale:"+scale);
				// Accepts estimated sizes from 320x480 up to 1200x1200. A photo decoded to 200x300
				// counts as 800x1200 and is previewed, while one decoded to 400x300 counts as
				// 1600x1200 and is rejected. The estimate is approximate because of the sampling.
				if(w>=320&&h>=480&&w<=1200&&h<=1200){
					// Flips from the browser to the form, and the dirctory button flips back.
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				}else{
					bitmap.recycle();
					// The rejection message goes through the handler, so it uses the same
					// self-closing alert as upload results.
					Message msg = handler.obtainMessage();
					msg.what=SHOW_ALERT;
					msg.obj=getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				}
			}
			
		}else{
			loadfiles(myFile.getFilePath());
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.prevpath:
			if(smallImageTask !=null&&smallImageTask.getStatus()==AsyncTask.Status.RUNNING){
				smallImageTask.cancel(true);
			}
			// The storage root is the highest level reachable, and with no listing loaded yet
			// there is no parent to go to either.
			if(currPath==null||currPath.endsWith(sdPath)){
				DalvonixTools.tolMessage(this, R.string.top_path);
			}else{
				loadfiles(new File(currPath).getParent());
			}
			break;
		case R.id.changeView:
			// Toggles which of the two views over myFiles is visible and swaps the button icon to
			// show the other mode.
			if(filesView.getVisibility()==View.VISIBLE){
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
			// Checks run in order: empty email, no tags confirmed, then the email format. Each
			// failure shows a message and sends nothing.
			String emailtext = email.getText().toString();
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(this, R.string.tags_error);
				return;
			}
			
			if(!Regex.checkEmail(emailtext, 5)){
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			String description = upload_desc.getText().toString();
			String source = upload_source_url.getText().toString();
			
			// Parameter order must match UploadTask.doInBackground: email, description, source,
			// tag values, image path.
			new UploadTask().execute(new String[]{emailtext,description,source,tag_text,upload_path});
			break;
		case R.id.upload_tags:
			// Until TagsTask has built the adapter there is no tag list to show, so the tap is
			// ignored.
			if(tagsAdapter==null){
				break;
			}
			showDialog(SHOW_TAGS);
			break;
		default:
		}
	}
	
	/**
	 * Row adapter for list mode. An image row shows its thumbnail, which stays empty until
	 * SmallImageTask sets it and notifies.
	 */
	class FilesAdapter extends BaseAdapter{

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
			if(convertView==null){
				convertView = View.inflate(UploadActivity.this, R.layout.categorychild, null);
			}
			ImageView child_icon = (ImageView)convertView.findViewById(R.id.child_icon);
			TextView child_text = (TextView)convertView.findViewById(R.id.child_text);
			MyFile file = myFiles.get(position);
			if(file.isFile){
				child_icon.setImageBitmap(file.getBitmap());
			}else{
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(file.getFileName());
			
			return convertView;
		}
		
	}
	/**
	 * Draws the same data as FilesAdapter, using the grid cell layout.
	 */
	class FilesGridAdapter extends BaseAdapter{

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
			if(convertView==null){
				convertView = View.inflate(UploadActivity.this, R.layout.files_item_grid, null);
			}
			ImageView child_icon = (ImageView)convertView.findViewById(R.id.files_icon);
			TextView child_text = (TextView)convertView.findViewById(R.id.files_name);
			MyFile file = myFiles.get(position);
			if(file.isFile){
				child_icon.setImageBitmap(file.getBitmap());
			}else{
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(file.getFileName());
			
			return convertView;
		}
		
	}
	/**
	 * Reads a directory and builds thumbnails in two phases. The full entry list is published
	 * first so rows appear at once, then each image's 48-pixel thumbnail is stored on its entry
	 * and published with a refresh. Result 1 means the directory had no entries, and 0 means a
	 * finished run.
	 */
	private class SmallImageTask extends AsyncTask<String,Integer,Integer>{
		private ArrayList<MyFile> loadedFiles = new ArrayList<MyFile>();

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Entries come from SortedDirList. A null or empty result skips everything and leaves
			// currPath and myFiles unchanged.
			File[] files =new SortedDirList(new File(params[0])).litFile();
			if(files!=null&&files.length>0){
				currPath = params[0];
				loadedFiles.clear();
				for (int i = 0; i < files.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					loadedFiles.add(myFile);
				}
				// Progress 1 hands loadedFiles to the UI thread as the new myFiles, and later
				// thumbnails are set on these same objects.
				publishProgress(1);
				Bitmap bitmap = null;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				options.inTempStorage = new byte[16*1024];
				
				for (MyFile file : loadedFiles) {
					// Checked between files and again after each thumbnail, so a cancel from the
					// UI stops work before the next decode or refresh.
					if(isCancelled()){
						return null;
					}
					if(file.isFile){
						bitmap = BitmapFactory.decodeFile(file.getFilePath(), options);
						if(bitmap!=null){
							int cx = bitmap.getWidth();
							int cy = bitmap.getHeight();
							int newSize =48;
							int max = Math.max(cx, cy);
							// Scales the longer side to 48. A 200x300 sample gives scale 0.16 and
							// a 32x48 thumbnail.
							float scale = newSize/(float)max;
							Matrix m = new Matrix();
							m.postScale(scale, scale);
							Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, cx, cy, m, true);
							// createBitmap can return the source itself, so the source is recycled
							// only when a new bitmap was made.
							if(bitmap2!=bitmap){
								bitmap.recycle();
							}
							if(bitmap2!=null){
								file.setBitmap(bitmap2);
								if(isCancelled()){
									return null;
								}
								publishProgress(0);
							}
						}
					}
				}
				if(isCancelled()){
					return null;
				}
			}else{
				return 1;
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Swapping the list reference here keeps changes to myFiles on the UI thread, where
			// the adapters read it.
			if(values[0]==1){
				myFiles = loadedFiles;
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch(values[0]){
			case 1:
				// The loading dialog closes as soon as names are listed, rather than waiting for
				// thumbnails.
				if(loadFileDialog!=null&&loadFileDialog.isShowing()){
					loadFileDialog.dismiss();
				}
				pathview.setText(currPath);
				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(loadFileDialog!=null&&loadFileDialog.isShowing()){
				loadFileDialog.dismiss();
			}
			// Only an empty directory yields a positive result.
			if(result>0){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
			}
		}
		
	}
	
	/**
	 * Entry for one directory item. Its bitmap is null for directories, and for images until their
	 * thumbnail is made.
	 */
	class MyFile{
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
	 * Loads the tag catalogue as a JSON array of objects with tag, value and cover fields, then
	 * downloads each cover image. Progress 0 creates TagsAdapter once the whole array is parsed,
	 * and each progress 1 redraws it after one cover arrives. If the request returns null or
	 * parsing fails before progress 0, no adapter is made and the tags field does nothing when
	 * tapped.
	 */
	private class TagsTask extends AsyncTask<String,Integer,Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.upload-host.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			if(result==null)
				return null;
			try {
				JSONArray ja = new JSONArray(result);
				for (int i = 0; i < ja.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				publishProgress(0);
				// Covers download one at a time after the adapter exists, so tags are selectable
				// before their icons arrive.
				for (DalvonixTags aTags : tags) {
					aTags.setBitmap((HttpUtils.downloadBitmap(aTags.getCover())));
					publishProgress(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch(values[0]){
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
	 * Rows for the tags dialog, each showing a cover, a name and a checkbox mirroring isCheck.
	 */
	class TagsAdapter extends BaseAdapter{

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
			if(convertView==null){
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView)convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView)convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox)convertView.findViewById(R.id.tags_check); 
			// The checkbox only displays state. Making it non-clickable and non-focusable lets
			// taps reach the dialog's item listener, which owns the toggle.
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
	 * Sends the form in the background behind the uploading dialog, and the server's reply text is
	 * shown to the user.
	 */
	class UploadTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "http://pics.upload-host.example/uploadimg2.php";
			return HttpUtils.uploadImage(url, params[0],params[1],params[2],params[3],params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			if(uploadDialog!=null&&uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// An empty reply counts as failure, and any other text is shown as-is in the
			// self-closing alert.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			}else{
				Message msg = handler.obtainMessage();
				msg.what=SHOW_ALERT;
				msg.obj=result;
				handler.sendMessage(msg);
			}
		}

	}
	/**
	 * SHOW_ALERT shows a message in an alert and schedules its close three seconds later.
	 * HIDE_ALERT dismisses whichever alert was shown last.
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
}
