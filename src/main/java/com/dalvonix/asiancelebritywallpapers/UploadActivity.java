/*
 * Lets the user browse external storage for an image, check its pixel size, choose up to three
 * tags fetched from a server, and upload the image with an email, description and source.
 * SmallImageTask lists a directory off the UI thread and publishes the entries into the shared
 * myFiles list. It then fills in 48-pixel thumbnails, which both the list and the grid adapters
 * render. TagsTask fills the shared tags list and creates tagsAdapter, which must exist before the
 * tags dialog can open. Accepting an image flips to the form and records upload_path, and
 * UploadTask sends the fields and shows the reply through the handler's timed alert.
 */
package com.dalvonix.asiancelebritywallpapers;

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

import com.dalvonix.asiancelebritywallpapers.data.DalvonixTags;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.DalvonixTools;
import com.dalvonix.asiancelebritywallpapers.util.HttpUtils;
import com.dalvonix.asiancelebritywallpapers.util.Regex;
import com.dalvonix.asiancelebritywallpapers.util.SortedDirList;
import com.dalvonix.asiancelebritywallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the item listener for both file views and the click listener for every button
 * wired in onCreate, so onItemClick and onClick dispatch on the source view.
 */
public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * The most recent directory-loading task, kept so that a new navigation or item click can
     * cancel a load that is still producing thumbnails.
     */
    SmallImageTask smallImageTask;
    FilesAdapter filesAdapter;
    FilesGridAdapter gridAdapter;
    ListView filesView;
    GridView filesgridView;
    EditText email, upload_desc, upload_source_url;
    ViewFlipper viewflipper;
    ImageView img1, changeView;
    TextView upload_tags, pathview;
    ProgressDialog loadFileDialog;
    ProgressDialog uploadDialog;
    /**
     * Entries of the directory shown now, shared by both file adapters; only
     * SmallImageTask.onProgressUpdate replaces them, on the UI thread.
     */
    ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
    TagsAdapter tagsAdapter;
    /**
     * Tags fetched by TagsTask; each entry's check flag records whether the user selected it in
     * the tags dialog.
     */
    ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
    /**
     * Absolute path of the storage root; the prevpath button refuses to go up from any path ending
     * with it.
     */
    String sdPath;
    /**
     * The directory whose listing was last loaded; it is set only when the directory has entries,
     * so an empty folder leaves the previous path in place.
     */
    String currPath;
    /**
     * Path of the image last accepted in onItemClick, passed as the final upload argument.
     */
    String upload_path;
    /**
     * Tag values sent with the upload, each followed by a semicolon, e.g. chosen values a and b
     * give "a;b;". It stays empty until the tags dialog is confirmed with a selection, and while
     * it is empty the upload is refused.
     */
    String tag_text = "";
    /**
     * Dialog ids for showDialog and onCreateDialog.
     */
    private final int LOAD_FILE = 1;
    private final int SHOW_TAGS = 2;
    private final int UPLOAD_PIC = 3;
    /**
     * Handler message codes; they reuse the numbers of the dialog ids, but they are read from
     * msg.what, which is a separate space.
     */
    private final int SHOW_ALERT = 1;
    private final int HIDE_ALERT = 2;
    /**
     * The alert the handler showed last; HIDE_ALERT dismisses whatever this field refers to when
     * it fires.
     */
    AlertDialog alertMessageDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this call precedes
        // setContentView.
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
        // Without mounted storage there is nothing to browse, so no task starts and the dialog's
        // only button finishes the activity.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            new AlertDialog.Builder(UploadActivity.this).setIcon(
                    R.drawable.sdcard).setTitle(R.string.check_sdcard)
                    .setPositiveButton(R.string.sure,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    finish();
                                }
                            }).show();
        } else {
            // Browsing starts at the storage root, and the tags are fetched once, alongside the
            // first listing; TagsTask ignores its argument.
            sdPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            loadfiles(sdPath);
            new TagsTask().execute("");
        }

    }

    /**
     * Each call starts a fresh task and overwrites smallImageTask; cancelling an older task is
     * done by the callers onItemClick and the prevpath button.
     */
    private void loadfiles(String path) {
        AWLog.i("load path :" + path);
        smallImageTask = new SmallImageTask();
        smallImageTask.execute(path);

    }

    /**
     * The framework creates each dialog once per id and reuses it for later showDialog calls, so
     * the progress dialog fields are assigned only here.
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
            dialog = new AlertDialog.Builder(UploadActivity.this)
                    .setTitle(R.string.tags_title)
                    .setSingleChoiceItems(tagsAdapter, -1,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                    // which is the row index, and it matches the order of tags
                                    // because the adapter reads straight from that list.
                                    DalvonixTags at = tags.get(which);
                                    if (at.isCheck()) {
                                        at.setCheck(false);
                                        tagsAdapter.notifyDataSetChanged();
                                    } else {

                                        // Selection is capped at three tags. For example, with
                                        // three checked, tapping a checked row still unchecks it,
                                        // but tapping an unchecked row only shows the message.
                                        int count = 0;

                                        for (DalvonixTags aTags : tags) {
                                            if (aTags.isCheck()) {
                                                count++;
                                            }
                                        }
                                        if (count >= 3) {
                                            DalvonixTools.tolMessage(UploadActivity.this,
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

                                    // Walks tags in list order and builds both the value string
                                    // sent to the server and the display text, each entry followed
                                    // by a separator. Labels X and Y therefore show as "X,Y,".
                                    // With nothing checked, tag_text becomes empty.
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
     * List presentation of myFiles. A file shows its thumbnail, which is null until SmallImageTask
     * has decoded it, and a directory shows a folder icon.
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

            // Rows are recycled, so every call sets both the icon and the text for either kind of
            // entry.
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
     * Grid counterpart of FilesAdapter over the same myFiles list; only the layout and view ids
     * differ, so each notify keeps both views in step.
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
     * Rows for the tags dialog, read directly from tags; the icon is the downloaded cover, which
     * stays null until TagsTask reaches that tag.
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
            // The checkbox only displays state; making it unclickable and unfocusable lets taps
            // reach the row, where the dialog's item listener toggles the flag and a redraw shows
            // it.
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
     * Shared by the list and the grid; position indexes myFiles, which both adapters present in
     * the same order.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // A running load is cancelled whether the user opens a folder or picks an image, so its
        // thumbnails stop arriving after the choice.
        if (smallImageTask != null) {
            if (smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
                smallImageTask.cancel(true);
            }
        }

        MyFile myFile = myFiles.get(position);
        if (myFile.isFile) {
            // This is the same quarter-size decode used for thumbnails, which keeps memory down;
            // the size check below multiplies the sample factor back in.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inTempStorage = new byte[16 * 1024];
            Bitmap bitmap = BitmapFactory.decodeFile(myFile.getFilePath(),
                    options);
            if (bitmap != null) {

                // decoded at 1/4 size, so scale back up to the original dimensions
                long w = bitmap.getWidth() * 4;
                long h = bitmap.getHeight() * 4;
                long scale = w / h;
                AWLog.i("w:" + w + ">>>h:" + h + ">>>scale:" + scale);
                // Accepted sizes are 320 to 1200 wide and 480 to 1200 high, judged on the decoded
                // size times four. A 1000 by 1500 image decodes to 250 by 375, estimates back to
                // 1000 by 1500, and is refused because 1500 exceeds 1200.
                if (w < 320 || h < 480 || w > 1200 || h > 1200) {
                    bitmap.recycle();
                    Message msg=handler.obtainMessage();
                    msg.what = SHOW_ALERT;
                    msg.obj = getString(R.string.pic_size_error);
                    handler.sendMessage(msg);
                } else {
                    // The flip to the form and the new upload_path happen only for an accepted
                    // image; a refused image leaves upload_path unchanged.
                    viewflipper.showNext();
                    upload_path = myFile.getFilePath();
                    img1.setImageBitmap(bitmap);
                }

            }
        } else {
            // A directory loads in place; currPath changes only if that directory has entries.
            loadfiles(myFile.getFilePath());
        }

    }

    /**
     * Lists one directory in two phases. First it builds the entry list and publishes 1, so the UI
     * swaps it into myFiles; then it decodes thumbnails one by one and publishes 0 after each to
     * redraw. A result of 1 means nothing was listed.
     */
    private class SmallImageTask extends
            AsyncTask<String, Integer, Integer> {

        /**
         * Entries are gathered here rather than in myFiles, so the background thread never changes
         * the list the adapters read. After the copy on progress 1, both lists hold the same
         * MyFile objects, so bitmaps set later appear on the next redraw.
         */
        private final ArrayList<MyFile> loadedFiles = new ArrayList<MyFile>();

        protected void onPreExecute() {

            showDialog(LOAD_FILE);
        }

        @Override
        protected Integer doInBackground(String... params) {

            // A null or empty listing both count as an empty folder, leaving myFiles and currPath
            // as they were.
            File[] files = new SortedDirList(new File(params[0])).litFile();
            if (files != null && files.length > 0) {
                currPath = params[0];
                for (int i = 0; i < files.length; i++) {
                    MyFile myFile = new MyFile();
                    myFile.setFilePath(files[i].getAbsolutePath());
                    myFile.setFile(files[i].isFile());
                    myFile.setFileName(files[i].getName());
                    loadedFiles.add(myFile);
                }
                publishProgress(1);
                // Thumbnails are decoded at a quarter of each side to limit memory, then scaled to
                // 48 pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                options.inTempStorage = new byte[16 * 1024];
                for (MyFile file : loadedFiles) {

                    // The task checks for cancellation before each entry and again after each
                    // thumbnail, so a cancelled load stops decoding and publishing. A cancelled
                    // AsyncTask gets onCancelled rather than onPostExecute.
                    if (this.isCancelled()) {
                        return null;
                    }
                    if (file.isFile) {
                        Bitmap bitmap = BitmapFactory.decodeFile(
                                file.getFilePath(), options);
                        // Files BitmapFactory cannot decode, such as non-images, keep a null
                        // bitmap.
                        if (bitmap == null)
                            continue;
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int newWidth = 48;
                        int newHeight = 48;
                        // Both scales divide by the longer side, so the aspect ratio holds and the
                        // longer side becomes 48: a 400 by 300 decode scales by 0.12 to 48 by 36.
                        float scaleW = (float) newWidth
                                / (float) Math.max(width, height);
                        float scaleH = (float) newHeight
                                / (float) Math.max(width, height);
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleW, scaleH);
                        Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width,
                                height, matrix, true);
                        // The quarter-size decode is no longer needed once the 48-pixel copy
                        // exists, unless it is that copy.
                        if (newbm != bitmap) {
                            bitmap.recycle();
                        }
                        if (newbm != null) {
                            file.setBitmap(newbm);
                            if (this.isCancelled()) {
                                return null;
                            }
                            // Progress 0 only triggers a redraw; the list itself is not touched.
                            publishProgress(0);
                        }
                    }
                }

            } else {
                // Tells onPostExecute that the folder was empty.
                return 1;
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // This runs on the UI thread, so replacing myFiles here cannot race with the adapters
            // reading it.
            if (values[0] == 1) {
                myFiles.clear();
                myFiles.addAll(loadedFiles);
            }
            filesAdapter.notifyDataSetChanged();
            gridAdapter.notifyDataSetChanged();

            // The first publication closes the loading dialog and shows the new path; later ones
            // only redraw.
            switch (values[0]) {
            case 1:
                if (loadFileDialog != null && loadFileDialog.isShowing()) {
                    loadFileDialog.dismiss();
                }
                pathview.setText(currPath);
                break;

            }

        }

        /**
         * The dismiss here covers an empty listing, where onProgressUpdate never ran; a positive
         * result is that empty-folder case.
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

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.prevpath:
            if (smallImageTask != null) {
                if (smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
                    smallImageTask.cancel(true);
                }
            }
            // Upward navigation stops at the storage root, tested with endsWith on the root path.
            // A null currPath, meaning no listing has loaded yet, is treated the same way.
            if (currPath == null || currPath.endsWith(sdPath)) {
                DalvonixTools.tolMessage(this, R.string.top_path);
            } else {
                File file = new File(currPath);
                loadfiles(file.getParent());
            }
            break;
        case R.id.upload_tags:

            // tagsAdapter is null until TagsTask has parsed the tag list, and it stays null if the
            // request or the parse fails, so the dialog is refused with a loading message.
            if (tagsAdapter == null) {
                DalvonixTools.tolMessage(this, R.string.load_data);
                break;
            }
            showDialog(SHOW_TAGS);
            break;
        case R.id.upload_pic:
            // The checks run in order: empty email, no tags chosen, then the email format through
            // Regex.checkEmail. The first failure shows its message and stops the upload.
            String emailtext = email.getText().toString();
            if (StringUtil.isNull(emailtext)) {
                DalvonixTools.tolMessage(this, R.string.email_error);
                break;
            }
            if (StringUtil.isNull(tag_text)) {
                DalvonixTools.tolMessage(this, R.string.tags_error);
                break;
            }

            if (!Regex.checkEmail(emailtext, 5)) {
                DalvonixTools.tolMessage(this, R.string.email_error);
                break;
            }

            String description = upload_desc.getText().toString();
            String source = upload_source_url.getText().toString();

            // The arguments are positional, and UploadTask passes them on in this order to
            // HttpUtils.uploadImage.
            new UploadTask().execute(emailtext, description, source, tag_text,
                    upload_path);
            break;

        // Advances the flipper, the same call that runs when an image is accepted.
        case R.id.dirctory:
            viewflipper.showNext();
            break;
        case R.id.changeView:
            // Only one of the list and the grid is visible at a time; the icon shows the layout
            // the next tap will switch to.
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
        }

    }

    /**
     * Fetches the tag list once and publishes 0 after parsing, which creates the adapter. Then it
     * downloads each cover and publishes 1 after each so the dialog redraws.
     */
    private class TagsTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {

            String url = "http://pics.wallpaper-host.example/tags";
            String result = HttpUtils.requestXML(url);
            AWLog.i("tags result:" + result);
            // With no response, tags stay empty and tagsAdapter stays null, so the tags button
            // keeps refusing.
            if (result == null)
                return null;

            try {
                // Each element needs tag, value and cover strings. A missing key throws
                // JSONException, which ends the parse: tags added so far stay in the list, but no
                // adapter is created.
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); i++) {
                    DalvonixTags dalvonixTags = new DalvonixTags();
                    JSONObject jb = (JSONObject) ja.getJSONObject(i);
                    dalvonixTags.setTag(jb.getString("tag"));
                    dalvonixTags.setValue(jb.getString("value"));
                    dalvonixTags.setCover(jb.getString("cover"));
                    tags.add(dalvonixTags);
                }
                publishProgress(0);
                for (DalvonixTags aTags : tags) {

                    // Covers download one at a time after the adapter exists, so the dialog can
                    // open while some icons are still null.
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
     * One entry of a directory listing; bitmap holds the 48-pixel thumbnail and is null for
     * directories and for files that could not be decoded.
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
     * Sends the five form values in order: email, description, source, tag values and image path.
     */
    class UploadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

            /* Create a dialog to display to the user while loading */
            showDialog(UPLOAD_PIC);
        }

        @Override
        protected String doInBackground(String... params) {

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
            // A reply that StringUtil.isNull rejects counts as failure; any other reply is shown
            // as it stands in the timed alert.
            if (StringUtil.isNull(result)) {
                DalvonixTools.tolMessage(UploadActivity.this,
                        getString(R.string.uploaderr));
            } else {
                Message msg=handler.obtainMessage();
                msg.what = SHOW_ALERT;
                msg.obj = result;
                handler.sendMessage(msg);

            }

        }

    }
    
    /**
     * Shows a message in an alert and closes it three seconds later by posting HIDE_ALERT to
     * itself. The handler is created with the activity, so it handles messages on that thread's
     * looper.
     */
    Handler handler = new Handler() {
        
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
            
            case SHOW_ALERT:
                
                alertMessageDialog = new AlertDialog.Builder(
                        UploadActivity.this).setMessage((String) msg.obj).create();
                alertMessageDialog.show();
                handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
                break;
            
            case HIDE_ALERT:
                
                alertMessageDialog.dismiss();
                break;
            
            }
        };
    };

}
