/*
 * Shows a customer's photos in a four-column grid and lets the user add new ones from the gallery
 * or the camera. Photos are loaded through mCustomer.photos on first start or on swipe refresh. A
 * ServiceModel.NotificationAdapter then ties that list to Photo notifications and rebuilds the
 * grid's adapter on each change. Both add paths end in onActivityResult with one shared file,
 * files/temp/photo_capture.jpg: the camera writes it directly, a gallery pick is copied into it,
 * and a caption dialog then uploads it through addPhoto and deletes it. The fragment must sit
 * inside a CustomerDetailFragment, whose allowModify decides whether the add button shows.
 */
package com.torrovik.manager.customer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.RecyclerItemClickListener;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.Photo;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.torrovik.manager.smartimage.SmartImageTask;
import com.torrovik.manager.smartimage.SmartImageView;
import com.shamanland.fab.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CustomerPhotosFragment extends Fragment {

    private final static String TAG = "Torrovik::" + "CustomerPhotosFragment";

    private static final String ARG_CUSTOMER = "customer";

    private Customer mCustomer;
    private ArrayList<Photo> mPhotos;
    private ProgressBar mProgressBar;
    private RecyclerView mPhotosView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Kept even while no view exists, so onCreateView can restore the progress bar to the current
     * loading state.
     */
    private Boolean mLoading = false;
    /**
     * Created by each successful load; it watches Photo notifications on behalf of the list held
     * in mPhotos.
     */
    private ServiceModel.NotificationAdapter mPhotoNotificationAdapter;

    /**
     * Authority passed to FileProvider.getUriForFile. It must match a provider declared for the
     * app, or getUriForFile throws.
     */
    private static final String CAPTURE_IMAGE_FILE_PROVIDER = "com.torrovik.manager.fileprovider";
    /**
     * Separate request codes let onActivityResult tell camera results from gallery picks; both
     * lead into the same caption and upload flow.
     */
    private static final int CAMERA_TAKE_PHOTO_REQUEST_CODE = 11736;
    private static final int CAMERA_SELECT_PHOTO_CODE = 12745;

    public CustomerPhotosFragment() {
    }

    public static CustomerPhotosFragment newInstance(Customer customer) {
        CustomerPhotosFragment fragment = new CustomerPhotosFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CUSTOMER, customer);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean allowModify() {
        // Casts the parent fragment, so any parent other than CustomerDetailFragment throws
        // ClassCastException here.
        return ((CustomerDetailFragment)getParentFragment()).allowModify();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCustomer = (Customer)getArguments().getSerializable(ARG_CUSTOMER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_customer_photos, container, false);

        // The progress bar is optional in the layout. Its visibility follows mLoading in case a
        // load started before this view existed.
        mProgressBar = fragmentView.findViewById(android.R.id.empty);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        }

        // Four columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);

        mPhotosView = (RecyclerView)fragmentView.findViewById(R.id.photos);
        mPhotosView.setLayoutManager(layoutManager);

        mPhotosView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The viewer gets the whole list plus the tapped position, so it can page through
                // all photos starting at the chosen one.
                Photo photo = mPhotos.get(position);
                Intent intent = new Intent(getContext(), PhotoViewerActivity.class);
                intent.putExtra("photos", mPhotos);
                intent.putExtra("startIndex", position);
                getActivity().startActivity(intent);
            }
        }));

        FloatingActionButton addButton = (FloatingActionButton)fragmentView.findViewById(R.id.action_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.getMenuInflater().inflate(R.menu.menu_customer_photos_add, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_select_from_gallery: {
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), CAMERA_SELECT_PHOTO_CODE);
                                break;
                            }
                            case R.id.action_take_photo: {
                                // The capture file lives in app-private storage and is handed to
                                // the camera as a FileProvider content URI. onActivityResult
                                // rebuilds the same path to find the result.
                                File captureDir = new File(getActivity().getFilesDir(), "temp");
                                if (!captureDir.exists()) {
                                    captureDir.mkdirs();
                                }

                                File captureFile = new File(captureDir, "photo_capture.jpg");
                                Uri captureUri = FileProvider.getUriForFile(getActivity(), CAPTURE_IMAGE_FILE_PROVIDER, captureFile);
                                Log.d(TAG, "image: " + captureUri.toString());

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                                startActivityForResult(intent, CAMERA_TAKE_PHOTO_REQUEST_CODE);
                                break;
                            }
                        }
                        // Every menu item, matched or not, is reported as handled.
                        return true;
                    }

                });
                popupMenu.show();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.refresh);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadPhotos();
                }
            });
            mSwipeRefreshLayout.setColorSchemeResources(R.color.TorrovikGreen, R.color.TorrovikGreenDark,
                    R.color.TorrovikGreen, R.color.TorrovikGreenDark);
        }

        addButton.setVisibility(allowModify() ? View.VISIBLE : View.GONE);

        return fragmentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Canceled or failed results, and any other request code, are ignored.
        if ((requestCode == CAMERA_TAKE_PHOTO_REQUEST_CODE || requestCode == CAMERA_SELECT_PHOTO_CODE) && resultCode == Activity.RESULT_OK) {

            File captureDir = new File(getActivity().getFilesDir(), "temp");
            if (!captureDir.exists()) {
                captureDir.mkdirs();
            }

            // For a camera result this file already holds the photo; for a gallery pick the copy
            // below overwrites it. Because the name is fixed, each new pick or capture replaces
            // the previous file.
            final File uploadFile = new File(captureDir, "photo_capture.jpg");

            if (requestCode == CAMERA_SELECT_PHOTO_CODE) {

                try {

                    // The picked content is copied in 4096-byte chunks until read returns -1. A
                    // failure is only logged, and the caption dialog is not shown.
                    InputStream inputStream = getContext().getContentResolver().openInputStream(imageReturnedIntent.getData());
                    OutputStream outputStream = new FileOutputStream(uploadFile);

                    // The close calls are nested so the input stream is closed even when closing
                    // the output stream throws.
                    try {
                        try {
                            byte[] buffer = new byte[4096];
                            int n;
                            while ((n = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, n);
                            }
                            outputStream.flush();

                        } finally {
                            try {
                                outputStream.close();
                            } finally {
                                inputStream.close();
                            }
                        }
                    } catch (Exception ex) {
                        // This inner catch covers read, write and close errors; the outer one
                        // covers failures to open either stream.
                        ex.printStackTrace();
                        return;
                    }

                } catch (Exception ex) {
                    Log.d(TAG, "error: " + ex.toString());
                    return;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Caption");

            // Set up the input
            final EditText input = new EditText(getContext());
            builder.setView(input);

// Set up the buttons
            builder.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String caption = input.getText().toString();

                    // The caption may be empty; it is sent exactly as typed.
                    final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Uploading photo", false);
                    mCustomer.addPhoto(caption, uploadFile, new ServiceTaskResponseHandler<ServiceGetResponse<Photo>>() {
                        @Override
                        public void onTaskCompleted(ServiceGetResponse<Photo> response) {
                            // The temporary file is deleted whether the upload succeeds or fails.
                            uploadFile.delete();
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(Exception e) {
                            uploadFile.delete();
                            progressDialog.dismiss();
                            ServiceException.handle(TAG, getActivity(), e);
                        }
                    });
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling skips the upload and leaves the temporary file in place until the
                    // next pick or capture overwrites it.
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads only the first time. Returning to the fragment keeps the existing list, and a
        // swipe refresh forces a reload.
        if (mPhotos == null) {
            loadPhotos();
        }
    }

    /**
     * Stores the flag first so it survives having no view. While loading, the grid is made
     * INVISIBLE rather than GONE and the progress bar is shown. Ending a load also stops the
     * swipe-refresh spinner.
     */
    public void setLoading(boolean loading) {
        mLoading = loading;
        if (getView() == null) {
            return;
        }
        mPhotosView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        if (loading) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

        } else {
            mSwipeRefreshLayout.setRefreshing(false);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    public boolean getLoading() {
        return mLoading;
    }

    private void loadPhotos() {
        setLoading(true);
        mCustomer.photos(new ServiceTaskResponseHandler<ServiceListResponse<Photo>>() {
            @Override
            public void onTaskCompleted(ServiceListResponse<Photo> response) {
                setLoading(false);

                // Each load replaces the list with a new instance, so the notification adapter and
                // grid adapter built below work on the fresh items.
                mPhotos = response.items;

                // The notification adapter operates on this same list. Photos arriving through
                // notifications are admitted only when their idCustomer equals this customer's.
                mPhotoNotificationAdapter = new ServiceModel.NotificationAdapter(NotificationCenter.getInstance(), Photo.class, mPhotos, new ServiceModel.NotificationAdapter.Handler<Photo>() {
                    @Override
                    public Boolean shouldAdd(Photo item) {
                        return item.idCustomer.equals(mCustomer.idCustomer);
                    }

                    @Override
                    public void onChange(Type type, Photo item) {
                        // Any change rebuilds the whole grid adapter over the shared list instead
                        // of notifying single positions.
                        mPhotosView.setAdapter(new PhotosAdapter(getContext(), mPhotos));
                    }
                });

                // Photos added through notifications go to the start of the list, so new ones show
                // first in the grid.
                mPhotoNotificationAdapter.setAddToTop(true);

                mPhotosView.setAdapter(new PhotosAdapter(getContext(), mPhotos));
            }

            @Override
            public void onError(Exception e) {
                setLoading(false);
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }


    /**
     * Holds the image view and its per-cell spinner, looked up once when the cell is inflated.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private SmartImageView photoView;
        private ProgressBar progress;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            photoView = (SmartImageView)itemView.findViewById(R.id.image);
            progress = (ProgressBar)itemView.findViewById(R.id.progress);
        }
    }

    public static class PhotosAdapter extends RecyclerView.Adapter<PhotoViewHolder> {
        private Context context;
        /**
         * The same list object as the fragment's mPhotos, not a copy, so getItemCount reflects
         * later changes to that list.
         */
        private List<Photo> photos;


        public PhotosAdapter(Context context, List<Photo> photos) {
            this.context = context;
            this.photos = photos;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_photo, null);
            PhotoViewHolder viewHolder = new PhotoViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, int position) {
            Photo photo = photos.get(position);
            // The spinner is shown on every bind, including for a recycled cell. The completion
            // callback of the square-image load hides it.
            holder.progress.setVisibility(View.VISIBLE);
            holder.photoView.setImageUrl(photo.imageUrls.square, new SmartImageTask.OnCompleteListener() {
                @Override
                public void onComplete() {
                    holder.progress.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.photos.size();
        }
    }
}
