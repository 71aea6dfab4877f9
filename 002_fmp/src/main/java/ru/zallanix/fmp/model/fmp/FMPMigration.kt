package ru.zallanix.fmp.model.fmp

import ru.zallanix.fmp.model.Util
import ru.zallanix.fmp.model.database.Database

/**
 * Brings the database schema up to VERSION_LATEST, one step per version, with the current version
 * stored in the meta table.
 */
internal class FMPMigration private constructor(
    private val database: Database,
) {

    companion object {
        /**
         * Raise this together with a new branch in migrate() for the step into the new version.
         */
        const val VERSION_LATEST = 1
    }

    class Builder {

        private var database: Database? = null

        fun database(database: Database) = apply { this.database = database }

        fun build(): FMPMigration {
            return FMPMigration(
                database = database ?: error("База данных не указана"),
            )
        }
    }

    /**
     * Each loop pass runs the step for the current version and then moves to the next one. An
     * unknown version matches no branch but is still incremented, so the loop always ends.
     */
    fun migrate() {
        Util.log(this, "migrate(database = $database")
        var version = getVersion()
        while (version < VERSION_LATEST) {
            // Post-increment means the branch is chosen by the value before the step. For example,
            // version 0 runs migrate0to1 and then becomes 1.
            when (version++) {
                0 -> migrate0to1()
            }
        }
    }

    private fun migrate0to1() {
        Util.log(this, "migrate0to1(database.path = ${database.path})")
        with(database) {
            // IF NOT EXISTS lets this step run again without failing on tables that already exist.
            query("CREATE TABLE IF NOT EXISTS `meta` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`key` VARCHAR(255),`value` TEXT);")
            query("CREATE TABLE IF NOT EXISTS `resource` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT,`etag` TEXT);")
            query("CREATE TABLE IF NOT EXISTS `table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT,`name` TEXT,`hash` TEXT);")
            setVersion(version = 1)
        }
    }

    private fun setVersion(version: Int) {
        Util.log(this, "setVersion(version = $version)")
        // Deleting first keeps exactly one version row in meta.
        database.query("DELETE FROM meta WHERE key = 'version';")
        database.query("INSERT INTO meta (key, value) VALUES ('version', '$version');")
    }

    /**
     * Any failure reads as version 0, for example a missing meta table on a fresh database or an
     * empty result. This is what sends a new database into migrate0to1.
     */
    private fun getVersion(): Int {
        return try {
            Util.log(this, "getVersion()")
            val result = with(database) {
                select("SELECT * FROM meta WHERE key = 'version'")
            }
            ((result[0] as Map<String, String?>)["value"])?.toInt() ?: 0
        } catch (exception: Exception) {
            0
        }
    }
}
