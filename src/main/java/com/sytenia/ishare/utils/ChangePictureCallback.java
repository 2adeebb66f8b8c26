package com.sytenia.ishare.utils;

/**
 * Called with the URL of a picture once it is uploaded.
 */
public interface ChangePictureCallback {
	void afterChangePicture(String picUrl);
}
