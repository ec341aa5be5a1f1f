/*
 * Abstract base for push messages, holding recipient user ids, target device registration ids, and
 * the sender's id, number and display name, plus the send time. Subclasses supply the JSON body
 * and a message type string. The array setter for recipients ignores null or empty input, while
 * both list setters throw NullPointerException for it. Unset sender id and send time read as 0,
 * and an unset sender name reads as an empty string.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.Charsets;

public abstract class GCMMessage {
	
	protected List<String>registrationIds = null;						//device ids of Recipients (member devices)
	protected Long[] recipients  = null; 	  			// recipient ids
	protected String fromMobileE164 = null;
	protected String fromUserDisplayName = null;
	protected Long senderId = null;  //sender id
	protected Long sentTimeUTC = null; // time the message was sent
	
	public GCMMessage()
	{
		
	}

	public GCMMessage(long sentTimeUTC)
	{
		this.sentTimeUTC = sentTimeUTC;
	}

	
	public Long[] getRecipients()
	{
		return recipients;
	}

    public void setRecipients(Long[] recipients)
    {
    	// Null or empty input leaves the current recipients unchanged
    	if (recipients == null || recipients.length == 0)
    	{
    		return;
    	}
    	
    	//copy the array
    	this.recipients = new Long[recipients.length];
    	for (int i = 0; i < recipients.length; i++)
    	{
    		this.recipients[i] = recipients[i];
    	}
    }
    
    /**
     * Rejects null or empty lists with an exception before delegating, so it never reaches the
     * array setter's silent return.
     */
    public void setRecipients(List<Long> recipients) throws NullPointerException 
    {
    	if (recipients == null || recipients.isEmpty())
    	{
    		throw new NullPointerException();
    	}
    	
    	setRecipients(recipients.toArray(new Long[recipients.size()]));
    }    
    

    /**
     * Returns the internal list itself, so changes the caller makes to it show up in the message.
     */
    public final List<String>  geRegistrationIds ()
    {
    	return registrationIds;
    }
    
    public void setRegistrationIds(List<String> registrationIds)throws NullPointerException
    {
    	if (registrationIds == null || registrationIds.isEmpty()) {
    		throw new NullPointerException();
    	}
    	
    	// Ensure registration Devices Ids list ad-hoc allocation
    	if (this.registrationIds == null) {
    		this.registrationIds = new ArrayList<String>(registrationIds.size());
    	} else {
    		this.registrationIds.clear();
    	}
    	
    	// The existing list is cleared first, so each call replaces the ids rather than appending
    	// to them.
    	for (String registrationId : registrationIds) {
    		this.registrationIds.add(registrationId);
    	}
    }

    
    public Long getSenderId()
    {
    	return senderId != null ? senderId : 0;
    }
    
    public void setSenderId(Long  senderId)
    {
    	this.senderId = senderId;
    }
    
    public String getSenderNumberE164()
    {
    	return fromMobileE164;
    }
    
    public void setSenderNumberE164(String phoneE164)
    {
    	this.fromMobileE164 = phoneE164;
    }
 
	public String getFromName(boolean decode)
	{
		if (fromUserDisplayName == null)
			return "";
		
		if (decode)
		{		
			// With decode true, the stored name is treated as Base64 and the bytes are read as
			// UTF-8; Base64.decode throws IllegalArgumentException on input that is not valid
			// Base64. With decode false, the stored text is returned as it is.
			byte[] bytesFromB64 = Base64.decode(fromUserDisplayName, Base64.DEFAULT);
			return new String(bytesFromB64, Charsets.UTF_8);
		}
		else
		{
			return fromUserDisplayName;
		}
	}
	
	public void setFromName(String fromUserDisplayName)
	{
		this.fromUserDisplayName = fromUserDisplayName;
	}
    
	
	
	public void createSentTimeUTC()
	{
		// Uses the device clock, in milliseconds since the epoch.
		this.sentTimeUTC = new Date().getTime();
	}
	

	public long getSentTimeUTC()
	{
		return sentTimeUTC != null ? sentTimeUTC: 0;
	}
	
	public abstract String toJson();
	public abstract String getMessageType();

	
}
