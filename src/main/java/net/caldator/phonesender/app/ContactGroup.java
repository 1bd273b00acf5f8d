/*
 * Holds a contact group's ID and name, which start as empty strings, and a list of ContactVO
 * entries that must be created or supplied before use.
 */
package net.caldator.phonesender.app;

import java.util.ArrayList;
import java.util.List;

public class ContactGroup {

    private String ContactGroupID = "";
    private String ContactGroupName = "";
    /**
     * Stays null until createContactVOList or setContactVOList runs, so getContactVOList can
     * return null.
     */
    private List<ContactVO> ContactVOList;

    public String getContactGroupID() {
        return ContactGroupID;
    }

    public void setContactGroupID(String contactGroupID) {
        ContactGroupID = contactGroupID;
    }

    public String getContactGroupName() {
        return ContactGroupName;
    }

    public void setContactGroupName(String contactGroupName) {
        ContactGroupName = contactGroupName;
    }

    public List<ContactVO> getContactVOList() {
        return ContactVOList;
    }

    /**
     * Replaces any existing list with a new empty ArrayList. The old list is cleared first, so any
     * other holder of that reference sees it emptied.
     */
    public void createContactVOList() {

        if (ContactVOList != null) {
            ContactVOList.clear();
            ContactVOList = null;
        }

        ContactVOList = new ArrayList<>();
    }

    public void setContactVOList(List<ContactVO> contactVOList) {
        this.ContactVOList = contactVOList;
    }
}
