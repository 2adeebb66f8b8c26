/*
 * Lets the user replace their avatar from a local picture or a new photo, and keeps the stored
 * avatar URL in step with the server. The ChangePictureActivity base is set up with one picture
 * slot, which is tied to the round avatar view and to a callback. When that callback gets a
 * picture URL, it saves the URL at once and posts it to the user-update endpoint. If the server
 * accepts, a local "UPDATE_MEFRAGMENT" broadcast goes out; if the update fails, the previous
 * avatar URL is saved back.
 */
package com.sytenia.ishare.usercenter.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.utils.ChangePictureActivity;
import com.sytenia.ishare.utils.ChangePictureCallback;
import com.sytenia.ishare.utils.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAvatarActivity extends ChangePictureActivity {
	public static final String TAG = "UserAvatarActivity";
	private RelativeLayout localpicLayout;
	private RelativeLayout wechatLayout;
	private RelativeLayout cameraLayout;
	public RoundImageView avatarIv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myself_avatar);
		IShareContext.getInstance().createActionbar(this, true, "设置头像");
		
		wechatLayout = (RelativeLayout) findViewById(R.id.activity_myself_avatar_wechat_layout);
        localpicLayout = (RelativeLayout) findViewById(R.id.activity_myself_avatar_localpic_layout);
        cameraLayout = (RelativeLayout) findViewById(R.id.activity_myself_avatar_camera_layout);
        avatarIv = (RoundImageView) findViewById(R.id.activity_myself_avatar_iv);
        // The stored avatar URL goes to the shared ImageLoader; if that URL is null or empty, the
        // check below puts the bundled default image on the view instead.
        ImageLoader.getInstance().displayImage(SPManager.getInstance()
				.getUserAvatar(), avatarIv);
        if (SPManager.getInstance().getUserAvatar() == null || SPManager.getInstance()
                .getUserAvatar().equals("")) {
            avatarIv.setImageResource(R.drawable.default_avatar);
        }
        
        // A single slot named "avatar" is set up. Index 0 then links the avatar view with the
        // callback below, and setCurrentImageViewIndex(0) makes that slot the active one.
        init(1, "avatar");
        changeImageView[0] = avatarIv;
        setCurrentImageViewIndex(0);
        uploadCompleteCallbacks[0] = new ChangePictureCallback() {
			@Override
			public void afterChangePicture(final String picUrl) {
				// The avatar that the server has, saved again if it does not take the new one.
				final String savedAvatar = SPManager.getInstance().getUserAvatar();
				// The new URL is saved before the request goes out, so SPManager already returns
				// it while the post is in flight. The branches below either keep it or put
				// savedAvatar back.
				SPManager.getInstance().saveUserAvatar(picUrl);
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	    		params.add(new BasicNameValuePair("avatar", picUrl));
				HttpTask.startAsyncDataPostRequest(
						"https://www.service.example/user/Update_User_C", params, new HttpDataResponse() {

							@Override
							public void onRecvOK(HttpRequestBase request,
									String result) {
								try {
									Log.v(TAG, "update avatar: " + result);
									JSONObject jsonObject = new JSONObject(result);
					            	
									// Status 0 means the server took the URL: it is saved again,
									// and any receiver registered for "UPDATE_MEFRAGMENT" through
									// LocalBroadcastManager is told to refresh.
									if(jsonObject.getInt("status") == 0) {
										SPManager.getInstance().saveUserAvatar(picUrl);
										Intent updateIntent = new Intent("UPDATE_MEFRAGMENT");
										LocalBroadcastManager.getInstance(UserAvatarActivity.this).sendBroadcast(updateIntent);
									} else {
										// Any non-zero status, a reply that is not valid JSON, or
										// a transport error restores savedAvatar. The stored URL
										// then ends where it started, for example the old URL
										// rather than picUrl.
										Toast.makeText(UserAvatarActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
										SPManager.getInstance().saveUserAvatar(savedAvatar);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									SPManager.getInstance().saveUserAvatar(savedAvatar);
								}
								
								
							}

							@Override
							public void onRecvError(HttpRequestBase request,
									HttpCode retCode) {
								Toast.makeText(UserAvatarActivity.this, "上传失败，请重试", Toast.LENGTH_SHORT).show();
								SPManager.getInstance().saveUserAvatar(savedAvatar);
							}

							@Override
							public void onRecvCancelled(HttpRequestBase request) {
								
							}

							@Override
							public void onReceiving(HttpRequestBase request,
									int dataSize, int downloadSize) {
								
							}
				});
			}
		};
		
		// The local-picture and camera rows each start one of the base class's picking flows,
		// chooseLocalImage or takePhoto.
		localpicLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				chooseLocalImage();
			}
		});
		
		cameraLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				takePhoto();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity and still falls through to super, so the base class also sees
		// the item.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
