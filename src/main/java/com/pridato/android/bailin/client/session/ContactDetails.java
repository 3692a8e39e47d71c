/*
 * Holds one contact's name and phone number, with a contact count that every new instance starts
 * at one.
 */
package com.pridato.android.bailin.client.session;

public class ContactDetails {
	public String name;			//联系人姓名
	public String number;		//联系人号码
	public int contactimes;		//与该联系人的联系次数
	
	public ContactDetails(String pname, String pnumber){
		name = pname;
		number = pnumber;
		contactimes = 1;
	}
	
	
}
