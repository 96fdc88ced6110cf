/*
 * Exposes an Expo native module that keeps one SQLCipher database in the app's files directory and
 * stores JSON strings keyed by id, in tables named by the caller. The db field is shared state:
 * open sets it once, close and wipe clear it, and exec, upsert, queryAll and deleteById throw
 * until open has run. Each table is created on demand after its name passes a character check.
 */
package expo.modules.synapsqlcipher

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import net.zetetic.database.sqlcipher.SQLiteDatabase
import java.io.File

class SynapSqlCipherModule : Module() {
  private var db: SQLiteDatabase? = null

  private fun dbFile(ctx: Context) = File(ctx.filesDir, "synap_sqlcipher_ndk.db")

  private fun openDb(ctx: Context, passphrase: String) {
    // A second open does nothing, even with another passphrase, so close must come first.
    if (db != null) return
    System.loadLibrary("sqlcipher")
    val path = dbFile(ctx).absolutePath
    val key = passphrase.toByteArray(Charsets.UTF_8)
    val database = SQLiteDatabase.openOrCreateDatabase(path, key, null, null)
    db = database
    database.execSQL("PRAGMA cipher_memory_security = ON")
  }

  private fun closeDb() {
    // Close errors are ignored so that db is still reset to null.
    try { db?.close() } catch (_: Exception) {}
    db = null
  }

  // Only table names made of letters, digits and underscores are accepted.
  @Throws(Exception::class)
  private fun ensureTable(d: SQLiteDatabase, table: String) {
    val safe = table.replace(Regex("[^a-zA-Z0-9_]"), "_")
    // "user-data" becomes "user_data", differs, and is rejected, so the quoted names below only
    // ever hold letters, digits and underscores.
    if (safe != table) throw Exception("Invalid table name")
    d.execSQL("CREATE TABLE IF NOT EXISTS \"$table\" (id TEXT PRIMARY KEY NOT NULL, json TEXT NOT NULL)")
  }

  override fun definition() = ModuleDefinition {
    Name("SynapSqlCipher")

    OnDestroy {
      closeDb()
    }

    AsyncFunction("status") {
      mapOf(
        "native" to true,
        "engine" to "sqlcipher-android-ndk",
        "version" to "4.9.0",
        "open" to (db != null)
      )
    }

    AsyncFunction("open") { passphrase: String ->
      val ctx = appContext.reactContext ?: throw Exception("No Android context")
      openDb(ctx, passphrase)
      true
    }

    AsyncFunction("close") {
      closeDb()
      true
    }

    AsyncFunction("exec") { sql: String ->
      val d: SQLiteDatabase = db ?: throw Exception("SQLCipher not open")
      // Runs the caller's statement as given, with no table check.
      d.execSQL(sql)
      true
    }

    AsyncFunction("upsert") { table: String, id: String, json: String ->
      val d: SQLiteDatabase = db ?: throw Exception("SQLCipher not open")
      ensureTable(d, table)
      // The id primary key makes an existing row's json get overwritten.
      d.execSQL("INSERT OR REPLACE INTO \"$table\" (id, json) VALUES (?, ?)", arrayOf<Any>(id, json))
      true
    }

    AsyncFunction("queryAll") { table: String ->
      val d: SQLiteDatabase = db ?: throw Exception("SQLCipher not open")
      ensureTable(d, table)
      val list = mutableListOf<String>()
      // With no ORDER BY, row order is not defined.
      d.rawQuery("SELECT json FROM \"$table\"", null).use { cursor ->
        while (cursor.moveToNext()) {
          list.add(cursor.getString(0))
        }
      }
      list
    }

    AsyncFunction("deleteById") { table: String, id: String ->
      val d: SQLiteDatabase = db ?: throw Exception("SQLCipher not open")
      ensureTable(d, table)
      // A missing id deletes nothing but still returns true.
      d.execSQL("DELETE FROM \"$table\" WHERE id = ?", arrayOf<Any>(id))
      true
    }

    AsyncFunction("wipe") {
      val ctx = appContext.reactContext ?: throw Exception("No Android context")
      // Closing first releases the handle, so a later open creates a new, empty database.
      closeDb()
      val file = dbFile(ctx)
      if (file.exists()) file.delete()
      val wal = File(file.path + "-wal")
      val shm = File(file.path + "-shm")
      if (wal.exists()) wal.delete()
      if (shm.exists()) shm.delete()
      true
    }
  }
}
