/*
 * Backs a navigation drawer list with NavDrawerItem entries, each of which is a normal row, a
 * header, an app header or a separator. getView picks a layout from the item's visibility, type
 * and icon kind, while isEnabled lets only visible normal rows be clicked. getItemHeader walks
 * back from a row to find the header of its group. NavDrawerItem also carries its id and title to
 * and from a Bundle, an Intent or SharedPreferences under shared key names, so a chosen entry can
 * be rebuilt later from just those two values.
 */
package com.service.common.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.service.base.sStrings;
import com.service.common.R;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerAdapter.NavDrawerItem> {
    private static final int resLayoutNormal = R.layout.com_drawer_list_item;
    private final LayoutInflater inflater;
    /**
     * The list that getView, getCount, getItem and the other lookups read; the constructor
     * replaces this empty default with the same list it hands to ArrayAdapter.
     */
    List<NavDrawerItem> data = Collections.emptyList();

    public NavigationDrawerAdapter(@NonNull Context context, @NonNull List<NavDrawerItem> list) {
        super(context, resLayoutNormal, android.R.id.text1, list);
        inflater = LayoutInflater.from(context);
        data = list;
    }

    /**
     * Ignores convertView and inflates a new view on every call. A hidden item gets the empty
     * layout whatever its type; visible normal rows choose by icon kind, where a bitmap wins over
     * a drawable, a drawable wins over a resource id, and rows with none of these get the
     * text-only layout.
     */
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        NavDrawerItem current = data.get(position);

        int resLayout;
        View view;
        ItemType itemType = current.getItemType();

        if (!current.getVisible()) {
            view = inflater.inflate(R.layout.com_drawer_list_null, parent, false);
        } else if (itemType == ItemType.Header) {
            resLayout = R.layout.com_drawer_list_header;
            view = inflater.inflate(resLayout, parent, false);
            ((TextView) view.findViewById(android.R.id.text1)).setText(current.getTitle());
        } else if (itemType == ItemType.AppHeader) {
            resLayout = R.layout.com_drawer_list_appheader;
            view = inflater.inflate(resLayout, parent, false);
            ((TextView) view.findViewById(android.R.id.text1)).setText(current.getTitle());
        } else if (itemType == ItemType.Separator) {
            resLayout = R.layout.com_drawer_list_separator;
            view = inflater.inflate(resLayout, parent, false);
        } else if (current.hasImageIcon()) {
            view = getConvertViewItemImage(current, parent);
            ImageView icon = view.findViewById(R.id.imageIcon);
            icon.setImageBitmap(current.getImageIcon());
        } else if (current.hasDrawableIcon()) {
            view = getConvertViewItemImage(current, parent);
            ImageView icon = view.findViewById(R.id.imageIcon);
            icon.setImageDrawable(current.getDrawableIcon());
        } else if (current.hasResIcon()) {
            // Resource icons use the plain item layout, whose image view has a different id from
            // the one in the bitmap and drawable layout.
            view = getConvertView(resLayoutNormal, current, parent);
            ImageView icon = view.findViewById(R.id.imageResIcon);
            icon.setImageResource(current.getResIcon());
        } else {
            resLayout = R.layout.com_drawer_list_item_text;
            view = inflater.inflate(resLayout, parent, false);
            ((TextView) view.findViewById(android.R.id.text1)).setText(current.getTitle());
        }

        return view;
    }

    private View getConvertViewItemImage(NavDrawerItem current, @NonNull ViewGroup parent) {
        return getConvertView(R.layout.com_drawer_list_item_image, current, parent);
    }

    /**
     * Fills the title and caption of an icon row; an empty caption sets the second line to GONE,
     * which also removes the space it would take.
     */
    private View getConvertView(int resLayner, NavDrawerItem current, @NonNull ViewGroup parent) {
        View view = inflater.inflate(resLayner, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(current.getTitle());
        TextView description = view.findViewById(android.R.id.text2);
        description.setText(current.getCaption());
        description.setVisibility(
            sStrings.isEmpty(current.getCaption()) ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only visible Normal rows are clickable; headers, app headers, separators and hidden rows are
     * not, which is why areAllItemsEnabled returns false.
     */
    @Override
    public boolean isEnabled(int position) {
        NavDrawerItem current = data.get(position);
        return current.getItemType() == ItemType.Normal && current.visible;
    }

    /**
     * Four types, matching the values 0 to 3 that getItemViewType returns.
     */
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Normal rows are 0, headers 1, separators 2 and app headers 3; visibility and icon kind do
     * not change the type.
     */
    public int getItemViewType(int position) {
        ItemType itemType = data.get(position).getItemType();
        if (itemType == ItemType.Header)
            return 1;
        if (itemType == ItemType.Separator)
            return 2;
        if (itemType == ItemType.AppHeader)
            return 3;
        return 0;
    }

    public NavDrawerItem getItem(int position) {
        return data.get(position);
    }

    /**
     * Scans upward from the row before position and returns the first Header; reaching a Separator
     * or the top first gives null, and Normal and AppHeader rows are passed over. For example,
     * with Header A, Separator, Header B, item, item, position 4 checks index 3 then index 2 and
     * returns B, while position 0 returns null at once.
     */
    public NavDrawerItem getItemHeader(int position) {
        for (int lI = position - 1; lI >= 0; lI--) {
            if (data.get(lI).getItemType() == ItemType.Header)
                return data.get(lI);
            if (data.get(lI).getItemType() == ItemType.Separator)
                return null;
        }
        return null;
    }

    /**
     * Returns the same list the adapter reads, not a copy, so changing it changes what the adapter
     * shows.
     */
    @NonNull
    public List<NavDrawerItem> getItems() {
        return data;
    }

    public enum ItemType {
        Normal, Header, Separator, AppHeader
    }

    /**
     * One drawer entry whose type is fixed by the constructor: those taking an id make Normal
     * rows, a title alone makes a Header, a title with a flag makes a Header or AppHeader, and no
     * arguments make a Separator.
     */
    public static class NavDrawerItem {
        /**
         * Stays -1 for headers and separators, whose constructors never set an id.
         */
        protected int id = -1;
        protected String title;
        protected String caption;
        protected ItemType itemType;
        /**
         * 0 means no resource icon, which is what hasResIcon checks.
         */
        private int resIcon;
        private Bitmap bmpIcon = null;
        private Drawable drawableIcon = null;
        /**
         * True unless the constructor with a visible flag or setVisible changes it.
         */
        private boolean visible = true;
        private Object tag;

        public NavDrawerItem(int id, String title, String caption, Drawable drawableIcon) {
            this(id, title, caption);
            this.drawableIcon = drawableIcon;
        }

        /**
         * Every constructor that takes an id ends up here, so each of those items starts as
         * Normal.
         */
        private NavDrawerItem(int id, String title, String caption) {
            this.id = id;
            this.title = title;
            this.caption = caption;
            itemType = ItemType.Normal;
        }

        public NavDrawerItem(String title) {
            this.title = title;
            itemType = ItemType.Header;
        }

        public NavDrawerItem(String title, boolean isAppHeader) {
            this.title = title;
            itemType = isAppHeader ? ItemType.AppHeader : ItemType.Header;
        }

        public NavDrawerItem() {
            itemType = ItemType.Separator;
        }

        /**
         * Restores only the id and title written by saveParameters with the same suffix, giving a
         * Normal item with an empty caption and no icon; suffix 2, for example, reads idGroup2 and
         * GroupDesc2.
         */
        public NavDrawerItem(Bundle savedInstanceState, String strExtra) {
            this(savedInstanceState.getInt("idGroup" + strExtra),
                savedInstanceState.getString("GroupDesc" + strExtra));
        }

        public NavDrawerItem(Bundle savedInstanceState) {
            this(savedInstanceState, "");
        }

        /**
         * Accepts an id stored either as an int or as a long: the int lookup falls back to the
         * long extra cast to int, and that falls back to 0.
         */
        public NavDrawerItem(Intent extra) {
            this(extra.getIntExtra("idGroup", (int) extra.getLongExtra("idGroup", 0)),
                extra.getStringExtra("GroupDesc"));
        }

        public NavDrawerItem(SharedPreferences settings, NavDrawerItem source) {
            this(settings, "", source);
        }

        /**
         * Reads what SaveData stored under the suffix, taking the source item's id and title for
         * any key not yet saved.
         */
        public NavDrawerItem(SharedPreferences settings, String strS, NavDrawerItem source) {
            this(settings.getInt("idGroup" + strS, source.getId()),
                    settings.getString("GroupDesc" + strS, source.getTitle()));
        }

        public NavDrawerItem(int id, String title, Drawable drawableIcon) {
            this(id, title, "", drawableIcon);
        }

        public NavDrawerItem(int id, String title, int resIcon) {
            this(id, title, "", resIcon);
        }

        public NavDrawerItem(int id, String title) {
            this(id, title, "");
        }

        public NavDrawerItem(int id, String title, int resIcon, boolean visible) {
            this(id, title, resIcon);
            this.visible = visible;
        }

        public NavDrawerItem(int id, String title, String caption, int resIcon) {
            this(id, title, caption);
            this.resIcon = resIcon;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public boolean hasIcon() {
            return hasResIcon() || hasImageIcon() || hasDrawableIcon();
        }

        public int getResIcon() {
            return resIcon;
        }

        public boolean hasResIcon() {
            return resIcon != 0;
        }

        public void setResIcon(int resIcon) {
            this.resIcon = resIcon;
        }

        public void setImageIcon(Bitmap bitmapIcon) {
            bmpIcon = bitmapIcon;
        }

        public Bitmap getImageIcon() {
            return bmpIcon;
        }

        public boolean hasImageIcon() {
            return bmpIcon != null;
        }

        public Drawable getDrawableIcon() {
            return drawableIcon;
        }

        public boolean hasDrawableIcon() {
            return drawableIcon != null;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public ItemType getItemType() {
            return itemType;
        }

        public boolean getVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void saveParameters(Bundle savedInstanceState) {
            saveParameters(savedInstanceState, "");
        }

        /**
         * Only id and title are kept; caption, icons, visibility and tag are not, so items rebuilt
         * from these keys lack them.
         */
        public void saveParameters(Bundle savedInstanceState, String strS) {
            savedInstanceState.putInt("idGroup" + strS, getId());
            savedInstanceState.putString("GroupDesc" + strS, getTitle());
        }

        public void saveExtra(Intent extra) {
            extra.putExtra("idGroup", getId());
            extra.putExtra("GroupDesc", getTitle());
        }

        public void SaveData(SharedPreferences settings) {
            SaveData(settings, "");
        }

        /**
         * apply updates the in-memory preferences at once and writes to disk in the background
         * without reporting failure.
         */
        public void SaveData(SharedPreferences settings, String strS) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("idGroup" + strS, getId());
            editor.putString("GroupDesc" + strS, getTitle());
            editor.apply();
        }

        /**
         * Returns true when id equals any given value; otherwise resets id to the first value and
         * returns false, so with id 7 and values 1 and 3, id becomes 1. At least one value is
         * needed, since an empty list reaches validarray[0] and throws.
         */
        public boolean verifyId(int... validarray) {
            for (int value : validarray) {
                if (id == value)
                    return true;
            }
            id = validarray[0];
            return false;
        }

        /**
         * Builds a new item from the fields; the bitmap, drawable and tag objects are shared with
         * the original, not duplicated.
         */
        @Override
        public NavDrawerItem clone() {
            NavDrawerItem o = new NavDrawerItem(id, title, caption, resIcon);
            o.bmpIcon = bmpIcon;
            o.drawableIcon = drawableIcon;
            o.visible = visible;
            o.tag = tag;
            // The constructor above sets Normal, so the type is copied afterwards to keep headers
            // and separators as they were.
            o.itemType = itemType;
            return o;
        }
    }
}
