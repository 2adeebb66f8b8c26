/*
 * Shows a two-row male/female picker, marks the gender passed in by the caller, and sends each tap
 * to the user-update endpoint. A tap updates the check marks, posts the new gender through
 * HttpInteract, and writes it into the shared MeFragment.currentUser. If the server accepts, the
 * activity returns the gender to its caller under "result" and closes. On any failure, the shared
 * user's previous gender is put back.
 */
package com.sytenia.ishare.usercenter.me;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.usercenter.MeFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGenderActivity extends IShareActivity { 
	public final static String TAG = "UserGenderActivity";
	public final static String PARAMETER_GENDER_INTENT = "user_gender";
	private RelativeLayout maleLayout;
	private RelativeLayout femaleLayout;
	private ImageView maleCheckIv;
	private ImageView femaleCheckIv;
	
	/**
	 * Holds the current choice: it starts from the intent extra and is replaced by each tap.
	 */
	private String gender; 
	private HttpInteract httpInteract;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_myself_gender);
		IShareContext.getInstance().createActionbar(this, true, "性别");
		httpInteract = new HttpInteract();
		maleLayout = (RelativeLayout) findViewById(R.id.activity_myself_gender_male_layout);
		femaleLayout = (RelativeLayout) findViewById(R.id.activity_myself_gender_female_layout);
		maleCheckIv = (ImageView) findViewById(R.id.activity_myself_gender_male_iv);
		femaleCheckIv = (ImageView) findViewById(R.id.activity_myself_gender_female_iv);	
		
		 Intent intent = getIntent();
	     	
		 // The extra is compared with the literal "男". Any other value shows the female check.
		 gender = intent.getStringExtra(PARAMETER_GENDER_INTENT);
		 Log.v(TAG, "gender" + gender);
		 if (gender.equals("男")) {
			 maleCheckIv.setVisibility(View.VISIBLE);
			 femaleCheckIv.setVisibility(View.INVISIBLE);
		 }
		 else {
			 maleCheckIv.setVisibility(View.INVISIBLE);
			 femaleCheckIv.setVisibility(View.VISIBLE);
		 }
		
		maleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maleCheckIv.setVisibility(View.VISIBLE);
				femaleCheckIv.setVisibility(View.INVISIBLE);
				// The value sent and stored comes from a string resource, not from the literal
				// used above to read the extra.
				gender = getString(R.string.male);
				// updateGender runs before currentUser.gender is set, so its savedGender captures
				// the old value. For example, if the shared user held A and the user taps B,
				// savedGender is A, the shared user becomes B, and it returns to A if the server
				// refuses.
				httpInteract.updateGender(gender);
				MeFragment.currentUser.gender = gender;
			}
		});
		
		femaleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maleCheckIv.setVisibility(View.INVISIBLE);
				femaleCheckIv.setVisibility(View.VISIBLE);
				gender = getString(R.string.female);
				httpInteract.updateGender(gender);
				MeFragment.currentUser.gender = gender;
			}
		});	
		
		// The default result is RESULT_OK with no data, so leaving without a successful update
		// still reports OK but carries no "result" extra.
		setResult(RESULT_OK);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * An inner class, so its response callbacks can call setResult and finish on the enclosing
	 * activity.
	 */
	class HttpInteract { 
	    public void updateGender(final String gender) {
	    	List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("gender", gender));
			// The gender that the server has, put back on the shared user if it does not take the new one.
			final String savedGender = MeFragment.currentUser.gender;
			
			HttpTask.startAsyncDataPostRequest(
					"https://www.service.example/user/Update_User_C", params,
					new HttpDataResponse() {
						@Override
						public void onRecvOK(HttpRequestBase request,
								String result) {
							Log.v(TAG, "result:" + result);
							try {
								Log.v(TAG, "update avatar: " + result);
								JSONObject jsonObject = new JSONObject(result);
				            	int status = jsonObject.getInt("status");
				            	
								// Status 0 returns the new gender and closes. Status 2 shows the
								// not-logged-in message, and any other status shows an unknown
								// error. Every non-zero status, a JSON parse failure, or a
								// transport error restores savedGender.
								if(status == 0) {
									Intent intent = new Intent();
									intent.putExtra("result", gender);
									setResult(RESULT_OK, intent);
									finish();
								} else if(status == 2) {
									// The toast uses the app-wide context held by IShareContext,
									// not this activity.
									Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
									MeFragment.currentUser.gender = savedGender;
								} else {
									Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
									MeFragment.currentUser.gender = savedGender;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								MeFragment.currentUser.gender = savedGender;
							}

						}

						@Override
						public void onRecvError(HttpRequestBase request,
								HttpCode retCode) {
							// A transport failure shows a server-error toast and puts the old
							// gender back on the shared user.
							Toast.makeText(UserGenderActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
							MeFragment.currentUser.gender = savedGender;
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
	}
}
