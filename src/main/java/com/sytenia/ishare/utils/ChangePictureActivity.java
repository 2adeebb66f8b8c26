/*
 * Serves as a base for screens that replace pictures. A subclass calls init with the count and a
 * name prefix, fills changeImageView and uploadCompleteCallbacks at matching indexes, and sets the
 * index before calling chooseLocalImage or takePhoto. onActivityResult takes the picked path or
 * the camera's file and passes it to upload. upload compresses it through ImageUtil, sends it
 * under a QiniuUtil key, and on success shows the URL in the view at that index and hands it to
 * that index's callback.
 */
package com.sytenia.ishare.utils;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.sytenia.ishare.IShareActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * A screen that changes pictures: the subclass calls init with how many pictures it shows, puts
 * their views in changeImageView and their callbacks in uploadCompleteCallbacks. A picked or taken
 * picture is uploaded, shown in the current view, and its URL handed to the current callback.
 */
public class ChangePictureActivity extends IShareActivity {
	/**
	 * These request codes tell the two results apart in onActivityResult.
	 */
	public static final int CHOOSE_LOCAL_IMAGE = 11;
	public static final int TAKE_PHOTO = 12;
	public ImageView[] changeImageView;
	public ChangePictureCallback[] uploadCompleteCallbacks;
	/**
	 * Index of the view and callback that the next upload belongs to; it must be below the count
	 * given to init.
	 */
	private int currentIndex;
	private String pictureName;
	/**
	 * Kept because, with EXTRA_OUTPUT set, the camera result carries no path, so the TAKE_PHOTO
	 * branch reads the file from here.
	 */
	private File photoFile;

	public void init(int count, String name) {
		// The slots start as null until the subclass fills them.
		changeImageView = new ImageView[count];
		uploadCompleteCallbacks = new ChangePictureCallback[count];
		pictureName = name;
	}

	public void setCurrentImageViewIndex(int index) {
		currentIndex = index;
	}

	public void chooseLocalImage() {
		Intent intent = new Intent(this, MultiImageSelectorActivity.class);
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
		startActivityForResult(intent, CHOOSE_LOCAL_IMAGE);
	}

	public void takePhoto() {
		// The prefix plus the current milliseconds gives each shot its own file in the app's
		// external pictures folder.
		photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), pictureName + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// getUriForFile needs a FileProvider declared with the authority package name plus
		// ".fileprovider", and it throws if none matches.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
		// Lets the camera app write to the content URI.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, TAKE_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick or shot uploads nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == CHOOSE_LOCAL_IMAGE && data != null) {
			ArrayList<String> paths = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
			// Single-select mode was requested, so only the first path is used.
			if (paths != null && paths.size() > 0) {
				upload(paths.get(0));
			}
		} else if (requestCode == TAKE_PHOTO && photoFile != null) {
			upload(photoFile.getAbsolutePath());
		}
	}

	private void upload(String path) {
		// Captured now so that a later setCurrentImageViewIndex, made while the upload runs,
		// cannot send the result to another view.
		final int index = currentIndex;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the size without loading pixels; that size drives the
		// sampling, and degree 0 means no turn.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		byte[] bytes = ImageUtil.compressPicByPathAfterRotate(path, options.outWidth, options.outHeight, 0);
		if (bytes == null) {
			Toast.makeText(this, "图片无法读取", Toast.LENGTH_SHORT).show();
			return;
		}
		// The key uses the size left by the compress call just above, since ImageUtil's static
		// fields hold the last result, so this line must come after it.
		String key = QiniuUtil.getInstance().generateKey(pictureName, ImageUtil.afterCompressedWidth, ImageUtil.afterCompressedHeight);
		QiniuUtil.getInstance().uploadBytesDefault(bytes, key, new UpCompletionHandler() {
			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				// QiniuUtil's wrapper runs this on the main thread, so the view and callback are
				// used directly.
				if (info.isOK()) {
					String url = QiniuUtil.getInstance().getFileUrl(key);
					ImageLoader.getInstance().displayImage(url, changeImageView[index]);
					uploadCompleteCallbacks[index].afterChangePicture(url);
				} else {
					Toast.makeText(ChangePictureActivity.this, "上传失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
