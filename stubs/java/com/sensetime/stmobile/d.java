package com.sensetime.stmobile;

/**
 * Stand-in for a type of the SenseTime STMobile SDK (not served): a detection result that the
 * engine wrapper only hands to natives.
 */
public class d {
}
