/*
 * Checks InvitationLinks.parse: a code is accepted bare once trimmed, or as the only segment after
 * /invite/ in an https link on the API base's host. The host comparison ignores case, but the code
 * comparison does not. Another host, http, a port, a query, a trailing slash or a stray space each
 * give null.
 */
package se.sydavex.tmtl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Which pasted or opened texts give an invitation code: a bare code, or a link to the API host. */
class InvitationLinksTest {
    private val api = BuildConfig.API_BASE_URL
    private val code = "3f9a6c2e8b1d4f7a0c5e9b2d6a8f1c3e7b0d4a9f2c6e8b1d5a7f0c3e9b2d6a4f"

    @Test
    fun bareCodeIsTakenAsItIsOnceTrimmed() {
        assertEquals(code, InvitationLinks.parse("  $code\n", api))
        // Upper-casing the code makes it fail, while the upper-cased host below still passes.
        assertNull(InvitationLinks.parse(code.uppercase(), api))
    }

    @Test
    fun linkOnTheApiHostGivesItsCode() {
        assertEquals(code, InvitationLinks.parse("https://tmtl.example/invite/$code", api))
        assertEquals(code, InvitationLinks.parse("https://TMTL.example/invite/$code", api))
    }

    @Test
    fun linkToAnotherHostOrSchemeIsRefused() {
        assertNull(InvitationLinks.parse("https://other.example/invite/$code", api))
        assertNull(InvitationLinks.parse("http://tmtl.example/invite/$code", api))
    }

    @Test
    fun linkWithPortOrQueryIsRefused() {
        // Even 443, the https default, is refused when written out, so any explicit port fails.
        assertNull(InvitationLinks.parse("https://tmtl.example:443/invite/$code", api))
        assertNull(InvitationLinks.parse("https://tmtl.example/invite/$code?ref=mail", api))
    }

    @Test
    fun pathMustBeInviteAndTheCodeAlone() {
        assertNull(InvitationLinks.parse("https://tmtl.example/invite/$code/", api))
        assertNull(InvitationLinks.parse("https://tmtl.example/invites/$code", api))
    }

    @Test
    fun malformedTextOrApiBaseGivesNothing() {
        assertNull(InvitationLinks.parse("https://tmtl.example/invite/ $code", api))
        // With an http API base, even the https link accepted above gives null, so the base's
        // scheme counts as well as its host.
        assertNull(InvitationLinks.parseLink("https://tmtl.example/invite/$code", "http://tmtl.example/api/v1"))
    }
}
