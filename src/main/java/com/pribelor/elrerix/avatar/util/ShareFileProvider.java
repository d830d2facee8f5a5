package com.pribelor.elrerix.avatar.util;

import android.support.v4.content.FileProvider;

/**
 * The FileProvider of the shared copies (authority com.pribelor.fileprovider): a second provider
 * entry in the manifest needs a class of its own.
 */
public class ShareFileProvider extends FileProvider {
}
