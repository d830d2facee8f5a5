package com.mitenor.adslib.util;

import android.text.TextUtils;

/**
 * String helpers of the ad library: the empty check and the texts of its errors.
 */
public class StringUtils {

  public static boolean isEmpty(String str) {
    return TextUtils.isEmpty(str);
  }

  /**
   * The text for a required parameter that is missing or invalid.
   */
  public static String invalidParamMessage(String name) {
    return "the parameter " + name + " is null or invalid";
  }

  public static String errorMessage(String name) {
    return invalidParamMessage(name);
  }

  public static String requiredMessage(String name) {
    return invalidParamMessage(name);
  }

  public static String label(String name) {
    return invalidParamMessage(name);
  }

  public static String describe(String name) {
    return invalidParamMessage(name);
  }

  /**
   * The text of an image that failed to load: its url and the error.
   */
  public static String combine(String url, String message) {
    return "load image failed, url=" + url + ", error=" + message;
  }

  public static String join(String url, String message) {
    return combine(url, message);
  }

  public static String buildErrorMessage(String url, String message) {
    return combine(url, message);
  }

  public static String formatMessage(String url, String message) {
    return combine(url, message);
  }

  public static String formatError(String url, String message) {
    return combine(url, message);
  }

  public static String buildMessage(String url, String message) {
    return combine(url, message);
  }

  public static String concat(String url, String message) {
    return combine(url, message);
  }
}
