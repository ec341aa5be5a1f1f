/*
 * Pairs a searched phone number with a key string and an optional contact id. The contact id stays
 * null unless it is passed to the three-argument constructor or set later.
 */
package com.zalnomex.facecall.model;

public class HttpPhoneEntry {

    private String searchingPhone = null;
    private String phoneKey = null;
    private Long contactId = null;

    public HttpPhoneEntry(String sPhone, String sPhoneKey) {
        searchingPhone = sPhone;
        phoneKey = sPhoneKey;
    }

    public HttpPhoneEntry(String sPhone, String sPhoneKey, Long cId) {
        // Delegates, so both constructors set the phone and key the same way.
        this(sPhone, sPhoneKey);
        contactId = cId;
    }

    public String getSearchingPhone() {
        return searchingPhone;
    }
    public void setSearchingPhone(String val) {
        searchingPhone = val;
    }


    public  String getPhoneKey() {
        return phoneKey;
    }
    public void setPhoneKey(String val) {
        phoneKey = val;
    }


    public void setContactId(Long cId)
    {
        contactId = cId;
    }
    public Long getContactId()
    {
        return contactId;
    }

}
