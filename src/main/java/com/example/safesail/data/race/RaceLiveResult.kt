/*
 * Bundles a race with its marks and current standings.
 */
package com.example.safesail.data.race

data class RaceLiveResult(
    val race: RaceInfo,
    val marks: List<RaceMark>,
    val standings: List<RaceStanding>,
)
