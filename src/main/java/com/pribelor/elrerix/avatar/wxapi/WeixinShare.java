/*
 * Declares no members of its own; everything it does comes from the superclass it extends.
 */
package com.pribelor.elrerix.avatar.wxapi;

public class WeixinShare extends com.umeng.weixin.a.a_2 {
}
