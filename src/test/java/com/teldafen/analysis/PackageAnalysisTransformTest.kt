/*
 * Runs PackageAnalysisTransform end to end on fake AGP inputs built as dynamic proxies, then reads
 * back the classMaps.json it writes into the test project's build directory. Each test lays out
 * jars and class files in a temporary folder and calls transform once. It then checks the report's
 * nodes and which files exist in out/, where the fake output provider puts copies.
 */
package com.teldafen.analysis

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent.Scope
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.google.gson.Gson
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.lang.reflect.Proxy
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class PackageAnalysisTransformTest {

    /**
     * Each test gets a fresh root, and the jars, class directories, out/ and the app project all
     * live under it.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    //AGP交给Transform的输入和输出，按方法名作答；输出位置是out/下与输入同名的文件，deleteAll清空out/
    private inline fun <reified T> host(vararg answers: Pair<String, Any?>) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, method, args ->
            when (method.name) {
                "getContentLocation" -> File(tmp.root, "out").apply { mkdirs() }.resolve(File(args[0] as String).name)
                "deleteAll" -> File(tmp.root, "out").deleteRecursively()
                else -> mapOf(*answers)[method.name]
            }
        } as T

    /**
     * Seeds an empty file under out/ as an output left by a previous build, so a test can check
     * that it gets deleted.
     */
    private fun outFile(path: String) = File(tmp.root, "out/$path").apply { parentFile.mkdirs(); writeText("") }

    private fun jar(name: String, vararg classes: Pair<String, Int>): JarInput {
        // The jar file is named from the text before the first colon, so
        // com.google.code.gson:gson:2.8.5 becomes com.google.code.gson.jar.
        val file = File(tmp.root, name.substringBefore(':') + ".jar")
        // Each entry gets n zero bytes, so its uncompressed size is exactly n.
        ZipOutputStream(file.outputStream()).use { zip ->
            classes.forEach { zip.putNextEntry(ZipEntry(it.first)); zip.write(ByteArray(it.second)) }
        }
        return host("getName" to name, "getFile" to file, "getScopes" to setOf(Scope.EXTERNAL_LIBRARIES))
    }

    private fun transform(classFile: String, vararg jars: JarInput, incremental: Boolean = false,
                          changedFiles: Map<File, Status> = emptyMap()): List<ClassMapNode> {
        // Every project class file is 11 bytes, which is the size the Project node is expected to
        // report.
        File(tmp.root, classFile).apply { parentFile.mkdirs() }.writeBytes(ByteArray(11))
        // The directory input is the first two path segments, so classes/debug/3/com/a/v3/B.class
        // gives classes/debug.
        val classDir = File(tmp.root, classFile.split('/').take(2).joinToString("/"))
        val input = host<TransformInput>("getJarInputs" to jars.asList(),
            "getDirectoryInputs" to listOf(host<DirectoryInput>("getName" to "classes", "getFile" to classDir, "getChangedFiles" to changedFiles)))
        // newFolder throws if app already exists, so transform can run only once per test.
        val project = ProjectBuilder.builder().withProjectDir(tmp.newFolder("app")).build()
        // isIncremental must be answered, because the proxy would return null for a primitive
        // boolean and throw.
        PackageAnalysisTransform(project, PackageAnalysisExtension(), null).transform(host<TransformInvocation>(
            "getInputs" to listOf(input), "getOutputProvider" to host<TransformOutputProvider>(), "isIncremental" to incremental))
        val json = File(project.buildDir, "outputs/analysis/classMaps.json").readText()
        return Gson().fromJson(json, ClassMaps::class.java).classMapNodes
    }

    private fun classes(node: ClassMapNode) = node.classNodeList.map { it.className to it.size }

    @Test
    fun listsJarsAndProjectClassesAndCopiesEveryInput() {
        // The 3-byte manifest entry is not a .class file, so it must not appear in the class list.
        val gson = jar("com.google.code.gson:gson:2.8.5", "com/g/Gson.class" to 7, "META-INF/MANIFEST.MF" to 3)
        val stale = outFile("classes/com/a/Old.class")
        val nodes = transform("classes/debug/3/com/a/v3/B.class", gson, jar("androidx.core:core:1.0", "x/A.class" to 5))

        // androidx.core gets no node, even though its jar is still expected in out/ below.
        assertEquals(listOf("com.google.code.gson:gson:2.8.5", "Project"), nodes.map { it.modelName })
        // The jar node's size is the compressed file length, while its class entries carry
        // uncompressed sizes.
        assertEquals(File(tmp.root, "com.google.code.gson.jar").length(), nodes[0].size)
        assertEquals("[EXTERNAL_LIBRARIES]", nodes[0].scopes)
        assertEquals(listOf("com/g/Gson.class" to 7L), classes(nodes[0]))
        // The project class name drops classes/debug and the 3/ folder, yet its copy below keeps
        // 3/ under out/classes.
        assertEquals(listOf("com/a/v3/B.class" to 11L), classes(nodes[1]))
        listOf("com.google.code.gson.jar", "androidx.core.jar", "classes/3/com/a/v3/B.class").forEach {
            assertTrue(it, File(tmp.root, "out/$it").exists())
        }
        assertFalse(stale.exists())
    }

    @Test
    fun incrementalBuildDeletesTheOutputsOfRemovedInputs() {
        // Leftover outputs of a jar and a class that this incremental run reports as removed.
        val stale = listOf(outFile("gone.jar"), outFile("classes/com/a/Gone.class"))
        val gone = host<JarInput>("getName" to "gone", "getFile" to File(tmp.root, "gone.jar"),
            "getScopes" to setOf(Scope.EXTERNAL_LIBRARIES), "getStatus" to Status.REMOVED)
        val nodes = transform("classes/debug/com/a/C.class", gone, incremental = true,
            changedFiles = mapOf(File(tmp.root, "classes/debug/com/a/Gone.class") to Status.REMOVED))

        // The REMOVED jar gets no node in the report.
        assertEquals(listOf("Project"), nodes.map { it.modelName })
        stale.forEach { assertFalse(it.path, it.exists()) }
        assertTrue(File(tmp.root, "out/classes/com/a/C.class").exists())
    }

    @Test
    fun namesReleaseClassesAfterTheReleaseFolder() {
        // single() also checks that, with no jars, only the Project node is written.
        assertEquals(listOf("com/a/C.class" to 11L), classes(transform("classes/release/com/a/C.class").single()))
    }
}
