/*
 * Builds the sticker panel's pages from the families StickersManager.getAddedFamilies returns for
 * one type, read once when the adapter is made, so the page count and order stay fixed until a new
 * adapter is created. Each page is a StickersPage fragment that gets only the family id and thread
 * id as arguments and looks the stickers up again in StickersManager when its view is made. A tap
 * in a page's grid sends that sticker to the thread through a background
 * SendTransactionCommentTask.
 */
package com.vellevia.android.stickers.adapters;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.fbmvideo.views.ContentModel;
import com.vellevia.android.stickers.StickersManager;
import com.vellevia.android.stickers.models.Sticker;
import com.vellevia.android.stickers.models.StickerFamily;
import com.vellevia.android.stickers.views.StickerFamilyTab;
import com.vellevia.android.tasks.SendTransactionCommentTask;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.LightContact;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sticker panel: one page of stickers for each family of the type in the user's keyboard. A
 * tapped sticker is sent in the conversation.
 */
public class StickersByFamilyPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<StickerFamily> families;
    private final String threadId;

    public StickersByFamilyPagerAdapter(FragmentManager fm, StickerFamilyTab tabs, StickersManager.STICKERS_TYPE type,
                                        LightContact otherUser, String threadId, Activity activity) {
        super(fm);
        // getAddedFamilies needs only a Context, so the activity serves; with no catalogue stored
        // the list is empty and the pager has no pages.
        this.families = StickersManager.getAddedFamilies(activity, type);
        this.threadId = threadId;
    }

    /** For a reply to transaction; familiesById gathers the families shown, by family id. */
    public StickersByFamilyPagerAdapter(FragmentManager fm, StickerFamilyTab tabs, StickersManager.STICKERS_TYPE type,
                                        ConversationRow transaction, BetterActivity activity, HashMap<String, StickerFamily> familiesById) {
        this(fm, tabs, type, transaction.getOtherUser(), transaction.getThreadId(), activity);
        // Runs after the delegated constructor has filled families; entries go into the caller's
        // map, and a repeated family id keeps the later family.
        for (StickerFamily family : families) {
            familiesById.put(family.getFamilyId(), family);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Only ids go into the fragment's arguments, so FragmentStatePagerAdapter can rebuild a
        // page from saved state.
        return StickersPage.newInstance(families.get(position).getFamilyId(), threadId);
    }

    @Override
    public int getCount() {
        return families.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return families.get(position).getFamilyName();
    }

    /** A page of the panel: the family's stickers in a grid. */
    public static class StickersPage extends Fragment {

        private static final String ARG_FAMILY_ID = "familyId";
        private static final String ARG_THREAD_ID = "threadId";

        static StickersPage newInstance(String familyId, String threadId) {
            StickersPage page = new StickersPage();
            Bundle args = new Bundle();
            args.putString(ARG_FAMILY_ID, familyId);
            args.putString(ARG_THREAD_ID, threadId);
            page.setArguments(args);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Looked up by id when the view is made; an id no longer in the catalogue gives null.
            final ArrayList<Sticker> stickers = StickersManager.getStickers(getActivity(), getArguments().getString(ARG_FAMILY_ID));
            GridView grid = new GridView(getActivity());
            grid.setNumColumns(4);
            grid.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    // A null list counts as zero stickers, so getItem and getView are never asked
                    // for a position.
                    return stickers == null ? 0 : stickers.size();
                }

                @Override
                public Sticker getItem(int position) {
                    return stickers.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each cell is drawn by RowFactory from a ContentModel.Model of type CATEGORY
                    // holding the sticker.
                    return RowFactory.getView(new ContentModel.Model(position, null, stickers.get(position), ContentModel.Type.CATEGORY),
                            getActivity(), position, convertView, parent);
                }
            });
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped position indexes the same list the grid's adapter shows.
                    send(stickers.get(position));
                }
            });
            return grid;
        }

        private void send(Sticker sticker) {
            new SendTransactionCommentTask<BetterActivity>(getArguments().getString(ARG_THREAD_ID), null, sticker, null) {
                @Override
                protected BetterActivity getActivity() {
                    // The host activity must be a BetterActivity, or this cast throws.
                    return (BetterActivity) StickersPage.this.getActivity();
                }

                @Override
                protected boolean isBackground() {
                    // No waiting dialog shows, so the panel stays usable while the sticker is
                    // sent; offline, executeIt shows the no-internet message and sends nothing.
                    return true;
                }

                /** The panel stays open for the next sticker; the screen hears STICKER_SEND. */
                @Override
                protected void hideEmoticonKeyboard() {
                }
            }.executeIt();
        }
    }
}
