/*
 * Holds the description of one form field as a plain bean. It keeps an id and a type id, a name
 * and display text, string flags for visibility and requirement, and a type string. It also holds
 * lists of the field's sub-fields and of its error entries. The accessors store and return values
 * exactly as given, with no checks or copies, so a caller that changes a returned list changes
 * this field.
 */
package com.dorrovio.nickcenter.classes;

import java.util.ArrayList;

public class NCFields {

    private Integer fielId;
    private Integer fieldIdType;
    private String fieldName;
    private String fieldText;
    /**
     * The three flags below are strings, not booleans, and nothing in this class limits which
     * values they may take.
     */
    private String fieldVisible;
    private String fieldRequiered;
    private String fieldType;
    private String fieldReqVisible;

    /**
     * Both lists stay null until their setters run, so callers must check for null before they
     * iterate. Each sub-field carries its own fieldId, and nothing here checks it against fielId.
     */
    private ArrayList<NCSubFields> subFields;
    private ArrayList<NCFieldsErrors> errorFields;

    public ArrayList<NCFieldsErrors> getErrorFields() {
        return errorFields;
    }

    public Integer getFielId() {
        return fielId;
    }

    public Integer getFieldIdType() {
        return fieldIdType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldReqVisible() {
        return fieldReqVisible;
    }

    public String getFieldRequiered() {
        return fieldRequiered;
    }

    public String getFieldText() {
        return fieldText;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getFieldVisible() {
        return fieldVisible;
    }

    public ArrayList<NCSubFields> getSubFields() {
        return subFields;
    }

    public void setErrorFields(ArrayList<NCFieldsErrors> errorFields) {
        this.errorFields = errorFields;
    }

    public void setFielId(Integer fielId) {
        this.fielId = fielId;
    }

    public void setFieldIdType(Integer fieldIdType) {
        this.fieldIdType = fieldIdType;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldReqVisible(String fieldReqVisible) {
        this.fieldReqVisible = fieldReqVisible;
    }

    public void setFieldRequiered(String fieldRequiered) {
        this.fieldRequiered = fieldRequiered;
    }

    public void setFieldText(String fieldText) {
        this.fieldText = fieldText;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setFieldVisible(String fieldVisible) {
        this.fieldVisible = fieldVisible;
    }

    public void setSubFields(ArrayList<NCSubFields> subFields) {
        this.subFields = subFields;
    }
}
