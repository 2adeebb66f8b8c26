/*
 * A user's profile held in plain public fields; it is Serializable, so it can be written with Java
 * serialization. DynamicAdapter fills only the name and avatar.
 */
package com.sytenia.ishare.model;

import java.io.Serializable;

public class User implements Serializable {
	public String userId;
	public String userName;
	public String avatar;
	public String gender;
	public String userPhone;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGender() {
		return gender;
	}
}
