/*
 * Lets the user browse external storage, pick an image within a size range, choose up to three
 * tags fetched from a server, and upload the image with an email, description and source link.
 * SmallImageTask lists a directory off the main thread, then decodes 48-pixel thumbnails into a
 * private list that it swaps into myFiles, which both the list and grid adapters read. onItemClick
 * either loads a tapped directory or checks a tapped image's size, flips the ViewFlipper and
 * records upload_path. TagsTask fills the shared tags list; the tags dialog turns checked tags
 * into tag_text, which UploadTask sends with the form fields.
 */
package com.dalvonix.snowwallpapers;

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

import com.dalvonix.snowwallpapers.data.DalvonixTags;
import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.DalvonixTools;
import com.dalvonix.snowwallpapers.util.HttpUtils;
import com.dalvonix.snowwallpapers.util.Regex;
import com.dalvonix.snowwallpapers.util.SortedDirList;
import com.dalvonix.snowwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{

	ListView filesView;
	ViewFlipper viewflipper;
	ImageView img1,changeView;
	TextView pathview, upload_tags;
	GridView filesgridView;
	ProgressDialog loadFileDialog,uploadDialog;
	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;
	AlertDialog alertMessageDialog;
	String sdPath, currPath, upload_path;
	EditText upload_source_url, email, upload_desc;
	SmallImageTask smallImageTask;
	/**
	 * Read by both FilesAdapter and FilesGridAdapter; it is replaced as a whole by a task's
	 * loadedFiles when UPDATE_DATA is published, never filled here directly.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
	TagsAdapter tagsAdapter;
	/**
	 * Appended to by TagsTask on its background thread and read by TagsAdapter and the tags
	 * dialog; each entry's check flag holds the current selection.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	/**
	 * Semicolon-terminated values of the checked tags, written only when the tags dialog is
	 * confirmed; while it is empty the upload is refused.
	 */
	String tag_text = "";
	
	/**
	 * Dialog ids for showDialog; SHOW_ALERT and HIDE_ALERT below are Handler message codes, so the
	 * shared numeric values never collide.
	 */
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;
	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;

	// progress codes published by SmallImageTask
	private static final int UPDATE_DATA = 1;
	private static final int UPDATE_DATA_ONE = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		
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
		filesView = (ListView)findViewById(R.id.files);
		filesAdapter = new FilesAdapter();
		filesView.setAdapter(filesAdapter);
		filesView.setOnItemClickListener(this);
		
		filesgridView = (GridView) findViewById(R.id.filesgrid);
		gridAdapter = new FilesGridAdapter();
		filesgridView.setAdapter(gridAdapter);
		filesgridView.setOnItemClickListener(this);

		// When storage is not mounted, the dialog's button ends the activity; otherwise the
		// storage root listing and the tag download start together.
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			new AlertDialog.Builder(UploadActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			loadfiles(sdPath);
			new TagsTask().execute("");
		}
	}

	/**
	 * Each call starts a fresh task and overwrites smallImageTask; the click handlers cancel a
	 * running one first so only one keeps publishing.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}
	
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
	        	return new AlertDialog.Builder(UploadActivity.this).setTitle(R.string.tags_title).setSingleChoiceItems(tagsAdapter, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unchecking is always allowed; checking is refused once three tags are
						// already checked, e.g. with three checked a fourth tap only shows a
						// toast.
						DalvonixTags at = tags.get(which);
						if(at.isCheck()){
							at.setCheck(false);
							tagsAdapter.notifyDataSetChanged();
						}else{
							int count = 0;
							for(DalvonixTags aTags:tags){
								if(aTags.isCheck()){
									count++;
								}
							}
							if(count >= 3){
								DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
							}else{
								at.setCheck(true);
								tagsAdapter.notifyDataSetChanged();
							}
						}
					}
				   
			   }).setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				
						// Leaves the check flags as toggled and tag_text unchanged.
						public void onClick(DialogInterface dialog, int which) {
							 
						   }
			   
			   }).setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
		        	
		        	// Joins checked tags in list order: two checked tags with values x and y give
		        	// tag_text "x;y;" and show their labels each followed by a comma.
		        	public void onClick(DialogInterface dialog, int which) {
		        		StringBuffer sendText = new StringBuffer();
		        		StringBuffer showText = new StringBuffer();
		        		for(int i=0;i<tags.size();i++){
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
	 * Builds its own loadedFiles so the adapters never see a half-filled list; the swap into
	 * myFiles happens on the main thread in onProgressUpdate.
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
		private ArrayList<MyFile> loadedFiles = new ArrayList<MyFile>();
		
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		protected Integer doInBackground(String... params) {
			SortedDirList mSortedDirList = new SortedDirList(new File(params[0]));
			// A null or empty result returns 1 without touching currPath, so onPostExecute shows
			// the empty-folder toast and the old listing stays visible.
			File[] fs = mSortedDirList.litFile();
			if(fs != null && fs.length > 0){
				// currPath changes only after a listing succeeds, so the up button keeps working
				// from the last directory shown.
				currPath = params[0];
				loadedFiles.clear();
				for (int i = 0; i < fs.length; i++) {
					final MyFile myFile = new MyFile();
					myFile.setFilePath(fs[i].getAbsolutePath());
					myFile.setFile(fs[i].isFile());
					myFile.setFileName(fs[i].getName());
					loadedFiles.add(myFile);
				}

				// Publishing before any decoding lets names and folder icons appear at once; file
				// rows show no icon until their thumbnail is set.
				publishProgress(UPDATE_DATA);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at a quarter of the width and height to save memory, and shares one 16
				// KB temp buffer across all decodes.
				options.inSampleSize = 4;
				options.inTempStorage = new byte[16*1024];
				Iterator<MyFile> iterator = loadedFiles.iterator();
				while(iterator.hasNext()){
					MyFile item = (MyFile) iterator.next();
					if(isCancelled()){
						return null;
					}
					if(item.isFile){
						Bitmap bitmap = BitmapFactory.decodeFile(item.getFilePath(), options);
						if (bitmap != null) {
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							final int newSize = 48;
							final int MAX_SIZE = Math.max(width, height);
							// Fits the longer side to 48 pixels: a 400x300 decode gives scale 0.12
							// and a 48x36 thumbnail.
							final float scale = (float) newSize / MAX_SIZE;
							Matrix sc = new Matrix();
							sc.postScale(scale, scale);
							Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, sc, true);
							// createBitmap may hand back the source itself when no scaling is needed
							if (newBitmap != bitmap) {
								bitmap.recycle();
							}
							if (newBitmap != null) {
								item.setBitmap(newBitmap);
								if(isCancelled()){
									return null;
								}
								publishProgress(UPDATE_DATA_ONE);
							}
						}
					}
					
					// Checked after every entry so a cancel from a click stops the loop promptly;
					// a cancelled task does not reach onPostExecute.
					if(isCancelled()){
						return null;
					}
				}
			}else{
				return 1;
			}
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values[0] == UPDATE_DATA){
				// After this, myFiles and loadedFiles are the same list, so thumbnails set later
				// on its items show up on the next notify.
				myFiles = loadedFiles;
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			
			switch (values[0]) {
			case UPDATE_DATA:
				// The loading dialog closes as soon as names are listed, before the thumbnails
				// finish.
				if(loadFileDialog != null && loadFileDialog.isShowing())loadFileDialog.dismiss();
				pathview.setText(currPath);
				break;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(loadFileDialog != null && loadFileDialog.isShowing())loadFileDialog.dismiss();
			// A result of 1 means the directory gave no entries; 0 means the listing and
			// thumbnails finished.
			if(result > 0) DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
		}
	}

	/**
	 * List rows: a file shows its thumbnail, which is null until decoded or if decoding failed,
	 * and a directory shows the folder icon.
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
				convertView = View.inflate(UploadActivity.this, R.layout.categorychild, null);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.child_text);
			MyFile mf = myFiles.get(position);
			if (mf.isFile()) {
				child_icon.setImageBitmap(mf.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(mf.getFileName());
			return convertView;
		}

	}
	
	/**
	 * One directory entry; bitmap is set only for files that decoded as images.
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
     * SHOW_ALERT shows msg.obj in a dialog and schedules HIDE_ALERT three seconds later, which
     * dismisses the dialog most recently stored in alertMessageDialog.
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
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		// Stops thumbnail work for the current directory before decoding a picture or starting a
		// new listing.
		if(smallImageTask != null && smallImageTask.getStatus() == AsyncTask.Status.RUNNING){
			smallImageTask.cancel(true);
		}
		
		MyFile mf = myFiles.get(position);
		if (mf.isFile) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			options.inTempStorage = new byte[16*1024];
			Bitmap bitmap = BitmapFactory.decodeFile(mf.getFilePath(), options);
			if(bitmap != null){
				// Multiplying by 4 undoes inSampleSize 4 to estimate the full size: a 300x500
				// decode gives 1200x2000, so h4 exceeds 1200 and the picture is rejected.
				long w4 = bitmap.getWidth() * 4;
				long h4 = bitmap.getHeight() * 4;
				// Integer division, used only in the log line below.
				long scale = w4/h4;
				AWLog.i("w:" + w4 + ">>>h:" + h4 + ">>>scale:" + scale);
				if (w4 < 320 || h4 < 480 || w4 > 1200 || h4 > 1200) {//small than 320*480 || big than 1200x1200
					bitmap.recycle();
					Message msg = handler.obtainMessage();
                	msg.what=SHOW_ALERT;
                	msg.obj=getString(R.string.pic_size_error);
                	handler.sendMessage(msg);
				}else{
					// On acceptance the ViewFlipper moves on, and the quarter-size decode is shown
					// while upload_path keeps the full file's path.
					viewflipper.showNext();
					upload_path = mf.getFilePath();
					img1.setImageBitmap(bitmap);
				}
			}
		}else{
			// A directory tap starts a new listing; currPath updates only if that listing finds
			// entries.
			loadfiles(mf.getFilePath());
		}
	}
	
	/**
	 * Parses a JSON array of objects with tag, value and cover strings into tags, publishes 0 to
	 * create the adapter, then downloads each cover and publishes 1 per image.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no response, tags stays empty and tagsAdapter stays null, so tapping the tags
			// field does nothing.
			if (result == null)
				return null;
			
			try {
				JSONArray ja = new JSONArray(result);
				for(int i = 0;i<ja.length();i++){
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jb = ja.getJSONObject(i);
					dalvonixTags.setTag(jb.getString("tag"));
					dalvonixTags.setValue(jb.getString("value"));
					dalvonixTags.setCover(jb.getString("cover"));
					tags.add(dalvonixTags);
				}
				publishProgress(0);
				
				for(DalvonixTags aTags : tags){
					aTags.setBitmap(HttpUtils.downloadBitmap(aTags.getCover()));
					publishProgress(1);
				}
				
			} catch (JSONException e) {
				// A parse error stops the loop: tags added so far remain, and if it happens before
				// publishProgress(0) no adapter is created.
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
	 * Rows for the tags dialog; the checkbox only mirrors the tag's check flag, and turning off
	 * its clicks and focus lets taps reach the dialog's item listener.
	 */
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
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags at = tags.get(position);
			child_icon.setImageBitmap(at.getBitmap());
			child_text.setText(at.getTag());
			tags_check.setChecked(at.isCheck());
			return convertView;
		}

	}
	
	/**
	 * Same data and binding as FilesAdapter, with the grid item layout.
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
			if (convertView == null) {
				convertView = View.inflate(UploadActivity.this, R.layout.files_item_grid, null);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.files_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.files_name);
			MyFile mf = myFiles.get(position);
			if (mf.isFile()) {
				child_icon.setImageBitmap(mf.getBitmap());
			} else {
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(mf.getFileName());
			return convertView;
		}
		
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			if(smallImageTask != null && smallImageTask.getStatus() == AsyncTask.Status.RUNNING){
				smallImageTask.cancel(true);
			}
			// Refuses to go up when nothing has been listed yet or the current path ends with the
			// storage root path.
			if(currPath == null || currPath.endsWith(sdPath)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.top_path);
			}else{
				File currFile = new File(currPath);
				loadfiles(currFile.getParent());
			}
			break;
		case R.id.changeView:
			// Switches between list and grid; the button icon then shows the mode a tap would
			// switch to.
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
			// Flips the ViewFlipper to its next child.
			viewflipper.showNext();
			break;
		case R.id.upload_pic:
			// Checks run in order: empty email, no tags confirmed, then the email pattern; the
			// first failure shows its toast and stops the upload.
			String temp = email.getText().toString();
			if(StringUtil.isNull(temp)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				return;
			}else if(StringUtil.isNull(tag_text)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
				return;
			}else if(!Regex.checkEmail(temp, 5)){
				DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
				return;
			}else{
				String description = upload_desc.getText().toString();
				String source = upload_source_url.getText().toString();
				// Argument order must match the params indexes read in UploadTask.doInBackground.
				new UploadTask().execute(temp, description, source, tag_text, upload_path);
			}
			break;
		case R.id.upload_tags:
			if(tagsAdapter == null){
				break;
			}
			showDialog(SHOW_TAGS);
			break;
		}
	}
	
	/**
	 * Shows the upload dialog, sends the form and image path to the server, then shows an error
	 * toast for a null or empty reply, or the reply text in an alert that closes after three
	 * seconds.
	 */
	class UploadTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String url = "http://pics.example/uploadimg2.php";
			
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], params[4]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(uploadDialog != null && uploadDialog.isShowing()) uploadDialog.dismiss();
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

}
