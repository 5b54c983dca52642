/*
 * Checks that SpUtils stores an object under a key as JSON and returns it when asked with its
 * class. A key never written reads null. Writing null makes the key read null again.
 */
package cn.solsarex.android.common.util

import com.solsarex.zhifutong.entity.LoginResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpUtilsTest {

    /** The session (sp_login_result) is kept as JSON and read back by class; a missing key reads null. */
    @Test
    fun objectIsRestoredByItsClass() {
        // Both inits run before any SpUtils call, and the store's name comes from AppUtils.
        CommonUtils.init(RuntimeEnvironment.getApplication())
        SpUtils.init(AppUtils.getName())
        assertNull(SpUtils.get("sp_login_result", LoginResult::class.java))
        assertNull(SpUtils.getString("sp_auth"))

        SpUtils.put("sp_login_result", LoginResult().apply { auth = "token-1"; incomingType = "1" })

        val restored = SpUtils.get("sp_login_result", LoginResult::class.java)
        assertEquals("token-1", restored.auth)
        assertEquals("1", restored.incomingType)
        // Putting null under the key leaves it reading null on the next get.
        SpUtils.put("sp_login_result", null)
        assertNull(SpUtils.get("sp_login_result", LoginResult::class.java))
    }
}
