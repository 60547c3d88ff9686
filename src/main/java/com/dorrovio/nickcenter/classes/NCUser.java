/*
 * Holds a user profile as a plain bean. It has identity and contact strings, two consent strings,
 * the dates the user was added, born and updated, avatar bytes, and the list of apps the user has
 * used. It also has one "has no empty" flag for each of several optional attributes. The flags are
 * separate fields and are never derived from the data, so setting userName leaves
 * userHasNoEmptyName unchanged. Whoever fills the object must keep each flag in step with its
 * value.
 */
package com.dorrovio.nickcenter.classes;

import java.util.ArrayList;
import java.util.Date;

public class NCUser {

    private String userId;
    private String userName;
    private String userLastName;
    private String userNick;
    private String userTelephone;
    private String userGender;
    private String userEmail;
    private String userLanguage;
    private String userCountry;
    /**
     * Consent values are kept as strings, and no format is enforced here.
     */
    private String allowCession;
    private String allowAnnouncement;
    /**
     * The Date fields are mutable objects that are stored and returned by reference. Changing a
     * Date after setting it, or after getting it, changes this user's value.
     */
    private Date userAddedDate;
    private Date userBirthDate;
    /**
     * The avatar array is shared in the same way: its getter returns the stored array itself, so
     * writing into it alters the user.
     */
    private byte[] userAvatar;
    private Date userUpdateDate;

    /**
     * Stays null until setUserApps is called, so callers must check for null before iterating.
     */
    private ArrayList<NCUserApps> userApps;

    /**
     * The boxed flags start as false rather than null, so a fresh user reports every attribute as
     * empty. Email and added date have no flag.
     */
    private Boolean userHasNoEmptyName = false;
    private Boolean userHasNoEmptyLastName = false;
    private Boolean userHasNoEmptyNick = false;
    private Boolean userHasNoEmptyTelephone = false;
    private Boolean userHasNoEmptyLanguage = false;
    private Boolean userHasNoEmptyCountry = false;
    private Boolean userHasNoEmptyUpdateDate = false;
    private Boolean userHasNoEmptyAvatar = false;
    private Boolean userHasNoEmptyBirthDate = false;
    /**
     * Unlike the other flags, this one is a primitive and defaults to false. Its getter boxes the
     * value. Its setter takes a Boolean and unboxes it, so passing null throws
     * NullPointerException.
     */
    private boolean userHasNoEmptyGender;

    public String getAllowAnnouncement() {
        return allowAnnouncement;
    }

    public String getAllowCession() {
        return allowCession;
    }

    public Date getUserAddedDate() {
        return userAddedDate;
    }

    public ArrayList<NCUserApps> getUserApps() {
        return userApps;
    }

    public byte[] getUserAvatar() {
        return userAvatar;
    }

    public Date getUserBirthDate() {
        return userBirthDate;
    }

    public String getUserCountry() {
        return userCountry;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserGender() {
        return userGender;
    }

    public Boolean getUserHasNoEmptyAvatar() {
        return userHasNoEmptyAvatar;
    }

    public Boolean getUserHasNoEmptyBirthDate() {
        return userHasNoEmptyBirthDate;
    }

    public Boolean getUserHasNoEmptyCountry() {
        return userHasNoEmptyCountry;
    }

    /**
     * Always returns a non-null Boolean because the backing field is a primitive.
     */
    public Boolean getUserHasNoEmptyGender() {
        return userHasNoEmptyGender;
    }

    public Boolean getUserHasNoEmptyLanguage() {
        return userHasNoEmptyLanguage;
    }

    public Boolean getUserHasNoEmptyLastName() {
        return userHasNoEmptyLastName;
    }

    public Boolean getUserHasNoEmptyName() {
        return userHasNoEmptyName;
    }

    public Boolean getUserHasNoEmptyNick() {
        return userHasNoEmptyNick;
    }

    public Boolean getUserHasNoEmptyTelephone() {
        return userHasNoEmptyTelephone;
    }

    public Boolean getUserHasNoEmptyUpdateDate() {
        return userHasNoEmptyUpdateDate;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserLanguage() {
        return userLanguage;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserNick() {
        return userNick;
    }

    public String getUserTelephone() {
        return userTelephone;
    }

    public Date getUserUpdateDate() {
        return userUpdateDate;
    }

    public void setAllowAnnouncement(String allowAnnouncement) {
        this.allowAnnouncement = allowAnnouncement;
    }

    public void setAllowCession(String allowCession) {
        this.allowCession = allowCession;
    }

    public void setUserAddedDate(Date userAddedDate) {
        this.userAddedDate = userAddedDate;
    }

    public void setUserApps(ArrayList<NCUserApps> userApps) {
        this.userApps = userApps;
    }

    public void setUserAvatar(byte[] userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserBirthDate(Date userBirthDate) {
        this.userBirthDate = userBirthDate;
    }

    public void setUserCountry(String userCountry) {
        this.userCountry = userCountry;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    public void setUserHasNoEmptyAvatar(Boolean userHasNoEmptyAvatar) {
        this.userHasNoEmptyAvatar = userHasNoEmptyAvatar;
    }

    public void setUserHasNoEmptyBirthDate(Boolean userHasNoEmptyBirthDate) {
        this.userHasNoEmptyBirthDate = userHasNoEmptyBirthDate;
    }

    public void setUserHasNoEmptyCountry(Boolean userHasNoEmptyCountry) {
        this.userHasNoEmptyCountry = userHasNoEmptyCountry;
    }

    /**
     * Unboxes its argument into the primitive field, so a null argument throws here instead of
     * being stored.
     */
    public void setUserHasNoEmptyGender(Boolean userHasNoEmptyGender) {
        this.userHasNoEmptyGender = userHasNoEmptyGender;
    }

    public void setUserHasNoEmptyLanguage(Boolean userHasNoEmptyLanguage) {
        this.userHasNoEmptyLanguage = userHasNoEmptyLanguage;
    }

    public void setUserHasNoEmptyLastName(Boolean userHasNoEmptyLastName) {
        this.userHasNoEmptyLastName = userHasNoEmptyLastName;
    }

    public void setUserHasNoEmptyName(Boolean userHasNoEmptyName) {
        this.userHasNoEmptyName = userHasNoEmptyName;
    }

    public void setUserHasNoEmptyNick(Boolean userHasNoEmptyNick) {
        this.userHasNoEmptyNick = userHasNoEmptyNick;
    }

    public void setUserHasNoEmptyTelephone(Boolean userHasNoEmptyTelephone) {
        this.userHasNoEmptyTelephone = userHasNoEmptyTelephone;
    }

    public void setUserHasNoEmptyUpdateDate(Boolean userHasNoEmptyUpdateDate) {
        this.userHasNoEmptyUpdateDate = userHasNoEmptyUpdateDate;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserLanguage(String userLanguage) {
        this.userLanguage = userLanguage;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    public void setUserTelephone(String userTelephone) {
        this.userTelephone = userTelephone;
    }

    public void setUserUpdateDate(Date userUpdateDate) {
        this.userUpdateDate = userUpdateDate;
    }
}
