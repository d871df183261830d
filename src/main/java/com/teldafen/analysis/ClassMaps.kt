/*
 * Gson maps classMaps.json onto these classes: a list of nodes, each with a byte size, its scopes
 * as text and the byte size of each class.
 */
package com.teldafen.analysis

/**
 * classMaps.json的内容：每个jar包一个节点，项目自身的类在节点"Project"中
 */
class ClassMaps {
    var classMapNodes: MutableList<ClassMapNode> = mutableListOf()
}

class ClassMapNode {
    var modelName: String? = null
    //字节数
    var size: Long = 0
    var scopes: String? = null
    var classNodeList: MutableList<ClassNode> = mutableListOf()
}

class ClassNode {
    var className: String? = null
    //字节数
    var size: Long = 0
}
