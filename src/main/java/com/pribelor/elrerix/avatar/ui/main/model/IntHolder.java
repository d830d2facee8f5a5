package com.pribelor.elrerix.avatar.ui.main.model;

/**
 * Holder for an int which can be set or retreived.
 */
public class IntHolder
{
    /**
     * The value is mutable and unsynchronized, so threads sharing an instance must coordinate.
     */
    private int value;

    /**
     * Constructs an IntHolder with an initial value.
     */
    public IntHolder(int val)
    {
        value = val;
    }

    /**
     * Returns the contained int.
     */
    public int getValue()
    {
        return value;
    }

    /**
     * Sets the contained int.
     */
    public void setValue(int val)
    {
        value = val;
    }
}
