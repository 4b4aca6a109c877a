package lucky.master.craft.minicraft.dtoo.crafty.sdkversion

import android.os.Build

object SdkVersionChecker {

    /**
     * Function that check if Build.VERSION.SDK_INT is equal or above to [versionCode]
     * @return 'true' if Build.VERSION.SDK_INT is equal or above to [versionCode]
     */
    private fun isGreaterOrEqual(versionCode: Int): Boolean {
        return Build.VERSION.SDK_INT >= versionCode
    }

    /**
     * True on Oreo and every later release, not only on Oreo itself.
     */
    fun isOreo(): Boolean {
        return isGreaterOrEqual(Build.VERSION_CODES.O)
    }

    /**
     * Likewise true for Marshmallow and every newer API level.
     */
    fun isMarshmallow(): Boolean {
        return isGreaterOrEqual(Build.VERSION_CODES.M)
    }

    /**
     * @return 'true' if Build.VERSION.SDK_INT is equal or above to VERSION_CODES.S AKA Android 12+
     */
    fun isAndroid12(): Boolean {
        return isGreaterOrEqual(Build.VERSION_CODES.S)
    }





}
