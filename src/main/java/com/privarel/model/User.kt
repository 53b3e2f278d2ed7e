/*
 * Immutable user record that has every field required, embeds a full Plan next to plan_id, and
 * leaves deleted_at untyped.
 */
package com.privarel.model

data class User(
    val api_token: String,
    val created_at: String,
    val deleted_at: Any,
    val email: String,
    val email_verified_at: String,
    val id: Int,
    val name: String,
    val plan: Plan,
    val plan_id: Int,
    val short_name: String,
    val status: String,
    val trial_count: Int,
    val updated_at: String
)
