/*
 * Bundles a joined race with its marks and a tcc value.
 */
package com.example.safesail.data.race

data class RaceJoinResult(
    val race: RaceInfo,
    val marks: List<RaceMark>,
    val tcc: Double,
)
