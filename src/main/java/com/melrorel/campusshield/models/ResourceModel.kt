package com.melrorel.campusshield.models

/**
 * One row of the resource list: type 0 is a category heading (resource null), 1 a resource.
 */
data class ResourceModel(
    val categoryName: String,
    val resource: Resource?,
    val type: Int
)
