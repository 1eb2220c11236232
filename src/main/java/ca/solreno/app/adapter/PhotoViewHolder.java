/*
 * Holds a photo item's ImageView, looked up once by id, and stringTag, the path or sentinel most
 * recently bound, which the adapter's click listeners read.
 */
package ca.solreno.app.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import ca.solreno.app.R;

public class PhotoViewHolder extends RecyclerView.ViewHolder {

    public ImageView iv_photo;

    public String stringTag;

    public PhotoViewHolder(View itemView) {
        super(itemView);
        iv_photo = itemView.findViewById(R.id.iv_photo);
    }
}
