/*
 * Runs as an Android build Transform that copies every jar and class directory to its output
 * unchanged and records the byte size of each class it finds. transform() gives each analysed jar
 * its own ClassMapNode, filled by zipping the jar and listing its entries through FilesUtils. It
 * puts the files of every class directory into one "Project" node. It collects all nodes in a
 * ClassMaps object and writes that to classMaps.json with Gson. getAllFiles fills the shared
 * filesList, so the list must be cleared before each directory is walked.
 */
package com.teldafen.analysis

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.utils.FileUtils
import com.google.gson.Gson
import org.gradle.api.Plugin
import org.gradle.api.Project
import java.io.File
import java.util.EnumSet

/**
 * Transform自定义实现类，用于实现对编译输出操作
 */
class PackageAnalysisTransform(
    val project: Project,
    val extension: PackageAnalysisExtension,
    androidPlugin: Plugin<Any>?
) : Transform() {

    //存放过滤的jar包
    private val notHandlerJars = mutableListOf("org.jetbrains.kotlin", "androidx.", "out.jar")

    //暂存所有的class文件列表
    private val filesList: MutableList<File> = mutableListOf()

    /**名字*/
    override fun getName(): String {
        return "PackageAnalysisTransform"
    }

    /**输入类型*/
    override fun getInputTypes(): Set<QualifiedContent.ContentType> {

        // Both class files and resources are requested, so jars and directories carrying either
        // kind reach transform().
        val inputTypesList = mutableSetOf<QualifiedContent.ContentType>()
        inputTypesList.add(QualifiedContent.DefaultContentType.CLASSES)
        inputTypesList.add(QualifiedContent.DefaultContentType.RESOURCES)

        return inputTypesList
    }

    /**是否增量*/
    override fun isIncremental(): Boolean {
        // Whether the build may run this transform incrementally is left to the plugin extension.
        return extension.isIncremental()
    }

    /**资源范围*/
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        val scopesList = mutableListOf<QualifiedContent.Scope>()
        scopesList.add(QualifiedContent.Scope.PROJECT)
        scopesList.add(QualifiedContent.Scope.EXTERNAL_LIBRARIES)
        scopesList.add(QualifiedContent.Scope.SUB_PROJECTS)
        // EnumSet.copyOf throws on an empty collection, which cannot happen here because three
        // scopes are always added.
        return EnumSet.copyOf(scopesList)
    }

    /**需要要输入的资源范围*/
    override fun getReferencedScopes(): MutableSet<in QualifiedContent.Scope> {
        // The referenced scopes are the same three scopes that getScopes returns.
        val scopesList = mutableListOf<QualifiedContent.Scope>()
        scopesList.add(QualifiedContent.Scope.PROJECT)
        scopesList.add(QualifiedContent.Scope.EXTERNAL_LIBRARIES)
        scopesList.add(QualifiedContent.Scope.SUB_PROJECTS)
        return EnumSet.copyOf(scopesList)
    }

    /**
     * 接收来自上一个转换流转换过来的数据
     * 比如原生的class文件和第三方.class文件
     */
    override fun transform(transformInvocation: TransformInvocation?) {
        println("PackageAnalysisTransform transform")

        val builderDir = project.buildDir

        val classMaps = ClassMaps()

        //创建临时目录analysis和zip
        val tempDir = File(builderDir, "analysis")
        if (tempDir.exists()) {
            tempDir.delete()
        }
        // mkdirs makes sure the analysis directory exists before the zip directory is created
        // inside it.
        tempDir.mkdirs()

        val zipDir = File(tempDir, "zip")
        if (zipDir.exists()) {
            // Any zip directory left from an earlier run is removed and recreated, so the per-jar
            // zips always start from an empty folder.
            FilesUtils.deleteFile(zipDir)
        }
        zipDir.mkdirs()

        //Jar包和源代码
        val transformInputs = transformInvocation?.inputs
        //输出目录
        val outputProvider = transformInvocation!!.outputProvider
        //非增量时清空上次的输出，已删除的输入不再残留
        if (!transformInvocation.isIncremental) {
            outputProvider.deleteAll()
        }

        // This one node gathers the classes of every directory input across all transform inputs,
        // and it is added to classMaps only after the loop.
        val projectClassMapNode = ClassMapNode()
        projectClassMapNode.modelName = "Project"

        transformInputs?.forEach { transformInput: TransformInput ->

            //----------------分析jar包----------------
            transformInput.jarInputs.forEach { jarInput: JarInput ->

                val classMapNode = ClassMapNode()
                classMapNode.modelName = jarInput.name
                // The size recorded here is the length of the whole jar file in bytes, not the sum
                // of its classes.
                classMapNode.size = jarInput.file.length()
                classMapNode.scopes = jarInput.scopes.toString()

                // The filter is a prefix match on the jar's input name, so a name such as
                // "androidx.appcompat" is skipped because it begins with "androidx.".
                var needHandler = true
                notHandlerJars.forEach {
                    if (jarInput.name.startsWith(it)) {
                        needHandler = false
                    }
                }
                // Jars that are filtered out or removed get no node at all, so the JSON lists only
                // the jars that were analysed.
                if (needHandler && jarInput.status != Status.REMOVED) {
                    // The zip is named after the jar's base name, so for example classes.jar is
                    // analysed as zip/classes.zip.
                    val outFile = File(zipDir, jarInput.file.nameWithoutExtension + ".zip")
                    FilesUtils.fileToZip(jarInput.file.absolutePath, outFile.absolutePath, "zip")

                    //获取类文件列表
                    FilesUtils.virtualZipToClass(outFile.absolutePath) { className, size ->
                        val classNode = ClassNode()
                        classNode.className = className
                        classNode.size = size
                        classMapNode.classNodeList.add(classNode)
                    }

                    //删除压缩包节约空间
                    FilesUtils.deleteFile(outFile)

                    // Each analysed jar's node is added once, after all of its classes have been
                    // collected.
                    classMaps.classMapNodes.add(classMapNode)
                }


                //重命名输出文件，同名覆盖
                val dest = outputProvider.getContentLocation(
                    jarInput.file.absolutePath,
                    jarInput.contentTypes,
                    jarInput.scopes,
                    Format.JAR)
                // Every jar is copied to the output, including skipped ones, because the following
                // transforms only see what this transform writes out; a removed jar is deleted there.
                if (jarInput.status == Status.REMOVED) {
                    FileUtils.deleteIfExists(dest)
                } else {
                    FileUtils.copyFile(jarInput.file, dest)
                }
            }

            //----------------分析源代码----------------
            transformInput.directoryInputs.forEach { directoryInput: DirectoryInput ->

                filesList.clear()
                // The shared list is cleared just before this call, so it holds only the files
                // under this directory.
                getAllFiles(directoryInput.file)

                //发现有些class文件前面有个“数字/”前缀
                val regex = "^\\d{1,2}/".toRegex()

                filesList.forEach {

                    val classNode = ClassNode()
                    classNode.size = it.length()

                    var className = it.absolutePath

                    // The class name is the path after the last "/debug/" or "/release/". For
                    // example, ".../debug/com/a/B.class" becomes "com/a/B.class", while any other
                    // path keeps its full absolute form.
                    if (it.absolutePath.contains("/debug/")) {
                        className = className.substringAfterLast("/debug/")
                    } else if (it.absolutePath.contains("/release/")) {
                        className = className.substringAfterLast("/release/")
                    }else{
                        print("error: ${it.absolutePath}")
                    }

                    // The anchored regex matches a leading segment of one or two digits. For
                    // example, "3/com/a/B.class" becomes "com/a/B.class", because replaceFirst
                    // removes the first literal occurrence, which is the prefix.
                    val result = regex.find(className)

                    if (result != null) {
                        className = className.replaceFirst(result.value, "")
                    }
                    classNode.className = className

                    projectClassMapNode.classNodeList.add(classNode)
                }

                //重命名输出文件，同名覆盖
                val destDir = outputProvider.getContentLocation(
                    directoryInput.name,
                    directoryInput.contentTypes,
                    directoryInput.scopes,
                    Format.DIRECTORY)
                // Directories are likewise copied in full, whatever the analysis found; removed
                // class files are deleted there.
                directoryInput.changedFiles.filterValues { it == Status.REMOVED }.keys.forEach {
                    // Each removed file's path, taken relative to the input directory, is resolved
                    // against the output directory, so the matching copy is deleted there.
                    FileUtils.deleteIfExists(destDir.resolve(it.relativeTo(directoryInput.file)))
                }
                FileUtils.copyDirectory(directoryInput.file, destDir)
            }

        }

        // The project node goes in after all the jar nodes, so it is always the last entry in the
        // JSON.
        classMaps.classMapNodes.add(projectClassMapNode)

        println("classMaps size:${classMaps.classMapNodes.size}")

        //将信息输出到json文件中
        val outDir = File(builderDir.absolutePath + File.separator + "outputs" + File.separator + "analysis")
        if(!outDir.exists()){
            outDir.mkdirs()
        }

        val file = File(outDir, "classMaps.json")

        //将对象转换成json字符串输出
        val string = Gson().toJson(classMaps)
        FilesUtils.writeFile(file, string)

        println("classMaps.json create success")

        // The temporary zip folder is removed once the report has been written.
        if (zipDir.exists()) {
            FilesUtils.deleteFile(zipDir)
        }

        super.transform(transformInvocation)
    }

    //递归获取目录下的所有文件
    private fun getAllFiles(dir: File) {
        // A plain file is a leaf and is collected. A directory is descended into, and if listFiles
        // returns null that branch adds nothing.
        if (dir.isFile) {
            filesList.add(dir)
            return
        }
        dir.listFiles()?.forEach {
            getAllFiles(it)
        }
    }
}
