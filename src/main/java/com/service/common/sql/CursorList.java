/*
 * Presents a Java List as an Android Cursor: navigation, column lookup and extras are handled
 * here, while the typed value getters are left to subclasses, which must also fill columnsNames.
 * position follows Cursor conventions, -1 before the first row and count after the last, and the
 * move methods keep it within that range. close clears and drops the list, after which getCount is
 * 0 and isClosed is true; deactivate and requery only toggle a flag. The observer, notification
 * and respond methods do nothing.
 */
package com.service.common.sql;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public abstract class CursorList implements Cursor {
    /**
     * Current row index; -1 before the first row, getCount() after the last.
     */
    protected int position;
    /**
     * Never assigned in this class while every column method reads it, so a subclass must set it
     * before any of them is called.
     */
    protected List<String> columnsNames;
    private boolean Inactive;
    /**
     * Set to null by close; getCount treats null as an empty list.
     */
    private List list;
    private Bundle bundle;

    public CursorList(List list){
        this.position=-1;
        this.Inactive=false;
        this.list=list;
    }

    @Override
    public int getCount() {
        if(list==null)
            return 0;
        return list.size();
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    /**
     * A target inside the list is taken as-is; otherwise position is clamped to -1 or count and
     * false returned. For example, with count 3 at position 2, move(1) leaves position 3 (after
     * last); from position 1, move(-10) leaves -1.
     */
    @Override
    public boolean move(int i) {
        if(isInsideArray(this.position+i)){
            this.position+=i;
            return true;
        }
        this.position=Math.max(-1,Math.min(this.position+i,getCount()));
        return false;
    }

    /**
     * True only for 0 through count-1, and never for an empty or closed list.
     */
    private boolean isInsideArray(int i) {
        if(getCount()==0)
            return false;
        if(i<0)
            return false;
        if(i<=(getCount()-1))
            return true;
        return false;
    }

    @Override
    public boolean moveToPosition(int i) {
        if(isInsideArray(i)){
            this.position=i;
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToFirst() {
        if(getCount()>0){
            this.position=0;
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToLast() {
        if(getCount()>0){
            this.position=getCount()-1;
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToNext() {
        return move(1);
    }

    @Override
    public boolean moveToPrevious() {
        return move(-1);
    }

    @Override
    public boolean isFirst() {
        return this.position==0;
    }

    @Override
    public boolean isLast() {
        return (this.position== getCount()-1);
    }

    @Override
    public boolean isBeforeFirst() {
        return (this.position==-1);
    }

    @Override
    public boolean isAfterLast() {
        // Catches the clamped value count that move leaves after stepping past the end.
        return (this.position>getCount()-1);
    }

    @Override
    public int getColumnIndex(String s) {
        return columnsNames.indexOf(s);
    }

    @Override
    public int getColumnIndexOrThrow(String s) throws IllegalArgumentException {
        // getColumnIndex reports a missing column as -1 from indexOf; this variant throws instead.
        if(!columnsNames.contains(s))
            throw new IllegalArgumentException("Column "+s+" not found!)");

        return columnsNames.indexOf(s);
    }

    @Override
    public String getColumnName(int i) {
        return columnsNames.get(i);
    }

    @Override
    public String[] getColumnNames() {
        return columnsNames.toArray(new String[0]);
    }

    @Override
    public int getColumnCount() {
        return columnsNames.size();
    }

    @Override
    public void deactivate() {
        this.Inactive=true;
    }

    @Override
    public boolean requery() {
        this.Inactive=false;
        // Reports success only while close has not dropped the list.
        return (this.list!=null);
    }

    @Override
    public void close() {
        // Clears the List object passed to the constructor, so other holders of that list see it
        // emptied too.
        if(list!=null)
            list.clear();
        list=null;
    }

    @Override
    public boolean isClosed() {
        return (this.list==null);
    }

    @Override
    public void registerContentObserver(ContentObserver contentObserver) {

    }

    @Override
    public void unregisterContentObserver(ContentObserver contentObserver) {

    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void setNotificationUri(ContentResolver contentResolver, Uri uri) {

    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public void setExtras(Bundle bundle) {
        this.bundle=bundle;
    }

    @Override
    public Bundle getExtras() {
        return this.bundle;
    }

    @Override
    public Bundle respond(Bundle bundle) {
        return null;
    }
}
