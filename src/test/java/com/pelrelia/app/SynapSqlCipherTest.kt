/*
 * Exercises the SQLCipher module on synap_sqlcipher_ndk.db in the app's files dir. It covers rows
 * stored by id and replaced on a repeated id, and deletes. It also covers reopening with the same
 * or another passphrase, raw exec and wipe. Finally, it covers the rejections before open and for
 * a bad table name.
 */
package com.pelrelia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SynapSqlCipherTest {
  private val activity by lazy { Start.launch() }

  private fun call(function: String, vararg args: Any?) = Start.call(activity, "SynapSqlCipher.$function", *args)

  private fun rows() = call("queryAll", "notes").value

  @Test
  fun rowsAreStoredEncryptedAndComeBackWithTheSamePassphrase() {
    call("open", "pw")
    call("upsert", "notes", "1", "{\"n\":1}")
    call("upsert", "notes", "2", "{\"n\":2}")
    assertEquals(listOf("{\"n\":1}", "{\"n\":2}"), rows())
    // Upserting id 1 again replaces its row, so after 2 is deleted only the new value is left.
    call("upsert", "notes", "1", "{\"n\":3}")
    call("deleteById", "notes", "2")
    assertEquals(listOf("{\"n\":3}"), rows())
    call("close")
    // A plain SQLite file starts with the text "SQLite format 3", and an encrypted one must not.
    val header = File(activity.filesDir, "synap_sqlcipher_ndk.db").readBytes().copyOf(15)
    assertFalse(String(header) == "SQLite format 3")
    call("open", "pw")
    assertEquals(listOf("{\"n\":3}"), rows())
    call("close")
    call("open", "other")
    // Only the read after opening with another passphrase is required to reject.
    assertNotNull(call("queryAll", "notes").code)
  }

  @Test
  fun execRunsTheGivenSqlAndWipeRemovesTheFile() {
    call("open", "pw")
    // exec creates the table itself, because no upsert has run in this test.
    call("exec", "CREATE TABLE notes (id TEXT PRIMARY KEY NOT NULL, json TEXT NOT NULL)")
    call("exec", "INSERT INTO notes VALUES ('a', '{}')")
    assertEquals(listOf("{}"), rows())
    assertEquals(true, call("wipe").value)
    assertFalse(File(activity.filesDir, "synap_sqlcipher_ndk.db").exists())
  }

  @Test
  fun callsBeforeOpenAndBadTableNamesReject() {
    assertEquals("SQLCipher not open", call("queryAll", "notes").message)
    call("open", "pw")
    assertEquals("Invalid table name", call("upsert", "a-b", "1", "{}").message)
  }
}
