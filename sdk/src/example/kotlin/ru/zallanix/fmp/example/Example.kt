/*
 * Runs one pass of the SDK end to end against a local server fed from a JSON data file. It builds
 * a client, authenticates, downloads a resource and queries its database, and joins tables of two
 * resources. It then uploads a file from a stream and downloads it back into an encrypted local
 * copy, sends a web request through a resource and writes a log line. Each step prints its status,
 * and the server is stopped in finally even when a step throws.
 */
package ru.zallanix.fmp.example

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallanix.fmp.FMP
import ru.zallanix.fmp.FMPWeb
import ru.zallanix.fmp.stub.keystore.AndroidKeyStoreProvider
import ru.zallanix.fmp.stub.server.Server

/**
 * The README's example: the host's part (the platform server's stand-in and the keystore), then
 * the SDK used the way an app uses it. Android code runs here only under Robolectric's runner, so
 * the example is a JUnit class run by its own command, not by the test command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // Host: the platform server and the AndroidKeyStore provider.
        val server = Server(File("../stubs/data.json").readText(), Files.createTempDirectory("server").toFile()).start()
        AndroidKeyStoreProvider.install()

        try {
            // A new temp directory each run, so no local copies or databases carry over between
            // runs.
            val storage = Files.createTempDirectory("fmp").toString()
            val fmp = FMP.Builder()
                .api(FMP.API.V2)
                .address(server.address)
                .environment("test")
                .project("demo")
                .username("ivanov")
                .deviceID("example-device")
                .storage(storage)
                .build()
            println("SDK ${fmp.util.version}")

            println("auth: ${fmp.user.auth("Passw0rd!").status}")
            val resources = fmp.user.getResources().result
            println("resources: ${resources.map { it.name }}")

            // first throws NoSuchElementException when no resource is named goods; the finally
            // block still stops the server.
            val goods = resources.first { it.name == "goods" }
            println("download goods: ${goods.download(onProgress = { println("  progress %.2f".format(it)) }).status}")
            val table = goods.tables.result.first()
            println("rows of $table: ${goods.database.select("SELECT * FROM $table;").result}")

            val stores = resources.first { it.name == "stores" }
            val storesTable = stores.tables.result.first()
            // The join pairs goods rows with stores rows where store_id equals the stores id.
            val query = fmp.query
                .select("$table.name, $storesTable.city")
                .from(table)
                .join(storesTable)
                .on("$table.store_id = $storesTable.id")
                .build()
            println("query download: ${query.download().status}")
            println("query rows: ${query.read().result}")

            // Built from an in-memory stream, so this object has no local path.
            val upload = fmp.file.mount("files").remote("example/hello.txt")
                .input(ByteArrayInputStream("Hello, FMP".toByteArray()))
                .build()
            println("upload: ${upload.upload().status}")
            // Same remote path, now with a local path; encryption keeps its default of on, so the
            // file on disk is ciphertext and read() decrypts it.
            val file = fmp.file.mount("files").remote("example/hello.txt")
                .local(File(storage, "hello.txt").path)
                .build()
            println("download (kept encrypted): ${file.download().status}")
            println("read back: ${file.read().result.decodeToString()}")

            val web = fmp.web.resource(goods).method(FMPWeb.Method.POST).path("echo?x=1")
                .data("ping".toByteArray()).build().request()
            println("web: ${web.result.status} ${web.result.data.decodeToString()}")

            fmp.log.info("example finished")
            println("log line written")
        } finally {
            server.stop()
        }
    }
}
