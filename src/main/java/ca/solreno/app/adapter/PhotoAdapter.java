/*
 * Shows photo thumbnails in a RecyclerView from a list of file paths, and draws any entry equal to
 * VALUE_ADD_PHOTO as an add-photo button instead of an image. onCreateViewHolder inflates each
 * item and attaches the same click and long-click listener objects to it. onBindViewHolder chooses
 * one of the two binders, and both binders put the holder in the item view's tag. The listeners
 * read holder.stringTag from that tag and pass it to the registered OnItemClickListener. Decoded
 * bitmaps are cached by path in mBitmaps, and every decode shares one BitmapFactory.Options
 * object.
 */
package ca.solreno.app.adapter;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import ca.solreno.app.R;
import ca.solreno.app.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

    /**
     * Sentinel list entry: a path equal to this string is bound as the add button and is never
     * decoded as a file.
     */
    public static final String VALUE_ADD_PHOTO = "photo_adapter_add_photo";
    private static final String TAG = "PhotoAdapter";
    /**
     * Thumbnails keyed by file path, so a path is decoded only on its first bind and reused after
     * that; the initial capacity of 10 equals PHOTO_COUNT_LIMIT.
     */
    private Map<String, Bitmap> mBitmaps = new HashMap<>(10);
    /**
     * One options object serves every decode; only inSampleSize changes, and it is set just before
     * each decodeFile call.
     */
    private BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
    public static final int PHOTO_COUNT_LIMIT = 10;
    /**
     * Held by reference, so changes the caller makes to this list show up on the next bind.
     */
    private List<String> mPhotoPaths;
    private OnItemClickListener mItemClickListener;

    /**
     * One instance is shared by all item views; it finds the holder through the view tag set by
     * the bind methods and does nothing when no listener is registered.
     */
    private View.OnClickListener ocl = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if(mItemClickListener!=null) {
                PhotoViewHolder photoViewHolder = (PhotoViewHolder) v.getTag();
                mItemClickListener.onItemClick(photoViewHolder.stringTag);
            }
        }
    };

    /**
     * Returns true, marking the long click as consumed, only when a listener exists; otherwise the
     * event is left unhandled.
     */
    private View.OnLongClickListener olcl = new View.OnLongClickListener(){

        @Override
        public boolean onLongClick(View v) {
            if(mItemClickListener!=null) {
                PhotoViewHolder photoViewHolder = (PhotoViewHolder) v.getTag();
                mItemClickListener.onItemLongClick(photoViewHolder.stringTag);
                return true;
            }
            return false;
        }
    };

    /**
     * Both callbacks receive the bound path, which is VALUE_ADD_PHOTO itself for the add button,
     * so a receiver can tell the two kinds of item apart.
     */
    public interface OnItemClickListener {
        void onItemClick(String photoPath);
        void onItemLongClick(String photoPath);
    }

    public PhotoAdapter(List<String> photoPaths) {
        mPhotoPaths = photoPaths;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView binds nothing, and onBindViewHolder's
        // size() call is not reached with a null list.
        return mPhotoPaths == null ? 0 : mPhotoPaths.size();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo_thumbnail, parent, false);
        view.setOnClickListener(ocl);
        view.setOnLongClickListener(olcl);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        int photoCount = mPhotoPaths.size();
        // An out-of-range position leaves the holder with whatever it showed before.
        if (photoCount == 0 || position < 0 || position >= photoCount) {
            return;
        }
        String photoPath = mPhotoPaths.get(position);
        if (VALUE_ADD_PHOTO.equals(photoPath)) {
            bindAddPhotoButton(photoPath, holder);
        } else {
            bindImageThumbnailView(photoPath, holder);
        }
    }

    private void bindAddPhotoButton(String photoPath, PhotoViewHolder holder) {
        // Converts 24 dp to pixels; for example, a density of 2.0 gives 48 px of padding on each
        // side.
        int padding = Math.round((24 * holder.itemView.getContext().getResources().getDisplayMetrics().density));
        holder.stringTag = photoPath;
        holder.iv_photo.setImageResource(R.drawable.ic_add_photo);
        // Tints the icon with the primary color; the thumbnail binder clears the tint again
        // because a holder can be reused for either kind of item.
        holder.iv_photo.setImageTintList(ColorStateList.valueOf(holder.itemView.getContext().getResources().getColor(R.color.color_primary)));
        holder.iv_photo.setPadding(padding, padding, padding, padding);
        // Resets rotation, because a reused holder may still carry a thumbnail's EXIF rotation.
        holder.iv_photo.setRotation(0);
        //Stores the holder in the tag of the View, so the click listeners can read its path
        holder.itemView.setTag(holder);
    }

    private void bindImageThumbnailView(String photoPath, PhotoViewHolder holder) {
        //gets the correct orientation and show the correct thumbnail
        int rotation = 0;
        try {
            ExifInterface ei = new ExifInterface(photoPath);
            // When the tag is missing, -1 is returned and falls to the default case, giving 0; an
            // IOException also leaves rotation at 0, and the thumbnail is still decoded.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = mBitmaps.get(photoPath);
        if (bitmap == null) {
            int thumbnailSize = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.report_photo_thumbnail);
    	    // Asks Util.getInSampleSize for a reduction factor aimed at a square of
    	    // report_photo_thumbnail pixels, so large photos are decoded at a smaller size.
    	    mBitmapOptions.inSampleSize = Util.getInSampleSize(photoPath, thumbnailSize, thumbnailSize);
            bitmap = BitmapFactory.decodeFile(photoPath, mBitmapOptions);
            mBitmaps.put(photoPath, bitmap);
        }
        holder.stringTag = photoPath;
        holder.iv_photo.setImageBitmap(bitmap);
        // Undoes the add-button styling: no tint, 1 px padding, and the EXIF angle applied as view
        // rotation, so the cached bitmap keeps the file's orientation.
        holder.iv_photo.setImageTintList(null);
        holder.iv_photo.setPadding(1, 1, 1, 1);
        holder.iv_photo.setRotation(rotation);
        //Stores the holder in the tag of the View, so the click listeners can read its path
        holder.itemView.setTag(holder);
    }
}
