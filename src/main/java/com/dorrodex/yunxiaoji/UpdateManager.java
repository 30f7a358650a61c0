/*
 * Checks whether a newer build is offered, downloads its APK into the public Downloads folder, and
 * offers to install it once the file proves to be this app signed with the same keys. checkUpdate
 * sets the mode and compares versions. handleNewVersion saves the URL and target path in fields,
 * then shows either the install prompt for a file already on disk or an optional or forced update
 * prompt. DownloadTask downloads on its own thread and posts progress and the result to the main
 * thread, where onDownloadFinished shows install or retry. In forced mode every choice except
 * installing ends the app.
 */
package com.dorrodex.yunxiaoji;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorrodex.ctrls.AlertPage;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.dn.FileDownloader;
import com.dorrodex.framework.Page;
import com.dorrodex.utils.AppUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateManager {
    /**
     * Single shared object; getInstance swaps in the caller's Context on each call.
     */
    private static UpdateManager instance;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Bound to the main looper so the download thread can hand dialog work back to the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set and cleared by DownloadTask on its worker thread; handleNewVersion checks it so a second
     * download is not offered while one runs.
     */
    private boolean downloading;
    /**
     * Saved by handleNewVersion so the dialog buttons and the retry button can start the download
     * later.
     */
    private String downloadUrl, localPath;
    /**
     * 0 means no update; replaced by the flag on every checkUpdate call.
     */
    private int mode = 0;
    public static final int MODE_OPTIONAL = 1;
    public static final int MODE_FORCE = 2;

    private UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Accepts the file only if the archive parses, declares at least one activity, has this app's
     * package name and has the same signature set; any other file is deleted, so the next check
     * downloads it again.
     */
    private boolean isValidApk(String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
        if (packageInfo != null) {
            if (packageInfo.activities != null && packageInfo.activities.length > 0
                    && context.getPackageName().equals(packageInfo.packageName)
                    && hasSameSignatures(pm, packageInfo)) {
                return true;
            }
        }
        new File(apkPath).delete();
        return false;
    }

    /**
     * Compares signatures as sets, so order does not matter; a null or empty array on either side,
     * or the installed package not being found, counts as a mismatch.
     */
    private boolean hasSameSignatures(PackageManager pm, PackageInfo archiveInfo) {
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] current = installed.signatures;
            Signature[] archive = archiveInfo.signatures;
            if (current == null || archive == null || current.length == 0 || archive.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(current)).equals(new HashSet<Signature>(Arrays.asList(archive)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Only forced mode shows a progress dialog; optional mode downloads silently. The task copies
     * the current mode, so a later checkUpdate does not change which progress it posts.
     */
    private void startDownload(String downloadUrl, String localPath, boolean showDownloadMessage) {
        if(mode == MODE_FORCE){//强制更新时显示下载进度
            showProgressDialog();
        }

        new Thread(new DownloadTask(localPath, downloadUrl, mode, showDownloadMessage)).start();
    }

    /**
     * 根据版本号和下载url 确定新版的本地文件位置
     */
    private String buildApkPath(String version, String downloadUrl){
        // Example: version "1.3.0" and a URL ending in "/yx.apk" give the Downloads path plus
        // "/130_yx.apk". A null argument or a URL without '/' gives null, which handleNewVersion
        // treats as no file on disk.
        String localPath = null;
        if(downloadUrl != null && version != null) {
            int pos = downloadUrl.lastIndexOf('/');
            if(pos != -1) {
                localPath = downloadUrl.substring(pos + 1);
            }
            if (localPath != null) {
                version = version.replace(".", "");
                //本地存储路径  对应/Download/*.apk
                localPath = getDownloadDir() + "/" + version + "_" + localPath;
            }

        }

        return localPath;
    }

    /**
     * Reuses the one instance but replaces its Context, so later dialogs are built on the latest
     * caller.
     */
    public static UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * A file failing isValidApk is deleted there and only a toast is shown; otherwise the system
     * installer is started on the file.
     */
    private void installApk(String apkPath) {
        if(!isValidApk(apkPath)) {
            final ToastView toastView = ToastView.makeText(context, "无效的安装文件！", Toast.LENGTH_LONG);
            toastView.show();
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // From Android 7.0 a file URI cannot be passed to another app, so the file is shared
        // through the FileProvider whose authority is the package name plus ".fileprovider", with
        // read permission granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0  需要使用FileProvider来获取uri 需要在manifest配置
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkPath));
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);

    }

    /**
     * 下载完成
     */
    private void onDownloadFinished(final String localPath, boolean success, boolean showDownloadMessage) {
        // Also drops a result that arrives after a later checkUpdate set the mode to 0.
        if(mode == 0){//不需要更新程序时 不处理
            return;
        }
        // No dialogs are shown on an Activity that is going away.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return;
            }
        }

        //不论是否成功都关掉进度对话框
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (success) {
            showInstallDialog(localPath, showDownloadMessage);
        } else {
            final AlertPage alertPage = new AlertPage(context);
            alertPage.setMessageText("", "更新下载失败，是否重试？");
            alertPage.setNegativeButton("重试", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainPage.getInstance().dismissOverlay((Page) v);
                    // Restarts with the URL and path saved by handleNewVersion.
                    startDownload(downloadUrl, UpdateManager.this.localPath, AppUtils.shouldShowDownloadMessage(context));
                }
            });
            if(mode == MODE_OPTIONAL) {
                alertPage.setPositiveButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainPage.getInstance().dismissOverlay((Page) v);
                    }
                });

                MainPage.getInstance().showOverlayPlain(alertPage);
            }else if(mode == MODE_FORCE){//强制更新：退出或取消都结束程序
                // Forced mode offers retry or exit; exiting or cancelling the alert both quit the
                // app.
                alertPage.setPositiveButton("退出", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainPage.getInstance().exitApp();
                    }
                });
                alertPage.setOnCancelListener(new AlertPage.AlertPageCancelListener() {
                    @Override
                    public void onCancel(View v) {
                        MainPage.getInstance().exitApp();
                    }
                });
                MainPage.getInstance().showOverlayPlain(alertPage);
            }
        }
    }

    /**
     * 更新下载进度
     * @param percent 0-100
     */
    private void updateProgress(int percent) {

        // If the Activity is finishing, the dialog is dropped and the update skipped so nothing is
        // drawn on a closing window.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                return;
            }
        }

        // Recreates the dialog when it was never made or was dismissed, so progress shows again.
        if (progressDialog == null) {
            showProgressDialog();
        }
        if (progressDialog != null) {
            final String SHOW_INFO = "正在下载更新,已下载 " + percent + "%...";
            progressDialog.setMessage(SHOW_INFO);
        }
    }

    /**
     * 提示已下载完成 是否需要立即安装Dialog
     */
    private void showInstallDialog(final String localPath, boolean showDownloadMessage) {
        final AlertPage alertPage = new AlertPage(context);
        // Optional mode lets the user install or close; forced mode replaces closing with
        // quitting.
        if(mode == MODE_OPTIONAL) {
            alertPage.setMessage("更新提示", 18, Gravity.CENTER_HORIZONTAL, "更新已下载完毕，是否立即安装？", 14, Gravity.LEFT);

            alertPage.setNegativeButton("安装", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainPage.getInstance().dismissOverlay(alertPage);
                    installApk(localPath);
                }
            });
            alertPage.setPositiveButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainPage.getInstance().dismissOverlay(alertPage);
                }
            });
            MainPage.getInstance().showOverlayPlain(alertPage);
        }else if(mode == MODE_FORCE){//强制更新：安装后退出，取消按钮变成退出
            alertPage.setMessage("更新提示", 18, Gravity.CENTER_HORIZONTAL, "更新已下载完毕，是否立即安装？", 14, Gravity.LEFT);
            alertPage.setNegativeButton("安装", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the installer, then quits the app straight away.
                    installApk(localPath);
                    MainPage.getInstance().exitApp();
                }
            });
            alertPage.setPositiveButton("退出", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainPage.getInstance().exitApp();
                }
            });
            alertPage.setOnCancelListener(new AlertPage.AlertPageCancelListener() {
                @Override
                public void onCancel(View v) {
                    MainPage.getInstance().exitApp();
                }
            });
            MainPage.getInstance().showOverlayPlain(alertPage);
        }
    }

    /**
     * 检测更新
     *
     * @param flag 更新模式
     * @param newUrl 新版下载地址
     * @param tipsText 新版说明
     * @param newVersion 新版版本号
     */
    public void checkUpdate(int flag, String newUrl, String tipsText, String newVersion) {
        // The mode is stored before any early return, so download results and dialogs follow the
        // latest call.
        this.mode = flag;
        if(this.mode == 0){
            return;
        }
        if(newUrl == null || newUrl.length() == 0){
            return;
        }
        if(newVersion == null || newVersion.length() == 0){
            return;
        }
        try {
            // Dots are removed and a point is placed after the first digit: "1.2.3" becomes 1.23
            // and "1.3.0" becomes 1.30, so 1.30 > 1.23 offers an update. Any parse failure, such
            // as letters in a version, lands in the empty catch and nothing is shown.
            String newVersionDigits = newVersion.replace(".", "");
            float fNewVersion = Float.parseFloat(newVersionDigits.substring(0, 1) + "." + newVersionDigits.substring(1));
            String curVersion = AppUtils.getVersionName(context);
            curVersion = curVersion.replace(".", "");
            float fCurVersion = Float.parseFloat(curVersion.substring(0, 1) + "." + curVersion.substring(1));

            if (fCurVersion < fNewVersion) {
                //有新版本
                handleNewVersion(newUrl, tipsText, newVersion);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 有新版本  准备更新
     *
     * @param downloadUrl 下载地址
     * @param updateDesc  更新描述
     * @param newVersion 当前最新版本
     */
    private void handleNewVersion(String downloadUrl, String updateDesc, String newVersion) {

        // A download still in progress suppresses a new prompt.
        if(isDownloading()){
            return; // 上一次的下载还没有结束
        }

        boolean needInstall = true;
        String localPath = buildApkPath(newVersion, downloadUrl);
        //是否有此文件
        if (localPath == null || !new File(localPath).exists()) {
            needInstall = false;
        }
        if (updateDesc == null || updateDesc.length() == 0) {
            updateDesc = "发现新版本，是否立即更新？";
        }
        // Kept in fields for the prompt buttons and for retry after a failed download.
        this.downloadUrl = downloadUrl;
        this.localPath = localPath;

        if (needInstall) {//直接跳出安装界面
            showInstallDialog(localPath, AppUtils.shouldShowDownloadMessage(context));
        } else {
            if(mode == MODE_OPTIONAL) {
                showOptionalUpdateDialog(updateDesc);
            }else if(mode == MODE_FORCE){//1.取消变成退出
                showForcedUpdateDialog(updateDesc);
            }

        }
    }

    /**
     * 显示可选更新对话框  后台下载更新
     */
    private void showOptionalUpdateDialog(String updateDesc) {
        // "Update now" starts the background download and closes the prompt; "later" only closes
        // it.
        final AlertPage alertPage = new AlertPage(this.context);
        alertPage.setMessage("更新提示", 18, Gravity.CENTER_HORIZONTAL, updateDesc, 14, Gravity.LEFT);
        alertPage.setNegativeButton("立刻更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastView.makeText(context, "已切换至后台下载，下载完成后将通知你安装", Toast.LENGTH_SHORT).show();
                startDownload(downloadUrl, localPath, AppUtils.shouldShowDownloadMessage(context));

                MainPage.getInstance().dismissOverlay(alertPage);
            }
        });
        alertPage.setPositiveButton("下次再说", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainPage.getInstance().dismissOverlay(alertPage);

            }
        });
        MainPage.getInstance().showOverlayPlain(alertPage);
    }

    /**
     * 显示强制更新对话框  退出或取消都结束程序
     */
    private void showForcedUpdateDialog( String updateDesc) {
        // The only way on is to download; the exit button and cancelling the prompt both quit the
        // app.
        final AlertPage alertPage = new AlertPage(context);
        alertPage.setMessage("更新提示", 18, Gravity.CENTER_HORIZONTAL, updateDesc, 14, Gravity.LEFT);
        alertPage.setNegativeButton("立刻更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(downloadUrl, localPath, AppUtils.shouldShowDownloadMessage(context));
                MainPage.getInstance().dismissOverlay(alertPage);
            }
        });
        alertPage.setPositiveButton("退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainPage.getInstance().exitApp();
            }
        });
        alertPage.setOnCancelListener(new AlertPage.AlertPageCancelListener() {
            @Override
            public void onCancel(View v) {
                MainPage.getInstance().exitApp();
            }
        });
        MainPage.getInstance().showOverlayPlain(alertPage);
    }

    /**
     * Replaces any dialog already shown. Touching outside does not cancel it; cancelling it any
     * other way shows a toast and exits the app.
     */
    private void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(context);
        final String SHOW_INFO = "正在下载更新,已下载0%...";
        progressDialog.setMessage(SHOW_INFO);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ToastView.makeText(context, context.getResources().getString(R.string.app_name) + "正在后台下载", Toast.LENGTH_SHORT).show();
                MainPage.getInstance().exitApp();
            }
        });
        progressDialog.show();
    }

    /**
     * Public Downloads folder on external storage, used as the parent of every APK path.
     */
    private String getDownloadDir(){
        File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return f.getAbsolutePath();
    }

    private boolean isDownloading() {
        return downloading;
    }


    /**
     * Runs one download off the main thread and reports back through the handler.
     */
    private class DownloadTask implements Runnable {
        private int lastPercent = 0;
        private String url;
        private String localPath;
        private int mode;
        private boolean installAfter;
        public DownloadTask(String localPath, String url, int mode, boolean installAfter) {
            this.url = url;
            this.localPath = localPath;
            this.mode = mode;
            this.installAfter = installAfter;
        }

        @Override
        public void run() {
            // Marks busy for the whole run, including the blocking download below.
            downloading = true;
            //创建目录  保存的前缀文件夹
            int pos = localPath.lastIndexOf('/');
            if (pos != -1) {
                String prefix = localPath.substring(0, pos);
                File prefixFile = new File(prefix);
                prefixFile.mkdirs();
            }
            //开始下载
            final FileDownloader downloader = new FileDownloader(url, localPath);
            downloader.setDownloadListener(new FileDownloader.DownloadListener2() {
                @Override
                public void onProgress(String status, int currentBytes, int totalBytes) {
                    // 100L keeps the product in long, so 30,000,000 bytes times 100 does not
                    // overflow int; only a change of whole percent is reported, and only forced
                    // mode posts it.
                    int percent = (int) (currentBytes * 100L / totalBytes);
                    if(percent != lastPercent){
                        lastPercent = percent;
                        //更新进度条显示进度
                        if(mode == MODE_FORCE) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the main thread, since the dialog may only be
                                    // touched there.
                                    updateProgress(lastPercent);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(String errorStatus, String url) {

                }
            });
            // Blocks this thread until the download ends; the outcome is then posted to the main
            // thread for the install or retry dialog.
            final boolean success = downloader.download();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //弹出下载完成Dialog
                    onDownloadFinished(localPath, success, installAfter);
                }
            });

            // Cleared after the finish handler is queued, once this thread is done with the
            // download.
            downloading = false;
        }
    }
}
