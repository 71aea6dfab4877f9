package ru.zallanix.fmp.model.fmp.v1

import kotlin.concurrent.thread

import ru.zallanix.fmp.FMPLog
import ru.zallanix.fmp.FMPQuery
import ru.zallanix.fmp.FMPResource
import ru.zallanix.fmp.FMPResult
import ru.zallanix.fmp.FMPTable
import ru.zallanix.fmp.FMPTransaction
import ru.zallanix.fmp.exception.FileIOException
import ru.zallanix.fmp.exception.StateException
import ru.zallanix.fmp.model.di.Instance
import ru.zallanix.fmp.model.ext.exceptResult
import ru.zallanix.fmp.model.ext.withLocale
import ru.zallanix.fmp.model.http.HTTP
import ru.zallanix.fmp.model.log.Analytics
import ru.zallanix.fmp.model.sync.Sync

internal class FMPQueryV1 private constructor(
	internal val instance: Instance,
	internal val tables: List<FMPTable>,
	internal val wheres: List<String>,
	override val query: String,
	override val transactions: List<FMPTransaction>
) : FMPQuery
{
	private val log: FMPLog by instance

	private val sync: Sync by instance

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// toString()

	override fun toString(): String
	{
		return query
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// equals()

	override fun equals(other: Any?): Boolean
	{
		// Two queries are equal only when they share the same instance object and the same SQL
		// text.
		return other is FMPQueryV1
			&& other.instance === instance
			&& other.query == query
	}

	// hashCode()

	override fun hashCode(): Int
	{
		// The hash uses only the SQL text, so equal queries always share a hash.
		return toString().hashCode()
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// download()

	override fun download(
		onProgress: ((progress: Double) -> Unit)?
	): FMPResult<Boolean>
	{
		try
		{
			val analytics = Analytics(this, instance, "download", emptyMap())
			val tasks = arrayListOf<() -> FMPResult<Boolean>>()
			val results = arrayListOf<FMPResult<Boolean>>()
			val downloaded = arrayListOf<FMPResource>()
			val threads = arrayListOf<Thread>()
			val stats = HTTP.Stats()

			for (table in tables)
			{
				//  resource wrapper

				val resource = table.resource

				//  resource already downloaded

				if (downloaded.contains(resource))
				{
					continue
				}

				//  create HTTP task

				tasks.add { resource.download(table.filter(), onProgress) }

				//  prevent the downloading same objects

				if (!resource.isFilter)
				{
					downloaded.add(resource)
				}
			}

			for (task in tasks)
			{
				// One thread per task runs all downloads at the same time; results arrive in
				// completion order, not table order.
				val thread = thread
				{
					val result = task()

					// Worker threads append concurrently, so the shared list is guarded by its own
					// monitor.
					synchronized(results)
					{
						results.add(result)
					}
				}

				threads.add(thread)
			}

			// All threads must finish before results are read, otherwise the list could still be
			// growing.
			for (thread in threads)
			{
				thread.join()
			}

			//  common result

			var result = true
			// The first failed result is returned so an error is never hidden behind later
			// successes; with no tasks, last() throws and the catch below turns that into a false
			// result.
			val response = results.firstOrNull { it.exception != null } ?: results.last()

			// The overall flag is true only if every task reported true, but it is not returned;
			// only the chosen response is.
			for (r in results)
			{
				result = result && r.result
			}

			//	errors

			if (response.exception != null)
			{
				log.error("$this : download() : ${response.exception}")
			}

			analytics.hadHttp(stats)
			analytics.finale()

			return response
		}
		catch (e: Exception)
		{
			log.error("$this : download() : $e")

			return e.exceptResult(instance, false)
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// read()

	override fun read(): FMPResult<List<Map<String, String>>>
	{
		try
		{
			//  analytics

			val analytics = Analytics(this, instance, "read", emptyMap())

			//  wait for the tables to be synchronized

			tables.map { sync.wait(it.resource.name) }

			//  attach all databases if needed

			val databases = tables.map { it.resource.database }.toSet()
			// The first database opens the connection and the rest are attached to it, so one
			// select can span several databases; with no tables, first() throws and the error
			// becomes an empty result.
			val main = databases.first()

			//  open the first database

			val open = main.open()

			if (!open.status)
			{
				val exception = open.exception ?: StateException(instance,
					"E0016: ${instance.withLocale("E0016-database-open-error", main.toString())}")

				throw exception
			}

			//  attach the rest databases if necessary

			val attach = main.attach((databases - main).toList())

			// A failed attach aborts the read, because the query may name tables in the databases
			// that were not attached.
			if (!attach.result)
			{
				throw FileIOException(instance, attach.exception?.cause)
			}

			val result = main.select(query)

			analytics.finale()

			return result
		}
		catch (e: Exception)
		{
			log.error("$this : read() : $e")

			return e.exceptResult(instance, emptyList())
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// filter()

	private fun FMPTable.filter(): List<FMPResource.Filter>
	{
		log.debug("$this : filter()")

		val result = mutableListOf<FMPResource.Filter>()

		//	this is not a filter resource
		//	skip all filters for columns

		if (!resource.isFilter)
		{
			return result
		}

		//	add table

		result.add(FMPResource.FilterTable(name))

		//	filter

		for (item in wheres)
		{
			// Each WHERE clause is split on AND and OR, ignoring case, so every simple term is
			// checked on its own.
			val subwheres = item.split(" AND ", " OR ", ignoreCase = true)

			for (where in subwheres)
			{
				// Only plain equality terms become column filters; ranges with '>' or '<' are
				// skipped. In a JOIN query, a term counts only when it names this resource before
				// a dot.
				if (where.contains('=')
					&& where.contains('>').not()
					&& where.contains('<').not()
					&& (query.contains("JOIN").not() || query.contains("JOIN")
						&& where.contains("${resource.name}\u002E")))
				{
					// Quote and backtick characters are stripped so the value is stored without
					// its SQL quoting.
					val arg = where.replace("\u0027", "").replace("\u0022", "").replace("\u0060", "")
					val index0 = arg.indexOfFirst { it == '=' }
					val index1 = arg.indexOfFirst { it == '.' }
					val index2 = maxOf(index1, 0)
					// Example: "id = '5'" becomes "id = 5"; '=' is at 3, there is no dot so the
					// start is 0, the column is "id" and the value is "5".
					val column = arg.substring(index2, index0).trim()
					val value = arg.substring(index0 + 1, arg.length).trim()

					result.add(FMPResource.FilterColumn(column, value))
				}
			}
		}

		return result
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Rebuild

	override fun rebuild(): FMPQuery.Builder
	{
		val builder = FMPQueryV1.Builder(instance)

		// The builder gets copies of the query text and lists, so changing the rebuilt query
		// leaves this one untouched.
		builder.query = StringBuilder(query)
		builder.tables = tables.toMutableList()
		builder.wheres = wheres.toMutableList()
		builder.transactions = transactions

		return builder
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/******************************************************************************************************************************************************************************/
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Builder

	class Builder(instance: Instance) : FMPQuery.Builder(instance)
	{
		internal var query = StringBuilder()
		internal var tables = mutableListOf<FMPTable>()
		internal var wheres = mutableListOf<String>()
		internal var transactions: List<FMPTransaction> = emptyList()

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// select()

		override fun select(columns: String): FMPQuery.Builder
		{
			// Each builder call appends its clause in the order it is called, so callers must
			// follow SQL clause order.
			query.append("SELECT $columns")

			return this
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// from()

		override fun from(table: FMPTable): FMPQuery.Builder
		{
			query.append(" FROM $table")

			tables.add(table)

			return this
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// where()

		override fun where(where: String): FMPQuery.Builder
		{
			query.append(" WHERE $where")

			wheres.add(where)

			return this
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// join()

		override fun join(table: FMPTable, join: FMPQuery.Join): FMPQuery.Builder
		{
			query.append(" $join JOIN $table")

			tables.add(table)

			return this
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// on()

		override fun on(on: String): FMPQuery.Builder
		{
			query.append(" ON $on")

			return this
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// order()

		override fun order(columns: Map<String, FMPQuery.Order>): FMPQuery.Builder
		{
			// A comma follows every key but the last; for two keys the text reads "a <order>, b
			// <order>".
			query.append(" ORDER BY ")

			var count = columns.size

			for (c in columns.keys)
			{
				query.append("$c ${columns[c]}")

				if (count > 1)
				{
					query.append(", ")
				}

				count--
			}

			return this
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// using()

		override fun using(column: String): FMPQuery.Builder
		{
			query.append(" USING ($column)")

			return this
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// limit()

		override fun limit(limit: Int, offset: Int): FMPQuery.Builder
		{
			query.append(" LIMIT $limit OFFSET $offset")

			return this
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// group()

		override fun group(by: String): FMPQuery.Builder
		{
			query.append(" GROUP BY $by")

			return this
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// having()

		override fun having(condition: String): FMPQuery.Builder
		{
			query.append(" HAVING $condition")

			return this
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// transactions()

		override fun transactions(transactions: List<FMPTransaction>): FMPQuery.Builder
		{
			this.transactions = transactions

			return this
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		// build()

		override fun build(): FMPQuery
		{
			// The builder's lists are passed as they are, not copied, to the built query.
			return FMPQueryV1(instance, tables, wheres, query.toString(), transactions)
		}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	}
/******************************************************************************************************************************************************************************/
}
