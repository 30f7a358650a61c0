/*
 * Full-screen black image pager that wraps an ImageViewer with a centered loading overlay and a
 * position counter at the bottom. The viewer's load callbacks drive the overlay: onStart shows the
 * spinner, onProgress writes byte or kilobyte counts, and onFinish either hides the overlay or
 * leaves a failure message in place. The viewer's switch callback and setImages both go through
 * updateIndex, which reads imageCount, so setImages has to run before positions are shown
 * correctly. A tap on the viewer triggers back navigation through the hosting Activity, and
 * onDestroy passes cleanup on to the viewer.
 */
package com.dorrodex.photopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class ImageBrowser extends BasePage {
    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    /**
     * Casts the context to Activity, so this page must be created with an Activity context. It is
     * attached to the viewer, so a tap on the image goes back.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Activity) getContext()).onBackPressed();
        }
    };

    public ImageBrowser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private ImageViewer viewer;
    private TextView statusText;
    private TextView indexText;
    /**
     * All three constructors call this. Children are added in drawing order: the viewer first, so
     * the index text and the loading overlay draw above it.
     */
    private void init(Context context) {
        setBackgroundColor(0xff000000);

        viewer = new ImageViewer(context);
        LayoutParams lp0 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(viewer, lp0);
        viewer.setShowToast(false);

        viewer.setOnClickListener(backClickListener);

        LayoutParams lp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp3.addRule(ALIGN_PARENT_BOTTOM);
        lp3.addRule(CENTER_HORIZONTAL);
        // The counter sits centered 30dp above the bottom edge.
        lp3.bottomMargin = AppUtils.dpToPx(30);
        indexText = new TextView(context);
        indexText.setText("");
        indexText.setTextColor(0xffffffff);
        indexText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        addView(indexText, lp3);

        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.addRule(CENTER_IN_PARENT);
        loadingLayout = new LinearLayout(context);
        addView(loadingLayout, lp2);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        // The overlay starts hidden. Only the load listener's onStart makes it visible again.
        loadingLayout.setVisibility(GONE);

        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp5.gravity = Gravity.CENTER_HORIZONTAL;
        progressBar = new ProgressBar(context);
        loadingLayout.addView(progressBar, lp5);

        LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp6.gravity = Gravity.CENTER_HORIZONTAL;
        statusText = new TextView(context);
        statusText.setTextColor(0xffff0052);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        loadingLayout.addView(statusText, lp6);
        // The status text stays hidden until a download is under way or a load fails.
        statusText.setVisibility(GONE);

        viewer.setLoadListener(new ImageViewer.LoadListener() {
            @Override
            public void onProgress(int offset, int size) {
                String text;

                // Above 1024 bytes, both numbers switch to whole kilobytes by integer division.
                // For example, offset 1536 and size 4096 become 1KB/4KB, while a size of 1024 or
                // less stays in bytes.
                if(size > 1024) {
                    offset /= 1024;
                    size /= 1024;
                    text = offset + "KB/" + size + "KB";
                } else {
                    text = offset + "B/" + size + "B";
                }

                statusText.setVisibility(VISIBLE);
                statusText.setText(""+
                        "图片下载中..."+text);
            }

            @Override
            public void onStart(ImageModel.ImageItem curImg) {
                loadingLayout.setVisibility(VISIBLE);
                progressBar.setVisibility(VISIBLE);
                // A path that already exists as a file needs no download, so only the spinner
                // shows. A missing file, such as a remote address, also shows the downloading
                // text. A null item is treated like a local file.
                if(curImg == null || new File(curImg.path).exists()) {
                    statusText.setVisibility(GONE);
                } else {
                    statusText.setVisibility(VISIBLE);
                    statusText.setText("图片下载中...");
                }

            }

            @Override
            public void onFinish(ImageModel.ImageItem curImg, boolean succ) {
                // On failure the spinner goes but the overlay stays up to hold a message. An http
                // or https path gets the failed-download text, and any other path gets the
                // removed-file text.
                if(curImg == null || succ) {
                    loadingLayout.setVisibility(GONE);
                } else {
                    progressBar.setVisibility(GONE);
                    statusText.setVisibility(VISIBLE);
                    if(curImg.path.startsWith("http://") || curImg.path.startsWith("https://")) {
                        statusText.setText("图片下载失败！");
                    } else {
                        statusText.setText("图片已删除！");
                    }
                }
            }
        });

        viewer.setSwitchListener(new ImageViewer.SwitchListener() {
            @Override
            public void onSwitch(ImageModel.ImageItem item, int pos) {
                updateIndex(pos);
            }
        });

    }

    private int imageCount = 0;
    /**
     * The counter shows only for two or more images. pos is zero-based, so pos 2 of 5 reads 3/5.
     */
    private void updateIndex(int pos) {
        if(imageCount > 1) {
            indexText.setVisibility(VISIBLE);
            indexText.setText(""+(pos+1)+"/"+imageCount);
        } else {
            indexText.setVisibility(GONE);
        }
    }

    /**
     * imageCount is set first because updateIndex reads it. The images reach the viewer before the
     * selection does, so setSel picks from the new list. array must not be null, since its length
     * is read directly.
     */
    public void setImages(ImageModel.ImageItem[] array, int sel) {
        imageCount = array.length;
        viewer.setImages(array);
        viewer.setSel(sel);
        updateIndex(sel);
    }

    public ImageBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ImageBrowser(Context context) {
        super(context);

        init(context);
    }

    /**
     * Cleanup is handed to the viewer's recycle method.
     */
    @Override
    public void onDestroy() {
        viewer.recycle();
    }

    public interface ImageBrowserCallback {
        public void onDismiss();
    }

    public Bitmap getCurBitmap() {
        return viewer.getCurBitmap();
    }

    public int getCurSel() {
        return viewer.getCurSel();
    }

    public ArrayList<ImageModel.ImageItem> getImages() {
        return viewer.getImages();
    }

    public int getImagesSize() {
        return viewer.getImages().size();
    }

    public void setCurBitmap(Bitmap bm) {
        viewer.setCurBitmap(bm);
    }

    public void setDownloadDir(String downloadDir) {
        viewer.setUrlImageCachePath(downloadDir);
    }

    public interface ImageEventListener {
        public void onAdded(String path);
        public void onRemoved(String path);
    }
}
