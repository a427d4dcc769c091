/*
 * RecyclerView adapter for a list of RSS articles. setItems replaces the whole backing list and
 * redraws it. Each row shows the title, an HTML description with images resolved through
 * PicassoImageGetter, the date, a new marker and a read marker. setIsDetail toggles whether
 * descriptions are shown, and row clicks are forwarded by adapter position to the AdapterClickIF
 * listener when one is set.
 */
package com.jallevio.garakuta.rssreader;

import android.content.Context;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallevio.garakuta.commonlib.UtilCommon;
import com.jallevio.garakuta.commonlib.UtilityView;
import com.jallevio.garakuta.rssreader.data.DataRSS;

import java.util.ArrayList;
import java.util.List;

public class AdapterArticle extends RecyclerView.Adapter<AdapterArticle.ViewHolder> {
    private SparseBooleanArray mSelectedItems;

    private AdapterClickIF mOnItemClick;
    public void setOnItemClickListener(AdapterClickIF listener) {
        mOnItemClick = listener;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list are
     * not seen. getItems, by contrast, returns the internal list itself.
     */
    public void setItems (List<DataRSS> list) {
        mValues.clear();
        mValues.addAll(list);
        notifyDataSetChanged();
    }

    public List<DataRSS> getItems() {
        return mValues;
    }

    /**
     * Takes effect only for rows bound afterwards; rows already on screen keep their description
     * visibility until they are rebound.
     */
    public void setIsDetail (boolean isDetail) {
        mIsDetail = isDetail;
    }

    public boolean getIsDetail() {
        return mIsDetail;
    }

    private boolean mIsDetail = true;
    private List<DataRSS> mValues;

    private Context mContext;

    /**
     * The opening pattern removes every tag whose name starts with _tagName, including its
     * attributes. The closing pattern removes "</" plus the name plus exactly one following
     * character. Example: htmlTagRemover("<div class=\"a\">x</div>", "div") first gives "x</div>"
     * and then "x".
     */
    private static String htmlTagRemover(String label, String _tagName) {

        String ret = label.replaceAll("<" + _tagName + ".*?>", "");
        return ret.replaceAll("</" + _tagName + ".+?", "");
    }

    public AdapterArticle(Context context) {
        mSelectedItems = new SparseBooleanArray();
        mValues = new ArrayList<>();

        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_article, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        DataRSS item = mValues.get(position);
        holder.mTitle.setText(item.title);

        // A null description shows as empty text. Otherwise div tags are stripped first, and the
        // rest is parsed as HTML, with image sources handed to this holder's image getter.
        holder.mDescription.setText(
                item.description != null ?
                        // html から div タグを削除
                        Html.fromHtml(htmlTagRemover(item.description, "div"), holder.imageGetter, null)
                        : "");
        holder.mDescription.setVisibility(mIsDetail ? View.VISIBLE : View.GONE);

        holder.mDate.setText(UtilCommon.convertLongToYyyymmddhhmm(item.date));
        holder.mNew.setVisibility(item.is_new ? View.VISIBLE : View.INVISIBLE);
        // The rect is shown only for read articles. INVISIBLE rather than GONE keeps every row's
        // layout the same size.
        holder.mViewItemRect.setVisibility((item.is_read) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View mView;

        public final TextView mTitle;
        public final TextView mDescription;
        public final TextView mDate;
        public final ImageView mFavorite;
        public final ImageView mNew;
        View mViewItemRect;

        public DataRSS mItem;
        public final PicassoImageGetter imageGetter;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mTitle = view.findViewById(R.id.title);
            mDescription = view.findViewById(R.id.description);
            mDate = view.findViewById(R.id.date);
            mFavorite = view.findViewById(R.id.favorite);
            mNew = view.findViewById(R.id.new_icon);
            mViewItemRect = view.findViewById(R.id.view_item_rect);

            // The image getter is created once per holder and bound to that holder's description
            // view, and it is reused on every bind.
            imageGetter = new PicassoImageGetter(mContext, mDescription);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Input is blocked on the clicked view before forwarding. The position passed is the
            // holder's current adapter position.
            if(mOnItemClick != null) {
                UtilityView.preventInput(v);
                mOnItemClick.onItemClicked(getAdapterPosition());
            }
        }
    }
}
