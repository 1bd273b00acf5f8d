/*
 * Plain holder for one contact's name and number; both start as empty strings rather than null
 * until a setter assigns them.
 */
package net.caldator.phonesender.app;

public class ContactVO {

    private String ContactName = "";
    private String ContactNumber = "";

    public String getContactName() {
        return ContactName;
    }

    public void setContactName(String contactName) {
        ContactName = contactName;
    }

    public String getContactNumber() {
        return ContactNumber;
    }

    public void setContactNumber(String contactNumber) {
        ContactNumber = contactNumber;
    }
}
