/*
 * Recycler adapter that lists scanned devices by nickname and passes the tapped ScanDevice to the
 * SafeSelection callback. Rows are filled when their holder is created rather than when bound.
 */
package com.ixnolin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class deviceSelectAdapter extends RecyclerView.Adapter<deviceSelectAdapter.CustomViewHolder> {

    /**
     * Taken once from the list size in the constructor, so items added to the list later are not
     * counted.
     */
    private int numberOfItems;
    private ArrayList<ScanDevice> safesList;
    private SafeSelection safeSelection;

    deviceSelectAdapter(ArrayList<ScanDevice> safes, SafeSelection safeSelection) {
        numberOfItems = safes.size();
        safesList = safes;
        this.safeSelection = safeSelection;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        int layoutIdForListItem = R.layout.device_select_item;
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, parent, shouldAttachToParentImmediately);
        CustomViewHolder viewHolder = new CustomViewHolder(view);

        // The name is set here, not in onBindViewHolder. The view type is the position, see
        // getItemViewType.
        String nickName = safesList.get(viewType).getNickName();

        viewHolder.tvName.setText(nickName);

        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return numberOfItems;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so a holder is never reused for another row and
     * onBindViewHolder has nothing to update.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
    }

    class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvName;

        CustomViewHolder(View itemView) {
            super(itemView);

            // The row and its name text forward clicks to the same handler.
            itemView.setOnClickListener(this);

            tvName = itemView.findViewById(R.id.tv_select_safe_name);

            tvName.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // The holder's current adapter position picks the entry that is handed to the
            // callback.
            int clickPosition = getAdapterPosition();
            safeSelection.safeSelected(safesList.get(clickPosition));
        }
    }
}
