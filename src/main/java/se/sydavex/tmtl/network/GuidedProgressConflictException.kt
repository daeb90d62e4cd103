/*
 * Message-only subtype of IllegalStateException, so handlers for IllegalStateException also catch
 * it.
 */
package se.sydavex.tmtl.network

class GuidedProgressConflictException(message: String) : IllegalStateException(message)
