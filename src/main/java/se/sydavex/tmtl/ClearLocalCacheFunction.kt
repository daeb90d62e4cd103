/*
 * Adapts TmtlViewModel.clearLocalCache into a no-argument function object, forwarding every invoke
 * call.
 */
package se.sydavex.tmtl

internal class ClearLocalCacheFunction(private val receiver: TmtlViewModel) : () -> Unit {
    override operator fun invoke() {
        receiver.clearLocalCache()
    }
}
