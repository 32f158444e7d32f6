/*
 * Extracts every entry of a zip file into a directory, creating parent directories and overwriting
 * files of the same name.
 */
package jp.valberen.searchrktncell.util

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream

object ZipUtil {
    /**
     * zip を dir の下に展開する (KMZ → doc.kml とアイコン画像)
     */
    fun unzipFile(zip: Path, dir: Path) {
        val root = dir.toAbsolutePath().normalize()
        Files.createDirectories(root)
        ZipInputStream(Files.newInputStream(zip)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val target = root.resolve(entry.name).normalize()
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    Files.createDirectories(target.parent)
                    // Files.copy reads the ZipInputStream only to the end of the current entry, so
                    // each file gets just its own bytes.
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING)
                }
                entry = zis.nextEntry
            }
        }
    }
}
