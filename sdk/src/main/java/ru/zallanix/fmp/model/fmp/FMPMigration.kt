/*
 * Brings a database's schema up to VERSION_LATEST. It reads the stored version from the meta table
 * and runs each step from that version onward, in order. Instances come only from Builder, and
 * then migrate() is called.
 */
package ru.zallanix.fmp.model.fmp

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.database.Database

class FMPMigration private constructor(
    private val database: Database
) {

    fun migrate() {

        Util.log(this, "migrate(database = $database")

        val version = getVersion()

        // With a stored version of 0, i takes only the value 0 and migrate0to1 runs. At version 1
        // or higher the range is empty and nothing runs.
        for (i in version until VERSION_LATEST) {

            when (i) {
                0 -> migrate0to1()
            }

        }

    }

    private fun migrate0to1() {

        Util.log(this, "migrate0to1(database.path = ${database.path})")

        // Версия
        database.query("""CREATE TABLE IF NOT EXISTS `meta` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`key` VARCHAR(255),`value` TEXT);""")

        // Сущность ресурса
        database.query("""CREATE TABLE IF NOT EXISTS `resource` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT,`etag` TEXT);""")

        // Сущность таблицы
        database.query("""CREATE TABLE IF NOT EXISTS `table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT,`hash` TEXT);""")

        // Recording the version last means a later migrate() starts after this step.
        setVersion(1)

    }

    private fun setVersion(version: Int) {
        Util.log(this, "setVersion(version = $version)")
        // Deleting first leaves at most one version row, so getVersion's read of row 0 sees this
        // value.
        database.query("DELETE FROM meta WHERE key = 'version';")
        database.query("INSERT INTO meta (key, value) VALUES ('version', '${version}');")
    }

    private fun getVersion(): Int {
        return try {
            Util.log(this, "getVersion()")
            database
                .select("SELECT * FROM `meta` WHERE `key` = 'version'")
                .get(0)["value"]!!
                .toInt()
        } catch (e: Exception) {
            // Any failure, such as no meta table on a fresh database or no version row, counts as
            // version 0. Every step then runs, and CREATE TABLE IF NOT EXISTS tolerates tables
            // that already exist.
            0
        }
    }

    class Builder {

        private var database: Database? = null

        fun database(database: Database): Builder {
            this.database = database
            return this
        }

        fun build(): FMPMigration {
            // build() throws if database() was never called.
            val database = this.database ?: throw IllegalStateException("База данных не указана")
            return FMPMigration(database)
        }

    }

    companion object {
        /**
         * This is the loop's upper bound. An i value with no when branch is skipped without error.
         */
        const val VERSION_LATEST = 1
    }
}
