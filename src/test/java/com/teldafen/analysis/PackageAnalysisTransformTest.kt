package com.teldafen.analysis

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.google.gson.Gson
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class PackageAnalysisTransformTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val types = setOf<QualifiedContent.ContentType>(QualifiedContent.DefaultContentType.CLASSES)
    private val libScopes = mutableSetOf(QualifiedContent.Scope.EXTERNAL_LIBRARIES)
    private val out by lazy { tmp.newFolder("out") }

    private fun file(path: String, size: Int) = File(tmp.root, path).apply {
        parentFile.mkdirs()
        writeBytes(ByteArray(size))
    }

    private fun jar(path: String, vararg entries: Pair<String, Int>) = file(path, 0).apply {
        ZipOutputStream(outputStream()).use { zip ->
            entries.forEach { (name, size) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(ByteArray(size))
            }
        }
    }

    //像AGP那样把jar包和class目录交给Transform，读回classMaps.json
    private fun transform(jars: Map<String, File>, classDir: File): ClassMaps {
        val project = ProjectBuilder.builder().withProjectDir(tmp.newFolder("app")).build()
        val input = object : TransformInput {
            override fun getJarInputs() = jars.map { (jarName, jarFile) ->
                object : JarInput {
                    override fun getName() = jarName
                    override fun getFile() = jarFile
                    override fun getContentTypes() = types
                    override fun getScopes() = libScopes
                    override fun getStatus() = Status.ADDED
                }
            }

            override fun getDirectoryInputs() = listOf(object : DirectoryInput {
                override fun getName() = "classes"
                override fun getFile() = classDir
                override fun getContentTypes() = types
                override fun getScopes() = mutableSetOf(QualifiedContent.Scope.PROJECT)
                override fun getChangedFiles() = mapOf<File, Status>()
            })
        }
        val invocation = object : TransformInvocation {
            override fun getContext() = null
            override fun getInputs() = listOf(input)
            override fun getReferencedInputs() = listOf<TransformInput>()
            override fun getSecondaryInputs() = null
            override fun isIncremental() = false
            override fun getOutputProvider() = object : TransformOutputProvider {
                override fun deleteAll() {}
                override fun getContentLocation(
                    name: String,
                    types: Set<QualifiedContent.ContentType>,
                    scopes: MutableSet<in QualifiedContent.Scope>,
                    format: Format
                ) = File(out, File(name).name)
            }
        }
        PackageAnalysisTransform(project, PackageAnalysisExtension(), null).transform(invocation)
        return Gson().fromJson(File(project.buildDir, "outputs/analysis/classMaps.json").readText(), ClassMaps::class.java)
    }

    private fun classes(node: ClassMapNode) = node.classNodeList.map { it.className to it.size }

    @Test
    fun listsJarsAndProjectClassesAndCopiesEveryInput() {
        val lib = jar("libs/gson.jar", "com/g/Gson.class" to 7, "META-INF/MANIFEST.MF" to 3)
        val skipped = jar("libs/core.jar", "androidx/core/A.class" to 5)
        val classDir = File(tmp.root, "classes/debug")
        file("classes/debug/3/com/a/v3/B.class", 11)

        val nodes = transform(mapOf("com.google.code.gson:gson:2.8.5" to lib, "androidx.core:core:1.0" to skipped), classDir).classMapNodes

        assertEquals(listOf("com.google.code.gson:gson:2.8.5", "Project"), nodes.map { it.modelName })
        assertEquals(lib.length(), nodes[0].size)
        assertEquals("[EXTERNAL_LIBRARIES]", nodes[0].scopes)
        assertEquals(listOf("com/g/Gson.class" to 7L), classes(nodes[0]))
        assertEquals(listOf("com/a/v3/B.class" to 11L), classes(nodes[1]))
        assertTrue(File(out, "gson.jar").exists() && File(out, "core.jar").exists())
        assertTrue(File(out, "classes/3/com/a/v3/B.class").exists())
    }

    @Test
    fun namesReleaseClassesAfterTheReleaseFolder() {
        val classDir = File(tmp.root, "classes/release")
        file("classes/release/com/a/C.class", 4)

        val nodes = transform(mapOf(), classDir).classMapNodes

        assertEquals(listOf("com/a/C.class" to 4L), classes(nodes.single()))
    }
}
