/*
 * Starts the system installer for an APK file and reads the package name from an APK archive that
 * is not installed. install builds a VIEW intent with the APK MIME type. From Android N it uses a
 * FileProvider content URI, and before N a file URI. On older versions, a file under the app's
 * files directory first goes through grantInstallerRead so the installer process can reach it.
 * Every exception is caught and printed, so callers get no signal that something failed.
 */
package com.mitenor.adslib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import android.support.v4.content.FileProvider;
import com.mitenor.adslib.business.logging.AdLog;

import java.io.File;

public class ApkUtil {

  /**
   * 安装Apk
   */
  public static void install(Context context, String file_path) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // From N on, file URIs can't be passed to other apps, so a content URI from the
      // "<package>.fileprovider" authority is used and read permission is granted on it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Uri apkUri =
            FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", new File(file_path));
        //Granting Temporary Permissions to a URI
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

      } else {
        intent.setDataAndType(Uri.fromFile(new File(file_path)),
            "application/vnd.android.package-archive");
      }
      String filesDir = context.getFilesDir().getAbsolutePath();
      // The check is a plain substring match on the files directory path.
      if (!file_path.contains(filesDir)) {
        context.startActivity(intent);
      }else {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
          grantInstallerRead(new File(file_path), context.getFilesDir());
        }
        context.startActivity(intent);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 让安装器可以读取私有目录中的Apk：仅Apk文件可读，其所在目录可进入
   */
  private static void grantInstallerRead(File apk, File filesDir) {
    // Makes the APK world-readable and each directory from its parent up to filesDir
    // world-executable. Other processes can then traverse the path but not list the directories.
    // If filesDir is never reached, the loop stops at the filesystem root.
    apk.setReadable(true, false);
    File baseDir = filesDir.getAbsoluteFile();
    File dir = apk.getAbsoluteFile().getParentFile();
    while (dir != null) {
      dir.setExecutable(true, false);
      if (dir.equals(baseDir)) {
        break;
      }
      dir = dir.getParentFile();
    }
  }

  /**
   * 获取未安装的应用包名
   */
  public static String getPackageNameFromApk(Context context, String apkPath) {
    // Returns an empty string if the archive can't be parsed: getPackageArchiveInfo then returns
    // null, and the field access throws into the catch.
    String packageName="";
    try {
      AdLog.logInfo("BusinessClickEvent","ApkUtil getNotInstallPkg: apkPath="+apkPath);
      PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
      packageName=pkgInfo.packageName;
    }
    catch (Exception e){
      e.printStackTrace();
      AdLog.logInfo("BusinessClickEvent","ApkUtil getNotInstallPkg: 出异常 msg="+e.getMessage());
    }
    return packageName;
  }
}
