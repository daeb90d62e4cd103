/*
 * One English–Cantonese pair with Jyutping and any audio URLs.
 */
package se.sydavex.tmtl.model

data class ConnectCard(
    val id: Long,
    val english: String,
    val cantonese: String,
    val jyutping: String,
    val audioUrls: List<String> = emptyList(),
)
