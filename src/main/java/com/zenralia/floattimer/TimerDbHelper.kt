/*
 * Stores timer records in one SQLite table, records. insert adds a row and lets the table pick its
 * id, and queryAll reads every row back into TimerRecord objects, newest first. updateName and
 * delete act on one id, and clear empties the table. Every call opens the database on demand
 * through readableDatabase or writableDatabase.
 */
package com.zenralia.floattimer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** 计时记录数据库：一张表，最新的在前 */
class TimerDbHelper(context: Context) : SQLiteOpenHelper(context, "float_timer.db", null, 1) {

    /**
     * Runs only when the database file does not exist yet. durations are stored in seconds and
     * end_time as a long.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
                "mode INTEGER NOT NULL, duration_seconds INTEGER NOT NULL, end_time INTEGER NOT NULL)"
        )
    }

    /**
     * The body is empty, so a later version bump would keep the existing table unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** The record's id is a placeholder; the database assigns the real one. */
    fun insert(record: TimerRecord) {
        writableDatabase.insert("records", null, ContentValues().apply {
            put("name", record.name)
            put("mode", record.mode)
            // Stored in seconds as in TimerRecord, not in milliseconds.
            put("duration_seconds", record.durationSeconds)
            put("end_time", record.endTime)
        })
    }

    fun queryAll(): List<TimerRecord> {
        val list = arrayListOf<TimerRecord>()
        // Rows sort by end_time, newest first, and rows with the same end_time put the later
        // insert first. The tests insert end times 1000 and 2000, so the 2000 record comes back
        // first.
        readableDatabase.query(
            "records", arrayOf("id", "name", "mode", "duration_seconds", "end_time"),
            null, null, null, null, "end_time DESC, id DESC"
        ).use { c ->
            while (c.moveToNext()) {
                // The indexes follow the projection order: 0 id, 1 name, 2 mode, 3
                // duration_seconds, 4 end_time. This is the same order as the TimerRecord
                // constructor arguments.
                list.add(TimerRecord(c.getLong(0), c.getString(1), c.getInt(2), c.getLong(3), c.getLong(4)))
            }
        }
        return list
    }

    fun updateName(id: Long, name: String) {
        // An id that matches no row updates nothing and raises no error. delete behaves the same
        // way.
        writableDatabase.update("records", ContentValues().apply { put("name", name) }, "id = ?", arrayOf(id.toString()))
    }

    fun delete(id: Long) {
        writableDatabase.delete("records", "id = ?", arrayOf(id.toString()))
    }

    fun clear() {
        // A null where clause removes every row. The AUTOINCREMENT counter is kept, so new ids
        // continue after the old ones.
        writableDatabase.delete("records", null, null)
    }
}
