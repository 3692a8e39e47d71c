/*
 * Holds a contact's name and number, plus a count that starts at one when the object is created.
 */
package com.pridato.android.bangongweixiu.client.session;

public class ContactDetails {
	public String name;
	public String number;
	public int contactimes;
	public ContactDetails(String name,String number){
		this.name=name;
		this.number=number;
		this.contactimes=1;
	}

}
