/*
 * Tests FMPFile against a signed-in client on the mount "files": encrypted and stream transfers,
 * directory trees, mkdir and ls, search, meta, delete and exists, not-found results and resuming a
 * torn download. Local files live under the Platform's storage, and remoteFile builds the file
 * object that each test then adjusts.
 */
package ru.zallanix.fmp

import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zallanix.fmp.exception.NotFoundException

@RunWith(RobolectricTestRunner::class)
class FileTest {

    /**
     * Cyrillic text of 11,500 UTF-8 bytes (23 per repeat), many cipher blocks long, so the resume
     * test's 341-byte cut lies well inside it.
     */
    private val text = "Накладная 42; ".repeat(500).toByteArray()

    /**
     * Creates only the parent directories, so later writes and downloads can create the file
     * itself.
     */
    private fun Platform.local(path: String) = File(storage, path).also { it.parentFile.mkdirs() }

    /**
     * Sets local only when a file is given, since local cannot be combined with input or output.
     */
    private fun FMP.remoteFile(remote: String, local: File? = null) =
        file.mount("files").remote(remote).also { if (local != null) it.local(local.path) }

    @Test
    fun uploadAndDownloadEncrypted() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val source = platform.local("out/invoice.txt").apply { writeBytes(text) }
        assertTrue(fmp.remoteFile("docs/invoice.txt", source).build().upload().result)

        val copy = fmp.remoteFile("docs/invoice.txt", platform.local("in/invoice.txt")).build()
        val download = copy.download()
        assertTrue("${download.exception}", download.result)
        // The copy on disk differs from the plain bytes because encryption is on by default;
        // read() decrypts it back.
        assertFalse(File(copy.local).readBytes().contentEquals(text))
        assertArrayEquals(text, copy.read().result)
    }

    @Test
    fun uploadAndDownloadThroughStreams() = Platform().use { platform ->
        val fmp = platform.signedIn()
        assertTrue(fmp.remoteFile("docs/s.txt").input(text.inputStream()).build().upload().result)
        val output = ByteArrayOutputStream()
        val download = fmp.remoteFile("docs/s.txt").encryption(false).output(output).build().download()
        assertTrue("${download.exception}", download.result)
        assertArrayEquals(text, output.toByteArray())
    }

    @Test
    fun uploadAndDownloadDirectoryTree() = Platform().use { platform ->
        val fmp = platform.signedIn()
        platform.local("tree/a.txt").writeText("a")
        platform.local("tree/sub/b.txt").writeText("b")
        // The empty directory is uploaded too, but the check below lists files only, so whether it
        // comes back is not asserted.
        File(platform.storage, "tree/empty").mkdirs()
        val upload = fmp.remoteFile("tree", File(platform.storage, "tree")).directory(true).build().upload()
        assertTrue("${upload.exception}", upload.result)

        val copy = File(platform.storage, "copy")
        val download = fmp.remoteFile("tree", copy).directory(true).encryption(false).build().download()
        assertTrue("${download.exception}", download.result)
        // Paths are relative to the copy root and sorted, so the walk's order does not matter.
        assertEquals(listOf("a.txt" to "a", "sub/b.txt" to "b"),
            copy.walk().filter { it.isFile }.map { it.relativeTo(copy).path to it.readText() }.sortedBy { it.first }.toList())
    }

    @Test
    fun mkdirAndLs() = Platform().use { platform ->
        val fmp = platform.signedIn()
        assertTrue(fmp.remoteFile("box/inner").directory(true).build().mkdir().result)
        fmp.remoteFile("box/note.txt").input(text.inputStream()).build().upload()
        val list = fmp.remoteFile("box").directory(true).build().ls().result
        // ls gives one level, here with the directory before the file, and each child's remote is
        // its full path from the mount.
        assertEquals(listOf("inner" to true, "note.txt" to false), list.map { it.name to it.isDirectory })
        assertEquals("box/inner", list.first().remote)
        // a hidden name keeps its dot
        fmp.remoteFile(".cfg/note.txt").input(text.inputStream()).build().upload()
        // Only the dotted path exists, so the leading dot is not stripped when the path is stored.
        assertEquals(listOf(true, false), listOf(".cfg/note.txt", "cfg/note.txt").map { fmp.remoteFile(it).build().existsRemote().result })
    }

    @Test
    fun searchByTextAndRegex() = Platform().use { platform ->
        val fmp = platform.signedIn()
        listOf("img/Cat.JPG", "img/old/dog.jpg", "img/old/deep/fox.jpg", "img/readme.txt").forEach {
            fmp.remoteFile(it).input(text.inputStream()).build().upload()
        }
        val root = fmp.remoteFile("img").directory(true).depth(2).build()
        // Depth 2 from img reaches img/old but not img/old/deep, so fox.jpg is left out;
        // ignoreCase lets ".jpg" match Cat.JPG while readme.txt never matches.
        assertEquals(listOf("Cat.JPG", "dog.jpg"), root.search(".jpg", ignoreCase = true).result.map { it.name }.sorted())
        // The regex is matched against the name alone, since ^d fits dog.jpg, while remote still
        // gives the full path.
        assertEquals(listOf("img/old/dog.jpg"), root.search(Regex("^d.*\\.jpg$")).result.map { it.remote })
    }

    @Test
    fun metaGivesTheStoredSize() = Platform().use { platform ->
        val fmp = platform.signedIn()
        fmp.remoteFile("docs/m.txt").input(text.inputStream()).build().upload()
        val meta = fmp.remoteFile("docs/m.txt").build().meta
        assertTrue("${meta.exception}", meta.status)
        // The stored size equals the uploaded plain length, 11,500 bytes, not -1.
        assertEquals(text.size.toLong(), meta.result.size)
    }

    @Test
    fun deleteAndExists() = Platform().use { platform ->
        val fmp = platform.signedIn()
        fmp.remoteFile("docs/d.txt").input(text.inputStream()).build().upload()
        val file = fmp.remoteFile("docs/d.txt", platform.local("d.txt")).build()
        file.download()
        assertEquals(listOf(true, true), listOf(file.existsRemote().result, file.existsLocal().result))
        assertTrue(file.deleteRemote().result)
        assertTrue(file.deleteLocal().result)
        assertEquals(listOf(false, false), listOf(file.existsRemote().result, file.existsLocal().result))

        val dir = fmp.remoteFile("docs").directory(true).build()
        // The directory still exists after its file was deleted, and deleting it then succeeds.
        assertTrue(dir.existsRemote().result)
        assertTrue(dir.deleteRemote().result)
        assertFalse(dir.existsRemote().result)
    }

    @Test
    fun missingRemoteFileGivesNotFound() = Platform().use { platform ->
        val fmp = platform.signedIn()
        val file = fmp.remoteFile("docs/none.txt", platform.local("missing/none.txt")).build()
        val exists = file.existsRemote()
        // Download, meta, existsRemote and deleteRemote each report the missing file as status
        // false with a NotFoundException, without throwing.
        for (result in listOf(file.download(), file.meta, exists, file.deleteRemote())) {
            assertFalse(result.status)
            assertTrue("${result.exception}", result.exception is NotFoundException)
        }
        // existsRemote also carries result false alongside the failed status.
        assertFalse(exists.result)
        // The failed download leaves neither the file nor its cache.
        assertEquals(listOf<String>(), File(file.local).parentFile.list().orEmpty().toList())
    }

    @Test
    fun interruptedDownloadResumes() = Platform().use { platform ->
        val fmp = platform.signedIn()
        fmp.remoteFile("docs/big.txt").input(text.inputStream()).build().upload()
        val first = fmp.remoteFile("docs/big.txt", platform.local("first.txt")).build()
        first.download()
        // What a download whose app stopped part-way leaves: the IV, whole cipher blocks, a torn one.
        val second = fmp.remoteFile("docs/big.txt", platform.local("second.txt")).build()
        // 16 bytes of IV, 20 whole 16-byte blocks and 5 bytes of a torn one, 341 bytes in all,
        // written to the .tmp file beside the target.
        File("${second.local}.tmp").writeBytes(File(first.local).readBytes().copyOf(16 + 16 * 20 + 5))
        val download = second.download()
        assertTrue("${download.exception}", download.result)
        // The resumed copy must decrypt to the whole text, whatever the download did with the torn
        // block.
        assertArrayEquals(text, second.read().result)
    }
}
