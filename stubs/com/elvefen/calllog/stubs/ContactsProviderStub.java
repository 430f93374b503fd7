/*
 * Stand-in for Android's contacts provider (authority "com.android.contacts", ContactsContract),
 * for the Robolectric host, which has no contacts provider. A plain SQLite-backed ContentProvider
 * (SQLiteOpenHelper, database "stub_contacts.db") holding contacts, raw contacts, data rows and
 * groups the way Android's does:
 *  - an app inserts a RawContact (that makes its Contact: one contact per raw contact, no
 *    merging of raw contacts), then Data rows (StructuredName, Phone, Photo, GroupMembership...),
 *    by plain inserts or by ContentResolver.applyBatch with back references;
 *  - the Contacts view derives display_name (from StructuredName, else nickname, organization,
 *    phone, email), has_phone_number, photo_id/photo_uri and lookup from those rows; the Data and
 *    Phone views join data rows with their raw contact and contact (contact_id, display_name,
 *    starred, times_contacted, photo_id...); PhoneLookup/<number> and Phone filter/<text> match
 *    numbers loosely (PhoneNumberUtils.compare); groups_summary counts members (summ_count) and
 *    members with a phone (summ_phones);
 *  - updating Contacts takes the option columns (starred, pinned, times_contacted,
 *    last_time_contacted, custom_ringtone, send_to_voicemail) and passes them to the raw
 *    contacts; other columns are ignored there, as Android does. times_contacted is stored and
 *    returned (Android 10+ returns 0), so a test can seed frequent contacts.
 *  - deletes are real deletes (no "deleted" flag left for a sync adapter).
 * Every change notifies ContactsContract.Contacts.CONTENT_URI and the changed table's base URI
 * (RawContacts, Data, Groups). Android notifies content://com.android.contacts, which reaches the
 * observers below it; Robolectric's resolver does not pass a parent's notification down to child
 * observers, so the base URIs are notified themselves. A batch notifies once, after it commits.
 *
 * Register it in a test with Robolectric.setupContentProvider(ContactsProviderStub.class,
 * ContactsContract.AUTHORITY).
 */
package com.elvefen.calllog.stubs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.DisplayNameSources;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps contacts, raw contacts, data rows and groups in four tables, and exposes what apps read
 * through SQL views built in createTables, so photo_id, has_phone_number, photo_uri and the group
 * counts are worked out by SQLite when a row is read. source maps each matched URI to a view, an
 * extra condition and that condition's arguments. query runs that triple, and update and delete
 * collect the ids it selects, so a caller's selection is judged against the same view the URI
 * reads. Each insert, update or delete runs in one transaction and then refreshes what depends on
 * it: a raw contact insert creates its contact, a data change recomputes the raw contact's display
 * name, and a raw contact change recomputes or drops its contact. Notifications go through
 * notifyChange, which queues them in mBatch while applyBatch runs on the same thread and sends
 * them once the batch has committed.
 */
public class ContactsProviderStub extends SQLiteProviderStub {

    private static final String AUTH = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_ID_DATA = 3, CONTACTS_ID_PHOTO = 4;
    private static final int RAW = 10, RAW_ID = 11, RAW_ID_DATA = 12;
    private static final int DATA = 20, DATA_ID = 21, PHONES = 22, PHONES_ID = 23, PHONES_FILTER = 24;
    private static final int PHONE_LOOKUP = 30;
    private static final int GROUPS = 40, GROUPS_ID = 41, GROUPS_SUMMARY = 42;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTH, "contacts", CONTACTS);
        MATCHER.addURI(AUTH, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(AUTH, "contacts/#/data", CONTACTS_ID_DATA);
        MATCHER.addURI(AUTH, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(AUTH, "raw_contacts", RAW);
        MATCHER.addURI(AUTH, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(AUTH, "raw_contacts/#/data", RAW_ID_DATA);
        MATCHER.addURI(AUTH, "data", DATA);
        MATCHER.addURI(AUTH, "data/#", DATA_ID);
        MATCHER.addURI(AUTH, "data/phones", PHONES);
        MATCHER.addURI(AUTH, "data/phones/#", PHONES_ID);
        MATCHER.addURI(AUTH, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(AUTH, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTH, "groups", GROUPS);
        MATCHER.addURI(AUTH, "groups/#", GROUPS_ID);
        MATCHER.addURI(AUTH, "groups_summary", GROUPS_SUMMARY);
    }

    // Tables and views
    private static final String T_CONTACTS = "contacts", T_RAW = "raw_contacts", T_DATA = "data",
            T_GROUPS = "stub_groups", V_CONTACTS = "v_contacts", V_DATA = "v_data",
            V_PHONE_LOOKUP = "v_phone_lookup", V_GROUPS_SUMMARY = "v_groups_summary";

    /** Picks phone data rows; its argument is Phone.CONTENT_ITEM_TYPE. */
    private static final String IS_PHONE = "mimetype = ?";

    /** Columns a Contacts update takes; they are also held per raw contact. */
    private static final List<String> OPTIONS = Arrays.asList(Contacts.STARRED, Contacts.PINNED,
            Contacts.TIMES_CONTACTED, Contacts.LAST_TIME_CONTACTED, Contacts.CUSTOM_RINGTONE,
            Contacts.SEND_TO_VOICEMAIL);

    private static final Set<String> RAW_WRITABLE = new HashSet<>(Arrays.asList(
            RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.DATA_SET,
            RawContacts.SOURCE_ID, RawContacts.VERSION, RawContacts.DIRTY, RawContacts.DELETED,
            RawContacts.AGGREGATION_MODE, RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.SYNC3,
            RawContacts.SYNC4));
    private static final Set<String> DATA_WRITABLE = new HashSet<>(Arrays.asList(
            Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY,
            Data.DATA_VERSION, Data.SYNC1, Data.SYNC2, Data.SYNC3, Data.SYNC4));
    private static final Set<String> GROUP_WRITABLE = new HashSet<>(Arrays.asList(
            Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.DATA_SET, Groups.SOURCE_ID,
            Groups.VERSION, Groups.DIRTY, Groups.TITLE, Groups.TITLE_RES, Groups.RES_PACKAGE,
            Groups.NOTES, Groups.SYSTEM_ID, Groups.DELETED, Groups.GROUP_VISIBLE,
            Groups.SHOULD_SYNC, Groups.AUTO_ADD, Groups.FAVORITES, Groups.GROUP_IS_READ_ONLY,
            Groups.SYNC1, Groups.SYNC2, Groups.SYNC3, Groups.SYNC4));
    static {
        RAW_WRITABLE.addAll(OPTIONS);
        for (int i = 1; i <= 15; i++) {
            DATA_WRITABLE.add("data" + i);
        }
    }

    /** The notifications of the batch running on this thread, sent when it commits. */
    private final ThreadLocal<Set<Uri>> mBatch = new ThreadLocal<>();

    public ContactsProviderStub() {
        super("stub_contacts.db");
    }

    @Override
    void createTables(SQLiteDatabase db) {
        String sync = ", sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT";
        String options = ", starred INTEGER NOT NULL DEFAULT 0, pinned INTEGER NOT NULL DEFAULT 0,"
                + " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,"
                + " custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0";
        db.execSQL("CREATE TABLE " + T_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name_raw_contact_id INTEGER, lookup TEXT,"
                + " contact_last_updated_timestamp INTEGER" + options + ")");
        db.execSQL("CREATE TABLE " + T_RAW + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, account_name TEXT, account_type TEXT, data_set TEXT,"
                + " sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
                + " aggregation_mode INTEGER NOT NULL DEFAULT 0, display_name TEXT,"
                + " display_name_alt TEXT, display_name_source INTEGER NOT NULL DEFAULT 0,"
                + " sort_key TEXT, sort_key_alt TEXT" + options + sync + ")");
        StringBuilder data = new StringBuilder("CREATE TABLE " + T_DATA
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0,"
                + " data_version INTEGER NOT NULL DEFAULT 0");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL(data + sync.replace("sync", "data_sync") + ")");
        db.execSQL("CREATE TABLE " + T_GROUPS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
                + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                + " title TEXT, title_res INTEGER, res_package TEXT, notes TEXT, system_id TEXT,"
                + " deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0,"
                + " should_sync INTEGER NOT NULL DEFAULT 1, auto_add INTEGER NOT NULL DEFAULT 0,"
                + " favorites INTEGER NOT NULL DEFAULT 0,"
                + " group_is_read_only INTEGER NOT NULL DEFAULT 0" + sync + ")");

        String rawsOf = "SELECT _id FROM " + T_RAW + " WHERE contact_id = c._id";
        // in_visible_group and in_default_directory are fixed at 1 and is_user_profile at 0, so
        // every contact counts as visible and none as the user's profile; Android derives
        // visibility from the groups of the contact's raw contacts and marks the profile contact
        // with is_user_profile.
        db.execSQL("CREATE VIEW v_contacts_base AS SELECT c._id AS _id, c.lookup AS lookup,"
                + " c.name_raw_contact_id AS name_raw_contact_id,"
                + " r.display_name AS display_name, r.display_name_alt AS display_name_alt,"
                + " r.display_name_source AS display_name_source, r.sort_key AS sort_key,"
                + " r.sort_key_alt AS sort_key_alt, c.starred AS starred, c.pinned AS pinned,"
                + " c.times_contacted AS times_contacted,"
                + " c.last_time_contacted AS last_time_contacted,"
                + " c.custom_ringtone AS custom_ringtone,"
                + " c.send_to_voicemail AS send_to_voicemail,"
                + " c.contact_last_updated_timestamp AS contact_last_updated_timestamp,"
                + " 1 AS in_visible_group, 1 AS in_default_directory, 0 AS is_user_profile,"
                + " (SELECT _id FROM " + T_DATA + " WHERE raw_contact_id IN (" + rawsOf + ")"
                + "   AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND data15 IS NOT NULL"
                + "   ORDER BY is_super_primary DESC, is_primary DESC, _id LIMIT 1) AS photo_id,"
                + " EXISTS (SELECT 1 FROM " + T_DATA + " WHERE raw_contact_id IN (" + rawsOf + ")"
                + "   AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                + " FROM " + T_CONTACTS + " c LEFT JOIN " + T_RAW + " r"
                + " ON r._id = c.name_raw_contact_id");
        String photoUri = "CASE WHEN photo_id IS NULL THEN NULL ELSE '"
                + Contacts.CONTENT_URI + "/' || _id || '/" + Contacts.Photo.CONTENT_DIRECTORY
                + "' END";
        db.execSQL("CREATE VIEW " + V_CONTACTS + " AS SELECT *, " + photoUri + " AS photo_uri, "
                + photoUri + " AS photo_thumb_uri FROM v_contacts_base");

        StringBuilder v = new StringBuilder("CREATE VIEW " + V_DATA + " AS SELECT d._id AS _id,"
                + " d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id,"
                + " d.mimetype AS mimetype, d.is_primary AS is_primary,"
                + " d.is_super_primary AS is_super_primary, d.data_version AS data_version");
        for (int i = 1; i <= 15; i++) {
            v.append(", d.data").append(i).append(" AS data").append(i);
        }
        for (int i = 1; i <= 4; i++) {
            v.append(", d.data_sync").append(i).append(" AS data_sync").append(i);
        }
        for (String col : new String[] {"account_name", "account_type", "data_set", "sourceid",
                "version", "dirty"}) {
            v.append(", r.").append(col).append(" AS ").append(col);
        }
        for (String col : new String[] {"lookup", "name_raw_contact_id", "display_name",
                "display_name_alt", "display_name_source", "sort_key", "sort_key_alt", "starred",
                "pinned", "times_contacted", "last_time_contacted", "custom_ringtone",
                "send_to_voicemail", "contact_last_updated_timestamp", "in_visible_group",
                "in_default_directory", "photo_id", "photo_uri", "photo_thumb_uri",
                "has_phone_number"}) {
            v.append(", c.").append(col).append(" AS ").append(col);
        }
        v.append(", 0 AS times_used, 0 AS last_time_used, NULL AS res_package,"
                + " (SELECT sourceid FROM " + T_GROUPS + " g WHERE d.mimetype = '"
                + GroupMembership.CONTENT_ITEM_TYPE + "' AND g._id = d.data1) AS group_sourceid"
                + " FROM " + T_DATA + " d JOIN " + T_RAW + " r ON r._id = d.raw_contact_id"
                + " LEFT JOIN " + V_CONTACTS + " c ON c._id = r.contact_id");
        db.execSQL(v.toString());

        db.execSQL("CREATE VIEW " + V_PHONE_LOOKUP + " AS SELECT contact_id AS _id,"
                + " contact_id AS contact_id, _id AS data_id, lookup, display_name, photo_id,"
                + " photo_uri, photo_thumb_uri, in_visible_group, has_phone_number, starred,"
                + " custom_ringtone, send_to_voicemail, times_contacted, last_time_contacted,"
                + " data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number"
                + " FROM " + V_DATA + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");

        String members = "FROM " + T_DATA + " m JOIN " + T_RAW + " mr ON mr._id = m.raw_contact_id"
                + " WHERE m.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "' AND m.data1 = g._id";
        db.execSQL("CREATE VIEW " + V_GROUPS_SUMMARY + " AS SELECT g.*,"
                + " (SELECT COUNT(DISTINCT mr.contact_id) " + members + ") AS summ_count,"
                + " (SELECT COUNT(DISTINCT mr.contact_id) " + members + " AND EXISTS (SELECT 1 FROM "
                + T_DATA + " p JOIN " + T_RAW + " pr ON pr._id = p.raw_contact_id"
                + " WHERE pr.contact_id = mr.contact_id AND p.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "')) AS summ_phones"
                + " FROM " + T_GROUPS + " g");
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: return Contacts.CONTENT_TYPE;
            case CONTACTS_ID: return Contacts.CONTENT_ITEM_TYPE;
            case RAW: return RawContacts.CONTENT_TYPE;
            case RAW_ID: return RawContacts.CONTENT_ITEM_TYPE;
            case DATA: case CONTACTS_ID_DATA: case RAW_ID_DATA: return Data.CONTENT_TYPE;
            case PHONES: case PHONES_FILTER: return Phone.CONTENT_TYPE;
            case PHONES_ID: return Phone.CONTENT_ITEM_TYPE;
            case CONTACTS_ID_PHOTO: return Photo.CONTENT_ITEM_TYPE;
            case PHONE_LOOKUP: return ContactsContract.PhoneLookup.CONTENT_TYPE;
            case GROUPS: case GROUPS_SUMMARY: return Groups.CONTENT_TYPE;
            case GROUPS_ID: return Groups.CONTENT_ITEM_TYPE;
            default: return null;
        }
    }

    // ---------------------------------------------------------------- query

    /** The view a URI reads, the condition it adds and its arguments: {view, where, args...}. */
    private String[] source(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: return new String[] {V_CONTACTS, null};
            case CONTACTS_ID: return new String[] {V_CONTACTS, "_id = ?", String.valueOf(idAt(uri, 1))};
            case CONTACTS_ID_DATA: return new String[] {V_DATA, "contact_id = ?", String.valueOf(idAt(uri, 1))};
            case CONTACTS_ID_PHOTO: return new String[] {V_DATA,
                    "_id = (SELECT photo_id FROM " + V_CONTACTS + " WHERE _id = ?)",
                    String.valueOf(idAt(uri, 1))};
            case RAW: return new String[] {T_RAW, null};
            case RAW_ID: return new String[] {T_RAW, "_id = ?", String.valueOf(idAt(uri, 1))};
            case RAW_ID_DATA: return new String[] {V_DATA, "raw_contact_id = ?", String.valueOf(idAt(uri, 1))};
            case DATA: return new String[] {V_DATA, null};
            case DATA_ID: return new String[] {V_DATA, "_id = ?", String.valueOf(idAt(uri, 1))};
            case PHONES: return new String[] {V_DATA, IS_PHONE, Phone.CONTENT_ITEM_TYPE};
            case PHONES_ID: return new String[] {V_DATA, IS_PHONE + " AND _id = ?",
                    Phone.CONTENT_ITEM_TYPE, String.valueOf(idAt(uri, 2))};
            case PHONES_FILTER: {
                List<Long> ids = matchPhones(uri.getLastPathSegment(), true);
                return DatabaseUtils.appendSelectionArgs(new String[] {V_DATA,
                        IS_PHONE + " AND _id IN (" + marks(ids) + ")", Phone.CONTENT_ITEM_TYPE},
                        strings(ids));
            }
            case PHONE_LOOKUP: {
                List<Long> ids = matchPhones(uri.getLastPathSegment(), false);
                return DatabaseUtils.appendSelectionArgs(new String[] {V_PHONE_LOOKUP,
                        "data_id IN (" + marks(ids) + ")"}, strings(ids));
            }
            case GROUPS: return new String[] {T_GROUPS, null};
            case GROUPS_ID: return new String[] {T_GROUPS, "_id = ?", String.valueOf(idAt(uri, 1))};
            case GROUPS_SUMMARY: return new String[] {V_GROUPS_SUMMARY, null};
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] src = source(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(src[0]);
        if (src[1] != null) {
            qb.appendWhere(src[1]);
        }
        String limit = uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY);
        Cursor c = qb.query(mHelper.getReadableDatabase(), projection, selection,
                args(src, selectionArgs), null, null, sortOrder,
                TextUtils.isEmpty(limit) ? null : String.valueOf(Integer.parseInt(limit)));
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    /**
     * Ids of the phone data rows whose number matches {@code query} loosely (as PhoneLookup does),
     * or, with {@code byName}, also those whose number contains its digits or whose contact has a
     * name word starting with it (as Phone's filter does).
     */
    private List<Long> matchPhones(String query, boolean byName) {
        List<Long> ids = new ArrayList<>();
        if (TextUtils.isEmpty(query)) {
            return ids;
        }
        String digits = PhoneNumberUtils.normalizeNumber(query);
        String lower = query.toLowerCase(Locale.ROOT);
        Cursor c = mHelper.getReadableDatabase().rawQuery("SELECT _id, data1, display_name FROM "
                + V_DATA + " WHERE " + IS_PHONE, new String[] {Phone.CONTENT_ITEM_TYPE});
        try {
            while (c.moveToNext()) {
                String number = c.getString(1);
                boolean match = number != null && PhoneNumberUtils.compare(getContext(), number, query);
                if (!match && byName) {
                    match = digits.length() > 0 && number != null
                            && PhoneNumberUtils.normalizeNumber(number).contains(digits);
                    String name = c.getString(2);
                    if (!match && name != null) {
                        for (String word : name.toLowerCase(Locale.ROOT).split("\\s+")) {
                            if (word.startsWith(lower)) {
                                match = true;
                                break;
                            }
                        }
                    }
                }
                if (match) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    // ---------------------------------------------------------------- insert

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values = initialValues == null ? new ContentValues()
                : new ContentValues(initialValues);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri result;
        Uri table;
        db.beginTransaction();
        try {
            switch (MATCHER.match(uri)) {
                case RAW:
                    result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, insertRawContact(db, values));
                    table = RawContacts.CONTENT_URI;
                    break;
                case RAW_ID_DATA:
                    values.put(Data.RAW_CONTACT_ID, idAt(uri, 1));
                    result = ContentUris.withAppendedId(Data.CONTENT_URI, insertData(db, values));
                    table = Data.CONTENT_URI;
                    break;
                case DATA:
                    result = ContentUris.withAppendedId(Data.CONTENT_URI, insertData(db, values));
                    table = Data.CONTENT_URI;
                    break;
                case GROUPS:
                    check(values, GROUP_WRITABLE);
                    result = ContentUris.withAppendedId(Groups.CONTENT_URI,
                            db.insertOrThrow(T_GROUPS, Groups.TITLE, values));
                    table = Groups.CONTENT_URI;
                    break;
                case CONTACTS:
                    throw new UnsupportedOperationException(
                            "Aggregate contacts are created automatically");
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(table);
        return result;
    }

    private long insertRawContact(SQLiteDatabase db, ContentValues values) {
        check(values, RAW_WRITABLE);
        ContentValues contact = new ContentValues();
        for (Map.Entry<String, Object> e : values.valueSet()) {
            if (OPTIONS.contains(e.getKey())) {
                putObject(contact, e.getKey(), e.getValue());
            }
        }
        contact.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
        long contactId = db.insertOrThrow(T_CONTACTS, null, contact);
        values.put(RawContacts.CONTACT_ID, contactId);
        long rawId = db.insertOrThrow(T_RAW, RawContacts.ACCOUNT_NAME, values);
        ContentValues link = new ContentValues();
        link.put(Contacts.NAME_RAW_CONTACT_ID, rawId);
        link.put(Contacts.LOOKUP_KEY, "0r" + rawId);
        db.update(T_CONTACTS, link, "_id = ?", new String[] {String.valueOf(contactId)});
        return rawId;
    }

    private long insertData(SQLiteDatabase db, ContentValues values) {
        String groupSourceId = values.getAsString(GroupMembership.GROUP_SOURCE_ID);
        values.remove(GroupMembership.GROUP_SOURCE_ID);
        check(values, DATA_WRITABLE);
        Long rawId = values.getAsLong(Data.RAW_CONTACT_ID);
        if (rawId == null) {
            throw new IllegalArgumentException(Data.RAW_CONTACT_ID + " is required");
        }
        String mimetype = values.getAsString(Data.MIMETYPE);
        if (TextUtils.isEmpty(mimetype)) {
            throw new IllegalArgumentException(Data.MIMETYPE + " is required");
        }
        if (DatabaseUtils.queryNumEntries(db, T_RAW, "_id = ?", new String[] {String.valueOf(rawId)}) == 0) {
            throw new IllegalArgumentException("Raw contact " + rawId + " does not exist");
        }
        if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype) && groupSourceId != null
                && !values.containsKey(GroupMembership.GROUP_ROW_ID)) {
            // The group is looked up by sourceid across all accounts, and longForQuery throws
            // SQLiteDoneException when no group has that sourceid; Android looks only in the raw
            // contact's account and creates the group there when it is missing.
            values.put(GroupMembership.GROUP_ROW_ID, DatabaseUtils.longForQuery(db,
                    "SELECT _id FROM " + T_GROUPS + " WHERE sourceid = ?", new String[] {groupSourceId}));
        }
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            splitName(values);
        }
        if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && !values.containsKey(Phone.NORMALIZED_NUMBER)) {
            String number = values.getAsString(Phone.NUMBER);
            if (!TextUtils.isEmpty(number)) {
                try {
                    // The region is the default locale's country; Android's provider takes the
                    // current country from its country detection, which can also use the network
                    // or SIM, so the same number can be normalized differently when these
                    // disagree.
                    values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(number,
                            Locale.getDefault().getCountry()));
                } catch (RuntimeException | LinkageError e) {
                    // no normalized number, as Android leaves it for numbers it cannot parse
                }
            }
        }
        long id = db.insertOrThrow(T_DATA, null, values);
        fixPrimaries(db, id, values);
        refreshRawContact(db, rawId);
        return id;
    }

    /** A name given whole gets its parts, and parts given alone get the whole (data1). */
    private static void splitName(ContentValues values) {
        String whole = values.getAsString(StructuredName.DISPLAY_NAME);
        boolean hasParts = false;
        for (String part : new String[] {StructuredName.PREFIX, StructuredName.GIVEN_NAME,
                StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX}) {
            hasParts |= !TextUtils.isEmpty(values.getAsString(part));
        }
        if (!TextUtils.isEmpty(whole) && !hasParts) {
            // Words are split only on whitespace, so "Dr. Ann Lee Smith" gives given "Dr.", family
            // "Smith" and middle "Ann Lee"; Android's name splitter knows prefixes, suffixes and
            // locale rules and would make "Dr." the prefix.
            String[] words = whole.trim().split("\\s+");
            values.put(StructuredName.GIVEN_NAME, words[0]);
            if (words.length > 1) {
                values.put(StructuredName.FAMILY_NAME, words[words.length - 1]);
            }
            if (words.length > 2) {
                values.put(StructuredName.MIDDLE_NAME,
                        TextUtils.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
            }
        } else if (TextUtils.isEmpty(whole) && hasParts) {
            // Parts are joined as prefix, given, middle, family, suffix whatever the name's style;
            // Android orders them by that style, putting the family name first for Chinese,
            // Japanese or Korean names.
            values.put(StructuredName.DISPLAY_NAME, joinWords(values.getAsString(StructuredName.PREFIX),
                    values.getAsString(StructuredName.GIVEN_NAME),
                    values.getAsString(StructuredName.MIDDLE_NAME),
                    values.getAsString(StructuredName.FAMILY_NAME),
                    values.getAsString(StructuredName.SUFFIX)));
        }
    }

    /** A primary row is the only primary of its kind in its raw contact (super: in its contact). */
    private static void fixPrimaries(SQLiteDatabase db, long dataId, ContentValues values) {
        Integer superPrimary = values.getAsInteger(Data.IS_SUPER_PRIMARY);
        Integer primary = values.getAsInteger(Data.IS_PRIMARY);
        boolean isSuper = superPrimary != null && superPrimary != 0;
        if (!isSuper && (primary == null || primary == 0)) {
            return;
        }
        String[] args = {String.valueOf(dataId)};
        String same = " mimetype = (SELECT mimetype FROM " + T_DATA + " WHERE _id = ?1) AND _id <> ?1";
        db.execSQL("UPDATE " + T_DATA + " SET is_primary = 0 WHERE raw_contact_id ="
                + " (SELECT raw_contact_id FROM " + T_DATA + " WHERE _id = ?1) AND" + same, args);
        if (isSuper) {
            db.execSQL("UPDATE " + T_DATA + " SET is_primary = 1 WHERE _id = ?1", args);
            db.execSQL("UPDATE " + T_DATA + " SET is_super_primary = 0 WHERE raw_contact_id IN"
                    + " (SELECT _id FROM " + T_RAW + " WHERE contact_id = (SELECT contact_id FROM "
                    + V_DATA + " WHERE _id = ?1)) AND" + same, args);
        }
    }

    /** Recomputes a raw contact's display name from its data rows, as Android does. */
    private static void refreshRawContact(SQLiteDatabase db, long rawId) {
        String name = null;
        String alt = null;
        int source = DisplayNameSources.UNDEFINED;
        // Only data1 to data6 are read, so a StructuredName row holding only phonetic parts gives
        // no name here and a lower source wins; Android then uses the phonetic name, with source
        // STRUCTURED_PHONETIC_NAME.
        Cursor c = db.rawQuery("SELECT mimetype, data1, data2, data3, data4, data5, data6 FROM "
                + T_DATA + " WHERE raw_contact_id = ? ORDER BY is_primary DESC, _id",
                new String[] {String.valueOf(rawId)});
        try {
            while (c.moveToNext()) {
                String mime = c.getString(0);
                int rowSource;
                String rowName;
                String rowAlt = null;
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    rowSource = DisplayNameSources.STRUCTURED_NAME;
                    rowName = TextUtils.isEmpty(c.getString(1))
                            ? joinWords(c.getString(4), c.getString(2), c.getString(5), c.getString(3), c.getString(6))
                            : c.getString(1);
                    if (!TextUtils.isEmpty(c.getString(2)) && !TextUtils.isEmpty(c.getString(3))) {
                        rowAlt = c.getString(3) + ", " + joinWords(c.getString(2), c.getString(5));
                    }
                } else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
                    rowSource = DisplayNameSources.NICKNAME;
                    rowName = c.getString(1);
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                    rowSource = DisplayNameSources.ORGANIZATION;
                    rowName = TextUtils.isEmpty(c.getString(1)) ? c.getString(4) : c.getString(1);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    rowSource = DisplayNameSources.PHONE;
                    rowName = c.getString(1);
                } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    rowSource = DisplayNameSources.EMAIL;
                    rowName = c.getString(1);
                } else {
                    continue;
                }
                if (rowSource > source && !TextUtils.isEmpty(rowName)) {
                    source = rowSource;
                    name = rowName;
                    alt = rowAlt != null ? rowAlt : rowName;
                }
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
        v.put(RawContacts.DISPLAY_NAME_ALTERNATIVE, alt);
        v.put(RawContacts.DISPLAY_NAME_SOURCE, source);
        v.put(RawContacts.SORT_KEY_PRIMARY, name);
        v.put(RawContacts.SORT_KEY_ALTERNATIVE, alt);
        db.update(T_RAW, v, "_id = ?", new String[] {String.valueOf(rawId)});
        db.execSQL("UPDATE " + T_CONTACTS + " SET contact_last_updated_timestamp = ? WHERE _id ="
                + " (SELECT contact_id FROM " + T_RAW + " WHERE _id = ?)",
                new Object[] {System.currentTimeMillis(), rawId});
    }

    /**
     * After its raw contacts changed: a contact without raw contacts goes; otherwise its options
     * are taken from them (starred if any is, to voicemail if all are) and its name raw contact
     * is one it still has.
     */
    private static void refreshContact(SQLiteDatabase db, long contactId) {
        String[] args = {String.valueOf(contactId)};
        if (DatabaseUtils.queryNumEntries(db, T_RAW, "contact_id = ?", args) == 0) {
            db.delete(T_CONTACTS, "_id = ?", args);
            return;
        }
        String raws = " FROM " + T_RAW + " WHERE contact_id = ?1)";
        db.execSQL("UPDATE " + T_CONTACTS + " SET"
                + " starred = (SELECT MAX(starred)" + raws + ","
                + " pinned = (SELECT MAX(pinned)" + raws + ","
                + " times_contacted = (SELECT MAX(times_contacted)" + raws + ","
                + " last_time_contacted = (SELECT MAX(last_time_contacted)" + raws + ","
                + " send_to_voicemail = (SELECT MIN(send_to_voicemail)" + raws + ","
                + " custom_ringtone = (SELECT MAX(custom_ringtone)" + raws + ","
                + " name_raw_contact_id = CASE WHEN name_raw_contact_id IN (SELECT _id" + raws
                + " THEN name_raw_contact_id ELSE (SELECT MIN(_id)" + raws + " END,"
                + " contact_last_updated_timestamp = ?2"
                + " WHERE _id = ?1", new Object[] {args[0], System.currentTimeMillis()});
    }

    // ---------------------------------------------------------------- update

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        ContentValues values = new ContentValues(initialValues);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] src = source(uri);
        Uri table;
        int count;
        db.beginTransaction();
        try {
            List<Long> ids = ids(db, src, selection, selectionArgs);
            switch (MATCHER.match(uri)) {
                case CONTACTS:
                case CONTACTS_ID: {
                    ContentValues options = new ContentValues();
                    for (Map.Entry<String, Object> e : values.valueSet()) {
                        if (OPTIONS.contains(e.getKey())) {
                            putObject(options, e.getKey(), e.getValue());
                        }
                    }
                    if (options.size() == 0 || ids.isEmpty()) {
                        return 0;
                    }
                    count = db.update(T_CONTACTS, options, "_id IN (" + marks(ids) + ")", strings(ids));
                    db.update(T_RAW, options, "contact_id IN (" + marks(ids) + ")", strings(ids));
                    table = Contacts.CONTENT_URI;
                    break;
                }
                case RAW:
                case RAW_ID: {
                    check(values, RAW_WRITABLE);
                    count = ids.isEmpty() ? 0
                            : db.update(T_RAW, values, "_id IN (" + marks(ids) + ")", strings(ids));
                    for (long contactId : longs(db, "SELECT DISTINCT contact_id FROM " + T_RAW
                            + " WHERE _id IN (" + marks(ids) + ")", strings(ids))) {
                        refreshContact(db, contactId);
                    }
                    table = RawContacts.CONTENT_URI;
                    break;
                }
                case DATA:
                case DATA_ID:
                case PHONES:
                case PHONES_ID: {
                    check(values, DATA_WRITABLE);
                    values.remove(Data.RAW_CONTACT_ID);
                    values.remove(Data.MIMETYPE);
                    count = ids.isEmpty() || values.size() == 0 ? 0
                            : db.update(T_DATA, values, "_id IN (" + marks(ids) + ")", strings(ids));
                    for (long id : ids) {
                        fixPrimaries(db, id, values);
                    }
                    for (long rawId : longs(db, "SELECT DISTINCT raw_contact_id FROM " + T_DATA
                            + " WHERE _id IN (" + marks(ids) + ")", strings(ids))) {
                        refreshRawContact(db, rawId);
                    }
                    table = Data.CONTENT_URI;
                    break;
                }
                case GROUPS:
                case GROUPS_ID:
                    check(values, GROUP_WRITABLE);
                    count = ids.isEmpty() ? 0
                            : db.update(T_GROUPS, values, "_id IN (" + marks(ids) + ")", strings(ids));
                    table = Groups.CONTENT_URI;
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(table);
        }
        return count;
    }

    // ---------------------------------------------------------------- delete

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] src = source(uri);
        Uri table;
        int count;
        db.beginTransaction();
        try {
            List<Long> ids = ids(db, src, selection, selectionArgs);
            String in = "(" + marks(ids) + ")";
            String[] inArgs = strings(ids);
            switch (MATCHER.match(uri)) {
                case CONTACTS:
                case CONTACTS_ID: {
                    String raws = "(SELECT _id FROM " + T_RAW + " WHERE contact_id IN " + in + ")";
                    db.delete(T_DATA, "raw_contact_id IN " + raws, inArgs);
                    db.delete(T_RAW, "contact_id IN " + in, inArgs);
                    count = db.delete(T_CONTACTS, "_id IN " + in, inArgs);
                    table = Contacts.CONTENT_URI;
                    break;
                }
                case RAW:
                case RAW_ID: {
                    List<Long> contacts = longs(db, "SELECT DISTINCT contact_id FROM " + T_RAW
                            + " WHERE _id IN " + in, inArgs);
                    db.delete(T_DATA, "raw_contact_id IN " + in, inArgs);
                    count = db.delete(T_RAW, "_id IN " + in, inArgs);
                    for (long contactId : contacts) {
                        refreshContact(db, contactId);
                    }
                    table = RawContacts.CONTENT_URI;
                    break;
                }
                case DATA:
                case DATA_ID:
                case PHONES:
                case PHONES_ID: {
                    List<Long> raws = longs(db, "SELECT DISTINCT raw_contact_id FROM " + T_DATA
                            + " WHERE _id IN " + in, inArgs);
                    count = db.delete(T_DATA, "_id IN " + in, inArgs);
                    for (long rawId : raws) {
                        refreshRawContact(db, rawId);
                    }
                    table = Data.CONTENT_URI;
                    break;
                }
                case GROUPS:
                case GROUPS_ID:
                    db.delete(T_DATA, "mimetype = ? AND data1 IN " + in, DatabaseUtils.appendSelectionArgs(
                            new String[] {GroupMembership.CONTENT_ITEM_TYPE}, inArgs));
                    count = db.delete(T_GROUPS, "_id IN " + in, inArgs);
                    table = Groups.CONTENT_URI;
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(table);
        }
        return count;
    }

    // ---------------------------------------------------------------- batches and notifications

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Set<Uri> pending = new LinkedHashSet<>();
        mBatch.set(pending);
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            mBatch.remove();
        }
        for (Uri uri : pending) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return results;
    }

    private void notifyChange(Uri table) {
        Set<Uri> uris = new LinkedHashSet<>();
        uris.add(table);
        uris.add(Contacts.CONTENT_URI);
        Set<Uri> pending = mBatch.get();
        if (pending != null) {
            pending.addAll(uris);
            return;
        }
        for (Uri uri : uris) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The ids of the rows of a URI's view that a selection picks. */
    private static List<Long> ids(SQLiteDatabase db, String[] src, String selection, String[] args) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(src[0]);
        if (src[1] != null) {
            qb.appendWhere(src[1]);
        }
        List<Long> ids = new ArrayList<>();
        Cursor c = qb.query(db, new String[] {"_id"}, selection, args(src, args), null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** A source's arguments, then a selection's. */
    private static String[] args(String[] src, String[] selectionArgs) {
        String[] args = Arrays.copyOfRange(src, 2, src.length);
        return selectionArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, selectionArgs);
    }

    private static List<Long> longs(SQLiteDatabase db, String sql, String[] args) {
        List<Long> result = new ArrayList<>();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    result.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** One "?" per id, comma-separated, for an IN list; strings(ids) are its arguments. */
    private static String marks(Collection<Long> ids) {
        return TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
    }

    private static String[] strings(Collection<Long> ids) {
        String[] result = new String[ids.size()];
        int i = 0;
        for (long id : ids) {
            result[i++] = String.valueOf(id);
        }
        return result;
    }

    private static String joinWords(String... words) {
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!TextUtils.isEmpty(w)) {
                sb.append(sb.length() == 0 ? "" : " ").append(w.trim());
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static long idAt(Uri uri, int segment) {
        return Long.parseLong(uri.getPathSegments().get(segment));
    }

    private static void check(ContentValues values, Set<String> allowed) {
        for (String key : values.keySet()) {
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException("Column '" + key + "' is invalid.");
            }
        }
    }

    private static void putObject(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else {
            values.put(key, value.toString());
        }
    }
}
