/*
 * Shows a captured image whose file path comes from the intent's media info, with one button that
 * discards it and one that submits it. Both buttons finish the activity and post an event on the
 * default EventBus: the discard button and the back key post a MediaClearEvent, and submit posts
 * the event built by the media info. onCreate reads the intent and wires the buttons, then finds
 * the image view. onStart decodes the file at reduced size and stretches the view to the screen
 * width.
 */
package com.cl.app.videoflutter.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cl.app.videoflutter.R;
import com.cl.app.videoflutter.event.MediaClearEvent;
import com.cl.app.videoflutter.event.VideoSubmitEvent;
import com.cl.app.videoflutter.types.CLMediaInfo;

import java.io.File;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

public class ImagePreviewActivity extends Activity {
    private ImageView mSubmitButton;
    private ImageView mPreviousButton;
    private ImageView mImageView;
    private Bitmap mImage;
    private CLMediaInfo mMediaInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview_view);

        // getData looks up the buttons, so it must run after setContentView.
        getData();
        // The image view has to be found here, before onStart calls showImage.
        assignViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        showImage();
    }

    @Override
    public void onBackPressed() {
        // Back posts the same clear event as the previous button before super finishes the
        // activity.
        final MediaClearEvent event = new MediaClearEvent();
        EventBus.getDefault().post(event);

        super.onBackPressed();
    }

    private void getData() {
        mMediaInfo = getIntent().getParcelableExtra("key_param_media_info");
        mPreviousButton = findViewById(R.id.cl_image_previous);
        mSubmitButton = findViewById(R.id.cl_image_ok);

        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() does not end this method, so the event below is still posted.
                ImagePreviewActivity.this.finish();
                final MediaClearEvent event = new MediaClearEvent();
                EventBus.getDefault().post(event);
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePreviewActivity.this.finish();
                final VideoSubmitEvent event = mMediaInfo.toSubmitEvent();
                EventBus.getDefault().post(event);
            }
        });
    }

    private void assignViews() {
        mImageView = findViewById(R.id.cl_preview_image);
    }

    private void showImage() {
        // A decoded bitmap is kept across stop and start, so a later onStart does not read the
        // file again.
        if (mImage != null) {
            return;
        }
        final Uri uri = Uri.fromFile(new File(mMediaInfo.filePath));
        final ContentResolver cr = this.getContentResolver();
        try (InputStream inputStream = cr.openInputStream(uri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The decoder rounds this down to a power of two, so 3 acts as 2: a 3000x4000 photo
            // decodes at 1500x2000.
            options.inSampleSize = 3;
            // If decoding yields null, the width read below throws, the catch logs it, and mImage
            // stays null, so the next onStart tries again.
            mImage = BitmapFactory.decodeStream(inputStream, null, options);
            mImageView.setImageBitmap(mImage);

            // Scale the image to the screen width, keeping its aspect ratio
            final Point screenSize = new Point();
            getWindowManager().getDefaultDisplay().getSize(screenSize);
            final int screenWidth = screenSize.x;
            final int imageWidth = mImage.getWidth();
            final int imageHeight = mImage.getHeight();
            // Example: a 1080-pixel-wide screen and a 1500x2000 bitmap give a scale of 0.72 and a
            // height of 1440.
            final float scaleTarget = (float)screenWidth / (float)imageWidth;
            final int desiredHeight = Math.round((float)imageHeight * scaleTarget);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = screenWidth;
            layoutParams.height = desiredHeight;
            // Moves the image down by the title height so the title does not cover it.
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.cl_record_title_height);
            mImageView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Log.e("ImagePreviewActivity","Fail to read image");
        }
    }
}
