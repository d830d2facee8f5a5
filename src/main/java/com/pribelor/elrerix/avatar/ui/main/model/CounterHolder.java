package com.pribelor.elrerix.avatar.ui.main.model;

/**
 * Holder for a count which can be set or retrieved.
 */
public class CounterHolder
{
    /**
     * Nothing here bounds or increments the value. Any int, including negatives, is stored as
     * given.
     */
    private int value;

    /**
     * Constructs a CounterHolder with an initial value.
     */
    public CounterHolder(int val)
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
