/*
 * Shows the cached in-app products as rows in a RecyclerView, inflating one inventory_item layout
 * per entry. The caller hands in a list through setSkuDetailsList, and that triggers a full
 * rebind. Each row's view holder fills in the title, price and description. When the item is
 * entitled, the holder disables the row, recolours it and shows the owned label. Tapping a row
 * passes the record at that row's current position to the callback given at construction.
 */
package com.vt.software.converter2d3dfree.billing.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vt.software.converter2d3dfree.R;
import com.vt.software.converter2d3dfree.billing.billingrepo.localdb.AugmentedSkuDetails;

import java.util.List;

public class SkuDetailsAdapter extends RecyclerView.Adapter<SkuDetailsAdapter.SkuDetailsViewHolder> {

    final static String TAG = "SkuDetailsAdapter";

    private List<? extends AugmentedSkuDetails> skuDetailsList;

    private final SkuDetailsClickCallback mClickCallback;

    public SkuDetailsAdapter(SkuDetailsClickCallback clickCallback){
        mClickCallback = clickCallback;
        setHasStableIds(true);
    }

    @Override
    public SkuDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inventory_item, parent, false);
        return new SkuDetailsViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Before the first setSkuDetailsList call the list is null, so the list shows zero rows
        // rather than failing.
        return skuDetailsList == null ? 0 : skuDetailsList.size();
    }

    @Override
    public void onBindViewHolder(SkuDetailsViewHolder holder, int position) {
        holder.bind(getItem(position), mClickCallback);
    }

    private AugmentedSkuDetails getItem(int position){
        if(skuDetailsList.isEmpty()){
            return null;
        }
        return skuDetailsList.get(position);
    }

    public void setSkuDetailsList(final List<AugmentedSkuDetails> newInappEntityList) {
        // The check compares references only, so passing the same list instance again, even after
        // changing its contents, does not refresh the view.
        if (newInappEntityList != skuDetailsList) {
            this.skuDetailsList = newInappEntityList;
            // No diff is computed, so every visible row is rebound from the new list.
            notifyDataSetChanged();
        }
    }

    class SkuDetailsViewHolder extends RecyclerView.ViewHolder {

        final TextView mTextViewSkuTitle;
        final TextView mTextViewSkuPrice;
        final TextView mTextViewSkuDesc;
        final TextView mTextViewOwned;

        final View itemView;

        SkuDetailsViewHolder(View itemView) {
            super(itemView);
            mTextViewSkuTitle = itemView.findViewById(R.id.sku_title);
            mTextViewSkuPrice = itemView.findViewById(R.id.sku_price);
            mTextViewSkuDesc = itemView.findViewById(R.id.sku_description);
            mTextViewOwned = itemView.findViewById(R.id.textViewTitleOwned);

            this.itemView = itemView;
        }

        /**
         * The title is cut just before the first "(", so a title "Remove ads (My App)" is shown as
         * "Remove ads " with its trailing space kept.
         */
        public void bind(AugmentedSkuDetails skuDetails, final SkuDetailsClickCallback clickCallback){

            //getting title from original title separate the free content from the title
            String title = skuDetails.title.substring(0, skuDetails.title.indexOf("("));
            mTextViewSkuTitle.setText(title);

            mTextViewSkuPrice.setText(skuDetails.price);
            mTextViewSkuDesc.setText(skuDetails.description);

            // Owned rows stop taking clicks, and onDisabled gets the negated flag, so its argument
            // is true when the item can still be bought.
            itemView.setEnabled(!skuDetails.isEntitled);
            onDisabled(!skuDetails.isEntitled, itemView.getResources());

            if (!skuDetails.isEntitled) {
                mTextViewOwned.setVisibility(View.GONE);
            } else {
                mTextViewOwned.setVisibility(View.VISIBLE);
            }

            // The listener is replaced on every bind and reads the position at click time, so a
            // recycled or moved row reports the record it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickCallback.onClick(getItem(getAdapterPosition()));
                }
            });
        }

        /**
         * A false mayPurchase means already owned and picks the owned colour; true picks the
         * purchasable colour.
         */
        private void onDisabled(Boolean mayPurchase, Resources resources){

            if(!mayPurchase){
                itemView.setBackgroundColor(resources.getColor(R.color.colorProductOwn));
            }else{
                itemView.setBackgroundColor(resources.getColor(R.color.colorProductMayPurchase));
            }

        }
    }
}
