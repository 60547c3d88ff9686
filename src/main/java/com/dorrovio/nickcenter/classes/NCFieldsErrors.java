package com.dorrovio.nickcenter.classes;

/**
 * Plain data holder for one error text of a field, as sent by the server ("nc_cetexto" and
 * "nc_cetipoerror"). The type is "vacio" for an empty required field or "error" for an invalid
 * value. Both start null.
 */
public class NCFieldsErrors {

    private String errorText;
    private String errorType;

    public String getErrorText() {
        return errorText;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }
}
