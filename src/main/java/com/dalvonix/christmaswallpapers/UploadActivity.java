/*
 * Lets the user browse external storage for an image, fill in an upload form and send the image
 * with chosen tags to a remote server. SmallImageTask lists a directory in the background and
 * publishes the entries into the shared myFiles list, which both the list and grid adapters read,
 * then fills in 48-pixel thumbnails one at a time. Tapping a directory reloads it through
 * loadfiles; tapping an image checks its size and flips to the form, whose button starts
 * UploadTask with the email, description, source, tag values and picked path. TagsTask fetches the
 * tags and their cover images for the tags dialog, and a Handler shows server replies in a dialog
 * that closes itself after three seconds.
 */
package com.dalvonix.christmaswallpapers;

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

import com.dalvonix.christmaswallpapers.data.DalvonixTags;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.DalvonixTools;
import com.dalvonix.christmaswallpapers.util.HttpUtils;
import com.dalvonix.christmaswallpapers.util.Regex;
import com.dalvonix.christmaswallpapers.util.SortedDirList;
import com.dalvonix.christmaswallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 本地文件选择
 */
public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{
	//单个文件bean
	class MyFile {
		/**
		 * Each MyFile is built by SmallImageTask from one directory entry; the same objects are
		 * shared by loadedFiles and myFiles, so a thumbnail set later shows up in the lists on the
		 * next redraw.
		 */
		private String fileName;
		private String filePath;
		private boolean isFile;
		/**
		 * Stays null for directories, for images not yet reached by the thumbnail loop, and for
		 * files that fail to decode; the adapters then show no image for a file row.
		 */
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
	
	ViewFlipper viewflipper;
	ListView filesView;
	GridView filesgridView;
	FilesAdapter filesAdapter;
	FilesGridAdapter gridAdapter;
	ImageView changeView;
	
	EditText email, upload_desc, upload_source_url;
	TextView upload_tags;
	
	ProgressDialog loadFileDialog,uploadDialog;
	/**
	 * Read by both file adapters; it is replaced only on the UI thread, in onProgressUpdate, so
	 * the adapters never see a half-built list.
	 */
	ArrayList<MyFile> myFiles=new ArrayList<MyFile>();
	/**
	 * currPath changes only when a directory listing comes back non-empty, so an empty or
	 * unreadable folder leaves the previous path shown; upload_path stays null until an image
	 * passes the size check.
	 */
	String currPath,sdPath,upload_path; //当前路径
	TextView pathview;
	ImageView img1;
	
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	TagsAdapter tagsAdapter;
	/**
	 * Semicolon-terminated tag values for the upload; it stays empty until the tags dialog is
	 * confirmed, and the upload button refuses to send while it is empty.
	 */
	String tag_text = "";
	
	SmallImageTask smallImageTask;
	/**
	 * Dialog ids for showDialog/onCreateDialog; they share numbers with the Handler codes below,
	 * but the two sets are used on separate channels and never meet.
	 */
	private final int LOAD_FILE=1, SHOW_TAGS = 2, UPLOAD_PIC = 3; //显示情况
	private final int SHOW_ALERT = 1, HIDE_ALERT = 2; //显示情况
	AlertDialog alertMessageDialog;
	
    /**
     * With no mounted external storage, the only path is a dialog whose button finishes the
     * activity; otherwise the storage root becomes both the starting directory and the upper limit
     * for the back button.
     */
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
        upload_tags = (TextView)findViewById(R.id.upload_tags);
        upload_tags.setOnClickListener(this);
        pathview = (TextView)findViewById(R.id.pathview);
        findViewById(R.id.dirctory).setOnClickListener(this);
        findViewById(R.id.upload_pic).setOnClickListener(this);
        viewflipper = (ViewFlipper)findViewById(R.id.viewflipper);
        img1 = (ImageView)findViewById(R.id.img1);
        filesView = (ListView)findViewById(R.id.files);
        filesAdapter=new FilesAdapter();
        filesView.setAdapter(filesAdapter);
        filesView.setOnItemClickListener(this);
        filesgridView = (GridView)findViewById(R.id.filesgrid);
        gridAdapter = new FilesGridAdapter();
        filesgridView.setAdapter(gridAdapter);
        filesgridView.setOnItemClickListener(this);
        //检测sd卡
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	new AlertDialog.Builder(UploadActivity.this).setIcon(
					R.drawable.sdcard).setTitle(R.string.check_sdcard)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichbutton) {
							UploadActivity.this.finish();
						}
					}).show();
        }
        else{
        	sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        	loadfiles(sdPath);
        	//获取标签
        	new TagsTask().execute("");
        }
    }

    /**
     * 
     * 加载文件
     * @param path void
     */
    private void loadfiles(String path){
    	AWLog.i("load path :"+path);
    	// A new task is needed for every load because an AsyncTask can run only once; the field
    	// keeps the latest one so the click handlers can cancel it.
    	smallImageTask = new SmallImageTask();
    	smallImageTask.execute(path);
    }
    
    /**
     * showDialog caches what this returns per id, so each dialog is built once and then reused;
     * the tags dialog therefore binds to whatever tagsAdapter existed when it was first built.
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
				public void onClick(DialogInterface dialog, int whichButton) {
					// The rows only toggle flags on the shared tags list; nothing is sent until
					// the confirming button builds tag_text.
					DalvonixTags at = tags.get(whichButton);
					if(at.isCheck()){
						at.setCheck(false);
						tagsAdapter.notifyDataSetChanged();
					}
					else{
						int count = 0;
						for(DalvonixTags aTags : tags){
							if(aTags.isCheck()){
								count++;
							}
						}
						// Limits the selection to three: with three already checked, a fourth tap
						// only shows a toast, while unchecking always goes through.
						if (count >= 3) {//只能选3个
							DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
						}
						else{
							at.setCheck(true);
							tagsAdapter.notifyDataSetChanged();
						}
					}
				}
			})
			.setPositiveButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}})
			.setNegativeButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				// Walks the tags in list order and builds two strings, e.g. checked values a and b
				// with names X and Y give tag_text "a;b;" and the label "X,Y,"; the button with
				// the alert_ok text is the one that commits.
				public void onClick(DialogInterface dialog, int whichButton) {
					StringBuffer sendText = new StringBuffer();
					StringBuffer showText = new StringBuffer();
					for (int i = 0; i < tags.size(); i++) {
						DalvonixTags aTags = tags.get(i);
						if (aTags.isCheck()) {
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

    /**
     * 文件查看器
     * 
     */
    class FilesAdapter extends BaseAdapter{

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
		 * Reuses a recycled row when one is given, and sets both icon and text every time so a
		 * reused row never keeps the previous entry's picture.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(UploadActivity.this, R.layout.categorychild,null);
			}
			final ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon); 
			final TextView child_text = (TextView) convertView.findViewById(R.id.child_text); 
			final MyFile file = myFiles.get(position);
			if(file.isFile){
				child_icon.setImageBitmap(file.getBitmap());
			}
			else{
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(file.getFileName());
			return convertView;
		}
    	
    }
    
    /**
     * 
     * 文件查看器
     */
    class FilesGridAdapter extends BaseAdapter{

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
			if(convertView == null){
				convertView = View.inflate(UploadActivity.this, R.layout.files_item_grid,null);
			}
			final ImageView child_icon = (ImageView) convertView.findViewById(R.id.files_icon); 
			final TextView child_text = (TextView) convertView.findViewById(R.id.files_name); 
			final MyFile file = myFiles.get(position);
			if(file.isFile){
				child_icon.setImageBitmap(file.getBitmap());
			}
			else{
				child_icon.setImageResource(R.drawable.directory);
			}
			child_text.setText(file.getFileName());
			return convertView;
		}
    	
    }
    
    /**
     * 
     * 展示标签信息
     */
    class TagsAdapter extends BaseAdapter{

		public int getCount() {
			return tags.size();
		}

		public Object getItem(int position) {
			return tags.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The check box is made neither clickable nor focusable so a tap on the row reaches the
		 * dialog's single-choice listener, which does the toggling; the box only mirrors isCheck.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(UploadActivity.this, R.layout.tagsitem,null);
			}
			final ImageView child_icon = (ImageView) convertView.findViewById(R.id.tags_icon); 
			final TextView child_text = (TextView) convertView.findViewById(R.id.tags_text); 
			final CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check); 
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			final DalvonixTags file = tags.get(position);
			child_icon.setImageBitmap(file.getBitmap());
			child_text.setText(file.getTag());
			tags_check.setChecked(file.isCheck());
			return convertView;
		}
    	
    }
    
    /**
     * 
     * 开启新线程获取图片
     */
    private class SmallImageTask extends AsyncTask<String, Integer, Integer>{
    	/**
    	 * Built off the UI thread and handed to myFiles only through publishProgress, so the
    	 * adapters never iterate a list that is still being filled.
    	 */
    	private ArrayList<MyFile> loadedFiles;

    	@Override
		protected void onPreExecute() {
	    	showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(final String... paths) {
			// A null or empty listing returns 1 without touching currPath or loadedFiles, which
			// makes onPostExecute show the empty-folder toast while the old list stays on screen.
			File[] children = new SortedDirList(new File(paths[0])).litFile();
			if(children != null && children.length>0){
	        	currPath = paths[0];
				loadedFiles = new ArrayList<MyFile>();
				//初始化列表
				for(int i=0;i<children.length;i++){
					final MyFile myFile = new MyFile();
					myFile.setFilePath(children[i].getAbsolutePath());
					myFile.setFile(children[i].isFile());
					myFile.setFileName(children[i].getName());
					loadedFiles.add(myFile);
				}
				//先刷一次列表
				publishProgress(new Integer[]{1});
				//开始刷图片
				final BitmapFactory.Options mOpt = new BitmapFactory.Options();
				// Decodes at a quarter of each side to save memory before the exact scaling below;
				// a 1024x768 image comes in as 256x192.
				mOpt.inSampleSize=4;
				mOpt.inTempStorage=new byte[16*1024];
				for(MyFile myFile : loadedFiles){
					// Checked before each file so a cancel from a tap or the back button stops the
					// loop quickly; a cancelled task gets no onPostExecute, so neither the dialog
					// dismissal nor the toast runs there.
					if(isCancelled()){
						return null;
					}
					if (myFile.isFile) {
						final Bitmap bitmap = BitmapFactory.decodeFile(
								myFile.getFilePath(),mOpt);
						if(bitmap != null){
							int mWidth = bitmap.getWidth();
							int mHeight = bitmap.getHeight();
							//原始图片较大的边
							int mPictureSize = Math.max(mWidth,mHeight);
							//计算缩放比例，缩略图边长48
							float scaleWidth = (float) 48 / mPictureSize;
	
							//缩放比例
							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidth, scaleWidth);
							Bitmap result = Bitmap.createBitmap(
									bitmap,
									0,
									0,
									mWidth,
									mHeight,
									matrix,
									true);
							// The downscaled copy is kept, so the quarter-size decode is freed at
							// once unless it is that copy.
							if(result != bitmap){
								bitmap.recycle();
							}
							if (result != null) {
								myFile.setBitmap(result);
								if(isCancelled()){
									return null;
								}
							    // Progress value 0 only redraws both adapters so each thumbnail
							    // appears as soon as it is ready.
							    publishProgress(new Integer[]{0});
							}
						}
					}
				}
				if(isCancelled()){
					return null;
				}
			}
			else{
				return 1;
			}
			return 0;
		}

    	@Override
		protected void onProgressUpdate(Integer... values) {
			// Only value 1 replaces the contents of myFiles; the redraw below runs for both
			// values.
			if(values[0]==1){
				myFiles.clear();
				myFiles.addAll(loadedFiles);
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch(values[0]){
			case 1:
				if(loadFileDialog!=null && loadFileDialog.isShowing()){
					loadFileDialog.dismiss();
				}
				pathview.setText(currPath);
				break;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(loadFileDialog!=null && loadFileDialog.isShowing()){
				loadFileDialog.dismiss();
			}
			// A positive result only ever comes from the empty or unreadable directory branch.
			if(result>0){
				DalvonixTools.tolMessage(UploadActivity.this,R.string.empty_folder);
			}
		}
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	// Stops the thumbnail loop so it no longer decodes or redraws the lists while the tapped
    	// entry is handled.
    	if(smallImageTask!=null && smallImageTask.getStatus()==AsyncTask.Status.RUNNING){
    		smallImageTask.cancel(true);
		}
    	// Only for files: decodes the image at quarter size and multiplies its sides by 4 to
    	// approximate the full size for the size check below.
    	final MyFile myFile = myFiles.get(position);
		if (myFile.isFile) {
			final BitmapFactory.Options mOpt = new BitmapFactory.Options();
			mOpt.inSampleSize=4;
			mOpt.inTempStorage=new byte[16*1024];
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(), mOpt);
			if (bitmap != null) {
				long w = bitmap.getWidth()*4;
				long h = bitmap.getHeight()*4;
				long scale = w/h;
				AWLog.i("w:"+w+">>>h:"+h+">>>scale:"+scale);
				/**
				 * 尺寸提示
				 */
				if(w<320 || h<480 || w>1200 || h>1200){
					bitmap.recycle();
					final Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					final String msg_hint = getString(R.string.pic_size_error);
					msg.obj = msg_hint;
					handler.sendMessage(msg);
				}
				else{
					// An accepted image flips to the form and becomes the upload target;
					// directories instead reload the listing at their path.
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
			if(smallImageTask!=null && smallImageTask.getStatus()==AsyncTask.Status.RUNNING){
				smallImageTask.cancel(true);
			}
			//判断是不是sd卡的根目录
			if(currPath==null || currPath.endsWith(sdPath)){
				//是根目录，土丝不显示
				DalvonixTools.tolMessage(UploadActivity.this,R.string.top_path);
			}
			else{
				//不是根目录，导航到上一层
				loadfiles(new File(currPath).getParent());
			}
			break;
		case R.id.changeView:
			// Toggles between the list and the grid; both share myFiles and are redrawn together,
			// so switching needs no reload.
			if(filesView.getVisibility()==View.VISIBLE){
				changeView.setImageResource(R.drawable.list_icon);
				filesView.setVisibility(View.GONE);
				filesgridView.setVisibility(View.VISIBLE);
			}
			else{
				changeView.setImageResource(R.drawable.grid_icon);
				filesgridView.setVisibility(View.GONE);
				filesView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.dirctory:
			// Advances the flipper to its next child, the same call onItemClick makes after an
			// image is picked.
			viewflipper.showNext();
			break;
		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			// Checks run in order: email present, at least one confirmed tag, then email format;
			// each failure shows a toast and nothing is sent.
			if(StringUtil.isNull(emailtext)){
				//邮件为空
				DalvonixTools.tolMessage(UploadActivity.this,R.string.email_error);
			}
			else{
				if(StringUtil.isNull(tag_text)){
					//分类为空
					DalvonixTools.tolMessage(UploadActivity.this,R.string.tags_error);
				}
				else{
					if(!Regex.checkEmail(emailtext, 5)){
						//格式
						DalvonixTools.tolMessage(UploadActivity.this,R.string.email_error);
					}
					else{
						String description = upload_desc.getText().toString();
						String source = upload_source_url.getText().toString();
						UploadTask uploadTask = new UploadTask();
						// The order of the arguments is the order doInBackground passes them on to
						// HttpUtils.uploadImage: email, description, source, tags, file path.
						uploadTask.execute(emailtext,description,source,tag_text,upload_path);
					}
				}
			}
			break;
		case R.id.upload_tags:
			if(tagsAdapter!=null){
				showDialog(SHOW_TAGS);
			}
			break;
		}
	}

    class UploadTask extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			showDialog(UPLOAD_PIC);
		}
		@Override
		protected String doInBackground(String... params) {
			String url = "http://images.wallpaper-host.example/uploadimg2.php";
			/**
			 * 邮件---必填
			 * 描述---选填
			 * 来源地址---选填
			 * 标签集合--必选
			 */
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], params[4]);
		}
		@Override
		protected void onPostExecute(String result) {
			if(uploadDialog!=null && uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// An empty reply counts as a failed upload; any other text is the server's message and
			// is shown in the self-closing alert.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this,getString(R.string.uploaderr));
			}
			else{
				final Message msg = handler.obtainMessage();
				msg.what = SHOW_ALERT;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}
    
    private class TagsTask extends AsyncTask<String,Integer,Integer>{

    	@Override
		protected Integer doInBackground(String... params) {
			String url = "http://images.wallpaper-host.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:"+result);
			// A missing reply leaves tags empty and tagsAdapter null, so the tags field stays
			// inert; a JSON error keeps whatever tags were added before it.
			if(result == null){
				return null;
			}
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
				// Value 0 creates the adapter once all names are known; each later value 1 redraws
				// it after one more cover image has downloaded.
				publishProgress(new Integer[]{0});
				for (DalvonixTags aTags : tags) {
					aTags.setBitmap(HttpUtils.downloadBitmap(aTags.getCover()));
					publishProgress(new Integer[]{1});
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
     * 提示dialog
     */
	Handler handler = new Handler() {
		// SHOW_ALERT builds a fresh dialog with the text in msg.obj and schedules HIDE_ALERT three
		// seconds later, which dismisses whichever dialog was built last.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this)
				.setMessage((String)msg.obj)
				.create();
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
