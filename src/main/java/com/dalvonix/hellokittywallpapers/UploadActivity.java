/*
 * Lets the user browse external storage for an image, fill in an email address, description,
 * source link and up to three tags, and upload it. Folder listing and thumbnail building run in
 * SmallImageTask, which swaps a freshly built list into myFiles that the list and grid adapters
 * both read. TagsTask fetches the tag list into the shared tags list and creates tagsAdapter, and
 * the tag dialog can only open once that adapter exists. The ViewFlipper moves between the file
 * browser and the upload form, and UploadTask posts the collected fields, showing the server's
 * reply through the handler for three seconds.
 */
package com.dalvonix.hellokittywallpapers;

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

import com.dalvonix.hellokittywallpapers.data.DalvonixTags;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.DalvonixTools;
import com.dalvonix.hellokittywallpapers.util.HttpUtils;
import com.dalvonix.hellokittywallpapers.util.Regex;
import com.dalvonix.hellokittywallpapers.util.SortedDirList;
import com.dalvonix.hellokittywallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-click listener for both the list and the grid, and as the click listener for
 * the toolbar and form views registered in onCreate.
 */
public class UploadActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	ListView filesView;

	ImageView changeView;

	GridView filesgridView;

	ViewFlipper viewflipper;

	TextView pathview;

	ImageView img1;

	EditText email;

	EditText upload_desc;

	EditText upload_source_url;

	TextView upload_tags;

	FilesAdapter filesAdapter;

	FilesGridAdapter gridAdapter;

	ProgressDialog loadFileDialog;

	ProgressDialog uploadDialog;

	/**
	 * Replaced as a whole by SmallImageTask once a folder listing is ready, never edited in place,
	 * so adapters always see one complete folder.
	 */
	ArrayList<MyFile> myFiles = new ArrayList<MyFile>();

	/**
	 * Filled by TagsTask; each entry's check flag records the user's choice between dialog
	 * openings.
	 */
	ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
	
	/**
	 * Starts empty, which makes the upload click stop with the tags message until tags have been
	 * confirmed in the dialog.
	 */
	String tag_text = "";

	String sdPath;

	/**
	 * Only set when a non-empty folder finished loading, so an empty folder leaves the previous
	 * folder in place.
	 */
	String currPath;
	
	/**
	 * Set only when an image passes the size check in onItemClick.
	 */
	String upload_path;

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

		// Without mounted storage there is nothing to browse, so the dialog's button closes the
		// activity and no task is started.
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// 提示用户插入存储卡
			new AlertDialog.Builder(this).setIcon(R.drawable.sdcard).setTitle(
					R.string.check_sdcard).setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		} else {
			sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// Folder loading and tag fetching run in parallel and touch separate state.
			loadfiles(sdPath);
			new TagsTask().execute("");
		}
	}

	/**
	 * Each call replaces smallImageTask, so the cancel checks in onItemClick and onClick reach
	 * only the latest load.
	 */
	private void loadfiles(String path) {
		AWLog.i("load path :" + path);
		smallImageTask = new SmallImageTask();
		smallImageTask.execute(path);
	}

	/**
	 * These ids key the managed dialogs in onCreateDialog; they share numbers with the handler's
	 * message codes below, which is harmless because the two sets are never mixed.
	 */
	private final int LOAD_FILE = 1;
	private final int SHOW_TAGS = 2;
	private final int UPLOAD_PIC = 3;

	/**
	 * Android caches each dialog built here by id, so the tags dialog keeps the adapter it was
	 * built with until removeDialog drops it.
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
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The single-choice list is used as a toggle list, and the
									// row's check state comes from the DalvonixTags flag rather
									// than the list's own selection.
									DalvonixTags dalvonixTag = tags.get(which);
									if (dalvonixTag.isCheck()) {
										// 已经选中，取消
										dalvonixTag.setCheck(false);
										tagsAdapter.notifyDataSetChanged();
									} else {
										// 未选中，选中
										int count = 0;
										// Counts the tags already checked; with three checked a
										// fourth is refused with a message, while unchecking is
										// always allowed.
										for (DalvonixTags aTags : tags) {
											if (aTags.isCheck()) {
												count++;
											}
										}
										// 如果选中个数超过三个不能再选
										if (count >= 3) {
											DalvonixTools.tolMessage(
													UploadActivity.this,
													getString(R.string.tags_choose_more));
										} else {
											dalvonixTag.setCheck(true);
											tagsAdapter.notifyDataSetChanged();
										}
									}
								}
							}).setPositiveButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								// This button does nothing, so flags toggled in the list stay
								// checked but tag_text and the label are not rebuilt.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Builds the value string sent to the server and the label
									// shown on screen, e.g. checked tags with values a and b give
									// "a;b;", each with a trailing separator.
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
		case UPLOAD_PIC:
			uploadDialog = new ProgressDialog(this);
			uploadDialog.setMessage(getString(R.string.uploading));
			uploadDialog.setIndeterminate(true);
			uploadDialog.setCancelable(true);
			return uploadDialog;
		default:
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A running thumbnail load is stopped first so it cannot swap in its folder after the
		// user's choice.
		if (smallImageTask != null
				&& smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			smallImageTask.cancel(true);
		}
		MyFile myFile = myFiles.get(position);
		if (myFile.isFile) {
			// Decodes at a quarter of each side to keep memory low; the checks below multiply back
			// by 4 to estimate the full size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			options.inTempStorage = new byte[16 * 1024];
			Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),
					options);
			if (bitmap != null) {
				// Worked case: a 1024x768 file decodes to 256x192, giving 1024 and 768, which lies
				// inside the allowed range. A 300x500 file gives a width under 320 and is
				// rejected.
				long w = bitmap.getWidth() * 4;
				long h = bitmap.getHeight() * 4;
				long scale = w / h;
				AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);
				// Accepted images need an estimated width of 320 to 1200 and height of 480 to
				// 1200; rejected ones are recycled and a timed alert is posted.
				if(w<320||h<480||w>1200||h>1200){
					bitmap.recycle();
					//不在范围内的图片
					Message msg = handler.obtainMessage();
					msg.what = SHOW_ALERT;
					msg.obj = getString(R.string.pic_size_error);
					handler.sendMessage(msg);
				}else{
					viewflipper.showNext();
					upload_path = myFile.getFilePath();
					img1.setImageBitmap(bitmap);
				}
			}
		} else {
			// A directory row opens that directory; a file that fails to decode does nothing.
			loadfiles(myFile.getFilePath());
		}
	}

	SmallImageTask smallImageTask;

	/**
	 * Lists a folder, hands the list to the UI with progress 1, then builds thumbnails one by one
	 * with progress 0 so rows fill in gradually. A result of 1 means the folder was empty or
	 * unreadable.
	 */
	private class SmallImageTask extends AsyncTask<String, Integer, Integer> {

		ArrayList<MyFile> loadedFiles;

		String loadedPath;

		@Override
		protected void onPreExecute() {
			showDialog(LOAD_FILE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// A null or empty array both count as an empty folder.
			File[] files = new SortedDirList(new File(params[0])).litFile();
			if (files != null && files.length > 0) {
				ArrayList<MyFile> newFiles = new ArrayList<MyFile>();
				for (int i = 0; i < files.length; i++) {
					MyFile myFile = new MyFile();
					myFile.setFilePath(files[i].getAbsolutePath());
					myFile.setFile(files[i].isFile());
					myFile.setFileName(files[i].getName());
					newFiles.add(myFile);
				}
				// Saved on the task and only copied into the activity fields on the UI thread in
				// onProgressUpdate.
				loadedFiles = newFiles;
				loadedPath = params[0];
				publishProgress(1);
				// One options object is reused for every decode in the loop.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				options.inTempStorage = new byte[16 * 1024];
				// Cancellation is checked before each file and again after each thumbnail, so a
				// cancelled task stops without further updates.
				for (MyFile myFile : newFiles) {
					if (isCancelled()) {
						return null;
					}
					if (myFile.isFile) {
						Bitmap bitmap = BitmapFactory.decodeFile(myFile
								.getFilePath(), options);
						if (bitmap != null) {
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							// Scales the longer side to 48, e.g. a decoded 400x300 gives 48/400 =
							// 0.12 and a 48x36 thumbnail.
							int max = Math.max(width, height);
							// 缩略图最长边为48像素
							float scale = 48 / (float) max;
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0,
									width, height, matrix, true);
							// The source decode is freed once a separate scaled copy exists.
							if (resizeBitmap != bitmap) {
								bitmap.recycle();
							}
							if(resizeBitmap!=null){
								myFile.setBitmap(resizeBitmap);
								if (isCancelled()) {
									return null;
								}
								// 通知更新图片
								publishProgress(0);	
							}
						}
					}
				}

			} else {
				// 提示空文件夹
				return 1;
			}
			// Also reached when every file failed to decode; the listing itself was already shown.
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only progress 1 carries a new folder; both adapters are refreshed either way so
			// thumbnails appear as they are set.
			if (values[0] == 1) {
				myFiles = loadedFiles;
				currPath = loadedPath;
			}
			filesAdapter.notifyDataSetChanged();
			gridAdapter.notifyDataSetChanged();
			switch (values[0]) {
			case 1: // 数据载入完毕
				if (loadFileDialog != null && loadFileDialog.isShowing()) {
					loadFileDialog.dismiss();
				}
				pathview.setText(currPath);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (loadFileDialog != null && loadFileDialog.isShowing()) {
				loadFileDialog.dismiss();
			}
			// Only the empty-folder result shows a message; myFiles and currPath keep the previous
			// folder.
			if (result > 0) {
				// 空目录
				DalvonixTools.tolMessage(UploadActivity.this,
						R.string.empty_folder);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prevpath:
			// 返回上一级目录
			if (smallImageTask != null &&smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
				smallImageTask.cancel(true);
			}
			// Stops going up once the current path ends with the storage root, or before any
			// folder has loaded.
			if (currPath == null || currPath.endsWith(sdPath)) {
				// 到达顶层目录
				DalvonixTools.tolMessage(UploadActivity.this, R.string.top_path);
				return;
			}
			String filepath = new File(currPath).getParent();
			loadfiles(filepath);
			break;
		case R.id.changeView:
			// Swaps list and grid, setting the button icon to the mode it will switch to next.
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
			//上传图片
			String upload_email = email.getText().toString();
			// Checks run in order: empty email, no confirmed tags, then the email pattern, and
			// each stops the upload with its own message.
			if(StringUtil.isNull(upload_email)){
				//提示email不能为空
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			if(StringUtil.isNull(tag_text)){
				//提示tag
				DalvonixTools.tolMessage(this, R.string.tags_error);
				return;
			}
			//检验EMAIL
			if(!Regex.checkEmail(upload_email, 5)){
				//提示email错误
				DalvonixTools.tolMessage(this, R.string.email_error);
				return;
			}
			String upload_desc_text = upload_desc.getText().toString();
			String upload_src = upload_source_url.getText().toString();
			// The order of these five strings must match the params indexes read in UploadTask.
			new UploadTask().execute(upload_email,upload_desc_text,upload_src,tag_text,upload_path);
			break;
		case R.id.upload_tags:
			if (tagsAdapter != null) {
				showDialog(SHOW_TAGS);
			}
		}
	}
	
	/**
	 * Uploads the form fields and chosen image path off the UI thread; an empty reply counts as
	 * failure.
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
			if(uploadDialog!=null&&uploadDialog.isShowing()){
				uploadDialog.dismiss();
			}
			// Any non-empty reply is shown to the user as the server's message in a timed alert.
			if(StringUtil.isNull(result)){
				DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.uploaderr));
			}else{
				Message msg = handler.obtainMessage();
				msg.what = SHOW_ALERT;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Message codes for the handler, separate from the dialog ids above.
	 */
	private final int SHOW_ALERT = 1;
	private final int HIDE_ALERT = 2;
	
	AlertDialog alertMessageDialog;
	
	/**
	 * Runs on the thread that created the activity, so alerts can be requested from any callback.
	 */
	Handler handler=new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(
						UploadActivity.this).setMessage(
						(String)msg.obj).create();
				alertMessageDialog.show();
				// Each shown alert schedules its own dismissal three seconds later, which closes
				// the dialog held in alertMessageDialog at that moment.
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Grid view of myFiles; it and FilesAdapter must be refreshed together since both read the
	 * same list.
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
			// A file row shows its thumbnail, which stays null until SmallImageTask has built it;
			// directories use the folder icon.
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
	 * List view of the same myFiles list, using a different row layout and view ids.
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
	 * Row model; the bitmap is filled in later by SmallImageTask on its own thread.
	 */
	class MyFile {
		private String fileName;
		private String filePath;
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

	/**
	 * Fetches tags as a JSON array of objects with tag, value and cover strings, then downloads
	 * each cover image. Progress 0 means the list is ready, progress 1 that a cover arrived.
	 */
	private class TagsTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String url = "http://pics.example/tags";
			String result = HttpUtils.requestXML(url);
			AWLog.i("tags result:" + result);
			// With no reply no adapter is created, so the tags field stays inactive.
			if (result == null)
				return null;
			try {
				// A parse error partway leaves earlier entries in tags, and the catch skips the
				// adapter creation.
				JSONArray jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					DalvonixTags dalvonixTags = new DalvonixTags();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					dalvonixTags.setTag(jsonObject.getString("tag"));
					dalvonixTags.setValue(jsonObject.getString("value"));
					dalvonixTags.setCover(jsonObject.getString("cover"));
					tags.add(dalvonixTags);
				}
				// The adapter is created before any cover is downloaded, so rows first show
				// without icons.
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
			// Creating the adapter here, on the UI thread, is what enables the tags field's click.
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
	 * Null until TagsTask has parsed the tag list; onClick checks it before opening the dialog.
	 */
	TagsAdapter tagsAdapter;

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
				convertView = View
						.inflate(UploadActivity.this, R.layout.tagsitem, null);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.tags_icon);

			TextView child_text = (TextView) convertView
					.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView
					.findViewById(R.id.tags_check);
			// The checkbox only displays state; leaving it inert lets row taps reach the dialog's
			// list listener.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			DalvonixTags dalvonixTag = tags.get(position);
			child_icon.setImageBitmap(dalvonixTag.getBitmap());
			child_text.setText(dalvonixTag.getTag());
			tags_check.setChecked(dalvonixTag.isCheck());
			return convertView;
		}
	}
}
