/*
 * Serializable plan record whose defaults let it be created empty, with price as a Double.
 */
package com.privarel.model

import java.io.Serializable

data class Plan(
    var created_at: String = "",
    var deleted_at: Any = "",
    var id: Int = 0,
    var name: String = "",
    var price: Double = 0.0,
    var status: String = "",
    var updated_at: String = ""
): Serializable
