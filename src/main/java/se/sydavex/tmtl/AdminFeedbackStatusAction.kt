/*
 * A no-argument callback that sends one feedback item's id and the chosen status value to the view
 * model.
 */
package se.sydavex.tmtl

import se.sydavex.tmtl.model.AdminFeedbackItem

internal class AdminFeedbackStatusAction(
    val viewModel: TmtlViewModel,
    val feedback: AdminFeedbackItem,
    val value: String
) : () -> Unit {
    override fun invoke() {
        viewModel.updateAdminFeedbackStatus(feedback.id, value)
    }
}
