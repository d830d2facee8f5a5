package com.umeng.socialize.media;

/**
 * Stand-in for a letter-named media type of Umeng's share SDK (com.umeng.socialize.media.i),
 * which is not served; the app only declares a field of it.
 */
public class i {
}
