package soda.com.sodasipo.Model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Helps managing persistent observation data.
 *
 * The structure of the observation table:
 *
 * _id(INTEGER): id in table
 * plug(TEXT): the mac address of the physical device plug that acquired the given data
 * logindex(INT): the index of the given data (FROM THE PLUGS LOG)
 * date(TEXT): the date of an observation
 * device(TEXT): the hex id of the device this data is associated with
 * payload(TEXT): the data of an observation
 */
public final class LogDatabaseSchema {

    //prevent instantiation by hiding constructor
    private LogDatabaseSchema(){

    }

    public static class LogDataTable implements BaseColumns{
        public static final String TABLE_NAME = "LogDataTable";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_INDEX = "logindex";
        public static final String COLUMN_NAME_PLUG = "plug";
        public static final String COLUMN_NAME_PAYLOAD = "payload";
        public static final String COLUMN_NAME_DEVICE = "device";
    }

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT";
    private static final String COMMA_SEP = ",";
    /**
     * plug, device and logindex are the unique key and ON CONFLICT REPLACE makes a repeated entry
     * overwrite the earlier row instead of failing. Rows of two plugs never replace each other.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + LogDataTable.TABLE_NAME + " (" +
                    LogDataTable._ID + " INTEGER PRIMARY KEY," +
                    LogDataTable.COLUMN_NAME_PLUG + TEXT_TYPE + COMMA_SEP +
                    LogDataTable.COLUMN_NAME_DEVICE + TEXT_TYPE + COMMA_SEP +
                    LogDataTable.COLUMN_NAME_INDEX + INT_TYPE + COMMA_SEP +
                    LogDataTable.COLUMN_NAME_DATE + TEXT_TYPE + COMMA_SEP +
                    LogDataTable.COLUMN_NAME_PAYLOAD + TEXT_TYPE +
                    ", UNIQUE(" + LogDataTable.COLUMN_NAME_PLUG + ", " + LogDataTable.COLUMN_NAME_DEVICE +", "+LogDataTable.COLUMN_NAME_INDEX+") ON CONFLICT REPLACE"+
                    " )";



    /**
     * Drops the table and every stored observation. IF EXISTS makes this a no-op when the table is
     * absent.
     */
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + LogDataTable.TABLE_NAME;

    /**
     * forgets all data that is associated with the given device
     */
    public static void forgetData(Device device, SQLiteDatabase database){

        // The plug comes from the physical device that is current in ValueFactory at call time,
        // not from a parameter. Only rows of that plug are removed.
        String plug = ValueFactory.sharedInstance().getCurrentPhysicalDevice().getAddress();

        String sql = "delete from "+LogDataTable.TABLE_NAME +
                " where "+LogDataTable.COLUMN_NAME_PLUG +" = ?"+
                " AND "+LogDataTable.COLUMN_NAME_DEVICE +" = ?";

        // Rows match only when the device column holds exactly this hex string form of the id.
        database.execSQL(sql, new Object[]{plug, device.getId().toHexString()});
    }

    /**
     * delete all data from the plug with mac address
     */
    public static void forgetAllData(PhysicalDevice physicalDevice, SQLiteDatabase database){
        String plug = physicalDevice.getAddress();

        String sql = "delete from "+LogDataTable.TABLE_NAME +
                " where "+LogDataTable.COLUMN_NAME_PLUG +" = ?";

        // Removes every row of this plug, whatever device it belongs to.
        database.execSQL(sql, new Object[]{plug});
    }


    /**
     * forget all data that is associated to a device IS NOT in plugDevices
     * @param physicalDevice that associates the plug devices
     * @param plugDevices that should not be deleted
     */
    public static void forgetDataForUnknownDevices(PhysicalDevice physicalDevice, List<Device> plugDevices, SQLiteDatabase database){
        String plug = physicalDevice.getAddress();
        // Builds one "device != ?" clause per device, joined by AND. Two devices give "where plug
        // = ? AND device != ? AND device != ?".
        String restriction = "";
        List<String> conditions = new ArrayList<>(plugDevices.size());
        List<Object> args = new ArrayList<>(plugDevices.size() + 1);
        // The plug argument goes first because its placeholder comes first. Device ids follow in
        // list order, matching the clause order.
        args.add(plug);

        for(Device device: plugDevices){
            String condition = LogDataTable.COLUMN_NAME_DEVICE + " != ?";
            conditions.add(condition);
            args.add(device.getId().toHexString());
        }

        for (int i = 0; i < conditions.size(); i++){
            restriction += conditions.get(i);
            if(i < conditions.size() -1){
                restriction += " AND ";
            }
        }
        // With an empty list no AND is added, so every row of this plug is deleted.
        if(restriction.length() >0) {
            restriction = " AND " + restriction;
        }

        String sql = "delete from "+LogDataTable.TABLE_NAME +
                " where "+LogDataTable.COLUMN_NAME_PLUG +" = ?"+
                restriction;

        // A row whose device is NULL makes "device != ?" evaluate to NULL in SQL, so such rows are
        // never deleted here.
        database.execSQL(sql, args.toArray());
    }

    /**
     * @return a Cursor that allows to iterate over all instances of observation  of device that is associated with the plug that is currently defined in ValueFactory.sharedInstance()
     */
    public static Cursor getCursor(Device device, SQLiteDatabase writableDatabase){
        // Same plug scoping as forgetData: the current physical device in ValueFactory decides
        // which rows are visible.
        String plug = ValueFactory.sharedInstance().getCurrentPhysicalDevice().getAddress();
        // which columns to return
        String[] projection = {
                LogDatabaseSchema.LogDataTable.COLUMN_NAME_DATE,
                LogDataTable.COLUMN_NAME_INDEX,
                LogDatabaseSchema.LogDataTable.COLUMN_NAME_PAYLOAD
        };

        // which row to select
        String selection = LogDataTable.COLUMN_NAME_PLUG + " = ? AND "+LogDataTable.COLUMN_NAME_DEVICE + " = ?";
        String[] selectionArgs = {
                plug,
                device.getId().toHexString()
        };
        // How you want the results sorted in the resulting Cursor
        String orderBy = LogDataTable.COLUMN_NAME_INDEX +" ASC";

        // The caller owns the returned Cursor and must close it.
        Cursor cursor = writableDatabase.query(
                LogDataTable.TABLE_NAME,   // The table to query
                projection,             // The columns to return
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                orderBy                 // The sort order
        );

        return cursor;
    }

    /**
     * @return a Cursor that allows iterating over all selected observation data of device d that lies in between the given interval
     */
    public static Cursor getCursor(Device d, LogSeries interval, SQLiteDatabase writableDatabase){
        String plug = ValueFactory.sharedInstance().getCurrentPhysicalDevice().getAddress();
        // which columns to return
        String[] projection = {
                LogDataTable.COLUMN_NAME_DATE,
                LogDataTable.COLUMN_NAME_INDEX,
                LogDataTable.COLUMN_NAME_PAYLOAD
        };

        // which row to select
        String selection = LogDataTable.COLUMN_NAME_PLUG + " = ? AND "+LogDataTable.COLUMN_NAME_DEVICE + " = ? AND "+LogDataTable.COLUMN_NAME_INDEX + " >= ? AND "+LogDataTable.COLUMN_NAME_INDEX+ " <= ?";
        // The bounds are bound as text. logindex has integer affinity, so SQLite compares them
        // numerically. Both ends are inclusive: start 3 and end 5 return indices 3, 4 and 5.
        String[] selectionArgs = {
                plug,
                d.getId().toHexString(),
                interval.start+"",
                interval.end+""
        };
        // How you want the results sorted in the resulting Cursor
        String orderBy = LogDataTable.COLUMN_NAME_INDEX +" ASC";

        // Results come back in ascending logindex order, restricted to the current plug and this
        // device.
        Cursor cursor = writableDatabase.query(
                LogDataTable.TABLE_NAME,   // The table to query
                projection,             // The columns to return
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                orderBy                 // The sort order
        );

        return cursor;
    }
}
