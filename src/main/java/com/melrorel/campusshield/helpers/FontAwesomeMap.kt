/*
 * Immutable lookup table from icon class names in the "fa-" naming style to one-character strings
 * meant to be drawn with a matching icon font. It is built once, as a top-level value. A name that
 * is not listed gives null from get, so callers need a fallback for unknown icons.
 */
package com.melrorel.campusshield.helpers

/**
 * mapOf keeps insertion order, so iterating the map yields the entries in the order listed.
 */
val faMap =
    mapOf(
        "fa-folder-open" to "\uf07c",
        "fa-stopwatch" to "\uf2f2",
        "fa-shield" to "\uf132",
        "fa-map-marker-alt" to "\uf3c5",
        "fa-head-side-brain" to "\uf808",
        "fa-bus" to "\uf207",
        "fa-bus-alt" to "\uf55e",
        "fa-car-side" to "\uf5e4",
        "fa-file-search" to "\uf865",
        "fa-book" to "\uf02d",
        "fa-folders" to "\uf660",
        "fa-user-friends" to "\uf500",
        "fa-users" to "\uf0c0",
        "fa-address-book" to "\uf2b9",
        "fa-cog" to "\uf013",
        "fa-sliders-h" to "\uf1de",
        "fa-calendar" to "\uf133",
        "fa-calendar-check" to "\uf274",
        "fa-chalkboard" to "\uf51b",
        "fa-bullhorn" to "\uf0a1",
        "fa-paper-plane" to "\uf1d8",
        "fa-building" to "\uf1ad",
        "fa-address-card" to "\uf2bb",
        "fa-chart-bar" to "\uf080",
        "fa-mind-share" to "\uf677",
        "fa-globe" to "\uf0ac",
        "fa-browser" to "\uf37e",
        "fa-heart" to "\uf004",
        "fa-user-shield" to "\uf505",
        "fa-info-circle" to "\uf05a",
        "fa-map-marked-alt" to "\uf5a0",
        "fa-chalkboard-teacher" to "\uf51c",
        "fa-dog" to "\uf6d3"
    )
