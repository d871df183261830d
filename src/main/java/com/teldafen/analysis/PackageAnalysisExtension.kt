package com.teldafen.analysis

/**
 * 插件配置，在app的build.gradle中以packageAnalysis { incremental false }设置
 */
open class PackageAnalysisExtension {

    //Transform是否增量
    var incremental = false

    fun isIncremental(): Boolean {
        return incremental
    }
}
