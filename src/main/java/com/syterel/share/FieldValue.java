/*
 * A column value to set on a SharePoint list item, in the form that SharePoint's REST API takes in
 * ValidateUpdateListItem's formValues.
 */
package com.syterel.share;

public class FieldValue {

    public String FieldName;
    public String FieldValue;

    public FieldValue(String columnName, String value) {
        this.FieldName = columnName;
        this.FieldValue = value;
    }
}
