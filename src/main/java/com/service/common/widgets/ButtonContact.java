/*
 * An image button that links a record to a device contact, shows that contact's thumbnail, and
 * imports the contact's name, phones, email, postal address and birthday. A click with no linked
 * contact opens the system contact picker. Otherwise a dialog offers to pick again, unlink, or
 * re-import. The picker result comes back through ReadContact, which keeps the returned URI,
 * checks READ_CONTACTS and calls UpdateData. UpdateData reads the provider's data rows into one
 * ContactData and hands it, with a second ContactData that holds only identifiers, to the
 * UpdateContact listener; SaveContact then writes back whatever the listener put into the second
 * one. Static helpers fill name fields from imported data, load QuickContactBadge views and crop
 * photos into circles.
 */
package com.service.common.widgets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;

import androidx.fragment.app.Fragment;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.Misc;
import com.service.common.R;

import java.util.ArrayList;

/**
 * The lint check is suppressed because the widget extends the plain platform ImageButton rather
 * than an AppCompat variant.
 */
@SuppressLint("AppCompatCustomView")
public class ButtonContact extends ImageButton {
    /**
     * Request code for the contact picker activity. ReadContact(int, Intent) also uses it as the
     * permission request code, so a host can route both callbacks by this one value.
     */
    public final static int PICK_CONTACT = 78;
    /**
     * Permission request code used by ActualizarContacto when it checks READ_CONTACTS and
     * WRITE_CONTACTS together.
     */
    public final static int UPDATE_CONTACT = 780;
    /**
     * Bundle key for the last picker result URI, so a pending import can survive an instance-state
     * save.
     */
    private static final String Key_Data = "dataResult";

    /**
     * Used for string resources, dialogs, the content resolver and permission checks.
     */
    private Context mContext;
    /**
     * The host that launches the picker and passes permission checks. It is set only through
     * setUpdateContactListener, and the fragment takes precedence over the activity when both are
     * set.
     */
    private Activity mActivity;
    private Fragment mFragment;
    /**
     * contactUri is the linked contact and is null when none is linked. dataResult is the raw URI
     * from the last picker result, kept so that ReadContact() can run again after a permission
     * grant.
     */
    private Uri contactUri, dataResult;
    /**
     * The thumbnail currently shown, or null when the placeholder icon is displayed because no
     * photo is known.
     */
    private Uri thumbnailUri;
    /**
     * Notified after every call to setContactUri, including clearing and restoring.
     */
    private OnContactChangedListener onContactChangedListener = null;
    /**
     * Receives the imported data in UpdateData, before anything is written back.
     */
    private UpdateContact UpdateContactListener = null;

    /**
     * Constructor for layout inflation. LoadClass installs the click handler that drives the pick,
     * unlink and re-import flow.
     */
    public ButtonContact(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LoadClass();
    }

    /**
     * Writes the contact and thumbnail under "IdContact" and "thumbnailUri", the same keys that
     * RestoreInstanceState and HasChanged read. The picker URI is written only when one is
     * pending.
     */
    public void SaveInstanceState(Bundle outState) {
        outState.putString("IdContact", getContactUri());
        outState.putString("thumbnailUri", getThumbnailUri());
        if (dataResult != null) outState.putString(Key_Data, dataResult.toString());
    }

    /**
     * Restoring goes through setContact, so the image is reloaded and the change listener fires.
     * dataResult keeps its current value when the saved string is empty or absent.
     */
    public void RestoreInstanceState(Bundle savedInstanceState) {
        setContact(savedInstanceState.getString("IdContact"), savedInstanceState.getString("thumbnailUri"));
        String data = savedInstanceState.getString(Key_Data);
        if (!sStrings.isEmpty(data)) dataResult = Uri.parse(data);
    }

    /**
     * Resets the image to the placeholder and notifies the change listener, just as unlinking from
     * the dialog does.
     */
    public void clearContact() {
        setContact(null, null);
    }

    /**
     * Both strings pass through Misc.getUri. The thumbnail is used as given and is not looked up
     * in the provider.
     */
    public void setContact(String id, String thumbnail) {
        setContactUri(Misc.getUri(id), Misc.getUri(thumbnail));
    }

    /**
     * Used for picker results. The thumbnail is read from the provider through getPhotoUri, and
     * its value, or null when none is found, passes through Misc.getUri.
     */
    private void setContactUri(Uri uri) {
        setContactUri(uri, getPhotoUri(mContext, uri));
    }

    /**
     * Central setter: it stores the contact, refreshes the image, then notifies the listener, so
     * the listener sees the new thumbnail already applied.
     */
    private void setContactUri(Uri contactUri, Uri ThumbnailUri) {
        this.contactUri = contactUri;
        setThumbnail(ThumbnailUri);
        if (onContactChangedListener != null) onContactChangedListener.onContactChanged(this);
    }

    public void setOnContactChangedListener(OnContactChangedListener onContactChangedListener) {
        this.onContactChangedListener = onContactChangedListener;
    }

    /* Set the thumbnail for the contact */
    private void setThumbnail(Uri thumbnail) {
        // The placeholder is shown when there is no thumbnail or when READ_CONTACTS is not
        // granted, since loading a contact photo URI needs that permission.
        try {
            thumbnailUri = thumbnail;
            if (thumbnailUri == null || !Misc.hasPermission(mContext, Manifest.permission.READ_CONTACTS)) {
                setImageResource(R.drawable.com_ic_person_grey_24dp);
            } else {
                setImageURI(thumbnailUri);
            }
            // Width is set to the current height so the button stays square at whatever height the
            // layout gives it. Any exception in this block shows the error and hides the button.
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.width = lp.height;
            setLayoutParams(lp);
        } catch (Exception ex) {
            Message.ShowError(ex, mContext);
            setVisibility(GONE);
        }
    }

    /**
     * Returns the string form of the linked contact URI, or null when no contact is linked.
     * getThumbnailUri below does the same for the thumbnail.
     */
    public String getContactUri() {
        if (contactUri == null) return null;
        return contactUri.toString();
    }

    public String getThumbnailUri() {
        if (thumbnailUri == null) return null;
        return thumbnailUri.toString();
    }

    /**
     * Compares the current state with a bundle written by SaveInstanceState. It returns true when
     * either the contact or the thumbnail string differs; sStrings.equals decides how nulls
     * compare.
     */
    public boolean HasChanged(Bundle savedInstanceState) {
        if (!sStrings.equals(getContactUri(), savedInstanceState.getString("IdContact")))
            return true;
        return !sStrings.equals(getThumbnailUri(), savedInstanceState.getString("thumbnailUri"));
    }

    private void LoadClass() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no linked contact there is nothing to unlink or refresh, so the picker
                // opens directly without the dialog.
                if (contactUri == null) AssociarContacto();
                else {
                    CharSequence[] cs = new CharSequence[3];
                    cs[0] = mContext.getString(R.string.com_contactConnect);
                    cs[1] = mContext.getString(R.string.com_contactDisconect);
                    cs[2] = mContext.getString(R.string.com_contactRefresh);

                    new AlertDialog.Builder(mContext).setTitle(R.string.com_contact)
                            .setItems(cs, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // Positions follow the cs array: 0 picks a new contact, 1
                                    // unlinks, and every other index (here only 2) re-imports.
                                    switch (item) {
                                        case 0: // "Associar contacto"
                                            AssociarContacto();
                                            break;
                                        case 1: // "Dissociar contacto"
                                            DissociarContacto();
                                            break;
                                        default: // "Actualizar contacto"
                                            ActualizarContacto();
                                            break;
                                    }
                                }
                            }).show();

                }
            }
        });
    }

    /**
     * Opens the system picker over all contacts. The chosen contact URI comes back to the host's
     * activity result under PICK_CONTACT, and ReadContact(int, Intent) consumes that result.
     */
    private void AssociarContacto() {
        try {
            Intent i = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
            // A fragment launches the picker itself so the result is delivered to that fragment
            // rather than to its activity.
            if (mFragment != null) {
                mFragment.startActivityForResult(i, PICK_CONTACT);
            } else {
                mActivity.startActivityForResult(i, PICK_CONTACT);
            }
        } catch (Exception ex) {
            Message.ShowError(ex, mContext);
        }
    }

    /**
     * Clears both the contact and the thumbnail, so the placeholder appears and the change
     * listener is notified.
     */
    private void DissociarContacto() {
        setContactUri(null, null);
    }

    /**
     * Re-imports the linked contact. It is reached from the dialog only when contactUri is set,
     * and it reads contactUri without checking for null.
     */
    public void ActualizarContacto() {
        String[] permissions = new String[2];
        permissions[0] = Manifest.permission.READ_CONTACTS;
        permissions[1] = Manifest.permission.WRITE_CONTACTS;
        final int permissionsRequestCode = UPDATE_CONTACT;

        // Proceeds only when Misc.CheckPermission returns true for both permissions. The activity,
        // the fragment and UPDATE_CONTACT are passed along with the permission list.
        if (Misc.CheckPermission(mActivity, mFragment, permissionsRequestCode, permissions)) {
            String contactId = contactUri.getLastPathSegment(); // replaced by the contact ID when found
            Cursor c = null;
            try {
                // Queries the contact URI itself for _ID so that the stored URI carries the
                // contact's current ID. If the query finds no row or throws, the last path segment
                // is used unchanged.
                c = mContext.getContentResolver().query(contactUri,
                        new String[]{Contacts._ID},
                        null, null, null);
                if (c.moveToFirst()) {
                    contactId = c.getString(0);
                    String uriString = contactUri.toString();
                    // Cuts the last path segment and its slash from the end, then appends "/" and
                    // the ID. For example, ".../42" with ID "57" becomes ".../57".
                    uriString = uriString.substring(0, uriString.lastIndexOf('/')) + "/" + contactId;
                    contactUri = Uri.parse(uriString);
                }
            } catch (Exception ex) {
                Message.ShowError(ex, mContext);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // Runs even when the ID lookup failed, using the fallback ID taken from the URI.
            UpdateData(contactId);
        }
    }

    /**
     * Reads every matching data row of one contact, fills a ContactData, hands it to the listener,
     * and then saves the listener's write-back data.
     */
    private void UpdateData(String contactId) {
        Cursor cursor = null;
        // Selection arguments, bound in order to the placeholders below: the contact ID, the four
        // MIME types of the IN list, then the event MIME type and the birthday type for the OR
        // branch.
        String[] cqw = {
                contactId, // ContactsContract.Data.CONTACT_ID
                StructuredName.CONTENT_ITEM_TYPE, // ContactsContract.Data.MIMETYPE
                StructuredPostal.CONTENT_ITEM_TYPE, // ContactsContract.Data.MIMETYPE
                Phone.CONTENT_ITEM_TYPE, // ContactsContract.Data.MIMETYPE
                Email.CONTENT_ITEM_TYPE, // ContactsContract.Data.MIMETYPE
                Event.CONTENT_ITEM_TYPE, // ContactsContract.Data.MIMETYPE
                String.valueOf(Event.TYPE_BIRTHDAY) // ContactsContract.Data.DATA2
        };
        // DATA columns mean different things per row type. For example, Phone.DATA1 is the number
        // and Phone.DATA2 its type, StructuredName.DATA2 and DATA3 are the given and family names,
        // and StructuredPostal.DATA4 and DATA7 are the street and city.
        String[] projection = {
                ContactsContract.Data.RAW_CONTACT_ID,
                Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.MIMETYPE,
                StructuredName.DATA2,
                StructuredName.DATA3,
                Email.DATA1,
                Phone.DATA2,
                Phone.DATA1,
                StructuredPostal.DATA4,
                StructuredPostal.DATA5,
                StructuredPostal.DATA7,
                StructuredPostal.DATA9,
                Event.DATA1
        };
        try {
            // Matches name, postal, phone and email rows of any type, plus event rows only when
            // their type is birthday, so other events such as anniversaries are left out.
            cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                    ContactsContract.Data.CONTACT_ID + "=? " + " AND (" + ContactsContract.Data.MIMETYPE + " IN (?, ?, ?, ?) " + " Or (" + ContactsContract.Data.MIMETYPE + " =? " + " And " + Event.TYPE + "= ?))", cqw, null);
            // If no row matches, the listener is not called and nothing is saved.
            if (cursor.moveToFirst()) {
                // contactData collects what is read. contactDataDataBase starts with identifiers
                // only and is the object that the listener fills and SaveContact writes back.
                ContactData contactData = new ContactData(), contactDataDataBase = new ContactData();

                contactData.id = contactId;
                contactDataDataBase.id = contactId;

                contactData.contactUri = contactUri;
                contactDataDataBase.contactUri = contactUri;

                // The thumbnail and raw contact ID come from the first row only. Setting the
                // thumbnail here also refreshes the button image.
                setThumbnail(Misc.getUri(cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI))));
                contactData.thumbnailUri = thumbnailUri;
                contactDataDataBase.thumbnailUri = thumbnailUri;

                contactData.rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                contactDataDataBase.rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

                // Column indices are resolved once, before the loop, and reused for every row.
                int MIMETYPE = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int StructuredName_DATA2 = cursor.getColumnIndex(StructuredName.DATA2);
                int StructuredName_DATA5 = cursor.getColumnIndex(StructuredName.DATA5);
                int StructuredName_DATA3 = cursor.getColumnIndex(StructuredName.DATA3);
                int Phone_DATA1 = cursor.getColumnIndex(Phone.DATA1);
                int Phone_DATA2 = cursor.getColumnIndex(Phone.DATA2);
                int Email_DATA1 = cursor.getColumnIndex(Email.DATA1);
                int StructuredPostal_DATA4 = cursor.getColumnIndex(StructuredPostal.DATA4);
                int StructuredPostal_DATA5 = cursor.getColumnIndex(StructuredPostal.DATA5);
                int StructuredPostal_DATA7 = cursor.getColumnIndex(StructuredPostal.DATA7);
                int StructuredPostal_DATA9 = cursor.getColumnIndex(StructuredPostal.DATA9);
                int Event_DATA1 = cursor.getColumnIndex(Event.DATA1);
                // Rows are handled by MIME type. When a kind appears in several rows, the last row
                // read wins; for example, two mobile numbers leave only the second in phoneMobile.
                do {
                    switch (cursor.getString(MIMETYPE)) {
                        case Event.CONTENT_ITEM_TYPE:
                            if (!cursor.isNull(Event_DATA1))
                                contactData.Birthday = new DateTime.Data(cursor.getString(Event_DATA1), mContext);
                            break;
                        case Phone.CONTENT_ITEM_TYPE:
                            // Only home, mobile and work phone types are kept. Numbers of any
                            // other type are skipped.
                            switch (cursor.getInt(Phone_DATA2)) {
                                case Phone.TYPE_HOME:
                                    contactData.phoneHome = cursor.getString(Phone_DATA1);
                                    break;
                                case Phone.TYPE_MOBILE:
                                    contactData.phoneMobile = cursor.getString(Phone_DATA1);
                                    break;
                                case Phone.TYPE_WORK:
                                    contactData.phoneWork = cursor.getString(Phone_DATA1);
                                    break;
                            }
                            break;
                        case Email.CONTENT_ITEM_TYPE:
                            if (!cursor.isNull(Email_DATA1)) {
                                contactData.email = cursor.getString(Email_DATA1);
                            }
                            break;
                        case StructuredPostal.CONTENT_ITEM_TYPE:
                            // Street joins street and PO box (DATA4, DATA5) with a space, and city
                            // joins city and postcode (DATA7, DATA9). Trimming removes the space
                            // when the first part is missing, so a row with only PO box "12" gives
                            // Street "12". Each postal row replaces both fields.
                            StringBuilder street = new StringBuilder(), city = new StringBuilder();

                            if (!cursor.isNull(StructuredPostal_DATA4)) {
                                street.append(cursor.getString(StructuredPostal_DATA4));
                            }
                            if (!cursor.isNull(StructuredPostal_DATA5)) {
                                street.append(" ");
                                street.append(cursor.getString(StructuredPostal_DATA5));
                            }
                            contactData.Street = street.toString().trim();

                            if (!cursor.isNull(StructuredPostal_DATA7)) {
                                city.append(cursor.getString(StructuredPostal_DATA7));
                            }
                            if (!cursor.isNull(StructuredPostal_DATA9)) {
                                city.append(" ");
                                city.append(cursor.getString(StructuredPostal_DATA9));
                            }
                            contactData.City = city.toString().trim();
                            break;
                        case StructuredName.CONTENT_ITEM_TYPE:
                            if (!cursor.isNull(StructuredName_DATA2)) {
                                contactData.FirstName = cursor.getString(StructuredName_DATA2);
                            }
                            if (!cursor.isNull(StructuredName_DATA5)) {
                                contactData.middleName = cursor.getString(StructuredName_DATA5);
                            }
                            if (!cursor.isNull(StructuredName_DATA3)) {
                                contactData.LastName = cursor.getString(StructuredName_DATA3);
                            }
                            break;
                    }
                } while (cursor.moveToNext());

                // The listener runs before saving, so values it places into contactDataDataBase,
                // such as field text copied by UpdateContactNames, are the ones written back.
                UpdateContactListener.onUpdateContact(contactData, contactDataDataBase);

                // Writing is skipped without WRITE_CONTACTS, which the picker path in ReadContact
                // does not request.
                if (Misc.hasPermission(mContext, Manifest.permission.WRITE_CONTACTS)) {
                    SaveContact(contactDataDataBase);
                }
            }

        } catch (Exception ex) {
            Message.ShowError(ex, mContext);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one batch from the non-null fields. Name parts update the contact's existing
     * structured-name row. Phones, email, address and birthday are inserted as new data rows on
     * the raw contact, next to any rows it already has.
     */
    private void SaveContact(ContactData contactUpdate) {
        ContentProviderOperation op;
        ArrayList<ContentProviderOperation> operationsUpdate = new ArrayList<>();

        // First name
        if (contactUpdate.FirstName != null) {
            // Each name part gets its own update on the same row and sets only its own column, so
            // parts left null keep their stored values.
            op = ContentProviderOperation
                    .newUpdate(Data.CONTENT_URI)
                    .withSelection(
                            Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                            new String[]{contactUpdate.id, StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(StructuredName.DATA2, contactUpdate.FirstName)
                    .build();
            operationsUpdate.add(op);
        }

        // Middle name
        if (contactUpdate.middleName != null) {
            op = ContentProviderOperation
                    .newUpdate(Data.CONTENT_URI)
                    .withSelection(
                            Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                            new String[]{contactUpdate.id, StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(StructuredName.DATA5, contactUpdate.middleName)
                    .build();
            operationsUpdate.add(op);
        }

        // Last name
        if (contactUpdate.LastName != null) {
            op = ContentProviderOperation
                    .newUpdate(Data.CONTENT_URI)
                    .withSelection(
                            Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                            new String[]{contactUpdate.id, StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(StructuredName.DATA3, contactUpdate.LastName)
                    .build();
            operationsUpdate.add(op);
        }

        // Phone home
        if (contactUpdate.phoneHome != null) {
            // Inserted with type home, the type this number was read under in UpdateData.
            op = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactUpdate.rawId))
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.DATA2, String.valueOf(Phone.TYPE_HOME))
                    .withValue(Phone.DATA1, contactUpdate.phoneHome)
                    .build();
            operationsUpdate.add(op);
        }

        // Phone mobile
        if (contactUpdate.phoneMobile != null) {
            op = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactUpdate.rawId))
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.DATA2, String.valueOf(Phone.TYPE_MOBILE))
                    .withValue(Phone.DATA1, contactUpdate.phoneMobile)
                    .build();
            operationsUpdate.add(op);
        }

        // Phone work
        if (contactUpdate.phoneWork != null) {
            op = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactUpdate.rawId))
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.DATA2, String.valueOf(Phone.TYPE_WORK))
                    .withValue(Phone.DATA1, contactUpdate.phoneWork)
                    .build();
            operationsUpdate.add(op);
        }

        // Email
        if (contactUpdate.email != null) {
            // Always stored with type home, because UpdateData does not keep the type an email had
            // when it was read.
            op = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactUpdate.rawId))
                    .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.DATA2, String.valueOf(Email.TYPE_HOME))
                    .withValue(Email.DATA, contactUpdate.email)
                    .build();
            operationsUpdate.add(op);
        }

        // Address
        if (contactUpdate.Street != null || contactUpdate.City != null) {
            // One postal row is inserted with type home. Street and city are added only when
            // non-null, so a row may carry just one of them.
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactUpdate.rawId))
                    .withValue(ContactsContract.Data.MIMETYPE,
                            StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.TYPE, String.valueOf(StructuredPostal.TYPE_HOME));
            if (contactUpdate.Street != null) {
                builder = builder.withValue(StructuredPostal.DATA4, contactUpdate.Street);
            }
            if (contactUpdate.City != null) {
                builder = builder.withValue(StructuredPostal.DATA7, contactUpdate.City);
            }
            operationsUpdate.add(builder.build());
        }

        // Birthday
        if (contactUpdate.Birthday != null && !contactUpdate.Birthday.IsEmpty()) {
            op = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(contactUpdate.rawId))
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Event.CONTENT_ITEM_TYPE).withValue(Event.TYPE, String.valueOf(Event.TYPE_BIRTHDAY))
                    .withValue(Event.DATA1, contactUpdate.Birthday.toStringSystem())
                    .build();
            operationsUpdate.add(op);
        }

        // All operations go in one applyBatch call. An empty list skips the provider entirely, and
        // a failure is shown as an error.
        if (!operationsUpdate.isEmpty()) {
            try {
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsUpdate);
            } catch (Exception ex) {
                Message.ShowError(ex, mContext);
            }
        }
    }

    /**
     * Call this method on Activities in order to get data imported.
     */
    public void setUpdateContactListener(Activity activity, UpdateContact onUpdateContact) {
        // The activity is the host for the picker and for permission checks whenever no fragment
        // has been set.
        this.mActivity = activity;
        UpdateContactListener = onUpdateContact;
    }

    /**
     * Call this method on fragments in order to get data imported.
     */
    public void setUpdateContactListener(Activity activity, Fragment fragment, UpdateContact onUpdateContact) {
        // Stores the fragment first and then delegates, so both hosts are set before any later
        // pick or permission check.
        this.mFragment = fragment;
        setUpdateContactListener(activity, onUpdateContact);
    }

    /**
     * Fills three name fields from imported data. A name from the contact overwrites its field;
     * otherwise any text already in the field is copied into dataBaseContact, so SaveContact
     * writes it to the contact.
     */
    public static void UpdateContactNames(ContactData updateContact, ContactData dataBaseContact, EditText editTextFirstName, EditText editTextMiddleName, EditText editTextLastName) {
        // First strips from the contact's first name a suffix equal to the last-name field, then
        // one equal to the middle-name field. For example, "Ana Maria Silva" with fields "Silva"
        // and "Maria" becomes "Ana Maria", then "Ana".
        UpdateContactFirstName(updateContact, dataBaseContact, editTextLastName);
        UpdateContactFirstName(updateContact, dataBaseContact, editTextMiddleName);
        // Verificar se é para importar o primeiro nome
        if (updateContact.FirstName != null) {
            editTextFirstName.setText(updateContact.FirstName);
        } else if (!sStrings.isEmpty(editTextFirstName)) {
            dataBaseContact.FirstName = editTextFirstName.getText().toString();
        }

        // Verificar se é para importar o segundo nome
        if (updateContact.middleName != null) {
            editTextMiddleName.setText(updateContact.middleName);
        } else if (!sStrings.isEmpty(editTextMiddleName)) {
            dataBaseContact.middleName = editTextMiddleName.getText().toString();
        }

        // Verificar se é para importar o último nome
        if (updateContact.LastName != null) {
            editTextLastName.setText(updateContact.LastName);
        } else if (!sStrings.isEmpty(editTextLastName)) {
            dataBaseContact.LastName = editTextLastName.getText().toString();
        }
    }

    /**
     * Delegates to the five-argument overload with OnlyEmpty false, so imported names always
     * overwrite the two fields, which are passed as its first-name and last-name fields.
     */
    public static void UpdateContactNames(ContactData updateContact, ContactData dataBaseContact, EditText editTextMiddleName, EditText editTextLastName) {
        UpdateContactNames(updateContact, dataBaseContact, editTextMiddleName, editTextLastName, false);
    }

    /**
     * Two-field variant. When OnlyEmpty is true, a field that already has text is not overwritten
     * by imported data.
     */
    public static void UpdateContactNames(ContactData updateContact, ContactData dataBaseContact, EditText editTextFirstName, EditText editTextLastName, boolean OnlyEmpty) {
        // Only a suffix equal to the last-name field is stripped from the imported first name.
        UpdateContactFirstName(updateContact, dataBaseContact, editTextLastName);
        // Verificar se é para importar o primeiro nome
        if (updateContact.FirstName != null) {
            // The field is written when it is empty, or unconditionally when OnlyEmpty is false.
            if (sStrings.isEmpty(editTextFirstName) || !OnlyEmpty)
                editTextFirstName.setText(updateContact.FirstName);
        } else if (!sStrings.isEmpty(editTextFirstName)) {
            dataBaseContact.FirstName = editTextFirstName.getText().toString();
        } else if (updateContact.middleName != null) {
            // With no imported first name and an empty field, the contact's middle name fills the
            // first-name field.
            editTextFirstName.setText(updateContact.middleName);
        }

        // Verificar se é para importar o último nome
        if (updateContact.LastName != null) {
            // This return skips only the last-name write, since nothing follows in the method.
            if (!sStrings.isEmpty(editTextLastName) && OnlyEmpty) return;
            editTextLastName.setText(updateContact.LastName);
        } else if (!sStrings.isEmpty(editTextLastName)) {
            dataBaseContact.LastName = editTextLastName.getText().toString();
        }
    }

    /**
     * Puts first and last name into a single field, joined by sStrings.getStringSpace.
     */
    public static void UpdateContactNames(ContactData updateContact, EditText editTextFirstName) {
        editTextFirstName.setText(sStrings.getStringSpace(updateContact.FirstName, updateContact.LastName));
    }

    /**
     * Removes from updateContact.FirstName a trailing copy of the field's text. For example, "John
     * Smith" with field "Smith" gives substring(0, 10 - 5), which is "John ", trimmed to "John".
     * The shortened name is also set on dataBaseContact so it is written back.
     */
    private static void UpdateContactFirstName(ContactData updateContact, ContactData dataBaseContact, EditText editTextFirstName) {
        if (updateContact.FirstName != null && editTextFirstName.getText().length() > 0 &&
                updateContact.FirstName.endsWith(editTextFirstName.getText().toString())) {
            updateContact.FirstName = updateContact.FirstName.substring(0, updateContact.FirstName.length() - editTextFirstName.getText().length()).trim();
            dataBaseContact.FirstName = updateContact.FirstName;
        }
    }

    /**
     * Handles a picker result. Anything other than RESULT_OK, such as a cancelled pick, leaves
     * everything unchanged.
     */
    public void ReadContact(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Stored before the permission check, so that ReadContact() can finish the import
            // later and a state save keeps the pending URI.
            dataResult = data.getData();
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.READ_CONTACTS;
            final int permissionRequestCode = PICK_CONTACT;
            if (Misc.CheckPermission(mActivity, mFragment, permissionRequestCode, permissions)) {
                ReadContact();
            }
        }
    }

    /**
     * Links the picked contact and imports its data, using the URI's last path segment as the
     * contact ID. It needs dataResult from an earlier picker result.
     */
    public void ReadContact() {
        setContactUri(dataResult);
        UpdateData(contactUri.getLastPathSegment());
    }

    /**
     * Shows the badge only when a contact link exists and READ_CONTACTS is granted; otherwise it
     * hides the badge. Loading uses large mode and the thumbnail URI directly, not a cropped
     * bitmap.
     */
    public static void LoadContactWidget(Context context, QuickContactBadge quickContactBadge, String linkContact, String linkThumbnail) {
        if (linkContact != null && Misc.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            quickContactBadge.setVisibility(View.VISIBLE);
            LoadContactQuickContact(context, quickContactBadge, linkContact, linkThumbnail, ContactsContract.QuickContact.MODE_LARGE, false);
        } else {
            quickContactBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a contact and its image to a badge. The badge tag holds the ID last bound, so calling
     * again with the same ID skips rebinding and reloading the image.
     */
    private static void LoadContactQuickContact(Context context, QuickContactBadge quickContactBadge, String id, String ThumbnailUri, int Mode, boolean useBitmap) {
        try {
            if (quickContactBadge.getTag() != null && sStrings.equals((String) quickContactBadge.getTag(), id)) {
                Log.d("TAG", "LoadContactQuickContact: ");
            } else {
                quickContactBadge.setTag(id);
                quickContactBadge.setMode(Mode);
                quickContactBadge.assignContactUri(Misc.getUri(id));

                // An empty thumbnail shows the placeholder. useBitmap selects a circular crop of
                // the photo, and otherwise the URI is loaded as is.
                if (sStrings.isEmpty(ThumbnailUri)) {
                    quickContactBadge.setImageResource(R.drawable.com_ic_person_grey_24dp);
                } else if (useBitmap) {
                    quickContactBadge.setImageBitmap(GetPhotoThumbnailCropped(context, Uri.parse(ThumbnailUri)));
                } else {
                    quickContactBadge.setImageURI(Misc.getUri(ThumbnailUri));
                }
            }
        } catch (SecurityException exSec) {
            Message.LogError(exSec);
        } catch (Exception ex) {
            Message.ShowError(ex, context);
        }
    }

    /**
     * Reads the contact's thumbnail URI through a single-column loadContact call. A null contact
     * or missing value gives element 0 as null.
     */
    public static Uri getPhotoUri(Context context, Uri contactUri) {
        return Misc.getUri(loadContact(context, contactUri, Contacts.PHOTO_THUMBNAIL_URI)[0]);
    }

    /**
     * Returns one entry per requested column, in the order given. Entries stay null when
     * contactUri is null, when no row matches, when the column is null, or when the query throws.
     */
    public static String[] loadContact(Context context, Uri contactUri, String... strings) {
        String[] AllPhoneNumbers = new String[strings.length];
        if (contactUri == null) return AllPhoneNumbers;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contactUri, strings, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < strings.length; i++) {
                    // Cursor column i matches strings[i] because the same array is the query
                    // projection.
                    if (!cursor.isNull(i)) {
                        AllPhoneNumbers[i] = cursor.getString(i);
                    }
                }
            }
        } catch (IllegalArgumentException exSec) {
            // IllegalArgumentException from the query is logged only, while other failures are
            // shown.
            Message.LogError(exSec);
        } catch (Exception ex) {
            Message.ShowError(ex, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return AllPhoneNumbers;
    }

    /**
     * Any Throwable from loading, including out-of-memory, is swallowed and yields null.
     */
    private static Bitmap GetPhotoThumbnail(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Throwable ignored) {
        }
        return bitmap;
    }

    public static Bitmap GetPhotoThumbnailCropped(Context context, String uri) {
        // An empty or null string returns null without parsing a URI.
        if (sStrings.isEmpty(uri)) return null;
        return GetPhotoThumbnailCropped(context, Uri.parse(uri));
    }

    public static Bitmap GetPhotoThumbnailCropped(Context context, Uri uri) {
        return getCroppedBitmap(context, GetPhotoThumbnail(context, uri));
    }

    /**
     * Crops to a circle centred in the bitmap with radius half the width. For a 100×80 source the
     * centre is (50,40) and the radius is 50, so the circle also runs past the top and bottom
     * edges. A null source returns null.
     */
    private static Bitmap getCroppedBitmap(Context context, Bitmap source) {
        if (source == null) return null;
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, source.getWidth() / 2, paint);

            // SRC_IN keeps source pixels only where the circle was drawn. Everything outside it
            // stays transparent from the clear fill, so the paint colour matters only through its
            // opaque alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);
        } catch (OutOfMemoryError ex) {
            Message.ShowMessageShort(context, R.string.com_OutOfMemory);
            output = null;
        }
        return output;
    }

    /**
     * Receives the button itself after every contact change.
     */
    public interface OnContactChangedListener {
        void onContactChanged(View v);
    }

    /**
     * The first argument holds the data read from the contact. The second starts with identifiers
     * only, and what the receiver puts into it is written back to the contact.
     */
    public interface UpdateContact {
        void onUpdateContact(ContactData Contact, ContactData DataBaseContact);
    }

    /**
     * Plain holder for one contact's imported values. A null field means the value was not read,
     * and SaveContact does not write it.
     */
    public static class ContactData {
        public String id, rawId;
        public Uri contactUri, thumbnailUri;
        public String FirstName, middleName, LastName, Street, City;
        public DateTime.Data Birthday;
        public String phoneMobile, phoneWork, phoneHome, email;

        /**
         * The name is combined from the three parts by Misc.GetFullName.
         */
        public String FullName(Context context) {
            return Misc.GetFullName(context, FirstName, middleName, LastName);
        }
    }
}
