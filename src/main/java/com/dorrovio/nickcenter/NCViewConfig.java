/*
 * Holds the look of the views (colours, font asset names and drawable resource ids) together with
 * several user profile strings, all starting from fixed defaults. Colour setters take strings and
 * turn them into packed ARGB ints through Color.parseColor, so a string it cannot parse raises
 * IllegalArgumentException and leaves the old value. NCViewCommon reads these values through the
 * getters, and for several of them it treats 0 as not set. That includes the image ids, the
 * highlighted button colours, the border colour and the header line colour. Empty font names mean
 * the default typeface.
 */
package com.dorrovio.nickcenter;

import android.graphics.Color;

class NCViewConfig {

    /**
     * A drawable resource id; 0 means the views use viewsBackgroundColor instead.
     */
    private int viewsBackgroundImage;
    /**
     * An asset path for Typeface.createFromAsset; the empty default keeps the system font.
     */
    private String headerFont;
    private int headerBackgroundImage;
    private String textFieldsFont;
    private int buttonsHighlightedBackgroundColor;
    /**
     * Starts at 0, so highlighted buttons reuse the normal text and border colours until this is
     * set.
     */
    private int buttonsHighlightedTextColor;
    private String buttonsFont;
    private int termsFontColor;
    /**
     * The user profile strings start empty; nothing in this class checks their content.
     */
    private String userName;
    private String userSurname;
    private String userEmail;
    private String userPhone;
    private String userNick;
    private String userGender;
    private String userBirthDate;

    /**
     * Packed ARGB colours; 0 is fully transparent, so setting "#00000000" is treated the same as
     * leaving a colour unset wherever 0 means not set.
     */
    private int viewsBackgroundColor;
    private int headerBackgroundColor;
    private int headerBottomLineColor;
    private int headerTextColor;
    private int textFieldsBackgroundColor;
    private int textFieldsPlaceholderColor;
    private int textFieldsTextColor;
    private int buttonsNormalBackgroundColor;
    private int buttonsNormalTextColor;
    private int buttonsBorderColor;

    /**
     * The colours are given concrete defaults, while the images, fonts, highlighted text and terms
     * colour start at 0 or the empty string, which means use the fallback.
     */
    NCViewConfig(){

        viewsBackgroundColor = Color.WHITE;
        headerBackgroundColor = Color.parseColor( "#FF8D00" );
        headerBottomLineColor = Color.WHITE;
        headerTextColor = Color.WHITE;
        textFieldsBackgroundColor = Color.parseColor( "#EBEBEB" );
        textFieldsPlaceholderColor = Color.GRAY;
        textFieldsTextColor = Color.BLACK;
        buttonsNormalBackgroundColor = Color.parseColor( "#FF8D00" );
        buttonsHighlightedBackgroundColor = Color.parseColor( "#FF6600" );
        buttonsNormalTextColor = Color.WHITE;
        buttonsBorderColor = Color.WHITE;

        viewsBackgroundImage = 0;
        headerFont = "";
        headerBackgroundImage = 0;
        textFieldsFont = "";
        buttonsHighlightedTextColor = 0;
        buttonsFont = "";
        termsFontColor = 0;
        userName = "";
        userSurname = "";
        userEmail = "";
        userPhone = "";
        userNick = "";
        userGender = "";
        userBirthDate = "";
    }

    int getButtonsBorderColor() {
        return buttonsBorderColor;
    }

    String getButtonsFont() {
        return buttonsFont;
    }

    int getButtonsHighlightedBackgroundColor() {
        return buttonsHighlightedBackgroundColor;
    }

    int getButtonsHighlightedTextColor() {
        return buttonsHighlightedTextColor;
    }

    int getButtonsNormalBackgroundColor() {
        return buttonsNormalBackgroundColor;
    }

    int getButtonsNormalTextColor() {
        return buttonsNormalTextColor;
    }

    int getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    int getHeaderBackgroundImage() {
        return headerBackgroundImage;
    }

    int getHeaderBottomLineColor() {
        return headerBottomLineColor;
    }

    String getHeaderFont() {
        return headerFont;
    }

    int getHeaderTextColor() {
        return headerTextColor;
    }

    int getTermsFontColor() {
        return termsFontColor;
    }

    int getTextFieldsBackgroundColor() {
        return textFieldsBackgroundColor;
    }

    String getTextFieldsFont() {
        return textFieldsFont;
    }

    int getTextFieldsPlaceholderColor() {
        return textFieldsPlaceholderColor;
    }

    int getTextFieldsTextColor() {
        return textFieldsTextColor;
    }

    String getUserBirthDate() {
        return userBirthDate;
    }

    String getUserEmail() {
        return userEmail;
    }

    String getUserGender() {
        return userGender;
    }

    String getUserName() {
        return userName;
    }

    String getUserNick() {
        return userNick;
    }

    String getUserPhone() {
        return userPhone;
    }

    String getUserSurname() {
        return userSurname;
    }

    int getViewsBackgroundColor() {
        return viewsBackgroundColor;
    }

    int getViewsBackgroundImage() {
        return viewsBackgroundImage;
    }

    /**
     * Accepts the forms Color.parseColor knows, such as "#RRGGBB", "#AARRGGBB" or a colour name
     * like "red".
     */
    void setButtonsBorderColor( String buttonsBorderColor ) {
        this.buttonsBorderColor = Color.parseColor(buttonsBorderColor);
    }

    void setButtonsFont( String buttonsFont ) {
        this.buttonsFont = buttonsFont;
    }

    void setButtonsHighlightedBackgroundColor( String buttonsHighlightedBackgroundColor ) {
        this.buttonsHighlightedBackgroundColor = Color.parseColor( buttonsHighlightedBackgroundColor );
    }

    void setButtonsHighlightedTextColor( String buttonsHighlightedTextColor ) {
        this.buttonsHighlightedTextColor = Color.parseColor( buttonsHighlightedTextColor );
    }

    void setButtonsNormalBackgroundColor( String buttonsNormalBackgroundColor ) {
        this.buttonsNormalBackgroundColor = Color.parseColor( buttonsNormalBackgroundColor );
    }

    void setButtonsNormalTextColor( String buttonsNormalTextColor ) {
        this.buttonsNormalTextColor = Color.parseColor( buttonsNormalTextColor );
    }

    void setHeaderBackgroundColor( String headerBackgroundColor ) {
        this.headerBackgroundColor = Color.parseColor( headerBackgroundColor );
    }

    /**
     * Takes a resource id rather than a string; 0 turns the image off and restores the header
     * colour.
     */
    void setHeaderBackgroundImage( int headerBackgroundImage ) {
        this.headerBackgroundImage = headerBackgroundImage;
    }

    void setHeaderBottomLineColor( String headerBottomLineColor ) {
        this.headerBottomLineColor = Color.parseColor( headerBottomLineColor );
    }

    void setHeaderFont( String headerFont ) {
        this.headerFont = headerFont;
    }

    void setHeaderTextColor( String headerTextColor ) {
        this.headerTextColor = Color.parseColor( headerTextColor );
    }

    void setTermsFontColor( String termsFontColor ) {
        this.termsFontColor = Color.parseColor( termsFontColor );
    }

    void setTextFieldsBackgroundColor( String textFieldsBackgroundColor ) {
        this.textFieldsBackgroundColor = Color.parseColor( textFieldsBackgroundColor );
    }

    void setTextFieldsFont( String textFieldsFont ) {
        this.textFieldsFont = textFieldsFont;
    }

    void setTextFieldsPlaceholderColor( String textFieldsPlaceholderColor ) {
        this.textFieldsPlaceholderColor = Color.parseColor( textFieldsPlaceholderColor );
    }

    void setTextFieldsTextColor( String textFieldsTextColor ) {
        this.textFieldsTextColor = Color.parseColor( textFieldsTextColor );
    }

    void setUserBirthDate( String userBirthDate ) {
        this.userBirthDate = userBirthDate;
    }

    void setUserEmail( String userEmail ) {
        this.userEmail = userEmail;
    }

    void setUserGender( String userGender ) {
        this.userGender = userGender;
    }

    void setUserName( String userName ) {
        this.userName = userName;
    }

    void setUserNick( String userNick ) {
        this.userNick = userNick;
    }

    void setUserPhone( String userPhone ) {
        this.userPhone = userPhone;
    }

    void setUserSurname( String userSurname ) {
        this.userSurname = userSurname;
    }

    void setViewsBackgroundColor( String viewsBackgroundColor ) {
        this.viewsBackgroundColor = Color.parseColor( viewsBackgroundColor );
    }

    /**
     * Any non-zero id replaces viewsBackgroundColor for the content area in NCViewCommon.
     */
    void setViewsBackgroundImage( int viewsBackgroundImage ) {
        this.viewsBackgroundImage = viewsBackgroundImage;
    }
}
