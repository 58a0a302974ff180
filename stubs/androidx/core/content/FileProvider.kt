// Stand-in for androidx.core.content.FileProvider: content:// uris for app files, served by a ContentProvider a
// manifest can declare.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

/**
 * Roots come from the provider's `android.support.FILE_PROVIDER_PATHS` meta-data (files-path, cache-path,
 * external-*-path, root-path); a declared provider without it shares the files and cache directories.
 */
open class FileProvider : ContentProvider() {
    private lateinit var roots: Map<String, File>

    override fun onCreate(): Boolean = true

    /**
     * Unlike the real FileProvider, there is no check that the provider is not exported and grants
     * uri permissions; the real one throws SecurityException for either.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        roots = pathRoots(context, info.authority.split(';').first())
    }

    private fun fileFor(uri: Uri): File {
        val segments = uri.pathSegments
        val root = roots[segments.firstOrNull()]
            ?: throw IllegalArgumentException("Unable to find configured root for $uri")
        val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
        if (!isUnder(root, file.path)) throw SecurityException("Resolved path jumped beyond configured root")
        return file
    }

    override fun getType(uri: Uri): String {
        val file = fileFor(uri)
        // The URLConnection guess before the octet-stream default is not in the real provider.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: URLConnection.guessContentTypeFromName(file.name)
            ?: "application/octet-stream"
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val file = fileFor(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            addRow(
                columns.map {
                    // Unknown projection columns stay as null cells here; the real provider drops
                    // them from the cursor.
                    if (it == OpenableColumns.SIZE) file.length()
                    else if (it == OpenableColumns.DISPLAY_NAME) file.name
                    else null
                },
            )
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileFor(uri)
        if (mode == "r" && !file.exists()) throw FileNotFoundException(file.path)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        if (fileFor(uri).delete()) 1 else 0

    companion object {
        private const val META_DATA = "android.support.FILE_PROVIDER_PATHS"

        private fun isUnder(root: File, path: String) =
            path == root.path || path.startsWith(root.path.trimEnd('/') + "/")

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = pathRoots(context, authority).entries
                .filter { isUnder(it.value, path) }
                .maxByOrNull { it.value.path.length }
                ?.let { it.key to it.value }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.removePrefix(root.path).trimStart('/')
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(relative, "/")).build()
        }

        private fun pathRoots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(context.packageManager, META_DATA)
                ?: return mapOf("files" to context.filesDir.canonicalFile, "cache" to context.cacheDir.canonicalFile)
            val roots = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val base = when (parser.name) {
                    "root-path" -> File("/")
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-path" -> Environment.getExternalStorageDirectory()
                    "external-files-path" -> context.getExternalFilesDir(null)
                    "external-cache-path" -> context.externalCacheDir
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                roots[name] = File(base, parser.getAttributeValue(null, "path").orEmpty()).canonicalFile
            }
            return roots
        }
    }
}
