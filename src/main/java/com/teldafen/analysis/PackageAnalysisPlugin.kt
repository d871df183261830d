/*
 * Creates the packageAnalysis extension, then registers a PackageAnalysisTransform with
 * AppExtension once the Android application plugin is applied.
 */
package com.teldafen.analysis

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * 插件入口：apply plugin: 'com.teldafen.analysis'，在Android应用插件之后注册Transform
 */
class PackageAnalysisPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("packageAnalysis", PackageAnalysisExtension::class.java)

        // withId also fires if that plugin was applied earlier, so the order of apply lines does
        // not matter.
        project.plugins.withId("com.android.application") { androidPlugin ->
            @Suppress("UNCHECKED_CAST")
            project.extensions.getByType(AppExtension::class.java)
                .registerTransform(PackageAnalysisTransform(project, extension, androidPlugin as Plugin<Any>))
        }
    }
}
