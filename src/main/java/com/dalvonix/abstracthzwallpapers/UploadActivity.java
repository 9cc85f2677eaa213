package com.dalvonix.abstracthzwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.abstracthzwallpapers.util.AWLog;
import com.dalvonix.abstracthzwallpapers.util.DalvonixTools;
import com.dalvonix.abstracthzwallpapers.util.HttpUtils;
import com.dalvonix.abstracthzwallpapers.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload form: a picture from the system's image picker, an email, a description, a source
 * URL and at most three of the server's tags.
 */
public class UploadActivity extends Activity implements View.OnClickListener {

	private static final int PICK_IMAGE = 1;
	private final int SHOW_TAGS = 2, UPLOAD_PIC = 3;
	private final int SHOW_ALERT = 1, HIDE_ALERT = 2;

	EditText upload_desc, email, upload_source_url;
	TextView upload_tags;
	Button dirctory;
	ArrayList<Tag> tags = new ArrayList<Tag>();
	TagsAdapter tagsAdapter = new TagsAdapter();
	ProgressDialog uploadDialog;
	AlertDialog alertMessageDialog;
	Uri upload_uri;
	String tag_text = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		dirctory = (Button) findViewById(R.id.dirctory);
		dirctory.setOnClickListener(this);
		email = (EditText) findViewById(R.id.email);
		upload_desc = (EditText) findViewById(R.id.upload_desc);
		upload_source_url = (EditText) findViewById(R.id.upload_source_url);
		upload_tags = (TextView) findViewById(R.id.upload_tags);
		upload_tags.setOnClickListener(this);
		findViewById(R.id.upload_pic).setOnClickListener(this);
		new TagsTask().execute("");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dirctory:
			Intent it = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(it, PICK_IMAGE);
			break;
		case R.id.upload_tags:
			showDialog(SHOW_TAGS);
			break;
		case R.id.upload_pic:
			String emailtext = email.getText().toString();
			if (StringUtil.isNull(emailtext)) {
				DalvonixTools.tolMessage(this, getString(R.string.email_error));
				return;
			}
			if (StringUtil.isNull(tag_text)) {
				DalvonixTools.tolMessage(this, getString(R.string.tags_error));
				return;
			}
			if (!Patterns.EMAIL_ADDRESS.matcher(emailtext).matches()) {
				DalvonixTools.tolMessage(this, getString(R.string.email_error));
				return;
			}
			new UploadTask().execute(emailtext, upload_desc.getText().toString(),
					upload_source_url.getText().toString(), tag_text);
			break;
		}
	}

	/**
	 * The picked picture is decoded at a quarter of its size; its size times 4 must be 320 to 1200
	 * pixels wide and 480 to 1200 pixels high.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Uri uri = data.getData();
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 4;
			InputStream in = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in, null, opt);
			in.close();
		} catch (IOException e) {
			AWLog.e(e.getMessage());
		}
		if (bitmap == null) {
			DalvonixTools.tolMessage(this, getString(R.string.change_one));
			return;
		}
		long w = bitmap.getWidth() * 4;
		long h = bitmap.getHeight() * 4;
		AWLog.i("w:" + w + ">>>h:" + h);
		if (w < 320 || h < 480 || w > 1200 || h > 1200) {
			bitmap.recycle();
			Message msg = handler.obtainMessage();
			msg.what = SHOW_ALERT;
			msg.obj = getString(R.string.pic_size_error);
			handler.sendMessage(msg);
		} else {
			upload_uri = uri;
			dirctory.setText(uri.getLastPathSegment());
			bitmap.recycle();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SHOW_TAGS:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.tags_title)
					.setSingleChoiceItems(tagsAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Tag at = tags.get(which);
									if (at.check) {
										at.check = false;
									} else {
										int count = 0;
										for (Tag aTag : tags) {
											if (aTag.check)
												count++;
										}
										// At most three tags may be checked; unchecking is always
										// allowed.
										if (count >= 3) {
											DalvonixTools.tolMessage(UploadActivity.this, getString(R.string.tags_choose_more));
											return;
										}
										at.check = true;
									}
									tagsAdapter.notifyDataSetChanged();
								}
							})
					.setPositiveButton(R.string.alert_cancel, null)
					.setNegativeButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The values are sent as a list ending in ";", the names are
									// shown as a list ending in ",".
									StringBuffer sendText = new StringBuffer();
									StringBuffer showText = new StringBuffer();
									for (Tag at : tags) {
										if (at.check) {
											sendText.append(at.value).append(";");
											showText.append(at.tag).append(",");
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

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ALERT:
				alertMessageDialog = new AlertDialog.Builder(UploadActivity.this)
						.setMessage((String) msg.obj).create();
				alertMessageDialog.show();
				// The alert closes by itself three seconds after it is shown.
				handler.sendEmptyMessageDelayed(HIDE_ALERT, 3000);
				break;
			case HIDE_ALERT:
				alertMessageDialog.dismiss();
				break;
			}
		};
	};

	class Tag {
		String tag, value, cover;
		Bitmap bitmap;
		boolean check;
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
			ImageView tags_icon = (ImageView) convertView.findViewById(R.id.tags_icon);
			TextView tags_text = (TextView) convertView.findViewById(R.id.tags_text);
			CheckBox tags_check = (CheckBox) convertView.findViewById(R.id.tags_check);
			// The checkbox only shows the state, so taps reach the dialog's item handler.
			tags_check.setClickable(false);
			tags_check.setFocusable(false);
			Tag tag = tags.get(position);
			tags_icon.setImageBitmap(tag.bitmap);
			tags_text.setText(tag.tag);
			tags_check.setChecked(tag.check);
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
			String url = "http://images.example/uploadimg2.php";
			InputStream picture = null;
			try {
				if (upload_uri != null)
					picture = getContentResolver().openInputStream(upload_uri);
			} catch (FileNotFoundException e) {
				AWLog.e(e.getMessage());
			}
			// Parameter order is email, description, source and tags, as in onClick.
			return HttpUtils.uploadImage(url, params[0], params[1], params[2], params[3], picture);
		}

		@Override
		protected void onPostExecute(String result) {
			if (uploadDialog != null && uploadDialog.isShowing()) {
				uploadDialog.dismiss();
			}
			// An empty reply counts as a failed upload; any other reply is shown as the server's
			// message.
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

	private class TagsTask extends AsyncTask<String, Integer, Integer> {
		private ArrayList<Tag> loaded = new ArrayList<Tag>();

		@Override
		protected Integer doInBackground(String... params) {
			String result = HttpUtils.requestXML("http://images.example/tags");
			AWLog.i("tags result:" + result);
			if (result == null) {
				return null;
			}
			try {
				JSONArray ja = new JSONArray(result);
				ArrayList<Tag> list = new ArrayList<Tag>();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jb = ja.getJSONObject(i);
					Tag tag = new Tag();
					tag.tag = jb.getString("tag");
					tag.value = jb.getString("value");
					tag.cover = jb.getString("cover");
					tag.bitmap = DalvonixTools.cacheCategoryImage(UploadActivity.this, tag.cover);
					list.add(tag);
				}
				loaded = list;
			} catch (JSONException e) {
				AWLog.e(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			tags.addAll(loaded);
			tagsAdapter.notifyDataSetChanged();
		}
	}
}
