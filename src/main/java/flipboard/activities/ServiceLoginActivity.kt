package flipboard.activities

import android.os.Bundle
import android.widget.TextView
import flipboard.R
import flipboard.service.FlipboardManager

/**
 * Stand-in for a service's sign-in page (extras "service", "subscribe", "extra_nav_from"): the
 * sign-in service is not rebuilt, so this screen only names the service and says where to sign in.
 */
class ServiceLoginActivity : BaseActivity() {
    override val pageIdentifier = "service_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = FlipboardManager.getInstance().getConfigService(intent.getStringExtra("service") ?: "flipboard").displayName()
        val title = if (intent.getBooleanExtra("subscribe", false)) R.string.start_subscribe_title else R.string.start_sign_in_title
        val pad = resources.getDimensionPixelSize(R.dimen.start_padding)
        setContentView(TextView(this).apply {
            setPadding(pad, pad, pad, pad)
            text = getString(title, name) + "\n\n" + getString(R.string.start_sign_in_message, name)
        })
    }
}
