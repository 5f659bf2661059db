/*
 * Holds an address as six required strings. Decoding fails if any field is absent.
 */
package com.lanbetor.affirm

import kotlinx.serialization.Serializable

@Serializable
data class RTGAffirmAddress
(
  val city: String,
  val country: String,
  val addressLine1: String,
  val addressLine2: String,
  val state: String,
  val zip: String,
)
