/*
 * Mutable settings shared by builders and the index; index and database are lateinit, so assign
 * them before reading them.
 */
package ru.zallanix.fmp.model

import ru.zallanix.fmp.contract.fmp.FMPDatabase

class FMPContext {

  var host = ""
  var environment = ""
  var project = ""
  var deviceID = ""
  var api = ""
  var retryInterval = 6
  var retryCount = 10

  var encryptionKey = ""
  var user = ""

  // objects
  lateinit var index: FMPIndex
  lateinit var database: FMPDatabase
}
