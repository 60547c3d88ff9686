/*
 * Pairs an app name with the date it was last accessed. The Date is kept by reference, so changing
 * that object later also changes this record.
 */
package com.dorrovio.nickcenter.classes;

import java.util.Date;

public class NCUserApps {

    private String appName;
    private Date appsLastAccessDate;

    public String getAppName() {
        return appName;
    }

    public Date getAppsLastAccessDate() {
        return appsLastAccessDate;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppsLastAccessDate(Date appsLastAccessDate) {
        this.appsLastAccessDate = appsLastAccessDate;
    }


}
