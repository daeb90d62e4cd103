/*
 * Lists three states, Locked, Wrong and Ready, in that declaration order.
 */
package se.sydavex.tmtl

enum class GuidedContinueState { Locked, Wrong, Ready }
