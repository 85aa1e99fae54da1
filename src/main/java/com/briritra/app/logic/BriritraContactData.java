/*
 * Reads and writes entries in the Android contacts provider through the ContentResolver taken from
 * the Context. The list readers walk phone or contact rows sorted by display name with COLLATE
 * LOCALIZED, keep only numbers whose last 11 characters start with "1", and return lists of
 * untyped HashMaps. The insertContactInfo overloads build one ContentProviderOperation batch that
 * creates a raw contact first, then attach data rows to it by back reference, and store the batch
 * results in a shared field. The query section turns a contact URI or contact id into nested maps
 * keyed by label or by a fixed Chinese type name.
 */
package com.briritra.app.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method returns raw HashMaps or ArrayLists, so callers must know the string keys
 * used here, such as "displayName", "phones", "nickname" and "avatar".
 */
public class BriritraContactData {
    private Context context;
    private ContentResolver contentResolver;
    /**
     * Holds the results of the most recent applyBatch call; each insertContactInfo overload
     * replaces it, and only its first entry is read.
     */
    private ContentProviderResult[] results;

    /**
     * Looks up the ContentResolver once and keeps it for the read queries. The insert methods ask
     * the Context for a resolver again at the time they apply their batch.
     */
    public BriritraContactData(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    // 读取contact信息（只有联系人的名字和号码）
    public ArrayList getAllContactInfoByView() {

        // Queries phone data rows, not contacts, so a contact with three numbers can produce three
        // entries. They come back already sorted by display name, and the result list keeps that
        // order.
        Cursor contactIdCursor = this.contentResolver
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,}, null, null,
                CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED");
        // contactList holds the maps returned to the caller; phoneselectList records each number
        // already added so the same number string is added only once.
        ArrayList contactList = new ArrayList();
        ArrayList phoneselectList = new ArrayList();
        try {
            // The null check on the cursor sits in the loop condition, so a null cursor gives an
            // empty loop.
            while (contactIdCursor != null && contactIdCursor.moveToNext()) {
                // The "contactId" value put in the map is the _ID of this phone data row, not the
                // id of the aggregate contact.
                String contactId = contactIdCursor.getString(contactIdCursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                String displayName = contactIdCursor
                        .getString(contactIdCursor
                                .getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
                String phonenumber = contactIdCursor.getString(contactIdCursor
                        .getColumnIndex(CommonDataKinds.Phone.NUMBER));
                // "#" is the sort key for rows with a null or empty display name. Otherwise the
                // key becomes whatever CnToSpell.toPinYin returns for the first character, and it
                // stays "#" if that call throws.
                String firstchar = "#";
                if (displayName != null && !displayName.equals("")) {

                    try {
                        firstchar = CnToSpell.toPinYin(displayName.substring(
                                0,
                                1));
                    } catch (Exception e) {

                        e.printStackTrace();
                        System.out.println(displayName.substring(0, 1) + "null="
                                + displayName);
                    }
                    System.out.println(firstchar);
                }
                // Filter: the number needs at least 11 characters, and the 11th character from the
                // end must be "1". For example "+86 13812345678" has length 15, its last 11
                // characters are "13812345678", and it is kept. "010-1234567" has length 11 and
                // starts with "0", so it is only logged.
                Integer length = phonenumber.length();
                if (length >= 11) {
                    // Only tmp is used in the check; the map stores the full unmodified
                    // phonenumber, spaces and prefixes included.
                    String tmp = phonenumber.substring(length - 11, length);
                    if (tmp.substring(0, 1).equals("1")) {

                        // check phone duplicate
                        if (phoneselectList.indexOf(phonenumber) < 0) {
                            HashMap map = new HashMap();
                            map.put("displayName", displayName);
                            map.put("contactId", contactId);
                            map.put("phone", phonenumber);
                            map.put("sortKey", firstchar);
                            contactList.add(map);
                            // The duplicate check compares whole strings, so "13812345678" and
                            // "+86 13812345678" count as different numbers and both are added.
                            phoneselectList.add(phonenumber);
                        }
                    } else {
                        Log.d("contact", "tmp=" + phonenumber);
                    }
                } else {
                    Log.d("contact", "tmp=" + phonenumber);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during the scan, for example a null number reaching length(), ends the
            // loop. The entries collected so far are returned, after the finally block has closed
            // the cursor.
            return contactList;
        } finally {
            contactIdCursor.close();
        }
        return contactList;

    }

    // 读取contact信息
    public ArrayList getAllContactInfo() {

        // Queries the aggregate contacts table with all columns, sorted the same way as
        // getAllContactInfoByView. One result map can be produced per contact.
        Cursor contactIdCursor = this.contentResolver
                .query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
                        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED");

        ArrayList contactList = new ArrayList();
        try {

            while (contactIdCursor != null && contactIdCursor.moveToNext()) {
                // Data._ID and Contacts._ID are both the "_id" column, so this reads the contact's
                // own id, which the per-contact phone query below relies on.
                String contactId = contactIdCursor.getString(contactIdCursor
                        .getColumnIndex(ContactsContract.Data._ID));
                String displayName = contactIdCursor
                        .getString(contactIdCursor
                                .getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
                // Here the fallback sort key is "a" rather than the "#" used by
                // getAllContactInfoByView.
                String firstchar = "a";
                if (displayName != null && !displayName.equals("")) {

                    try {
                        firstchar = CnToSpell.toPinYin(displayName.substring(
                                0,
                                1));
                    } catch (Exception e) {

                        e.printStackTrace();
                        System.out.println(displayName.substring(0, 1) + "null="
                                + displayName);
                    }
                    System.out.println(firstchar);
                }

                // Runs one extra query per contact, so the work grows with the number of contacts.
                // It collects every phone row whose CONTACT_ID matches.
                Cursor cursor = this.contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{String.valueOf(contactId)}, null);
                ArrayList numlist = new ArrayList();
                // Becomes true only when at least one number passes the 11-character test.
                // Contacts with no such number are left out of the result entirely.
                Boolean weatherToAdd = false;
                try {
                    // moveToFirst returns false for a contact with no phone rows, so the do-while
                    // body runs only when a first row exists.
                    if (cursor.moveToFirst()) {
                        do {
                            String phoneNumber =
                                    cursor.getString(cursor
                                            .getColumnIndex(CommonDataKinds.Phone.NUMBER));
                            Integer length = phoneNumber.length();
                            if (length >= 11) {
                                String tmp = phoneNumber.substring(length - 11, length);
                                if (tmp.substring(0, 1).equals("1")) {
                                    // Unlike getAllContactInfoByView, this stores the trimmed last
                                    // 11 characters. "+86 13812345678" is stored as "13812345678",
                                    // and the same number can appear twice in numlist.
                                    numlist.add(tmp);
                                    weatherToAdd = true;
                                } else {
                                    Log.d("contact", "tmp=" + phoneNumber);
                                }
                            } else {
                                Log.d("contact", "tmp=" + phoneNumber);
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }

                // The map carries a "phones" list instead of the single "phone" string used by
                // getAllContactInfoByView, so callers must know which reader produced the map.
                if (weatherToAdd) {
                    HashMap map = new HashMap();
                    map.put("displayName", displayName);
                    map.put("contactId", contactId);
                    map.put("phones", numlist);
                    map.put("sortKey", firstchar);
                    contactList.add(map);
                }

            }
        } finally {
            contactIdCursor.close();
        }
        return contactList;

    }

    /**
     * Expects JSON such as {"content":{"nickname":{"nickname":"Li"},"phone":{"work":"1380..."}}}.
     * Every section inside content is optional. Each entry in phone, email, im and url maps a
     * label to a string value, and each entry in address maps a label to an object. A missing
     * "content" key throws JSONException to the caller; a failed batch returns null.
     */
    public Uri insertContactInfo(String raw_contact_info) throws JSONException {
        System.out.println("insert contact info");
        JSONObject js = new JSONObject(raw_contact_info);
        JSONObject content = js.getJSONObject("content");

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The list is still empty here, so the index is 0: the raw-contact insert added next is
        // always the operation the back references point to.
        int rawContactInsertIndex = ops.size();
        // Leaving account name and type null creates a raw contact that belongs to no account. It
        // has to come first in the batch because every later row gets its RAW_CONTACT_ID from this
        // operation's result.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .build());
        // add nickname

        if (content.has("nickname")) {
            // Only the inner "nickname" string is stored, written as the structured name's
            // GIVEN_NAME. The casts throw ClassCastException rather than JSONException if the
            // values have other types.
            JSONObject jsonnickname = (JSONObject) content.get("nickname");
            String customerName = (String) jsonnickname.get("nickname");
            ops.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            customerName)
                    .build());
        }
        // add phone

        if (content.has("phone")) {
            JSONObject json_item = (JSONObject) content.get("phone");
            // Each key becomes the LABEL of its own phone row, and every number is typed
            // TYPE_MOBILE. getPhoneNumberByContactID later prefers a non-null label, so the key
            // becomes the map key again when read back.
            Iterator<String> keys = json_item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String phoneNumber = (String) json_item.get(key);
                ops.add(ContentProviderOperation
                        .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, phoneNumber)
                        .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                        .withValue(Phone.LABEL, key)
                        .build());
            }
        }
        // add email
        if (content.has("email")) {
            JSONObject json_item = (JSONObject) content.get("email");
            Iterator<String> keys = json_item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String email_adress = (String) json_item.get(key);
                // Phone.LABEL, Email.LABEL and the other LABEL constants all name the same shared
                // "data3" column, so passing Phone.LABEL here still sets the email's label. The
                // type is always TYPE_WORK.
                ops.add(ContentProviderOperation
                        .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.ADDRESS, email_adress)
                        .withValue(Email.TYPE, Email.TYPE_WORK)
                        .withValue(Phone.LABEL, key)
                        .build());
            }
        }

        // add im
        if (content.has("im")) {

            JSONObject json_item = (JSONObject) content.get("im");
            Iterator<String> keys = json_item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String im = (String) json_item.get(key);
                // Stores the value in Im.DATA with the key as label and sets no protocol column;
                // getImByContactID reads back the same DATA and LABEL pair.
                ops.add(ContentProviderOperation
                        .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                        .withValue(Im.DATA, im)
                        .withValue(Phone.LABEL, key)
                        .build());
            }

        }

        // add url
        if (content.has("url")) {

            JSONObject json_item = (JSONObject) content.get("url");
            Iterator<String> keys = json_item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String url = (String) json_item.get(key);
                // Website rows take their RAW_CONTACT_ID from the shared Data column, which leads
                // to the same back reference as the other kinds.
                ops.add(ContentProviderOperation
                        .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.URL, url)
                        .withValue(Phone.LABEL, key)
                        .build());
            }

        }
        // add address
        if (content.has("address")) {
            System.out.println("here");
            JSONObject json_item = (JSONObject) content.get("address");
            Iterator<String> keys = json_item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each address value must itself be a JSON object; getJSONObject throws
                // JSONException for anything else. No address TYPE is set, only the label.
                JSONObject adress = json_item.getJSONObject(key);
                ContentProviderOperation.Builder bu = ContentProviderOperation
                        .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(Phone.LABEL, key);
                // Only the fields present in the object are written, so an address with just
                // {"city":"X"} produces a postal row with CITY set and the other columns left
                // unset.
                if (adress.has("street")) {
                    String street = adress.getString("street");
                    bu.withValue(StructuredPostal.STREET, street);
                }
                if (adress.has("city")) {
                    String city = adress.getString("city");
                    bu.withValue(StructuredPostal.CITY, city);
                }
                if (adress.has("state")) {
                    String state = adress.getString("state");
                    // The JSON key "state" maps to the provider's REGION column.
                    // getAdressByContactID does not read REGION, so this value does not come back
                    // through that method.
                    bu.withValue(StructuredPostal.REGION, state);
                }
                if (adress.has("zip")) {
                    String zip = adress.getString("zip");
                    bu.withValue(StructuredPostal.POSTCODE, zip);
                }
                if (adress.has("country")) {
                    String country = adress.getString("country");
                    bu.withValue(StructuredPostal.COUNTRY, country);
                }

                // The builder is built only after all optional fields are added, because build()
                // fixes the values in the operation.
                ops.add(bu.build());
            }

        }

        try {
            // applyBatch runs all the operations together, and the back references resolve to the
            // new raw contact id at this point.
            results = this.context.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
            if(this.results.length != 0) {
                // results[0] belongs to the raw-contact insert, so the returned Uri is the new raw
                // contact's URI, not an aggregate contact URI.
                ContentProviderResult result = results[0];
                Log.d("test",result.uri.toString());
                return result.uri;
            }
        } catch (Exception e) {
            // RemoteException, OperationApplicationException or any runtime failure from the batch
            // is only printed, and the method falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a raw contact with a given name and, when email is non-null, one work email. It
     * returns the raw contact Uri, or null if the batch fails.
     */
    public Uri insertContactInfo(String addName, String email) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // This is index 0 again: each call builds a fresh list, so the raw-contact insert is
        // always the first operation.
        int rawContactInsertIndex = ops.size();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .build());
        ops.add(ContentProviderOperation
                .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, // mimetype为ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE 时，对应的字段名称
                        addName)
                .build());

        // A null email skips the email row entirely, so the batch then holds just the raw contact
        // and the name.
        if (email != null) {
            ops.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email)
                    .withValue(Email.TYPE, Email.TYPE_WORK)
                    .build());
        }

        try {
            results = this.context.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
            if(this.results.length != 0) {
                ContentProviderResult result = results[0];
                Log.d("test",result.uri.toString());
                return result.uri;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the two-argument overload with one mobile phone row added. The phone is always added
     * even if it is null, while the email row is still skipped on null.
     */
    public Uri insertContactInfo(String addName, String email, String phone) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        int rawContactInsertIndex = ops.size();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .build());
        ops.add(ContentProviderOperation
                .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, // mimetype为ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE 时，对应的字段名称
                        addName)
                .build());

        // The label text is the same string that phoneTypeToString gives for TYPE_MOBILE, so
        // reading back yields the same key whether the label or the type is used.
        ops.add(ContentProviderOperation
                .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .withValue(Phone.LABEL, "手机号")
                .build());
        // Written as TYPE_WORK with no label, so getEmailByContactID reads it back under
        // "工作email".
        if (email != null) {
            ops.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email)
                    .withValue(Email.TYPE, Email.TYPE_WORK)
                    .build());
        }
        // Failures are handled as in the other overloads: printed, and then null is returned.
        try {
            results = this.context.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, ops);
            if(this.results.length != 0) {
                ContentProviderResult result = results[0];
                Log.d("test",result.uri.toString());
                return result.uri;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	/* query section */
    public HashMap getBaseInfoByUri(String uri) {
        // Result shape: {"nickname": {"nickname": name}, "avatar": {"avatar": Bitmap or null}}.
        HashMap BaseContactInfo = new HashMap();
        HashMap nickName = new HashMap();
        HashMap photo = new HashMap();
        // The string must parse to a URI whose rows expose Contacts._ID and Contacts.DISPLAY_NAME,
        // such as a contact lookup or contact content URI.
        Uri contactData = Uri.parse(uri);
        Cursor cursor = this.contentResolver.query(contactData,
                null, null, null, null);
        // If the URI matches several rows, each pass overwrites the name and photo, so the last
        // row wins. With no rows, both inner maps stay empty.
        while (cursor.moveToNext()) {
            String contactId = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts._ID));
            String name = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            nickName.put("nickname", name);
            // getPhoto parses the id with Long.parseLong, so a non-numeric _ID throws
            // NumberFormatException out of this method.
            photo = getPhoto(contactId);

        }
        BaseContactInfo.put("nickname", nickName);
        BaseContactInfo.put("avatar", photo);
        cursor.close();
        return BaseContactInfo;
    }

    /**
     * Builds the full detail map for the contact behind the URI. For each row it calls the
     * per-kind lookups below with the row's _ID, and each lookup runs its own query.
     */
    public HashMap getContactInfoByUri(String uri) {
        HashMap AllContactInfo = new HashMap();
        HashMap nickName = new HashMap();
        HashMap phones = new HashMap();
        HashMap emails = new HashMap();
        HashMap urls = new HashMap();
        HashMap ims = new HashMap();
        HashMap address = new HashMap();
        HashMap company = new HashMap();
        HashMap jobTitle = new HashMap();
        HashMap photo = new HashMap();
        String photoString = "";
        Bitmap photoBitmap = null;
        Uri contactData = Uri.parse(uri);
        Cursor cursor = this.contentResolver.query(contactData,
                null, null, null, null);
        // As in getBaseInfoByUri, a URI matching several rows keeps only the last row's results,
        // since each lookup replaces the previous map.
        while (cursor.moveToNext()) {
            String contactId = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts._ID));
            String name = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            nickName.put("nickname", name);
            // Each helper returns a fresh map, so a lookup with no matching rows leaves an empty
            // map under its key rather than null.
            phones = getPhoneNumberByContactID(contactId);
            emails = getEmailByContactID(contactId);
            urls = getUrlByContactID(contactId);
            photo = getPhoto(contactId);
            photoBitmap = (Bitmap) photo.get("avatar");

            company = getCompanyByContactID(contactId);
            jobTitle = getJobTitleByContactID(contactId);
            address = getAdressByContactID(contactId);

        }
        if (photoBitmap != null) {
            System.out.println("inhere");
            AllContactInfo.put("photo", photoString);
        }
        System.out.println(phones.toString());
        // The keys here ("phone", "email", "url", "address", "job_title") match the section names
        // insertContactInfo accepts or the maps the helpers build, though company and job_title
        // have no insert counterpart.
        AllContactInfo.put("phone", phones);
        AllContactInfo.put("nickname", nickName);
        AllContactInfo.put("email", emails);
        AllContactInfo.put("url", urls);
        AllContactInfo.put("avatar", photo);
        AllContactInfo.put("company", company);
        AllContactInfo.put("job_title", jobTitle);
        AllContactInfo.put("address", address);

        cursor.close();
        return AllContactInfo;
    }

    /**
     * Maps label or type text to number for one contact id. Keys can collide: two unlabelled
     * mobile numbers both map to "手机号", and only the later row's number survives.
     */
    public HashMap getPhoneNumberByContactID(String contactId) {
        HashMap phones = new HashMap();
        Cursor phone = this.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);

        // The cursor is not checked for null before moveToNext, so this assumes the provider
        // always returns a cursor.
        while (phone.moveToNext()) {
            String phoneNumber = phone.getString(phone
                    .getColumnIndex(CommonDataKinds.Phone.NUMBER));
            Integer phoneType = phone.getInt(phone
                    .getColumnIndex(CommonDataKinds.Phone.TYPE));
            String phoneLable = phone.getString(phone
                    .getColumnIndex(CommonDataKinds.Phone.LABEL));
            System.out.println(phoneNumber);
            // A custom label takes priority over the type, which lets labels written by
            // insertContactInfo, such as "work", come back as the map key.
            if (phoneLable!=null){
                phones.put(phoneLable, phoneNumber);
                System.out.println("label"+phoneLable);
            }else{
                // With no label, the numeric TYPE becomes a fixed Chinese name through
                // phoneTypeToString, and unknown types fall back to the mobile text.
                phones.put(phoneTypeToString(phoneType), phoneNumber);
                System.out.println("type"+phoneTypeToString(phoneType));
            }
        }
        phone.close();
        return phones;
    }

    /**
     * Keys emails by type only: home, work, other, or a generic key for every other type. Two
     * emails of the same type overwrite each other, leaving the later one.
     */
    public HashMap getEmailByContactID(String contactId) {
        Cursor emails = this.contentResolver.query(
                CommonDataKinds.Email.CONTENT_URI,
                null,
                CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);

        HashMap emailMap = new HashMap();
        Integer i = 0;
        while (emails.moveToNext()) {
            String emailAddress = emails.getString(emails
                    .getColumnIndex(CommonDataKinds.Email.DATA));
            // Phone.TYPE and Email.TYPE are both the "data2" column, so this reads the email's
            // type.
            Integer emailType = emails.getInt(emails
                    .getColumnIndex(CommonDataKinds.Phone.TYPE));
            String emailLable = emails.getString(emails
                    .getColumnIndex(CommonDataKinds.Email.LABEL));
            // The label read above does not affect the key, so a labelled work email is still
            // stored as "工作email".
            if (emailType == Email.TYPE_HOME) {
                System.out.println(emailAddress);
                emailMap.put("家庭email", emailAddress);
            } else if (emailType == Email.TYPE_WORK) {
                System.out.println(emailAddress);
                emailMap.put("工作email", emailAddress);
            } else if (emailType == Email.TYPE_OTHER) {
                System.out.println(emailAddress);
                emailMap.put("other", emailAddress);
            } else {
                emailMap.put("email 地址", emailAddress);
                System.out.println(emailAddress);
            }
            i++;
        }
        emails.close();
        return emailMap;
    }

    public HashMap getUrlByContactID(String contactId) {
        // The id is passed as a bound argument, while the MIME type is a constant joined into the
        // selection text. Only the URL column is projected.
        Cursor urls = this.contentResolver
                .query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Website.URL},
                        ContactsContract.Data.CONTACT_ID + " = ?"
                                + " AND " + Data.MIMETYPE + "=\'"
                                + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                                + "\'", new String[]{String.valueOf(contactId)}, null);
        HashMap urlsMap = new HashMap();
        while (urls.moveToNext()) {
            String url = urls.getString(urls
                    .getColumnIndex(CommonDataKinds.Website.URL));
            System.out.println("url=" + url);
            // Every URL uses the same key "网站", so a contact with several websites returns only
            // the last one read.
            urlsMap.put("网站", url);
        }
        urls.close();

        return urlsMap;
    }

    /**
     * Returns {"avatar": Bitmap} with the contact's photo scaled to 57 by 57 pixels, or {"avatar":
     * null} when the contact has no photo.
     */
    public HashMap getPhoto(String contactId) {
        HashMap photo = new HashMap();
        // Builds a Contacts URI from the numeric id; Long.parseLong throws NumberFormatException
        // for a null or non-numeric id.
        Uri uri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI,
                Long.parseLong(contactId));
        InputStream input = ContactsContract.Contacts
                .openContactPhotoInputStream(contentResolver, uri);
        // openContactPhotoInputStream returns null when there is no photo, and decodeStream
        // returns null for a null stream, so bitmap is null in that case as well.
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Bitmap scaledBitmap = null;
        if (bitmap != null) {
            // The target is square and filtering is off, so a non-square photo is stretched. For
            // example a 120 by 80 image becomes 57 by 57 without keeping its aspect ratio.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, 57, 57, false);
        }

        // The key is always present, so callers must check the value for null rather than check
        // whether the key exists.
        photo.put("avatar", scaledBitmap);
        return photo;
    }

    /**
     * Returns the raw photo stream without decoding it. The stream is null when the contact has no
     * photo, and the caller must close a non-null stream.
     */
    public InputStream getPhotoInputStream(String contactId) {
        Uri uri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI,
                Long.parseLong(contactId));
        InputStream input = ContactsContract.Contacts
                .openContactPhotoInputStream(contentResolver, uri);

        return input;
    }

    /**
     * Looks only at Organization data rows for the contact. If there are several, the last row's
     * COMPANY replaces earlier ones under the single "company" key.
     */
    public HashMap getCompanyByContactID(String contactId) {
        HashMap companyMap = new HashMap();
        Cursor cursor = this.contentResolver
                .query(ContactsContract.Data.CONTENT_URI,
                        new String[]{CommonDataKinds.Organization.COMPANY},
                        CommonDataKinds.Organization.CONTACT_ID
                                + "=?"
                                + " AND "
                                + ContactsContract.Data.MIMETYPE
                                + "='"
                                + CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                                + "'", new String[]{String.valueOf(contactId)}, null);
        // With no organization rows, moveToFirst is false and the method returns an empty map.
        if (cursor.moveToFirst()) {
            do {
                String company = cursor.getString(cursor
                        .getColumnIndex(CommonDataKinds.Organization.COMPANY));
                companyMap.put("company", company);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return companyMap;
    }

    /**
     * Same query as getCompanyByContactID but projecting TITLE, so a contact with two
     * organizations reports only the last title read.
     */
    public HashMap getJobTitleByContactID(String contactId) {
        HashMap JobTitleMap = new HashMap();
        Cursor cursor = this.contentResolver
                .query(ContactsContract.Data.CONTENT_URI,
                        new String[]{CommonDataKinds.Organization.TITLE},
                        CommonDataKinds.Organization.CONTACT_ID
                                + "=?"
                                + " AND "
                                + ContactsContract.Data.MIMETYPE
                                + "='"
                                + CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                                + "'", new String[]{String.valueOf(contactId)}, null);
        if (cursor.moveToFirst()) {
            do {
                String position = cursor.getString(cursor
                        .getColumnIndex(CommonDataKinds.Organization.TITLE));
                JobTitleMap.put("job_title", position);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return JobTitleMap;
    }

    /**
     * Returns addresses keyed by label, or by a fixed home or work name when there is no label.
     * Each value is a map with "zip", "street", "city" and, when non-empty, "country".
     */
    public HashMap getAdressByContactID(String contactId) {
        HashMap addressMap = new HashMap();
        HashMap addressInfo = new HashMap();
        HashMap workAddressInfo = new HashMap();
        // Reads every postal row for the contact with all columns, so LABEL, TYPE and the address
        // parts are all available.
        Cursor cursor = this.contentResolver
                .query(
                        StructuredPostal.CONTENT_URI,
                        null,
                        StructuredPostal.CONTACT_ID + " = ?",
                        new String[]{String.valueOf(contactId)}, null);

        if (cursor.moveToFirst()) {
            do {
                // each address gets its own map so entries don't overwrite each other
                addressInfo = new HashMap();
                String lable = cursor.getString(cursor
                        .getColumnIndex(StructuredPostal.LABEL));
                // Phone.TYPE and StructuredPostal.TYPE are both the "data2" column, so this is the
                // address type.
                Integer type = cursor.getInt(cursor
                        .getColumnIndex(CommonDataKinds.Phone.TYPE));
                String country = cursor.getString(cursor
                        .getColumnIndex(StructuredPostal.COUNTRY));
                String city = cursor.getString(cursor
                        .getColumnIndex(StructuredPostal.CITY));
                String street = cursor.getString(cursor
                        .getColumnIndex(StructuredPostal.STREET));
                String postalcode = cursor.getString(cursor
                        .getColumnIndex(StructuredPostal.POSTCODE));
                addressInfo.put("zip", postalcode);
                addressInfo.put("street", street);
                addressInfo.put("city", city);
                // An empty or null country is left out of the map, while zip, street and city are
                // always put in, even when null.
                if (country != null && !country.equals("")) {
                    addressInfo.put("country", country);
                }
                // A label takes priority, so addresses written by insertContactInfo, which set
                // only a label, come back under their original JSON key.
                if (lable != null) {
                    addressMap.put(lable, addressInfo);
                } else {
                    // Unlabelled rows of any type other than home or work are read but not added
                    // to the result.
                    if (type == StructuredPostal.TYPE_HOME) {
                        System.out.println("home" + addressInfo.toString());
                        addressMap.put("住宅地址", addressInfo);
                    } else if (type == StructuredPostal.TYPE_WORK) {
                        // Work addresses use workAddressInfo, a map created once before the loop,
                        // so a later unlabelled work row replaces the earlier row's fields in that
                        // same map.
                        workAddressInfo.put("zip", postalcode);
                        workAddressInfo.put("street", street);
                        workAddressInfo.put("city", city);
                        if (country != null && !country.equals("")) {
                            workAddressInfo.put("country", country);
                        }
                        System.out.println("work" + workAddressInfo.toString());
                        addressMap.put("单位地址", workAddressInfo);
                    }
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        System.out.println("final" + addressMap.toString());
        return addressMap;
    }

    /**
     * Maps each IM row's label to its value. A null label is a valid HashMap key, so all
     * unlabelled IM rows share the null key and the last one wins.
     */
    public HashMap getImByContactID(String contactId) {
        Cursor ims = this.contentResolver
                .query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Im.DATA,
                                ContactsContract.CommonDataKinds.Im.LABEL},
                        ContactsContract.Data.CONTACT_ID + " = ?"
                                + " AND " + Data.MIMETYPE + "=\'"
                                + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
                                + "\'", new String[]{String.valueOf(contactId)}, null);
        HashMap imMap = new HashMap();
        while (ims.moveToNext()) {
            String im = ims.getString(ims
                    .getColumnIndex(CommonDataKinds.Im.DATA));
            String lable = ims.getString(ims
                    .getColumnIndex(CommonDataKinds.Im.LABEL));
            System.out.println("im=" + im);
            System.out.println("lable=" + lable);
            // Rows with the same label overwrite each other, leaving only the last value read for
            // each label.
            imMap.put(lable, im);
        }
        ims.close();
        return imMap;
    }

    /**
     * Turns a Phone.TYPE constant into fixed Chinese display text. The switch unboxes the Integer,
     * so a null argument throws NullPointerException.
     */
    public String phoneTypeToString(Integer phoneType) {
        String type;
        switch (phoneType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                type = "住宅电话";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                type = "手机号";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                type = "公司电话";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                type = "单位传真";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                type = "住宅传真";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                type = "车载电话";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                type = "公司总机";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                type = "助理电话";
                break;
            // Any type not listed, such as TYPE_OTHER or TYPE_CUSTOM, gets the same text as
            // TYPE_MOBILE, so the two cannot be told apart in the returned map.
            default:
                type = "手机号";
        }
        return type;
    }

}
