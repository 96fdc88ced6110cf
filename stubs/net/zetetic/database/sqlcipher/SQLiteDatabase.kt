// Stand-in for SQLCipher for Android's SQLiteDatabase, which can't load on the JVM: the calls that
// SynapSqlCipherModule makes, done for real by Debian's SQLCipher C library (libsqlcipher) through JNA.
package net.zetetic.database.sqlcipher

import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteException
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

class SQLiteDatabase private constructor(private val handle: Pointer) {
  @Suppress("FunctionName")
  private interface Lib : Library {
    fun sqlite3_open_v2(path: String, db: PointerByReference, flags: Int, vfs: String?): Int
    fun sqlite3_key(db: Pointer, key: ByteArray, size: Int): Int
    fun sqlite3_prepare_v2(db: Pointer, sql: String, size: Int, stmt: PointerByReference, tail: Pointer?): Int
    fun sqlite3_bind_text(stmt: Pointer, index: Int, value: String, size: Int, destructor: Pointer): Int
    fun sqlite3_step(stmt: Pointer): Int
    fun sqlite3_column_count(stmt: Pointer): Int
    fun sqlite3_column_name(stmt: Pointer, column: Int): String
    fun sqlite3_column_text(stmt: Pointer, column: Int): String?
    fun sqlite3_finalize(stmt: Pointer): Int
    fun sqlite3_errmsg(db: Pointer): String
    fun sqlite3_close(db: Pointer): Int
  }

  fun execSQL(sql: String, bindArgs: Array<Any> = emptyArray()) {
    run(sql, bindArgs).close()
  }

  fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = run(sql, selectionArgs ?: emptyArray())

  fun close() {
    lib.sqlite3_close(handle)
  }

  // One statement, its arguments bound as text, and the rows that it returns.
  private fun run(sql: String, args: Array<out Any>): MatrixCursor {
    val statement = PointerByReference()
    check(lib.sqlite3_prepare_v2(handle, sql, -1, statement, null))
    val stmt = statement.value
    try {
      // Every argument is bound as text, whereas SQLCipher for Android binds each argument by its
      // type.
      args.forEachIndexed { i, arg -> check(lib.sqlite3_bind_text(stmt, i + 1, arg.toString(), -1, TRANSIENT)) }
      val columns = lib.sqlite3_column_count(stmt)
      val rows = MatrixCursor(Array(columns) { lib.sqlite3_column_name(stmt, it) })
      while (true) {
        when (val rc = lib.sqlite3_step(stmt)) {
          // Columns come back as text or null, whereas SQLCipher for Android's cursor keeps each
          // value's type.
          ROW -> rows.addRow(Array(columns) { lib.sqlite3_column_text(stmt, it) })
          DONE -> return rows
          else -> check(rc)
        }
      }
    } finally {
      lib.sqlite3_finalize(stmt)
    }
  }

  private fun check(rc: Int) {
    // Every error is a plain SQLiteException here, whereas SQLCipher for Android throws a subclass
    // matching the result code.
    if (rc != 0) throw SQLiteException(lib.sqlite3_errmsg(handle))
  }

  companion object {
    private val lib = Native.load("sqlcipher", Lib::class.java)
    private val TRANSIENT = Pointer(-1) // SQLite copies the bound text
    private const val READWRITE_CREATE = 0x6
    private const val ROW = 100
    private const val DONE = 101

    @JvmStatic
    fun openOrCreateDatabase(path: String, password: ByteArray, factory: Any?, hook: Any?): SQLiteDatabase {
      val db = PointerByReference()
      val rc = lib.sqlite3_open_v2(path, db, READWRITE_CREATE, null)
      return SQLiteDatabase(db.value).apply {
        check(rc)
        check(lib.sqlite3_key(handle, password, password.size))
      }
    }
  }
}
