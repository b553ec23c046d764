/*
 * A full-screen, swipeable viewer for a list of photos passed in the launching Intent, opening at
 * a given index. Each page is inflated on demand by the inner PagerAdapter. It loads the photo's
 * large image URL into a SmartImageView, shows a spinner until the load reports completion, and
 * shows the caption and date. The toolbar's up arrow acts as back.
 */
package com.torrovik.manager.customer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torrovik.manager.R;
import com.torrovik.manager.service.Photo;
import com.torrovik.manager.smartimage.SmartImageTask;
import com.torrovik.manager.smartimage.SmartImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewerActivity extends AppCompatActivity {

    private static final String TAG = "Torrovik::" + PhotoViewerActivity.class.getSimpleName();
    /**
     * Intent extra keys: ARG_PHOTOS holds a serializable List of Photo, and ARG_START_INDEX holds
     * an int page index.
     */
    public static final String ARG_PHOTOS = "photos";
    public static final String ARG_START_INDEX = "startIndex";

    /**
     * Starts empty, so a missing or null extra gives a pager with no pages.
     */
    private List<Photo> mPhotos = new ArrayList<>();

    private ViewPager mPhotoPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_viewer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Photos");

        if( getIntent().hasExtra(ARG_PHOTOS)) {
            // Unchecked cast: the extra must be a serializable List of Photo, such as an
            // ArrayList. Its contents are copied into mPhotos.
            List<Photo> photos = (List<Photo>) getIntent().getSerializableExtra( ARG_PHOTOS );
            if( photos != null ) {
                mPhotos.clear();
                mPhotos.addAll(photos);
            }
        }

        int startIndex = 0;
        if ( getIntent().hasExtra(ARG_START_INDEX)) {
            startIndex = getIntent().getIntExtra(ARG_START_INDEX, 0);
        }

        mPhotoPager = (ViewPager) findViewById(R.id.pager);
        mPhotoPager.setAdapter(new CustomPagerAdapter( PhotoViewerActivity.this, mPhotos ));
        // startIndex is 0 when the extra is absent.
        mPhotoPager.setCurrentItem( startIndex );

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home/up button behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each page's root view serves as its key object, so isViewFromObject can compare by identity,
     * and destroyItem removes that same view.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        List<Photo> mPhotos;

        public CustomPagerAdapter(Context context, List<Photo> photos) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
            // Keeps the list passed in, which here is the activity's mPhotos, without copying it.
            mPhotos = photos;
        }

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, then added to the container explicitly below, since the
            // pager expects instantiateItem to add the page.
            View itemView = mLayoutInflater.inflate(R.layout.item_photo_page, container, false);

            Photo photo = mPhotos.get(position);

            final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            // The spinner shows while the image loads, and the onComplete listener below hides it.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            SmartImageView imageView = (SmartImageView) itemView.findViewById(R.id.image);
            imageView.setImageUrl(photo.imageUrls.large, new SmartImageTask.OnCompleteListener() {
                @Override
                public void onComplete() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });

            TextView captionView = (TextView) itemView.findViewById(R.id.caption);
            TextView dateView = (TextView) itemView.findViewById(R.id.date);
            captionView.setText( photo.caption );
            dateView.setText( photo.createdLabel );

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view that instantiateItem returned, so removing it takes the
            // page out of the pager.
            container.removeView((View) object);
        }
    }
}
