/*
 * Shows each phone number in the main screen's static contacts list as a row with a delete icon,
 * and lets the user drop a number from that list. The adapter reads the list live in both
 * onBindViewHolder and getItemCount, so any change must be followed by a notify call before the
 * next layout. Each view holder loads the app font, sizes the row against a 1080x1920 reference
 * screen, and wires its delete icon to remove its entry from the list and refresh every row.
 */
package com.teltavio.writesmsbyvoicetextmessagebyvoice2019;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RBNCLNS_ContactsAdapter extends RecyclerView.Adapter<RBNCLNS_ContactsAdapter.MyViewHolder> {
    /**
     * Held for the inner view holders, which need its assets and display metrics.
     */
    Context context;

    public RBNCLNS_ContactsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // gives the row the parent's layout params.
        return new MyViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rbnclns_contact_list_item, parent, false));
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // The position indexes the shared static list directly, so the adapter and list must agree
        // on its size.
        holder.edtContacts.setText(RBNCLNS_SMSMain.contacts.get(position));


    }

    @Override
    public int getItemCount() {
        return RBNCLNS_SMSMain.contacts.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView edtContacts;
        public ImageView ivDelContact;
        RelativeLayout main;

        public MyViewHolder(View view) {
            super(view);
            edtContacts = view.findViewById(R.id.edtContacts);
            ivDelContact = view.findViewById(R.id.ivDelContact);
            main = view.findViewById(R.id.main);

            // The font is loaded again for every holder created, not cached.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "font/regular.ttf");

            edtContacts.setTypeface(typeface);

            // Width is used for both sides to keep the icon square: on a 720 px wide screen, 100 *
            // 720 / 1080 = 66 px; multiplying before dividing keeps integer rounding small.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    100 * context.getResources().getDisplayMetrics().widthPixels / 1080,
                    100 * context.getResources().getDisplayMetrics().widthPixels / 1080
            );
            ivDelContact.setLayoutParams(layoutParams);

            // Row is 760/1080 of screen width and 100/1920 of screen height, so on a 1080x1920
            // screen it is exactly 760 by 100 px.
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    760 * context.getResources().getDisplayMetrics().widthPixels / 1080,
                    100 * context.getResources().getDisplayMetrics().heightPixels / 1920
            );
            params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            main.setLayoutParams(params1);



            ivDelContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition() gives the holder's current place, so the right entry
                    // goes after earlier rows are removed. notifyDataSetChanged then rebinds every
                    // row; until the list lays out again the place is NO_POSITION, and a tap then
                    // removes nothing.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    RBNCLNS_SMSMain.contacts.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
    }
}
