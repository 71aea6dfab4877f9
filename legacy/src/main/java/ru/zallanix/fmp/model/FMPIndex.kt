/*
 * Keeps a table of file and database paths per user in the context's database so they can be
 * listed later. Call init first: before it runs, add, remove and removeDirectory do nothing and
 * get returns an empty list. Writes lock on the database object, and get deletes rows whose files
 * are gone from disk.
 */
package ru.zallanix.fmp.model

import java.io.File
import ru.zallanix.fmp.Util
import ru.zallanix.fmp.contract.fmp.FMPTable
import ru.zallanix.fmp.`object`.v1.FMPQueryV1
import ru.zallanix.fmp.`object`.v1.FMPTableV1

class FMPIndex constructor(private val context: FMPContext) {

  // attributes
  private val tableIndexFiles: FMPTable = FMPTableV1
      .Builder(context)
      .name("index_file")
      .build()

  /**
   * Set only by init, and checked by every other method.
   */
  private var isInit = false


  data class IndexFile(
      val id: Int,
      val type: Type,
      val path: String,
  )

  fun init() {
    Util.log(this, "init()")

    context.database.query(
        "CREATE TABLE IF NOT EXISTS ${tableIndexFiles} (id INTEGER PRIMARY KEY,user VARCHAR(255) NOT NULL,type VARCHAR(255) NOT NULL,path TEXT NOT NULL UNIQUE);"
    )

    isInit = true
  }

  fun add(type: Type, path: String) {
    Util.log(this, "add(type = ${type.value}, path = ${path})")
    // Calls made before init are dropped silently, not queued.
    if (!isInit) return

    // Locking on the shared database object serializes this write with any other code that locks
    // on the same object.
    synchronized(context.database) {
      // single quotes are doubled to keep values inside SQL string literals
      context.database.query(
          "INSERT INTO ${tableIndexFiles} (user, type, path) VALUES ('${context.user.replace("'", "''")}','${type.value}','${path.replace("'", "''")}');"
      )
    }
  }

  fun remove(path: String) {
    Util.log(this, "remove(path = ${path})")
    if (!isInit) return

    synchronized(context.database) {
      context.database.query(
          "DELETE FROM ${tableIndexFiles} WHERE path = '${path.replace("'", "''")}';"
      )
    }
  }

  /**
   * Removes path itself and every entry under "path/", compared as plain text, not with LIKE.
   */
  fun removeDirectory(path: String) {
    Util.log(this, "removeDirectory()")
    if (!isInit) return

    synchronized(context.database) {
      context.database.query(
          "DELETE FROM ${tableIndexFiles} WHERE path = '${path.replace("'", "''")}' OR substr(path, 1, length('${path.replace("'", "''")}/')) = '${path.replace("'", "''")}/';"
      )
    }
  }

  fun get(): List<IndexFile> {
    Util.log(this, "get()")
    if (!isInit) return emptyList()

    // Rows with a null user are visible to every user, along with the current user's own rows.
    val index: List<IndexFile> =
        FMPQueryV1
            .Builder(context)
            .database(context.database)
            .select("*")
            .from(tableIndexFiles)
            .where("user = '${context.user.replace("'", "''")}' OR user is NULL")
            .build()
            .get()
            .result
            .map {
              // Missing or unparseable fields fall back to id 0, type FILE and an empty path. An
              // empty path never exists on disk, so such rows are deleted below.
              IndexFile(
                  id = it.get("id")?.toIntOrNull() ?: 0,
                  type = Type.find(it.get("type") ?: "") ?: Type.FILE,
                  path = it.get("path") ?: "",
              )
            }

    // drop index entries whose files no longer exist
    val result: MutableList<IndexFile> = arrayListOf()
    // Each missing file costs one extra DELETE by id. The returned list keeps the query's order.
    index.forEach {
      if (File(it.path).exists()) {
        result.add(it)
      } else {
        synchronized(context.database) {
          context.database.query("DELETE FROM ${tableIndexFiles} WHERE id = ${it.id}")
        }
      }
    }

    return result
  }

  enum class Type(val value: String) {

    // items
    FILE("file"),
    DATABASE("database");

    // companion
    companion object {
      /**
       * Scans all values in order. An unknown string gives null, which get maps to FILE.
       */
      fun find(value: String): Type? {
        values().forEach {
          if (it.value == value) return it
        }

        return null
      }
    }

  }
}
