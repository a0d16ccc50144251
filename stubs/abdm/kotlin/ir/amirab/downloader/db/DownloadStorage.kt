// Replacement for the ABDM downloader (not served by any registry): file persistence of items and parts.
package ir.amirab.downloader.db

import ir.amirab.downloader.downloaditem.DownloadItem
import ir.amirab.downloader.downloaditem.DownloadStatus
import ir.amirab.downloader.part.Parts
import ir.amirab.downloader.part.RangedPart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

class DownloadListDb internal constructor(private val items: Map<Long, DownloadItem>) {
    /** The live item (the same object the manager and its job update), or null. */
    suspend fun getById(id: Long): DownloadItem? = items[id]

    suspend fun getAll(): List<DownloadItem> = items.values.sortedBy { it.id }
}

class PartListDb internal constructor(private val load: (Long) -> Parts) {
    /** Copies of the live parts of a running job, else the saved parts, else empty Parts. */
    suspend fun getParts(id: Long): Parts = withContext(Dispatchers.IO) { load(id) }
}

internal class SavedParts(val resumable: Boolean, val parts: List<RangedPart>)

/**
 * Layout under the storage folder: last_id, items/<id>.properties and parts/<id>.parts
 * (a "resumable=true|false" line, then one "from to current" line per part). Writes are atomic.
 */
internal class DownloadStorage(dir: File) {
    private val itemsDir = File(dir, "items").apply { mkdirs() }
    private val partsDir = File(dir, "parts").apply { mkdirs() }
    private val idFile = File(dir, "last_id")
    private var lastId: Long = maxOf(
        idFile.takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: 0,
        itemFiles().maxOfOrNull { it.nameWithoutExtension.toLongOrNull() ?: 0 } ?: 0,
    )

    @Synchronized
    fun nextId(): Long {
        lastId++
        write(idFile, lastId.toString().toByteArray())
        return lastId
    }

    @Synchronized
    fun saveItem(item: DownloadItem) {
        val properties = Properties()
        properties["id"] = item.id.toString()
        properties["link"] = item.link
        properties["folder"] = item.folder
        properties["name"] = item.name
        properties["contentLength"] = item.contentLength.toString()
        properties["status"] = item.status.name
        properties["speedLimit"] = item.speedLimit.toString()
        item.userAgent?.let { properties["userAgent"] = it }
        item.headers?.forEach { (name, value) -> properties["header.$name"] = value }
        val out = ByteArrayOutputStream()
        properties.store(out, null)
        write(File(itemsDir, "${item.id}.properties"), out.toByteArray())
    }

    @Synchronized
    fun loadItems(): List<DownloadItem> = itemFiles().mapNotNull { file ->
        runCatching {
            val p = Properties().apply { file.inputStream().use { load(it) } }
            val headers = p.stringPropertyNames().filter { it.startsWith("header.") }
                .associate { it.removePrefix("header.") to p.getProperty(it) }
            DownloadItem(
                p.getProperty("id").toLong(), p.getProperty("link"), p.getProperty("folder"), p.getProperty("name"),
                headers.ifEmpty { null }, p.getProperty("userAgent"),
            ).apply {
                contentLength = p.getProperty("contentLength").toLong()
                status = DownloadStatus.valueOf(p.getProperty("status"))
                setSpeedLimit(p.getProperty("speedLimit")?.toLongOrNull() ?: 0)
            }
        }.getOrNull()
    }.sortedBy { it.id }

    @Synchronized
    fun saveParts(id: Long, resumable: Boolean, parts: List<RangedPart>) {
        val text = buildString {
            append("resumable=").append(resumable).append('\n')
            parts.forEach { append(it.from).append(' ').append(it.to).append(' ').append(it.current).append('\n') }
        }
        write(File(partsDir, "$id.parts"), text.toByteArray())
    }

    @Synchronized
    fun loadParts(id: Long): SavedParts? {
        val file = File(partsDir, "$id.parts")
        if (!file.isFile) return null
        val lines = file.readLines().filter { it.isNotBlank() }
        val resumable = lines.firstOrNull()?.substringAfter('=')?.toBooleanStrictOrNull() ?: true
        val parts = lines.drop(1).map { line ->
            val (from, to, current) = line.trim().split(' ').map { it.toLong() }
            RangedPart(from, to, current)
        }
        return SavedParts(resumable, parts)
    }

    @Synchronized
    fun delete(id: Long) {
        File(itemsDir, "$id.properties").delete()
        File(partsDir, "$id.parts").delete()
    }

    private fun itemFiles(): List<File> =
        itemsDir.listFiles { file -> file.name.endsWith(".properties") }?.toList().orEmpty()

    private fun write(target: File, bytes: ByteArray) {
        val temp = File(target.path + ".tmp")
        temp.writeBytes(bytes)
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
