package com.pribelor.elrerix.avatar.ui.main.model;

/**
 * Holder for a label with a number and a code which can be set or retrieved.
 */
public class LabeledValueHolder
{
    private String label;
    private int number;
    private int code;

    /**
     * Arguments come in the order number, label, code, unlike the field order. The label is stored
     * as given, even null.
     */
    public LabeledValueHolder(int number,String label,int code)
    {
        this.number = number;
        this.label = label;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }



}
