/*
 * Base for model objects that serialize themselves to JSON with a Gson instance and turn response
 * strings into Response objects.
 */
package ru.zallanix.fmp.model

import com.google.gson.Gson
import ru.zallanix.fmp.Util
import ru.zallanix.fmp.contract.fmp.FMPObject
import ru.zallanix.fmp.model.json.Response

open class FMPCommonObject : FMPObject {

  // params
  internal var gson = Gson()

  override fun copy(): FMPObject.Builder {
    TODO("Impossible to call copy() on common object")
  }

  override fun equals(other: Any?): Boolean {
    return super.equals(other)
  }

  override fun hashCode(): Int {
    return super.hashCode()
  }

  override fun toString(): String {
    return super.toString()
  }

  /**
   * Logs the text, parses it with Gson, and stores the unparsed string in raw so callers can still
   * read the original body.
   */
  internal fun parseResponse(result: String): Response {
    Util.log(this, "fmpCall() : ${result}")

    return gson
        .fromJson(result, Response::class.java)
        .apply {
          raw = result
        }
  }

  override fun toJSON(): String {
    return gson.toJson(this)
  }

  companion object {
    internal fun <T : FMPCommonObject> fromJSON(json: String, cls: Class<T>): T {
      return Gson().fromJson(json, cls)
    }
  }

}
