/*
 * Adapts the view model's openInstallPermissionSettings into a no-argument callback.
 */
package se.sydavex.tmtl

internal class OpenInstallPermissionSettingsAction(private val viewModel: TmtlViewModel) : () -> Unit {
    override fun invoke() = viewModel.openInstallPermissionSettings()
}
