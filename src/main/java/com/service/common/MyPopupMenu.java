/*
 * Popup menu built from a menu resource and anchored to a view, wrapping the appcompat MenuBuilder
 * and MenuPopupHelper so that item icons are shown. Item selection flows from the MenuBuilder
 * callback to the listener set with setOnMenuItemClickListener, and dismissal flows from the popup
 * helper to the OnDismissListener. Both listeners may be set or replaced after construction,
 * because the callbacks read the fields at the moment they fire.
 */
package com.service.common;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.ShowableListMenu;
import androidx.appcompat.widget.ForwardingListener;

public class MyPopupMenu {
    private final Context mContext;
    private final MenuBuilder mMenu;
    private View.OnTouchListener mDragListener;

    private final View mAnchor;
    /**
     * Package-visible so the anonymous listeners below can reach it; the drag listener returns
     * this helper's popup for touch forwarding.
     */
    final MenuPopupHelper mPopup;
    OnDismissListener mOnDismissListener;
    OnMenuItemClickListener mMenuItemClickListener;

    public MyPopupMenu(Context context, View anchor, int menuRes) {
        this(context, anchor, menuRes, 0);
    }

    public MyPopupMenu(Context context, View anchor, int menuRes, int gravity) {
        this(context, anchor, menuRes, gravity,
                androidx.appcompat.R.attr.popupMenuStyle, 0);
    }

    public MyPopupMenu(Context context, View anchor, int menuRes, int gravity,
                       int popupStyleAttr, int popupStyleRes) {
        mContext = context;
        mAnchor = anchor;
        mMenu = new MenuBuilder(context);
        // Returns false when no listener is set, reporting the item as not handled.
        mMenu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (mMenuItemClickListener != null) {
                    return mMenuItemClickListener.onMenuItemClick(item);
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });

        // false is the overflow-only flag; the style attribute and resource choose the popup's
        // appearance.
        mPopup = new MenuPopupHelper(context, mMenu, anchor, false,
                popupStyleAttr, popupStyleRes);
        mPopup.setGravity(gravity);
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(MyPopupMenu.this);
                }
            }
        });
        // Icons are shown even though a plain popup menu hides them.
        mPopup.setForceShowIcon(true);
        // Inflated last, after the callback and the popup are set up, into the menu this instance
        // owns.
        getMenuInflater().inflate(menuRes, getMenu());

    }

    public void setGravity(int gravity) {
        mPopup.setGravity(gravity);
    }

    public int getGravity() {
        return mPopup.getGravity();
    }

    /**
     * Created once and cached: dragging from the anchor shows the popup, ending the drag dismisses
     * it, and touch events are forwarded to the popup list.
     */
    public View.OnTouchListener getDragToOpenListener() {
        if (mDragListener == null) {
            mDragListener = new ForwardingListener(mAnchor) {
                @Override
                protected boolean onForwardingStarted() {
                    show();
                    return true;
                }

                @Override
                protected boolean onForwardingStopped() {
                    dismiss();
                    return true;
                }

                @Override
                public ShowableListMenu getPopup() {
                    return mPopup.getPopup();
                }
            };
        }
        return mDragListener;
    }

    public Menu getMenu() {
        return mMenu;
    }

    /**
     * A new inflater is created on each call.
     */
    public MenuInflater getMenuInflater() {
        // Always a support-based menu inflater.
        return new SupportMenuInflater(mContext);
    }

    /**
     * Adds items to the existing menu; earlier items stay.
     */
    public void inflate(int menuRes) {
        getMenuInflater().inflate(menuRes, mMenu);
    }

    public void show() {
        mPopup.show();
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    public void setOnMenuItemClickListener(
            OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public interface OnMenuItemClickListener {

        boolean onMenuItemClick(MenuItem item);
    }

    public interface OnDismissListener {

        void onDismiss(MyPopupMenu menu);
    }

}
