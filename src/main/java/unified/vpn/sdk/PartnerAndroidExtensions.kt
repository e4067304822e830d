package unified.vpn.sdk

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.TimeZone

object PartnerAndroidExtensions {

    @JvmStatic
    fun getDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * The mobile country code: the first three digits of the network operator.
     */
    @JvmStatic
    fun getCellularMcc(context: Context): String? = networkOperator(context)?.take(MCC_LENGTH)

    /**
     * The mobile network code: the network operator after its country code.
     */
    @JvmStatic
    fun getCellularMnc(context: Context): String? = networkOperator(context)?.drop(MCC_LENGTH)

    /**
     * The zone id, for example Europe/Berlin, not an offset.
     */
    @JvmStatic
    fun getTimeZone(): String = TimeZone.getDefault().id

    /**
     * Null when there is no telephony service or the operator is empty, for example without a SIM.
     */
    private fun networkOperator(context: Context): String? {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return manager?.networkOperator?.takeIf { it.isNotEmpty() }
    }

    /**
     * Example: operator 310260 gives MCC 310 and MNC 260.
     */
    private const val MCC_LENGTH = 3
}
