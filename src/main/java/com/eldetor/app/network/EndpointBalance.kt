/*
 * Orders endpoints for trying: the preferred endpoint first, then the rest drawn one by one at
 * random in proportion to their weights.
 */
package com.eldetor.app.network

internal object EndpointBalance {
    /**
     * The preferred endpoint first when listed, then a weighted draw without replacement. Each
     * pick calls `random` with the total weight left; an endpoint without a weight weighs 1.
     */
    fun order(endpoints: List<String>, preferred: String, weights: Map<String, Int>, random: (Int) -> Int): List<String> {
        // Duplicates of preferred all stay at the front. A preferred value that is not in the list
        // leaves this empty.
        val ordered = endpoints.filter { it == preferred }.toMutableList()
        val rest = endpoints.filter { it != preferred }.toMutableList()
        while (rest.isNotEmpty()) {
            // random must return a value in 0 until the total. Example: a weighs 1 and b weighs 3,
            // total 4; a pick of 0 chooses a, and picks 1 to 3 choose b, because the running pick
            // first falls below zero at b.
            var pick = random(rest.sumOf { weights[it] ?: 1 })
            val chosen = rest.first { endpoint ->
                pick -= weights[endpoint] ?: 1
                pick < 0
            }
            rest.remove(chosen)
            ordered.add(chosen)
        }
        return ordered
    }
}
