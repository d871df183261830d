/*
 * Thin wrappers over kotlin.io and java.util.zip that delete trees, copy files, write text and
 * scan a zip's class entries without unpacking them.
 */
package com.teldafen.analysis

import java.io.File
import java.util.zip.ZipFile

/**
 * 文件工具类
 */
object FilesUtils {

    //删除文件或目录及其中所有内容
    fun deleteFile(file: File) {
        file.deleteRecursively()
    }

    //jar包本身就是zip格式，复制即得到含相同条目的zip
    fun fileToZip(sourcePath: String, zipPath: String, format: String) {
        // Passing true overwrites an existing zipPath instead of failing.
        File(sourcePath).copyTo(File(zipPath), true)
    }

    //不解压，逐个回调zip中的class条目名和解压后的大小
    fun virtualZipToClass(zipPath: String, callback: (String, Long) -> Unit) {
        ZipFile(zipPath).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith(".class") }.forEach {
                // Sizes are uncompressed sizes, and ZipEntry reports -1 when a size is unknown.
                callback(it.name, it.size)
            }
        }
    }

    fun writeFile(file: File, content: String) {
        file.writeText(content)
    }
}
