/*
 * Shows and edits the profile of the user held in MeFragment.currentUser: avatar thumbnail, name
 * and gender. onCreate binds the views in initView, then writeValueToView fills them and attaches
 * the row click handlers. The avatar row opens UserAvatarActivity. The gender row opens
 * UserGenderActivity for a result that onActivityResult copies into the label. The name row opens
 * a dialog whose confirmed text HttpInteract posts to the server; on status 0 it renames the
 * shared user and broadcasts UPDATE_MEFRAGMENT.
 */
package com.sytenia.ishare.usercenter.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.model.User;
import com.sytenia.ishare.usercenter.MeFragment;
import com.sytenia.ishare.utils.DisplayUtil;
import com.sytenia.ishare.utils.QiniuUtil;
import com.sytenia.ishare.utils.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIfoActivity extends IShareActivity{
	
	public static final String PARAMETER_USERIFO = "PARAMETER_USERIFO";
	private RoundImageView userAvatarIv;
	private TextView nicknameTv;
	private TextView userGenderTv;
	private RelativeLayout avatarLayout;
	private RelativeLayout nicknameLayout;
	private RelativeLayout genderLayout;
	private User currentUser;
	
	/**
	 * Reassigned each time the name dialog is built, so onPositive reads the EditText of the most
	 * recent dialog.
	 */
	private EditText nameEt;
	
	private HttpInteract httpInteract;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_user_ifo);
		IShareContext.getInstance().createActionbar(this, true,"基本信息");
		
		httpInteract = new HttpInteract();
		// Reference assignment, so the rename in HttpInteract changes the same object MeFragment
		// holds.
		currentUser = MeFragment.currentUser;
		// Must run before writeValueToView, which dereferences every view field set here.
		initView();
		writeValueToView();
	}
	
	private void writeValueToView(){
		
		if(currentUser != null && currentUser.avatar != null){
			
			// Requests a square thumbnail 50 dp on each side, converted to pixels so it matches
			// the view on any screen density.
			ImageLoader.getInstance().displayImage(QiniuUtil.getInstance().getFileThumbnailUrl(
					currentUser.avatar, DisplayUtil.dip2px(50), DisplayUtil.dip2px(50)), userAvatarIv);
		}
		
		// Tests the avatar stored by SPManager rather than currentUser.avatar; when that stored
		// value is null or empty, the default drawable is set whatever currentUser holds.
		if (SPManager.getInstance().getUserAvatar() == null || "".equals(SPManager.getInstance().getUserAvatar())) {
			userAvatarIv.setImageResource(R.drawable.default_avatar);
		}

		if(currentUser != null){
			nicknameTv.setText(currentUser.getUserName());
			userGenderTv.setText(currentUser.getGender());
		}
		
		avatarLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserIfoActivity.this, UserAvatarActivity.class);
				startActivity(intent);
			}
		});
		
		nicknameLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MaterialDialog dialog = new MaterialDialog.Builder(UserIfoActivity.this)
						.title("更改名字")
						.customView(R.layout.dialog_change_name, true)
						.positiveText("确定")
						.negativeText("取消")
						.callback(new MaterialDialog.ButtonCallback() {
							
							@Override
							public void onPositive(MaterialDialog dialog) {
								String newName = nameEt.getText().toString();
								// Rejects empty text, whitespace-only text and the literal "null";
								// for example "  " trims to "" and only the toast appears.
								if(newName != null && !newName.equals("null") && !newName.trim().equals("")){

									// The label changes before the server answers. currentUser is
									// renamed only on status 0, and a failed request puts the
									// saved name back on the label.
									nicknameTv.setText(newName);
									httpInteract.updateName(newName);
								}else{
									Toast.makeText(UserIfoActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();;
								}
							}
							
							@Override
							public void onNegative(MaterialDialog dialog) {
								super.onNegative(dialog);
							}
						})
						.build();
				// Looked up after build(), which inflates the custom layout, and before show(), so
				// the field is set before any button callback can read it.
				nameEt = (EditText)dialog.getCustomView().findViewById(R.id.dialog_change_name_et);
						
				if(currentUser != null){
					nameEt.setText(currentUser.getUserName());
					// Puts the caret after the last character; a four-character name gives
					// selection 4.
					nameEt.setSelection(currentUser.getUserName().length());
				}
				dialog.show();
			}
		});
		
		genderLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserIfoActivity.this, UserGenderActivity.class);
				// Sends the label's current text so the gender screen receives the value now
				// shown.
				intent.putExtra("user_gender", userGenderTv.getText().toString());
				// onActivityResult checks neither this request code nor the result code; only the
				// returned extras decide what happens.
				startActivityForResult(intent, 0);
			}
		});
	}
	
	private void initView(){
		userAvatarIv = (RoundImageView)findViewById(R.id.usercenter_userifo_avatar);
		nicknameTv = (TextView)findViewById(R.id.usercenter_userifo_nickname);
		userGenderTv = (TextView)findViewById(R.id.usercenter_userifo_gender);
		
		avatarLayout = (RelativeLayout)findViewById(R.id.usercenter_userifo_avatar_layout);
		nicknameLayout = (RelativeLayout)findViewById(R.id.usercenter_userifo_nickname_layout);
		genderLayout = (RelativeLayout)findViewById(R.id.usercenter_userifo_gender_layout);
	}
	
	
	/**
	 * Inner class, so its callbacks reach the activity's nicknameTv and currentUser directly.
	 */
	class HttpInteract{
		
		public void updateName(final String newName){
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("nickname", newName));
			HttpTask.startAsyncDataPostRequest("https://api.example/user/Update_User_C", params,new HttpDataResponse() {
				
				@Override
				public void onRecvOK(HttpRequestBase request, String result) {
					try {
						// The reply must be JSON with an integer "status": 0 means saved, 2 means
						// not logged in, and any other value is a generic error. Text that is not
						// JSON, or lacks "status", throws JSONException and restores the label.
						JSONObject jsonIncome = new JSONObject(result);
						int status;
						status = jsonIncome.getInt("status");
						if(status == 0){
							//通知MeFragment界面更新用户信息
							Intent updateIntent = new Intent("UPDATE_MEFRAGMENT");
							LocalBroadcastManager.getInstance(UserIfoActivity.this).sendBroadcast(updateIntent);
							
							// This is the only branch that keeps the new name; every failure path
							// calls nameNotSaved instead.
							currentUser.setUserName(newName);
							
						}else if(status == 2){
							Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
							nameNotSaved();
						}
						else{
							Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
							nameNotSaved();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						nameNotSaved();
					}
				}
				
				@Override
				public void onRecvError(HttpRequestBase request, HttpCode retCode) {
					Toast.makeText(IShareContext.mContext, R.string.server_error, Toast.LENGTH_SHORT).show();
					nameNotSaved();
				}
				
				@Override
				public void onRecvCancelled(HttpRequestBase request) {
					
				}

				@Override
				public void onReceiving(HttpRequestBase request, int dataSize,
										int downloadSize) {
					
				}
			});
		}

		// The label shows the saved name again.
		private void nameNotSaved(){
			nicknameTv.setText(currentUser.getUserName());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with no intent or no extras leaves the gender label unchanged.
		if(data != null && data.getExtras()!= null){
			String gender = data.getExtras().getString("result");
			// A missing or empty "result" is ignored. The gender is only displayed here; this
			// class sends nothing to the server.
			if(gender != null && !"".equals(gender)){
				//更改UI
				userGenderTv.setText(gender);
			}
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow closes this screen, and the item is still passed to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
