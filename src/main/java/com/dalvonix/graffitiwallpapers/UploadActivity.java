/*
 * Lets the user browse external storage for an image, pick one within a fixed size range, choose
 * one to three tags and send it to a web endpoint with an email, a description and a source link.
 * A background listing task fills the shared myFiles list, which a list view and a grid view both
 * read. That task then fills in thumbnails in place. A second task fetches the tag catalogue into
 * the shared tags list that the tag chooser dialog shows. Once the form checks pass, an upload
 * task posts the chosen file, and the server reply appears in an alert that a Handler hides after
 * three seconds.
 */
package com.dalvonix.graffitiwallpapers;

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

import com.dalvonix.graffitiwallpapers.data.DalvonixTags;
import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.DalvonixTools;
import com.dalvonix.graffitiwallpapers.util.HttpUtils;
import com.dalvonix.graffitiwallpapers.util.Regex;
import com.dalvonix.graffitiwallpapers.util.SortedDirList;
import com.dalvonix.graffitiwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-click listener for both file views and the click listener for every button,
 * so onItemClick and onClick dispatch on the view that fired.
 */
public class UploadActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	FilesAdapter filesAdapter;
	ListView filesView;
	GridView filesgridView;
	FilesGridAdapter gridAdapter;
	TextView pathview;
	ImageView changeView;
	ViewFlipper viewflipper;
	/**
	 * Directory whose listing is on screen; it changes only when a non-empty listing is applied,
	 * so an empty folder leaves the previous path in place.
	 */
	String currPath;
	String sdPath;
	SmallImageTask smallImageTask;
	/**
	 * Read by all file adapters; it is replaced only on the UI thread in
	 * SmallImageTask.onProgressUpdate, never while the background listing is still being built.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<UploadActivity.MyFile>();
	ProgressDialog loadFileDialog;// 加载图片对象
	ImageView img1;
	EditText email;
	EditText upload_desc;
	EditText upload_source_url;
	TextView upload_tags;
	AlertDialog alertMessageDialog;
	/**
	 * Filled by TagsTask on a background thread before the adapter exists; afterwards only each
	 * entry's bitmap and check state change.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	TagsAdapter tagsAdapter;
	/**
	 * Semicolon-terminated tag values sent with the upload; an empty string means no tags were
	 * confirmed, which blocks the upload.
	 */
	String tag_text = "";
	/**
	 * Set only when a picked image passes the size check in onItemClick.
	 */
	String upload_path;
	/**
	 * Dialog ids for showDialog; these live apart from the Handler message codes SHOW_ALERT and
	 * HIDE_ALERT, which reuse the numbers 1 and 2.
	 */
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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

		// Without mounted storage there is nothing to browse, so the only way out is a dialog
		// whose button closes the activity.
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this).setIcon(R.drawable.sdcard).setTitle(
					R.string.check_sdcard).setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							UploadActivity.this.finish();
						}
					}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();			
			loadfiles(sdPath);
			// Runs alongside the first listing; until it creates tagsAdapter, taps on the tags
			// field do nothing.
			new TagsTask().execute("");
		}

	}

	/**
	 * Each call replaces smallImageTask, so later cancel checks only see the most recent listing.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	/**
	 * Activity dialogs are built once per id and then reused, which is why TagsTask removes
	 * SHOW_TAGS when its adapter appears.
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
		    dialog = new AlertDialog.Builder(UploadActivity.this)
		            .setTitle(R.string.tags_title)
		            .setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						    // A tap toggles the tag instead of selecting it, so the single-choice
						    // list behaves like a multi-select.
						    DalvonixTags at = tags.get(which);
						    if(at.isCheck()){
						    	at.setCheck(false);
						    	tagsAdapter.notifyDataSetChanged();
						    	
						    }else{
						    	// Counts the tags already checked; a fourth check is refused with
						    	// a message, which keeps at most three selected.
						    	int count = 0;
						    	for(DalvonixTags aTags:tags){
						    		if(aTags.isCheck())
						    			count++;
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
		            .setPositiveButton(R.string.alert_cancel,
		                    new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                        }
		                    })
		            .setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {			
								    // Collects every checked tag in list order, e.g. checked
								    // values a and b give tag_text "a;b;" and names X and Y show
								    // "X,Y,".
								    StringBuffer sendText = new StringBuffer();
								    StringBuffer showText = new StringBuffer();
								    DalvonixTags aTags;
								    for(int i=0;i<tags.size();i++){
								    	 aTags  = tags.get(i);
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
			break;
		// Shown by UploadTask.onPreExecute and dismissed in its onPostExecute.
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

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The running listing task is cancelled before a position is read from myFiles.
		if (smallImageTask != null && smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		MyFile myFile = myFiles.get(position);
		if (myFile.isFile) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes at a quarter of each side to save memory, so a 1000x800 file arrives as
			// about 250x200.
			opts.inSampleSize = 4;
			opts.inTempStorage = new byte[16 * 1024];
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(), opts);
			if (bitmap != null) {			 
				   // decoded at a quarter of the size, so scale back to the original dimensions
				   long w = bitmap.getWidth()*4;
				   long h = bitmap.getHeight()*4;
				   // Integer division, used only in the log line.
				   long scale = w/h;
				   AWLog.i("w:"+w+">>>h:"+h+">>>scale:"+scale); 
				   // Accepts widths 320–1200 and heights 480–1200 (estimated), e.g. 250x200
				   // decoded gives 1000x800, whose height passes but whose width is over 1200, so
				   // it is rejected.
				   if(w>=320&&h>=480&&w<=1200&&h<=1200){
						// Moves the flipper to the form page and shows the quarter-size decode as
						// the preview.
						viewflipper.showNext();
						upload_path = myFile.getFilePath();
						img1.setImageBitmap(bitmap);	
				   }else{
					   bitmap.recycle();
					   Message msg = handler.obtainMessage();
					   msg.what = SHOW_ALERT;
					   msg.obj = getString(R.string.pic_size_error);
					   handler.sendMessage(msg);
				   }				          	
			}

		} else {
			// A directory row opens that directory, which replaces the current listing once it
			// loads.
			loadfiles(myFile.getFilePath());
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if (smallImageTask != null && smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}
			// The storage root is the top level; with no listing loaded yet there is also no
			// parent to open.
			if (currPath == null || currPath.endsWith(sdPath)) {
				DalvonixTools.tolMessage(this, R.string.top_path);
			} else {
				String path = new File(currPath).getParent();
				loadfiles(path);
			}
			break;
		case R.id.changeView:
			// The icon shows the mode a tap will switch to, not the one on screen.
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
			// Moves the flipper to its next child, which cycles between the browser and the form.
			viewflipper.showNext();
			break;
		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks run in a fixed order: blank email, then no confirmed tags, then email format,
			// with the first failure reported.
			if(StringUtil.isNull(emailtext)){
				DalvonixTools.tolMessage(this, R.string.email_error);
			}else if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(this, R.string.tags_error);
			}else if(!Regex.checkEmail(emailtext, 5)){
				DalvonixTools.tolMessage(this, R.string.email_error);
			}else{
               String description = upload_desc.getText().toString();
               String source = upload_source_url.getText().toString();
               // The order of arguments must match the positions UploadTask passes to
               // HttpUtils.uploadImage.
               new UploadTask().execute(emailtext,description,source,tag_text,upload_path);
			}			
			break;
		case R.id.upload_tags:
			// tagsAdapter is null until the tag catalogue has been parsed, so the dialog cannot be
			// built earlier.
			if (tagsAdapter != null)
				showDialog(SHOW_TAGS);
			break;
		}
	}

	/**
	 * Same data as FilesAdapter with a grid cell layout; a file row shows its thumbnail, which is
	 * null until SmallImageTask has decoded it.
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

	/**
	 * One listing entry; SmallImageTask sets the bitmap on the very object that myFiles holds, so
	 * a refresh of the adapters is enough to show it.
	 */
	class MyFile {
        private boolean isFile;
        private String fileName;
        private String filePath;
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

	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;
	/**
	 * Created with the activity, so its messages run on the UI thread; SHOW_ALERT expects a String
	 * in obj.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this).setMessage((String) msg.obj).create();
				alertMessageDialog.show();
				// Each alert hides itself after three seconds; HIDE_ALERT dismisses whatever
				// alertMessageDialog points to at that moment.
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			}
		}
	};
	/**
	 * Lists a directory, hands the entries to the UI in one step, then adds 48-pixel thumbnails
	 * one file at a time; it returns 0 for a listing and 1 for an empty or unreadable folder.
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		private final ArrayList<MyFile> loaded = new ArrayList<MyFile>();
		private String loadedPath;
		// 准备执行
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			SortedDirList sortedList;
			File[] files;
			sortedList = new SortedDirList(new File(params[0]));
			files = sortedList.litFile();
			if (files != null && files.length > 0) {
				// Recorded only for a non-empty listing, so an empty folder never changes
				// currPath.
				loadedPath = params[0];
				for (int i = 0; i < files.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					loaded.add(myFile);
				}
				// Progress value 1 tells the UI thread to swap in the new list before any
				// thumbnail work starts.
				publishProgress(1);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 4;
				opts.inTempStorage = new byte[16 * 1024];
				for (MyFile file : loaded) {
					if (isCancelled()) {
						return null;
					}
					if (file.isFile) {
						Bitmap bitmap = BitmapFactory.decodeFile(file.getFilePath(), opts);
						if (bitmap != null) {					
							// 得到图像的宽，高
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();
							// Scales the longer side to 48 pixels, e.g. a 200x150 decode has maxi
							// 200 and ss 0.24, giving 48x36.
							int sz = 48;
							
							int maxi = Math.max(w, h);
						
							float ss = sz / (float) maxi;
							
							Matrix matrix = new Matrix();
							matrix.postScale(ss,ss); // 长和宽放大缩小的比例
							Bitmap resizeBmp = Bitmap.createBitmap(bitmap,0,0,w,h,matrix,true);
							// Only the thumbnail is kept; the larger decoded bitmap is released
							// immediately unless createBitmap returned it unscaled.
							if (resizeBmp != bitmap) {
								bitmap.recycle();
							}
							if (resizeBmp != null) {
								file.setBitmap(resizeBmp);
								// Checked again after the decode so a cancelled task does not
								// publish a refresh for a listing that has been left.
								if (isCancelled()) {
									return null;
								}
								publishProgress(0);
							}
						}
					}
				}
			} else {
				// Reported by onPostExecute as an empty folder, with myFiles left as it was.
				return 1;
			}
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Value 1 applies the new listing; value 0 only means one more thumbnail is ready.
			if (progress[0] == 1) {
				currPath = loadedPath;
				myFiles.clear();
				myFiles.addAll(loaded);
			}
			// Both views share myFiles, so both refresh whichever one is visible.
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch (progress[0]) {
			case 1:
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
			// Only the empty-folder result reaches here with a positive value.
			if (result > 0) {
				DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
			}

		}

	}
	ProgressDialog uploadDialog;
	class UploadTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}

		@Override
		protected String doInBackground(String... params) {			
			String url = "http://pics.example/uploadimg2.php";
			// Arguments arrive in the order email, description, source, tags, file path, as passed
			// from onClick.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], params[4]);
		}

		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// A null or empty reply counts as failure; any other text is shown as the server's
			// message in the self-hiding alert.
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
	 * Fetches a JSON array of objects with tag, value and cover fields, builds the adapter once
	 * the list is complete, then downloads each cover image.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
		    String url = "http://pics.example/tags";
		    String result = HttpUtils.requestXML(url);
		    AWLog.i("tags result:"+result);
		    // Without a reply no adapter is ever created, so the tags field stays inert.
		    if (result == null)
		    	return null;
		    try {
		    	 JSONArray ja = new JSONArray(result);
				for(int i=0;i<ja.length();i++){
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				// Published only after every entry is added, so the adapter never sees a partly
				// parsed list; a JSONException before this point leaves tagsAdapter null.
				publishProgress(0);
				for(DalvonixTags aTags:tags){
					// Each downloaded cover triggers its own refresh so icons appear as they
					// arrive.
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
				// Created on the UI thread, as the dialog builder in onCreateDialog requires a
				// non-null adapter.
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
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// The checkbox only mirrors isCheck; making it unclickable and unfocusable lets a row
			// tap reach the dialog's item listener.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			
		
			DalvonixTags file = tags.get(position);
			child_icon.setImageBitmap(file.getBitmap());
			child_text.setText(file.getTag());
			tags_check.setChecked(file.isCheck());
			return convertView;
		}
	}

}
