/*
 * Shared string keys; lookups are case-sensitive, so TYPE maps to "TYPE" while the other keys are
 * lowercase.
 */
package com.pribelor.elrerix.avatar.config;

public class ParamKeys {
    public static final String TYPE="TYPE";
    public static final String DATA="data";
    public static final String RES_ID="resid";
    public static final String INDEX="index";
    public static final String VALUE="value";


    public static final String NET_KEY="netKey";

}
