/*
 * RecyclerView adapter for a list of blogs. Each row shows the title, the last update date, a new
 * marker and a favicon read from files/favicon/icon_<id>.ico, falling back to an RSS icon.
 * Normally a click goes to the AdapterClickIF listener; after setEnableSelect(true), a click
 * instead toggles the row's entry in mSelectedItems, which is keyed by adapter position. When
 * mItemTouchHelper is set, the reorder handle and the date are shown, and touching the handle
 * starts a drag. setItems does not clear selections, so stored positions stay as they are until
 * clearSelections is called.
 */
package com.jallevio.garakuta.rssreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jallevio.garakuta.commonlib.UtilCommon;
import com.jallevio.garakuta.commonlib.UtilityView;
import com.jallevio.garakuta.rssreader.data.DataBlog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdapterBlog extends RecyclerView.Adapter<AdapterBlog.ViewHolder> {
    private Boolean mIsEnableSelect = false;
    /**
     * Maps an adapter position to true for each selected row. Deselected positions are deleted
     * rather than stored as false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray mSelectedItems;

    private AdapterClickIF mOnItemClick;
    public void setOnItemClickListener(AdapterClickIF listener) {
        mOnItemClick = listener;
    }

    public void setItems (List<DataBlog> list) {
        mValues.clear();
        mValues.addAll(list);
        notifyDataSetChanged();
    }

    public List<DataBlog> getItems() {
        return mValues;
    }

    public void setEnableSelect (Boolean isEnable) {
        mIsEnableSelect = isEnable;
    }

    /**
     * With isNotify false, rows already on screen keep their selected look until they are rebound.
     */
    public void clearSelections(boolean isNotify) {
        mSelectedItems.clear();
        if(isNotify)
            notifyDataSetChanged();
    }

    public int getSelectedItemCount(){
        return mSelectedItems.size();
    }

    /**
     * Positions come back in ascending order because SparseBooleanArray keeps its keys sorted.
     * Example: selecting row 4 and then row 1 yields [1, 4].
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(mSelectedItems.size());
        for(int i = 0; i < mSelectedItems.size(); i++){
            items.add(mSelectedItems.keyAt(i));
        }

        return items;
    }

    private List<DataBlog> mValues;

    private Context mContext;

    public AdapterBlog(Context context) {
        mSelectedItems = new SparseBooleanArray();
        mValues = new ArrayList<>();

        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_blog, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        DataBlog item = mValues.get(position);
        holder.mTitle.setText(item.title);
        holder.mDate.setText(UtilCommon.convertLongToYyyymmddhhmm(item.last_update_date));
        holder.mNew.setVisibility(item.is_new ? View.VISIBLE : View.INVISIBLE);
        // Reapplies the stored selection to a possibly recycled view. Through setSelect, this also
        // rewrites the map entry for this holder's position.
        holder.setSelect(holder.itemView, mSelectedItems.get(position, false));

        // The favicon is decoded from disk on every bind. Example: item id 7 reads
        // files/favicon/icon_7.ico. A missing or undecodable file leaves bitmap null, and the
        // ic_rss drawable is shown instead.
        final File filesDir = mContext.getFilesDir();
        final File faviconDir = new File(filesDir, "favicon");
        File iconFile = new File(faviconDir, "icon_" + item.id + ".ico");
        Bitmap bitmap = iconFile.exists() ? BitmapFactory.decodeFile(iconFile.getAbsolutePath()) : null;
        if(bitmap == null) {
            holder.mIcon.setImageResource(R.drawable.ic_rss);
        } else {
            holder.mIcon.setImageBitmap(bitmap);
        }

        // The reorder handle and the date are visible only while a touch helper is attached.
        // INVISIBLE keeps their space in the row.
        holder.mImageView.setVisibility(mItemTouchHelper != null ? View.VISIBLE : View.INVISIBLE);
        holder.mDate.setVisibility(mItemTouchHelper != null ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Assigned from outside to enable drag reordering. Rows bound while it is null hide the handle
     * and the date, and ignore touches on the handle.
     */
    public ItemTouchHelper mItemTouchHelper;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View mView;

        public final TextView mTitle;
        public final TextView mDate;
        public final ImageView mNew;
        public final ImageView mIcon;
        ImageView mImageView;
        View mViewItemRect;

        public DataBlog mItem;

        /**
         * Writes the shared selection map as well as the row's selected state and background. The
         * entry is keyed by this holder's current adapter position, so the same call both records
         * and displays the choice.
         */
        void setSelect(View view, Boolean isSelect) {
            if(isSelect) {
                mSelectedItems.put(getAdapterPosition(), true);
                if(view != null) {
                    view.setSelected(true);
                }
                mViewItemRect.setBackground(ResourcesCompat
                        .getDrawable(mContext.getResources(),
                                R.drawable.layout_list_background_selected, null));
            } else {
                mSelectedItems.delete(getAdapterPosition());
                if(view != null) {
                    view.setSelected(false);
                }
                mViewItemRect.setBackground(null);
            }
        }

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitle = view.findViewById(R.id.title);
            mDate = view.findViewById(R.id.date);
            mImageView = view.findViewById(R.id.image_reorder);
            mNew = view.findViewById(R.id.new_icon);
            mIcon = view.findViewById(R.id.image_icon);
            mViewItemRect = view.findViewById(R.id.view_item_rect);

            // A new holder has no adapter position yet, so this lookup normally resets the row to
            // its unselected look. onBindViewHolder then applies the real state.
            setSelect(view, mSelectedItems.get(getAdapterPosition(), false));

            final ViewHolder vh = this;

            view.setOnClickListener(this);
            // A drag starts on ACTION_DOWN on the handle, and that event is consumed. Any other
            // action, or a missing touch helper, returns false so the row handles the touch
            // normally.
            mImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if(mItemTouchHelper != null) {
                            mItemTouchHelper.startDrag(vh);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitle.getText() + "'";
        }

        @Override
        public void onClick(View v) {
            // In selection mode, the click toggles the entry at this position instead of notifying
            // the listener.
            if(! mIsEnableSelect) {
                if(mOnItemClick != null) {
                    UtilityView.preventInput(v);
                    mOnItemClick.onItemClicked(getAdapterPosition());
                }
            } else {
                setSelect(v, ! mSelectedItems.get(getAdapterPosition(), false));
            }
        }
    }
}
