package com.pribelor.elrerix.avatar.effect;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose callbacks do nothing, so a subclass overrides only what it needs.
 */
public class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
