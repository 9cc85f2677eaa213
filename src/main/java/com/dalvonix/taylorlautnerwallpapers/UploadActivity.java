/*
 * Lets the user browse external storage for an image, check its size, fill in email, description,
 * source and tags, and upload it. onCreate checks that storage is mounted, then starts
 * SmallImageTask for the storage root and TagsTask for the tag list. SmallImageTask fills myFiles,
 * which both the list and grid adapters read. Tapping an image that passes the size check advances
 * the flipper and records upload_path. The upload button validates the form and runs UploadTask,
 * whose result is shown through the handler as an alert that closes after three seconds.
 */
package com.dalvonix.taylorlautnerwallpapers;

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

import com.dalvonix.taylorlautnerwallpapers.data.DalvonixTags;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.DalvonixTools;
import com.dalvonix.taylorlautnerwallpapers.util.HttpUtils;
import com.dalvonix.taylorlautnerwallpapers.util.Regex;
import com.dalvonix.taylorlautnerwallpapers.util.SortedDirList;
import com.dalvonix.taylorlautnerwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    ProgressDialog loadFileDialog;
    ProgressDialog uploadDialog;
    ListView filesView;
    FilesAdapter filesAdapter;
    ImageView img1;
    ViewFlipper viewflipper;
    TextView pathview;
    /**
     * Replaced wholesale by each SmallImageTask's loadedFiles when that task publishes LOAD_FILE;
     * FilesAdapter, FilesGridAdapter and onItemClick all index into this list.
     */
    ArrayList<MyFile> myFiles = new ArrayList<MyFile>();
    /**
     * Filled by TagsTask on its background thread; each entry's isCheck flag is toggled in the
     * tags dialog and read when the dialog's OK button builds tag_text.
     */
    ArrayList<DalvonixTags> tags = new ArrayList<DalvonixTags>();
    TagsAdapter tagsAdapter;
    SmallImageTask smallImageTask;
    String sdPath;
    /**
     * Set by SmallImageTask only when a directory has at least one entry, so an empty folder
     * leaves the previous path in place.
     */
    String currPath;
    ImageView changeView;
    GridView filesgridView;
    FilesGridAdapter gridAdapter;
    String upload_path;
    EditText email;
    EditText upload_desc;
    EditText upload_source_url;
    TextView upload_tags;
    /**
     * Semicolon-joined values of the checked tags; stays empty until the tags dialog's OK button
     * is pressed, and upload validation rejects it while empty.
     */
    String tag_text = "";
    AlertDialog alertMessageDialog;
    /**
     * LOAD_FILE, SHOW_TAGS and UPLOAD_PIC are dialog ids for showDialog, while SHOW_ALERT and
     * HIDE_ALERT are handler message codes; LOAD_FILE and SHOW_ALERT share the value 1 but never
     * meet in the same switch.
     */
    private final int LOAD_FILE = 1;
    private final int SHOW_TAGS = 2;
    private final int UPLOAD_PIC = 3;
    private final int SHOW_ALERT = 1;
    private final int HIDE_ALERT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(R.layout.upload_image_select);
        this.findViewById(R.id.prevpath).setOnClickListener(this);
        changeView = (ImageView) this.findViewById(R.id.changeView);
        changeView.setOnClickListener(this);
        email = (EditText) this.findViewById(R.id.email);
        upload_desc = (EditText) this.findViewById(R.id.upload_desc);
        upload_source_url = (EditText) this.findViewById(R.id.upload_source_url);
        upload_tags = (TextView) this.findViewById(R.id.upload_tags);
        upload_tags.setOnClickListener(this);
        pathview = (TextView) this.findViewById(R.id.pathview);
        this.findViewById(R.id.dirctory).setOnClickListener(this);
        this.findViewById(R.id.upload_pic).setOnClickListener(this);
        viewflipper = (ViewFlipper) this.findViewById(R.id.viewflipper);
        img1 = (ImageView) this.findViewById(R.id.img1);
        filesView = (ListView) findViewById(R.id.files);
        filesAdapter = new FilesAdapter();
        filesView.setAdapter(filesAdapter);
        filesView.setOnItemClickListener(this);

        filesgridView = (GridView) findViewById(R.id.filesgrid);
        gridAdapter = new FilesGridAdapter();
        filesgridView.setAdapter(gridAdapter);
        filesgridView.setOnItemClickListener(this);

        // Without mounted storage the only path is a dialog whose button finishes the activity, so
        // no listing or tag fetch is started.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            new AlertDialog.Builder(this).setIcon(R.drawable.sdcard)
                    .setTitle(R.string.check_sdcard)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        } else {
            sdPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            // Starts at the storage root; onClick's prevpath stops climbing once currPath ends
            // with this root.
            loadfiles(sdPath);
            new TagsTask().execute("");
        }
    }

    /**
     * Each call creates a new task and overwrites smallImageTask. onItemClick and the prevpath
     * button cancel a running one first, so only the newest listing publishes into myFiles.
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
        case LOAD_FILE:
            dialog = loadFileDialog = new ProgressDialog(this);
            loadFileDialog.setMessage(getString(R.string.load_data));
            loadFileDialog.setIndeterminate(true);
            loadFileDialog.setCancelable(true);
            break;
        case SHOW_TAGS:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.tags_title)
                    .setSingleChoiceItems(tagsAdapter, -1,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // which is the row index in tagsAdapter, and that adapter
                                    // reads the same tags list, so the index maps directly.
                                    DalvonixTags at = tags.get(which);
                                    if (at.isCheck()) {
                                        at.setCheck(false);
                                        tagsAdapter.notifyDataSetChanged();
                                    } else {
                                        // Unchecking is always allowed, but checking is capped at
                                        // three: with three tags already checked, tapping a fourth
                                        // shows the tags_choose_more message and leaves it
                                        // unchecked.
                                        int count = 0;
                                        for (DalvonixTags aTags : tags) {
                                            if (aTags.isCheck()) {
                                                count++;
                                            }
                                        }
                                        if (count >= 3) {
                                            DalvonixTools.tolMessage(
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
                                // This button only closes the dialog; the checks made in it stay
                                // on the DalvonixTags objects and are not written to tag_text.
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }

                            })
                    .setNegativeButton(R.string.alert_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // With checked tags of value a and b and names A and B,
                                    // sendText becomes "a;b;" and showText "A,B,", trailing
                                    // separators included. If nothing is checked, tag_text becomes
                                    // empty.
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
            dialog = uploadDialog = new ProgressDialog(this);
            uploadDialog.setMessage(getString(R.string.uploading));
            uploadDialog.setIndeterminate(true);
            uploadDialog.setCancelable(true);
            break;

        }
        return dialog;
    }

    /**
     * Serves both the list and the grid, since both adapters use the position as an index into
     * myFiles.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Stops thumbnail loading before either decoding a full preview or starting a new listing.
        if (smallImageTask != null
                && smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
            smallImageTask.cancel(true);
        }
        MyFile myFile = myFiles.get(position);
        if (myFile.isFile) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A sample size of 4 decodes a quarter of each dimension, so the preview uses about a
            // sixteenth of the pixels.
            opts.inSampleSize = 4;
            opts.inTempStorage = new byte[16 * 1024];
            Bitmap bi = BitmapFactory.decodeFile(
                    myFile.getFilePath(), opts);
            if (bi != null) {
                // decoded at a quarter of the size, so scale back up to the original dimensions
                long w = (bi.getWidth()*4);
                // For example, a sampled 200x300 bitmap gives 800x1200 and passes the check, while
                // 60x100 gives 240x400 and is rejected because the width is below 320.
                long h = (bi.getHeight()*4);
                // i is only logged; as long division it truncates, so 800/1200 gives 0.
                long i = w/h;
                AWLog.i("w:"+w+">>>h:"+h+">>>scale:"+i);
                // Accepted images have a width from 320 to 1200 and a height from 480 to 1200. A
                // rejected bitmap is recycled at once and the error goes through the handler as a
                // timed alert.
                if (w < 320 || h < 480 || w > 1200 || h > 1200
                        ) {
                    bi.recycle();
                    Message msg = handler.obtainMessage();
                    msg.what = SHOW_ALERT;
                    msg.obj = getString(R.string.pic_size_error);
                    handler.sendMessage(msg);
                } else {
                    // Only an accepted image advances the flipper and sets upload_path. A file
                    // that fails to decode leaves bi null, and nothing happens.
                    viewflipper.showNext();
                    upload_path = myFile.getFilePath();
                    img1.setImageBitmap(bi);
                }
            }
        } else {
            loadfiles(myFile.getFilePath());
        }
    }

    /**
     * SHOW_ALERT builds a fresh dialog with msg.obj as its text and posts HIDE_ALERT 3000 ms
     * later. HIDE_ALERT dismisses whatever dialog alertMessageDialog holds at that moment.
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

    /**
     * One listing entry. bitmap is set only for files, and only after SmallImageTask has made the
     * thumbnail, so it is null until then. The adapters read isFile directly instead of through
     * the getter.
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
     * Works in two phases. It first lists the directory and publishes the entries so names appear,
     * then decodes a thumbnail for each file, publishing after each one.
     */
    private class SmallImageTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Kept separate from myFiles until LOAD_FILE is published, so the UI keeps showing the old
         * listing while the new one is built.
         */
        private ArrayList<MyFile> loadedFiles = new ArrayList<MyFile>();

        @Override
        protected void onPreExecute() {
            showDialog(LOAD_FILE);
        }

        @Override
        protected Integer doInBackground(String... params) {
            SortedDirList sdl = new SortedDirList(
                    new File(params[0]));
            File[] files = sdl.litFile();
            // A null or empty listing skips everything, leaves currPath and myFiles as they were,
            // and returns 1, which onPostExecute reports as an empty folder.
            if (files != null && files.length > 0) {
                currPath = params[0];
                loadedFiles.clear();
                for (int i = 0; i < files.length; i++) {
                    MyFile myFile = new MyFile();
                    myFile.setFilePath(files[i].getAbsolutePath());
                    myFile.setFile(files[i].isFile());
                    myFile.setFileName(files[i].getName());
                    loadedFiles.add(myFile);
                }
                // Hands the entries to the UI thread before any thumbnail work; onProgressUpdate
                // swaps myFiles and dismisses the loading dialog on this value.
                this.publishProgress(LOAD_FILE);
                for (MyFile myFile : loadedFiles) {
                    // Checked once per entry, so a cancel from onItemClick or prevpath stops the
                    // loop between decodes. A cancelled AsyncTask calls onCancelled instead of
                    // onPostExecute.
                    if (this.isCancelled())
                        return null;
                    if (myFile.isFile) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 4;
                        opts.inTempStorage = new byte[16 * 1024];
                        Bitmap ori = BitmapFactory.decodeFile(
                                myFile.getFilePath(), opts);
                        if (ori != null) {
                            int width = ori.getWidth();
                            int height = ori.getHeight();
                            int newWidth = 48;
                            int oldHigh = Math.max(width, height);
                            // The longer side is scaled to 48: a sampled 400x600 image gives
                            // 48/600 = 0.08 and a 32x48 thumbnail.
                            float scale = ((float) newWidth) / oldHigh;
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            Bitmap ret = Bitmap.createBitmap(ori, 0, 0, width,
                                    height, matrix, true);
                            // Only the small copy is kept on MyFile; the sampled decode is freed
                            // right away, unless createBitmap handed it back as the copy.
                            if (ret != ori) {
                                ori.recycle();
                            }
                            if (ret != null) {
                                myFile.setBitmap(ret);
                                if (this.isCancelled())
                                    return null;
                                // Progress 0 only refreshes the adapters. The thumbnail was set on
                                // a MyFile that myFiles already shares, so the new icon shows up.
                                this.publishProgress(0);
                            }
                        }
                    }
                }
                return 0;
            } else {
                return 1;
            }

        }

        protected void onProgressUpdate(Integer... values) {
            if (values[0] == LOAD_FILE) {
                // myFiles now refers to the same list object as loadedFiles, which is why
                // thumbnails set later in doInBackground reach the adapters without copying.
                myFiles = loadedFiles;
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

        @Override
        protected void onPostExecute(Integer res) {
            if (loadFileDialog != null && loadFileDialog.isShowing()) {
                loadFileDialog.dismiss();
            }
            // Only the empty-directory path returns a positive value; a finished listing returns
            // 0.
            if (res > 0)
                DalvonixTools.tolMessage(UploadActivity.this, R.string.empty_folder);
        }
    }

    /**
     * Row adapter for the list mode; it differs from FilesGridAdapter only in its layout and view
     * ids.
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
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a row only when needed.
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
                // Before its thumbnail is ready a file's bitmap is null, which leaves the icon
                // empty until a later refresh.
                child_icon.setImageBitmap(file.getBitmap());
            } else {
                child_icon.setImageResource(R.drawable.directory);
            }
            child_text.setText(file.getFileName());
            return convertView;
        }
    }

    /**
     * Grid version of FilesAdapter over the same myFiles list, so switching modes needs no reload.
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
            return (long) position;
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

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.prevpath:
            if (smallImageTask != null
                    && smallImageTask.getStatus() == AsyncTask.Status.RUNNING) {
                smallImageTask.cancel(true);
            }
            // currPath is null until some directory has listed at least one entry. Once it ends
            // with the storage root, going up is refused.
            if (currPath == null || currPath.endsWith(sdPath)) {
                DalvonixTools.tolMessage(this, R.string.top_path);
            } else {
                // Loads the parent of the directory currently shown; the new task sets currPath
                // again only if that parent lists at least one entry.
                loadfiles(new File(currPath).getParent());
            }
            break;
        case R.id.changeView:
            // Only one of the two views is visible at a time, and the button icon shows the mode a
            // tap will switch to.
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
            // Advances the flipper to its next child, away from the upload form shown after an
            // image is picked.
            viewflipper.showNext();
            break;
        case R.id.upload_pic:
            // The checks run in order: empty email, empty tag_text, then the email format check
            // through Regex.checkEmail. The first failure shows its message and stops the upload.
            String emailtext = email.getText().toString();
            if (StringUtil.isNull(emailtext)) {
                DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
                return;
            } else if (StringUtil.isNull(tag_text)) {
                DalvonixTools.tolMessage(UploadActivity.this, R.string.tags_error);
                return;
            } else if (!Regex.checkEmail(emailtext,5)) {
                DalvonixTools.tolMessage(UploadActivity.this, R.string.email_error);
                return;
            } else {
                String description = upload_desc.getText().toString();
                String source = upload_source_url.getText().toString();
                // The argument order must match the indices UploadTask passes to
                // HttpUtils.uploadImage.
                new UploadTask().execute(emailtext,description,source,tag_text,upload_path);
            }
            break;
        case R.id.upload_tags:
            // The tags dialog needs the adapter that TagsTask creates after parsing the tag list,
            // so taps before that are ignored.
            if (tagsAdapter == null) {
                break;
            }
            showDialog(SHOW_TAGS);
            break;
        }
    }
    
    /**
     * Shows the upload progress dialog, sends the form to the upload endpoint through
     * HttpUtils.uploadImage off the UI thread, and then reports the returned text.
     */
    class UploadTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            showDialog(UPLOAD_PIC);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = "http://pics.wallpaper-host.example/uploadimg2.php";
            return HttpUtils.uploadImage(url,params[0],params[1],params[2],params[3],params[4]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (uploadDialog != null && uploadDialog.isShowing()) {
                uploadDialog.dismiss();
            }
            // An empty or null response shows the uploaderr message. Any other text is shown as is
            // in the handler's three-second alert.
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
     * Feeds the single-choice list in the tags dialog from the shared tags list, showing each
     * tag's cover, name and check state.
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
            return (long) position;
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
            // Keeps the checkbox from taking taps and focus, so a tap reaches the dialog's item
            // listener, which toggles isCheck and refreshes the list.
            tags_check.setClickable(false);
            tags_check.setFocusable(false);
            DalvonixTags file = tags.get(position);
            // The cover is null until TagsTask has downloaded it; each download triggers a
            // refresh.
            child_icon.setImageBitmap(file.getBitmap());
            child_text.setText(file.getTag());
            tags_check.setChecked(file.isCheck());
            return convertView;
        }
    }

    /**
     * Fetches the tag list as JSON, builds DalvonixTags entries, creates the adapter, then
     * downloads each cover and refreshes after each one.
     */
    private class TagsTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            String url = "http://pics.wallpaper-host.example/tags";
            String result = HttpUtils.requestXML(url);
            AWLog.i("tags result:"+result);
            // With no response, no entries are added and tagsAdapter stays null, so the tags field
            // ignores taps.
            if(result==null)
                return null;
            try {
                // Expects an array of objects, each with string fields tag, value and cover. A
                // missing field throws JSONException, which ends parsing and skips the cover
                // downloads; entries added before the failure stay in tags, but no adapter is
                // created.
                JSONArray ja = new JSONArray(result);
                for (int i = 0; i < ja.length(); i++) {
                    DalvonixTags dalvonixTags = new DalvonixTags();
                    JSONObject jb = ja.getJSONObject(i);
                    dalvonixTags.setTag(jb.getString("tag"));
                    dalvonixTags.setValue(jb.getString("value"));
                    dalvonixTags.setCover(jb.getString("cover"));
                    tags.add(dalvonixTags);
                }
                // Publishing 0 creates the adapter before any cover download, so the tags can be
                // chosen while covers are still loading.
                this.publishProgress(0);
                for (DalvonixTags aTags : tags) {
                    // Covers are fetched one at a time, in list order, each followed by a refresh.
                    aTags.setBitmap(HttpUtils.downloadBitmap(aTags.getCover()));
                    this.publishProgress(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
            case 0:
                // The adapter is only created here, so progress value 1 always comes after it
                // exists.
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
