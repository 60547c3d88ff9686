/*
 * Describes one sub-entry of a field as a plain bean with no checks. fieldId links the entry to a
 * parent field's id by value only, and the name, display text and value are kept exactly as given.
 */
package com.dorrovio.nickcenter.classes;

public class NCSubFields {

    private Integer fieldId;
    private Integer subFieldId;
    private String subFieldName;
    private String subFieldText;
    private String subFieldValue;

    public Integer getFieldId() {
        return fieldId;
    }

    public Integer getSubFieldId() {
        return subFieldId;
    }

    public String getSubFieldName() {
        return subFieldName;
    }

    public String getSubFieldText() {
        return subFieldText;
    }

    public String getSubFieldValue() {
        return subFieldValue;
    }

    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

    public void setSubFieldId(Integer subFieldId) {
        this.subFieldId = subFieldId;
    }

    public void setSubFieldName(String subFieldName) {
        this.subFieldName = subFieldName;
    }

    public void setSubFieldText(String subFieldText) {
        this.subFieldText = subFieldText;
    }

    public void setSubFieldValue(String subFieldValue) {
        this.subFieldValue = subFieldValue;
    }
}
