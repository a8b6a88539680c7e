/*
 * Holds an admin's contact details; both constructors start from a cleared state via invalidate,
 * and isValid accepts the record only when name, email and phone pass
 * Validation.isPresentAndNotNull.
 */
package com.telleria.circlehome.model;

import com.telleria.circlehome.utils.Validation;

import java.io.Serializable;

public class AdminAccountInfo implements Serializable{
	public String name;
	public String email;
	public String phone;
	public String countryCode;
	
	public void invalidate(){
		this.name = null;
		this.email = null;
		this.phone = null;
		this.countryCode = null;
	}
	
	/**
	 * Returns true if the required parameters are set up:
	 * name, email and phone
	 */
	public boolean isValid(){
		// countryCode is not checked, so a record with a null country code still counts as valid.
		return !( !Validation.isPresentAndNotNull(name) || !Validation.isPresentAndNotNull(email)|| !Validation.isPresentAndNotNull(phone  )); 
	}
	
	public AdminAccountInfo(){
		invalidate();
	}
	
	public AdminAccountInfo(String name, String email, String phone, String countryCode){
		this();
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.countryCode = countryCode;
	}
}
