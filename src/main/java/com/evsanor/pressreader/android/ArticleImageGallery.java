/*
 * Shows the image links passed in the intent extra as full-screen pages in a ViewPager on black.
 * Each page inflates a gallery item, hides its title, author and progress views, and submits a
 * load task for its image to one ImageLoaderManager. That manager is shut down when the activity
 * is destroyed.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

import java.util.ArrayList;

/**
 * The image gallery that a gallery hotspot on a page opens: its images (extra "resource_ids",
 * the media files of the gallery) one per screen, swiped through, with "n of m" over each.
 */
public class ArticleImageGallery extends AppCompatActivity {
    private final ImageLoaderManager imageLoader = new ImageLoaderManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> links = getIntent().getStringArrayListExtra("resource_ids");
        // A missing extra yields an empty list, and the pager then simply has no pages.
        final ArrayList<String> images = links != null ? links : new ArrayList<String>();
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(0xFF000000);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so a plain identity
                // check is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View item = LayoutInflater.from(ArticleImageGallery.this).inflate(R.layout.article_gallery_item, container, false);
                ((TextView) item.findViewById(R.id.index)).setText((position + 1) + " / " + images.size());
                item.findViewById(R.id.title).setVisibility(View.GONE);
                item.findViewById(R.id.author).setVisibility(View.GONE);
                item.findViewById(R.id.progressBar).setVisibility(View.GONE);
                ImageView image = (ImageView) item.findViewById(R.id.image);
                // The image is requested at the full screen width in pixels; the task also
                // receives the page view.
                imageLoader.submit(imageLoader.new LoadGalleryItemTask(image, item, images.get(position),
                        getResources().getDisplayMetrics().widthPixels));
                container.addView(item);
                return item;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }

    @Override
    protected void onDestroy() {
        // The loader is shut down before super.onDestroy, so no new image tasks start for a
        // destroyed screen.
        imageLoader.shutdown();
        super.onDestroy();
    }
}
