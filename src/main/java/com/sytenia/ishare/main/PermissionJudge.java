/*
 * Sorts the current user into visitor, logged-in user, or logged-in user with a bound phone, using
 * Global.userId and the phone SPManager has saved. A lazily created shared instance holds the
 * result, and getCurrentUserType recomputes it on every call.
 */
package com.sytenia.ishare.main;

import com.sytenia.ishare.Global;
import com.sytenia.ishare.SPManager;

//判断用户权限，即游客还是登陆用户，是否绑定了手机
public class PermissionJudge {
	public static final String VISITOR_USERID = "0";
	
	public static PermissionJudge instance;
	private UserType userType; //当前用户类型
	
	/**
	 * 用户类型: 游客, 普通登陆用户, 绑定了手机的登陆用户
	 *
	 */
	public enum UserType {
		VISITOR, LOGINUSER, BINDEDPHONEUSER
	}
	
	//单例模式
	public static PermissionJudge getInstance () {
		if (instance == null)
			instance = new PermissionJudge();
		return instance;
	}
	
	//判断当前用户身份
	public void setUpCurrentUserType() {
		if ((Global.userId == null) || Global.userId.equals(VISITOR_USERID)) {
			userType = UserType.VISITOR;
		}else {
			if (SPManager.getInstance().getUserPhone() == null) {
				userType = UserType.LOGINUSER;
			}
			else {
				 userType = UserType.BINDEDPHONEUSER;
			}
		}
	}
	
	public void saveUserTypeToVisitor(){ //退出登陆将用户类型设为游客
		userType = UserType.VISITOR;
		// Only the saved id becomes "0". getCurrentUserType recomputes from Global.userId, so what
		// it returns depends on that field, not on this assignment.
		SPManager.getInstance().saveUserId(VISITOR_USERID);
	}
	
	public UserType getCurrentUserType() {
		setUpCurrentUserType();
		return userType;
	}
}
