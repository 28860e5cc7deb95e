/*
 * Passes a caller-built Intent to the launcher unchanged and hands back its result Intent only on
 * RESULT_OK.
 */
package cn.selvanix.dnfaide

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

// 启动传入的Intent，成功时返回结果Intent，否则返回null
class ActivityResultContractImpl : ActivityResultContract<Intent, Intent?>() {
    override fun createIntent(context: Context, input: Intent): Intent {
        return input
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Intent? {
        // Any other result code yields null, even when the activity returned data, including
        // RESULT_CANCELED.
        return if (resultCode == Activity.RESULT_OK) intent else null
    }
}
