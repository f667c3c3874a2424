/*
 * Opens food.db at schema version 9 and fills it by copying the bundled food.sqlite asset over the
 * database file. onCreate and onUpgrade only raise needsCopy while the base helper opens the
 * database. getReadableDatabase then checks that flag after each open. copyDatabase closes the
 * open handle, overwrites the file, clears the flag and reopens through the base class.
 */
package app.food

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class FoodDatabaseHelper(val context: Context) : SQLiteOpenHelper(context, "food.db", null, 9) {
    companion object {
    }

    /**
     * Path where SQLiteOpenHelper keeps food.db; copyDatabase writes the asset bytes here.
     */
    private var databaseFile: File = context.getDatabasePath("food.db")

    /**
     * Set by onCreate or onUpgrade during a base-class open and read afterwards to decide on
     * another copy.
     */
    private var needsCopy: Boolean

    private fun copyStream(input: InputStream, output: OutputStream): Int {
        // Copies in 4 KiB chunks until read returns -1 and returns the total byte count.
        val buffer = ByteArray(1024*4)
        var size = 0
        while(true) {
            val n = input.read(buffer)
            if (-1 == n) break
            output.write(buffer, 0, n)
            size += n
        }
        return size
    }

    // Overwrites the database file with the bundled asset and reopens it
    private fun copyDatabase(db: SQLiteDatabase): SQLiteDatabase {
        Log.d("SQLite", "copyDatabase")
        // The open handle is closed before the file under it is overwritten.
        db.close()

        context.assets.open("food.sqlite").use { input -> FileOutputStream(databaseFile).use { output -> copyStream(input, output) } }
        needsCopy = false
        // Reopening goes through the base class, which may call onCreate or onUpgrade again and
        // set needsCopy.
        return super.getWritableDatabase()
    }

    override fun getReadableDatabase(): SQLiteDatabase {
        Log.d("SQLite", "getReadableDatabase")
        val db = super.getReadableDatabase()
        var newDb = copyDatabase(db)
        // A reopen that ran onCreate or onUpgrade raised needsCopy, so the asset is copied once
        // more.
        if (needsCopy) {
            newDb = copyDatabase(newDb)
        }
        return newDb
    }

    override fun onCreate(db: SQLiteDatabase?) {
        Log.d("SQLite", "onCreate")
        needsCopy = true
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        Log.d("SQLite", "onUpgrade")
        needsCopy = true
    }

    init {
        needsCopy = false
    }
}
