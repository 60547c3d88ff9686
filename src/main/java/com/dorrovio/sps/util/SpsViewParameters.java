package com.dorrovio.sps.util;

import com.dorrovio.sps.util.mraid.MraidVariables;

/**
 * Per-ad rendering parameters: how the ad is shown (interstitial or inline), what kind of
 * creative it is and where its content comes from.
 */
public class SpsViewParameters {
    private boolean isIntersial = false;
    private boolean isMarid = false;
    private boolean isVast = false;
    private boolean isUrl = false;
    private boolean isHtml = false;
    private String urlOrData = null; // url o html del anuncio
    private final MraidVariables mraidVariables = new MraidVariables();

    public boolean getIsIntersial() {
        return isIntersial;
    }

    public void setIsIntersial(boolean isIntersial) {
        this.isIntersial = isIntersial;
    }

    public boolean getIsMarid() {
        return isMarid;
    }

    public void setIsMarid(boolean isMarid) {
        this.isMarid = isMarid;
    }

    public boolean getIsVast() {
        return isVast;
    }

    public boolean getIsUrl() {
        return isUrl;
    }

    public void setIsUrl(boolean isUrl) {
        this.isUrl = isUrl;
    }

    public boolean getIsHtml() {
        return isHtml;
    }

    public void setIsHtml(boolean isHtml) {
        this.isHtml = isHtml;
    }

    public String getUrlOrData() {
        return urlOrData;
    }

    public void setUrlOrData(String urlOrData) {
        this.urlOrData = urlOrData;
    }

    public MraidVariables getMraidVariables() {
        return mraidVariables;
    }
}
